/*
 * Builds the main debug tab, whose controls override the SIM country, network country and
 * supported settings, and opens the QR reader test screen. Listeners write each change straight
 * into mDebugPreferences. updateCheckboxes, called from onResume, loads stored values back into
 * the widgets and shows the device's real SIM and network country codes as hints. onCreateView
 * must assign the widget fields before onResume runs, which the fragment lifecycle provides.
 */
package com.jalrerix.roamer.activities.debug;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.tools.AppTracker;
import com.jalrerix.roamer.utils.SimUtils;

public class MainFragment extends RoamerFragment
{
    /**
     * Widget references set in onCreateView and dereferenced by updateCheckboxes.
     */
    EditText mSimCountry;
    CheckBox mSimCountryCheckbox;
    EditText mNetworkCountry;
    CheckBox mNetworkCountryCheckbox;
    CheckBox mUseSupportedCheckbox;
    CheckBox mUseSupportedValueCheckbox;
    Button mQRTestButton;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.activity_debug_fragment_main, container, false);

        mSimCountryCheckbox = (CheckBox) mView.findViewById(R.id.sim_country_enabled);
        mNetworkCountryCheckbox = (CheckBox) mView.findViewById(R.id.network_country_enabled);
        mUseSupportedCheckbox = (CheckBox) mView.findViewById(R.id.supported_enabled);
        mSimCountry = (EditText) mView.findViewById(R.id.sim_country_value);
        mNetworkCountry = (EditText) mView.findViewById(R.id.network_country_value);
        mUseSupportedValueCheckbox = (CheckBox) mView.findViewById(R.id.supported_value);
        mQRTestButton = (Button) mView.findViewById(R.id.qr_test_button);

        // Opens the QR reader test screen through the host activity's launchActivity.
        mQRTestButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mRoamerActivity.launchActivity(QRReaderTestActivity.class);
            }
        });
        // Checkbox listeners store the raw flag. Reading it back goes through the gate, which
        // needs admin access and, for the country flags, a non-empty country.
        mSimCountryCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mDebugPreferences.SIM_COUNTRY_ENABLED.set(isChecked);
            }
        });
        mNetworkCountryCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mDebugPreferences.NETWORK_COUNTRY_ENABLED.set(isChecked);
            }
        });
        mUseSupportedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mDebugPreferences.SUPPORTED_ENABLED.set(isChecked);
            }
        });

        // AllCaps and then LengthFilter(2) limit the field to two upper-case characters. TextView
        // also applies filters to setText, so a stored "usa" is shown as "US", and the watcher
        // then saves "US".
        mSimCountry.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(2)});
        mSimCountry.addTextChangedListener(new TextWatcher()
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
                // Stores on every edit, so a lone first letter is saved before the second one is
                // typed; the ENABLED gate checks only that the value is non-empty.
                mDebugPreferences.SIM_COUNTRY_VALUE.set("" + editable);
            }
        });

        mNetworkCountry.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(2)});
        mNetworkCountry.addTextChangedListener(new TextWatcher()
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
                mDebugPreferences.NETWORK_COUNTRY_VALUE.set("" + editable);
            }
        });

        mUseSupportedValueCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mDebugPreferences.SUPPORTED_VALUE.set(isChecked);
            }
        });

        return mView;
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the gated ENABLED flags, so a box stored as checked shows unchecked for a non-admin
     * user or an empty country. If that changes the box's state, its listener writes false back as
     * the raw flag.
     */
    private void updateCheckboxes()
    {
        if (mDebugPreferences.SIM_COUNTRY_ENABLED.get())
            mSimCountryCheckbox.setChecked(true);
        else
            mSimCountryCheckbox.setChecked(false);

        mSimCountry.setText(mDebugPreferences.SIM_COUNTRY_VALUE.get());
        // The hint shows the device's real SIM country from SimUtils and is visible while the
        // override field is empty.
        mSimCountry.setHint(SimUtils.getSimCountryISO());

        if (mDebugPreferences.NETWORK_COUNTRY_ENABLED.get())
            mNetworkCountryCheckbox.setChecked(true);
        else
            mNetworkCountryCheckbox.setChecked(false);

        mNetworkCountry.setText(mDebugPreferences.NETWORK_COUNTRY_VALUE.get());
        mNetworkCountry.setHint(SimUtils.getNetCountryISO());

        if (mDebugPreferences.SUPPORTED_ENABLED.get())
            mUseSupportedCheckbox.setChecked(true);
        else
            mUseSupportedCheckbox.setChecked(false);

        // SUPPORTED_VALUE has no gate, so this box mirrors the raw stored state.
        if (mDebugPreferences.SUPPORTED_VALUE.get())
            mUseSupportedValueCheckbox.setChecked(true);
        else
            mUseSupportedValueCheckbox.setChecked(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Setting the title on every resume restores the debug title after the Currencies tab,
        // which sets its own title in its onResume.
        mRoamerActivity.setTitle(R.string.title_debug);
        AppTracker.getInstance().trackEvent("Page view", "Debug", "Main");
        updateCheckboxes();
    }
}
