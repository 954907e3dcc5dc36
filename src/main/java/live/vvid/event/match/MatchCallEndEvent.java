package live.vvid.event.match;

import live.vvid.model.Match;

/**
 * text is an error message when the match ended on a failed request, and null when it simply
 * ended.
 */
public class MatchCallEndEvent {
    public Match match;
    public String text;

    public MatchCallEndEvent(Match match, String text) {
        this.match = match;
        this.text = text;
    }
}
