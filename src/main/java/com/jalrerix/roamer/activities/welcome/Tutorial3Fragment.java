/*
 * Inflates the third welcome page into mView and returns it as the fragment's view. A tap on the
 * sign-in button goes to ValidationSMSController.authenticateUser with the host mRoamerActivity.
 */
package com.jalrerix.roamer.activities.welcome;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.controllers.ValidationSMSController;

/**
 * Fragment for the third tutorial page, whose button starts the sign-in.
 */
public class Tutorial3Fragment extends RoamerFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_welcome_fragment_3, container, false);

        mView.findViewById(R.id.button_sign_in).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mRoamerActivity is read when the button is tapped, so the call uses the activity
                // the fragment is attached to at that moment.
                ValidationSMSController.authenticateUser(mRoamerActivity);
            }
        });

        return mView;
    }

}
