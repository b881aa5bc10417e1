/*
 * Collects an email address and asks the user object to enable voicemail with it. On a successful
 * VOICEMAIL_ON response it stores the email and the enabled flag, hides the keyboard and tells the
 * hosting VoiceMailSetupActivity to move on to the greeting step. A layout listener hides the
 * illustration and text while the keyboard takes up the screen. onResume prefills the field and
 * picks the button label from the activity's email-only flag. The email read at click time is kept
 * in a field, so the response handler saves the same value that was sent.
 */
package com.jalrerix.roamer.activities.parking.voicemail;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataReceiver;
import com.jalrerix.roamer.utils.Utils;

public class VoiceMailEmailFragment extends RoamerFragment implements HTTPDataReceiver {

    /**
     * Host activity, cast in onCreateView; the cast fails if this fragment is placed in any other
     * activity.
     */
    private VoiceMailSetupActivity mParent;
    private View mView;

    EditText mEmail;
    Button mEnable;

    /**
     * Email sent with the last enable request; it is written to preferences only after that
     * request succeeds.
     */
    String mNewEmail;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mParent = (VoiceMailSetupActivity) getActivity();
        // inflate the root view
        mView = inflater.inflate(R.layout.fragment_voicemail_setup_email, container, false);

        mEmail = (EditText)mView.findViewById(R.id.email);

        // Hide image and text when keyboard is visible
        mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Root view height minus this view's height grows when the window resizes for the
                // soft keyboard. If the gap converts to 300 dp it passes the 150 dp threshold and
                // both views are hidden; a near-zero gap shows them again.
                int heightDiff = mView.getRootView().getHeight() - mView.getHeight();
                if (Utils.convertPixelsToDp(heightDiff, mParent.getApplicationContext()) > 150) {
                    mView.findViewById(R.id.voicemail_img).setVisibility(View.GONE);
                    mView.findViewById(R.id.voicemail_text).setVisibility(View.GONE);
                } else {
                    mView.findViewById(R.id.voicemail_img).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.voicemail_text).setVisibility(View.VISIBLE);
                }
            }
        });

        mEnable = (Button) mView.findViewById(R.id.button_enable);
        mEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRoamerActivity.mRoamerConnection.hasConnection(true)) {
                    showProgress(R.string.spinner_voicemail_enabling);
                    mNewEmail = mEmail.getText().toString();
                    mRoamerUser.enableVoicemail(VoiceMailEmailFragment.this, mNewEmail);
                }
            }
        });

        return mView;
    }


    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();

        String email = mRoamerUser.Preferences.EMAIL.get();
        if (!Utils.isStringEmpty(email)) {
            mEmail.setText(email);
        }

        if (mParent.mOnlyEmail) {
            mEnable.setText(R.string.dialog_button_save);
        } else {
            mEnable.setText(R.string.voicemail_email_enable_button);
        }
    }

    /**
     * Posted to the UI thread; the soft input mode also keeps the keyboard hidden once the
     * greeting step replaces this fragment.
     */
    private void hideSoftKeyboard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) mParent.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
                mParent.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });
    }

    @Override
    public void onDataReceived(HTTPDataEvent data) {
        switch (data.getRequestCode()) {
            case VOICEMAIL_ON:
                if (!data.hasError()) {
                    mRoamerUser.Preferences.EMAIL.set(mNewEmail);
                    mRoamerUser.Preferences.VOICEMAIL_ENABLED.set(true);

                    // hide the keyboard before showing the greeting
                    hideSoftKeyboard();

                    mParent.showGreeting(true);
                } else {
                    showError(data.getErrorCode());
                }
                break;
        }
        // Runs for every response that reaches this method, failed or not, so the spinner started
        // by the click is cleared in each case.
        mParent.hideProgress();
    }
}
