/*
 * Draws its image only partly, revealing a growing share of it over a set time: top-down in
 * portrait, or from the right edge leftward in landscape. startAnimation resets the timing fields
 * and posts updateAnimation on the view's handler. Each run turns the remaining time into
 * currentPercent, invalidates, and reposts itself until the time runs out. onDraw clips the canvas
 * to currentPercent before the image is drawn.
 */
package com.calravio.pickitcommon.commonui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AnimatedPrintImageView extends ImageView {
	Handler handler = new Handler();
	int totalDuration = 0;
	int remainingDuration = 0;
	int frameDelay = 100;
	float currentPercent = 0.0f;
	long startTime = 0;
	boolean isLandscape = false;
	boolean animationInProgress = false;
	Runnable updateAnimation = new Runnable() {

		@Override
		public void run() {
			try {
				// Share of time elapsed, 0 at the start and 1 at the end: total 1000 ms with 400
				// ms left gives 0.6.
				currentPercent = 1.0f - ((remainingDuration*1.0f) / ((float)totalDuration));
				// startTime 0 marks the first frame after startAnimation, so that frame subtracts
				// no time.
				if(startTime == 0){
					startTime = System.currentTimeMillis();
				}
				invalidate();
				long currentTime = System.currentTimeMillis();
				remainingDuration -= (currentTime-startTime);
				startTime = currentTime;
				if(remainingDuration >= 0){
					long delay = currentTime-startTime;
					// Frames are posted at least frameDelay (100 ms) apart.
					if(delay < frameDelay){
						delay = frameDelay;
					}
					animationInProgress = true;
					handler.postDelayed(updateAnimation, delay);
				} else {
					// Once time runs out, one last frame is posted at once to draw the whole
					// image. Later runs find currentPercent at or above 1 and stop reposting.
					if(currentPercent < 1.0f){
						currentPercent = 1.0f;
						handler.postDelayed(updateAnimation, 0);
						animationInProgress = false;
					}
				}		
			} catch (Exception e) {
			}
		}
	};
    
    /**
     * Standard Constructor
     * @param context
     * @param attrs
     * @param defStyle
     */
    public AnimatedPrintImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Standard Constructor
     * @param context
     */
    public AnimatedPrintImageView(Context context) {
        this(context, null);
    }

    /**
     * Standard Constructor
     * @param context
     * @param attrs
     */
    public AnimatedPrintImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    @Override
    protected void onDraw(Canvas canvas){
        canvas.save();  
        if(!isLandscape){
        	canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight() * currentPercent);
        } else {
        	// In landscape the visible strip grows from the right edge: a width of 200 at 0.25
        	// keeps x from 150 to 200.
        	float left = canvas.getWidth() * (1-currentPercent);
        	canvas.clipRect(left, 0, canvas.getWidth(), canvas.getHeight());        	
        }
        super.onDraw(canvas);
        canvas.restore();  	
    }
    
    public void startAnimation(int durationInMS, int startDelay){
    	remainingDuration = durationInMS;
    	totalDuration = remainingDuration;
    	currentPercent = 0.0f;
    	startTime = 0;
    	handler.postDelayed(updateAnimation, startDelay);    
    }
    
    public boolean animationInProgress(){
    	return animationInProgress;
    }
    
    public void setLandscape(boolean isLandscape){
    	this.isLandscape = isLandscape;
    }
};
