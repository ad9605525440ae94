// Stand-in for the SMS billing SDK's client (lib.core.payment.PaymentClient); no real SDK ships.
// Nothing is sent: every request answers "failed" (onCommand(-1)) at once.
package lib.core.payment;

import javax.microedition.midlet.MIDlet;

public final class PaymentClient {

    private final Scene scene;
    private final int mode;

    public PaymentClient(Scene scene, int mode) {
        this.scene = scene;
        this.mode = mode;
    }

    public final void init(MIDlet midlet) {
    }

    public final void sendSms(String port, String text) {
        System.out.println("PaymentClient(" + mode + ") sendSms " + port + " " + text + ": failed (stand-in)");
        scene.onCommand(-1);
    }

    public final void sendPaid(int fee, String port, int size) {
        System.out.println("PaymentClient(" + mode + ") sendPaid " + fee + " " + port + " " + size + ": failed (stand-in)");
        scene.onCommand(-1);
    }
}
