/*
 * Turns a numeric code from the core into string resources for a header and a text shown to the
 * user. fromCode searches the constants in order and compares their codes, because the codes are
 * not contiguous and cannot be used as indexes. The static getHeader and getText then resolve the
 * chosen constant's resource ids through the context passed in.
 */
package shared.MobileVoip;

import android.content.Context;

import finarea.InternetCalls.R;

/**
 * Error codes the core reports, each with a header and a text for the user. Any code not listed
 * maps to unknownError.
 */
public enum ErrorCode {
    eNoError(0, R.string.ErrorCode_NoErrorHeader, R.string.ErrorCode_NoErrorText),
    connectionLostError(1, R.string.ErrorCode_ConnectionLostHeader, R.string.VCCBError_userAccountConnectionDown),
    invalidProxyError(3007, R.string.ErrorCode_InvalidProxyHeader, R.string.ErrorCode_InvalidProxyText),
    unknownError(-1, R.string.ErrorCode_UnknownHeader, R.string.ErrorCode_UnknownText);

    private final int code;
    private final int headerId;
    private final int textId;

    ErrorCode(int code, int headerId, int textId) {
        this.code = code;
        this.headerId = headerId;
        this.textId = textId;
    }

    public int getCode() {
        return code;
    }

    /**
     * For example, 3007 gives invalidProxyError, while 2 matches nothing and falls back to
     * unknownError.
     */
    public static ErrorCode fromCode(int code) {
        for (ErrorCode errorCode : values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return unknownError;
    }

    public static String getHeader(ErrorCode errorCode, Context context) {
        return context.getResources().getString(errorCode.headerId);
    }

    public static String getText(ErrorCode errorCode, Context context) {
        return context.getResources().getString(errorCode.textId);
    }
}
