package live.vvid.api;

public class MatchHistory extends AuthenticatedApi {
    /**
     * The argument is sent as "min_id". The page size is fixed at 50.
     */
    public MatchHistory(int maxId) {
        putParam("min_id", maxId);
        putParam("limit", 50);
    }

    @Override
    protected String path() {
        return "/matches/history";
    }
}
