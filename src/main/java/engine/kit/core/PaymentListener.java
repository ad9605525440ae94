/*
 * Declares a single no-argument callback, onGameEnd, for implementers to react when the game ends.
 */
package engine.kit.core;

public interface PaymentListener {
	void onGameEnd();
}
