// Stand-in for the network activation SDK's client (engine.kit.core.PaymentClient); no real SDK
// ships. send() never reaches a server: it fails at once and tells the listener.
package engine.kit.core;

import java.util.Hashtable;

public final class PaymentClient {

    /** Whether the last request was paid; only test code sets it true. */
    public static boolean success;

    private final PaymentListener listener;
    private final Hashtable params = new Hashtable();
    private String message = "";

    public PaymentClient(PaymentListener listener) {
        this.listener = listener;
    }

    public final void reset() {
        params.clear();
        message = "";
    }

    public final void put(String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    public final void send() {
        success = false;
        message = "Kích hoạt thất bại, không kết nối được máy chủ. Vui lòng thử lại sau.";
        listener.onGameEnd();
    }

    public final String message() {
        return message;
    }
}
