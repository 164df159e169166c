/*
 * Holds a character definition read from a binary resource: sprites, size and offset, movement
 * values, flags, hitbox triples, scripted actions and modifiers. load reads them in one fixed
 * order, and the private read helpers repeat pieces of that order. update drives one Unit per
 * call. It keeps ticking the action the unit is running until all that action's steps finish, then
 * starts the first action whose evaluate passes. Per-unit progress lives on the Unit, so one
 * definition can serve many units.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class CharacterDef {
	public Decoder idleSprite;
	public Decoder walkSprite;
	public Decoder attackSprite;
	private Decoder hurtSprite;
	private Decoder deathSprite;
	private Decoder effectSprite;

	public int baseWidth;
	public int baseHeight;
	public int offsetX;
	public int offsetY;

	public int moveSpeed;
	public int jumpHeight;
	public short[] hitboxes;
	public int weight;

	public boolean hasWalkFrames;
	public boolean flipped;
	public boolean grounded;
	public boolean canClimb;
	/**
	 * solid starts true and stays so only if loading fails before its byte.
	 */
	public boolean solid = true;
	public boolean canSwim;
	public boolean ignoresGravity;

	public ScriptReader[] actions;
	public int extraValue;
	public short id;

	/**
	 * Index 1 gives idle, 2 walk, 3 effect, 4 attack, 5 hurt and 7 death; 6 and any other index
	 * give null.
	 */
	public final Decoder getPart(int index) {
		switch (index) {
			case 1:
				return this.idleSprite;
			case 2:
				return this.walkSprite;
			case 3:
				return this.effectSprite;
			case 4:
				return this.attackSprite;
			case 5:
				return this.hurtSprite;
			case 7:
				return this.deathSprite;
			case 6:
			default:
				return null;
		}
	}

	/**
	 * Field order must match the file byte for byte. Any exception ends reading silently and
	 * leaves later fields unchanged. The stream is closed in finally.
	 */
	public final void load(String name) {
		DataInputStream in = null;
		try {
			in = ItemManager.getInstance().openStream(name);

			short unused = in.readShort();
			String unused2 = in.readUTF();

			this.idleSprite = Decoder.read(in);
			this.walkSprite = Decoder.read(in);
			this.attackSprite = Decoder.read(in);
			this.hurtSprite = Decoder.read(in);
			this.deathSprite = Decoder.read(in);

			this.baseWidth = in.readShort();
			this.baseHeight = in.readShort();
			this.offsetX = in.readShort();
			this.offsetY = in.readShort();

			// flags and the single bytes around moveSpeed are read only to keep the stream
			// aligned.
			short flags = in.readShort();
			byte unused3 = (byte) in.read();

			this.moveSpeed = in.readShort();
			byte unused4 = (byte) in.read();

			this.jumpHeight = in.readShort();
			this.weight = in.readByte();
			// the byte before the six flags: a non-monster NPC draws marker frame 3 over its head
			this.hasWalkFrames = in.readBoolean();

			this.grounded = in.readBoolean();
			this.flipped = in.readBoolean();
			this.canClimb = in.readBoolean();
			this.solid = in.readBoolean();
			this.canSwim = in.readBoolean();
			this.ignoresGravity = in.readBoolean();

			this.effectSprite = Decoder.read(in);

			// Hitboxes are triples of shorts, so a stored count of 2 reads 6 shorts. A negative
			// count throws here and ends loading through the catch.
			int count = in.readShort() * 3;
			this.hitboxes = new short[count];

			for (int i = 0; i < count; i++) {
				this.hitboxes[i] = in.readShort();
			}

			short actionCount = in.readShort();
			this.actions = new ScriptReader[actionCount];
			for (int i = 0; i < actionCount; i++) {
				ScriptReader action = new ScriptReader();
				action.read(in);
				this.actions[i] = action;
			}

			// Type 0 sets extraValue, and the last such entry wins. Types 1 to 4 have their short
			// read and dropped. Any other type consumes no value.
			short modCount = in.readShort();
			for (int i = 0; i < modCount; i++) {
				short type = in.readShort();
				switch (type) {
					case 0:
						this.extraValue = in.readShort();
						break;
					case 1:
						short unused6 = in.readShort();
						break;
					case 2:
						short unused7 = in.readShort();
						break;
					case 3:
						short unused8 = in.readShort();
						break;
					case 4:
						short unused9 = in.readShort();
						break;
					default:
						break;
				}
			}
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void readModifiers(DataInputStream in) throws IOException {
		short modCount = in.readShort();
		for (int i = 0; i < modCount; i++) {
			short type = in.readShort();
			switch (type) {
				case 0:
					this.extraValue = in.readShort();
					break;
				case 1:
					short unused = in.readShort();
					break;
				case 2:
					short unused2 = in.readShort();
					break;
				case 3:
					short unused3 = in.readShort();
					break;
				case 4:
					short unused4 = in.readShort();
					break;
			}
		}
	}

	private void readActions(DataInputStream in) throws IOException {
		short actionCount = in.readShort();
		this.actions = new ScriptReader[actionCount];
		for (int i = 0; i < actionCount; i++) {
			ScriptReader action = new ScriptReader();
			action.read(in);
			this.actions[i] = action;
		}
	}

	private void readSprites(DataInputStream in) throws IOException {
		this.idleSprite = Decoder.read(in);
		this.walkSprite = Decoder.read(in);
		this.attackSprite = Decoder.read(in);
		this.hurtSprite = Decoder.read(in);
		this.deathSprite = Decoder.read(in);
	}

	private void readStats(DataInputStream in) throws IOException {
		this.baseWidth = in.readShort();
		this.baseHeight = in.readShort();
		this.offsetX = in.readShort();
		this.offsetY = in.readShort();
	}

	/**
	 * Reads the block that follows the size fields in load. The byte load keeps as hasWalkFrames
	 * is discarded here.
	 */
	private void readFlags(DataInputStream in) throws IOException {
		short flags = in.readShort();
		byte unused = (byte) in.read();

		this.moveSpeed = in.readShort();
		byte unused2 = (byte) in.read();

		this.jumpHeight = in.readShort();
		this.weight = in.readByte();
		byte unused3 = in.readByte();

		this.grounded = in.readBoolean();
		this.flipped = in.readBoolean();
		this.canClimb = in.readBoolean();
		this.solid = in.readBoolean();
		this.canSwim = in.readBoolean();
		this.ignoresGravity = in.readBoolean();

		this.effectSprite = Decoder.read(in);

		int count = in.readShort() * 3;
		this.hitboxes = new short[count];

		for (int i = 0; i < count; i++) {
			this.hitboxes[i] = in.readShort();
		}
	}

	/**
	 * A chasing unit runs actions[moveCounter], with attackRange as the step index. Each completed
	 * step resets the action, clears bonusType to -1 and executes the next step. When no steps
	 * remain, chasing ends and the same call selects a new action.
	 */
	public final void update(Unit unit) {
		Unit unit2 = unit;

		if (this.actions == null)
			return;

		if (unit2.chasing) {
			if (!this.actions[unit2.moveCounter].isComplete(unit2)) {
				this.actions[unit2.moveCounter].tick(unit2);
				return;
			}

			this.actions[unit2.moveCounter].resetAction(unit2);
			unit2.bonusType = -1;
			unit2.attackRange++;

			// Example: an action with 3 opcodes runs steps 0, 1 and 2. After step 2 completes,
			// attackRange is 3, chasing is cleared and selection runs.
			if (unit2.attackRange < this.actions[unit2.moveCounter].opcodes.length) {
				this.actions[unit2.moveCounter].executeAction(unit2);
				return;
			}

			unit2.chasing = false;
		}

		int count = this.actions.length;
		for (int i = 0; i < count; i++) {
			// Unless the definition is flipped or its id is 62, every action is tried;
			// otherwise only actions not yet ready via isReady are tried.
			if (!this.flipped && this.id != 62 || !ScriptReader.isReady(unit2, i)) {
				// savedValue is a shared static, so it is zeroed before each evaluate. If it is
				// non-zero after executeAction, the ticks since stage start are recorded for this
				// unit and action.
				ScriptReader.savedValue = 0;
				if (this.actions[i].evaluate(unit2)) {
					// The first passing action in array order starts at step 0 and ends the call.
					unit2.chasing = true;
					unit2.moveCounter = i;
					unit2.attackRange = 0;
					unit2.lastActionTime = GameCanvas.tickCount;
					this.actions[i].executeAction(unit2);

					if (ScriptReader.savedValue != 0) {
						long elapsed = GameCanvas.tickCount - GameData.stage.startTime;
						ScriptReader.setEntry(unit2, i, (int) elapsed, ScriptReader.savedValue);
					}
					return;
				}
			}
		}
	}

	/**
	 * Same logic as update, with the completion test written the other way round.
	 */
	private void process(Unit unit) {
		if (this.actions == null)
			return;

		if (unit.chasing) {
			if (this.actions[unit.moveCounter].isComplete(unit)) {
				this.actions[unit.moveCounter].resetAction(unit);
				unit.bonusType = -1;
				unit.attackRange++;

				if (unit.attackRange < this.actions[unit.moveCounter].opcodes.length) {
					this.actions[unit.moveCounter].executeAction(unit);
					return;
				}

				unit.chasing = false;
			} else {
				this.actions[unit.moveCounter].tick(unit);
				return;
			}
		}

		int i = 0;
		int count = this.actions.length;

		while (i < count) {
			if (!this.flipped && this.id != 62 || !ScriptReader.isReady(unit, i)) {
				ScriptReader.savedValue = 0;

				if (this.actions[i].evaluate(unit)) {
					unit.chasing = true;
					unit.moveCounter = i;
					unit.attackRange = 0;
					unit.lastActionTime = GameCanvas.tickCount;

					this.actions[i].executeAction(unit);

					if (ScriptReader.savedValue != 0) {
						long now = GameCanvas.tickCount;
						long startTime = GameData.stage.startTime;
						long elapsed = now - startTime;
						int idx = i;

						ScriptReader.setEntry(unit, idx, (int) elapsed, ScriptReader.savedValue);
					}
					return;
				}
			}

			i++;
		}
	}
}
