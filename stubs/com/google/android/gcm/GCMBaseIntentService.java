/*
 * Stand-in for the GCM client library's GCMBaseIntentService, which no registry serves.
 * Hands each intent that GCM (here GCMRegistrar's stand-in) sends to the app's callback.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    public static final String TAG = "GCMBaseIntentService";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String regId = intent.getStringExtra("registration_id");
        // Here every other action goes to onMessage; the library sends only GCM's RECEIVE there,
        // and deleted-message notices to onDeletedMessages.
        if (!ACTION_REGISTRATION.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (regId != null) {
            GCMRegistrar.setRegistrationId(context, regId);
            onRegistered(context, regId);
        } else {
            onError(context, intent.getStringExtra("error"));
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected void onDeletedMessages(Context context, int total) {
    }

    public abstract void onError(Context context, String errorId);

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }
}
