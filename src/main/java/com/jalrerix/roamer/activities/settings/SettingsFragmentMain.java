/*
 * Builds the main settings screen. onCreate creates each list item with a Getter, which derives
 * the item's summary from the user's stored preferences, and a click listener, which either opens
 * a chooser dialog or asks the host SettingsActivity to show a sub-screen by its
 * SettingsDefinitions key. onCreateView then adds these items to a SettingsList under group
 * headers and draws it, so onCreate must have run first. The call-related items are built only
 * when mRoamerUser.isAuthorizedFully() returns true, and both methods test this, so those fields
 * stay null otherwise. A dialog choice writes the preference and calls update on the matching
 * item, and language and currency choices also call refreshActivity(true).
 */
package com.jalrerix.roamer.activities.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.framework.collections.BiMap;
import com.jalrerix.framework.dialogs.AlertDialogBuilder;
import com.jalrerix.roamer.AppConfig;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.RoamerDatabase;
import com.jalrerix.roamer.activities.settings.views.SettingsItemGroup;
import com.jalrerix.roamer.activities.settings.views.SettingsItemWithIcon;
import com.jalrerix.roamer.activities.settings.views.SettingsItemWithValue;
import com.jalrerix.roamer.activities.settings.views.SettingsList;
import com.jalrerix.roamer.currencies.models.Currency;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class SettingsFragmentMain extends RoamerFragment {
    /**
     * Null unless the user was fully authorized when onCreate ran, like the other call-related
     * items below.
     */
    SettingsItemWithValue mSettingAbroadReceiveCalls;
    SettingsItemWithValue mSettingAbroadLocalSIM;
    SettingsItemWithIcon mSettingCallsMore;
    SettingsItemWithValue mSettingCallsVoicemail;
    SettingsItemWithValue mSettingCallerId;
    SettingsItemWithValue mSettingLanguage;
    SettingsItemWithValue mSettingCurrency;

    /**
     * Maps each index into AppConfig.LANGUAGES to its language code, and inverse() turns a stored
     * locale code back into that index for the chooser and the summary.
     */
    BiMap<Integer, String> languagesList = new BiMap<>();
    /**
     * Display names in the same order as AppConfig.LANGUAGES, so an index from languagesList picks
     * the matching name.
     */
    String[] languageNamesArray = new String[AppConfig.LANGUAGES.length];

    SettingsActivity mSettingsActivity;
    SettingsList mSettingsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a SettingsActivity, or this cast throws ClassCastException.
        mSettingsActivity = ((SettingsActivity) getActivity());

        // Must run before the language item is built, because its Getter reads languagesList and
        // languageNamesArray.
        setupLanguages();

        mSettingLanguage = new SettingsItemWithValue(R.drawable.ic_settings_locale, getString(R.string.settings_language), null, new SettingsItemWithValue.Getter() {
            @Override
            public String generate() {
                // The stored locale code must be one of AppConfig.LANGUAGES, because the inverse
                // lookup's result is unboxed and used as an array index.
                return languageNamesArray[languagesList.inverse().get(mRoamerUser.Preferences.LOCALE.get())];
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick (View v){
                showLocaleChooserDialog();
            }
        });

        mSettingCurrency = new SettingsItemWithValue(R.drawable.ic_settings_currency, getString(R.string.settings_currency), null, new SettingsItemWithValue.Getter() {
            @Override
            public String generate() {
                return mRoamerUser.Preferences.USER_CURRENCY.get();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // When the warning flag is set, a dialog with a checkbox comes before the chooser;
                // otherwise the chooser opens directly.
                if (mRoamerUser.Preferences.CURRENCY_WARNING.get()) {
                    View dialogLayout = LayoutInflater.from(mRoamerActivity).inflate(R.layout.dialog_with_checkbox, null);
                    final CheckBox checkbox = (CheckBox) dialogLayout.findViewById(R.id.checkbox);
                    checkbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The flag is written on each checkbox tap, not on Proceed, so ticking
                            // the box and then cancelling still turns the warning off for later
                            // clicks.
                            if (checkbox.isChecked()) mRoamerUser.Preferences.CURRENCY_WARNING.set(false);
                            else mRoamerUser.Preferences.CURRENCY_WARNING.set(true);
                        }
                    });
                    ((TextView) dialogLayout.findViewById(R.id.content)).setText(R.string.dialog_currency_warning_body);

                    AlertDialogBuilder builder = new AlertDialogBuilder(mRoamerActivity);
                    builder.setTitle(R.string.dialog_currency_warning_title)
                            .setView(dialogLayout)
                            .setPositiveButton(R.string.dialog_button_proceed, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showCurrencyChooserDialog();
                                }
                            })
                            .setNegativeButton(R.string.dialog_button_cancel, null);

                    builder.showOnUIThread();


                } else showCurrencyChooserDialog();
            }
        });

        if (mRoamerUser.isAuthorizedFully()) {
            mSettingCallerId = new SettingsItemWithValue(R.drawable.ic_settings_caller_id, getString(R.string.DR_CALLER_ID_SECTION), null,
                    new SettingsItemWithValue.Getter() {
                        @Override
                        public String generate() {
                            String caller_id_summary;
                            String callerId = mRoamerUser.Preferences.CALLER_ID.get();
                            // A null CALLER_ID shows the home number, the marker "unknown" shows
                            // the anonymous label, and any other value shows the foreign number
                            // with a leading plus; these are the three values changeCallerId
                            // writes.
                            if (callerId == null) {
                                caller_id_summary = mRoamerUser.Preferences.PHONE_NUMBER.get();
                            } else if (callerId.equals("unknown")) {
                                caller_id_summary = getString(R.string.DR_CALLER_ID_ANONYMOUS);
                            } else {
                                caller_id_summary = "+" + mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get();
                            }
                            return caller_id_summary;
                        }
                    }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeCallerId();
                }
            });

            mSettingCallsMore = new SettingsItemWithIcon(R.drawable.ic_settings_more, getString(R.string.settings_more), null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSettingsActivity.showFragment(SettingsDefinitions.FRAGMENT_CALLS_MORE);
                }
            });
            mSettingAbroadReceiveCalls = new SettingsItemWithValue(R.drawable.ic_settings_calls, getString(R.string.SETTINGS_RECEIVE_CALLS), null,
                    new SettingsItemWithValue.Getter() {
                        @Override
                        public String generate() {
                            String summary = null;
                            // TravelingStatus values are compared as ordered numbers, so only
                            // statuses above PARKING report on; otherwise the summary stays null.
                            if (mRoamerUser.GetTravelingStatus() > User.TravelingStatus.PARKING) summary = getString(R.string.on);
                            return summary;
                        }
                    }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSettingsActivity.showFragment(SettingsDefinitions.FRAGMENT_RECEIVE_CALLS);
                }
            });

            mSettingAbroadLocalSIM = new SettingsItemWithValue(R.drawable.ic_settings_sim, getString(R.string.DR_ACTION_LINK_SIM), null,
                    new SettingsItemWithValue.Getter() {
                        @Override
                        public String generate() {
                            String foreign_number = mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get();
                            // A stored foreign number 123 is shown as +123, and when
                            // Utils.isStringEmpty reports it empty the summary is null.
                            return !Utils.isStringEmpty(foreign_number) ? "+" + foreign_number : null;
                        }
                    }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSettingsActivity.showFragment(SettingsDefinitions.FRAGMENT_LOCAL_SIM);
                }
            });

            mSettingCallsVoicemail = new SettingsItemWithValue(R.drawable.ic_settings_voicemail, getString(R.string.settings_voicemail), null, new SettingsItemWithValue.Getter() {
                @Override
                public String generate() {
                    boolean enabled = mRoamerUser.Preferences.VOICEMAIL_ENABLED.get();
                    int rings = mRoamerUser.Preferences.VOICEMAIL_RINGS.get();
                    String friendlyRings = getString(R.string.VOICEMAIL_RINGS_4);
                    // A count of 0 gets the RINGS_0 text, and every other count, 4 included, falls
                    // through default into the if-unreachable text.
                    switch (rings) {
                        case 0:
                            friendlyRings = getString(R.string.VOICEMAIL_RINGS_0);
                            break;
                        default:
                        case 4:
                            friendlyRings = getString(R.string.VOICEMAIL_RINGS_IF_UNREACHABLE);
                            break;
                    }
                    // Disabled voicemail gives a null summary rather than an off label; enabled
                    // gives, for example, the on text followed by the rings text in brackets.
                    return enabled ? getString(R.string.on) + " (" + friendlyRings + ")" : null;
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSettingsActivity.showFragment(SettingsDefinitions.FRAGMENT_VOICEMAIL);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        mView = mLayoutInflater.inflate(R.layout.settings_fragment_main, container, false);

        mSettingsList = (SettingsList) mView.findViewById(R.id.settings_list);

        // Must match the test in onCreate, because the call items added here are built only there
        // under that same condition.
        if (mRoamerUser.isAuthorizedFully()) {
            String callsGroup = getString(R.string.settings_cat_calls);
            // Turns a title such as CALLS into Calls; the string must not be empty, or the
            // substring call throws.
            callsGroup = callsGroup.substring(0, 1).toUpperCase() + callsGroup.substring(1).toLowerCase();

            mSettingsList.addItem(new SettingsItemGroup(callsGroup));
            mSettingsList.addItem(mSettingCallerId);
            mSettingsList.addItem(mSettingCallsMore);

            mSettingsList.addItem(new SettingsItemGroup(getString(R.string.settings_cat_abroad)));
            mSettingsList.addItem(mSettingAbroadReceiveCalls);
            mSettingsList.addItem(mSettingAbroadLocalSIM);

            mSettingsList.addItem(new SettingsItemGroup(getString(R.string.settings_cat_other)));
            mSettingsList.addItem(mSettingCallsVoicemail);
        }

        // Language and currency are listed for every user, after any call groups.
        mSettingsList.addItem(mSettingLanguage);
        mSettingsList.addItem(mSettingCurrency);

        // Called once, after all items and group headers have been added.
        mSettingsList.drawItems();

        return mView;
    }

    private void changeCallerId() {
        ArrayList<String> items = new ArrayList<>();
        // The order of the items must match the switch below: index 0 is anonymous, index 1 is the
        // home number and index 2 is the foreign number.
        items.add(mRoamerActivity.getString(R.string.DR_CALLER_ID_ANONYMOUS));
        items.add(mRoamerUser.Preferences.PHONE_NUMBER.get());
        // The foreign number is offered only while the stored travelling status is ACTIVE, so
        // index 2 can be chosen only then.
        if (mRoamerUser.Preferences.TRAVELING_STATUS.get() == User.TravelingStatus.ACTIVE) {
            items.add("+" + mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get());
        }
        String[] itemsArray = new String[items.size()];
        itemsArray = items.toArray(itemsArray);

        new MaterialDialog.Builder(mRoamerActivity)
                .title(R.string.DR_CALLER_ID_ACTION_TITLE)
                .items(itemsArray)
                .positiveText(R.string.dialog_button_cancel)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        switch (which) {
                            case 0: {
                                // Writes the marker that the caller-id Getter shows as the
                                // anonymous label.
                                mRoamerUser.Preferences.CALLER_ID.set("unknown");
                                mSettingCallerId.update();
                                break;
                            }
                            case 1: {
                                // Null makes the Getter fall back to the home number.
                                mRoamerUser.Preferences.CALLER_ID.set(null);
                                mSettingCallerId.update();
                                break;
                            }
                            case 2: {
                                // Stores the foreign number itself, which the Getter shows with a
                                // leading plus.
                                mRoamerUser.Preferences.CALLER_ID.set(mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get());
                                mSettingCallerId.update();
                                break;
                            }
                        }
                    }
                }).show();
    }

    public void showCurrencyChooserDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(mRoamerActivity);

        Currency[] currencies = RoamerDatabase.getInstance().CurrenciesDB.getAll();
        final String[] array = new String[currencies.length];
        // Stays 0, preselecting the first currency, when no currency from the database matches the
        // current ISO code.
        int currentCurrency = 0;
        // The preselection comes from the currency controller, not directly from the USER_CURRENCY
        // preference.
        String currentISO = mRoamerActivity.mCurrencyController.getCurrentCurrency().iso;
        for (int i = 0; i < currencies.length; i++) {
            array[i] = currencies[i].iso;
            if (currencies[i].iso.equals(currentISO)) currentCurrency = i;
        }

        builder.setTitle(R.string.dialog_choose_currency_title);

        builder.setSingleChoiceItems(
                array,
                currentCurrency,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is stored as the ISO code at the chosen index, which is what
                        // the currency item's Getter later shows.
                        mRoamerUser.Preferences.USER_CURRENCY.set(array[which]);
                        mSettingCurrency.update();
                        dialog.dismiss();
                        // Runs after the preference write and item update, so the refreshed
                        // activity sees the new currency.
                        refreshActivity(true);
                    }
                });

        builder.setNegativeButton(R.string.dialog_button_cancel, null);

        builder.showOnUIThread();
    }

    private void setupLanguages() {

        for (int i = 0; i < AppConfig.LANGUAGES.length; i++) {
            languagesList.put(i, AppConfig.LANGUAGES[i]);

            // Each name is written in its own language; for example, the code es yields español.
            Locale locale = new Locale(AppConfig.LANGUAGES[i]);
            String languageName = locale.getDisplayName(locale);
            // Capitalizes only the first letter, so español becomes Español and the rest stays as
            // the Locale gave it.
            languageNamesArray[i] = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
        }
    }

    public void showLocaleChooserDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(mRoamerActivity);

        // The current language's index is the preselected row, with the same unboxing rule as the
        // language Getter.
        final int currentLocale = languagesList.inverse().get(mRoamerUser.Preferences.LOCALE.get());

        builder.setTitle(R.string.dialog_choose_language_title);

        builder.setSingleChoiceItems(
                languageNamesArray,
                currentLocale,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // languagesList maps the chosen row back to its language code before it is
                        // passed to Utils.setLanguage.
                        Utils.setLanguage(languagesList.get(which));
                        mSettingLanguage.update();
                        dialog.dismiss();
                        refreshActivity(true);
                    }
                });

        builder.setNegativeButton(R.string.dialog_button_cancel, null);

        builder.showOnUIThread();
    }

    public void updateValues() {
        // The item update is posted to the UI thread so it can touch views no matter which thread
        // calls updateValues.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built only for a fully authorized user.
                if (mSettingAbroadLocalSIM != null) {
                    mSettingAbroadLocalSIM.update();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates the whole list each time the fragment resumes, for example after returning from
        // a sub-screen opened through showFragment.
        mSettingsList.update();
        getActivity().setTitle(R.string.title_settings);
    }

    @Override
    protected void updateCallback() {
        super.updateCallback();

        // After the base class handling, only the local SIM summary is refreshed here.
        updateValues();
    }
}
