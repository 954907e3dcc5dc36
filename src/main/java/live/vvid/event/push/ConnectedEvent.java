/*
 * Empty marker event posted when a connected push arrives.
 */
package live.vvid.event.push;

public class ConnectedEvent {
}
