// Stand-in for the Facebook SDK's LoginButton, here because Facebook sign-in is an outside service
// that cannot be reached here: a click signs in at once, without a network, by making a new current
// AccessToken.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;

import java.util.UUID;

public class LoginButton extends Button {

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always signs in; the SDK's button logs out when already signed in.
                AccessToken.setCurrentAccessToken(new AccessToken(UUID.randomUUID().toString()));
            }
        });
    }

    /** Every permission asked for is granted, so there is nothing to keep. */
    public void setPermissions(String... permissions) {
    }
}
