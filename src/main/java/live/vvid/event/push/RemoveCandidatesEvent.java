/*
 * Event with final fields listing the ICE candidates to remove for a match, in the order the push
 * gave them.
 */
package live.vvid.event.push;

import org.webrtc.IceCandidate;

public class RemoveCandidatesEvent {
    public final int matchId;
    public final IceCandidate[] candidates;

    public RemoveCandidatesEvent(int matchId, IceCandidate[] candidates) {
        this.matchId = matchId;
        this.candidates = candidates;
    }
}
