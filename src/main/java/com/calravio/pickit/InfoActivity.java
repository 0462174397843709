/*
 * Info screen that shows the app's version under a label and closes when its close button is
 * tapped, sliding away with its own animation.
 */
package com.calravio.pickit;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calravio.pickitcommon.commonui.PickitActivity;

/**
 * Info screen behind the home screen's info button: the app's name and version.
 */
public class InfoActivity extends PickitActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        // Stays empty when the package cannot be found, so the screen then shows the version label
        // followed by a space and nothing after it.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.textview_info_version)).setText(getString(R.string.version) + " " + version);
        findViewById(R.id.btn_info_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
        // Called right after finish so that this slide animation is used for leaving the screen.
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }
}
