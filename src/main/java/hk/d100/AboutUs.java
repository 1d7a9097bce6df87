/*
 * Fragment for an about screen whose views drive the shared PlayersActivity.instance. Its schedule
 * and settings buttons open the right and left menus through ClickListenerForShowing, and a tap on
 * the root view goes back to the main screen. It assumes PlayersActivity.instance and its menus
 * already exist when onCreateView runs. messageAboutCall shows a dialog asking for an audio or
 * video call, stores the choice as a boolean in the default SharedPreferences, and then runs a
 * CallDecisionTaker.
 */
package hk.d100;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AboutUs extends Fragment {

    private View thisActivity;
    View numberOne, numberTwo;
    boolean isAboutMe = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If inflation throws anything, a blank View is returned and none of the listeners
            // below are attached.
            thisActivity = inflater.inflate(R.layout.about_us, container, false);
        } catch (Throwable e) {
            return new View(getActivity());
        }
        super.onCreate(savedInstanceState);

        PlayersActivity.applyFontsToAll(thisActivity);

        thisActivity.findViewById(R.id.schedule).setOnClickListener(new PlayersActivity.ClickListenerForShowing(PlayersActivity.instance.lsv, PlayersActivity.instance.rightMenu, false));

        ImageView settingButton = (ImageView) thisActivity.findViewById(R.id.settingsButton);
        settingButton.setOnClickListener(new PlayersActivity.ClickListenerForShowing(PlayersActivity.instance.lsv, PlayersActivity.instance.leftMenu, true));

        // Taps on the root that no child consumes go back to the main screen.
        thisActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PlayersActivity.instance.comeBackToMain();
            }
        });

        PlayersActivity.applyOnTouchListenerToAll(thisActivity);
        return thisActivity;
    }

    public void messageAboutCall() {
        AlertDialog ad = new AlertDialog.Builder(getActivity()).create();

        // Not cancelable, so the back key cannot close it and the user must press one of the
        // buttons.
        ad.setCancelable(false);

        ad.setMessage(getString(R.string.what_type_of_call));

        ad.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });

        ad.setButton2(getString(R.string.audio_call), new DialogInterface.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onClick(final DialogInterface dialog, final int which) {
                // commit writes synchronously, so the preference is stored before the task is
                // created.
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                e.putBoolean(getString(R.string.pref_allow_video_call), false);
                e.commit();

                CallDecisionTaker cdt = new CallDecisionTaker(getActivity(), false, 1, false);
                // From Honeycomb on, plain execute runs AsyncTasks one at a time, so the audio
                // path uses the thread pool to run in parallel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    cdt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    cdt.execute();
                }

                dialog.dismiss();
            }
        });

        // On devices without video support, the dialog shows only the cancel and audio buttons.
        if (VideoSupportingDevices.isCurrentDeviceSupportingVideo()) {
            ad.setButton3(getString(R.string.video_call), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    e.putBoolean(getString(R.string.pref_allow_video_call), true);
                    e.commit();

                    // This path uses plain execute, so from Honeycomb on the task runs on the
                    // serial executor.
                    new CallDecisionTaker(getActivity(), false, 1, true).execute();
                    dialog.dismiss();
                }
            });
        }
        ad.show();
    }

}
