package game;

/**
 * A stone card of the 3x3 tablets puzzle: which stone (id, -1 until set) and its rotation in
 * quarter turns (0..3).
 */
public final class Card {

	private int id = -1;
	private int rotation;

	public final int getId() {
		return id;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final int getRotation() {
		return rotation;
	}

	public final void setRotation(int rotation) {
		this.rotation = rotation;
	}
}
