/*
 * Drives a settings screen that turns call forwarding ("parking") on and off with one main switch,
 * and picks how incoming calls arrive from three radio items. Turning the switch on fetches the
 * user's status, may ask the user to pay, then asks for automatic or manual parking and hands off
 * to ParkController, whose ParkReceiver and UnParkReceiver callbacks drive the progress spinner
 * and redraw the switch. updateMainSwitch is the one place that sets the switch from the user's
 * traveling status, and the autoSwitchUpdate and mFragmentPaused flags keep its own setChecked
 * calls from re-entering the switch listener. The chosen incoming type is posted to the server on
 * a background thread and stored in the user's preferences, which every item getter reads back.
 * onResume registers a connectivity receiver and resumes any running park; onPause undoes both.
 */
package com.jalrerix.roamer.activities.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.framework.dialogs.AlertDialogBuilder;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.parking.ParkController;
import com.jalrerix.roamer.activities.parking.ParkingManualActivity;
import com.jalrerix.roamer.activities.parking.ParkingManualDisableActivity;
import com.jalrerix.roamer.activities.parking.callbacks.ParkReceiver;
import com.jalrerix.roamer.activities.parking.callbacks.UnParkReceiver;
import com.jalrerix.roamer.activities.settings.views.SettingsItemGroup;
import com.jalrerix.roamer.activities.settings.views.SettingsItemWithRadio;
import com.jalrerix.roamer.activities.settings.views.SettingsItemWithValue;
import com.jalrerix.roamer.activities.settings.views.SettingsList;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataReceiver;
import com.jalrerix.roamer.controllers.DialogController;
import com.jalrerix.roamer.currencies.CurrencyController;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.ConnectionUtils;
import com.jalrerix.roamer.utils.ErrorUtils;
import com.jalrerix.roamer.utils.SimUtils;
import com.jalrerix.roamer.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Fragment hosted by SettingsActivity. onCreate builds the settings items and onCreateView
 * attaches them and the switch to the layout, so the items exist before any view code touches
 * them.
 */
public class SettingsFragmentReceiveCalls extends RoamerFragment
{
    /**
     * The hosting activity, cast in onCreate; used to switch fragments, launch the parking
     * activities and register the connectivity receiver.
     */
    SettingsActivity mParent;

    TextView mDisabledContentText;
    SwitchCompat mSwitchMain;
    TextView mSwitchMainLabel;
    SettingsItemWithValue mSettingsReceiveUsing;
    SettingsList mSettingsList;
    SettingsItemWithValue mSettingLocalSIM;
    /**
     * The three choices for how calls arrive. Each getter applies the same rule to the stored
     * type, so exactly one of the three is checked for a stored value of 0, 1 or 2.
     */
    SettingsItemWithRadio mReceiveCallsRadio1, mReceiveCallsRadio2, mReceiveCallsRadio3;

    /**
     * Shows when paid parking expires; updateExpiresAt hides it when no expiry is stored.
     */
    TextView mPaidUntil;
    ParkController mParkController;
    CurrencyController mCurrencyController;
    ConnectionUtils mRoamerConnection;


    View mReceiveCallsReadmeButton;
    View mReceiveCallsReadmeButtonIcon;
    TextView mReceiveCallsWarning;

    ConnectionReceiver mConnectionReceiver; // Checks for network change
    Timer mResumeParkTimer; // Resumes a running park; cancelled in onPause, started again in onResume




    /**
     * Set to false each time the pay dialog opens and to true only by its positive button. The
     * dialog's dismiss and cancel listeners reset the switch only while it is false.
     */
    boolean agreedToPark = false;
    /**
     * Set by the park and unpark callbacks while forwarding work runs. While it is true,
     * resumePark leaves the switch alone even when the controller has nothing to resume.
     */
    boolean parkInProgress = false;
    /**
     * Starts true, so the switch listener ignores events until onResume. It is also set to true
     * while a parking dialog is open, and cleared by mDialogSwitchUpdateDismissListener.
     */
    boolean mFragmentPaused = true;

    /**
     * Shared dismiss listener of the parking dialogs. It lets the switch listener act again. If
     * the user picked a parking action, the switch keeps the user's position, because the park
     * callbacks will redraw it. Otherwise it is redrawn from the traveling status, which undoes
     * the flip.
     */
    DialogInterface.OnDismissListener mDialogSwitchUpdateDismissListener = new DialogInterface.OnDismissListener()
    {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            mFragmentPaused = false;

            if (!pressedParking)
                updateMainSwitch();

            // Cleared so the next dialog starts without a leftover choice.
            pressedParking = false;
        }
    };

    /**
     * Set by any dialog button that starts or stops parking, and read and cleared by
     * mDialogSwitchUpdateDismissListener.
     */
    boolean pressedParking = false;

    /**
     * Used as the "no", cancel and OK answer of the parking dialogs. It puts the switch back to
     * the position that matches the traveling status, undoing the user's flip.
     */
    DialogInterface.OnClickListener negativeDialogAnswer = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            updateMainSwitch();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Formats the park and renew prices shown in the pay dialog.
        mCurrencyController = CurrencyController.getInstance();

        mParent = (SettingsActivity) getActivity();
        mParkController = ParkController.getInstance(mParent);
        // Connection checks made before any network action and when deciding whether to show the
        // no-connection warning.
        mRoamerConnection = new ConnectionUtils(mParent);

        /**
         * Popup receive calls over
         */
        mSettingsReceiveUsing = new SettingsItemWithValue(0, getString(R.string.SETTINGS_RECEIVE_CALLS_OVER_SECTION), null, new SettingsItemWithValue.Getter()
        {
            @Override
            public String generate()
            {
                // Read on every redraw, so the label follows changes made on the local SIM screen.
                final String foreign_number = mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get();
                int incoming_type = mRoamerUser.Preferences.PARK_INCOMING_TYPE.get();

                // A stored type of 0 (GSM only) can't be honoured without a linked foreign number,
                // so it is shown as 1. For example, stored 0 with an empty number gives the
                // "Internet then GSM" label.
                if (incoming_type == 0 && Utils.isStringEmpty(foreign_number))
                    incoming_type = 1;

                // 0 and 1 map to their labels; any other value shows "Internet only".
                return incoming_type == 0 ? getString(R.string.SETTINGS_RECEIVE_CALLS_OVER_GSM_ONLY) : incoming_type == 1 ? getString(R.string.SETTINGS_RECEIVE_CALLS_OVER_INTERNET_GSM) : getString(R.string.SETTINGS_RECEIVE_CALLS_OVER_INTERNET_ONLY);
            }
        }, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showReceiveViaDialog();
            }
        }
        );

        /**
         * Add Local SIM
         */
        mSettingLocalSIM = new SettingsItemWithValue(0, getString(R.string.DR_ACTION_LINK_SIM), null, new SettingsItemWithValue.Getter()
        {
            @Override
            public String generate()
            {
                final String foreign_number = mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get();

                // The number is shown with a leading "+"; with no linked number the getter returns
                // null.
                if (!Utils.isStringEmpty(foreign_number))
                    return "+" + foreign_number;
                else
                    return null;
            }
        }, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The same screen the "link SIM" dialogs open.
                mParent.showFragment(SettingsDefinitions.FRAGMENT_LOCAL_SIM);
            }
        }
        );

        mReceiveCallsRadio1 = new SettingsItemWithRadio(0, getString(R.string.SETTINGS_RECEIVE_CALLS_OVER_GSM_ONLY), null, new SettingsItemWithRadio.Getter()
        {
            @Override
            public boolean generate()
            {
                final String foreign_number = mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get();
                int incoming_type = mRoamerUser.Preferences.PARK_INCOMING_TYPE.get();

                // Same rule as the label getter: this item is checked only for a stored 0 that has
                // a foreign number.
                if (incoming_type == 0 && Utils.isStringEmpty(foreign_number))
                    incoming_type = 1;

                return incoming_type == 0;
            }
        }, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each radio passes its own index to setReceiveCallsOver, which may refuse the
                // choice.
                setReceiveCallsOver(0);
            }
        }
        );

        mReceiveCallsRadio2 = new SettingsItemWithRadio(0, getString(R.string.SETTINGS_RECEIVE_CALLS_OVER_INTERNET_GSM), null, new SettingsItemWithRadio.Getter()
        {
            @Override
            public boolean generate()
            {
                final String foreign_number = mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get();
                int incoming_type = mRoamerUser.Preferences.PARK_INCOMING_TYPE.get();

                if (incoming_type == 0 && Utils.isStringEmpty(foreign_number))
                    incoming_type = 1;

                // Checked for a stored 1, and also for a stored 0 when no foreign number is
                // linked.
                return incoming_type == 1;
            }
        }, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setReceiveCallsOver(1);
            }
        }
        );

        mReceiveCallsRadio3 = new SettingsItemWithRadio(0, getString(R.string.SETTINGS_RECEIVE_CALLS_OVER_INTERNET_ONLY), null, new SettingsItemWithRadio.Getter()
        {
            @Override
            public boolean generate()
            {
                final String foreign_number = mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get();
                int incoming_type = mRoamerUser.Preferences.PARK_INCOMING_TYPE.get();

                if (incoming_type == 0 && Utils.isStringEmpty(foreign_number))
                    incoming_type = 1;

                // Uses "> 1", so any stored value of 2 or above checks this item.
                return incoming_type > 1;
            }
        }, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setReceiveCallsOver(2);
            }
        }
        );
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // mLayoutInflater and mView are fields of the base fragment, filled here before the
            // views are looked up.
            mLayoutInflater = inflater;
            mView = mLayoutInflater.
                inflate(R.layout.settings_fragment_receive_calls, container, false);

            mSettingsList = (SettingsList) mView.findViewById(R.id.settings_list);
            mSwitchMain = (SwitchCompat) mView.findViewById(R.id.switch_main);
            mSwitchMainLabel = (TextView) mView.findViewById(R.id.switch_main_label);
            mDisabledContentText = (TextView) mView.findViewById(R.id.disabled_content_text);
            mReceiveCallsWarning = (TextView) mView.findViewById(R.id.warning_incoming_calls);

            mPaidUntil = (TextView) mView.findViewById(R.id.paid_until);

            mReceiveCallsReadmeButton = mView.findViewById(R.id.receive_calls_over_button_bulb);
            mReceiveCallsReadmeButtonIcon = mView.findViewById(R.id.receive_calls_over_button_bulb_icon);



            // The switch is drawn from the status before its listener is attached, so this first
            // setChecked never reaches the listener.
            updateMainSwitch();

            mSwitchMain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Ignores changes made by updateMainSwitch itself and any change while a
                    // dialog is open or the fragment is paused.
                    if (autoSwitchUpdate || mFragmentPaused)
                        return;

                    // With no connection, nothing is attempted and the switch is put back to match
                    // the status.
                    if (!mRoamerConnection.hasConnection(true))
                    {
                        updateMainSwitch();
                    }
                    else
                    {
                        // A status at or above PARKED means the switch was on, so this flip is a
                        // request to stop forwarding.
                        if (mRoamerUser.GetTravelingStatus() >= User.TravelingStatus.PARKED)
                        {
                            cancelParking();
                        }
                        else
                        if (mRoamerConnection.hasConnection(true))
                        {
                            // The spinner covers the status request; the callback hides it
                            // whatever the result.
                            showProgress(R.string.spinner_loading);

                            // The status update refreshes the price and expiry preferences that
                            // the callback reads next.
                            mRoamerUser.requestStatusUpdate(new HTTPDataReceiver()
                            {
                                @Override
                                public void onDataReceived(HTTPDataEvent data)
                                {
                                    hideProgress();

                                    // Null data counts as a failed request, and the switch is
                                    // reset.
                                    if (data != null)
                                    {
                                        final double parkPrice = mRoamerUser.Preferences.PARK_COST.get();
                                        final double parkRenewPrice = mRoamerUser.Preferences.PARK_RENEW_COST.get();
                                        // Stored in seconds and multiplied by 1000 for the
                                        // formatters; for example, 90 becomes 90000 ms.
                                        final long expiresAt = mRoamerUser.Preferences.PARK_PURCHASE_UNTIL.get();


                                        // A positive price needs the user's consent in a pay
                                        // dialog first. A zero or negative price goes straight to
                                        // parkNumber.
                                        if (parkPrice > 0) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Reset on every showing, so an earlier acceptance
                                                    // doesn't stop this dialog from resetting the
                                                    // switch.
                                                    agreedToPark = false;
                                                    new MaterialDialog.Builder(mRoamerActivity)
                                                            .title(R.string.pay_to_park_title)
                                                            .content(getString(R.string.pay_to_park_message_format_with_date, mCurrencyController.formatPrice(parkPrice).toString(), mRoamerUser.systemDateFormat.format(expiresAt * 1000L) + " " + mRoamerUser.systemTimeFormat.format(expiresAt * 1000L), mCurrencyController.formatPrice(parkRenewPrice).toString()))
                                                            .positiveText(R.string.dialog_button_proceed)
                                                            .negativeText(R.string.dialog_button_cancel)
                                                            .callback(new MaterialDialog.ButtonCallback()
                                                            {
                                                                @Override
                                                                public void onPositive(MaterialDialog dialog)
                                                                {
                                                                    agreedToPark = true;
                                                                    super.onPositive(dialog);
                                                                    // Opens the automatic/manual choice; the switch
                                                                    // stays on while that dialog is shown.
                                                                    parkNumber();
                                                                }
                                                            })
                                                            .dismissListener(new DialogInterface.OnDismissListener()
                                                            {
                                                                @Override
                                                                public void onDismiss(DialogInterface dialogInterface)
                                                                {
                                                                    // Dismiss also follows the positive button, so the
                                                                    // flag keeps an accepted dialog from turning the
                                                                    // switch back off.
                                                                    if (!agreedToPark)
                                                                        updateMainSwitch();
                                                                }
                                                            })
                                                            .cancelListener(new DialogInterface.OnCancelListener()
                                                            {
                                                                @Override
                                                                public void onCancel(DialogInterface dialogInterface)
                                                                {
                                                                    if (!agreedToPark)
                                                                        updateMainSwitch();
                                                                }
                                                            })
                                                            .show();
                                                }
                                            });
                                        }
                                        else
                                        {
                                            parkNumber();
                                        }
                                    }
                                    else
                                    {
                                        updateMainSwitch();
                                    }
                                            }
                                        }
                            );
                        }
                    }
                }
            });

            // The list holds a group header and the three radios, added in that order; drawItems
            // runs after the last add.
            mSettingsList.setSecondary(true);
            mSettingsList.addItem(new SettingsItemGroup(getString(R.string.SETTINGS_RECEIVE_CALLS_OVER_SECTION)));
            mSettingsList.addItem(mReceiveCallsRadio1);
            mSettingsList.addItem(mReceiveCallsRadio2);
            mSettingsList.addItem(mReceiveCallsRadio3);

            mSettingsList.drawItems();
            // Fills the paid-until text from the stored expiry at view creation.
            updateExpiresAt();

            return mView;
        }

    /**
     * which is 0 for GSM only, 1 for Internet then GSM, or 2 for Internet only. GSM only with no
     * linked foreign number is blocked. At home the user gets an info dialog; abroad they get an
     * offer to link a local SIM. Nothing is sent when the shown type is chosen.
     */
    public void setReceiveCallsOver(final int which)
    {
        // The same effective type the radio getters show, so comparing with which tells whether
        // the user picked something new.
        final String foreign_number = mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get();
        int shownType = mRoamerUser.Preferences.PARK_INCOMING_TYPE.get();
        if (shownType == 0 && Utils.isStringEmpty(foreign_number))
            shownType = 1;

        // Repeating the shown type sends no request.
        if (shownType != which)
        {
            // Picking GSM only with no linked number never reaches the server; a dialog is shown
            // instead.
            if (Utils.isStringEmpty(foreign_number) && which == 0)
            {
                // At home the user can't link a local SIM, so only an info dialog is shown there.
                if (!mRoamerUser.isAbroad())
                {
                    DialogController.infoDialog(getString(R.string.DR_ACTION_LINK_SIM), getString(R.string.settings_dialog_warning_need_local_sim_home_body), mRoamerActivity);
                }
                else
                {
                    final AlertDialogBuilder linkLocalSimDialog = new AlertDialogBuilder(mRoamerActivity);

                    final DialogInterface.OnClickListener localSIM = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The positive button leads to the screen where the number gets
                            // linked.
                            mParent.showFragment(SettingsDefinitions.FRAGMENT_LOCAL_SIM);
                        }
                    };

                    linkLocalSimDialog.setTitle(getString(R.string.settings_dialog_warning_need_local_sim_abroad_title))
                            .setMessage(getString(R.string.settings_dialog_warning_need_local_sim_abroad_body))
                            .setPositiveButton(getString(R.string.DR_ACTION_LINK_SIM), localSIM)
                            .setNegativeButton(getString(R.string.dialog_button_cancel), null);
                    linkLocalSimDialog.showOnUIThread();
                }
            }
            else
            {
                // Returns at once; the request runs on a background thread, and the list is
                // redrawn again when the reply is handled.
                setIncomingType(which);
            }
        }

        // Redrawing now moves the radios back to the stored type when the choice was refused or is
        // still being sent.
        mSettingsList.update();
    }

    /**
     * The dialog form of the radio items: it offers the same three choices, preselects the
     * effective type and applies the same rules as setReceiveCallsOver before dismissing itself.
     */
    public void showReceiveViaDialog()
    {
        final AlertDialogBuilder builder = new AlertDialogBuilder(mRoamerActivity);
        final String[] array = {getString(R.string.SETTINGS_RECEIVE_CALLS_OVER_GSM_ONLY), getString(R.string.SETTINGS_RECEIVE_CALLS_OVER_INTERNET_GSM), getString(R.string.SETTINGS_RECEIVE_CALLS_OVER_INTERNET_ONLY)};

        int incomingType = mRoamerUser.Preferences.PARK_INCOMING_TYPE.get();
        final String foreign_number = mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get();
        if (incomingType == 0 && Utils.isStringEmpty(foreign_number))
            incomingType = 1;
        // Final copy for the click listener, which compares the clicked index against it.
        final int shownType = incomingType;

        builder.setTitle(R.string.SETTINGS_RECEIVE_CALLS_OVER_SECTION);
        builder.setSingleChoiceItems(array, incomingType, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, final int which)
            {
                // Read again at click time, so a number linked while the dialog was open is seen.
                final String foreign_number = mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get();

                if (shownType != which)
                {
                    if (Utils.isStringEmpty(foreign_number) && which == 0)
                    {
                        if (!mRoamerUser.isAbroad())
                        {
                            DialogController.infoDialog(getString(R.string.DR_ACTION_LINK_SIM), getString(R.string.settings_dialog_warning_need_local_sim_home_body), mRoamerActivity);
                        }
                        else
                        {
                            final AlertDialogBuilder linkLocalSimDialog = new AlertDialogBuilder(mRoamerActivity);

                            final DialogInterface.OnClickListener localSIM = new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    mParent.showFragment(SettingsDefinitions.FRAGMENT_LOCAL_SIM);
                                }
                            };

                            linkLocalSimDialog.setTitle(getString(R.string.settings_dialog_warning_need_local_sim_abroad_title))
                                    .setMessage(getString(R.string.settings_dialog_warning_need_local_sim_abroad_body))
                                    .setPositiveButton(getString(R.string.DR_ACTION_LINK_SIM), localSIM)
                                    .setNegativeButton(getString(R.string.dialog_button_cancel), null);
                            linkLocalSimDialog.showOnUIThread();
                        }
                    }
                    else
                    {
                        setIncomingType(which);
                    }
                }

                // Refreshes the summary item; the dialog closes after every choice, including the
                // refused ones.
                mSettingsReceiveUsing.update();

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        builder.showOnUIThread();
    }

    /**
     * Sends the type as a form POST on a new thread, then stores the reply on the UI thread. The
     * stored value changes only when the server reports no error.
     */
    private void setIncomingType(final int type)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    showProgress(R.string.spinner_setting_update);

                    List<NameValuePair> params = new ArrayList<NameValuePair>(1);
                    // The body is a single field; for example, type 2 is sent as "type=2".
                    params.add(new BasicNameValuePair("type", "" + type));

                    final String response = HTTPController.getInstance().doRequest("https://api3.service.example/status/incoming-type", new UrlEncodedFormEntity(params, "UTF-8"), HTTPController.Method.POST, false, true);

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // On an error response the stored type is left unchanged, and the
                                // list below keeps showing the old choice.
                                if(!ErrorUtils.hasError(response, true))
                                {
                                    int newType;

                                    try
                                    {
                                        final JSONObject data = new JSONObject(response);
                                        // The server's "type" wins. If the reply isn't JSON or has
                                        // no such key, the requested type is stored; for example,
                                        // a request for 2 and a reply without "type" stores 2.
                                        newType = data.getInt("type");
                                    }
                                    catch (Exception e)
                                    {
                                        newType = type;
                                    }

                                    mRoamerUser.Preferences.PARK_INCOMING_TYPE.set(newType);
                                }
                            }
                            catch(Exception e){}
                            finally
                            {
                                // Runs whether or not the type was stored, so the radios always
                                // end up on the stored value.
                                updateSettingsList();
                            }
                        }
                    });
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Runs on the background thread right after the UI work is posted, so the
                    // spinner can close before the reply is stored.
                    hideProgress();
                }
            }
        }).start();
    }

    private void resumePark()
    {
        // ParkController.onResume takes over a park that is still running and returns false when
        // there is none. Only then, and only if no park callback has marked work in progress, is
        // the switch redrawn.
        if (!mParkController.onResume(mRoamerActivity, mWasClearedFromMemory, mParkReceiver, mUnParkReceiver) && !parkInProgress)
        {
            updateMainSwitch();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Lets the switch listener act again after onPause or a parking dialog blocked it.
        mFragmentPaused = false;

        // A new receiver is registered on each resume, and onPause unregisters it.
        mConnectionReceiver = new ConnectionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mParent.registerReceiver(mConnectionReceiver, intentFilter);

        // On newer Android versions, resume a running park only after a delay.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && mParkController.isParkInProgress())
        {
            // The delay is 6000 ms, and the Timer runs resumePark on its own thread.
            // updateMainSwitch posts its view work to the UI thread, so this is allowed.
            mResumeParkTimer = new Timer();
            mResumeParkTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    resumePark();
                }
            }, 6000);
        }
        else
        {
            resumePark();
        }

        getActivity().setTitle(R.string.SETTINGS_RECEIVE_CALLS);

        // Fetches the latest status; the result reaches this fragment through update().
        mRoamerUser.requestStatusUpdate();
    }

    @Override
    public void onPause()
    {
        // Set first so no switch event is handled while the fragment is going away.
        mFragmentPaused = true;

        if (mConnectionReceiver != null)
        {
            mParent.unregisterReceiver(mConnectionReceiver);
        }

        if (mResumeParkTimer != null)
        {
            // Stops a delayed resume that has not fired yet, so it can't run after the pause.
            mResumeParkTimer.cancel();
        }

        super.onPause();
    }

    /**
     * Asks how to park: Automatic and Manual both mark pressedParking and call startParking, and
     * "no" resets the switch. The pause flag set here blocks the switch listener until the dialog
     * is dismissed.
     */
    public void parkNumber()
    {
        mFragmentPaused = true;

        final AlertDialogBuilder leavingNowDialog = new AlertDialogBuilder(mRoamerActivity);
        final DialogInterface.OnClickListener automatic = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                pressedParking = true;
                startParking(false);
            }
        };
        final DialogInterface.OnClickListener manual = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                pressedParking = true;
                startParking(true);
            }
        };

        leavingNowDialog.setTitle(getString(R.string.dialog_leaving_now_title))
                .setMessage(getString(R.string.dialog_leaving_now_body))
                .setPositiveButton(getString(R.string.dialog_Automatic), automatic)
                .setNeutralButton(getString(R.string.dialog_Manual), manual)
                .setNegativeButton(getString(R.string.dialog_button_no), negativeDialogAnswer);

        // After any button, dismiss lets the switch listener act again and resets the switch
        // unless a parking choice was made.
        leavingNowDialog.setOnDismissListener(mDialogSwitchUpdateDismissListener);

        leavingNowDialog.showOnUIThread();
    }

    /**
     * Offers automatic or manual removal of forwarding. With no connection no dialog appears; the
     * caller already checks the connection before calling.
     */
    private void cancelParking()
    {
        if (mRoamerConnection.hasConnection(true))
        {
            final AlertDialogBuilder cancelParkingDialog = new AlertDialogBuilder(mRoamerActivity);
            cancelParkingDialog.setMessage(getString(R.string.cancel_parking_dialog_body));

            cancelParkingDialog.setTitle(getString(R.string.cancel_parking_dialog_title)).setPositiveButton(getString(R.string.dialog_Automatic), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Checked again because the connection can drop while the dialog is open.
                    if (mRoamerConnection.hasConnection(true))
                    {
                        // Automatic removal needs the home SIM inserted and ready; otherwise the
                        // user is told to insert it and the switch is reset.
                        if (mRoamerUser.hasForeignSim() || !SimUtils.isSimReady())
                        {
                            final AlertDialogBuilder insertHomeSimFirst = new AlertDialogBuilder(mRoamerActivity);
                            insertHomeSimFirst.setTitle(getString(R.string.dialog_remote_parking_insert_home_sim_title))
                                    .setMessage(getString(R.string.dialog_remote_parking_insert_home_sim_body, mRoamerUser.Preferences.PHONE_NUMBER.get()))
                                    .setPositiveButton(getString(R.string.dialog_button_ok), negativeDialogAnswer);
                            insertHomeSimFirst.setOnDismissListener(mDialogSwitchUpdateDismissListener);
                            insertHomeSimFirst.showOnUIThread();
                        }
                        else
                        {
                            // Keeps the dismiss listener from turning the switch back on while
                            // forwarding is being removed.
                            pressedParking = true;

                            showProgress(R.string.spinner_parking_disabling_forward);

                            // A zero-delay Timer moves disableCallForwarding off the UI thread;
                            // progress then comes through mUnParkReceiver.
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask()
                            {
                                public void run()
                                {
                                    ParkController.getInstance(mRoamerActivity).disableCallForwarding(mUnParkReceiver);
                                }
                            }, 0);
                        }

                        // Reached only with a connection; without one the button leaves the dialog
                        // open.
                        dialog.dismiss();
                    }
                }
            }).setNeutralButton(getString(R.string.dialog_Manual), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    pressedParking = true;
                    // Manual removal continues in its own activity; the switch keeps the user's
                    // position.
                    mParent.launchActivity(ParkingManualDisableActivity.class);
                }
            }).setNegativeButton(getString(R.string.dialog_button_no), negativeDialogAnswer);

            // Blocks switch events until the dialog's dismiss listener clears the flag.
            mFragmentPaused = true;
            cancelParkingDialog.setOnDismissListener(mDialogSwitchUpdateDismissListener);
            cancelParkingDialog.showOnUIThread();
        }
    }

    public void startParking()
    {
        // Defaults to automatic parking.
        startParking(false);
    }

    /**
     * Starts forwarding. Manual mode goes straight to the controller. Automatic mode needs the
     * home SIM ready and may first show a confirmation or refusal dialog depending on the user's
     * status.
     */
    public void startParking(final boolean manual)
    {
        // Recorded on the controller before any request, so later callbacks know which mode is
        // running.
        mParkController.setParkingManual(manual);

        final AlertDialogBuilder remoteParkingDialog = new AlertDialogBuilder(mRoamerActivity);
        final DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Set before the request so the dismiss that follows the click doesn't reset the
                // switch.
                pressedParking = true;

                mParkController.requestParking(mParkReceiver, SimUtils.getNetCountryISO(), mRoamerActivity);
            }
        };

        final User.STATUS status = mRoamerUser.getUserStatus();

        if (!manual) // Automatic
        {
            // Automatic parking needs the home SIM inserted and ready, the same condition used for
            // automatic removal.
            if (!mRoamerUser.hasForeignSim() && SimUtils.isSimReady())
            {
                // In this status the park is made remotely, so the user confirms first; the
                // message includes the home number.
                if (status == User.STATUS.FORGOT_PARK_REMOTE)
                {
                    remoteParkingDialog.setTitle(getString(R.string.dialog_remote_parking_title))
                            .setMessage(getString(R.string.dialog_remote_parking_body, mRoamerUser.Preferences.PHONE_NUMBER.get()))
                            .setPositiveButton(getString(R.string.dialog_button_yes), positive)
                            .setNegativeButton(getString(R.string.dialog_button_no), negativeDialogAnswer);

                    remoteParkingDialog.setOnDismissListener(mDialogSwitchUpdateDismissListener);
                    remoteParkingDialog.showOnUIThread();

                }
                else if (status == User.STATUS.FORGOT_PARK || status == User.STATUS.ROAMING)
                {
                    final AlertDialogBuilder cantParkAbroadDialog = new AlertDialogBuilder(mRoamerActivity);
                    cantParkAbroadDialog.setTitle(getString(R.string.dialog_cant_park_abroad_title))
                            .setMessage(getString(R.string.dialog_cant_park_abroad_body))
                            .setPositiveButton(getString(R.string.dialog_button_ok), negativeDialogAnswer);
                    cantParkAbroadDialog.setOnDismissListener(mDialogSwitchUpdateDismissListener);
                    cantParkAbroadDialog.showOnUIThread();
                }
                else
                {
                    // Any other status parks at once, with no dialog.
                    mParkController.requestParking(mParkReceiver, SimUtils.getNetCountryISO(), mRoamerActivity);
                }

            }
            else
            {
                final AlertDialogBuilder insertHomeSimFirst = new AlertDialogBuilder(mRoamerActivity);
                insertHomeSimFirst.setTitle(getString(R.string.dialog_remote_parking_insert_home_sim_title))
                        .setMessage(getString(R.string.dialog_remote_parking_insert_home_sim_body, mRoamerUser.Preferences.PHONE_NUMBER.get()))
                        .setPositiveButton(getString(R.string.dialog_button_ok), negativeDialogAnswer);
                insertHomeSimFirst.setOnDismissListener(mDialogSwitchUpdateDismissListener);
                insertHomeSimFirst.showOnUIThread();
            }
        }
        else
        {
            // Manual requests pass the extra true; ParkReceiver.onRequestParkSuccess then opens
            // the manual parking activity.
            mParkController.requestParking(mParkReceiver, SimUtils.getNetCountryISO(), mRoamerActivity, true);
        }
    }

    /**
     * Logs the method name of each frame on the current thread's stack under a fixed tag; any
     * exception is swallowed.
     */
    private void printStack()
    {
        try
        {
            Log.wtf("TEST HELLO", "---------------- STACK START ---------------------");

            final StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();

            for (StackTraceElement el : stacktrace)
            {
                Log.wtf("TEST HELLO", "stack: " + el.getMethodName());
            }
            Log.wtf("TEST HELLO", "---------------------------------------------------");
        }
        catch (Exception e)
        {
        }
    }

    /**
     * True only while updateMainSwitch's UI runnable sets the switch, so the listener can tell its
     * own changes from the user's.
     */
    boolean autoSwitchUpdate = false;

    /**
     * Redraws the switch, its label, the settings list and the help button from the traveling
     * status. It can be called from any thread, because the view work is posted to the UI thread.
     */
    public void updateMainSwitch()
    {
        final int status = mRoamerUser.GetTravelingStatus();
        // Recorded at call time rather than in the runnable; update() compares against it to skip
        // redundant redraws.
        lastUserStatus = status;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                autoSwitchUpdate = true;
                switch (status)
                {
                    // While parked, the warning shows only when there is no connection.
                    case User.TravelingStatus.PARKED:
                        mSwitchMain.setChecked(true);
                        mSwitchMain.setEnabled(true);

                        if (!mRoamerConnection.hasConnection())
                            mReceiveCallsWarning.setVisibility(View.VISIBLE);
                        else
                            mReceiveCallsWarning.setVisibility(View.GONE);
                        break;
                    case User.TravelingStatus.ACTIVE:
                        mSwitchMain.setChecked(true);
                        mSwitchMain.setEnabled(true);
                        mReceiveCallsWarning.setVisibility(View.GONE);

                        break;
                    // Every other status shows the switch off; it can be turned on only when the
                    // user is supported.
                    default:
                        mSwitchMain.setChecked(false);
                        if (mRoamerUser.isSupported())
                            mSwitchMain.setEnabled(true);
                        else
                            mSwitchMain.setEnabled(false);
                        mReceiveCallsWarning.setVisibility(View.GONE);
                        break;
                }

                // A disabled switch explains why it is disabled; an enabled one explains what is
                // off.
                if (mSwitchMain.isEnabled())
                    mDisabledContentText.setText(R.string.settings_receive_calls_disabled_info);
                else
                    mDisabledContentText.setText(R.string.drawer_in_status_unsupported);

                // A forward or unforward still running overrides the status, and the unforward
                // check comes first. For example, a PARKED status during an unforward shows the
                // switch off.
                if(ParkController.getUnForwardInProgress())
                    mSwitchMain.setChecked(false);
                else
                if(ParkController.getForwardInProgress())
                    mSwitchMain.setChecked(true);

                // Everything below follows the final checked state, including the overrides above.
                if (mSwitchMain.isChecked())
                {
                    mSwitchMainLabel.setText(R.string.on);
                    mSettingsList.setVisibility(View.VISIBLE);
                    mDisabledContentText.setVisibility(View.GONE);

                    mReceiveCallsReadmeButton.setVisibility(View.VISIBLE);
                    // The listener is set again on every redraw and replaces the earlier one.
                    mReceiveCallsReadmeButtonIcon.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            String currentDialogText = getString(R.string.receive_calls_readme_text_default);

                            String phoneManufacturer = Build.MANUFACTURER;

                            if (!Utils.isStringEmpty(phoneManufacturer))
                            {
                                phoneManufacturer = phoneManufacturer.toLowerCase();

                                try
                                {
                                    // Looks up a string named after the lowercased manufacturer;
                                    // for example, "Samsung" gives
                                    // "receive_calls_readme_text_samsung". getIdentifier returns 0
                                    // when there is no such string, getString(0) then throws, and
                                    // the catch keeps the default text.
                                    currentDialogText = getString(getResources().getIdentifier
                                        (
                                            "receive_calls_readme_text_" + phoneManufacturer, "string",
                                            mRoamerActivity.getPackageName())
                                    );
                                    // A string that exists but is empty also falls back to the
                                    // default text.
                                    if (Utils.isStringEmpty(currentDialogText))
                                    {
                                        currentDialogText = getString(R.string.receive_calls_readme_text_default);
                                    }
                                }
                                catch (Exception ex)
                                {
                                };
                            }

                            new MaterialDialog.Builder(mRoamerActivity)
                                    .content(currentDialogText)
                                    .title(R.string.receive_calls_readme_title)
                                    .positiveText(R.string.dialog_button_ok)
                                    .show();
                        }
                    });

                }
                else
                {
                    mSwitchMainLabel.setText(R.string.off);
                    mSettingsList.setVisibility(View.GONE);
                    mDisabledContentText.setVisibility(View.VISIBLE);
                    mReceiveCallsReadmeButton.setVisibility(View.GONE);

                }

                autoSwitchUpdate = false;
            }
        });
    }


    /**
     * Posts a redraw of the radio items and the paid-until text to the UI thread, so background
     * callbacks can call it.
     */
    public void updateSettingsList()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mSettingsList.update();
                updateExpiresAt();
            }
        });
    }

    public void updateExpiresAt()
    {
        // The stored value is in seconds. Zero or a negative value hides the text; for example, 90
        // becomes 90000 ms and is shown.
        final long expires_at = mRoamerUser.Preferences.PARK_EXPIRES_AT.get() * 1000L;
        if (expires_at > 0)
        {
            mPaidUntil.setText(getString(R.string.park_paid_until, mRoamerUser.systemDateFormat.format(expires_at) + " " + mRoamerUser.systemTimeFormat.format(expires_at)));
            mPaidUntil.setVisibility(View.VISIBLE);
        }
        else
        {
            mPaidUntil.setVisibility(View.GONE);
        }
    }

    /**
     * The status last drawn by updateMainSwitch; it starts at 0.
     */
    int lastUserStatus = 0;

    /**
     * Observer callback fired when the user's data changes. The switch is redrawn only when the
     * status differs from the last one drawn and no park is under way. The list is always
     * refreshed.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        super.update(observable, data);

        // Read from the User singleton, not the fragment's user field.
        final int status = User.getInstance().GetTravelingStatus();

        boolean updateFromPark = false;

        try
        {
            if (data != null)
            {
                final Bundle extras = (Bundle) data;
                final String reason = extras.getString("reason");

                // A "got_park" update comes from the park flow, which redraws the switch through
                // its own callbacks. Data that isn't a Bundle, or has no reason, throws into the
                // empty catch and counts as a normal update.
                if (reason.equals("got_park"))
                    updateFromPark = true;
            }
        }
        catch (Exception e)
        {
        }

        if (lastUserStatus != status && !updateFromPark && !mParkController.isParkInProgress())
            updateMainSwitch();

        // Runs for every notification, whether or not the switch was redrawn.
        updateSettingsList();
    }

    /**
     * Receives each step of parking: the request, then forwarding, then the forward check. Each
     * step updates parkInProgress and the spinner, and failures show the error code.
     */
    ParkReceiver mParkReceiver = new ParkReceiver()
    {
        @Override
        public void onRequestPark()
        {
            parkInProgress = true;

            showProgress(R.string.spinner_parking_request_proxy);
        }

        @Override
        public void onRequestParkSuccess(boolean manual)
        {
            Log.wtf("PARK", "onRequestParkSuccess " + manual);
            // Only manual parking acts here, by opening its activity; automatic parking goes on
            // through the forward callbacks with the spinner still up.
            if (manual)
            {
                mFragmentPaused = true;
                mParent.launchActivity(ParkingManualActivity.class);
                hideProgress();
            }
        }

        @Override
        public void onRequestParkFail(int error_code)
        {

            // A failed request ends the attempt: the spinner closes and the switch goes back to
            // the status.
            parkInProgress = false;

            hideProgress();
            showError(error_code);
            updateMainSwitch();
        }

        @Override
        public void onForwardStart()
        {
            parkInProgress = true;

            showProgress(R.string.spinner_parking_forwarding);
        }

        @Override
        public void onForwardSuccess()
        {
            parkInProgress = true;
        }

        @Override
        public void onForwardFail(int error_code)
        {
            parkInProgress = true;

            showError(error_code);
            // A failed forward starts removing forwarding; mUnParkReceiver reports the rest and
            // clears parkInProgress.
            ParkController.getInstance(mRoamerActivity).disableCallForwarding(mUnParkReceiver);
        }

        @Override
        public void onForwardCheckStart()
        {
            parkInProgress = true;

            showProgress(R.string.spinner_parking_validating_forward);

        }

        @Override
        public void onForwardCheckSuccess()
        {
            parkInProgress = true;

            // The forward was confirmed, so the switch and list are redrawn from the new status.
            hideProgress();
            updateMainSwitch();
            updateSettingsList();
        }

        @Override
        public void onForwardCheckFail(int error_code)
        {
            parkInProgress = true;

            showError(error_code);
            // As in onForwardFail, a failed check starts removing forwarding before redrawing.
            ParkController.getInstance(mRoamerActivity).disableCallForwarding(mUnParkReceiver);
            updateMainSwitch();
            updateSettingsList();

        }
    };

    /**
     * Receives each step of removing forwarding. The spinner stays up from onUnForwardStart until
     * a check result or a failure arrives.
     */
    UnParkReceiver mUnParkReceiver = new UnParkReceiver()
    {
        @Override
        public void onUnForwardStart()
        {
            parkInProgress = true;

            showProgress(R.string.spinner_parking_disabling_forward);
            Log.e("UnForwarding", "onUnForwardStart");


        }

        @Override
        public void onUnForwardSuccess()
        {
            Log.e("UnForwarding", "onUnForwardSuccess");
            // The spinner stays up; the check that follows closes it.
            parkInProgress = false;
        }

        @Override
        public void onUnForwardFail(int error_code)
        {
            Log.e("UnForwarding", "onUnForwardFail");
            parkInProgress = false;


            // A failed removal closes the spinner and shows the error but leaves the switch as
            // drawn.
            hideProgress();
            showError(error_code);


        }

        @Override
        public void onUnForwardCheckStart()
        {
            parkInProgress = true;

            Log.e("UnForwarding", "onUnForwardCheckStart");
            showProgress(R.string.spinner_parking_un_parking);
        }

        @Override
        public void onUnForwardCheckSuccess()
        {
            Log.e("UnForwarding", "onUnForwardCheckSuccess");
            parkInProgress = false;


            // Notifies the user's observers, which also calls update() here, before the direct
            // redraw.
            mRoamerUser.triggerObservers();
            updateMainSwitch();

            updateSettingsList();

            hideProgress();
        }

        @Override
        public void onUnForwardCheckFail(int error_code)
        {
            Log.e("UnForwarding", "onUnForwardCheckFail");
            // A failed check still ends the flow: observers are told, the switch and list are
            // redrawn, and then the error is shown.
            parkInProgress = false;

            mRoamerUser.triggerObservers();

            updateMainSwitch();

            updateSettingsList();

            hideProgress();
            showError(error_code);
        }
    };


    /**
     * Redraws the switch on every connectivity change, so the no-connection warning appears or
     * disappears while parked.
     */
    public class ConnectionReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                updateMainSwitch();
            }
        }
    }

}
