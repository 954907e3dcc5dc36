/*
 * Payload-free signal; its type alone tells subscribers what happened.
 */
package live.vvid.event;

public class LoginRequiredEvent {
    public LoginRequiredEvent() {
    }
}
