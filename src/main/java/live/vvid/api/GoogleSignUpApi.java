/*
 * Registers an account with a Google token, plus locale country, language, time zone, device id
 * and device info.
 */
package live.vvid.api;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;

import java.util.Locale;
import java.util.TimeZone;

import live.vvid.prefs.LocalUserStore;
import live.vvid.util.DeviceUtil;

public class GoogleSignUpApi extends ProgressApi {
    @Override
    protected String path() {
        return "/users/google";
    }

    public GoogleSignUpApi(String token) {
        super();

        putParam("token", token);
        putParam("country", Locale.getDefault().getCountry());
        putParam("language", Locale.getDefault().getLanguage());
        putParam("timezone", TimeZone.getDefault().getID());
        putParam("deviceId", DeviceUtil.getDeviceId());
        putParam("extra", DeviceUtil.getDeviceInfo().toString());
    }

    /**
     * The sign-up event is logged on every reply. The stored user is replaced only when the status
     * code is 0.
     */
    @Override
    protected void handleResponse(ApiResponse response) {
        Answers.getInstance().logSignUp(new SignUpEvent()
                .putMethod("Google")
                .putSuccess(response.isSuccess()));

        if (response.isSuccess()) {
            LocalUserStore.getInstance().setUser(response.json.optJSONObject("user"));
        }
    }
}
