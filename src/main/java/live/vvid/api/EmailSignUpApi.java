/*
 * Registers a new account by email and password. It also sends the device's locale country,
 * language, time zone, device id and device info.
 */
package live.vvid.api;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;

import java.util.Locale;
import java.util.TimeZone;

import live.vvid.prefs.LocalUserStore;
import live.vvid.util.DeviceUtil;

public class EmailSignUpApi extends ProgressApi {
    @Override
    protected String path() {
        return "/users";
    }

    public EmailSignUpApi(String email, String password) {
        super();

        putParam("email", email);
        putParam("password", password);
        putParam("country", Locale.getDefault().getCountry());
        putParam("language", Locale.getDefault().getLanguage());
        putParam("timezone", TimeZone.getDefault().getID());
        putParam("deviceId", DeviceUtil.getDeviceId());
        putParam("extra", DeviceUtil.getDeviceInfo().toString());
    }

    /**
     * A sign-up event is logged whatever the result, with the success flag taken from the reply.
     * The user object from the reply is stored only on success, and it may be null if the reply
     * has no "user".
     */
    @Override
    protected void handleResponse(ApiResponse response) {
        Answers.getInstance().logSignUp(new SignUpEvent()
                .putMethod("Email")
                .putSuccess(response.isSuccess()));

        if (response.isSuccess()) {
            LocalUserStore.getInstance().setUser(response.json.optJSONObject("user"));
        }
    }
}
