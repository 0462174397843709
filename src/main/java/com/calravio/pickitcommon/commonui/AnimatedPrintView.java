/*
 * Stacks two copies of the same image, a plain ImageView below and an AnimatedPrintImageView
 * above, and runs one color stage at a time as a wipe of the top copy over the bottom one. Each
 * start method sets color filters on both copies, starts the overlay's reveal and records the
 * stage in currentColor. Image setters and layout params go to both children so they stay the same
 * size and aligned.
 */
package com.calravio.pickitcommon.commonui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class AnimatedPrintView extends RelativeLayout {
	
	/**
	 * Stage last started: -1 before any, then 0 yellow, 1 red, 2 cyan and 3 overcoat, as set by
	 * the start methods.
	 */
	int currentColor = -1;
	
	ImageView base;
	AnimatedPrintImageView overlay;
    
    /**
     * Standard Constructor
     * @param context
     * @param attrs
     * @param defStyle
     */
    public AnimatedPrintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setClipChildren(true);
        base = new ImageView(context);
        overlay = new AnimatedPrintImageView(context);
        base.setScaleType(ImageView.ScaleType.FIT_CENTER);
        overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.addView(base);
        // Added second, so the overlay is drawn over base.
        this.addView(overlay);
    }

    /**
     * Standard Constructor
     * @param context
     */
    public AnimatedPrintView(Context context) {
        this(context, null);
    }

    /**
     * Standard Constructor
     * @param context
     * @param attrs
     */
    public AnimatedPrintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Each image setter feeds both layers, so the revealed overlay lines up with the base beneath
     * it.
     */
    public void setImageResource(int resID){
    	base.setImageResource(resID);
    	overlay.setImageResource(resID);
    }
    
    public void setImageBitmap(Bitmap bm){
    	base.setImageBitmap(bm);
    	overlay.setImageBitmap(bm);
    }
    
    public void setImageDrawable (Drawable drawable){
    	base.setImageDrawable(drawable);
    	overlay.setImageDrawable(drawable);
    }
    
    public void setImageURI (Uri uri){
    	base.setImageURI(uri);
    	overlay.setImageURI(uri);
    }    
    
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params){
    	super.setLayoutParams(params);
    	// Children take this view's width and height, in params of their own parent's type, so
    	// both fill the same area and line up with each other.
    	base.setLayoutParams(new LayoutParams(params));
    	overlay.setLayoutParams(new LayoutParams(params));
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
    	super.onMeasure(widthMeasureSpec,  heightMeasureSpec);
    	Log.d("test", "Measure: " + getWidth() + ", " + getHeight());
    }
    
    /**
     * Draws nothing of its own; the children are still drawn by the ViewGroup's dispatchDraw.
     */
    @Override
    protected void onDraw(Canvas canvas){
    	
    }
    
    /**
     * The stages chain: each start method gives base the filter that the previous stage put on
     * overlay, so the part not yet revealed shows the last stage's result. Yellow, the first
     * stage, starts from the image at 25% saturation.
     */
    public void startYellowAnimation(int duration, int startDelay){
    	ColorMatrix cm = new ColorMatrix();
    	cm.setSaturation(0.25f);
    	ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
    	base.setColorFilter(filter);
    	// ADD mode adds the color to each pixel's channels, tinting the overlay toward yellow.
    	overlay.setColorFilter(0xFFFFFF00, PorterDuff.Mode.ADD);
    	overlay.startAnimation(duration, startDelay);
    	currentColor = 0;
    }
    
    public void startRedAnimation(int duration, int startDelay){
    	base.setColorFilter(0xFFFFFF00, PorterDuff.Mode.ADD);
    	overlay.setColorFilter(0xFFFF0000, PorterDuff.Mode.ADD);
    	overlay.startAnimation(duration, startDelay);
    	currentColor = 1;
    }    
    
    public void startCyanAnimation(int duration, int startDelay){
    	base.setColorFilter(0xFFFF0000, PorterDuff.Mode.ADD);
    	ColorMatrix cm = new ColorMatrix();
    	cm.setSaturation(0.75f);
    	ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
    	overlay.setColorFilter(filter);
    	overlay.startAnimation(duration, startDelay);  
    	currentColor = 2;
    }    
    
    public void startOvercoatAnimation(int duration, int startDelay){
    	ColorMatrix cm = new ColorMatrix();
    	cm.setSaturation(0.75f);
    	ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
    	base.setColorFilter(filter);
    	ColorMatrix cm2 = new ColorMatrix();
    	// Saturation 1.0 leaves colors unchanged, so the overcoat reveals the image in full color.
    	cm2.setSaturation(1.0f);
    	ColorMatrixColorFilter filter2 = new ColorMatrixColorFilter(cm2);
    	overlay.setColorFilter(filter2);
    	overlay.startAnimation(duration, startDelay);   
    	currentColor = 3;
    }
    
    /**
     * Only the overlay wipes, so only it needs the orientation.
     */
    public void setLandscape(boolean isLandscape){
    	overlay.setLandscape(isLandscape);
    }
    
    public boolean animationInProgress(){
    	return overlay.animationInProgress();
    }
    
    public int getCurrentColor(){
    	return currentColor;
    }
};
