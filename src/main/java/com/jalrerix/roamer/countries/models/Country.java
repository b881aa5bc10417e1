/*
 * Serializable value object for one country: name, ISO code, dial code, base rate, support flag,
 * callback string and an ordered map of named rates. The JSON constructor divides the base rate
 * and every rate by 1000 and fills the map through ratesFromJSON. That method places Landline and
 * Mobile first and the other rates after them in ascending order of value. selectedByDefault is
 * set by callers that fell back to a default country, and it turns off isCallbackAvailable.
 */
package com.jalrerix.roamer.countries.models;

import com.jalrerix.roamer.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Country implements Serializable {

    /**
     * Rate keys that ratesFromJSON places ahead of all others instead of sorting them by value.
     */
    public final static String[] mainRateNames = new String[]{"Mobile", "Landline"};

    private String name;
    private String iso;
    private double rate;
    private String code;
    private boolean selectedByDefault = false;
    private boolean supported = false;
    /**
     * Insertion order is preserved, which is how the ordering built by ratesFromJSON reaches
     * callers of getRates.
     */
    private LinkedHashMap<String, Double> rates = new LinkedHashMap<String, Double>();
    private String callback;

    public Country(String name, String iso) {
        this.name = name;
        this.iso = iso;
    }

    public Country(String name, String iso, double rate, String code, boolean supported, String callback) {
        this.name = name;
        this.iso = iso;
        this.rate = rate;
        this.code = code;
        this.supported = supported;
        this.callback = callback;
    }

    /**
     * Fills and returns a new map.
     */
    public LinkedHashMap<String, Double> ratesFromJSON(JSONObject ratesObject){
        return ratesFromJSON(ratesObject, new LinkedHashMap<String, Double>());
    }

    /**
     * Clears and refills returnRates in place and returns that same map. Values are read into
     * temporary maps before anything is copied, so a failure while reading, such as a non-numeric
     * value, leaves the map empty. E.g. {"Mobile":50,"Landline":20,"SMS":10,"Data":5} gives
     * Landline 0.02, Mobile 0.05, Data 0.005, SMS 0.01.
     */
    public LinkedHashMap<String, Double> ratesFromJSON(JSONObject ratesObject, LinkedHashMap<String, Double> returnRates){
        if(returnRates != null)
            returnRates.clear();
        try {
            if(ratesObject != null){
                LinkedHashMap<String, Double> temp_rates = new LinkedHashMap<String, Double>();
                LinkedHashMap<String, Double> temp_main_rates = new LinkedHashMap<String, Double>();
                Iterator<?> keys = ratesObject.keys();
                String key;
                while( keys.hasNext() ){
                    key = (String)keys.next();
                    if(Arrays.asList(mainRateNames).contains(key)) {
                        temp_main_rates.put(key, ratesObject.getDouble(key) / 1000.0);
                    } else {
                        temp_rates.put(key, ratesObject.getDouble(key) / 1000.0);
                    }
                }
                // Landline is inserted before Mobile whatever the JSON key order, so when both are
                // present they appear in this fixed order.
                try {
                    Double landline = temp_main_rates.get("Landline");
                    if (landline != null) {
                        returnRates.put("Landline", landline);
                    }
                } catch (Exception ignored) { }
                try {
                    Double mobile = temp_main_rates.get("Mobile");
                    if (mobile != null) {
                        returnRates.put("Mobile", mobile);
                    }
                } catch (Exception ignored) { }
                // Remaining rates are appended sorted by value
                List<Map.Entry<String, Double>> entries = new ArrayList<>(temp_rates.entrySet());
                // Ascending by value; ties keep their JSON key order because Collections.sort is
                // stable.
                Collections.sort(entries, new Comparator<Map.Entry<String, Double>>() {
                    @Override
                    public int compare(Map.Entry<String, Double> a, Map.Entry<String, Double> b){
                        return a.getValue().compareTo(b.getValue());
                    }
                });
                for(Map.Entry<String,Double> entry : entries){
                    returnRates.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception ignored) { }
        return returnRates;
    }

    /**
     * The given map is assigned as is, so the caller and this object share it.
     */
    public Country(String name, String iso, double rate, String code, boolean supported, String callback, LinkedHashMap<String, Double> rates) {
        this(name, iso, rate, code, supported, callback);
        this.rates = rates;
    }

    /**
     * The base rate is divided by 1000 here, matching the scaling ratesFromJSON applies to each
     * rate; the rates fill the field's own map in place.
     */
    public Country(String name, String iso, double rate, String code, boolean supported, String callback, JSONObject rates) {
        this(name, iso, rate / 1000.0, code, supported, callback);
        ratesFromJSON(rates, this.rates);
    }

    public boolean isSelectedByDefault() {
        return selectedByDefault;
    }

    public void setSelectedByDefault(boolean selectedByDefault) {
        this.selectedByDefault = selectedByDefault;
    }

    public LinkedHashMap<String, Double> getRates() {
        return rates;
    }

    public String getCode() {
        return code;
    }

    public boolean getSupported() {
        return supported;
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double roamerRate) {
        this.rate = roamerRate;
    }

    public String getCallback() {
        return callback;
    }

    /**
     * Needs a callback longer than four characters and a country that was not chosen by fallback;
     * e.g. the default country from CountryUtils.getNetCountry never offers a callback.
     */
    public boolean isCallbackAvailable() {
        return !Utils.isStringEmpty(getCallback()) && getCallback().length() > 4 && !isSelectedByDefault();
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    /**
     * Matches on ISO code alone; null never matches.
     */
    public boolean equals(Country country) {
        return country != null && iso.equals(country.iso);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
