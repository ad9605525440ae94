/*
 * Declares two no-argument callbacks, one for the menu key and one for the select key.
 */
package engine.kit.core;

public interface DialogListener {
	void handleMenuKey();

	void handleSelectKey();
}
