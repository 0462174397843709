/*
 * Builds a vertical button made of a square icon above a text label; the icon swaps between a
 * pushed and a pulled drawable. XML attributes set the label, both drawables, the initial pushed
 * state and the text color. A touch listener shows the pushed look while a finger is down and
 * restores the pulled look on release or cancel. setPushed sets the lasting state, and
 * replacePushPull swaps the drawables and reapplies that state.
 */
package com.calravio.pickitcommon.commonui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calravio.pickitcommon.R;

import java.lang.reflect.Field;

public class ButtonWithText extends LinearLayout{
	int selectedColor = 0xFF007AFF;
	int unselectedColor = 0xFFFFFFFF;
	boolean pushed = false;
	int textColor = 0xFFFFFFFF;
	
	View view;
	TextView textView;
	
	int pushID;
	int pullID;

	public ButtonWithText(Context context) {
		super(context);
		// In the layout editor init is skipped, so the children are not created.
		if(!isInEditMode()){
			init(context);
		}
	}

	public ButtonWithText(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode()){
			init(context, attrs);
		}
	}

	public ButtonWithText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(!isInEditMode()){
			init(context, attrs);
		}
	}
	
	/**
	 * Builds the children only: the icon gets a square of action_btn_size and the label sits below
	 * it with a top margin. On this path pushID and pullID stay 0 until replacePushPull sets them.
	 */
	void init(Context context){
		this.setOrientation(LinearLayout.VERTICAL);
		this.setClickable(true);
		view = new View(context);
		int dim = (int)getResources().getDimension(R.dimen.action_btn_size);
		LayoutParams iconParams = new LayoutParams(dim, dim);
		view.setLayoutParams(iconParams);
		this.addView(view);
		textView = new TextView(context);
		LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelParams.topMargin = (int)getResources().getDimension(R.dimen.action_btn_internal_margin);
		textView.setLayoutParams(labelParams);
		textView.setTextColor(textColor);
		Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
		textView.setTypeface(font);		
		// getDimension returns pixels, so the size is given in pixels.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.action_btn_font_size));
		textView.setText("...");
		
		this.addView(textView);
	}

	public void setPushed(boolean pushed) {
		this.pushed = pushed;
		// When the app_name string equals Samsung, ignoring case, the pushed state also turns the
		// button blue with white text and the pulled state turns it white with textColor.
		// Otherwise only the icon changes.
		if(pushed){
			if(getResources().getString(R.string.app_name).equalsIgnoreCase("Samsung")){
				setBackgroundColor(Color.rgb(0x30, 0x85, 0xDE));
				textView.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
				view.setBackgroundResource(pushID);				
			} else {
				view.setBackgroundResource(pushID);
			}
		} else {
			if(getResources().getString(R.string.app_name).equalsIgnoreCase("Samsung")){
				setBackgroundColor(Color.rgb(0xFF, 0xFF, 0xFF));
				textView.setTextColor(textColor);
				view.setBackgroundResource(pullID);				
			} else {
				view.setBackgroundResource(pullID);
			}			
		}
	}
	
	/**
	 * Takes pull before push; calling setPushed with the current flag applies the new drawables at
	 * once.
	 */
	public void replacePushPull(int pullID, int pushID){
		this.pushID = pushID;
		this.pullID = pullID;
		setPushed(pushed);
	}

	void init(Context context, AttributeSet attrs) {
		init(context);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonWithText);
		
		String text = a.getString(R.styleable.ButtonWithText_text);
		if(text != null){
			textView.setText(text);
		}
		
		// Without these attributes the icon falls back to the close button drawables.
		pushID = a.getResourceId(R.styleable.ButtonWithText_image_push, R.drawable.close_btn_push);
		pullID = a.getResourceId(R.styleable.ButtonWithText_image_pull, R.drawable.close_btn_pull);
		pushed = a.getBoolean(R.styleable.ButtonWithText_pushed, false);
		textColor = a.getColor(R.styleable.ButtonWithText_textColor, getResources().getColor(R.color.color_title_text));
		textView.setTextColor(textColor);
		
		// Reuse the layout's own gravity for the label, read via reflection
		int gravity = Gravity.CENTER;
		// If the field is missing or cannot be read, the label keeps Gravity.CENTER.
		try{
			Field f = LinearLayout.class.getDeclaredField("mGravity");
			f.setAccessible(true);
			gravity = f.getInt(this);
		} catch(NoSuchFieldException e){
			
		} catch(IllegalArgumentException e){
			
		} catch(IllegalAccessException e){
			
		}
		
		textView.setGravity(gravity);		
		// The setPushed call right after replaces this with the push drawable when the pushed
		// attribute is true.
		view.setBackgroundResource(pullID);
		setPushed(pushed);
		
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Down and move show the push drawable and push text color; up and cancel restore
				// pullID and textColor, whatever the pushed flag is.
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						view.setBackgroundResource(pushID);
						textView.setTextColor(getResources().getColor(R.color.color_title_text_push));
						break;
					case MotionEvent.ACTION_UP:
						view.setBackgroundResource(pullID);
						textView.setTextColor(textColor);
						break;
					case MotionEvent.ACTION_MOVE:
						view.setBackgroundResource(pushID);
						textView.setTextColor(getResources().getColor(R.color.color_title_text_push));
						break;
					case MotionEvent.ACTION_CANCEL:
						view.setBackgroundResource(pullID);
						textView.setTextColor(textColor);
						break;						
				}
				// Returning false leaves the event unconsumed, so the view's own touch handling,
				// and with it clicks, still runs.
				return false;
			}
		});
		
	}
	
	public void setText(String text){
		textView.setText(text);
	}
	  
	public String getText(){
		return textView.getText().toString();
	}
	  
	public void setColor(int color){
		// Also stored in textColor, so release and the pulled state restore this color.
		textColor = color;
		textView.setTextColor(color);
	}
};
