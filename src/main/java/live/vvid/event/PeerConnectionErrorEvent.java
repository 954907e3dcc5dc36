/*
 * Event with a final field carrying the error text as a String.
 */
package live.vvid.event;

public class PeerConnectionErrorEvent {
    public final String text;

    public PeerConnectionErrorEvent(String text) {
        this.text = text;
    }
}
