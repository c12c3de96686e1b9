// Stand-in for the VoIP core library (JavaVoipCommonCodebaseItf), not the real engine.
package JavaVoipCommonCodebaseItf.ErrorServerInfo;

/**
 * Texts the service may replace. The stand-in has no replacements and returns the texts given.
 */
public class ErrorServerInfo {
    private static final ErrorServerInfo instance = new ErrorServerInfo();

    public static ErrorServerInfo getInstance() {
        return instance;
    }

    public String GetHeader(String sHeader) {
        return sHeader;
    }

    public String GetMediumText(String sText) {
        return sText;
    }
}
