package live.vvid.event.match;

import live.vvid.model.Match;

/**
 * Both fields are mutable and can change after posting.
 */
public class MatchCallEndEvent {
    public Match match;
    public String text;

    public MatchCallEndEvent(Match match, String text) {
        this.match = match;
        this.text = text;
    }
}
