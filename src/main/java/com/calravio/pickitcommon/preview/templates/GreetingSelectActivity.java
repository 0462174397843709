/*
 * Lets the user choose a greeting template from icons in a ViewFlipper, paged by swipes or by
 * tapping a row of bullets. onCreate sets up the title bar and swipe listener, then a background
 * thread asks GreetingTemplate.readFromJSON to fill greetingTemplates from the file named in the
 * intent. Its success or failure reaches handler as a message, which then either builds the pages
 * and bullets or closes with an error. Apply stores the current template in the static
 * selectedTemplate and opens GreetingsEditActivity, and its result is forwarded to this activity's
 * caller.
 */
package com.calravio.pickitcommon.preview.templates;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.OnSwipeTouchListener;
import com.calravio.pickitcommon.commonui.PickitActivity;

import java.util.ArrayList;
import java.util.List;

public class GreetingSelectActivity extends PickitActivity implements View.OnClickListener{
	/**
	 * Every bullet gets this id, so onClick can tell bullets from the title-bar buttons; the
	 * bullet's tag carries its page index.
	 */
	static final int BUTTON_FLIPPER_BULLET = 1000;
	static final int MESSAGE_JSON_LOADED = 0;
	static final int MESSAGE_JSON_LOAD_FAILED = 1;
	/**
	 * Static field holding the template chosen on apply; it outlives this activity.
	 */
	public static GreetingTemplate selectedTemplate = null;
	int buttonSize = 16;
	int buttonMargin = 0;
	RelativeLayout progressBar;
	ViewFlipper flipper;
	LinearLayout bulletLayout;
	List<Button> bullets = new ArrayList<Button>();
	TextView textView;
	/**
	 * Written by the loader thread and read on the main thread only once MESSAGE_JSON_LOADED is
	 * handled.
	 */
	List<GreetingTemplate> greetingTemplates = new ArrayList<GreetingTemplate>();
	/**
	 * Index of the marked bullet; it always names an existing bullet once any exist.
	 */
	int currentItemSelected = 0;
	String collageFile = null;
	private String templateFile;
	/**
	 * Tied to the creating thread's looper, so messages from the loader run where views may be
	 * changed.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MESSAGE_JSON_LOADED){
				// Pages and bullets are added in step, keeping flipper child i and bullet i on
				// template i.
				flipper.removeAllViews();
				int i = 0;
				for(GreetingTemplate template:greetingTemplates){
					addItem(template,i);
					i++;
				}
				// With no templates there are no bullets, and changeItemSelected selects nothing.
				currentItemSelected = 0;
				changeItemSelected();
				progressBar.setVisibility(View.GONE);
			}
			else if(msg.what == MESSAGE_JSON_LOAD_FAILED){
				Toast.makeText(GreetingSelectActivity.this, "Error: failed to load json", Toast.LENGTH_SHORT).show();
				// The caller gets RESULT_CANCELED when the file could not be read.
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_greeting_select);
		// setup action bar.
		ButtonWithText button = (ButtonWithText)findViewById(R.id.btn_titlebar_close);
		button.setOnClickListener(this);
		button = (ButtonWithText)findViewById(R.id.btn_titlebar_apply);
		button.setOnClickListener(this);
		TextView textView = (TextView) findViewById(R.id.textview_titlebar_text);
		textView.setText("");
		
		buttonSize = (int)getResources().getDimension(R.dimen.flipper_bullet_size);
		buttonMargin = (int)getResources().getDimension(R.dimen.flipper_bullet_space);
		progressBar = (RelativeLayout) findViewById(R.id.progress_template_greeting);
		bulletLayout = (LinearLayout) findViewById(R.id.layout_template_greeting);
		this.textView = (TextView) findViewById(R.id.textview_template_greeting);
		this.flipper = (ViewFlipper) findViewById(R.id.viewflipper_template_greeting);
		// The label is hidden but still updated by changeItemSelected.
		this.textView.setVisibility(View.INVISIBLE);
		
		// The flipper wraps past either end, so the selected index is taken from getDisplayedChild
		// after each swipe.
		flipper.setOnTouchListener(new OnSwipeTouchListener(this){
			public void onSwipeRight() {
				flipper.setInAnimation(GreetingSelectActivity.this,R.anim.slide_in_left);
				flipper.setOutAnimation(GreetingSelectActivity.this,R.anim.slide_out_right);
				flipper.showPrevious();
				changeItemSelected();
			}
			public void onSwipeLeft() {
				flipper.setInAnimation(GreetingSelectActivity.this,R.anim.slide_in_right);
				flipper.setOutAnimation(GreetingSelectActivity.this,R.anim.slide_out_left);
				flipper.showNext();
				changeItemSelected();
			}
		    });
		
		// load json file.
		templateFile = getIntent().getStringExtra(Constants.JSON_FILE);
		
		// The readFromJSON result alone picks which message handler receives; a null file path is
		// passed to it unchanged.
		new Thread(new Runnable(){

			@Override
			public void run() {
				
				boolean result = GreetingTemplate.readFromJSON(GreetingSelectActivity.this,greetingTemplates,templateFile);
				if(result){
					handler.sendEmptyMessage(MESSAGE_JSON_LOADED);
				}
				else{
					handler.sendEmptyMessage(MESSAGE_JSON_LOAD_FAILED);
				}
			}
			
		}).start();
		
		
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK or ADJUST_OPERATION_FAIL leave this screen open so another
		// template can be picked.
		if(resultCode == RESULT_OK){
			setResult(RESULT_OK,data);
			finish();
		}
		else if(resultCode == Constants.ADJUST_OPERATION_FAIL){
			setResult(Constants.ADJUST_OPERATION_FAIL);
			finish();

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == BUTTON_FLIPPER_BULLET){
			Integer i = (Integer) v.getTag();
			// With no animations set, tapping a bullet switches pages at once.
			flipper.setInAnimation(null);
			flipper.setOutAnimation(null);
			flipper.setDisplayedChild(i);
			changeItemSelected();
		}
		// Apply counts once the templates are shown: until then the loader thread may still be
		// filling the list, and there is nothing to choose.
		else if(v.getId() == R.id.btn_titlebar_apply && !bullets.isEmpty()){
			selectedTemplate = greetingTemplates.get(currentItemSelected);
			Intent intent = new Intent();
			intent.setClass(this, GreetingsEditActivity.class);
			// Forwards the image URI extra from this activity's own intent.
			intent.putExtra(Constants.TEMP_IMAGE_FILE_URI, getIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
			
			startActivityForResult(intent,Constants.LAUNCHING_COLLAGE_ACTIVITY);
		}
		else if(v.getId() == R.id.btn_titlebar_close){
			// Closing reports ADJUST_OPERATION_FAIL, the same code the edit screen's failure is
			// forwarded with.
			setResult(Constants.ADJUST_OPERATION_FAIL);
			finish();
		}
	}

	/**
	 * Each call adds one page and one bullet; i becomes the bullet's tag and equals the page's
	 * child index.
	 */
	void addItem(GreetingTemplate greetingTemplate,Integer i){
		
		ImageView imageView = new ImageView(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(lp);
		
		Log.d("test", greetingTemplate.icon);
		// A null drawable from a missing or unreadable file leaves the page empty.
		Drawable icon = Drawable.createFromPath(greetingTemplate.icon);
		imageView.setImageDrawable(icon);
		flipper.addView(imageView);
		
		
		LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(buttonSize,buttonSize);
		buttonLayout.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
		Button  b = new Button(this);
		b.setLayoutParams(buttonLayout);
		b.setBackgroundResource(R.drawable.bullet_unselected);
		// Bullets share one id; only their tags tell them apart.
		b.setId(BUTTON_FLIPPER_BULLET);
		b.setTag(i);
		b.setOnClickListener(this);
		bullets.add(b);
		bulletLayout.addView(b);
	}
	
	void changeItemSelected(){
		// A swipe can come before the templates are shown, when there is nothing to select yet.
		if(bullets.isEmpty())
			return;
		// The previous bullet is unmarked first: a tap from page 0 to page 2 resets bullet 0, then
		// marks bullet 2.
		bullets.get(currentItemSelected).setBackgroundResource(R.drawable.bullet_unselected);

		int newItem = this.flipper.getDisplayedChild();
		currentItemSelected = newItem;
		bullets.get(currentItemSelected).setBackgroundResource(R.drawable.bullet_selected);
		// Shows the title followed by the index, for example "Birthday" on page 1 becomes
		// "Birthday1".
		textView.setText(greetingTemplates.get(currentItemSelected).title+currentItemSelected);
	}


}
