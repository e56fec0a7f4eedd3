// Stand-in for CallbackManager: the handle a login callback is registered with. The stand-in's login
// starts no activity, so no activity result belongs to it; not the real SDK.
package com.facebook;

import android.content.Intent;

public final class CallbackManager {

    public static final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private CallbackManager() {
    }

    /** Returns whether the result was a Facebook one; never, since the stand-in's login opens no activity. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
