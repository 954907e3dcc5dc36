/*
 * Registers the device's Firebase push token with the server, with type 0.
 */
package live.vvid.api;

import com.google.firebase.iid.FirebaseInstanceId;

public class PushTokenApi extends AuthenticatedApi {
    @Override
    protected HttpMethod method() {
        return HttpMethod.POST;
    }

    @Override
    protected String path() {
        return "/pushtokens";
    }

    public PushTokenApi() {
        super();

        putParam("type", 0);
        putParam("token", FirebaseInstanceId.getInstance().getToken());
    }
}
