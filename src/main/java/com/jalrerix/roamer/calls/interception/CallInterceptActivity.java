package com.jalrerix.roamer.calls.interception;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.jalrerix.framework.activity.RoamerActivity;

public class CallInterceptActivity extends RoamerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The window is made fully transparent before super.onCreate, so this activity stays
        // invisible while the dialed number is placed again.
        final Window window = getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 0f;
        window.setAttributes(params);

        super.onCreate(savedInstanceState);

        // Set before makeChoiceCall so the controller sees interception mode for this call.
        mCallController.isInCallInterceptionMode = true;

        // get info about the call
        String dialedNumber = getIntent().getStringExtra(Intent.EXTRA_PHONE_NUMBER);

        // re-initiate the call via choice
        mCallController.makeChoiceCall(dialedNumber);

    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
