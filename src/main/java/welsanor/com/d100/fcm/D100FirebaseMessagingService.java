/*
 * Handles incoming Firebase Cloud Messaging messages and token updates. Each message's data is
 * logged; when its fcmType is "call", the sipaccount JSON is parsed for the user "u" and the
 * server "s", and these start an incoming call through PhoneInService. A new token is saved
 * through FirebaseHelper, and the helper is reset only when that token differs from the stored
 * one.
 */
package welsanor.com.d100.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import welsanor.com.d100.module.phonein.PhoneInService;

import firebase.FirebaseHelper;

import j5.c_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FirebaseMessagingService implementation that handles incoming firebase notifications.
 */

public class D100FirebaseMessagingService extends FirebaseMessagingService {
    public static String TAG = "welsanor.com.d100.fcm.D100FirebaseMessagingService.TAG";
    public String imType = "im";
    public String callType = "call";
    public String mwiType = "mwi";

    @Override
    public void i(c_2 remoteMessage) {
        super.i(remoteMessage);
        Log.d(TAG, "FCM received!");
        Log.d(TAG, "FCM = " + remoteMessage.a().toString());

        // Messages without fcmType, or with any type other than "call", end here after logging.
        if (remoteMessage.a().containsKey("fcmType")) {
            if (remoteMessage.a().get("fcmType").equals("call")) {
                // IncomingCall FCM, call phoneInService
                JSONObject sipaccountJson = null;
                // A malformed sipaccount value, or one lacking the u or s key, raises
                // JSONException; the trace is printed and no call is started.
                try {
                    sipaccountJson = new JSONObject(remoteMessage.a().get(
                            "sipaccount"));
                    String user = sipaccountJson.getString("u");
                    String server = sipaccountJson.getString("s");
                    PhoneInService.startIncomingCall(this.getApplicationContext(), user, server);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void k(String s) {
        super.k(s);
        Log.d(TAG, "token received");
        Log.d(TAG, "token from onNewToken = " + s);
        // Comparing against the stored token means a repeated delivery of the same token does not
        // reset the helper.
        if(!s.equals(FirebaseHelper.getToken(this.getBaseContext()))) {
            Log.d(TAG,"Resetting firebase helper for the new token");
            FirebaseHelper.saveToken(this.getBaseContext(), s);
            FirebaseHelper.reset(this.getBaseContext());
        } else {
            Log.d(TAG,"New token is the same as before. Won't do anything. current token = "
                            + FirebaseHelper.getToken(this.getBaseContext()));
        }
    }
}
