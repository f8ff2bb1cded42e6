// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the stand-in sign-in opens no activity, so no result is ours.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false; the SDK returns true for its own requests.
                    return false;
                }
            };
        }
    }
}
