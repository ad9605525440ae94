package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import engine.core.ui.Dialog;
import st.moregame.SaveStore;

/**
 * The progress record ("Record"): GameController's progress statics, the stone cards and the
 * level progress, kept in RMS. Slot n is RMS record n + 1; the game uses slot 0 only.
 */
public final class Shop {

	private static final String NAME = "Record";
	private static RecordStore store;

	/** Levels 0..unlockedLevel may be played. */
	public static int unlockedLevel;
	/** The level last played; "Continue" resumes on it. */
	public static int chosenLevel;
	/** Map 1's opening scene has been played. */
	public static boolean script01Shown;

	/** Opens the store; does nothing when it is open already. */
	public static void start() {
		if (store == null) {
			try {
				store = RecordStore.openRecordStore(NAME, true);
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

	/** Closes the store; the next use opens it again. */
	public static void finish() {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
			store = null;
		}
	}

	public static boolean hasData() {
		start();
		try {
			return store.getNumRecords() > 0;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	/** Deletes the whole store, so hasData() is false until the next save. */
	public static void clearSave() {
		finish();
		try {
			RecordStore.deleteRecordStore(NAME);
		} catch (RecordStoreException e) {
			// No store yet: nothing to delete.
		}
	}

	/** Fresh progress: the starting stats, no cards, only level 0 open. */
	public static void reset() {
		GameController.resetProgress();
		unlockedLevel = 0;
		chosenLevel = 0;
		script01Shown = false;
		ScriptRunner.scenePlayed = null;
	}

	public static void save(int slot) {
		chosenLevel = GameController.levelIndex;
		start();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(GameController.score);
			out.writeInt(GameController.coins);
			out.writeInt(GameController.health);
			out.writeInt(GameController.maxHealth);
			out.writeInt(GameController.energy);
			out.writeInt(GameController.maxEnergy);
			SaveStore.writeInts(out, GameController.inventory);
			SaveStore.writeInts(out, GameController.skillFlags);
			SaveStore.writeInts(out, GameController.playerFlags);
			out.writeInt(GameController.gameSpeed);
			out.writeInt(GameController.bonusCount);
			out.writeInt(GameController.hitCount);
			out.writeInt(BattleScreen.cards.length);
			for (int i = 0; i < BattleScreen.cards.length; i++) {
				Card card = BattleScreen.cards[i];
				out.writeInt(card == null ? -1 : card.getId());
				out.writeInt(card == null ? 0 : card.getRotation());
			}
			out.writeInt(unlockedLevel);
			out.writeBoolean(script01Shown);
			out.writeInt(chosenLevel);
			byte[] data = bytes.toByteArray();
			if (slot < store.getNumRecords()) {
				store.setRecord(slot + 1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
		} catch (IOException | RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public static void load(int slot) {
		start();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(slot + 1)));
			GameController.score = in.readInt();
			GameController.coins = in.readInt();
			GameController.health = in.readInt();
			GameController.maxHealth = in.readInt();
			GameController.energy = in.readInt();
			GameController.maxEnergy = in.readInt();
			GameController.inventory = SaveStore.readInts(in);
			GameController.skillFlags = SaveStore.readInts(in);
			GameController.playerFlags = SaveStore.readInts(in);
			GameController.gameSpeed = in.readInt();
			GameController.bonusCount = in.readInt();
			GameController.hitCount = in.readInt();
			BattleScreen.cards = new Card[in.readInt()];
			BattleScreen.cardCount = 0;
			for (int i = 0; i < BattleScreen.cards.length; i++) {
				int id = in.readInt();
				int rotation = in.readInt();
				if (id != -1) {
					Card card = new Card();
					card.setId(id);
					card.setRotation(rotation);
					BattleScreen.cards[i] = card;
					BattleScreen.cardCount++;
				}
			}
			unlockedLevel = in.readInt();
			script01Shown = in.readBoolean();
			chosenLevel = in.readInt();
		} catch (IOException | RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies a collected chest's content: 1 small heal, 2 max health +2, 3 max energy +10, 4 coins
	 * +5, 5 a stone card, 6 double jump, 7 ride insects (role 0's skills), 8 rod, 9 magic hand
	 * (role 1's).
	 */
	public static void addItem(int content) {
		switch (content) {
			case 1 -> GameController.health += 2;
			case 2 -> GameController.maxHealth += 2;
			case 3 -> GameController.maxEnergy += 10;
			case 4 -> GameController.coins += 5;
			case 5 -> GameController.mapMenu.addCard();
			case 6 -> GameController.skillFlags[1] = 1;
			case 7 -> GameController.skillFlags[2] = 1;
			case 8 -> GameController.playerFlags[1] = 1;
			case 9 -> GameController.playerFlags[2] = 1;
		}
		GameController.clampStats();
	}

	/** State 18: the ending message; the progress is saved first. */
	public static void showEnding() {
		save(0);
		Dialog.show("Chúc mừng! Bạn đã hoàn thành cuộc phiêu lưu!", -1);
	}

	/** Script command 0: opens the shop page (state 9). */
	public static void open(GameController gc) {
		gc.setNextState(9);
	}

	/** Script command 66: prints the progress record. */
	public static void show() {
		System.out.println(" Record: unlockedLevel=" + unlockedLevel + " chosenLevel=" + chosenLevel + " script01Shown=" + script01Shown + " score=" + GameController.score);
	}
}
