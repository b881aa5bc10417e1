/*
 * Builds a debug page that lists each currency row from the currencies database, showing its ISO
 * code, both signs and two sample formatted prices, and below that the credit-card URL and payment
 * receiver overrides. Every widget listener writes straight into mDebugPreferences on each change,
 * so there is no separate save step. onCreateView must run first, because it assigns the widget
 * fields that onResume, through updateCheckboxes, fills from stored preferences each time the page
 * resumes.
 */
package com.jalrerix.roamer.activities.debug;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.RoamerDatabase;
import com.jalrerix.roamer.currencies.CurrencyController;
import com.jalrerix.roamer.currencies.CurrencyDatabaseHelper;
import com.jalrerix.roamer.currencies.models.Currency;
import com.jalrerix.roamer.tools.AppTracker;
import com.jalrerix.roamer.utils.Utils;

public class CurrenciesFragment extends RoamerFragment
{
    /**
     * Widget references assigned in onCreateView and dereferenced by updateCheckboxes, so they
     * stay null until the view has been created.
     */
    CheckBox mPayPalReceiverCheckbox;
    EditText mPayPalReceiver;
    CheckBox mCreditCardUrlCheckbox;
    EditText mCreditCardUrl;
    CheckBox mPayPalSandboxCheckbox;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.activity_debug_fragment_currencies, parent, false);
        LinearLayout container = (LinearLayout) mView.findViewById(R.id.container);

        CurrencyController currencyController = CurrencyController.getInstance();
        CurrencyDatabaseHelper currenciesDB = RoamerDatabase.getInstance(getActivity()).CurrenciesDB;

        // Adds one row per currency returned by getAll; an empty result adds no rows.
        for (Currency currency : currenciesDB.getAll())
        {
            // Inflated with attachToRoot false so the row can be filled in before addView places
            // it in the container.
            View currencyItem = inflater.inflate(R.layout.activity_debug_fragment_currencies_item, container, false);

            ((TextView) currencyItem.findViewById(R.id.iso)).setText(currency.iso);

            // When Utils.isStringEmpty reports a sign as empty, the row shows the literal text
            // "null" instead, so a blank sign stays visible in the list.
            String sign = currency.sign;
            String coinSign = currency.coin_sign;

            ((TextView) currencyItem.findViewById(R.id.sign)).setText(Utils.isStringEmpty(sign) ? "null" : sign);
            ((TextView) currencyItem.findViewById(R.id.coin_sign)).setText(Utils.isStringEmpty(coinSign) ? "null" : coinSign);

            ((TextView) currencyItem.findViewById(R.id.test_1)).setText(currencyController.formatPrice(1d, currency));
            ((TextView) currencyItem.findViewById(R.id.test_2)).setText(currencyController.formatPrice(0.5d, currency));

            // Each row also shows formatPrice of 1 and of 0.5, which exposes how whole and
            // fractional amounts render for that currency. This line then logs the ISO code and
            // raw sign at error level; string concatenation prints a null sign as "null".
            Log.e("CURRENCY LOADED",(currency.iso + " : " + sign));

            container.addView(currencyItem);
        }

        // The three checkboxes and two text fields below store their preference on every change.
        // The ENABLED getters still require admin access and a non-empty value, so a ticked box
        // can read back as false.
        mCreditCardUrlCheckbox = (CheckBox) mView.findViewById(R.id.credit_card_url_enabled);
        mCreditCardUrlCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mDebugPreferences.CREDIT_CARD_URL_ENABLED.set(isChecked);
            }
        });
        mCreditCardUrl = (EditText) mView.findViewById(R.id.credit_card_url_value);
        // This is only a hint. An empty field stores an empty string, which the
        // CREDIT_CARD_URL_ENABLED getter treats as disabled.
        mCreditCardUrl.setHint("https://service.example/mobile-topup/");
        mCreditCardUrl.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Concatenation turns the Editable into a plain String snapshot. The watcher fires
                // after each edit, including text set by updateCheckboxes.
                mDebugPreferences.CREDIT_CARD_URL_VALUE.set("" + editable);
            }
        });

        mPayPalReceiverCheckbox = (CheckBox) mView.findViewById(R.id.paypal_receiver_enabled);
        mPayPalReceiverCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mDebugPreferences.PAYPAL_RECEIVER_ENABLED.set(isChecked);
            }
        });
        mPayPalReceiver = (EditText) mView.findViewById(R.id.paypal_receiver_value);
        mPayPalReceiver.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mDebugPreferences.PAYPAL_RECEIVER_VALUE.set("" + editable);
            }
        });
        // Setting a hint leaves the text unchanged, so attaching the watcher before it does not
        // trigger a write.
        mPayPalReceiver.setHint("payments@service.example");
        mPayPalSandboxCheckbox = (CheckBox) mView.findViewById(R.id.paypal_sandbox_enabled);
        mPayPalSandboxCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mDebugPreferences.PAYPAL_SANDBOX.set(isChecked);
            }
        });

        return mView;
    }

    /**
     * Copies stored preferences into the widgets. Checkbox states come from the gated getters, so
     * if a box changes state here, its listener stores that derived value back as the raw flag.
     * Likewise, setText makes the text watchers write the same string back.
     */
    private void updateCheckboxes()
    {
        if (mDebugPreferences.CREDIT_CARD_URL_ENABLED.get())
            mCreditCardUrlCheckbox.setChecked(true);
        else
            mCreditCardUrlCheckbox.setChecked(false);
        mCreditCardUrl.setText(mDebugPreferences.CREDIT_CARD_URL_VALUE.get());
        if (mDebugPreferences.PAYPAL_RECEIVER_ENABLED.get())
            mPayPalReceiverCheckbox.setChecked(true);
        else
            mPayPalReceiverCheckbox.setChecked(false);
        mPayPalReceiver.setText(mDebugPreferences.PAYPAL_RECEIVER_VALUE.get());
        if (mDebugPreferences.PAYPAL_SANDBOX.get())
            mPayPalSandboxCheckbox.setChecked(true);
        else
            mPayPalSandboxCheckbox.setChecked(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Because this runs on every resume rather than once in onCreateView, the widgets are
        // re-read from preferences whenever the fragment comes back.
        mRoamerActivity.setTitle("Currencies");
        AppTracker.getInstance().trackEvent("Page view", "Debug", "Currencies");
        updateCheckboxes();
    }
}
