/*
 * Builds the voicemail settings screen: a main on/off switch and a list with email, ring behaviour
 * and greeting rows, and sends changes to the server on background threads. The row objects are
 * created once in onCreate, with getters that read the user's stored preferences, and the views
 * are bound in onCreateView. A server reply changes those preferences. Then updateMainSwitch and
 * updateSettingsList re-read them on the UI thread, so the screen shows stored values rather than
 * what the user tapped. onResume repeats this re-sync through updateCallback.
 */
package com.jalrerix.roamer.activities.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.framework.dialogs.AlertDialogBuilder;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.parking.voicemail.VoiceMailSetupActivity;
import com.jalrerix.roamer.activities.settings.views.SettingsItemWithIcon;
import com.jalrerix.roamer.activities.settings.views.SettingsItemWithValue;
import com.jalrerix.roamer.activities.settings.views.SettingsList;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.utils.ConnectionUtils;
import com.jalrerix.roamer.utils.ErrorUtils;
import com.jalrerix.roamer.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SettingsFragmentVoicemail extends RoamerFragment
{
    
    /**
     * updateMainSwitch resets the checked state from stored preferences, which undoes any flip
     * that did not end in a successful server change.
     */
    SwitchCompat mSwitchMain;
    TextView mSwitchMainLabel;
    /**
     * Shown in place of the settings list while the switch is off.
     */
    TextView mDisabledContentText;
    
    SettingsList mSettingsList;
    
    SettingsItemWithValue mSettingEmail;
    SettingsItemWithValue mSettingVoicemailRings;
    SettingsItemWithIcon mSettingVoicemailGreeting;
    
    /**
     * Each request path checks hasConnection(true) on this object before anything is sent.
     */
    ConnectionUtils mRoamerConnection;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mRoamerConnection = new ConnectionUtils(mRoamerActivity);
        
        // The email row's getter shows the stored address, and tapping the row opens the setup
        // activity.
        mSettingEmail = new SettingsItemWithValue(0, getString(R.string.settings_voicemail_email),
                                                  getString(R.string.settings_use_voicemail_description),
                                                  new SettingsItemWithValue.Getter()
        {
            @Override
            public String generate()
            {
                return mRoamerUser.Preferences.EMAIL.get();
            }
        }, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no email saved the full setup flow is launched; otherwise the same activity
                // is launched with the only_email flag set.
                if (Utils.isStringEmpty(mRoamerUser.Preferences.EMAIL.get())) {
                    mRoamerActivity.launchActivity(VoiceMailSetupActivity.class);
                } else {
                    Bundle b = new Bundle();
                    b.putBoolean("only_email", true);
                    mRoamerActivity.launchActivity(VoiceMailSetupActivity.class, b);
                }
            }
        });
        mSettingVoicemailRings = new SettingsItemWithValue(0, getString(R.string.VOICEMAIL_ACTIVATES), null,
                                                           new SettingsItemWithValue.Getter()
                                                           {
                                                               @Override
                                                               public String generate()
                                                               {
                                                                   // Maps the stored ring count to a label: 0 gives the
                                                                   // RINGS_0 text, and any other value, such as the 4
                                                                   // the dialog writes, gives the if-unreachable text.
                                                                   int numRings = mRoamerUser.Preferences.VOICEMAIL_RINGS.get();
                                                                   String strRings = getString(R.string.VOICEMAIL_RINGS_4);
                                                                   switch(numRings) {
                                                                       case 0:
                                                                           strRings = getString(R.string.VOICEMAIL_RINGS_0);
                                                                           break;
                                                                       default:
                                                                           strRings = getString(R.string.VOICEMAIL_RINGS_IF_UNREACHABLE);
                                                                   }
                                                                   return strRings;
                                                               }
                                                           }, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showVoicemailRingsDialog();
            }
        });
        
        // The greeting row opens the setup activity with the only_greeting flag, whatever the
        // email state.
        mSettingVoicemailGreeting = new SettingsItemWithIcon(0, getString(R.string.settings_voicemail_greeting),
                                                             getString(R.string.settings_voicemail_greeting_description),
                                                             new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Bundle b = new Bundle();
                b.putBoolean("only_greeting", true);
                mRoamerActivity.launchActivity(VoiceMailSetupActivity.class, b);
            }
        });
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mLayoutInflater = inflater;
        mView = mLayoutInflater.inflate(R.layout.settings_fragment_voicemail, container, false);
        
        mSettingsList = (SettingsList)mView.findViewById(R.id.settings_list);
        
        mSwitchMain = (SwitchCompat)mView.findViewById(R.id.switch_main);
        mSwitchMainLabel = (TextView)mView.findViewById(R.id.switch_main_label);
        mDisabledContentText = (TextView)mView.findViewById(R.id.disabled_content_text);
        
        // Syncs the switch with stored preferences before the listener is attached.
        updateMainSwitch();
        mSwitchMain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // autoSwitchUpdate is true only while updateMainSwitch changes the switch itself,
                // so programmatic changes neither launch setup nor send a toggle.
                if (!autoSwitchUpdate) {
                    // Without a connection the flip is undone by re-syncing from preferences.
                    if(!mRoamerConnection.hasConnection(true)) {
                        updateMainSwitch();
                    } else {
                        // Voicemail cannot be toggled without a stored email, so setup opens
                        // instead; the switch is re-synced when the fragment resumes.
                        if (Utils.isStringEmpty(mRoamerUser.Preferences.EMAIL.get())) {
                            mRoamerActivity.launchActivity(VoiceMailSetupActivity.class);
                        } else {
                            if (mRoamerActivity.mRoamerConnection.hasConnection(true))
                                toggleVoicemail();
                        }
                    }
                }
            }
        });
        
        mSettingsList.setSecondary(true);
        mSettingsList.addItem(mSettingEmail);
        mSettingsList.addItem(mSettingVoicemailRings);
        mSettingsList.addItem(mSettingVoicemailGreeting);
        
        mSettingsList.drawItems();
        
        return mView;
    }
    
    public void showVoicemailRingsDialog()
    {
        AlertDialogBuilder builder = new AlertDialogBuilder(mRoamerActivity);
        // The option index carries meaning: 0 stands for a stored ring count of 0 and 1 for the
        // if-unreachable setting, stored as 4.
        String[] options = {
                getString(R.string.VOICEMAIL_RINGS_0),
                getString(R.string.VOICEMAIL_RINGS_IF_UNREACHABLE),
        };
        // Any positive stored count preselects option 1, so 4 gives 1 and 0 gives 0.
        int selectedOption = (mRoamerUser.Preferences.VOICEMAIL_RINGS.get() > 0) ? 1 : 0;
        builder.setTitle(R.string.VOICEMAIL_ACTIVATES);
        builder.setSingleChoiceItems(options, selectedOption, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, final int which)
            {
                // Without a connection nothing is sent, but the dialog is still dismissed below.
                if (mRoamerConnection.hasConnection(true)) {
                    // The blocking HTTP request runs on its own thread, off the UI thread; which
                    // is final so this thread can read it after onClick returns.
                    new Thread(new Runnable() {
                        @Override
                        public void run()
                        {
                            try {
                                String apiUrl = "https://api.service.example/api2/status/voicemail/ring";
                                List<NameValuePair> params = new ArrayList<NameValuePair>(1);
                                // Choice 1 sends 4 rings and choice 0 sends 0, the same values the
                                // rings getter maps back to labels.
                                params.add(new BasicNameValuePair("rings", ""+((which > 0) ? 4 : 0)));
                                
                                showProgress(R.string.spinner_setting_update);
                                String response = HTTPController.getInstance().doRequest(apiUrl, new UrlEncodedFormEntity(params, "UTF-8"), HTTPController.Method.POST, false, true);
                                // The preference changes only when the response has no error, so a
                                // failed request keeps the old value.
                                if(!ErrorUtils.hasError(response, true)) {
                                    mRoamerUser.Preferences.VOICEMAIL_RINGS.set((which > 0) ? 4 : 0);
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Runs after success, error and exception alike, so the list
                                // redraws from the stored value and the spinner is hidden.
                                updateSettingsList();
                                hideProgress();
                            }
                        }
                    }).start();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        builder.showOnUIThread();
    }
    
    private void toggleVoicemail()
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    String apiUrl;
                    // Asks for the opposite of the stored state: if enabled the off request is
                    // sent, otherwise the on request.
                    if(mRoamerUser.Preferences.VOICEMAIL_ENABLED.get()) {
                        apiUrl = "https://api.service.example/api2/status/voicemail/off";
                    } else {
                        apiUrl = "https://api.service.example/api2/status/voicemail/on";
                    }
                    
                    List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                    // The stored email goes with either request.
                    params.add(new BasicNameValuePair("email", mRoamerUser.Preferences.EMAIL.get()));
                    
                    showProgress(R.string.spinner_setting_update);
                    String response = HTTPController.getInstance().doRequest(apiUrl, new UrlEncodedFormEntity(params, "UTF-8"), HTTPController.Method.POST, false, true);
                    if(!ErrorUtils.hasError(response, true)) {
                        JSONObject json = new JSONObject(response);
                        // The server's reply decides the new state, not the requested direction:
                        // voicemail 1 means enabled and any other number means disabled.
                        boolean voicemailEnabled = (json.getInt("voicemail") == 1);
                        mRoamerUser.Preferences.VOICEMAIL_ENABLED.set(voicemailEnabled);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                } finally {
                    // Re-syncing in finally puts the switch back to the stored state when the
                    // request fails or throws.
                    updateMainSwitch();
                    hideProgress();
                }
            }
        }).start();
    }
    
    /**
     * Set and cleared around the programmatic setChecked below, because setChecked calls the
     * listener at once and the listener must ignore that change.
     */
    boolean autoSwitchUpdate = false;
    public void updateMainSwitch()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                autoSwitchUpdate = true;
                
                // On needs both a stored email and the enabled flag; the enabled flag with no
                // email still shows off.
                if (!Utils.isStringEmpty(mRoamerUser.Preferences.EMAIL.get()) && mRoamerUser.Preferences.VOICEMAIL_ENABLED.get())
                    mSwitchMain.setChecked(true);
                else
                    mSwitchMain.setChecked(false);
                
                // Visibility follows the resulting state: on shows the list, off shows the
                // disabled text instead.
                if (mSwitchMain.isChecked()) {
                    mSwitchMainLabel.setText(R.string.on);
                    mSettingsList.setVisibility(View.VISIBLE);
                    mDisabledContentText.setVisibility(View.GONE);
                } else {
                    mSwitchMainLabel.setText(R.string.off);
                    mSettingsList.setVisibility(View.GONE);
                    mDisabledContentText.setVisibility(View.VISIBLE);
                }
                
                autoSwitchUpdate = false;
            }
        });
    }
    
    private void updateSettingsList()
    {
        // Goes through runOnUiThread because it is also called from the request threads.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mSettingsList.update();
            }
        });
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // On each resume the title is set and updateCallback re-syncs, picking up preference
        // changes made while paused, for example after coming back from the setup activity.
        getActivity().setTitle(R.string.settings_voicemail);
        updateCallback();
    }
    
    @Override
    protected void updateCallback()
    {
        super.updateCallback();
        updateMainSwitch();
        updateSettingsList();
    }
}
