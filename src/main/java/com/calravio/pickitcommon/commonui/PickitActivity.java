/*
 * A base activity that hides the title bar and reports each resume and pause to PickitApplication.
 * By default the print button opens the gallery when getActivityVisible is false.
 */
package com.calravio.pickitcommon.commonui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;

import com.calravio.pickitcommon.application.PickitApplication;

public class PickitActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

    @Override
    protected void onResume(){
    	super.onResume();
    	PickitApplication.activityResumed(this);
    }
    
    @Override
    protected void onPause(){
        PickitApplication.activityPaused(); 
    	super.onPause();
    }
    
    /**
     * Skips super, so no view or fragment state is saved for recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle state){
    	
    }
    
    public void printButtonPressedEvent(){
    	Log.d("test", "Default print button pressed event");
        if(!PickitApplication.getActivityVisible()){
        	PickitApplication.startActivityWithGallery(this);
        }
    }
}
