/*
 * Lets the user pick a business-card template by swiping or tapping through template icons in a
 * ViewFlipper, with a row of bullets marking the current one. onCreate wires the title-bar buttons
 * and swipes, then starts a thread that fills bizCardTemplates from the JSON file named in the
 * intent. The thread reports to handler, which builds one page and one bullet per template, or
 * shows an error and finishes. Apply puts the chosen template in the static selectedTemplate and
 * starts the edit screen, whose result is passed back to this activity's caller.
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

public class BizCardSelectActivity extends PickitActivity implements View.OnClickListener{
	/**
	 * Id shared by every bullet button; onClick tells bullets from the title-bar buttons by it and
	 * reads the page index from the bullet's tag.
	 */
	static final int BUTTON_FLIPPER_BULLET = 1000;
	static final int MESSAGE_JSON_LOADED = 0;
	static final int MESSAGE_JSON_LOAD_FAILED = 1;
	/**
	 * Static, so the template chosen on apply stays reachable after this activity ends; it keeps
	 * the last one applied.
	 */
	public static BizCardTemplate selectedTemplate = null;
	int buttonSize = 16;
	int buttonMargin = 0;
	RelativeLayout progressBar;
	ViewFlipper flipper;
	LinearLayout bulletLayout;
	List<Button> bullets = new ArrayList<Button>();
	TextView textView;
	/**
	 * Filled by the loader thread; the main thread reads it only after MESSAGE_JSON_LOADED
	 * arrives.
	 */
	List<BizCardTemplate> bizCardTemplates = new ArrayList<BizCardTemplate>();
	int currentItemSelected = 0;
	String collageFile = null;
	private String templateFile;
	/**
	 * Built with no looper argument, so it runs on the thread that creates the activity, where
	 * views may be touched.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MESSAGE_JSON_LOADED){
				// Page i of the flipper and bullet i are added together, so the flipper's child
				// index doubles as the template index.
				flipper.removeAllViews();
				int i = 0;
				for(BizCardTemplate template:bizCardTemplates){
					addItem(template,i);
					i++;
				}
				// changeItemSelected first resets bullets[currentItemSelected], so it is set to 0
				// here to point at an existing bullet. With zero templates it selects nothing.
				currentItemSelected = 0;
				changeItemSelected();
				progressBar.setVisibility(View.GONE);
			}
			else if(msg.what == MESSAGE_JSON_LOAD_FAILED){
				Toast.makeText(BizCardSelectActivity.this, "Error: failed to load json", Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bizcard_select);
		// setup action bar.
		ButtonWithText button = (ButtonWithText)findViewById(R.id.btn_titlebar_close);
		button.setOnClickListener(this);
		button = (ButtonWithText)findViewById(R.id.btn_titlebar_apply);
		button.setOnClickListener(this);
		TextView textView = (TextView) findViewById(R.id.textview_titlebar_text);
		textView.setText("");
		
		// getDimension gives pixels as a float; the cast drops the fraction.
		buttonSize = (int)getResources().getDimension(R.dimen.flipper_bullet_size);
		buttonMargin = (int)getResources().getDimension(R.dimen.flipper_bullet_space);
		progressBar = (RelativeLayout) findViewById(R.id.progress_template_bizcard);
		bulletLayout = (LinearLayout) findViewById(R.id.layout_template_bizcard);
		this.textView = (TextView) findViewById(R.id.textview_template_bizcard);
		this.flipper = (ViewFlipper) findViewById(R.id.viewflipper_template_bizcard);
		this.textView.setVisibility(View.INVISIBLE);
		
		// showPrevious and showNext wrap around at the ends, so changeItemSelected reads the shown
		// page from the flipper instead of stepping its own index.
		flipper.setOnTouchListener(new OnSwipeTouchListener(this){
			public void onSwipeRight() {
				flipper.setInAnimation(BizCardSelectActivity.this,R.anim.slide_in_left);
				flipper.setOutAnimation(BizCardSelectActivity.this,R.anim.slide_out_right);
				flipper.showPrevious();
				changeItemSelected();
			}
			public void onSwipeLeft() {
				flipper.setInAnimation(BizCardSelectActivity.this,R.anim.slide_in_right);
				flipper.setOutAnimation(BizCardSelectActivity.this,R.anim.slide_out_left);
				flipper.showNext();
				changeItemSelected();
			}
		    });
		
		// load json file.
		templateFile = getIntent().getStringExtra(Constants.JSON_FILE);
		
		// Parsing runs off the main thread, and only a message saying whether it worked goes back
		// to handler. A null file path makes readFromJSON return false, which ends in the failure
		// toast.
		new Thread(new Runnable(){

			@Override
			public void run() {
				
				boolean result = BizCardTemplate.readFromJSON(BizCardSelectActivity.this,bizCardTemplates,templateFile);
				if(result){
					handler.sendEmptyMessage(MESSAGE_JSON_LOADED);
				}
				else{
					handler.sendEmptyMessage(MESSAGE_JSON_LOAD_FAILED);
				}
			}
			
		}).start();
		
		
		
	}
	void changeItemSelected(){
		// A swipe can come before the templates are shown, when there is nothing to select yet.
		if(bullets.isEmpty())
			return;
		// The old bullet is reset before the new page is read: going from page 2 to page 3 clears
		// bullet 2 and marks bullet 3.
		bullets.get(currentItemSelected).setBackgroundResource(R.drawable.bullet_unselected);

		int newItem = this.flipper.getDisplayedChild();
		currentItemSelected = newItem;
		bullets.get(currentItemSelected).setBackgroundResource(R.drawable.bullet_selected);
		// The label is the title with the index appended, so "Classic" on page 0 reads "Classic0";
		// the view itself stays invisible.
		textView.setText(bizCardTemplates.get(currentItemSelected).title+currentItemSelected);
	}


	void addItem(BizCardTemplate bizCardTemplate,Integer i){
		
		ImageView imageView = new ImageView(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(lp);
		
		Log.d("test", bizCardTemplate.templateIcon);
		// createFromPath gives null for a missing or unreadable file, leaving that page blank.
		Drawable icon = Drawable.createFromPath(bizCardTemplate.templateIcon);
		imageView.setImageDrawable(icon);
		flipper.addView(imageView);
		
		
		LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(buttonSize,buttonSize);
		buttonLayout.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
		Button  b = new Button(this);
		b.setLayoutParams(buttonLayout);
		b.setBackgroundResource(R.drawable.bullet_unselected);
		b.setId(BUTTON_FLIPPER_BULLET);
		b.setTag(i);
		b.setOnClickListener(this);
		bullets.add(b);
		bulletLayout.addView(b);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == BUTTON_FLIPPER_BULLET){
			Integer i = (Integer) v.getTag();
			// Clearing the animations makes a bullet tap jump straight to its page.
			flipper.setInAnimation(null);
			flipper.setOutAnimation(null);
			flipper.setDisplayedChild(i);
			changeItemSelected();
		}
		// Apply counts once the templates are shown: until then the loader thread may still be
		// filling the list, and there is nothing to choose.
		else if(v.getId() == R.id.btn_titlebar_apply && !bullets.isEmpty()){
			selectedTemplate = bizCardTemplates.get(currentItemSelected);
			Intent intent = new Intent();
			intent.setClass(this, BizCardEditActivity.class);
			// Passes on the image URI this activity was started with.
			intent.putExtra(Constants.TEMP_IMAGE_FILE_URI, getIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
			startActivityForResult(intent,Constants.LAUNCHING_COLLAGE_ACTIVITY);
		}
		else if(v.getId() == R.id.btn_titlebar_close){
			setResult(Constants.ADJUST_OPERATION_FAIL);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK and ADJUST_OPERATION_FAIL are handed back to this activity's caller and close
		// it; any other result keeps this screen open for another choice.
		if(resultCode == RESULT_OK){
			setResult(RESULT_OK,data);
			this.finish();
		}
		else if(resultCode == Constants.ADJUST_OPERATION_FAIL){
			setResult(Constants.ADJUST_OPERATION_FAIL);
			this.finish();

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
