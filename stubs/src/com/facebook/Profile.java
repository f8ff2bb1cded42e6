// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the signed-in user, kept in preferences "facebook".
package com.facebook;

import android.content.SharedPreferences;

public class Profile {
    private final String id;

    public Profile(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static Profile getCurrentProfile() {
        String id = prefs().getString("userId", null);
        return id == null ? null : new Profile(id);
    }

    public static void setCurrentProfile(Profile profile) {
        // Null throws here; the SDK clears the profile instead.
        prefs().edit().putString("userId", profile.id).apply();
    }

    private static SharedPreferences prefs() {
        return FacebookSdk.context.getSharedPreferences("facebook", 0);
    }
}
