// Stand-in for the VoIP core library (JavaVoipCommonCodebaseItf), not the real engine.
package JavaVoipCommonCodebaseItf;

/**
 * Thrown by a core call that cannot answer.
 */
public class VCCBException extends Exception {
}
