/*
 * Requests up to 50 past matches, sending minId as min_id, under the session token.
 */
package live.vvid.api;

public class MatchHistory extends AuthenticatedApi {
    public MatchHistory(int minId) {
        putParam("min_id", minId);
        putParam("limit", 50);
    }

    @Override
    protected String path() {
        return "/matches/history";
    }
}
