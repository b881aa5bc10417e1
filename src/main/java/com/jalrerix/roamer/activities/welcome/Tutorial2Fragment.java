/*
 * Second tutorial page: it inflates its layout into the inherited mView field, and its next button
 * asks the hosting WelcomeActivity to switch to the third page.
 */
package com.jalrerix.roamer.activities.welcome;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.roamer.R;

public class Tutorial2Fragment extends RoamerFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_welcome_fragment_2, container, false);
        // The cast assumes the host is WelcomeActivity, and any other host throws
        // ClassCastException here.
        final WelcomeActivity parentActivity = (WelcomeActivity)getActivity();


        mView.findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                parentActivity.showTutorial3();
            }
        });

        return mView;
    }

}
