package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;

import com.fs.arpg.GameMidlet;

/**
 * The static hub: the running MIDlet, canvas and screens, the player, the current map and script,
 * the three draw layers, the named game values, the item table and the three save slots.
 */
public final class GameData {
	public static Display display;

	public static GameMidlet midlet;

	public static GameCanvas canvas;

	// The in-game play screen.
	public static GameScreen stage;

	// The story script that runs now; null when none.
	public static ScriptPlayer script;

	public static Player2 player;

	// The current map.
	public static GameMap map;

	public static ShopScreen shop;

	public static SmsPool pool;

	// Draw layers, painted back to front: nextMenu, previousMenu, currentMenu.
	public static Renderer currentMenu;

	public static Renderer previousMenu;

	public static Renderer nextMenu;

	// Named game values (tutorial steps, quest flags, script variables); saved with the game.
	public static Hashtable<String, Integer> values = new Hashtable<>();

	// Levels withheld by the level cap in the last batch of level-ups.
	public static final Counter levelUps = new Counter();

	// The three save slots' records; null is an empty slot.
	public static byte[][] records = new byte[3][];

	// Two caption lines per save slot (slot n at 2n and 2n+1); null is an empty slot.
	public static char[][] lines = new char[6][];

	// Major part of the MIDlet-Version property.
	public static String saveVersion;

	public static String statePath;

	// Link opened on exit; null or "null" is none.
	public static String stateName;

	// Name of the online service in the register prompt; there is no online service.
	public static String serviceName = "";

	// The help and about texts of the title menu.
	public static char[] infoText;

	public static char[] infoValue;

	private static final Random rng = new Random();

	private static ShopItem[] itemTable = new ShopItem[0];

	private static final String SAVE_STORE = "arpgsave";

	public static final class Counter {
		public int count;
	}

	/**
	 * A value from lo to hi, both included.
	 */
	public static int randomRange(int lo, int hi) {
		return lo + rng.nextInt(hi - lo + 1);
	}

	/**
	 * An unset value reads 0.
	 */
	public static int getValue(String name) {
		Integer value = values.get(name);
		return value == null ? 0 : value.intValue();
	}

	public static void setValue(String name, int value) {
		values.put(name, new Integer(value));
	}

	public static void addValue(String name, int amount) {
		setValue(name, getValue(name) + amount);
	}

	public static void loadValues(DataInputStream in) throws IOException {
		values = new Hashtable<>();
		int count = in.readShort();
		for (int i = 0; i < count; i++) {
			String name = in.readUTF();
			values.put(name, new Integer(in.readInt()));
		}
	}

	public static void saveValues(DataOutputStream out) throws IOException {
		out.writeShort(values.size());
		Enumeration<String> names = values.keys();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			out.writeUTF(name);
			out.writeInt(values.get(name).intValue());
		}
	}

	/**
	 * The item template with this id; null for an id the table does not hold (a negative id is
	 * money).
	 */
	public static ShopItem getItem(short id) {
		if (id < 0 || id >= itemTable.length) {
			return null;
		}
		return itemTable[id];
	}

	public static void loadItems() {
		// "/item.dat": short count, then count ShopItem records in ShopItem.readFrom's layout; each
		// record is filed under its type id.
		try {
			DataInputStream in = ImageUtil.openDataStream("/item.dat");
			int count = in.readShort();
			ShopItem[] read = new ShopItem[count];
			int size = 0;
			for (int i = 0; i < count; i++) {
				(read[i] = new ShopItem()).readFrom(in);
				if (read[i].type >= size) {
					size = read[i].type + 1;
				}
			}
			in.close();
			itemTable = new ShopItem[size];
			for (int i = 0; i < count; i++) {
				itemTable[read[i].type] = read[i];
			}
		} catch (Exception e) {
		}
	}

	public static void loadInfo() {
		// "/info.dat": two UTF strings, the help text then the about text.
		try {
			DataInputStream in = ImageUtil.openDataStream("/info.dat");
			infoText = in.readUTF().toCharArray();
			infoValue = in.readUTF().toCharArray();
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the three save slots from the record store (record n + 1 is slot n; an empty record is
	 * an empty slot) and makes their captions.
	 */
	public static void loadRecords() {
		if (pool == null) {
			pool = new SmsPool();
		}
		javax.microedition.rms.RecordStore store = null;
		try {
			store = openSaveStore();
			for (int slot = 0; slot < 3; slot++) {
				byte[] data = store.getRecord(slot + 1);
				records[slot] = data == null || data.length == 0 ? null : data;
				makeCaption(slot);
			}
		} catch (Exception e) {
		}
		closeSaveStore(store);
	}

	public static void saveRecord(int slot, byte[] data) {
		records[slot] = data;
		makeCaption(slot);
		javax.microedition.rms.RecordStore store = null;
		try {
			store = openSaveStore();
			store.setRecord(slot + 1, data, 0, data.length);
		} catch (Exception e) {
		}
		closeSaveStore(store);
	}

	private static javax.microedition.rms.RecordStore openSaveStore() throws Exception {
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(SAVE_STORE, true);
		while (store.getNumRecords() < 3) {
			store.addRecord(new byte[0], 0, 0);
		}
		return store;
	}

	private static void closeSaveStore(javax.microedition.rms.RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * From the record's header (short level, int money, UTF player name): the name, then the level
	 * and the money.
	 */
	private static void makeCaption(int slot) {
		lines[slot << 1] = null;
		lines[(slot << 1) + 1] = null;
		if (records[slot] == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(records[slot]));
			int level = in.readShort();
			int money = in.readInt();
			String name = in.readUTF();
			lines[(slot << 1) + 1] = ("Lv." + level + "  " + money + " kim ti\u1ec1n").toCharArray();
			lines[slot << 1] = name.toCharArray();
		} catch (IOException e) {
		}
	}
}
