/*
 * Fetches the device's GCM push token on IntentService's worker thread and saves it under "device"
 * in the "secret" preferences.
 */
package com.dradaren.secretagent;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            /* *********** Device token for the push messages *********** */
            String token = InstanceID.getInstance(this).getToken("secretagent", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            // commit writes synchronously before returning; if getToken throws, no key is written,
            // so readers must cope with a missing token.
            getSharedPreferences("secret", 0).edit().putString("device", token).commit();
        } catch (IOException e) {
            Log.e("RegistrationIntentService", "token: " + e.getMessage());
        }
    }
}
