/*
 * Fetches the signed-in user's profile with a GET and, on success, stores the user, penalty and
 * unread notification count in LocalUserStore.
 */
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

    @Override
    protected void handleResponse(ApiResponse resp) {
        if (resp.isSuccess()) {
            LocalUserStore.getInstance().setUser(resp.json.optJSONObject("user"));
            LocalUserStore.getInstance().setPenalty(resp.json.optJSONObject("penalty"));
            LocalUserStore.getInstance().setUnreadNotiCount(resp.json.optInt("unreadNotification"));

            // The user is read back after setUser so that its dailyHeart is saved as the last
            // heart count.
            User user = LocalUserStore.getInstance().getUser();
            LocalUserStore.getInstance().setLastHeartCount(user.dailyHeart);
        }
    }
}
