// Stands in for WebRTC's org.webrtc.StatsObserver: receives the reports of one getStats call.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
