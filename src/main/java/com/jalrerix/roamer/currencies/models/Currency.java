/*
 * Holds one currency's code, rate, signs and display format, and converts euro amounts into it.
 */
package com.jalrerix.roamer.currencies.models;

public class Currency
{
	public String iso;
	public String country_iso;
	public double rate;
	public String sign;
	public String coin_sign;
	public String format;

	public Currency(String iso, double rate, String sign, String coin_sign, String format)
	{
		this.iso = iso;
		// Takes the first two characters of the code, so "USD" gives "US"; a code shorter than two
		// characters throws.
		this.country_iso = iso.substring(0, 2);
		this.rate = rate;
		this.sign = sign;
		this.coin_sign = coin_sign;
		this.format = format;
	}

    public double getFromEUR(double eur) {
        // Divides by the rate: with rate 0.5, 10 EUR gives 20.
        return eur / rate;
    }

    public boolean equals(Currency other) {
        boolean sameIso = false;
        try {
            // A null other ends in the caught exception, so the result is false.
            sameIso = this.iso.equals(other.iso);
        } catch (Exception e) {
        }

        return sameIso;
    }
}
