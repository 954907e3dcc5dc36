package live.vvid.event.push;

import live.vvid.model.Match;

/**
 * The match field is mutable, so listeners can replace it after posting.
 */
public class MatchedEvent {
    public Match match;

    public MatchedEvent(Match match) {
        this.match = match;
    }
}
