/*
 * Sends an O or X verdict about a match.
 */
package live.vvid.api;

public class MatchFeedbackApi extends AuthenticatedApi {
    public enum Feedback { O, X; }
    private final int matchId;

    @Override
    protected String path() {
        // The match id is part of the path, for example 42 gives "/matches/42/feedback".
        return "/matches/" + matchId + "/feedback";
    }

    public MatchFeedbackApi(int matchId, Feedback feedback) {
        super();

        this.matchId = matchId;

        // The enum's string form sends the literal "O" or "X".
        putParam("feedback", feedback.toString());
    }
}
