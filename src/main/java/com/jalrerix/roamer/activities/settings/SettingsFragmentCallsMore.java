/*
 * Builds a secondary settings list for call options: the home phone number, interception of
 * international calls, callback auto pick-up, the SIP quality prompt and a test call. Each item is
 * created in onCreate with a getter that reads a user preference and a listener that writes it or
 * starts an action; onCreateView adds the five items to the list and draws it, and onResume and
 * updateCallback refresh it. Changing the home number needs a connection and a travelling status
 * below PARKED, then passes two confirmation dialogs before
 * ValidationSMSController.changeHomeNumber runs.
 */
package com.jalrerix.roamer.activities.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.framework.collections.BiMap;
import com.jalrerix.framework.dialogs.AlertDialogBuilder;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.settings.views.SettingsItem;
import com.jalrerix.roamer.activities.settings.views.SettingsItemWithSwitch;
import com.jalrerix.roamer.activities.settings.views.SettingsItemWithValue;
import com.jalrerix.roamer.activities.settings.views.SettingsList;
import com.jalrerix.roamer.controllers.DialogController;
import com.jalrerix.roamer.controllers.ValidationSMSController;
import com.jalrerix.roamer.user.User;

import java.util.List;

public class SettingsFragmentCallsMore extends RoamerFragment {

    SettingsList mSettingsList;
    SettingsItemWithValue mSettingMainPhoneNumber, mSettingTestCall;
    SettingsItemWithSwitch mSettingInterceptCalls, mSettingAutoPickUp, mSettingWarnSIPQuality;
    List<SettingsItem> mSettingsItems;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init settings list
        mSettingMainPhoneNumber = new SettingsItemWithValue(0, getString(R.string.settings_change_number), null, new SettingsItemWithValue.Getter() {
            @Override
            public String generate() {
                // The row's value text is the stored home number; tapping the row runs
                // changePhoneNumber.
                return mRoamerUser.Preferences.PHONE_NUMBER.get();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePhoneNumber();
            }
        });
        mSettingInterceptCalls = new SettingsItemWithSwitch(0, getString(R.string.settings_intercept_international_calls), getString(R.string.settings_intercept_international_calls_description), new SettingsItemWithSwitch.Getter() {
            @Override
            public boolean generate() {
                // The preference stores this switch as a string: "yes" is on, "no" is off, and any
                // other value also reads as on.
                String value = mRoamerUser.Preferences.CALL_INTERCEPT_INTERNATIONAL.get();
                switch (value) {
                    case "yes": return true;
                    case "no": return false;
                }
                return true;
            }
        }, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes the same "yes"/"no" strings that the getter and showInterceptCallsDialog
                // read.
                mRoamerUser.Preferences.CALL_INTERCEPT_INTERNATIONAL.set(isChecked ? "yes" : "no");
            }
        });
        mSettingAutoPickUp = new SettingsItemWithSwitch(0, getString(R.string.settings_auto_pick_up), getString(R.string.settings_auto_pick_up_description), new SettingsItemWithSwitch.Getter() {
            @Override
            public boolean generate() {
                // Auto pick-up and the SIP quality prompt are stored as booleans, so the switch
                // state maps straight to the preference.
                return mRoamerUser.Preferences.CALLBACK_AUTO_PICK_UP.get();
            }
        }, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mRoamerUser.Preferences.CALLBACK_AUTO_PICK_UP.set(isChecked);
            }
        });
        mSettingWarnSIPQuality = new SettingsItemWithSwitch(0, getString(R.string.settings_ask_sip_quality), getString(R.string.settings_ask_sip_quality_description), new SettingsItemWithSwitch.Getter() {
            @Override
            public boolean generate() {
                return mRoamerUser.Preferences.SIP_ASK_QUALITY.get();
            }
        }, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mRoamerUser.Preferences.SIP_ASK_QUALITY.set(isChecked);
            }
        });
        mSettingTestCall = new SettingsItemWithValue(0, getString(R.string.settings_test_call), getString(R.string.settings_test_call_description), new SettingsItemWithValue.Getter() {
            @Override
            public String generate() {
                // The test call has no stored value to show.
                return null;
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping places an internet call through the fragment's call controller to a
                // fixed number.
                mCallController.makeInternetCall("00000");
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        mView = mLayoutInflater.inflate(R.layout.settings_fragment_calls_more, container, false);
        mSettingsList = (SettingsList) mView.findViewById(R.id.settings_list);
        mSettingsList.setSecondary(true);

        // Populate list
        mSettingsList.addItem(mSettingMainPhoneNumber);
        // Rows appear in the order they are added; drawItems runs once all five are in the list.
        mSettingsList.addItem(mSettingInterceptCalls);
        mSettingsList.addItem(mSettingAutoPickUp);
        mSettingsList.addItem(mSettingWarnSIPQuality);
        mSettingsList.addItem(mSettingTestCall);

        mSettingsList.drawItems();

        return mView;
    }

    /**
     * First of two confirmations; proceed opens changeNumberConfirmation2, cancel closes with no
     * change.
     */
    private void changeNumberConfirmation1() {
        AlertDialogBuilder builder = new AlertDialogBuilder(mRoamerActivity);
        builder.setTitle(R.string.dialog_change_number_1_title)
                .setMessage(R.string.dialog_change_number_1_body)
                .setPositiveButton(R.string.dialog_button_proceed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeNumberConfirmation2();
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, null);

        builder.showOnUIThread();
    }

    private void changeNumberConfirmation2() {
        AlertDialogBuilder builder = new AlertDialogBuilder(mRoamerActivity);
        builder.setTitle(R.string.dialog_change_number_2_title)
                .setMessage(R.string.dialog_change_number_2_body)
                .setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a yes on this second dialog starts the home number change flow.
                        ValidationSMSController.changeHomeNumber(mRoamerActivity);
                    }
                })
                .setNegativeButton(R.string.dialog_button_no, null);
        builder.showOnUIThread();
    }

    public void changePhoneNumber() {
        // Without a connection the flow stops before any dialog is shown.
        if (!mRoamerActivity.mRoamerConnection.hasConnection(true)) {
            return;
        }
        // The number may change only while the travelling status is below PARKED; at PARKED or
        // above an info dialog is shown instead.
        if (mRoamerUser.GetTravelingStatus() < User.TravelingStatus.PARKED) {
            changeNumberConfirmation1();
        } else {
            DialogController.infoDialog(getString(R.string.dialog_change_number_parked_title), getString(R.string.dialog_change_number_parked_body), mRoamerActivity);
        }
    }

    /**
     * Single-choice alternative to the interception switch: a BiMap links index 0 to "yes" and 1
     * to "no", so the stored string finds the preselected index and the tapped index finds the
     * string to store.
     */
    public void showInterceptCallsDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(mRoamerActivity);

        final BiMap<Integer, String> valueList = new BiMap<>();
        valueList.put(0, "yes");
        valueList.put(1, "no");
        String[] array = { getString(R.string.dialog_button_yes), getString(R.string.dialog_button_no) };
        // Example: a stored "no" inverts to 1, preselecting the second entry.
        final int currentValue = valueList.inverse().get(mRoamerUser.Preferences.CALL_INTERCEPT_INTERNATIONAL.get());

        builder.setTitle(R.string.settings_intercept_international_calls);

        builder.setSingleChoiceItems(array, currentValue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mRoamerUser.Preferences.CALL_INTERCEPT_INTERNATIONAL.set(valueList.get(which));
                // The switch row is refreshed to match the new value, and the dialog closes on the
                // first tap.
                mSettingInterceptCalls.update();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.dialog_button_cancel, null);

        builder.showOnUIThread();
    }

    @Override
    protected void updateCallback() {
        super.updateCallback();
        // The list refresh is posted to the UI thread because its views may only be touched there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSettingsList.update();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes every row each time the fragment returns to the foreground.
        mSettingsList.update();
        getActivity().setTitle(R.string.settings_more);
    }
}
