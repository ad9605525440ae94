package game;

/**
 * The scripted battle an NPC offers: its id, the script's phase, the rounds still to play
 * (remaining < 1 marks the NPC with an arrow) and the last result (1 won).
 */
public final class BattleState {

	public static int battleId = -1;
	public static int phase;
	public static int remaining;
	public static int result;

	public static void setBattleId(int id) {
		battleId = id;
	}

	public static void setPhase(int n) {
		phase = n;
	}

	public static void reset() {
		battleId = -1;
		phase = 0;
		remaining = 0;
		result = 0;
	}
}
