/*
 * Manages linking a local foreign SIM number to the account. A main switch shows whether a foreign
 * number is stored: turning it on with none stored starts ValidationSMSController.linkLocalSIM,
 * and turning it off with one stored asks for confirmation, then posts an unlink request on a
 * worker thread and loads the response into the user data. updateMainSwitch redraws the switch,
 * label, list and info text on the UI thread from the stored number, and sets autoSwitchUpdate
 * while it runs so its own setChecked calls do not trigger link or unlink. It runs on view
 * creation, resume, updateCallback, after the dialog choices and after the unlink request. While
 * linked, the list offers changing the number and copying it with a leading "+" to the clipboard.
 */
package com.jalrerix.roamer.activities.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.framework.dialogs.AlertDialogBuilder;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.settings.views.SettingsItemBase;
import com.jalrerix.roamer.activities.settings.views.SettingsItemWithValue;
import com.jalrerix.roamer.activities.settings.views.SettingsList;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.controllers.ValidationSMSController;
import com.jalrerix.roamer.utils.ConnectionUtils;
import com.jalrerix.roamer.utils.ErrorUtils;
import com.jalrerix.roamer.utils.Utils;

public class SettingsFragmentLocalSIM extends RoamerFragment {

    SwitchCompat mSwitchMain;
    TextView mSwitchMainLabel, mDisabledContentText;

    SettingsList mSettingsList;
    SettingsItemWithValue mSettingChangeLocalSIM;
    SettingsItemBase mSettingCopyToClipboard;

    /**
     * autoSwitchUpdate is true only while updateMainSwitch sets the switch itself; pressedUnLink
     * tells the dismiss listener that yes was chosen, so the switch is left for the unlink request
     * to redraw.
     */
    boolean autoSwitchUpdate, pressedUnLink = false;
    SettingsActivity mParent;
    /**
     * Own ConnectionUtils for the host activity, used to check connectivity before unlinking.
     */
    ConnectionUtils mRoamerConnection;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be SettingsActivity; the cast fails for any other activity.
        mParent = (SettingsActivity) getActivity();
        mRoamerConnection = new ConnectionUtils(mParent);

        mSettingChangeLocalSIM = new SettingsItemWithValue(0, getString(R.string.foreign_number_change), null, new SettingsItemWithValue.Getter() {
            @Override
            public String generate() {
                // Example: stored digits 4412 are shown as +4412; an empty number gives null.
                String foreign_number = mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get();
                if ( !Utils.isStringEmpty(foreign_number)) {
                    return "+" + foreign_number;
                } else {
                    return null;
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkSIM();
            }
        });
        mSettingCopyToClipboard = new SettingsItemBase(getString(R.string.foreign_number_copy_clipboard), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copied text uses the same "+" prefix, and the message repeats the text that
                // was copied.
                String number = "+" + mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get();
                ClipboardManager clipboard = (ClipboardManager) mParent.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(number);
                ErrorUtils.showErrorMessage(getString(R.string.foreign_number_copied_message, number), mRoamerActivity);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        mView = mLayoutInflater.inflate(R.layout.settings_fragment_local_sim, container, false);

        mSettingsList = (SettingsList) mView.findViewById(R.id.settings_list);
        mSwitchMain = (SwitchCompat) mView.findViewById(R.id.switch_main);
        mSwitchMainLabel = (TextView) mView.findViewById(R.id.switch_main_label);
        mDisabledContentText = (TextView) mView.findViewById(R.id.disabled_content_text);

        // The switch is set before its listener is attached, so the initial state never triggers
        // link or unlink.
        updateMainSwitch();

        mSwitchMain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changes made by updateMainSwitch are ignored here.
                if (autoSwitchUpdate) {
                    return;
                }

                // Unlink SIM confirmation
                if (!Utils.isStringEmpty(mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get())) {
                    // With a number linked, any user toggle counts as a request to unlink; without
                    // a connection the switch is set back and nothing is sent.
                    if ( !mRoamerConnection.hasConnection(true)) {
                        mSwitchMain.setChecked(!isChecked);
                        return;
                    }
                    AlertDialogBuilder unLinkDialog = new AlertDialogBuilder(mRoamerActivity);
                    unLinkDialog.setTitle(getString(R.string.dialog_unlink_sim_title))
                            .setMessage(getString(R.string.dialog_unlink_sim_body, "+" + mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get()))
                            .setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                        // The connection is checked again on yes, since it may
                                        // have dropped while the dialog was open.
                                        if ( !mRoamerConnection.hasConnection(true)) {
                                            return;
                                        }
                                        // Marks the yes choice so the dismiss listener does not
                                        // reset the switch before the request finishes.
                                        pressedUnLink = true;
                                        showProgress(R.string.spinner_unlinking_number);
                                        // The request runs on a new thread; the spinner shown just
                                        // before is hidden in finally on success and on failure.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // POST with no body to the unlink endpoint; the
                                                    // response replaces the user data only when it
                                                    // carries no error code.
                                                    String response = HTTPController.getInstance().doRequest("https://api.service.example/api2/park/unlink", null, HTTPController.Method.POST, false, true);

                                                    if (ErrorUtils.hasError(response)) {
                                                        final int error = ErrorUtils.getError(response);
                                                        ErrorUtils.showError(error);
                                                    } else {
                                                        mRoamerUser.updateUserDataSet(response);
                                                    }

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    // Any exception is reported as error 0.
                                                    ErrorUtils.showError(0);
                                                } finally {
                                                    hideProgress();
                                                }

                                                // Redraws the switch from the updated or unchanged
                                                // foreign number; updateMainSwitch posts itself to
                                                // the UI thread.
                                                updateMainSwitch();
                                            }
                                        }).start();
                                }
                            })
                            .setNegativeButton(getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // No resets the switch to match the number that is still
                                    // linked.
                                    updateMainSwitch();
                                }
                            });
                    unLinkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Any dismissal without yes resets the switch, and the flag is cleared
                            // so the next dialog starts fresh.
                            if (!pressedUnLink) {
                                updateMainSwitch();
                            }
                            pressedUnLink = false;
                        }
                    });
                    unLinkDialog.showOnUIThread();
                } else {
                    // With no foreign number stored, a toggle starts the link flow.
                    linkSIM();
                }
            }
        });

        mSettingsList.setSecondary(true);

        // Populate list
        mSettingsList.addItem(mSettingChangeLocalSIM);
        mSettingsList.addItem(mSettingCopyToClipboard);

        mSettingsList.drawItems();

        return mView;
    }

    public void linkSIM() {
        ValidationSMSController.linkLocalSIM(mRoamerActivity);
    }

    /**
     * Updates the state of the main switch on screen.
     */
    public void updateMainSwitch() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                autoSwitchUpdate = true;
                // Linked sets the switch on; not linked sets it off and enables it only while the
                // user is abroad, with an info text for that case.
                if (!Utils.isStringEmpty(mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get())) {
                    mSwitchMain.setChecked(true);
                } else {
                    mSwitchMain.setChecked(false);
                    if (mRoamerUser.isAbroad()) {
                        mSwitchMain.setEnabled(true);
                        mDisabledContentText.setText(R.string.settings_local_sim_disabled_info);
                    } else {
                        mSwitchMain.setEnabled(false);
                        mDisabledContentText.setText(R.string.drawer_local_sim_home_description);
                    }
                }
                // Label, list and info text follow the state just set: linked refreshes and shows
                // the list, not linked hides it and shows the info text.
                if (mSwitchMain.isChecked()) {
                    mSwitchMainLabel.setText(R.string.settings_local_sim_status_linked);

                    mSettingsList.update();
                    mSettingsList.setVisibility(View.VISIBLE);
                    mDisabledContentText.setVisibility(View.GONE);
                } else {
                    mSwitchMainLabel.setText(R.string.settings_local_sim_status_not_linked);
                    mSettingsList.setVisibility(View.GONE);
                    mDisabledContentText.setVisibility(View.VISIBLE);
                }
                // Cleared last so only user toggles after this point reach the listener's link and
                // unlink logic.
                autoSwitchUpdate = false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the switch on every resume, then sets the screen title.
        updateMainSwitch();
        getActivity().setTitle(R.string.DR_ACTION_LINK_SIM);
    }

    @Override
    protected void updateCallback() {
        super.updateCallback();
        // Also redraws the switch whenever the base class calls updateCallback.
        updateMainSwitch();
    }
}
