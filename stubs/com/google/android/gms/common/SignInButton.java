// Stand-in for Google Sign-In's button: a plain button with the word "Log masuk" (sign in).
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A plain Button here, where Google's SignInButton is a FrameLayout.
 */
public class SignInButton extends Button {
    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log masuk dengan Google");
    }
}
