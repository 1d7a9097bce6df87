/*
 * Lets the user choose a sound quality: each of the three click handlers writes 0, 1 or 2 under
 * the sound quality key in PrefsHelper and then calls hideAndFinish. MainActivity starts this
 * screen only while that key is absent, and back presses are ignored here, so a choice is needed
 * to leave it.
 */
package welsanor.com.d100.activities;

import android.os.Bundle;
import android.view.View;

import c.f_2;

import welsanor.com.d100.application.D100Application;

import hk.d100.R;

import prefs.PrefsHelper;

public class AudioQualityActivity extends f_2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_quality);
    }

    /**
     * Clears the application's first-open flag before finish(), so the flag is cleared whichever
     * of the three values was chosen.
     */
    public final void hideAndFinish() {
        ((D100Application) getApplication()).setFirstOpen(false);
        finish();
    }

    @SuppressWarnings("UnusedParameters")
    public void onAmClicked(View view) {
        PrefsHelper.getInstance(this)
                .putInt("welsanor.com.d100.shared.prefs.sound.quality.key", 0);
        hideAndFinish();
    }

    @SuppressWarnings("UnusedParameters")
    public void onFmClicked(View view) {
        PrefsHelper.getInstance(this)
                .putInt("welsanor.com.d100.shared.prefs.sound.quality.key", 1);
        hideAndFinish();
    }

    @SuppressWarnings("UnusedParameters")
    public void onHdClicked(View view) {
        PrefsHelper.getInstance(this)
                .putInt("welsanor.com.d100.shared.prefs.sound.quality.key", 2);
        hideAndFinish();
    }

    @Override
    public void onBackPressed() {
        // back is ignored until a sound quality is chosen
    }

}
