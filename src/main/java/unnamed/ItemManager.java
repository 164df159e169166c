/*
 * Keeps the scene's units, timed (off-scene) units, text actors and short-lived arrows in fixed
 * 80-slot arrays, and caches definitions parsed from role<id>.dat entries of a resource archive.
 * Live units are held twice: in a tag-keyed Hashtable whose size is the live count, and in the
 * packed items array. Every add and remove must touch both, and removals swap the last entry into
 * the freed slot, which is why loops step back one index after removing. Each frame updateAll
 * paints units, drops those whose isMoving is true (hostile ones go to the timed list) and brings
 * timed ones back after 300 ticks, while relocateSelected resolves hits between the player,
 * passive units and arrows. saveState and loadState write and read the same binary layout field by
 * field, and several scratch rectangles are shared by all the queries.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class ItemManager {

	/**
	 * Single shared instance, created on the first getInstance call and never replaced afterwards.
	 */
	private static ItemManager instance;
	/**
	 * Archive built from the /role.idx and /role.pkg entries; openStream hands its entries out by
	 * name.
	 */
	public ResourceArchive resourceArchive;
	/**
	 * CharacterDef cache keyed by role id, shared by loadByName and loadById, so either route
	 * returns the same object for one id.
	 */
	public ArrayUtil acCache;
	/**
	 * ObjectInfo cache filled only by loadRecord, keyed by role id.
	 */
	private ArrayUtil cCache;
	/**
	 * MapData cache shared by loadOtherByName and loadOther; loadState also reads text sources
	 * through it.
	 */
	private ArrayUtil cpCache;
	/**
	 * Maps each live unit's tag to the unit; its size is the fill level of items, so tags must be
	 * unique for items to stay packed.
	 */
	public Hashtable itemsByName;
	/**
	 * Live units packed in slots 0 to itemsByName.size()-1; capacity 80, so an 81st add throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Unit[] items;
	/**
	 * While true, timed units are not brought back by the expiry pass; set by suspendAll, cleared
	 * by clearTimed.
	 */
	public boolean suspended;
	/**
	 * Written first by saveState; loadState skips the stored value and clears it.
	 */
	public static boolean savedFlag;

	/**
	 * Units taken out of the scene, parallel to timestamps; only the first timedCount slots are
	 * used.
	 */
	public Unit[] timedItems;
	// tick at which each timed item was stored, -1 when it never expires
	private int[] timestamps;
	public int timedCount;

	/**
	 * Text actors in slots 0 to textCount-1, capacity 80.
	 */
	public Actor2[] texts;
	public int textCount;

	/**
	 * Arrows in slots 0 to tempCount-1, capacity 80; updateTempItems drops each once it stops
	 * moving.
	 */
	public Arrow[] tempItems;
	public int tempCount;

	// x in the high 16 bits, y in the low 16 bits
	private int packedPos;
	/**
	 * Five slots; this class writes only slot 0, through selectItem, and replaces the whole array
	 * in reset and refreshTemps.
	 */
	public Unit[] selection;
	/**
	 * Scratch rectangles reused by the collision queries; each query overwrites them, so nothing
	 * may rely on their contents between calls.
	 */
	public Rect occupancy = new Rect();
	public Rect scratchMap = new Rect();
	private Rect secondMap = new Rect();
	/**
	 * Packed x<<16|y points of units struck in relocateSelected, handed to the stage;
	 * positionCount is how many were recorded.
	 */
	private int[] positions = new int[5];
	private int positionCount;
	/**
	 * Cleared by updateAll and updateLoaded once no live unit is engaged; this class never sets it
	 * to true.
	 */
	public boolean targetMarked;

	public static ItemManager getInstance() {
		if (instance == null)
			instance = new ItemManager();
		return instance;
	}

	/**
	 * Only enabled units whose type is flipped become the selection, and the unit's tag is copied
	 * into the stage's name text.
	 */
	public final void selectItem(Unit unit) {
		if (unit.type.flipped) {
			if (!unit.enabled) {
				return;
			}

			this.selection[0] = unit;
			GameData.stage.nameText = unit.tag.toCharArray();
		}
	}

	/**
	 * Private so getInstance is the only way in; reset runs after the archive exists so every list
	 * starts empty.
	 */
	private ItemManager() {
		this.resourceArchive = new ResourceArchive("/role.idx", "/role.pkg");
		this.reset();
	}

	/**
	 * Allocates new arrays, tables and caches rather than clearing the old ones, so any reference
	 * still held to an old array keeps its old contents.
	 */
	public final void reset() {
		this.packedPos = 0;
		this.positions = new int[5];
		this.acCache = new ArrayUtil(30);
		this.cCache = new ArrayUtil(30);
		this.cpCache = new ArrayUtil(30);
		new ArrayUtil(30);
		this.itemsByName = new Hashtable();
		this.items = new Unit[80];
		this.timedItems = new Unit[80];
		this.timestamps = new int[80];
		this.timedCount = 0;
		this.textCount = 0;
		this.texts = new Actor2[80];
		this.tempItems = new Arrow[80];
		this.tempCount = 0;
		this.selection = new Unit[5];
	}

	public final DataInputStream openStream(String name) {
		return this.resourceArchive.openEntry(name);
	}

	/**
	 * Strips a four-character prefix and a four-character suffix, so "role12.dat" gives 12; a
	 * non-numeric middle throws NumberFormatException and values above 32767 wrap in the short
	 * cast.
	 */
	public static short parseRoleId(String fileName) {
		return (short) Integer.parseInt(fileName.substring(4, fileName.length() - 4));
	}

	/**
	 * Inverse of parseRoleId: id 12 gives "role12.dat".
	 */
	private static String roleFileName(short id) {
		StringBuffer buffer;
		(buffer = new StringBuffer("role")).append(id);
		buffer.append(".dat");
		return buffer.toString();
	}

	/**
	 * Loads the file only on a cache miss; the key is the parsed id, so "role012.dat" and
	 * "role12.dat" both map to id 12 and return the same object.
	 */
	public final CharacterDef loadByName(String fileName) {
		short id = parseRoleId(fileName);
		CharacterDef def;
		if ((def = (CharacterDef) this.acCache.get(id)) == null) {
			(def = new CharacterDef()).id = id;
			def.load(fileName);
			this.acCache.put(id, def);
		}

		return def;
	}

	/**
	 * Same cache-then-load pattern as loadByName, but for MapData in cpCache.
	 */
	public final MapData loadOtherByName(String fileName) {
		short id = parseRoleId(fileName);
		MapData data;
		if ((data = (MapData) this.cpCache.get(id)) == null) {
			(data = new MapData()).id = id;
			data.load(fileName);
			this.cpCache.put(id, data);
		}

		return data;
	}

	/**
	 * Id-keyed twin of loadOtherByName, building the file name with roleFileName; used by
	 * loadState for text sources.
	 */
	private MapData loadOther(short id) {
		MapData data;
		if ((data = (MapData) this.cpCache.get(id)) == null) {
			String fileName = roleFileName(id);
			(data = new MapData()).id = id;
			data.load(fileName);
			this.cpCache.put(id, data);
		}

		return data;
	}

	/**
	 * Id-keyed twin of loadByName, sharing acCache with it.
	 */
	public final CharacterDef loadById(short id) {
		CharacterDef def;
		if ((def = (CharacterDef) this.acCache.get(id)) == null) {
			String fileName = roleFileName(id);
			(def = new CharacterDef()).id = id;
			def.load(fileName);
			this.acCache.put(id, def);
		}

		return def;
	}

	/**
	 * Reads the same role<id>.dat entry as the other loaders but parses it as ObjectInfo and
	 * caches it separately in cCache.
	 */
	public final ObjectInfo loadRecord(short id) {
		ObjectInfo info;
		if ((info = (ObjectInfo) this.cCache.get(id)) == null) {
			String fileName = roleFileName(id);
			(info = new ObjectInfo()).load(fileName);
			this.cCache.put(id, info);
		}

		return info;
	}

	/**
	 * Appends without a bounds check; the 81st text throws.
	 */
	public final void addText(Actor2 text) {
		this.texts[this.textCount] = text;
		++this.textCount;
	}

	/**
	 * Linear scan returning the first text whose tag equals the name, or null.
	 */
	public final Actor2 findText(String name) {
		for (int i = 0; i < this.textCount; ++i) {
			if (this.texts[i].tag.equals(name)) {
				return this.texts[i];
			}
		}

		return null;
	}

	/**
	 * Removal swaps the last text into the freed slot, so text order is not kept; the count drops
	 * only when the text was found.
	 */
	public final void removeText(Actor2 text) {
		if (removeFromArray(this.texts, this.textCount, text) && this.textCount > 0) {
			--this.textCount;
		}

	}

	public final void updateTexts() {
		for (int i = 0; i < this.textCount; ++i) {
			this.texts[i].paint();
		}

	}

	/**
	 * Uses the map size before the put as the new slot, so items stays packed only when the tag is
	 * new; a flipped unit also becomes the selection if enabled.
	 */
	public final void addItem(Unit unit) {
		int count = this.itemsByName.size();
		this.items[count] = unit;
		if (unit.type.flipped) {
			this.selectItem(unit);
		}

		this.itemsByName.put(unit.tag, unit);
	}

	public final int itemCount() {
		return this.itemsByName.size();
	}

	/**
	 * Stamps the unit with the current tick so the 300-tick expiry pass can bring it back.
	 */
	private void addTimed(Unit unit) {
		this.timestamps[this.timedCount] = GameCanvas.tickCount;
		this.timedItems[this.timedCount] = unit;
		++this.timedCount;
	}

	/**
	 * Stamps -1 so the expiry check (timestamps[i] >= 0) never returns the unit; only clearTimed
	 * does.
	 */
	private void addUntimed(Unit unit) {
		this.timestamps[this.timedCount] = -1;
		this.timedItems[this.timedCount] = unit;
		++this.timedCount;
	}

	// brings back timed items once 300 ticks have passed
	private void expireItems() {
		// Runs only when no script is set or it has finished, and not while suspended. Example: a
		// unit stored at tick 1000 comes back at tick 1300 or later.
		if (GameData.script == null || GameData.script.isFinished()) {
			if (!this.suspended) {
				for (int i = 0; i < this.timedCount; ++i) {
					Unit unit = this.timedItems[i];
					if (this.timestamps[i] >= 0 && GameCanvas.tickCount - this.timestamps[i] >= 300) {
						// removeTimedAt moves the last entry into slot i, so i steps back to check
						// that entry next.
						this.removeTimedAt(unit, i);
						--i;
						unit.respawn();
						unit.effectPlaying = true;
						this.addItem(unit);
					}
				}

			}
		}
	}

	/**
	 * Moves the last timestamp into index before the units are swapped, keeping both parallel
	 * arrays aligned; this needs unit to be the one stored at index, since removeFromArray finds
	 * it by identity.
	 */
	private void removeTimedAt(Unit unit, int index) {
		this.timestamps[index] = this.timestamps[this.timedCount - 1];
		this.timestamps[this.timedCount - 1] = 0;
		if (removeFromArray(this.timedItems, this.timedCount, unit) && this.timedCount > 0) {
			--this.timedCount;
		}

	}

	/**
	 * The size is read before the tag is removed because removeFromArray needs the old count to
	 * reach the last slot.
	 */
	public final void removeItem(Unit unit) {
		int count = this.itemsByName.size();
		this.itemsByName.remove(unit.tag);
		removeFromArray(this.items, count, unit);
	}

	public final Unit findItem(String name) {
		return (Unit) this.itemsByName.get(name);
	}

	/**
	 * Paints every live unit first, then handles removals in a second pass, then the expiry pass.
	 */
	public final void updateAll() {
		int count = this.itemsByName.size();
		Unit unit;
		for (int i = 0; i < count; ++i) {
			if ((unit = this.items[i]) != null) {
				unit.paint();
			}
		}

		int engagedCount = 0;

		// Size is re-read each pass because removeItem shrinks it; i steps back since the last
		// unit now fills slot i.
		for (int i = 0; i < this.itemsByName.size(); ++i) {
			Unit current;
			if ((current = this.items[i]).isMoving()) {
				this.removeItem(current);
				current.detach();
				--i;
				// Hostile units wait in the timed list for 300 ticks; the others are despawned and
				// dropped.
				if (current.isHostile()) {
					this.addTimed(current);
				} else {
					current.despawn();
				}
			} else if (current.engaged) {
				++engagedCount;
			}
		}

		if (engagedCount == 0) {
			this.targetMarked = false;
		}

		// Same expiry pass as expireItems.
		if (GameData.script == null || GameData.script.isFinished()) {
			if (!this.suspended) {
				for (int i = 0; i < this.timedCount; ++i) {
					unit = this.timedItems[i];
					if (this.timestamps[i] >= 0 && GameCanvas.tickCount - this.timestamps[i] >= 300) {
						this.removeTimedAt(unit, i);
						--i;
						unit.respawn();
						unit.effectPlaying = true;
						this.addItem(unit);
					}
				}
			}
		}
	}

	/**
	 * An arrow is painted before it is checked; when moving2 is false it leaves both this list and
	 * the current menu.
	 */
	public final void updateTempItems() {
		Arrow arrow;
		for (int i = 0; i < this.tempCount; ++i) {
			(arrow = this.tempItems[i]).paint();
			if (!arrow.moving2) {
				this.removeTemp(arrow);
				--i;
				GameData.currentMenu.remove(arrow);
			}
		}

	}

	/**
	 * Clears the selection, resets ScriptReader, removes every enabled passive unit whose type is
	 * not flipped, empties the arrows, then puts the stage in mode 0 and the player in state 2.
	 */
	public final void refreshTemps() {
		this.selection = new Unit[5];
		Unit unit = null;
		ScriptReader.reset();

		int i;
		for (i = 0; i < this.itemsByName.size(); ++i) {
			unit = this.items[i];
			if (!unit.type.flipped && unit.passive && unit.enabled) {
				this.removeItem(unit);
				unit.detach();
				--i;
			}
		}

		Arrow arrow;
		// Each removal moves the last arrow into slot 0 and i returns to 0, so the loop empties
		// the list.
		for (i = 0; i < this.tempCount; ++i) {
			arrow = this.tempItems[i];
			GameData.currentMenu.remove(arrow);
			this.removeTemp(arrow);
			--i;
		}

		GameData.stage.setMode((short) 0);
		GameData.player.state = 2;
		GameData.player.reset();
	}

	/**
	 * Same removal pass as the middle of updateAll, without painting or expiry.
	 */
	private void updateLoaded() {
		int engagedCount = 0;

		for (int i = 0; i < this.itemsByName.size(); ++i) {
			Unit unit;
			if ((unit = this.items[i]).isMoving()) {
				this.removeItem(unit);
				unit.detach();
				--i;
				if (unit.isHostile()) {
					this.addTimed(unit);
				} else {
					unit.despawn();
				}
			} else if (unit.engaged) {
				++engagedCount;
			}
		}

		if (engagedCount == 0) {
			this.targetMarked = false;
		}

	}

	/**
	 * Returns true when the move toward (targetX, targetY) is clear, else nudges the actor's draw
	 * position against the first blocker and returns false. Directions 0 and 1 sweep the span
	 * widened by 5 in x, directions 2 and 3 widened by 4 in y.
	 */
	public final boolean placeAvoiding(Actor3 actor, int targetX, int targetY) {
		int direction;
		if ((direction = actor.direction) <= 1) {
			this.occupancy.set(actor.posX - 5, actor.posY, targetX + 5, targetY);
		} else {
			this.occupancy.set(actor.posX, actor.posY - 4, targetX, targetY + 4);
		}

		int count = this.itemsByName.size();

		for (int i = 0; i < count; ++i) {
			Unit unit;
			// A unit blocks unless it is passive and active2, or solid and active2; it must also
			// be enabled, not ignore gravity, and be solid or have no actions.
			if ((!(unit = this.items[i]).passive || !unit.active2)
					&& (!unit.type.solid || !unit.active2)
					&& unit.enabled
					&& !unit.type.ignoresGravity
					&& (unit.type.solid || unit.type.actions.length == 0)) {
				// Units occupy 10 by 8 pixels centred on their position.
				this.scratchMap.set(unit.posX - 5, unit.posY - 4, unit.posX + 5, unit.posY + 4);
				if (this.occupancy.intersects(this.scratchMap)) {
					switch (direction) {
						case 0:
							// Clamps only when the actor is past the unit in y: unit at y 100 and
							// actor at 110 give drawY 109, nine pixels from the unit.
							if (actor.posY > unit.posY) {
								actor.drawY = unit.posY + 8 + 1;
							}
							break;
						case 1:
							if (actor.posY < unit.posY) {
								actor.drawY = unit.posY - 8 - 1;
							}
							break;
						case 2:
							if (actor.posX > unit.posX) {
								actor.drawX = unit.posX + 10 + 1;
							}
							break;
						case 3:
							if (actor.posX < unit.posX) {
								actor.drawX = unit.posX - 10 - 1;
							}
							break;
						default:
							break;
					}

					return false;
				}
			}
		}

		// occupancy is reused here for each text's bounds, so the movement box is gone after the
		// first enabled text; only the target point is tested against text boxes.
		for (int i = 0; i < this.textCount; ++i) {
			Actor2 text;
			if ((text = this.texts[i]).enabled) {
				text.fillBounds(this.occupancy);
				this.occupancy.offset(text.posX, text.posY);
				if (this.occupancy.contains(targetX, targetY)) {
					switch (direction) {
						case 0:
							// Simplifies to drawY = bottom + 2; the other cases likewise put the
							// draw position 2 pixels outside the matching edge.
							actor.drawY += this.occupancy.bottom - actor.drawY + 2;
							break;
						case 1:
							actor.drawY -= actor.drawY - this.occupancy.top + 2;
							break;
						case 2:
							actor.drawX += this.occupancy.right - actor.drawX + 2;
							break;
						case 3:
							actor.drawX -= actor.drawX - this.occupancy.left + 2;
							break;
						default:
							break;
					}

					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Tests the foot box x-5..x+5 by y-4..y against units and the point against text boxes;
	 * passive units that are active2, disabled units and units ignoring gravity do not block.
	 */
	public final boolean isFree(int x, int y) {
		this.occupancy.set(x - 5, y - 4, x + 5, y);
		int count = this.itemsByName.size();

		for (int i = 0; i < count; ++i) {
			Unit unit;
			if ((!(unit = this.items[i]).passive || !unit.active2) && unit.enabled && !unit.type.ignoresGravity) {
				this.scratchMap.set(unit.posX - 5, unit.posY - 4, unit.posX + 5, unit.posY);
				if (this.occupancy.intersects(this.scratchMap)) {
					return false;
				}
			}
		}

		Actor2 text;

		for (int i = 0; i < this.textCount; ++i) {
			if ((text = this.texts[i]).enabled) {
				text.fillBounds(this.occupancy);
				this.occupancy.offset(text.posX, text.posY);
				if (this.occupancy.contains(x, y)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Like isFree but skips only self and disabled or gravity-ignoring units, so passive active2
	 * units block here, and the player's own foot box blocks as well.
	 */
	public final boolean isFreeFor(Unit self, int x, int y) {
		this.occupancy.set(x - 5, y - 4, x + 5, y);
		int count = this.itemsByName.size();

		for (int i = 0; i < count; ++i) {
			Unit unit;
			if (self != (unit = this.items[i]) && unit.enabled && !unit.type.ignoresGravity) {
				this.scratchMap.set(unit.posX - 5, unit.posY - 4, unit.posX + 5, unit.posY);
				if (this.occupancy.intersects(this.scratchMap)) {
					return false;
				}
			}
		}

		this.scratchMap.set(GameData.player.posX - 5, GameData.player.posY - 4, GameData.player.posX + 5, GameData.player.posY);
		if (this.occupancy.intersects(this.scratchMap)) {
			return false;
		} else {
			Actor2 text;

			for (int i = 0; i < this.textCount; ++i) {
				if ((text = this.texts[i]).enabled) {
					text.fillBounds(this.occupancy);
					this.occupancy.offset(text.posX, text.posY);
					if (this.occupancy.contains(x, y)) {
						return false;
					}
				}
			}

			return true;
		}
	}

	/**
	 * Appends without a bounds check; capacity 80.
	 */
	public final void addTemp(Arrow arrow) {
		this.tempItems[this.tempCount] = arrow;
		++this.tempCount;
	}

	public final void clearHighlights() {
		int count = this.itemsByName.size();

		for (int i = 0; i < count; ++i) {
			this.items[i].hitEffect = null;
		}

	}

	/**
	 * Returns the first other gravity-ignoring unit whose bounds contain the actor's position, or
	 * null; it allocates its own Rect, leaving the shared scratch rectangles untouched.
	 */
	public final Actor3 findOverlap(Actor3 actor) {
		Rect bounds = new Rect();
		int count = this.itemsByName.size();

		for (int i = 0; i < count; ++i) {
			Unit unit;
			if ((unit = this.items[i]) != actor && unit.type.ignoresGravity) {
				unit.getBounds(bounds);
				bounds.offset(unit.posX, unit.posY);
				if (bounds.contains(actor.posX, actor.posY)) {
					return unit;
				}
			}
		}

		return null;
	}

	// moves the last element into the removed slot
	private static boolean removeFromArray(Object[] array, int count, Object element) {
		// Prints a not-found message and returns false when the list is empty or the element is
		// absent; with one entry it clears slot 0 without comparing. Otherwise the last entry
		// fills the found slot: removing B from [A,B,C] leaves [A,C], removing A leaves [C,B].
		if (count == 0) {
			System.out.println(new StringBuffer("Không tìm được").append(element).append(", kiểm tra vấn đề").toString());
			return false;
		} else if (count == 1) {
			array[0] = null;
			return true;
		} else {
			int found = -1;

			for (int i = 0; i < count; ++i) {
				if (element == array[i]) {
					found = i;
					break;
				}
			}

			if (found < 0) {
				System.out.println(new StringBuffer("Không tìm được").append(element).append(", kiểm tra vấn đề").toString());
				return false;
			} else {
				if (found == count - 1) {
					array[found] = null;
				}

				array[found] = array[count - 1];
				array[count - 1] = null;
				return true;
			}
		}
	}

	/**
	 * Only a successful removal lowers tempCount.
	 */
	private void removeTemp(Arrow arrow) {
		if (removeFromArray(this.tempItems, this.tempCount, arrow) && this.tempCount > 0) {
			--this.tempCount;
		}

	}

	/**
	 * Runs only with a player and no active script; it tests the player's fillBounds box (and the
	 * mount's) against units, then the player's body against units and arrows, then hidden arrows
	 * against units.
	 */
	public final void relocateSelected() {
		Player2 player;
		if ((player = GameData.player) != null) {
			if (GameData.script == null || GameData.script.isFinished()) {
				int startX = player.posX;
				int startY = player.posY;
				this.positionCount = 0;
				this.positions = new int[5];
				// Only in state 0 or while mounted are the player's fillBounds box and the mount
				// animation's box tested against units.
				if (player.state == 0 || player.mountActive) {
					this.occupancy.clear();
					player.fillBounds(this.occupancy);
					this.secondMap.clear();
					if (player.mountActive) {
						player.mountAnim.fillBounds(this.secondMap);
					}

					boolean hasPrimary = !this.occupancy.isEmpty();
					boolean hasMount = !this.secondMap.isEmpty();
					if (hasPrimary || hasMount) {
						if (hasPrimary) {
							this.occupancy.offset(player.posX, player.posY);
						}

						if (hasMount) {
							this.secondMap.offset(player.posX, player.posY);
						}

						int count = this.itemsByName.size();
						Unit unit = null;

						for (int i = 0; i < count; ++i) {
							// During battle only engaged units count; removed or disabled units
							// never do.
							if ((unit = this.items[i]).passive && unit.enabled && !unit.removed && (!GameData.stage.battleActive || unit.engaged)) {
								unit.getBounds(this.scratchMap);
								this.scratchMap.offset(unit.posX, unit.posY);
								if (hasPrimary && this.occupancy.intersects(this.scratchMap)) {
									unit.engage(player, false);
									// Packs x above the y of the box centre: x 120, y 80, box
									// height 20 give 120<<16 | 70 = 7864390.
									this.positions[this.positionCount] = (unit.posX << 16 | (unit.posY - (this.scratchMap.height() >> 1)) & 65535);
									++this.positionCount;
									// Capped at the last slot, so from the fifth hit on slot 4 is
									// rewritten each time.
									if (this.positionCount >= this.positions.length) {
										this.positionCount = this.positions.length - 1;
									}
								}

								if (hasMount && this.secondMap.intersects(this.scratchMap)) {
									unit.engage(player, true);
									this.positions[this.positionCount] = (unit.posX << 16 | (unit.posY - (this.scratchMap.height() >> 1)) & 65535);
									++this.positionCount;
									if (this.positionCount >= this.positions.length) {
										this.positionCount = this.positions.length - 1;
									}
								}
							}
						}
					}

					if (this.positionCount != 0) {
						GameData.stage.setData(this.positions, this.positionCount + 1);
					}
				}

				Unit unit;
				// With a non-empty box and the player unmoved during this call, packedPos points
				// 30 pixels along the facing direction with the sign bit set; otherwise it holds
				// the start position without that bit.
				if (!this.occupancy.isEmpty() && startX == player.posX && startY == player.posY) {
					switch (player.direction) {
						case 0:
							this.packedPos = (player.posX << 16 | (player.posY - 30) & 65535);
							break;
						case 1:
							this.packedPos = (player.posX << 16 | (player.posY + 30) & 65535);
							break;
						case 2:
							this.packedPos = (player.posX - 30 << 16 | player.posY & 65535);
							break;
						case 3:
							this.packedPos = (player.posX + 30 << 16 | player.posY & 65535);
							break;
						default:
							break;
					}

					this.packedPos |= Integer.MIN_VALUE;
				} else if (!this.occupancy.isEmpty()) {
					this.packedPos = (startX << 16 | startY & 65535);
				}

				// getBounds puts the player's body box in occupancy, still actor-local until the
				// offset that follows.
				GameData.player.getBounds(this.occupancy);
				this.occupancy.offset(player.posX, player.posY);
				int count = this.itemsByName.size();

				for (int i = 0; i < count; ++i) {
					// Passive units whose fillBounds box is empty are skipped before the offset.
					if ((unit = this.items[i]).passive && unit.enabled) {
						unit.fillBounds(this.scratchMap);
						if (!this.scratchMap.isEmpty()) {
							this.scratchMap.offset(unit.posX, unit.posY);
							if (this.occupancy.intersects(this.scratchMap)) {
								GameData.player.takeMonsterHit(unit);
							}
						}
					}
				}

				Arrow arrow;
				for (int i = 0; i < this.tempCount; ++i) {
					(arrow = this.tempItems[i]).fillBounds(this.scratchMap);
					this.scratchMap.offset(arrow.posX, arrow.posY);
					// A visible arrow can hit only the player; a hidden one is tested against
					// enabled passive units, only engaged ones during battle, and each overlapped
					// unit gets onHit.
					if (arrow.info.visible) {
						if (this.scratchMap.intersects(this.occupancy)) {
							GameData.player.takeHit(arrow);
						}
					} else {
						int itemCount = this.itemsByName.size();

						for (int j = 0; j < itemCount; ++j) {
							if ((unit = this.items[j]).passive && unit.enabled && (!GameData.stage.battleActive || unit.engaged)) {
								unit.getBounds(this.secondMap);
								this.secondMap.offset(unit.posX, unit.posY);
								if (this.scratchMap.intersects(this.secondMap)) {
									unit.onHit(arrow);
								}
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Takes the first enabled non-passive unit in front of the player and starts its first script;
	 * if that unit has no script the search stops with null rather than trying other units.
	 */
	public final ScriptPlayer findNeighbor() {
		int count = this.itemsByName.size();
		Player2 player;
		int direction = (player = GameData.player).direction;
		int playerX = player.posX;
		int playerY = player.posY;

		for (int i = 0; i < count; ++i) {
			Unit unit;
			if (!(unit = this.items[i]).passive && unit.enabled) {
				int dx = unit.posX - playerX;
				int dy = unit.posY - playerY;
				// the unit must be within 16 pixels in front of the player
				if (direction == 0 && dx >= -16 && dx < 16 && dy >= -16 && dy <= 0
						|| direction == 1 && dx >= -16 && dx < 16 && dy <= 16 && dy >= 0
						|| direction == 2 && dy >= -16 && dy < 16 && dx >= -16 && dx <= 0
						|| direction == 3 && dy >= -16 && dy < 16 && dx <= 16 && dx >= 0) {
					ScriptPlayer script;
					if ((script = unit.getItem(0)) == null) {
						return null;
					}

					script.reset();
					player.state = 2;
					player.reset();
					GameData.stage.cursor = unit;
					// Saves the unit's facing before it is turned toward the player.
					GameData.stage.loadIndex = unit.direction;
					// Directions 0 and 2 become 1 and 3, while 1 and 3 become 0 and 2.
					if (direction != 0 && direction != 2) {
						unit.direction = player.direction - 1;
					} else {
						unit.direction = player.direction + 1;
					}

					unit.notifyMoved();
					return script;
				}
			}
		}

		return null;
	}

	/**
	 * Looks for a hidden enabled text with an image whose bounds meet a 15 by 10 box around the
	 * player; the player is stopped in state 2 when one is returned.
	 */
	public final Actor2 findFreeText() {
		Player2 player;
		if ((player = GameData.player) == null) {
			return null;
		} else {
			int direction = player.direction;
			int playerX = player.posX;
			int playerY = player.posY;
			this.scratchMap.set(playerX - 5, playerY - 5, playerX + 10, playerY + 5);

			for (int i = 0; i < this.textCount; ++i) {
				Actor2 text;
				if (!(text = this.texts[i]).isVisible() && text.enabled && text.currentImage() != null) {
					text.getBounds(this.occupancy);
					if (!this.occupancy.isEmpty()) {
						this.occupancy.offset(text.posX, text.posY);
						if (this.occupancy.intersects(this.scratchMap)) {
							// A text on the side these tests select (for direction 0, posY larger
							// than the player's) is taken only if it overlaps the box by more than
							// its full height and width; bounds spanning y 0 to 100 over a box at
							// y 20 to 30 overlap by 80, passing the height test.
							if ((direction != 0 || text.posY > playerY) && (direction != 1 || text.posY < playerY) && (direction != 2 || text.posX > playerX) && (direction != 3 || text.posX < playerX)) {
								Rect bounds = this.occupancy;
								Rect area = this.scratchMap;
								int overlapY = !bounds.intersects(area) ? 0
										: bounds.top < area.top ? bounds.bottom - area.top : area.bottom - bounds.top;
								if (overlapY <= this.scratchMap.height()) {
									continue;
								}

								int overlapX = !bounds.intersects(area) ? 0
										: bounds.left < area.left ? bounds.right - area.left : area.right - bounds.left;
								if (overlapX <= this.scratchMap.right - this.scratchMap.left) {
									continue;
								}
							}

							player.state = 2;
							player.reset();
							return text;
						}
					}
				}
			}

			return null;
		}
	}

	/**
	 * Despawns every live unit without removing it from the lists.
	 */
	public final void stopItems() {
		int count = this.itemsByName.size();

		for (int i = 0; i < count; ++i) {
			this.items[i].despawn();
		}

	}

	public final void stopTimed() {
		for (int i = 0; i < this.timedCount; ++i) {
			this.timedItems[i].despawn();
		}

	}

	public final void stopTexts() {
		for (int i = 0; i < this.textCount; ++i) {
			this.texts[i].despawn();
		}

	}

	/**
	 * Despawns only visible arrows; the list itself is left as is.
	 */
	public final void finishTemps() {
		Engine.getInstance();

		for (int i = 0; i < this.tempCount; ++i) {
			Arrow arrow;
			if ((arrow = this.tempItems[i]).info.visible) {
				arrow.despawn();
			}
		}

	}

	/**
	 * Returns every timed unit, whatever its timestamp, to the live lists, empties the timed list
	 * and ends the suspension.
	 */
	public final void clearTimed() {
		this.suspended = false;

		for (int i = 0; i < this.timedCount; ++i) {
			Unit unit;
			(unit = this.timedItems[i]).respawn();
			this.addItem(unit);
			this.timedItems[i] = null;
		}

		this.timedCount = 0;
	}

	/**
	 * Moves every passive unit into the timed list with no expiry and empties the arrows;
	 * clearTimed undoes the unit part.
	 */
	public final void suspendAll() {
		this.suspended = true;
		int count = this.itemsByName.size();

		Unit unit;
		for (int i = 0; i < count; ++i) {
			if ((unit = this.items[i]).passive) {
				unit.detach();
				this.addUntimed(unit);
				this.removeItem(unit);
				// Re-read after each removal, since the last unit now sits in slot i.
				count = this.itemsByName.size();
				--i;
			}
		}

		// Always removes slot 0 until none are left.
		while (this.tempCount > 0) {
			Arrow arrow = this.tempItems[0];
			GameData.currentMenu.remove(arrow);
			this.removeTemp(arrow);
		}

	}

	/**
	 * Layout: flag, short unit total, live then timed units, short text total, per text its fields
	 * and two script names, then a closing short 0. Timed units are written like live ones, so
	 * they come back live on load; x and y go out as shorts, keeping their low 16 bits.
	 */
	public final void saveState(DataOutputStream out) throws IOException {
		out.writeBoolean(savedFlag);
		out.writeShort(this.itemsByName.size() + this.timedCount);
		int count = this.itemsByName.size();

		int i;
		for (i = 0; i < count; ++i) {
			this.items[i].writeState(out);
		}

		for (i = 0; i < this.timedCount; ++i) {
			Unit unit;
			(unit = this.timedItems[i]).engaged = false;
			unit.writeState(out);
		}

		out.writeShort(this.textCount);

		for (i = 0; i < this.textCount; ++i) {
			Actor2 text;
			out.writeShort((text = this.texts[i]).sourceData.id);
			out.writeByte(text.layer);
			out.writeShort(text.posX);
			out.writeShort(text.posY);
			out.writeBoolean(text.enabled);
			out.writeByte(text.state);
			out.writeUTF(text.tag);
			writeBlock(out, text.normalImage);
			writeBlock(out, text.altImage);
		}

		out.writeShort(0);
	}

	/**
	 * Reads fields in exactly the order saveState writes them, appending to the current lists
	 * without clearing them first.
	 */
	public final void loadState(DataInputStream in) throws IOException {
		in.readBoolean();
		savedFlag = false;
		short unitCount = in.readShort();

		for (int i = 0; i < unitCount; ++i) {
			Unit unit;
			(unit = new Unit()).readState(in);
			this.addItem(unit);
			// Enabled units go to one menu by type: swimmers to the current menu, gravity-ignoring
			// ones to the next, the rest to the previous.
			if (unit.enabled) {
				if (unit.type.canSwim) {
					GameData.currentMenu.add(unit);
				} else if (unit.type.ignoresGravity) {
					GameData.nextMenu.add(unit);
				} else {
					GameData.previousMenu.add(unit);
				}
			}
		}

		short textTotal = in.readShort();
		Engine engine = Engine.getInstance();

		for (int i = 0; i < textTotal; ++i) {
			short sourceId = in.readShort();
			byte layer = in.readByte();
			short x = in.readShort();
			short y = in.readShort();
			boolean enabled = in.readBoolean();
			byte state = in.readByte();
			String name = in.readUTF();
			Actor2 text;
			(text = new Actor2(name, x, y)).sourceData = loadOther(sourceId);
			engine.loadActor(text.sourceData.headerValue, text);
			text.enabled = enabled;
			text.state = state;
			text.layer = layer;
			text.prepare();
			this.addText(text);
			if (enabled) {
				GameData.previousMenu.add(text);
			}

			// The script names come last in each record, after the text is already listed.
			text.normalImage = readBlock(in);
			text.altImage = readBlock(in);
		}

		// Consumes the closing short written by saveState.
		in.readShort();
	}

	// an empty string stands for no script
	public static ScriptPlayer readBlock(DataInputStream in) throws IOException {
		String fileName;
		return (fileName = in.readUTF()) != null && fileName.length() != 0 ? new ScriptPlayer(fileName) : null;
	}

	/**
	 * Writes an empty name for null, which readBlock turns back into null.
	 */
	public static void writeBlock(DataOutputStream out, ScriptPlayer script) throws IOException {
		if (script == null) {
			out.writeUTF("");
		} else {
			out.writeUTF(script.fileName);
		}
	}
}
