/*
 * Mutable event carrying the Match parsed from a matched push.
 */
package live.vvid.event.push;

import live.vvid.model.Match;

public class MatchedEvent {
    public Match match;

    public MatchedEvent(Match match) {
        this.match = match;
    }
}
