/*
 * Hosts the voicemail setup, swapping an email fragment and a greeting fragment in one container.
 * The intent extras only_email and only_greeting limit it to a single step, and the fragments read
 * these public flags in their onResume. The email fragment calls showGreeting after a successful
 * enable, and in the full flow back returns from greeting to email. Skip and back buttons are
 * swapped with short fades on each step change, and skip clears VOICEMAIL_SHOW before finishing.
 */
package com.jalrerix.roamer.activities.parking.voicemail;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.roamer.R;

public class VoiceMailSetupActivity extends RoamerActivity {

    LinearLayout mContainer;

    View mSkip;
    View mBack;

    VoiceMailEmailFragment mEmailFragment;
    VoiceMailGreetingFragment mGreetingFragment;
    public boolean mOnlyEmail = false;
    public boolean mOnlyGreeting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voicemail_setup);

        mContainer = (LinearLayout) findViewById(R.id.container);

        // Created once and reused by every replace call, so switching steps does not build new
        // instances.
        mEmailFragment = new VoiceMailEmailFragment();
        mGreetingFragment = new VoiceMailGreetingFragment();

        // Both flags default to false, which gives the full email-then-greeting flow.
        mOnlyEmail = getIntent().getBooleanExtra("only_email", false);
        mOnlyGreeting = getIntent().getBooleanExtra("only_greeting", false);

        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the full flow steps back to the email fragment; in either single-step mode
                // back closes the activity.
                if (!mOnlyGreeting && !mOnlyEmail) {
                    showEmail(true);
                } else {
                    finish();
                }
            }
        });
        mSkip = findViewById(R.id.skip);
        mSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRoamerUser.Preferences.VOICEMAIL_SHOW.set(false);
                finish();
            }
        });

        // If only greeting is required, skip to that fragment
        if (mOnlyGreeting) {
            showGreeting(false);
        } else {
            showEmail(false);
        }
    }

    public void showEmail(boolean withAnimation) {
        // In greeting-only mode the email step is not part of the flow, so the activity is
        // finished.
        if (mOnlyGreeting) {
            finish();
        }

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (withAnimation) {
            transaction.setCustomAnimations(R.anim.slide_in_right_fast, R.anim.slide_out_right_fast);
        }
        transaction.replace(R.id.container, mEmailFragment, "voicemail_email");

        // The commit and button changes go through runOnUiThread, which runs at once on the UI
        // thread and posts the work otherwise. commitAllowingStateLoss avoids the exception a
        // plain commit throws after the activity has saved its state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                transaction.commitAllowingStateLoss();

                // If we're showing ONLY the email frag then show the back button
                if (mOnlyEmail) {
                    mSkip.setVisibility(View.GONE);
                    mBack.setVisibility(View.VISIBLE);
                } else {
                    // In the full flow the email step offers skip rather than back.
                    fadeOut(mBack);
                    fadeIn(mSkip);
                }
            }
        });
    }

    public void showGreeting(boolean withAnimation) {
        if (mOnlyEmail) {
            finish();
        }

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (withAnimation) {
            transaction.setCustomAnimations(R.anim.slide_in_left_fast, R.anim.slide_out_left_fast);
        }
        transaction.replace(R.id.container, mGreetingFragment, "voicemail_greeting");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                transaction.commitAllowingStateLoss();

                // If we're showing ONLY the greeting then show the back button
                if (mOnlyGreeting) {
                    mSkip.setVisibility(View.GONE);
                    mBack.setVisibility(View.VISIBLE);
                } else {
                    // In the full flow the greeting step offers back to the email step and hides
                    // skip, whose job the fragment's continue button takes over.
                    fadeIn(mBack);
                    fadeOut(mSkip);
                }
            }
        });
    }

    /**
     * Visibility is set when the 150 ms fade starts, so a view that was GONE appears for the alpha
     * animation.
     */
    public void fadeIn(final View view) {
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(150);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(fadeIn);

    }

    /**
     * The view stays visible during the 150 ms fade and becomes GONE only in onAnimationEnd, so it
     * stops taking layout space after it has faded.
     */
    public void fadeOut(final View view) {
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(150);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(fadeOut);
    }
}
