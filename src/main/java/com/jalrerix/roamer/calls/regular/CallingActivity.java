package com.jalrerix.roamer.calls.regular;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.main.contacts.ContactUtils;
import com.jalrerix.roamer.tools.AppTracker;
import com.jalrerix.roamer.utils.DateTimeUtils;
import com.jalrerix.roamer.utils.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Calling screen for mPhoneNumber with a 20-second countdown. When CALLBACK_AUTO_PICK_UP is on, it
 * also listens for the incoming callback, mutes the ringer and answers it.
 */
public class CallingActivity extends RoamerActivity {

    String mPhoneNumber;
    LinearLayout mCallDotContainer;
    Timer mAnimationTimer;

    AudioManager mAudioManager;
    /**
     * -1 means no setting is saved. restoreRingerProcess applies only saved values and then resets
     * both to -1.
     */
    int ringerMode = -1;
    int vibrateSetting = -1;
    ListenToPhoneState mCallListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // call super
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calling);

        // get audio manager
        mAudioManager = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);

        // get current ringer mode
        ringerMode = mAudioManager.getRingerMode();

        // track event
        AppTracker.getInstance().trackEvent("Page view", "Calling");

        // extract text
        mPhoneNumber = getIntent().getStringExtra("target");

        // create ui components
        mTimerText = (TextView) findViewById(R.id.timer);
        mCallerName = (TextView) findViewById(R.id.calling_text);
        mCallerNumber = (TextView) findViewById(R.id.caller_number);

        // customize calling view
        HashMap<String, String> contact = ContactUtils.getContactByNumber(mPhoneNumber, getApplicationContext(), true);
        // Without a contact name the number becomes the main text and the secondary number line is
        // hidden.
        String contactName = contact.get("name");
        if (Utils.isStringEmpty(contactName)) {
            mCallerNumber.setVisibility(View.GONE);
            mCallerName.setText(mPhoneNumber);
        } else {
            mCallerNumber.setText(mPhoneNumber);
            mCallerNumber.setVisibility(View.VISIBLE);
            mCallerName.setText(contactName);
        }

        // add contact photo
        mContactPhoto = (ImageView)findViewById(R.id.photo);
        mPhotoContainer = findViewById(R.id.photo_container);

        // initiate uri
        try {
            // Any failure, such as a missing contact id or a contact without a photo, hides the
            // photo container.
            Uri baseUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contact.get("id")));
            Uri photoUri = Uri.withAppendedPath(baseUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
            mContactPhoto.setImageBitmap(MediaStore.Images.Media.getBitmap(mRoamerActivity.getContentResolver(), photoUri));
            mPhotoContainer.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            mPhotoContainer.setVisibility(View.GONE);
        }

        //update the timer every second
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Sends 20 down to 0, one per second, so 21 ticks in about 21 seconds, then closes
                // the screen.
                while (mTimerSeconds >= 0) {
                    try {
                        handler.sendEmptyMessage(mTimerSeconds);
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mTimerSeconds--;
                }
                finish();
            }
        };
        new Thread(runnable).start();

        // if auto pick up is turned on
        if (mRoamerUser.Preferences.CALLBACK_AUTO_PICK_UP.get()) {

            // get telephony manager
            mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

            // listen to phone state
            mCallListener = new ListenToPhoneState();
            // The listener is registered only with auto pick up on. onDestroy unregisters it under
            // the same preference check.
            mTelephonyManager.listen(mCallListener, PhoneStateListener.LISTEN_CALL_STATE);

            // set waiting for callback to true
            mRoamerUser.waitingForCallback = true;

        }
        mCallDotContainer = (LinearLayout)findViewById(R.id.call_progress_dot_container);
        startDotAnimation();

        // mute ringer if we're using lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mRoamerUser.Preferences.CALLBACK_AUTO_PICK_UP.get()) {
            // mute ringer
            muteRinger();
        }

    }

    TextView mTimerText, mCallerName, mCallerNumber;
    ImageView mContactPhoto;
    int mTimerSeconds = 20;
    View mPhotoContainer;

    //creating the handler to update the timer
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // this is where the seconds are formatted
            mTimerText.setText("00:" + DateTimeUtils.addLeadingZero(msg.what));
        }
    };

    // listen to call state
    TelephonyManager mTelephonyManager;

    private class ListenToPhoneState extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                // Any ringing while this screen is up counts as a made call. Auto answer happens
                // once, because waitingForCallback is cleared right after.
                case TelephonyManager.CALL_STATE_RINGING:
                    // increment call count
                    mRoamerUser.Preferences.CALL_COUNT.set(mRoamerUser.Preferences.CALL_COUNT.get() + 1);
                    mRoamerUser.Preferences.CALL_MADE.set(true);
                    if (mRoamerUser.Preferences.CALLBACK_AUTO_PICK_UP.get() && mRoamerUser.waitingForCallback) {
                        // mute ringer on pre-lollipop devices
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            muteRinger();
                        }
                        answerPhone();
                        mRoamerUser.waitingForCallback = false;
                    }
                    // The screen closes 2 seconds after ringing, whether or not the call was
                    // answered.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    }, 2000);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Off hook stops listening and restores the ringer. On API 21+ it also asks
                    // the named dialer package to show its call screen, and any failure there is
                    // ignored.
                    if (mRoamerUser.Preferences.CALLBACK_AUTO_PICK_UP.get()) {
                        // set waiting for callback to false
                        finishCallListening();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            try {
                                Intent callButton = new Intent("android.intent.action.CALL_BUTTON");
                                callButton.setPackage("com.google.android.dialer");
                                startActivity(callButton);
                            } catch (Exception e) {}
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mRoamerUser.Preferences.CALLBACK_AUTO_PICK_UP.get()) {
            finishCallListening();
        }
        stopAnimationTimer();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // allow to restore ringer after 2 seconds
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                restoreRingerProcess();
            }
        }, 2000);
        super.onPause();
    }

    public void muteRinger() {
        // The current mode is saved only if nothing is saved yet. A second mute therefore does not
        // overwrite the original mode with SILENT.
        if (ringerMode == -1) {
            ringerMode = mAudioManager.getRingerMode();
        }
        if (vibrateSetting == -1) {
            // If reading the vibrate setting fails, it stays -1 and is not restored later.
            try {
                vibrateSetting = mAudioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
            } catch (Exception e) {

            }
        }
        // mute ringer and vibrate
        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        try {
            mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
        } catch (Exception e) {}
        // 5.0 fix
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    try {
                        mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
                    } catch (Exception e) {}
                }
            }, 500);
        }
    }

    public void restoreRinger() {
        // use slight delay for lollipop
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            restoreRingerProcess();
        } else {
            // restore ringer after a short delay
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    restoreRingerProcess();
                }
            }, 300);
        }
    }

    public void restoreRingerProcess() {
        // restore ringer and vibrate
        if (ringerMode != -1) {
            mAudioManager.setRingerMode(ringerMode);
        }
        if (vibrateSetting != -1) {
            try {
                mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vibrateSetting);
            } catch (Exception e) {}
        }
        // set back to -1
        ringerMode = -1;
        vibrateSetting = -1;
    }

    public void finishCallListening() {
        // restore ringer back to its orig setting
        restoreRinger();
        // stop listening to phone state
        mTelephonyManager.listen(mCallListener, PhoneStateListener.LISTEN_NONE);
        mRoamerUser.waitingForCallback = false;
    }

    private void startDotAnimation() {
        // Each dot fades in from 0.2 to 1 over 600 ms, then fades back over the next 600 ms.
        AlphaAnimation inAnimation = new AlphaAnimation(0.2f, 1f);
        inAnimation.setDuration(600);
        AlphaAnimation outAnimation = new AlphaAnimation(1f, 0.2f);
        outAnimation.setStartOffset(600);
        outAnimation.setDuration(600);

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(inAnimation);
        set.addAnimation(outAnimation);
        set.setFillAfter(true);
        set.setRepeatCount(Animation.INFINITE);
        set.setRepeatMode(Animation.RESTART);


        LayoutAnimationController controller = new LayoutAnimationController(set, 0.3f);
        // Reverse order makes the last dot animate first.
        controller.setOrder(LayoutAnimationController.ORDER_REVERSE);

        mCallDotContainer.setLayoutAnimation(controller);
        // Any earlier timer is cancelled first so only one restarts the animation every 2 seconds.
        stopAnimationTimer();
        mAnimationTimer = new Timer();
        mAnimationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCallDotContainer.invalidate();
                        mCallDotContainer.startLayoutAnimation();
                    }
                });
            }
        }, 0, 2000);
    }

    private void stopAnimationTimer() {
        if (mAnimationTimer != null) {
            mAnimationTimer.cancel();
            mAnimationTimer.purge();
        }
    }

    private void answerPhone() {
        // use old style for older devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
                buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
            } catch (Exception e) {}
        } else {
            // on Android L simulate a headset button press via the input shell command

            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        Runtime.getRuntime().exec("input keyevent " +
                                Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
                    }
                    catch (IOException e)
                    {
                        // Runtime.exec(String) had an I/O problem, try to fall back
                        String enforcedPerm = "android.permission.CALL_PRIVILEGED";
                        // If the command cannot run, key-down and key-up broadcasts are sent in
                        // that order.
                        Intent btnDown = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                                Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN,
                                KeyEvent.KEYCODE_HEADSETHOOK));
                        Intent btnUp = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                                Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
                                KeyEvent.KEYCODE_HEADSETHOOK));

                        mRoamerActivity.sendOrderedBroadcast(btnDown, enforcedPerm);
                        mRoamerActivity.sendOrderedBroadcast(btnUp, enforcedPerm);
                    }
                }
            }).start();
        }
    }
 }
