/*
 * Tells the server that a match has ended, with an optional reason sent as a parameter.
 */
package live.vvid.api;

public class FinishMatch extends AuthenticatedApi {
    private final long matchId;

    public FinishMatch(long matchId, FinishReason reason) {
        this.matchId = matchId;

        // A null reason sends no reason parameter. Otherwise the constant's name is sent, since
        // the enum does not override toString; for example SWIPE is sent as "SWIPE".
        if (reason != null)
            putParam("reason", reason.toString());
    }

    @Override
    protected String path() {
        return "/matches/" + matchId + "/finish";
    }

    public enum FinishReason {
        STREAMING_TIMEOUT,
        SWIPE,
        REPORT,
        ICE_DISCONNECTED,
        GOT_FINISHED,
        BACK_PRESSSED,
        STOP_BUTTON_CLICKED,
        ACTIVITY_STOP,
        PEER_CONN_ERROR,
        EXTRA_MATCH_TIMEOUT,
        NOT_ENOUGH_COIN,
        NOT_FOUND,
        NO_EXTRA,
        ON_CREATE
    }
}


// vim: set tabstop=4 shiftwidth=4 :
