package game;

/**
 * Called by GameController on every state change, after the play timer is paused and before the
 * new state's own setup.
 */
public final class StateHook {

	public static void onStateChanged(GameController gc) {
		System.out.println(" state " + gc.getPreviousState() + " -> " + gc.state);
	}
}
