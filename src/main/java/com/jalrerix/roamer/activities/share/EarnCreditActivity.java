/*
 * Builds the invite screen from stored user preferences. The promo code, both bonuses formatted as
 * prices and the friend's percent fill the description. The share button sends the code and the
 * friend's bonus through the system chooser.
 */
package com.jalrerix.roamer.activities.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.roamer.R;

/**
 * Shows the user's personal promo code with the bonuses for the user and the invited friend, and
 * shares an invitation holding the code.
 */
public class EarnCreditActivity extends RoamerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earn_credit);
        setTitle(R.string.dr_earn_credit);

        final String promo = mRoamerUser.Preferences.PERSONAL_PROMO.get();
        // Formatted once and used in both the description and the shared text, so the two always
        // match.
        final String friendBonus = mCurrencyController.formatPrice(mRoamerUser.Preferences.SHARE_BONUS_FRIEND.get());

        ((TextView) findViewById(R.id.description)).setText(getString(R.string.earn_credit_description,
                mCurrencyController.formatPrice(mRoamerUser.Preferences.SHARE_BONUS.get()),
                friendBonus,
                mRoamerUser.Preferences.SHARE_BONUS_FRIEND_PERCENT.get()));
        ((TextView) findViewById(R.id.code)).setText(promo);

        findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.earn_credit_share_text, promo, friendBonus));

                // Stored as a millisecond time string before the chooser opens, so it is recorded
                // even if the user backs out of sharing.
                mRoamerUser.Preferences.SHARE_LAST_USED.set(String.valueOf(System.currentTimeMillis()));
                startActivity(Intent.createChooser(share, getString(R.string.earn_credit_share)));
            }
        });
    }
}
