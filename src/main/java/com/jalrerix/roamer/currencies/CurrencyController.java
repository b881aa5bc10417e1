/*
 * Converts and formats prices for display, and refreshes exchange rates. A lazily created
 * singleton holds the currencies table helper and the user. updateCurrencies posts to the rates
 * service on a background thread and passes the response to processCurrencies, which reads the
 * bundled currencies.json when it gets no response. processCurrencies keeps only codes that have a
 * non-hidden entry in currency-formats.json, upserts each one, stores the currency_update value
 * and notifies the user's observers. Every formatPrice overload feeds one method, which converts
 * an EUR price into the chosen currency and fills that currency's format template.
 */
package com.jalrerix.roamer.currencies;

import android.content.Context;
import android.widget.TextView;

import com.jalrerix.roamer.R;
import com.jalrerix.roamer.RoamerDatabase;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.currencies.models.Currency;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.ErrorUtils;
import com.jalrerix.roamer.utils.ResourceUtils;
import com.jalrerix.roamer.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyController {
    /**
     * Chooses how a zero or negative price is shown: EMPTY_FREE shows the short "free" string,
     * EMPTY shows an empty string, and EMPTY_ZEROS still formats the number.
     */
    public enum DisplayPriceFormat {
        EMPTY_ZEROS,
        EMPTY_FREE,
        EMPTY
    }
    
    CurrencyDatabaseHelper mCurrencyDB;
    User mUser;

    private static CurrencyController instance;
    /**
     * Code of the row used when default_currency is requested; raw prices are converted from EUR
     * through getFromEUR.
     */
    private static String defaultCurrency = "EUR";
    public static String URL = "https://api.service.example/api2/currency/";
    
    /**
     * The database helper and user are bound once, when the instance is first created.
     */
    public static CurrencyController getInstance() {
        if (instance == null) {
            instance = new CurrencyController();
            instance.mCurrencyDB = RoamerDatabase.getInstance().CurrenciesDB;
            instance.mUser = User.getInstance();
        }
        return instance;
    }

    /**
     * Runs off the calling thread, so the table and preference change later; an error response is
     * dropped and the stored rates stay as they were.
     */
    public void updateCurrencies() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = HTTPController.getInstance().doRequest(URL, null, HTTPController.Method.POST, false, true);
                    if(!ErrorUtils.hasError(response))
                        processCurrencies(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void processCurrencies() {
        processCurrencies(null);
    }
    
    /**
     * Each currency is handled in its own try, so one malformed entry is skipped without stopping
     * the rest; a failure outside that loop, such as a missing "currencies" object or
     * "currency_update" key, skips the timestamp and the observer notification.
     */
    public void processCurrencies(String response) {        
        String s;
        if(response == null)
            s = ResourceUtils.getJsonFromFile("data/currencies.json").toString();
        else
            s = response;
        try
        {
            JSONObject currencyFormats = ResourceUtils.getJsonFromFile("data/currency-formats.json");
            JSONObject currenciesJSON = new JSONObject(s);
            JSONObject currencies = currenciesJSON.getJSONObject("currencies");
            Iterator<String> currencyIterator = currencies.keys();
            while(currencyIterator.hasNext()) {
                String iso = currencyIterator.next();
                try {
                    JSONObject currencyFormat = currencyFormats.optJSONObject(iso);
                    // Codes with no format entry, or marked hidden, are never stored.
                    if(currencyFormat != null && !currencyFormat.optBoolean("hidden", false)) {
                        double rate = currencies.getDouble(iso);
                        String sign = currencyFormat.getString("sign");
                        String coin_sign = currencyFormat.optString("coin_sign");
                        String format = currencyFormat.optString("format");
                        mCurrencyDB.addOrUpdateCurrency(new Currency(iso, rate, sign, coin_sign, format));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            mUser.Preferences.CURRENCY_UPDATE.set(currenciesJSON.getString("currency_update"));
            mUser.triggerObservers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void displayFinalPrice(Double price, TextView priceTextView) {
        displayFinalPrice(price, priceTextView, DisplayPriceFormat.EMPTY_FREE, true);
    }
    
    /**
     * Applies the theme's main colour before setting the text; exceptions, e.g. from a missing
     * theme attribute, are swallowed.
     */
    public void displayFinalPrice(Double price, TextView priceTextView, DisplayPriceFormat format, boolean use_small_coins) {
        try {
            Context context = mUser.getApplicationContext();
            String priceFinal = formatPrice(price, format, use_small_coins);
            
            priceTextView.setTextColor(context.getResources().getColor(ResourceUtils.getThemeAttribute(R.attr.main_color)));
            priceTextView.setText(priceFinal);
         } catch (Exception ignored) { }
    }
    
    public static String getDefaultCurrencyISO() {
        return defaultCurrency;
    }
    
    public Currency getDefaultCurrency() {
        return mCurrencyDB.getCurrencyByISO(defaultCurrency);
    }

    public Currency getCurrentCurrency() {
        return mCurrencyDB.getCurrencyByISO(mUser.Preferences.USER_CURRENCY.get());
    }
    
    public String formatPrice(Double rawPrice) {
        return formatPrice(rawPrice, DisplayPriceFormat.EMPTY_FREE, true);
    }

    public String formatPrice(Double rawPrice, Currency currency) {
        return formatPrice(rawPrice, DisplayPriceFormat.EMPTY_FREE, true, false, currency);
    }

    public String formatPrice(Double rawPrice, boolean default_currency) {
        return formatPrice(rawPrice, DisplayPriceFormat.EMPTY_FREE, true, default_currency);
    }

    public String formatPrice(Double rawPrice, DisplayPriceFormat displayType, boolean use_small_coins) {
        return formatPrice(rawPrice, displayType, use_small_coins, false);
    }

    public String formatPrice(Double rawPrice, DisplayPriceFormat displayType, boolean use_small_coins, boolean default_currency) {
        return formatPrice(rawPrice, displayType, use_small_coins, default_currency, null);
    }
    
    /**
     * Currency choice: an explicit currency wins, else default_currency picks EUR, else the user's
     * saved currency. Any exception, including a currency row that is missing, returns an empty
     * string.
     */
    public String formatPrice(Double rawPrice, DisplayPriceFormat displayType, boolean use_small_coins, boolean default_currency, Currency currency) {
        String returnString;
        
        try {
            boolean use_coins = false;

            Currency currentCurrency;
            if(currency == null) {
                if (default_currency)
                    currentCurrency = getDefaultCurrency();
                else
                    currentCurrency = getCurrentCurrency();
            } else {
                currentCurrency = currency;
            }
            Double d = currentCurrency.getFromEUR(rawPrice);

            // Coin display needs a coin sign, so a currency without one always shows whole units.
            if(Utils.isStringEmpty(currentCurrency.coin_sign))
                use_small_coins = false;

            // For the EMPTY variants a null or non-positive converted price counts as free; EMPTY
            // first loads the free string and then replaces it with an empty string.
            if((displayType == DisplayPriceFormat.EMPTY_FREE || displayType == DisplayPriceFormat.EMPTY) && (d == null || d <= 0.0)) {
                returnString = mUser.getApplicationContext().getString(R.string.rates_free_short);
                if(displayType == DisplayPriceFormat.EMPTY)
                    returnString = "";
            } else {
                // Fixed '.' and ',' separators keep the output independent of the device locale.
                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
                otherSymbols.setDecimalSeparator('.');
                otherSymbols.setGroupingSeparator(',');
                String format = "#0.00";
                
                // Prices below one unit are shown in coins
                if(use_small_coins && d < 1) {
                    // E.g. a converted 0.456 becomes 45.6 and prints as "45.6", while 1.5 stays in
                    // the two-decimal format as "1.50".
                    format = "#0.0";
                    d *= 100;
                    use_coins = true;
                }
                DecimalFormat formatter = new DecimalFormat(format, otherSymbols);
                String result = formatter.format(d);
                // The template holds %p for the number, %s for the main sign and %c for the coin
                // sign, and whichever sign is unused becomes empty; e.g. "%s%p%c" with signs "$"
                // and "c" gives "$1.50" or "45.6c".
                String resultPrice = currentCurrency.format.replace("%p", result);
                if (use_coins) {
                    resultPrice = resultPrice.replace("%s", "");
                    returnString = resultPrice.replace("%c", currentCurrency.coin_sign);
                } else {
                    returnString = resultPrice.replace("%s", currentCurrency.sign).replace("%c", "");
                }
            }
            
            return returnString;
        } catch (Exception e) { 
            e.printStackTrace();
            return "";
        }
    }
}
