/*
 * Registers an account with a Facebook token and the same locale, time zone and device data as
 * email sign-up. Any extra Facebook profile data goes inside the device info under "facebook".
 */
package live.vvid.api;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;

import java.util.Locale;
import java.util.TimeZone;

import live.vvid.prefs.LocalUserStore;
import live.vvid.util.DeviceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSignUpApi extends ProgressApi {
    @Override
    protected String path() {
        return "/users/facebook";
    }

    public FacebookSignUpApi(String token, JSONObject extra) {
        super();

        putParam("token", token);
        putParam("country", Locale.getDefault().getCountry());
        putParam("language", Locale.getDefault().getLanguage());
        putParam("timezone", TimeZone.getDefault().getID());
        putParam("deviceId", DeviceUtil.getDeviceId());
        JSONObject deviceInfo = DeviceUtil.getDeviceInfo();
        // If nesting the extra data fails, the exception is swallowed and the device info is sent
        // without it, so sign-up still proceeds.
        if (extra != null) {
            try {
                deviceInfo.put("facebook", extra);
            } catch (JSONException e) {}
        }
        putParam("extra", deviceInfo.toString());
    }

    /**
     * A Facebook sign-up event is logged with the reply's success flag. Only a successful reply
     * replaces the stored user.
     */
    @Override
    protected void handleResponse(ApiResponse response) {
        Answers.getInstance().logSignUp(new SignUpEvent()
                .putMethod("Facebook")
                .putSuccess(response.isSuccess()));

        if (response.isSuccess()) {
            LocalUserStore.getInstance().setUser(response.json.optJSONObject("user"));
        }
    }
}
