/*
 * Posts the locally stored matched-gender code to the match-specific path.
 */
package live.vvid.api;

import live.vvid.prefs.LocalUserStore;

public class MatchFmApi extends AuthenticatedApi {
    private final int matchId;

    @Override
    protected String path() {
        // For example, match 7 gives "/matches/7/fm".
        return "/matches/" + matchId + "/fm";
    }

    public MatchFmApi(int matchId) {
        super();

        this.matchId = matchId;

        putParam("fmGender", LocalUserStore.getInstance().getMatchedGender().code);
    }
}
