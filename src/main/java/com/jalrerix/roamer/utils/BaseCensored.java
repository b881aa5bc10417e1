/*
 * Passes Base62 digits 1-9 and uppercase consonants except Y.
 */
package com.jalrerix.roamer.utils;

public class BaseCensored extends Base62 {

	public BaseCensored() {
		super("123456789BCDFGHJKLMNPQRSTVWXZ");
	}
}
