/*
 * Stand-in for io.vov.vitamio.LibsChecker, which checks that Vitamio's native decoder libraries
 * are installed (not served by any registry). The stand-in io.vov.vitamio.MediaPlayer plays
 * through android.media.MediaPlayer and needs no native library, so the check always passes.
 */
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

	/** @return true: the libraries the stand-in player needs are part of Android itself. */
	public static boolean checkVitamioLibs(Activity ctx) {
		return true;
	}
}
