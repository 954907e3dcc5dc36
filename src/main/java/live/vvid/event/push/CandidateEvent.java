/*
 * Event with final fields carrying one ICE candidate for a match; matchId is -1 when the push
 * omits it.
 */
package live.vvid.event.push;

import org.webrtc.IceCandidate;

public class CandidateEvent {
    public final int matchId;
    public final IceCandidate candidate;

    public CandidateEvent(int matchId, IceCandidate candidate) {
        this.matchId = matchId;
        this.candidate = candidate;
    }
}
