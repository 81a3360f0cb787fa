/*
 * Stand-in for the GCM client library's GCMRegistrar and for GCM's server, which can't be had here.
 * register issues a new registration id and hands it to the app's GCMIntentService with startService.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    /**
     * Empty in this stub; the library's checkDevice throws when the device cannot run GCM.
     */
    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString("regId", regId).commit();
    }

    /** Nothing here marks the id as registered on the app's server. */
    public static boolean isRegisteredOnServer(Context context) {
        return false;
    }

    public static void register(Context context, String... senderIds) {
        context.startService(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setPackage(context.getPackageName())
                .putExtra("registration_id", senderIds[0] + ":" + UUID.randomUUID()));
    }

    public static void onDestroy(Context context) {
    }
}
