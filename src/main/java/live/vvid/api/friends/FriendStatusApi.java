/*
 * Supplies the authenticated endpoint path /friends/top; sending is left to the base class.
 */
package live.vvid.api.friends;

import live.vvid.api.AuthenticatedApi;

public class FriendStatusApi extends AuthenticatedApi {

    @Override
    protected String path() {
        return "/friends/top";
    }

}
