/*
 * Sends the device's new language code to the profile API whenever the system locale changes, but
 * only while LocalUserStore holds a token. Other broadcasts, and locale changes with no stored
 * token, are ignored.
 */
package live.vvid.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Locale;

import live.vvid.api.ProfileApi;
import live.vvid.prefs.LocalUserStore;
import live.vvid.util.Logger;

public class LocaleChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            if(LocalUserStore.getInstance().getToken() != null) {
                Logger.debug("Locale.getDefault().getLanguage() => " + Locale.getDefault().getLanguage());
                // getLanguage returns only the language code, such as "ko" for a Korean locale,
                // with no region part.
                ProfileApi.withLanguage(Locale.getDefault().getLanguage()).execute(null, null);
            }
        }
    }
}
