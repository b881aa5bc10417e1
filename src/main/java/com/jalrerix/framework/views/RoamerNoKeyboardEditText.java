/*
 * Text field for the dial pad that keeps the cursor, selection and key handling of EditText but
 * turns off the soft keyboard on focus in each of its constructors.
 */
package com.jalrerix.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText with cursor, selection and key input that never opens the soft keyboard; the dial
 * pad types into it.
 */
public class RoamerNoKeyboardEditText extends EditText
{
    public RoamerNoKeyboardEditText(Context context)
    {
        super(context);
        // Every constructor repeats this, because layouts inflate through the two-argument one and
        // code may use any of them.
        setShowSoftInputOnFocus(false);
    }

    public RoamerNoKeyboardEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setShowSoftInputOnFocus(false);
    }

    public RoamerNoKeyboardEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setShowSoftInputOnFocus(false);
    }
}
