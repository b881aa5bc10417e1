/*
 * Drives the screen for one VoIP call, incoming or outgoing: caller name and photo, answer and
 * decline pad, hang-up button, DTMF keypad, call timer, network quality label, a drag slider and
 * an optional RTP statistics panel. onCreate finds the views and wires every listener; onResume
 * registers observers and picks the start state, either the running call with its elapsed time or,
 * for an incoming call, a pulsing answer pad. Call events then arrive as strings through
 * VoIPObserver and switch the screen to talking, ended or a new quality level. onPause and
 * onDestroy undo the registrations and timers that onResume and onCreate started. Several fields
 * (the slider drag values, the timer seconds and the stop flags) are shared between UI callbacks
 * and background threads or timers.
 */
package com.jalrerix.roamer.calls.voip;

import android.app.NotificationManager;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.debug.DebugPreferences;
import com.jalrerix.roamer.activities.main.contacts.ContactUtils;
import com.jalrerix.roamer.tools.Pinger;
import com.jalrerix.roamer.utils.NumberUtils;
import com.jalrerix.roamer.utils.Utils;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import net.frakbot.glowpadbackport.GlowPadView;

/**
 * Relies on VoIPCallActivityToggles for mSipApplication, mInNumber, isOutgoing, callInProgress and
 * the vibrate and wake-lock helpers used below.
 */
public class VoIPCallActivity extends VoIPCallActivityToggles {

    /**
     * Cleared by the first answer-pad choice, so the vibrations that grab and release schedule one
     * second ahead are dropped once the user has picked.
     */
    boolean doVibrate = true;
    ImageView mContactPhoto;
    SeekBar mGSMSwitch;
    TextView mGSMSlideText;
    /**
     * Holds the last snap animation of the slider, so a new touch can cancel it before the user
     * drags again.
     */
    ValueAnimator mGSMSwitchAnimation;
    TextView mCallQuality;
    View mPhotoContainer;
    GlowPadView mIncomingCallWidget;
    TextView mDTMFNumber;
    TextView mCallerName;
    TextView mCallerNumber;
    TextView mCallTimer;
    LinearLayout mButtonHangup;
    /**
     * Thumb width in pixels, set to 62dp in onCreate; the touch listener uses it to decide whether
     * a press landed on the thumb.
     */
    float mThumbSize = 0;
    View mCallInProgressBlock;
    TextView mRTPInfo;

    LinearLayout mCallTimerContainer;
    LinearLayout mCallDotContainer;
    TextView mCallTextStatus;

    Ringtone mRingtone;

    /**
     * Drag state shared by the slider's touch listener and its change listener: dontMove marks a
     * press that missed the thumb, ratio is pixels per progress unit, xOffset is the finger's
     * distance from the thumb in progress units, and currentValue is the progress worked out from
     * the finger.
     */
    boolean dontMove = false;
    int xOffset = 0;
    int currentValue = 0;
    int ratio = 0;

    Pinger mPinger;

    Observer rtpListener;

    boolean rtpInfoEnabled = false;

    /**
     * Set by updateStatus when no call is left; onResume checks it so a screen brought back after
     * its call ended finishes at once.
     */
    boolean finishActivity = false;

    Timer mAnimationTimer;
    Timer mGlowPadPingTimer;

    /**
     * Elapsed call seconds; onResume sets it from the call start time and the timer thread in
     * showCallInProgress adds one to it each second.
     */
    int mTimerSeconds = 0;

    /**
     * Set by callEnded to stop the timer loop in showCallInProgress even if callInProgress stays
     * true.
     */
    boolean mStopCallTimer = false;

    /**
     * Created with the no-argument Handler, so it runs on the thread that builds the activity and
     * may touch mCallTimer while the timer thread only posts the seconds.
     */
    private final Handler mCallTimerHandler = new Handler()
    {
        public void handleMessage(Message msg) {
            // Seconds arrive as the message code. For example 125 gives 2 minutes and 5 seconds,
            // shown as 02:05; hours wrap away, so 3725 is also shown as 02:05.
            int timeS = msg.what % 60;
            int timeM = (msg.what / 60) % 60;
            String timeSS = timeS < 10 ? "0"+timeS : ""+timeS;
            String timeSM = timeM < 10 ? "0"+timeM : ""+timeM;

            mCallTimer.setText(timeSM+":"+timeSS);
        }
    };

    /**
     * Stays registered from onResume until onDestroy, not only while the screen is visible, so
     * call events that arrive while paused still reach the screen.
     */
    private VoIPObserver mVoIPObserver = new VoIPObserver();

    int mQuality = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugPreferences debugPreferences = new DebugPreferences();
        // The RTP panel and its listener exist only when this debug preference is on; otherwise
        // rtpListener stays null and onResume and onPause skip it.
        if(debugPreferences.SHOW_RTP.get()) {
            initRTPInfo();
        }

        mPinger = Pinger.getInstance(mSipApplication);

        mGSMSlideText = (TextView) findViewById(R.id.gsm_switch_text);
        mCallQuality = (TextView) findViewById(R.id.call_quality);
        mContactPhoto = (ImageView) findViewById(R.id.photo);
        mPhotoContainer = findViewById(R.id.photo_container);
        mGSMSwitch = (SeekBar) findViewById(R.id.gsm_switch);
        mGSMSwitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // A 2dp trim taken off the right padding that onProgressChanged works out.
            int antiPadding = Math.round(Utils.convertDpToPixel(2));

            // Fades the slider label as the thumb moves: progress 45 gives alpha 0.5, and progress
            // 90 or more gives 0, with the negative result clamped.
            private void setSlideTextAlpha(int progress)
            {
                float newAlpha = 1 - ((float)progress / 90f);

                newAlpha = newAlpha < 0 ? 0 : newAlpha;

                ViewHelper.setAlpha(mGSMSlideText, newAlpha);
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

                // On release the slider snaps: past 190 it runs to the end in 50 ms and
                // switchToGSM is called, otherwise it slides back to 0 in 250 ms; every animation
                // frame sets both progress and label alpha.
                if(currentValue > 190)
                {
                    mGSMSwitchAnimation = ValueAnimator.ofInt(seekBar.getProgress(),
                            seekBar.getMax());

                    mGSMSwitchAnimation.setDuration(50);

                    switchToGSM();
                }
                else
                {
                    mGSMSwitchAnimation = ValueAnimator.ofInt(seekBar.getProgress(), 0);
                    mGSMSwitchAnimation.setDuration(250);
                }

                mGSMSwitchAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int animProgress = (Integer) animation.getAnimatedValue();

                        seekBar.setProgress(animProgress);

                        setSlideTextAlpha(animProgress);
                    }
                });

                mGSMSwitchAnimation.start();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops a snap still running so it does not fight the new drag.
                if(mGSMSwitchAnimation != null)
                {
                    mGSMSwitchAnimation.cancel();
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                int bottomTopPadding = seekBar.getPaddingTop();
                int leftRightPadding = seekBar.getPaddingLeft();
                int thumbOffset = seekBar.getThumbOffset();

                // A user change is replaced by currentValue from the touch listener, which keeps
                // the finger's offset from the thumb instead of centring the thumb under the
                // finger.
                if(fromUser)
                {
                    seekBar.setProgress(currentValue);
                }

                setSlideTextAlpha(currentValue);

                // The same 190 threshold as the release handler picks the thumb image, so the
                // thumb shows the target the slider would snap to if let go now.
                if(currentValue > 190)
                {
                    Drawable d = getResources().getDrawable(R.drawable.thumb_gsm_switch_cell);
                    seekBar.setThumb(d);
                }
                else
                {
                    Drawable d = getResources().getDrawable(R.drawable.thumb_gsm_switch_wifi);
                    seekBar.setThumb(d);
                }

                // The right padding is the left padding plus two thumb offsets minus the 2dp trim,
                // set again after each thumb change.
                seekBar.setPadding(leftRightPadding,
                        bottomTopPadding,
                        (leftRightPadding + thumbOffset * 2) - antiPadding,
                        bottomTopPadding);

                // The offset read before the thumb was replaced is put back, since setting a new
                // thumb can change it.
                seekBar.setThumbOffset(thumbOffset);
            }
        });

        mDTMFNumber = (TextView) findViewById(R.id.dtmf_number);

        View.OnClickListener dtmfKeyListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Sends the tone off the UI thread and only then appends the key to the display
                // back on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // The key's tag holds its symbol: "*" is sent as code 10, "#" as 11, and a
                        // digit as its own value.
                        final String number = v.getTag().toString();

                        if (number.equals("*")) {
                            mSipApplication.sendDTMF(10);
                        } else if (number.equals("#")) {
                            mSipApplication.sendDTMF(11);
                        } else {
                            mSipApplication.sendDTMF(Integer.valueOf(number));
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDTMFNumber.setText(mDTMFNumber.getText() + number);
                            }
                        });
                    }
                }).start();
            }
        };

        findViewById(R.id.dial_0).setOnClickListener(dtmfKeyListener);
        findViewById(R.id.dial_1).setOnClickListener(dtmfKeyListener);
        findViewById(R.id.dial_2).setOnClickListener(dtmfKeyListener);
        findViewById(R.id.dial_3).setOnClickListener(dtmfKeyListener);
        findViewById(R.id.dial_4).setOnClickListener(dtmfKeyListener);
        findViewById(R.id.dial_5).setOnClickListener(dtmfKeyListener);
        findViewById(R.id.dial_6).setOnClickListener(dtmfKeyListener);
        findViewById(R.id.dial_7).setOnClickListener(dtmfKeyListener);
        findViewById(R.id.dial_8).setOnClickListener(dtmfKeyListener);
        findViewById(R.id.dial_9).setOnClickListener(dtmfKeyListener);
        findViewById(R.id.dial_asterisk).setOnClickListener(dtmfKeyListener);
        findViewById(R.id.dial_bar).setOnClickListener(dtmfKeyListener);

        mThumbSize = Utils.convertDpToPixel(62);

        mGSMSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:

                    // Integer division, so a 600 px slider gives ratio 3, meaning one progress
                    // unit per 3 px.
                    ratio = v.getWidth() / 200;
                    float currentX = event.getX();
                    int currentFingerValue = Math.round(currentX / ratio);

                    // Left edge of the thumb in pixels; the touch counts only if it falls between
                    // this edge and the edge plus the thumb width.
                    float currentThumbLocation = mGSMSwitch.getProgress() * ratio;

                    // touches outside the thumb don't drag the switch
                    if(currentX < currentThumbLocation || currentX > currentThumbLocation + mThumbSize)
                    {
                        // Returning true consumes the press, so the seek bar never gets it and the
                        // later move and up events are ignored through dontMove.
                        dontMove = true;
                        return true;
                    }

                    // With ratio 3 and progress 10 the thumb starts at 30 px; a press at 45 px
                    // gives finger value 15, so xOffset is 5, and a later move to 300 px gives 100
                    // minus 5, progress 95.
                    xOffset = currentFingerValue - mGSMSwitch.getProgress();
                    dontMove = false;

                // ACTION_DOWN falls through with no break, so an accepted press also sets
                // currentValue at once.
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:

                    if(!dontMove)
                    {
                        currentValue = Math.round((event.getX() / ratio) - xOffset);
                        mGSMSwitch.setProgress(currentValue);
                        // Returning false lets the seek bar handle the event too, which calls
                        // onProgressChanged with fromUser set, where currentValue takes over.
                        return false;
                    }
                }

                // Reached by moves after a missed press and by actions such as cancel, which are
                // all consumed.
                return true;
            }
        });

        mCallerName = (TextView) findViewById(R.id.caller_name);
        mCallerNumber = (TextView) findViewById(R.id.caller_number);
        mCallTimer = (TextView) findViewById(R.id.call_timer);
        mCallTextStatus = (TextView) findViewById(R.id.call_staus_text);
        mIncomingCallWidget = (GlowPadView) findViewById(R.id.incomingCallWidget);
        mButtonHangup = (LinearLayout) findViewById(R.id.hangup);
        mCallInProgressBlock = findViewById(R.id.call_in_progress);

        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        mRingtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);

        // The raw number may be a SIP address; the code below turns it into a phone number for the
        // contact lookup and the special-number checks.
        String inPhoneNumber = mInNumber;

        if(!Utils.isStringEmpty(inPhoneNumber)) {

            boolean sip = false;

            try {

                // try to take out the phone number from the SIP string
                if(inPhoneNumber.contains("sip")) sip = true;

                // For "sip:4912345@host" this keeps "sip:4912345" before filtering. With no '@'
                // the substring call throws, the catch leaves the number unfiltered, and the sip
                // flag may already be set.
                inPhoneNumber = inPhoneNumber.substring(0, inPhoneNumber.indexOf('@'));
                inPhoneNumber = NumberUtils.filterOnlyNumbers(inPhoneNumber);
            }
            catch(Exception e){}

            // SIP numbers only get a leading "+", while the rest go through
            // NumberUtils.prefixNumber, the same form the special numbers below are compared in.
            if(sip)
            {
                inPhoneNumber = "+" + inPhoneNumber;
            }
            else
            {
                inPhoneNumber = NumberUtils.prefixNumber(inPhoneNumber);
            }

            String contactName = ContactUtils.getContactByNumber(inPhoneNumber, getApplicationContext(), true).get("name");

            // Special numbers are matched in prefixed form: 777 and 778 show the voicemail
            // greeting titles for recording and for playing, and 00000 shows the test-call title
            // with an empty number line.
            if(inPhoneNumber.equals(NumberUtils.prefixNumber("777")))
            {
                mCallerNumber.setVisibility(View.VISIBLE);
                mCallerName.setText(R.string.voicemail_greeting_title);
                mCallerNumber.setText(R.string.voicemail_greeting_recording);
            }
            else if(inPhoneNumber.equals(NumberUtils.prefixNumber("778")))
            {
                mCallerNumber.setVisibility(View.VISIBLE);
                mCallerName.setText(R.string.voicemail_greeting_title);
                mCallerNumber.setText(R.string.voicemail_greeting_playing);
            }
            else if(inPhoneNumber.equals(NumberUtils.prefixNumber("00000")))
            {
                mCallerNumber.setVisibility(View.VISIBLE);
                mCallerName.setText(R.string.settings_test_call);
                mCallerNumber.setText("");
            }
            else if(Utils.isStringEmpty(contactName))
            {
                // A SIP address with no digits leaves just "+", which is shown, like an empty
                // number, as the unknown-caller text with its first letter capitalised.
                if(Utils.isStringEmpty(inPhoneNumber) || "+".equals(inPhoneNumber))
                {
                    inPhoneNumber = getString(R.string.missed_call_unknown);
                    inPhoneNumber = inPhoneNumber.substring(0, 1).toUpperCase() + inPhoneNumber.substring(1);
                }

                // With no contact name the number itself becomes the title and the second line is
                // hidden.
                mCallerNumber.setVisibility(View.GONE);
                mCallerName.setText(inPhoneNumber);
            }
            else
            {
                mCallerNumber.setText(inPhoneNumber);
                mCallerNumber.setVisibility(View.VISIBLE);
                mCallerName.setText(contactName);
            }
        }

        mButtonHangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the ending status and disables the button before the decline, so a
                        // second tap cannot decline twice.
                        callEndStatus(true);

                        mSipApplication.declineCall();

                        Timer timer = new Timer();
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                finish();
                            }
                        };

                        // finish runs one second later from the timer thread, leaving the ending
                        // text on screen for that time.
                        timer.schedule(timerTask, 1000);
                    }
                });
            }
        });

        // An incoming call starts with only the answer pad; the hang-up button and call block
        // appear later in showCallInProgress.
        if (!isOutgoing) {
            mButtonHangup.setVisibility(View.GONE);
            mIncomingCallWidget.setVisibility(View.VISIBLE);
            mCallInProgressBlock.setVisibility(View.GONE);
            mCallTextStatus.setText(R.string.call_voip_status_call_in);
        }
        else
        {
            mCallTextStatus.setText(R.string.call_voip_status_call_out);
        }

        mIncomingCallWidget.setOnTriggerListener(new GlowPadView.OnTriggerListener() {
            @Override
            public void onGrabbed(View v, int handle) {
                // Each grab and each release gets its own one-shot timer; the vibration fires one
                // second later only if no choice was made and the call still exists.
                Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(doVibrate && mSipApplication.hasCall())
                                {
                                    vibrate();
                                }
                            }
                        });
                    }
                };

                timer.schedule(timerTask, 1000);
            }

            @Override
            public void onReleased(View v, int handle) {
                Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(doVibrate && mSipApplication.hasCall())
                                {
                                    vibrate();
                                }
                            }
                        });
                    }
                };

                timer.schedule(timerTask, 1000);
            }

            @Override
            public void onTrigger(View v, int target) {

                // once an option is picked, pending delayed vibrations are skipped
                doVibrate = false;

                // Target 0 accepts and target 2 declines; any other target does nothing beyond
                // stopping the pending vibrations.
                switch (target) {
                    case 0:
                        mSipApplication.acceptCall();
                        break;

                    case 2:
                        mSipApplication.declineCall();
                        break;
                }
            }

            @Override
            public void onGrabbedStateChange(View v, int handle) {
            }

            @Override
            public void onFinishFinalAnimation() {
            }

        });

        // animated dots
        mCallTimerContainer = ((LinearLayout) findViewById(R.id.call_timer_container));
        mCallDotContainer = ((LinearLayout) findViewById(R.id.call_progress_dot_container));

        startDotAnimation();

        try {
            // The photo is looked up with the raw number, not the parsed one used for the name.
            // Any failure, such as no contact, no id or no photo, lands in the catch and hides the
            // photo area.
            HashMap<String, String> contact = ContactUtils.getContactByNumber(mInNumber, mRoamerActivity, false);

            Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contact.get("id"))), ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
            Bitmap photo = MediaStore.Images.Media.getBitmap(mRoamerActivity.getContentResolver(),
                    photoUri);

            mContactPhoto.setImageBitmap(photo);
            mPhotoContainer.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            mPhotoContainer.setVisibility(View.GONE);
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                INPUT_METHOD_SERVICE);
        // Uses the DTMF display's window token, then also sets the window to keep the keyboard
        // hidden and pan instead of resize.
        imm.hideSoftInputFromWindow(mDTMFNumber.getWindowToken(), 0);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Only acts when no call is left: the activity is flagged as finished, notification 4 is
     * cancelled and finish runs on the UI thread.
     */
    private void updateStatus(boolean hasCall)
    {
        if(!hasCall)
        {
            finishActivity = true;
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(4);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    private void initRTPInfo()
    {
        rtpInfoEnabled = true;

        mRTPInfo = (TextView) findViewById(R.id.rtp_info);
        mRTPInfo.setVisibility(View.VISIBLE);

        // Fills the debug panel from Bundles sent by mRoamerUser: an "rtp_update" shows the eight
        // counters at indices 0 to 7 of the "rtp" array plus rate values, and an
        // "rtp_update_error" shows the "why" code. Any exception, such as a missing reason, is
        // swallowed.
        rtpListener = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                try {
                    final Bundle rtpBundle = (Bundle) data;
                    Calendar cal = Calendar.getInstance();
                    // Fields are not zero-padded, so 9:05:03 is shown as 9:5:3.
                    final String time = cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND);

                    if (rtpBundle.getString("reason").equals("rtp_update")) {

                        final int[] result = rtpBundle.getIntArray("rtp");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRTPInfo.setText("bytesSent: " + result[0] + "\npacketsSent: " + result[1] + "\n" +
                                        "bytesReceived: " + result[2] + "\npacketsReceived: " + result[3] + "\n" +
                                        "sendFractionLost: " + result[4] + "\nsendCumulativeLost: " + result[5] + "\n" +
                                        "recvFractionLost: " + result[6] + "\nrecvCumulativeLost: " + result[7] + "\n" +
                                        "lambda: " + rtpBundle.getDouble("lambda") + "\noldRate: " + rtpBundle.getInt("old_rate") + "\n" +
                                        "curRate: " + rtpBundle.getInt("current_rate") + "\n" +
                                        "totalRTPUpdates: " + rtpBundle.getInt("total_updates") + "\n" +
                                        "time: " + time);
                            }
                        });
                    }
                    else if (rtpBundle.getString("reason").equals("rtp_update_error")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRTPInfo.setText("No RTP update: " + rtpBundle.getInt("why")
                                        + "\ntotalRTPUpdates: " + rtpBundle.getInt("total_updates") + "\n" +
                                        "time: " + time);
                            }
                        });
                    }
                }
                catch(Exception e){}

            }
        };
    }

    @Override
    protected void callEnded() {
        // Stops the timer loop and shows the ended text, which also disables the hang-up button.
        super.callEnded();
        mStopCallTimer = true;
        callEndStatus(false);
    }

    /**
     * true shows the ending text used when the user hangs up, false the ended text used when the
     * call is over; both paths run on the UI thread and disable hang-up.
     */
    public void callEndStatus(final boolean ending)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(ending)
                {
                    mCallTextStatus.setText(R.string.call_voip_status_call_ending);
                }
                else
                {
                    mCallTextStatus.setText(R.string.call_voip_status_call_ended);
                }

                mButtonHangup.setEnabled(false);
            }
        });
    }

    private void startDotAnimation()
    {
        // One cycle fades each dot from 0.2 to full opacity in 600 ms and back in the next 600 ms.
        Animation in = new AlphaAnimation(0.2f, 1f);
        in.setDuration(600);

        Animation out = new AlphaAnimation(1f, 0.2f);
        out.setStartOffset(600); // so we have 1200ms in total
        out.setDuration(600);

        AnimationSet animationSet = new AnimationSet(true);

        animationSet.addAnimation(in);
        animationSet.addAnimation(out);
        animationSet.setFillAfter(true);

        animationSet.setRepeatCount(Animation.INFINITE);
        animationSet.setRepeatMode(Animation.RESTART);

        // The 0.3 delay staggers the dots by that fraction of the animation's duration; outgoing
        // calls run them in reverse order.
        LayoutAnimationController animationController = new LayoutAnimationController(animationSet, .3f);

        if(isOutgoing)
        {
            animationController.setOrder(LayoutAnimationController.ORDER_REVERSE);
        }

        mCallDotContainer.setLayoutAnimation(animationController);

        // Cancels an earlier timer so only one restarts the animation, which is then rerun every
        // 2000 ms.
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
    private void stopAnimationTimer()
    {
        // cancel and purge leave the field set; a second call only cancels an already cancelled
        // timer.
        if(mAnimationTimer != null)
        {
            mAnimationTimer.cancel();
            mAnimationTimer.purge();
        }
    }

    private void switchToGSM(){}

    private void showCallInProgress()
    {
        // Sets the shared flag that both the timer loop and onResume check before starting another
        // timer thread.
        callInProgress = true;
        stopVibrate();
        mCallDotContainer.setVisibility(View.GONE);
        mIncomingCallWidget.setVisibility(View.GONE);
        mCallInProgressBlock.setVisibility(View.VISIBLE);
        mCallTimerContainer.setVisibility(View.VISIBLE);
        mButtonHangup.setVisibility(View.VISIBLE);
        mCallTextStatus.setText(R.string.call_voip_status_talking);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Posts the current seconds first and adds one after each one-second sleep, so the
                // display reads 00:00, then 00:01, and so on; it stops when the call ends or
                // callEnded sets mStopCallTimer.
                while(callInProgress && !mStopCallTimer) {
                    try {
                        mCallTimerHandler.sendEmptyMessage(mTimerSeconds);
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mTimerSeconds++;
                }
            }
        };

        new Thread(runnable).start();

    }

    public void updateNetworkQuality()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mQuality = mSipApplication.getSipNetworkQuality();
                int quality;
                // Maps the SIP quality level: 1 bad in red, 2 good, 3 excellent in green, and any
                // other value unknown in white.
                switch(mQuality)
                {
                    case 1:
                        quality = R.string.call_voip_quality_bad;
                        mCallQuality.setTextColor(getResources().getColor(R.color.main_red));
                        break;
                    case 2:
                        quality = R.string.call_voip_quality_good;
                        mCallQuality.setTextColor(getResources().getColor(R.color.quality_medium));
                        break;
                    case 3:
                        quality = R.string.call_voip_quality_excellent;
                        mCallQuality.setTextColor(getResources().getColor(R.color.enabled_green));
                        break;
                    default:
                        quality = R.string.call_voip_quality_unknown;
                        mCallQuality.setTextColor(getResources().getColor(R.color.white));
                        break;
                }

                mCallQuality.setText(quality);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only present when the RTP debug panel was set up in onCreate.
        if(rtpListener != null) mRoamerUser.addObserver(rtpListener);

        mPinger.mDoPing = true;
        mPinger.doPing();

        updateNetworkQuality();

        // A screen flagged by updateStatus in an earlier resume closes here; the code below still
        // runs, and onDestroy removes the observer it adds.
        if (finishActivity) finish();

        mSipApplication.getObservable().addObserver(mVoIPObserver);

        long callStartTime = mSipApplication.getCallStartTime();

        // A call already started but not yet shown as running, such as one answered before this
        // resume, goes straight to the talking state with its elapsed time.
        if(callStartTime > 0 && !callInProgress)
        {
            // getCallStartTime must return epoch seconds, since it is subtracted from the current
            // time in seconds. For example, a call started at 1,000,000 s and resumed at 1,000,065
            // s gives 65, shown as 01:05.
            mTimerSeconds = (int) (((Calendar.getInstance().getTimeInMillis()/1000) - callStartTime));
            mCallTimerHandler.sendEmptyMessage(mTimerSeconds);

            showCallInProgress();
        }
        else
        if(!isOutgoing)
        {
            // An incoming call not yet answered pings the answer pad every 2000 ms; any earlier
            // timer is cancelled first so only one runs.
            if(mGlowPadPingTimer != null)
            {
                mGlowPadPingTimer.cancel();
                mGlowPadPingTimer.purge();
            }

            mGlowPadPingTimer = new Timer();

            mGlowPadPingTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public synchronized void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIncomingCallWidget.ping();
                        }
                    });
                }
            }, 0, 2000);
        }

        // Checked last, after the observer is added, so a call that ended before the screen
        // resumed still closes it.
        updateStatus(mSipApplication.hasCall());
        hideSoftKeyboard();
    }

    @Override
    public void onPause() {
        // Mirrors onResume: pinging stops, the answer-pad timer is cancelled and the RTP listener
        // is removed, while the VoIP observer stays until onDestroy.
        mPinger.mDoPing = false;

        if(mGlowPadPingTimer != null)
        {
            mGlowPadPingTimer.cancel();
            mGlowPadPingTimer.purge();
        }

        if(rtpListener != null) mRoamerUser.deleteObserver(rtpListener);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the dot timer started in onCreate and removes the VoIP observer added in onResume.
        stopAnimationTimer();
        mSipApplication.getObservable().deleteObserver(mVoIPObserver);
        releaseWakeLock();
        super.onDestroy();
    }

    private class VoIPObserver implements Observer
    {
        @Override
        public void update(Observable observable, Object data) {
            // Events arrive as plain strings: three end the call, "call_accepted" shows the
            // talking state, "quality_change" refreshes the label, and any other string is
            // ignored.
            String textData = (String) data;

            switch(textData)
            {
                case "voip_stopped":
                case "call_failed":
                case "call_closed":

                    callEnded();
                    break;

                case "call_accepted":

                    showCallInProgress();
                    break;

                case "quality_change":

                    mQuality = mSipApplication.getSipNetworkQuality();
                    updateNetworkQuality();
                    break;
            }
        }
    }
}
