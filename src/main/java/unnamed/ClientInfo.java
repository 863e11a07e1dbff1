package unnamed;

/**
 * Facts about the client, posted to trusted hosts that ask for them (KmttWap_Act=2).
 */
public final class ClientInfo {
    private static final String[] KEYS = {"microedition.platform", "microedition.locale",
            "microedition.configuration", "microedition.profiles", "microedition.encoding"};

    /** @return "name=value" lines of the platform properties, the screen size and the version */
    public static byte[] collect() {
        // One "name=value" pair per line, each ended by CRLF.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < KEYS.length; i++) {
            // A property the platform does not define comes back null and is written as the text
            // "null".
            sb.append(KEYS[i]).append('=').append(System.getProperty(KEYS[i])).append("\r\n");
        }
        sb.append("screen=").append(Settings.screenWidth).append('x').append(Settings.screenHeight).append("\r\n");
        sb.append("version=").append(Settings.clientVersion).append("\r\n");
        return StringUtils.toBytes(sb.toString());
    }
}
