/*
 * Starts GCM registration when the service is created, using settings from the "3ispush"
 * preferences. If the device has no registration id yet, GCMRegistrar.register starts one, and the
 * result arrives later in GCMIntentService.onRegistered, which posts it to the server. If an id
 * already exists but GCMRegistrar does not mark it as registered on the server, this class posts
 * the same DES-encrypted JSON payload itself on an AsyncTask. onDestroy cancels that task if it is
 * still pending.
 */
package com.melmera.push;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.melmera.push.bean.GcmClient;
import com.melmera.push.util.DES;
import com.melmera.push.util.HttpUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.codehaus.jackson.map.ObjectMapper;

public class GCMService extends Service{
	/**
	 * Holds the pending server-registration task; onPostExecute clears it so that onDestroy only
	 * cancels a task that has not finished.
	 */
	private AsyncTask<Void, Void, Void> mRegisterTask;
	/**
	 * Static so the preferences opened in onCreate can be read without a service instance; it
	 * stays null until onCreate runs.
	 */
	public static SharedPreferences pref;
	public static final String SERVER_URL="http://203.0.113.10:8089/push/client/gcm/register";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		pref = getSharedPreferences("3ispush",MODE_PRIVATE) ;
		final String SENDER_ID = pref.getString("sender_id", "");
		final long app_id = pref.getLong("app_id", 0);
		final String deviceId = pref.getString("deviceId", "");
		final String url = pref.getString("register_url", SERVER_URL);
		
		checkNotNull(SENDER_ID, "SENDER_ID");
        checkNotNull(app_id, "app_id");
		// checkDevice and checkManifest throw when GCM is unavailable or the manifest lacks its
		// entries; the catch below only prints the error, so no registration happens in that case.
		try {
			 // Make sure the device has the proper dependencies.
	        GCMRegistrar.checkDevice(this);
	        // Make sure the manifest was properly set - comment out this line
	        // while developing the app, then uncomment it when it's ready.
	        GCMRegistrar.checkManifest(this);
	        final String regId = GCMRegistrar.getRegistrationId(this);
	        Log.i("regId", regId);
			// An empty id means the device is not yet registered with GCM.
			if ("".equals(regId)) {
				// Automatically registers application on startup.
	            GCMRegistrar.register(this, SENDER_ID);
			} else {
				// Device is already registered on GCM, check server.
                if (!GCMRegistrar.isRegisteredOnServer(getApplicationContext())) {
                    // Try to register again, but not in the UI thread.
                    // It's also necessary to cancel the task in onDestroy().
                    mRegisterTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            String param = "";
                            String mRegId = "";
                            Log.i("regId", regId);
                            try {
                 				// If encryption fails, the payload still goes out with an empty
                 				// mRegId.
                 				mRegId = DES.encryptDES(regId, "DES_KEY_PLACEHOLDER");
                 			} catch (Exception e1) {
                 				e1.printStackTrace();
                 			}
                            GcmClient gcmClient = new GcmClient();
                            gcmClient.deviceId = deviceId;
                            gcmClient.app_id = app_id;
                            gcmClient.key = "DES_KEY_PLACEHOLDER";
                            gcmClient.mRegId = mRegId;
                            ObjectMapper objectMapper = new ObjectMapper();
                            try {
                                param = objectMapper.writeValueAsString(gcmClient);
                                // ConnectTimeoutException is caught first because it is a subclass
                                // of IOException; both are only printed.
                                HttpEntity httpEntity = HttpUtils.getEntity(url, param);
                                HttpUtils.getStream(httpEntity);
                            } catch (ConnectTimeoutException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            mRegisterTask = null;
                        }
                    };
                    mRegisterTask.execute(null, null, null);
                }
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        if (mRegisterTask != null) {
            // cancel(true) may interrupt the background thread in the middle of the HTTP request.
            mRegisterTask.cancel(true);
        }
        // Lets GCMRegistrar release what it registered against this context.
        GCMRegistrar.onDestroy(this);
        super.onDestroy();
    }
	
	 private void checkNotNull(Object reference, String name) {
	        if (reference == null) {
	            throw new NullPointerException(name);
	        }
	    }

}
