// Stand-in for com.facebook.CallbackManager (Facebook SDK core: served, but its login and Graph requests need Facebook's servers): the stand-in login needs no activity result.
package com.facebook;

import android.content.Intent;

/**
 * Takes the activity results the app forwards. The stand-in login completes without starting an
 * activity, so none of them is its own and each is declined.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
