/*
 * Event with final fields carrying an offer or answer session description for a match; matchId
 * defaults to -1.
 */
package live.vvid.event.push;

import org.webrtc.SessionDescription;

public class SessionDescriptionEvent {
    public final int matchId;
    public final SessionDescription description;

    public SessionDescriptionEvent(int matchId, SessionDescription description) {
        this.matchId = matchId;
        this.description = description;
    }
}
