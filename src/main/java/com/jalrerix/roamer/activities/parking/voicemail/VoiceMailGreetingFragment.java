/*
 * Greeting step of the voicemail setup. A record button opens a dialog that offers to record a
 * greeting by placing an internet call, or to reset the stored message through an HTTP POST on a
 * background thread. A play button places another internet call. A continue button clears the
 * VOICEMAIL_SHOW preference and closes the host activity. Continue is hidden in onResume when the
 * activity was opened for the greeting only.
 */
package com.jalrerix.roamer.activities.parking.voicemail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.utils.ErrorUtils;

import java.util.ArrayList;

public class VoiceMailGreetingFragment extends RoamerFragment {

    private VoiceMailSetupActivity mParent;
    private View mView;

    View mContinueButton;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mParent = (VoiceMailSetupActivity) getActivity();
        // inflate the root view
        mView = inflater.inflate(R.layout.fragment_voicemail_setup_greeting, container, false);
        // The order of the item list fixes the indexes handled in onSelection: 0 records through a
        // call to 777, 1 resets the message.
        mView.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<String> items = new ArrayList<>();
                items.add(mRoamerActivity.getString(R.string.voicemail_button_record));
                items.add(mRoamerActivity.getString(R.string.VOICEMAIL_RESET_MESSAGE));
                final String[] itemsArray = items.toArray(new String[items.size()]);

                // With autoDismiss off, every path must dismiss the dialog itself.
                new MaterialDialog.Builder(mRoamerActivity)
                        .title(R.string.voicemail_setup_greeting_title)
                        .items(itemsArray)
                        .autoDismiss(false)
                        .positiveText(R.string.dialog_button_cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            // The positive button is labelled Cancel and only closes the dialog.
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                dialog.dismiss();
                            }
                        })
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                switch (which) {
                                    case 0: //record now
                                        mCallController.makeInternetCall("777");
                                        dialog.dismiss();
                                        break;
                                    case 1: // reset the message
                                        // The dialog is dismissed only after the connection check
                                        // passes, so with no connection it stays open.
                                        if (mRoamerActivity.mRoamerConnection.hasConnection(true)) {
                                            dialog.dismiss();
                                            // The blocking request runs on its own thread, keeping
                                            // it off the UI thread.
                                            new Thread(new Runnable() {
                                                public void run() {
                                                    try {
                                                        showProgress(R.string.spinner_loading);
                                                        // The response is passed to ErrorUtils.hasError. Any
                                                        // exception is only printed, and finally hides the
                                                        // spinner whether the request succeeded or threw.
                                                        ErrorUtils.hasError(HTTPController.getInstance()
                                                                .doRequest("https://api3.service.example/status/voicemail/drop", null,
                                                                        HTTPController.Method.POST, false, true), true);
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    } finally {
                                                        hideProgress();
                                                    }
                                                }
                                            }).start();
                                        }
                                        break;
                                }
                            }
                        })
                        .show();
            }
        });
        mView.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play places an internet call to 778, separate from the 777 call used for
                // recording.
                mCallController.makeInternetCall("778");
            }
        });

        mContinueButton = mView.findViewById(R.id.button_proceed);
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing VOICEMAIL_SHOW before finishing matches what the activity's skip button
                // does.
                mRoamerUser.Preferences.VOICEMAIL_SHOW.set(false);
                mParent.finish();
            }
        });
        return mView;
    }

    @Override
    public void onResume(){
        super.onResume();

        // In greeting-only mode the activity's back button closes it instead, so continue is not
        // shown.
        if (mParent.mOnlyGreeting) {
            mContinueButton.setVisibility(View.GONE);
        } else {
            mContinueButton.setVisibility(View.VISIBLE);
        }
    }

}
