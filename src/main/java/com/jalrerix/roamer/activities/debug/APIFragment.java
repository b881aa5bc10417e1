/*
 * Debug screen for the API environment setting and API logging, with every widget writing straight
 * into the inherited mDebugPreferences. The spinner stores its position in API_ENVIRONMENT, and
 * position 3 shows two text fields whose contents are saved to the custom API2 and API3
 * preferences on every edit. The log checkbox toggles API_LOG, a button opens APILogsActivity, and
 * a logout button asks for confirmation before calling mRoamerUser.logout. onCreateView only wires
 * the listeners; onResume calls updateCheckboxes, which loads the stored values into the spinner
 * and checkbox each time the screen is shown.
 */
package com.jalrerix.roamer.activities.debug;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.framework.dialogs.AlertDialogBuilder;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.tools.AppTracker;

public class APIFragment extends RoamerFragment {

    Spinner mApiEnvSpinner;
    View mApiEnvCustomContainer;
    EditText mApiEnvCustomAPI2;
    EditText mApiEnvCustomAPI3;

    CheckBox mApiLogCheckbox;

    View mApiLogsButton;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_debug_fragment_api, parent, false);

        mApiEnvSpinner = (Spinner) mView.findViewById(R.id.api_env_spinner);
        // This listener reads mApiEnvCustomContainer, which is assigned further down, so that
        // field must be set before any selection callback runs.
        mApiEnvSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 1 and 2 are stored as they are, and 3 is stored and also shows the
                // custom URL fields. Position 0, or any other position, is stored as 0. For
                // example, choosing position 3 writes 3 and makes the custom container visible.
                switch (position) {
                    case 1:
                    case 2:
                        mDebugPreferences.API_ENVIRONMENT.set(position);
                        mApiEnvCustomContainer.setVisibility(View.GONE);
                        break;
                    case 3:
                        mDebugPreferences.API_ENVIRONMENT.set(position);
                        mApiEnvCustomContainer.setVisibility(View.VISIBLE);
                        break;
                    default:
                        mDebugPreferences.API_ENVIRONMENT.set(0);
                        mApiEnvCustomContainer.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mApiEnvCustomContainer = mView.findViewById(R.id.url_custom_container);

        mApiEnvCustomAPI2 = (EditText) mView.findViewById(R.id.url_custom_api2);
        mApiEnvCustomAPI2.setHint("https://api.service.example/api2");
        // The stored text is loaded before the watcher is attached, so filling in the field does
        // not write the preference back.
        mApiEnvCustomAPI2.setText(mDebugPreferences.API_ENVIRONMENT_CUSTOM_API2.get());
        mApiEnvCustomAPI2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves the whole text after each change, so a partly typed URL is stored as well.
                mDebugPreferences.API_ENVIRONMENT_CUSTOM_API2.set(s.toString());
            }
        });

        // Same wiring as the API2 field, backed by its own preference.
        mApiEnvCustomAPI3 = (EditText) mView.findViewById(R.id.url_custom_api3);
        mApiEnvCustomAPI3.setHint("https://api3.service.example");
        mApiEnvCustomAPI3.setText(mDebugPreferences.API_ENVIRONMENT_CUSTOM_API3.get());
        mApiEnvCustomAPI3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mDebugPreferences.API_ENVIRONMENT_CUSTOM_API3.set(s.toString());
            }
        });

        mApiLogCheckbox = (CheckBox) mView.findViewById(R.id.log_api);
        mApiLogCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Persists the new state at once; updateCheckboxes reads it back on the next
                // resume.
                mDebugPreferences.API_LOG.set(isChecked);
            }
        });

        mApiLogsButton = mView.findViewById(R.id.log_api_button);
        mApiLogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRoamerActivity.launchActivity(APILogsActivity.class);
            }
        });

        mView.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the positive button has a listener, so only choosing Logout calls
                // mRoamerUser.logout; Cancel does nothing more.
                AlertDialogBuilder builder = new AlertDialogBuilder(mRoamerActivity);
                builder.setTitle("Are you sure?")
                    .setMessage("Are you sure you want to logout?")
                    .setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mRoamerUser.logout();
                        }
                    })
                    .setNegativeButton("Cancel", null);

                builder.showOnUIThread();
            }
        });

        return mView;
    }

    /**
     * Pushes stored values into the widgets, the reverse of the listeners in onCreateView. Values
     * 0 to 2 select that position and hide the custom fields, 3 selects it and shows them, and any
     * other stored value selects position 0 with the fields hidden. For example, a stored 7 shows
     * position 0 and no custom fields.
     */
    private void updateCheckboxes () {
        int apiEnvironment = mDebugPreferences.API_ENVIRONMENT.get();
        switch (apiEnvironment) {
            case 0:
            case 1:
            case 2:
                mApiEnvSpinner.setSelection(apiEnvironment);
                mApiEnvCustomContainer.setVisibility(View.GONE);
                break;
            case 3:
                mApiEnvSpinner.setSelection(apiEnvironment);
                mApiEnvCustomContainer.setVisibility(View.VISIBLE);
                break;
            default:
                mApiEnvSpinner.setSelection(0);
                mApiEnvCustomContainer.setVisibility(View.GONE);
                break;
        }

        if (mDebugPreferences.API_LOG.get()) {
            mApiLogCheckbox.setChecked(true);
        } else {
            mApiLogCheckbox.setChecked(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mRoamerActivity.setTitle("API");
        AppTracker.getInstance().trackEvent(
            "Page view",
            "Debug",
            "API"
        );

        // Runs on every resume, so the widgets are read again from the preferences each time the
        // screen comes back.
        updateCheckboxes();
    }

}
