/*
 * Supplies the authenticated endpoint path /friends/list; sending is left to the base class.
 */
package live.vvid.api.friends;

import live.vvid.api.AuthenticatedApi;

public class FriendListApi extends AuthenticatedApi {
    @Override
    protected String path() {
        return "/friends/list";
    }
}
