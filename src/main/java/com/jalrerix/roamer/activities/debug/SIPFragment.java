/*
 * Builds a debug screen for SIP audio settings in which every spinner, checkbox and text field
 * writes its value into the inherited mDebugPreferences store as soon as the user changes it.
 * onCreateView inflates the layout, looks up each widget and attaches a listener that writes one
 * preference entry. onResume then calls updateCheckboxes, which copies the stored values back into
 * the widgets. Fragment lifecycle order matters here: the widget fields are only assigned in
 * onCreateView, so updateCheckboxes must not run before it.
 */
package com.jalrerix.roamer.activities.debug;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.tools.AppTracker;
import com.jalrerix.roamer.utils.Utils;

/**
 * Fragment whose widgets each mirror one entry of mDebugPreferences; mView, mDebugPreferences and
 * mRoamerActivity are not declared here and come from RoamerFragment.
 */
public class SIPFragment extends RoamerFragment {
    /**
     * Widget references are filled in by onCreateView and stay null until then; updateCheckboxes
     * relies on all of them being set.
     */
    EditText        mCodec;
    CheckBox        mCodecCheckbox;
    Spinner         mAECSpinner;
    Spinner         mAGCSpinner;
    Spinner         mANSSpinner;
    CheckBox        mAGCCheckbox;
    CheckBox        mAECCheckbox;
    CheckBox        mVADCheckbox;
    CheckBox        mCNGCheckbox;
    CheckBox        mANSCheckbox;
    CheckBox        mAGCValueCheckbox;
    CheckBox        mAECValueCheckbox;
    CheckBox        mVADValueCheckbox;
    CheckBox        mCNGValueCheckbox;
    CheckBox        mANSValueCheckbox;
    EditText        mOpusMIN;
    EditText        mOpusMAX;
    EditText        mOpusINIT;
    CheckBox        mShowRTP;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself; the inflated view is kept in mView for the lookups below.
        mView = inflater.inflate(R.layout.activity_debug_fragment_sip, container, false);

        // Each spinner stores its zero-based item position, not the item text, so the meaning of a
        // stored number depends on the order of the entries in this layout's spinner.
        mAECSpinner = (Spinner) mView.findViewById(R.id.aec_spinner);
        mAECSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                mDebugPreferences.AEC_MODE.set(position);
            }

            // With nothing selected no write happens, so the preference keeps whatever position
            // was stored last.
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mAGCSpinner = (Spinner) mView.findViewById(R.id.agc_spinner);
        mAGCSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                mDebugPreferences.AGC_MODE.set(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mANSSpinner = (Spinner) mView.findViewById(R.id.ans_spinner);
        mANSSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                mDebugPreferences.ANS_MODE.set(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The codec checkbox and the codec text field are stored as two separate entries,
        // CODEC_ENABLED and CODEC_VALUE; neither listener reads the other.
        mCodecCheckbox = (CheckBox) mView.findViewById(R.id.codec_enabled);
        mCodecCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mDebugPreferences.CODEC_ENABLED.set(isChecked);
            }
        });

        // Unlike the Opus fields below, the codec field is stored as raw text, with no parsing and
        // no fallback to a default.
        mCodec = (EditText) mView.findViewById(R.id.codec_value);
        mCodec.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Concatenating with an empty string turns the Editable into a plain String, so
                // the stored value is a snapshot of the text rather than the live Editable;
                // clearing the field stores an empty string.
                mDebugPreferences.CODEC_VALUE.set("" + editable);
            }
        });

        // The three Opus fields share one parse-or-default pattern, and each writes to its own
        // preference.
        mOpusMIN = (EditText) mView.findViewById(R.id.opus_min);
        mOpusMIN.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String str = editable + "";
                // Start from the preference's default so that empty or unparsable text still
                // produces a value to store, e.g. "" gives OPUS_MIN.getDefault() while "24000"
                // gives 24000.
                int bitrate = mDebugPreferences.OPUS_MIN.getDefault();

                // Integer.valueOf also accepts a leading sign, so "-5" is stored as -5; no range
                // check is applied.
                if (!Utils.isStringEmpty(str)) {
                    // Text that is not a whole int, such as a lone "-" or anything above
                    // 2147483647, keeps the default.
                    try { bitrate = Integer.valueOf(str); } catch (NumberFormatException e) {}
                }

                // The write runs after every edit, so clearing the field resets the stored value
                // to the default rather than leaving the previous number.
                mDebugPreferences.OPUS_MIN.set(bitrate);
            }
        });

        // Same parse-or-default handling as the minimum field, writing OPUS_MAX; no ordering
        // between min, max and init is enforced here.
        mOpusMAX = (EditText) mView.findViewById(R.id.opus_max);
        mOpusMAX.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String str = editable + "";
                int bitrate = mDebugPreferences.OPUS_MAX.getDefault();

                if (!Utils.isStringEmpty(str)) {
                    try { bitrate = Integer.valueOf(str); } catch (NumberFormatException e) {}
                }

                mDebugPreferences.OPUS_MAX.set(bitrate);
            }
        });

        // Same parse-or-default handling, writing OPUS_INIT.
        mOpusINIT = (EditText) mView.findViewById(R.id.opus_init);
        mOpusINIT.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String str = editable + "";
                int bitrate = mDebugPreferences.OPUS_INIT.getDefault();

                if (!Utils.isStringEmpty(str)) {
                    try { bitrate = Integer.valueOf(str); } catch (NumberFormatException e) {}
                }

                mDebugPreferences.OPUS_INIT.set(bitrate);
            }
        });

        // Each audio feature below has two independent checkboxes, an enabled box and a value box,
        // each stored as its own boolean preference.
        mAGCCheckbox = (CheckBox) mView.findViewById(R.id.agc_enabled);
        mAGCCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mDebugPreferences.AGC_ENABLED.set(isChecked);
            }
        });


        mAGCValueCheckbox = (CheckBox) mView.findViewById(R.id.agc_value);
        mAGCValueCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mDebugPreferences.AGC_VALUE.set(isChecked);
            }
        });

        mAECCheckbox = (CheckBox) mView.findViewById(R.id.aec_enabled);
        mAECCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mDebugPreferences.AEC_ENABLED.set(isChecked);
            }
        });

        mAECValueCheckbox = (CheckBox) mView.findViewById(R.id.aec_value);
        mAECValueCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mDebugPreferences.AEC_VALUE.set(isChecked);
            }
        });

        mVADCheckbox = (CheckBox) mView.findViewById(R.id.vad_enabled);
        mVADCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mDebugPreferences.VAD_ENABLED.set(isChecked);
            }
        });

        mVADValueCheckbox = (CheckBox) mView.findViewById(R.id.vad_value);
        mVADValueCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mDebugPreferences.VAD_VALUE.set(isChecked);
            }
        });

        mCNGCheckbox = (CheckBox) mView.findViewById(R.id.cng_enabled);
        mCNGCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mDebugPreferences.CNG_ENABLED.set(isChecked);
            }
        });

        mCNGValueCheckbox = (CheckBox) mView.findViewById(R.id.cng_value);
        mCNGValueCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mDebugPreferences.CNG_VALUE.set(isChecked);
            }
        });

        mANSCheckbox = (CheckBox) mView.findViewById(R.id.ans_enabled);
        mANSCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mDebugPreferences.ANS_ENABLED.set(isChecked);
            }
        });

        mANSValueCheckbox = (CheckBox) mView.findViewById(R.id.ans_value);
        mANSValueCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mDebugPreferences.ANS_VALUE.set(isChecked);
            }
        });

        // SHOW_RTP is stored like the other flags; this fragment only writes it.
        mShowRTP = (CheckBox) mView.findViewById(R.id.show_rtp);
        mShowRTP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mDebugPreferences.SHOW_RTP.set(isChecked);
            }
        });

        // The returned view is the same object kept in mView.
        return mView;
    }

    /**
     * Pushes every stored preference back into its widget. The listeners are already attached, so
     * these calls fire them: setText always triggers the TextWatchers, and setChecked triggers the
     * checkbox listeners when the state changes. Each callback then writes back the value that was
     * just read, so the stored values are left unchanged.
     */
    private void updateCheckboxes() {
        // setSelection expects a valid index, so a stored mode must lie within the spinner's entry
        // count.
        mAECSpinner.setSelection(mDebugPreferences.AEC_MODE.get());
        mAGCSpinner.setSelection(mDebugPreferences.AGC_MODE.get());
        mANSSpinner.setSelection(mDebugPreferences.ANS_MODE.get());

        // Each if/else pair sets the box to exactly the stored boolean.
        if (mDebugPreferences.CODEC_ENABLED.get())
            mCodecCheckbox.setChecked(true);
        else
            mCodecCheckbox.setChecked(false);

        // The stored codec string is shown as is; the TextWatcher then stores the same string
        // again.
        mCodec.setText(mDebugPreferences.CODEC_VALUE.get());

        if (mDebugPreferences.AGC_ENABLED.get())
            mAGCCheckbox.setChecked(true);
        else
            mAGCCheckbox.setChecked(false);

        if (mDebugPreferences.AGC_VALUE.get())
            mAGCValueCheckbox.setChecked(true);
        else
            mAGCValueCheckbox.setChecked(false);

        if (mDebugPreferences.AEC_ENABLED.get())
            mAECCheckbox.setChecked(true);
        else
            mAECCheckbox.setChecked(false);

        if (mDebugPreferences.AEC_VALUE.get())
            mAECValueCheckbox.setChecked(true);
        else
            mAECValueCheckbox.setChecked(false);

        if (mDebugPreferences.VAD_ENABLED.get())
            mVADCheckbox.setChecked(true);
        else
            mVADCheckbox.setChecked(false);

        if (mDebugPreferences.VAD_VALUE.get())
            mVADValueCheckbox.setChecked(true);
        else
            mVADValueCheckbox.setChecked(false);

        if (mDebugPreferences.CNG_ENABLED.get())
            mCNGCheckbox.setChecked(true);
        else
            mCNGCheckbox.setChecked(false);

        if (mDebugPreferences.CNG_VALUE.get())
            mCNGValueCheckbox.setChecked(true);
        else
            mCNGValueCheckbox.setChecked(false);

        if (mDebugPreferences.ANS_ENABLED.get())
            mANSCheckbox.setChecked(true);
        else
            mANSCheckbox.setChecked(false);

        if (mDebugPreferences.ANS_VALUE.get())
            mANSValueCheckbox.setChecked(true);
        else
            mANSValueCheckbox.setChecked(false);

        if (mDebugPreferences.SHOW_RTP.get())
            mShowRTP.setChecked(true);
        else
            mShowRTP.setChecked(false);

        // The ints are shown as decimal text; the watcher parses that text back to the same int,
        // e.g. 16000 becomes "16000" and then 16000 again.
        mOpusMIN.setText(mDebugPreferences.OPUS_MIN.get() + "");
        mOpusMAX.setText(mDebugPreferences.OPUS_MAX.get() + "");
        mOpusINIT.setText(mDebugPreferences.OPUS_INIT.get() + "");
    }

    /**
     * The refresh runs on every resume, not only the first, so the widgets re-read the stored
     * values each time this page comes back to the front.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The title is set on the hosting activity, so it changes each time this page is resumed.
        mRoamerActivity.setTitle("SIP Config");
        updateCheckboxes();

        // Analytics
        AppTracker.getInstance().trackEvent("Page view", "Debug", "SIP Config");
    }
}
