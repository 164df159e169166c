/*
 * Models one timed effect on a game actor, read from binary data as a one-byte type followed by
 * type-specific fields. copy rolls against percent plus bonus to create a live instance stamped
 * with the current tick. apply then runs each tick to deal damage, change actor state or push the
 * player until duration ticks have passed, and render draws the matching stage panel over the
 * actor. Type 5 damage comes from applyDrain instead of apply, and an expired effect is released
 * and disabled.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class StatusEffect {
	public int type;

	private int startTick;

	private int direction;

	public int percent;

	/**
	 * Length in ticks counted from startTick; 0 means apply never expires the effect.
	 */
	private int duration;

	public int value;

	public int bonus;

	public boolean enabled = true;

	public final String describe() {
		StringBuffer sb = new StringBuffer();
		sb.append("Phần trăm").append(this.percent).append("Tỷ lệ");

		if (this.type == 1)
			sb.append("Thiêu cháy địch nhân");
		if (this.type == 2)
			sb.append("Giảm tốc độ địch nhân");
		if (this.type == 3) {
			sb.append("Định thân địch nhân");
		}
		return sb.toString();
	}

	/**
	 * Returns null when the roll exceeds percent plus bonus, except for type 5, which always
	 * copies. With percent 30 and bonus 10, a roll of 55 gives null and a roll of 40 gives a copy.
	 * The copy does not carry bonus and restarts timing at the current tick.
	 */
	public final StatusEffect copy() {
		if ((this.percent + this.bonus) < GameData.randomRange(0, 100) && this.type != 5)
			return null;
		StatusEffect dst = new StatusEffect();
		dst.type = this.type;
		dst.duration = this.duration;
		dst.percent = this.percent;
		dst.value = this.value;
		dst.direction = this.direction;
		dst.startTick = GameCanvas.tickCount;
		return dst;
	}

	/**
	 * Undoes the changes apply makes: state 3 goes back to 2, selected is cleared and the player
	 * is unpaused.
	 */
	public static void release(Actor3 actor) {
		if (actor.state == 3) {
			actor.state = 2;
			actor.reset();
		}
		actor.selected = false;
		GameData.player.paused = false;
	}

	/**
	 * The panels are shared stage actors, so each call moves one onto this actor just before
	 * drawing. For type 3 the panel is lifted by the actor's bound height so it sits above the
	 * actor.
	 */
	public final void render(Graphics g, Actor3 actor) {
		if (!this.enabled)
			return;
		if (this.type == 0)
			return;
		Actor anim = null;
		switch (this.type) {
		case 1:
			anim = GameData.stage.panels[0];
			anim.posX = actor.posX;
			anim.posY = actor.posY;
			break;
		case 3:
			anim = GameData.stage.panels[1];
			anim.posX = actor.posX;
			anim.posY = actor.posY;
			Rect bounds = new Rect();
			actor.getBounds(bounds);
			if (!bounds.isEmpty()) {
				anim.posY -= bounds.height();
			}
			break;
		case 2:
		}
		if (anim == null)
			return;
		anim.draw(g, GameData.stage.camX, GameData.stage.camY);
	}

	public final void apply(Actor3 actor) {
		if (!this.enabled)
			return;

		// A zero duration skips expiry; with duration 15 and startTick 100, the effect is released
		// at tick 115.
		if ((this.duration != 0) && (GameCanvas.tickCount - this.startTick >= this.duration)) {
			release(actor);
			this.enabled = false;

			return;
		}
		switch (this.type) {
		case 1: {
			Actor3 t = actor;
			// Burn damage lands once every 16 ticks after startTick; value 50 with a rolled 80
			// deals 40.
			if ((GameCanvas.tickCount - this.startTick & 0xF) != 0) {
				return;
			}
			int damage = this.value * GameData.player.rollDamage() / 100;
			t.slot -= damage;
			if (t.slot <= 0) {
				t.state = 7;
				t.reset();
			}
			GameData.stage.addSlot(t, damage, false);
			break;
		}
		case 2:
			if (actor.state != 3) {
				actor.state = 3;
				actor.reset();
			}
			break;
		case 3:
			actor.selected = true;
			break;
		case 4: {
			Actor3 t = actor;
			Player2 player = null;
			// The actor must be a Player2, or the cast throws ClassCastException.
			player = (Player2) t;
			player.paused = true;
			if (player.state != 2) {
				player.state = 2;
				player.reset();
			}
			// Damage is dealt on each tick whose elapsed count has bit 3 clear, so elapsed 5 hits
			// and elapsed 9 skips, giving alternating runs of eight hitting and eight skipped
			// ticks.
			if ((GameCanvas.tickCount - this.startTick & 0x8) != 0) {
				return;
			}
			int damage = player.extra * this.value / 100;
			t.slot -= damage;
			if (t.slot <= 0) {
				t.state = 7;
				t.reset();
			}
			break;
		}
		case 5:
			break;
		// Moves the global player, not the given actor, by value: direction 0 decreases y, 1
		// increases y, 2 decreases x and 3 increases x.
		case 6: {
			int x = GameData.player.posX;
			int y = GameData.player.posY;
			switch (this.direction) {
			case 0:
				y -= this.value;
				break;
			case 1:
				y += this.value;
				break;
			case 2:
				x -= this.value;
				break;
			case 3:
				x += this.value;
			}

			GameData.previousMenu.place(GameData.player, x, y);
		}
		}
	}

	/**
	 * Performs the same push as type 6 in apply.
	 */
	private void pushTarget() {
		int x = GameData.player.posX;
		int y = GameData.player.posY;
		switch (this.direction) {
		case 0:
			y -= this.value;
			break;
		case 1:
			y += this.value;
			break;
		case 2:
			x -= this.value;
			break;
		case 3:
			x += this.value;
		}

		GameData.previousMenu.place(GameData.player, x, y);
	}

	/**
	 * Performs the same 16-tick burn step as type 1 in apply.
	 */
	private void applyBurn(Actor3 actor) {
		if ((GameCanvas.tickCount - this.startTick & 0xF) != 0) {
			return;
		}

		int damage = this.value * GameData.player.rollDamage() / 100;

		actor.slot -= damage;
		if (actor.slot <= 0) {
			actor.state = 7;
			actor.reset();
		}
		GameData.stage.addSlot(actor, damage, false);
	}

	/**
	 * Performs the same step as type 4 in apply, with the same Player2 requirement.
	 */
	private void applyFreeze(Actor3 actor) {
		Player2 player = null;
		player = (Player2) actor;
		player.paused = true;
		if (player.state != 2) {
			player.state = 2;
			player.reset();
		}
		if ((GameCanvas.tickCount - this.startTick & 0x8) != 0) {
			return;
		}
		int damage = player.extra * this.value / 100;
		actor.slot -= damage;
		if (actor.slot <= 0) {
			actor.state = 7;
			actor.reset();
		}
	}

	/**
	 * Type 5 damage: counter times value over 100 is subtracted on every call, with no tick
	 * spacing and no death check.
	 */
	public final void applyDrain(Actor3 actor) {
		if (!this.enabled)
			return;
		switch (this.type) {
		case 5:
			int damage = actor.counter * this.value / 100;
			actor.slot -= damage;
		}
	}

	/**
	 * Layout per type: 1 and 2 read value, duration and percent, with value unsigned for 1 and
	 * signed for 2. Type 3 reads duration and percent, type 4 reads duration, value and percent,
	 * and type 5 reads byte value and percent. Type 6 reads value, direction and percent and fixes
	 * duration at 3. Stored durations are unsigned and divided by 100, so 1500 becomes 15 ticks.
	 * Type 0 disables the effect, and an unknown type reads nothing more and stays enabled.
	 */
	private void readFields(DataInputStream data) throws IOException {
		this.type = data.readByte();
		switch (this.type) {
		case 0:
			this.enabled = false;
			break;
		case 1:
			this.value = (data.readShort() & 0xFFFF);
			this.duration = ((data.readShort() & 0xFFFF) / 100);
			this.percent = data.readByte();
			break;
		case 2:
			this.value = data.readShort();
			this.duration = ((data.readShort() & 0xFFFF) / 100);
			this.percent = data.readByte();
			break;
		case 3:
			this.duration = ((data.readShort() & 0xFFFF) / 100);
			this.percent = data.readByte();
			break;
		case 4:
			this.duration = ((data.readShort() & 0xFFFF) / 100);
			this.value = data.readShort();
			this.percent = data.readByte();
			break;
		case 5:
			this.value = data.readByte();
			this.percent = data.readByte();
			break;
		case 6:
			this.duration = 3;
			this.value = data.readShort();
			this.direction = data.readShort();
			this.percent = data.readByte();
		}
	}

	/**
	 * Uses the same layout as readFields, read from a ByteReader.
	 */
	public final void readFrom(ByteReader data) {
		this.type = data.readByte();
		switch (this.type) {
		case 0:
			this.enabled = false;
			break;
		case 1:
			this.value = data.readShort() & 0xFFFF;
			this.duration = ((data.readShort() & 0xFFFF) / 100);
			this.percent = data.readByte();
			break;
		case 2:
			this.value = data.readShort();
			this.duration = ((data.readShort() & 0xFFFF) / 100);
			this.percent = data.readByte();
			break;
		case 3:
			this.duration = ((data.readShort() & 0xFFFF) / 100);
			this.percent = data.readByte();
			break;
		case 4:
			this.duration = ((data.readShort() & 0xFFFF) / 100);
			this.value = data.readShort();
			this.percent = data.readByte();
			break;
		case 5:
			this.value = data.readByte();
			this.percent = data.readByte();
			break;
		case 6:
			this.duration = 3;
			this.value = data.readShort();
			this.direction = data.readShort();
			this.percent = data.readByte();
		}
	}

	/**
	 * Uses the same layout as readFields and returns a new instance.
	 */
	public static StatusEffect readEffect(DataInputStream data) throws IOException {
		StatusEffect effect = new StatusEffect();
		effect.type = data.readByte();
		switch (effect.type) {
		case 0:
			effect.enabled = false;
			break;
		case 1:
			effect.value = data.readShort() & 0xFFFF;
			effect.duration = ((data.readShort() & 0xFFFF) / 100);
			effect.percent = data.readByte();
			break;
		case 2:
			effect.value = data.readShort();
			effect.duration = ((data.readShort() & 0xFFFF) / 100);
			effect.percent = data.readByte();
			break;
		case 3:
			effect.duration = ((data.readShort() & 0xFFFF) / 100);
			effect.percent = data.readByte();
			break;
		case 4:
			effect.duration = ((data.readShort() & 0xFFFF) / 100);
			effect.value = data.readShort();
			effect.percent = data.readByte();
			break;
		case 5:
			effect.value = data.readByte();
			effect.percent = data.readByte();
			break;
		case 6:
			effect.duration = 3;
			effect.value = data.readShort();
			effect.direction = data.readShort();
			effect.percent = data.readByte();
		}
		return effect;
	}
}
