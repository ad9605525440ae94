// Stand-in for the SMS billing SDK's callback interface (lib.core.payment.Scene); no real SDK ships.
package lib.core.payment;

/** Receives a send's answer: 1 one message sent, -1 sending failed. */
public interface Scene {

    void onCommand(int answer);
}
