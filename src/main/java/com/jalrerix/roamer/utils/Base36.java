/*
 * Passes Base62 the digits followed by the uppercase letters A to Z.
 */
package com.jalrerix.roamer.utils;

public class Base36 extends Base62 {

	public Base36() {
		super("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}
}
