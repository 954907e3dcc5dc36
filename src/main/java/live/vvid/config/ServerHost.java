/*
 * Reads the vvid.server system property on every call, so a change to it applies to the next host
 * asked for.
 */
package live.vvid.config;

/**
 * The one setting for the hosts the app talks to. The system property "vvid.server" (for example
 * "http://127.0.0.1:8080") points every host at that server; unset, each host is the one the code
 * names.
 */
public class ServerHost {
    /**
     * Returns the server set in "vvid.server", or the given host when none is set. A "ws" or "wss"
     * host gets the server with its scheme changed to "ws" or "wss".
     */
    public static String url(String host) {
        String server = System.getProperty("vvid.server");
        if (server == null || server.isEmpty())
            return host;
        return host.startsWith("ws") ? server.replaceFirst("^http", "ws") : server;
    }
}
