/*
 * A plain event holding two final values set once in the constructor: whether a match should
 * close, and the status message.
 */
package live.vvid.event;

/**
 * Posted for a -600 answer. message is the status message, which the maintenance screen opens as
 * its URL; closesMatch is set when the answer came to a match request.
 */
public class ServiceMaintenanceEvent {
    public final boolean closesMatch;
    public final String message;

    public ServiceMaintenanceEvent(boolean closesMatch, String message) {
        this.closesMatch = closesMatch;
        this.message = message;
    }
}
