package live.vvid.api;

import live.vvid.model.User;
import live.vvid.prefs.LocalUserStore;

public class UserProfile extends AuthenticatedApi {

    @Override
    protected HttpMethod method() {
        return HttpMethod.GET;
    }

    @Override
    protected String path() {
        return "/users/profile";
    }

    /**
     * This replaces the parent handler, so the -540 session clearing and the -600 event do not run
     * for this call.
     */
    @Override
    protected void handleResponse(ApiResponse resp) {
        if (resp.isSuccess()) {
            LocalUserStore.getKey().setUser(resp.json.optJSONObject("user"));
            LocalUserStore.getKey().setPenalty(resp.json.optJSONObject("penalty"));
            LocalUserStore.getKey().setUnreadNotiCount(resp.json.optInt("unreadNotification"));

            User user = LocalUserStore.getKey().getUser();
            // The user is read back from the store after setUser, so dailyHeart comes from the
            // stored object.
            LocalUserStore.getKey().setLastHeartCount(user.dailyHeart);
        }
    }
}
