package web;

/**
 * Gets the answer of a UrlRequester request on the main thread.
 */
public interface UrlOpenListener {
    /**
     * iStatus is the HTTP status, or -1 when no answer came; data is empty unless it is 2xx.
     */
    void onUrlResponse(int iReference, int iStatus, byte[] data, int iLength, String sUrl);
}
