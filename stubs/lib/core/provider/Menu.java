// Stand-in for the SMS billing SDK's client factory (lib.core.provider.Menu); no real SDK ships.
package lib.core.provider;

import lib.core.payment.PaymentClient;
import lib.core.payment.Scene;

public final class Menu {

    /** A client answering to scene; mode 3 is the paid-request handler, 0 the plain SMS one. */
    public static PaymentClient create(Scene scene, int mode) {
        return new PaymentClient(scene, mode);
    }
}
