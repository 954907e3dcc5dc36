/*
 * Event with a final field carrying one Match to its subscribers.
 */
package live.vvid.event.match;

import live.vvid.model.Match;

public class MatchCallStartEvent {
    public final Match match;

    public MatchCallStartEvent(Match match) {
        this.match = match;
    }
}
