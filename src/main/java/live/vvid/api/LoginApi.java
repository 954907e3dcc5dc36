/*
 * Logs in with email and password, sending the device id and device info too.
 */
package live.vvid.api;

import live.vvid.prefs.LocalUserStore;
import live.vvid.util.DeviceUtil;

public class LoginApi extends ProgressApi {
    @Override
    protected String path() {
        return "/users/login";
    }

    public LoginApi(String email, String password) {
        super();

        putParam("email", email);
        putParam("password", password);
        putParam("deviceId", DeviceUtil.getDeviceId());
        putParam("extra", DeviceUtil.getDeviceInfo().toString());
    }

    /**
     * On success the returned user object becomes the locally stored user. A failed login leaves
     * the stored user as it was.
     */
    @Override
    protected void handleResponse(ApiResponse response) {
        if (response.isSuccess()) {
            LocalUserStore.getInstance().setUser(response.json.optJSONObject("user"));
        }
    }
}
