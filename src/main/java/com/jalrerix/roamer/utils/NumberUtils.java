/*
 * Normalises phone numbers with libphonenumber, works out their region and looks up call prices.
 * Raw contact numbers go through filterPhoneNumber (cut at the first comma, leading 00 to +,
 * digits only), then prefixNumber parses them against the device's default country into E.164.
 * That form keys the region cache, and its digits key the price cache. Prices come from a
 * background POST handed to a receiver, from a JSON object mirrored into user preferences, or from
 * per-country rates, and getCallPrice adds the active country's rate. Both caches are static and
 * shared by all callers.
 */
package com.jalrerix.roamer.utils;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.jalrerix.roamer.activities.main.contacts.ContactUtils;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataReceiver;
import com.jalrerix.roamer.api.http.HTTPDataRequestCode;
import com.jalrerix.roamer.countries.CountryUtils;
import com.jalrerix.roamer.countries.models.Country;
import com.jalrerix.roamer.currencies.CurrencyController;
import com.jalrerix.roamer.user.User;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class NumberUtils {

    /**
     * Keys are prefixNumber output, so different spellings of one number share an entry. Nothing
     * in this class removes entries, and a fallback default country is cached like a parsed one.
     */
    private static HashMap<String, String> countryCodeFromNumberCache = new HashMap<>();

    public static String getCountryISOFromNumber(String number) {
        String cc = null;

        // Normalising before the lookup makes the key canonical: "00 34 600 11 22 33" becomes "+
        // 34 600 11 22 33", then "+34600112233", then the E.164 form of that number.
        number = prefixNumber(number);
        cc = countryCodeFromNumberCache.get(number);

        // An empty cached value counts as a miss and is recomputed. The default ISO set here is
        // what survives if parsing fails below.
        if (cc == null || cc.isEmpty()) {
            cc = CountryUtils.getInstance(User.getInstance().getApplicationContext())
                    .getDefaultCountryISO();

            // An empty key is cached with the default country without being parsed.
            if (number.isEmpty()) {
                countryCodeFromNumberCache.put(number, cc);
            } else {

                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    // An empty default region lets libphonenumber parse only numbers in
                    // international form, and prefixNumber has already added the leading +.
                    Phonenumber.PhoneNumber numberPrototype = phoneUtil.parse(number, "");
                    cc = phoneUtil.getRegionCodeForNumber(numberPrototype);
                    // When no single region matches the number, this falls back to the main region
                    // registered for the number's calling code.
                    if (Utils.isStringEmpty(cc))
                        cc = phoneUtil.getRegionCodeForCountryCode(numberPrototype.getCountryCode());
                } catch (NumberParseException e) {
                    // Invalid number: keep the default country
                }

                // Because the key is the number alone, a later change of default country does not
                // alter entries already cached.
                countryCodeFromNumberCache.put(number, cc);
            }
        }

        return cc;
    }

    /**
     * Forces LTR direction for phone numbers starting with + when the layout is RTL
     *
     * @param text TextView analyzed
     */
    public static void setDirectionByContent(TextView text) {
        // Only text of at least two characters that starts with '+' is considered.
        if (text != null && text.getText() != null && text.getText().length() > 1 && text.getText().charAt(0) == '+') {
            int initialLength = text.getText().length();
            String onlyNumbers = NumberUtils.filterOnlyNumbers(text.getText().toString());
            int afterLength = onlyNumbers.length();

            // Requiring more than one digit leaves strings such as "+a" alone. Right gravity keeps
            // the number on the RTL edge while its digits still read left to right.
            if (Utils.isRTL() && initialLength - afterLength >= 1 && afterLength > 1) {
                text.setTextDirection(View.TEXT_DIRECTION_LTR);
                text.setGravity(Gravity.RIGHT);
            }
        }
    }

    public static void requestNumberPrice(String number, HTTPDataReceiver receiver) {
        requestNumberPrice(new String[]{number}, receiver);
    }

    /**
     * The work runs on a new thread, so the receiver is called off the caller's thread. It is not
     * called at all when no number qualifies or when the request throws.
     */
    public static void requestNumberPrice(final String[] numbers, final HTTPDataReceiver receiver) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int numberCounter = 0;

                List<NameValuePair> params = new ArrayList<>(numbers.length);
                params.add(new BasicNameValuePair("r2r", "1"));

                for (String number : numbers) {
                    // Numbers with two or fewer digits are dropped: "112" is sent, "12" is not.
                    if (NumberUtils.filterOnlyNumbers(number).length() > 2) {
                        number = NumberUtils.prefixNumber(number);
                        // Repeating the "numbers[]" key sends all numbers as one array in the form
                        // body.
                        params.add(new BasicNameValuePair("numbers[]", number));
                        numberCounter++;
                    }
                }

                // With no qualifying numbers, no request is made and no callback happens.
                if (numberCounter > 0) {
                    HTTPDataEvent data = new HTTPDataEvent();
                    data.setRequestCode(HTTPDataRequestCode.NUMBER_CALL_PRICE);

                    try {

                        String response = HTTPController.getInstance().doRequest("https://api.service.example/api2/rate/",
                                new UrlEncodedFormEntity(params, "UTF-8"), HTTPController.Method.POST, true, true);

                        // The event reaches the receiver whether or not an error was flagged, but
                        // it only carries the response when none was, so receivers must check
                        // hasError first.
                        ErrorUtils.checkError(data, response);

                        if (!data.hasError()) {
                            data.setData(response);
                        }

                        receiver.onDataReceived(data);
                    } catch (Exception e) {
                        // Any failure here, network or encoding, is only logged, and the receiver
                        // gets nothing.
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Loaded lazily from the NUMBER_PRICES_CACHE preference, with null meaning not loaded yet.
     * Keys are digit-only international numbers and values are whole thousandths of a currency
     * unit.
     */
    private static JSONObject numberPricesCache = null;

    /**
     * Returns the cached price for a number in currency units, or -1.0 when no entry exists.
     */
    public static double getNumberPrice(String number) {

        double unknownPrice = -1.0d;

        User user = User.getInstance();

        // On first use the stored JSON is parsed. If that fails, for example because nothing is
        // stored yet, an empty object replaces it and is written back.
        if (numberPricesCache == null) { // not in memory yet
            synchronized (NumberUtils.class) {
                try {
                    numberPricesCache = new JSONObject(user.Preferences.NUMBER_PRICES_CACHE.get());
                } catch (Exception e) {
                    numberPricesCache = new JSONObject();
                    user.Preferences.NUMBER_PRICES_CACHE.set(numberPricesCache.toString());
                }
            }
        }

        int returnPrice = -1;
        try {
            // The key is the prefixed number without its plus, "+34600112233" becoming
            // "34600112233". A missing or non-integer entry makes getInt throw, which leaves -1.
            returnPrice = numberPricesCache.getInt(filterOnlyNumbers(prefixNumber(number)));
        } catch (Exception ignored) {
        }

        if (returnPrice != -1) {
            // Thousandths become currency units: a stored 12500 returns 12.5.
            return returnPrice / 1000d;
        } else {
            return unknownPrice;
        }
    }

    /**
     * Stores the price in thousandths under the digits of the number, the key getNumberPrice
     * reads, and rewrites the whole stored object on every call.
     */
    public static void setNumberPrice(String number, int price) {
        User user = User.getInstance();

        // Loads the cache the same way getNumberPrice does, so either method can run first.
        if (numberPricesCache == null) { // not in memory yet
            synchronized (NumberUtils.class) {
                try {
                    numberPricesCache = new JSONObject(user.Preferences.NUMBER_PRICES_CACHE.get());
                } catch (Exception e) {
                    numberPricesCache = new JSONObject();
                    user.Preferences.NUMBER_PRICES_CACHE.set(numberPricesCache.toString());
                }
            }
        }

        try {
            // Only digits are kept here and no prefix is added, so the entry matches what
            // getNumberPrice reads only when the number already carries its country code.
            numberPricesCache.put(filterOnlyNumbers(number), price);
            user.Preferences.NUMBER_PRICES_CACHE.set(numberPricesCache.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears both the memory copy and the stored copy, so the next get or set reloads from the
     * preference.
     */
    public static void resetNumberPriceCache() {
        numberPricesCache = null;
        User.getInstance().Preferences.NUMBER_PRICES_CACHE.set(null);
    }

    /**
     * Converts leading 00 to + in a string number
     *
     * @param number String to process
     * @return String parsed
     */
    public static String convertLeadingZerosToPlus(String number) {

        // Trimming happens before the substring check, so input shorter than two characters comes
        // back trimmed, and null comes back as null. "0044 20" becomes "+44 20".
        try {
            number = number.trim();
            if (number.substring(0, 2).equals("00")) {
                number = "+" + number.substring(2);
            }
        } catch (Exception e) {
        }

        return number;
    }

    /**
     * Converts a phone number coming from contact phone to valid number
     * Erase spaces, slashes, parenthesis and split for ","
     *
     * @param number Input number
     * @return Phone number on correct format to be parsed
     */
    public static String filterPhoneNumber(String number) {
        boolean hasPlus;

        if (number != null) {
            try {
                // Only the part before the first comma is kept: "600112233,1" gives "600112233". A
                // string of only commas splits into an empty array, which throws and yields "".
                number = number.split(",")[0]; //Handles "," messed up phones
            } catch (Exception e) {
                number = "";
            }
        }

        number = convertLeadingZerosToPlus(number);

        // The plus has to be read before digit filtering strips it. It is only detected as the
        // very first character, so "(+34) 600" gives "34600" with no plus.
        hasPlus = hasPlus(number);
        number = filterOnlyNumbers(number);

        if (hasPlus) {
            number = "+" + number;
        }

        return number;
    }

    public static Bitmap getCountryFlagByPhoneNumber(final String number) {

        final String cc = NumberUtils.getCountryISOFromNumber(number);

        return CountryUtils.getCountryFlagByISO(cc);
    }

    /**
     * Null and empty input come back unchanged, so null flows through to callers.
     */
    public static String filterOnlyNumbers(String number) {
        if (number == null || number.isEmpty()) {
            return number;
        }

        return number.replaceAll("\\D+", "");
    }

    /**
     * Check if string begins with +
     *
     * @param number String to analyzed
     * @return True if begin with + false in other case. Null return false
     */
    public static boolean hasPlus(String number) {
        boolean hasPlus = false;
        try {
            hasPlus = number.charAt(0) == '+';
        } catch (Exception ignored) {
        }

        return hasPlus;
    }

    /**
     * Adds + sign and country prefix code (E164) to phone number
     * @param number number to process
     * @return formatted number - if the number can't be parsed, the default country code is prepended
     */
    public static String prefixNumber(String number) {

        // The number is cleaned first so the parser sees digits and at most a leading plus.
        number = NumberUtils.filterPhoneNumber(number);

        CountryUtils mCountryUtils = CountryUtils.getInstance(User.getInstance().getApplicationContext());

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // National numbers get the default country's calling code and E.164 output is "+"
            // followed by the code and national number, e.g. a domestic "600112233" in region ES
            // becomes "+34600112233".
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, mCountryUtils.getDefaultCountryISO());
            number = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {

            boolean hasPlus = hasPlus(number);

            if (!hasPlus) {
                // If parsing fails, a number without a plus gets the default country's phone code
                // in front, and a number with a plus is returned as cleaned.
                number = "+" + ContactUtils.getPhoneCodeFromCountry(mCountryUtils.getDefaultCountryISO()) + number;
            }
        }

        return number;
    }

    /**
     * Holds the result of getCallPrice. The zero defaults stay in place when the computation
     * fails, and hasError is set.
     */
    public static class CallPrices {

        public double regular = 0.0;
        public String regularFormatted = "0.00";

        public double internet = 0.0;
        public String internetFormatted = "0.00";

        public boolean hasError = false;
    }

    public static CallPrices getCallPrice(String number) {

        final CallPrices returnResult = new CallPrices();
        CountryUtils mCountryUtils = CountryUtils.getInstance(User.getInstance().getApplicationContext());

        try {

            double numberRate = NumberUtils.getNumberPrice(number);
            String country_code = NumberUtils.getCountryISOFromNumber(number);

            // With no cached price for the number, the destination country's general rate is used
            // instead.
            if (numberRate == -1) {
                Country country = mCountryUtils.getCountryByIso(country_code);
                if (country != null) {
                    numberRate = country.getRate();
                }
            }

            // The active country's rate stays 0 when there is no active country or it cannot be
            // read.
            Double home_price = 0.0;
            try {
                Country activeCountry = mCountryUtils.getActiveCountry();
                if (activeCountry != null) {
                    home_price = activeCountry.getRate();
                }
            } catch (Exception ignored) {
            }

            // regular is home rate plus destination rate, internet is the destination rate alone:
            // an active rate of 0.02 and a destination rate of 0.10 give regular 0.12 and internet
            // 0.10.
            final Double finalRawPrice = home_price + numberRate;

            returnResult.regular = finalRawPrice;
            returnResult.internet = numberRate;
            final CurrencyController mCurrencyController = CurrencyController.getInstance();
            returnResult.regularFormatted = mCurrencyController.formatPrice(finalRawPrice, CurrencyController.DisplayPriceFormat.EMPTY_FREE, true);
            returnResult.internetFormatted = mCurrencyController.formatPrice(numberRate, CurrencyController.DisplayPriceFormat.EMPTY_FREE, true);
        } catch (Exception e) {
            // Fields already assigned before the exception keep their values, and the rest keep
            // their defaults.
            returnResult.hasError = true;
        }

        return returnResult;
    }

}
