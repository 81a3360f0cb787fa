/*
 * Handles Google Cloud Messaging callbacks for the push client. When registration succeeds,
 * onRegistered reads the app id, device id and registration URL from the "3ispush" preferences,
 * which GCMService and IIIService also use. It then encrypts the registration id with DES and
 * posts it as JSON on a background task. Incoming GCM messages are not shown to the user here;
 * their "message" extra is rebroadcast under IIIService.MESSAGE_ACTION, so receivers for that
 * action get the payload.
 */
package com.melmera.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.melmera.push.bean.GcmClient;
import com.melmera.push.util.DES;
import com.melmera.push.util.HttpUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    @Override
    protected void onRegistered(final Context context, final String regId) {

        SharedPreferences pref = getSharedPreferences("3ispush",MODE_PRIVATE) ;
        // Defaults apply when nothing was stored: app id 0, an empty device id
        // (IIIService.onCreate stores the real one) and GCMService.SERVER_URL as the URL.
        final long app_id = pref.getLong("app_id", 0);
        final String deviceId = pref.getString("deviceId", "");
        final String url = pref.getString("register_url", GCMService.SERVER_URL);
        new AsyncTask<Void, Void, Void>() {
        protected Void doInBackground(Void... params) {
            String param = "";
            String mRegId = "";
            try {
				// If encryption throws, mRegId stays empty and the request is still sent with an
				// empty registration id.
				mRegId = DES.encryptDES(regId, "DES_KEY_PLACEHOLDER");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
            GcmClient gcmClient = new GcmClient();
            gcmClient.deviceId = deviceId;
            gcmClient.app_id = app_id;
            // The key field carries the same string used to encrypt mRegId.
            gcmClient.key = "DES_KEY_PLACEHOLDER";
            gcmClient.mRegId = mRegId;
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                param = objectMapper.writeValueAsString(gcmClient);
                // The result of getStream is discarded. ConnectTimeoutException must be caught
                // before IOException because it is a subclass of it, and both are only printed,
                // with no retry.
                HttpEntity httpEntity = HttpUtils.getEntity(url, param);
                HttpUtils.getStream(httpEntity);
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }.execute(null, null, null);
    }

    @Override
    protected void onUnregistered(final Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
    }

    @Override
    protected void onMessage(final Context context, final Intent intent) {
        Log.i(TAG, "Received message. Extras: " + intent.getExtras());
        final String message = intent.getStringExtra("message");

        Intent mIntent = new Intent();
        mIntent.setAction(IIIService.MESSAGE_ACTION);
        mIntent.putExtra("message", message);
        // setPackage limits delivery to receivers inside this app's package.
        mIntent.setPackage(context.getPackageName());
        context.sendBroadcast(mIntent);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Returning the superclass result keeps its retry decision for recoverable errors.
        return super.onRecoverableError(context, errorId);
    }
}
