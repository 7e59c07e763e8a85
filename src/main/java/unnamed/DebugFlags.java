package unnamed;

/** Switches for debugging and for the tunnel's set-up. */
public class DebugFlags {
    /** A build for development: the server list is not fetched first. */
    public static boolean isDebug = false;
    /** Set by the server (UserManager) and kept. */
    public static boolean enabled = true;
    /** Log the tunnel's direct flows. */
    public static boolean traceEnabled = false;
    /** Log the tunnel's proxied flows. */
    public static boolean debugEnabled = false;
    /** Connect to debugServerHost instead of the chosen node. */
    public static boolean useDebugServer = false;
    public static String debugServerHost = "127.0.0.1";
    /** Do not ask the server for the node address. */
    public static boolean disableServerInfo = false;
    public static boolean useCustomDns = false;
    public static boolean ipv6Enabled = false;
    public static int mtu = 1500;
}
