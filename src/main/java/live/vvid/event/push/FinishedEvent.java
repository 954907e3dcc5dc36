/*
 * Event with final fields naming a match id and the reason it finished; pushes always give
 * GOT_FINISHED.
 */
package live.vvid.event.push;

import live.vvid.api.FinishMatch;

public class FinishedEvent {
    public final int matchId;
    public final FinishMatch.FinishReason reason;

    public FinishedEvent(int matchId, FinishMatch.FinishReason reason) {
        this.matchId = matchId;
        this.reason = reason;
    }
}
