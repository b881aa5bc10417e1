/*
 * Static screen that shows the terms layout.
 */
package com.jalrerix.roamer.activities;

import android.os.Bundle;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.roamer.R;

/**
 * Shows the terms of use.
 */
public class TermsActivity extends RoamerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        // The title reuses the drawer item's string, so both read alike.
        setTitle(R.string.drawer_item_terms);
    }
}
