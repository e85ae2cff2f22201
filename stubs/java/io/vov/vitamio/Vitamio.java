/*
 * Stand-in for io.vov.vitamio.Vitamio, which can't be had here. There are no native player
 * libraries to set up.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

	public static void initialize(Context context) {
	}
}
