// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): a click signs in one stand-in user.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private static final String STAND_IN_USER = "100000000000001";

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Se connecter avec Facebook");
        }
    }

    /**
     * Ignores callbackManager and succeeds at once with a fixed user; the SDK's button opens a
     * Facebook login first.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Profile.setCurrentProfile(new Profile(STAND_IN_USER));
                callback.onSuccess(new LoginResult(new AccessToken(STAND_IN_USER)));
            }
        });
    }
}
