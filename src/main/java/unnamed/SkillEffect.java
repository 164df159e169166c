/*
 * Reads an item template's binary payload as a list of effect ops and carries them out on the one
 * global player. Depending on the caller, the ops are applied once, applied as a lasting effect,
 * undone, summed into a stat array, or turned into label text. Each payload starts with a short op
 * count. Each entry then holds a short size (the 2-byte op type plus its arguments), a short type
 * and that type's arguments. Type 15 nests per-slot sub-blocks, and the instance's slot field
 * picks one of them. Public entry points rewind the single static reader with setData, so their
 * walks must not interleave; instances also carry a 0–500 energy pool and persist through
 * save/load.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SkillEffect {

    /**
     * Supplies type, category, payload and title to every method here. The no-arg constructor
     * leaves it null until load sets it, so any payload walk before that throws
     * NullPointerException.
     */
    public ShopItem template;

    /**
     * Chooses which sub-block an op 15 entry reads. A value at or above that entry's block count
     * is clamped down to the count, and the default 1 selects the first block.
     */
    public short slot = 1;

    private int tag;

    /**
     * Optional bytes persisted by save and load behind a boolean flag and a short length. When it
     * is null, only a false flag is written.
     */
    private byte[] extraData;

    /**
     * Persisted as a four-byte int by save and load.
     */
    public int value = 1;

    /**
     * Every public walk calls setData on this one reader, which resets its position. A walk
     * started while another is still reading it would corrupt the first. Private helpers take the
     * reader as a parameter and continue from wherever it stands.
     */
    private static ByteReader reader;

    /**
     * Built once by the static initializer, with a null template and default slot, value and
     * energy.
     */
    public static SkillEffect shared;
    /**
     * Starts at 500. consumeEnergy drains it 15 at a time. restoreEnergy and op 23 raise it,
     * capped at 500. tickEffects checks it for template type 120, and save writes it as a short.
     */
    public int energy = 500;
    /**
     * When set, consumeEnergy reports success without touching energy.
     */
    public static boolean bypassEnergy;
    public static boolean forceEffect;
    public static int tickCount;
    public static int maxIndex;
    public static int sceneId;
    public static int seedCounter;
    public static int roundIndex;
    /**
     * tickEffects adds these and tickRemove subtracts them. hitBonus goes to baseAtk, speedBonus
     * to baseDef, armorBonus to atkBonus (clamped 0–100) and spiritBonus to critBonus (clamped
     * 0–100).
     */
    public int hitBonus, speedBonus, armorBonus, spiritBonus;

    /**
     * Resolves the template through GameData.getItem and stores whatever comes back, with no null
     * check.
     */
    public SkillEffect(short id) {
        template = GameData.getItem(id);
    }

    public SkillEffect(ShopItem tpl) {
        template = tpl;
    }

    /**
     * Leaves template null; load must run before any method that reads the payload.
     */
    public SkillEffect() {
    }

    /**
     * Deducts 15 and fails if that would go below zero, clamping to 0. With energy 15 the result
     * is 0 and true; with 10 it becomes -5, is clamped to 0, and returns false, so a failed call
     * still empties the pool.
     */
    public final boolean consumeEnergy() {
        if (bypassEnergy) return true;
        energy -= 15;
        if (energy < 0) {
            energy = 0;
            return false;
        }
        return true;
    }

    /**
     * Caps at 500 but sets no floor. With 490 and amount 30 the total of 520 is clamped to 500,
     * while a negative amount can leave energy below zero.
     */
    private void restoreEnergy(int amount) {
        energy += amount;
        if (energy >= 500) energy = 500;
    }

    /**
     * Returns the same id that save writes first and that load passes back to GameData.getItem.
     */
    public final short getTemplateId() {
        return template.type;
    }

    /**
     * Returns the category that isPositiveType and the category 3 check in tickEffects test.
     */
    public final int getTemplateType() {
        return template.category;
    }

    /**
     * One-shot use of the template: each op changes the player directly and nothing records how to
     * reverse it. The per-entry size short is read and dropped, so each case must read exactly its
     * own arguments to keep the next entry aligned.
     */
    public final void runOps() {
        Player2 ps = GameData.player;
        // Takes snapshots before any op runs, so the stage calls after recalcStats can receive old
        // and new values.
        int oldHp = ps.extra;
        int oldMp = ps.maxMp;
        reader.setData(template.payload);
        short count = reader.readShort();
        for (int i = 0; i < count; i++) {
            // Discards the entry size; the switch below reads the op type.
            reader.readShort();
            switch (reader.readShort()) {
                case 0:
                    GameData.player.addHp(reader.readInt());
                    break;
                case 1:
                    GameData.player.restoreHp();
                    break;
                case 2:
                    GameData.player.addMp(reader.readInt());
                    break;
                case 3:
                    GameData.player.restoreMp();
                    break;
                case 4:
                    GameData.player.maxHp += reader.readInt();
                    break;
                case 5:
                    GameData.player.maxStamina += reader.readInt();
                    break;
                case 6:
                    GameData.player.attackPower += reader.readInt();
                    break;
                case 7:
                    GameData.player.defenseBase += reader.readInt();
                    break;
                case 8:
                    GameData.player.strength += reader.readInt();
                    break;
                case 9:
                    GameData.player.agility += reader.readInt();
                    break;
                case 10:
                    GameData.player.vitality += reader.readInt();
                    // Vitality is capped at 100, so 95 plus 10 ends at 100.
                    if (GameData.player.vitality > 100)
                        GameData.player.vitality = 100;
                    break;
                case 11:
                    // Releases the player's status effect and then drops the buffEffect reference.
                    StatusEffect.release(GameData.player);
                    GameData.player.buffEffect = null;
                    break;
                case 14:
                    // The string argument is read and discarded only to keep the reader aligned.
                    reader.readString();
                    break;
                case 20:
                    // Adds extra to hp and maxMp to mp, using the values as they stand at this
                    // point in the op list.
                    GameData.player.addHp(GameData.player.extra);
                    GameData.player.addMp(GameData.player.maxMp);
                    break;
                case 26: {
                    int energyAmount = reader.readInt();
                    Player2 effPs = GameData.player;
                    // Energy grows only while equipped slot 3 holds something, capped at 100: 90
                    // plus 25 gives 100. The amount is read before the check, so the stream stays
                    // aligned even when the slot is empty.
                    if (effPs.equipped[3] != null) {
                        effPs.energy += energyAmount;
                        if (effPs.energy >= 100) {
                            effPs.energy = 100;
                        }
                    }
                    break;
                }
            }
        }
        // Runs after every op so the comparisons below see fully recalculated stats.
        ps.recalcStats();
        // Type 21 passes the old and new extra to setCursor, type 30 passes the old and new maxMp
        // to setPosition, and type 127 refills energy.
        if (template.type == 21) {
            GameData.stage.setCursor(oldHp, ps.extra);
        }
        if (template.type == 30) {
            GameData.stage.setPosition(oldMp, ps.maxMp);
        }
        if (template.type == 127) {
            ps.fillEnergy();
        }
    }

    /**
     * Handles only ops 3 and 23; any other type is neither acted on nor skipped. Op 3 sets mp
     * straight to maxMp. Op 23 adds its argument plus the player's critRate to efc, not to this
     * instance, capped at 500. For example, 20 plus critRate 5 onto 490 gives 515, which is
     * clamped to 500.
     */
    public final void applyInstant(SkillEffect efc) {
        reader.setData(template.payload);
        short count = reader.readShort();
        for (int i = 0; i < count; i++) {
            reader.readShort();
            switch (reader.readShort()) {
                case 3:
                    GameData.player.mp = GameData.player.maxMp;
                    break;
                case 23: {
                    GameScreen.debugMode = true;
                    int gain = reader.readInt() + GameData.player.critRate;
                    efc.energy += gain;
                    if (efc.energy >= 500) efc.energy = 500;
                    break;
                }
            }
        }
    }

    /**
     * Sets hpRegen to the argument rather than adding it; clearPassiveValue reads the same int
     * only to consume it before zeroing.
     */
    private static void setPassiveValue(ByteReader rd) {
        int val = rd.readInt();
        GameData.player.hpRegen = val;
    }

    private static void clearPassiveValue(ByteReader rd) {
        rd.readInt();
        GameData.player.hpRegen = 0;
    }

    /**
     * Same pattern as the hpRegen pair above, applied to mpRegen.
     */
    private static void setPassiveLevel(ByteReader rd) {
        int val = rd.readInt();
        GameData.player.mpRegen = val;
    }

    private static void clearPassiveLevel(ByteReader rd) {
        rd.readInt();
        GameData.player.mpRegen = 0;
    }

    /**
     * Replaces the last n images from the end backward. With 10 images and n = 2, indices 9 and 8
     * change, taking the first and second ids read.
     */
    private static void swapImages(ByteReader rd) {
        byte n = rd.readByte();
        Player2 ps = GameData.player;
        int last = ps.images.length - 1;
        ImageCache cache = ImageCache.getInstance();
        // The frame table entry for the player's current world code is updated alongside the
        // images, so both hold the same ids per index.
        FrameData frameData = (FrameData) Engine.getInstance().frameTable.get(
                ps.world.code);
        for (int i = 0; i < n; i++) {
            short newId = rd.readShort();
            // The old image is kept until the new one has been fetched and stored. Only then is it
            // unloaded.
            Image oldImg = ps.images[last - i];
            ps.images[last - i] = cache.getImage(newId);
            frameData.imageIds[last - i] = newId;
            cache.unloadImage(oldImg);
        }
    }

    /**
     * Uses the same op switch as runOps, but on a reader the caller has already positioned at the
     * first entry. It does not call recalcStats and makes no stage calls.
     */
    private void applyOps(ByteReader rd, int count) {
        int i = 0;
        while (i < count) {
            rd.readShort();
            switch (rd.readShort()) {
                case 0:
                    GameData.player.addHp(rd.readInt());
                    break;
                case 1:
                    GameData.player.restoreHp();
                    break;
                case 2:
                    GameData.player.addMp(rd.readInt());
                    break;
                case 3:
                    GameData.player.restoreMp();
                    break;
                case 4:
                    GameData.player.maxHp += rd.readInt();
                    break;
                case 5:
                    GameData.player.maxStamina += rd.readInt();
                    break;
                case 6:
                    GameData.player.attackPower += rd.readInt();
                    break;
                case 7:
                    GameData.player.defenseBase += rd.readInt();
                    break;
                case 8:
                    GameData.player.strength += rd.readInt();
                    break;
                case 9:
                    GameData.player.agility += rd.readInt();
                    break;
                case 10:
                    GameData.player.vitality += rd.readInt();
                    if (GameData.player.vitality > 100)
                        GameData.player.vitality = 100;
                    break;
                case 11:
                    StatusEffect.release(GameData.player);
                    GameData.player.buffEffect = null;
                    break;
                case 14:
                    rd.readString();
                    break;
                case 20:
                    GameData.player.addHp(GameData.player.extra);
                    GameData.player.addMp(GameData.player.maxMp);
                    break;
                case 26: {
                    int energyAmount = rd.readInt();
                    Player2 psb = GameData.player;
                    if (psb.equipped[3] != null) {
                        psb.energy += energyAmount;
                        if (psb.energy >= 100) {
                            psb.energy = 100;
                        }
                    }
                    break;
                }


            }
            i++;
        }
    }

    /**
     * Static form of applyInstant's loop on the caller's reader. Op 23 credits the given
     * instance's energy.
     */
    private static void applyInstantOps(SkillEffect self, ByteReader rd, int count) {
        for (int i = 0; i < count; i++) {
            rd.readShort();
            int op = rd.readShort();
            switch (op) {
                case 3: {
                    GameData.player.mp = GameData.player.maxMp;
                    break;
                }

                case 23: {
                    GameScreen.debugMode = true;
                    int delta = rd.readInt() + GameData.player.critRate;
                    self.energy += delta;
                    if (self.energy >= 500) {
                        self.energy = 500;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Temporarily swaps slot so that op 15 blocks resolve for the requested slot, and puts the
     * original value back before returning. This gives per-slot totals, such as a preview of
     * another slot, without changing this instance.
     */
    public final int[] computeStats(int slot) {
        short saved = this.slot;
        this.slot = (short) slot;
        // Index mapping set by accumulateStatAt: op 6 goes to 0, 7 to 1, 4 to 2, 5 to 3, 9 to 4, 8
        // to 5 and 10 to 6.
        int[] bonuses = new int[7];
        reader.setData(this.template.payload);
        int count = reader.readShort();
        int i = 0;
        while (i < count) {
            int size = reader.readShort();
            this.accumulateStatAt(reader, bonuses, size);
            i++;
        }
        this.slot = saved;
        return bonuses;
    }

    /**
     * Same walk as computeStats but with the current slot, adding onto whatever the caller's array
     * already holds.
     */
    private void accumulateStats(int[] acc) {
        reader.setData(template.payload);
        int count = reader.readShort();
        int i = 0;
        while (i < count) {
            int size = reader.readShort();
            accumulateStatAt(reader, acc, size);
            i++;
        }
    }

    /**
     * Continues on a caller-positioned reader for count entries, adding into acc.
     */
    private void accumulateStatsN(ByteReader rd, int count, int[] acc) {
        int i = 0;
        while (i < count) {
            int size = rd.readShort();
            accumulateStatAt(rd, acc, size);
            i++;
        }
    }

    /**
     * sz is the full entry size, including the 2-byte type that the switch reads first. Types
     * other than those listed are passed over with skip(sz - 2); an op 12 entry of size 10 skips
     * its 8 argument bytes.
     */
    private void accumulateStatAt(ByteReader rd, int[] acc, int sz) {
        switch (rd.readShort()) {
            case 4:
                int amt3 = rd.readInt();
                acc[2] += amt3;
                return;
            case 5:
                int amt4 = rd.readInt();
                acc[3] += amt4;
                return;
            case 6:
                int amt0 = rd.readInt();
                acc[0] += amt0;
                return;
            case 7:
                int amt1 = rd.readInt();
                acc[1] += amt1;
                return;
            case 8:
                int amt5 = rd.readInt();
                acc[5] += amt5;
                return;
            case 9:
                int amt6 = rd.readInt();
                acc[4] += amt6;
                return;
            case 10:
                int amt7 = rd.readInt();
                acc[6] += amt7;
                return;
            // Nested block: a count byte, then length-prefixed slot blocks, of which only the one
            // chosen by slot is summed.
            case 15:
                ByteReader br = rd;
                short tplSlot = this.slot;
                int skipped = br.readByte();
                // Clamps the slot to the block count; slot 5 with 3 blocks reads block 3.
                if (tplSlot >= skipped) {
                    tplSlot = (short) skipped;
                }
                int i = 1;
                // Skips each block before the chosen one using its leading short length.
                while (i < tplSlot) {
                    int step = br.readShort();
                    br.skip(step);
                    i++;
                }
                // Four header fields of the chosen block are read and ignored. Its op count byte
                // follows.
                br.readShort();
                br.readByte();
                br.readShort();
                br.readByte();
                int opCount = br.readByte();
                new StringBuffer();
                int j = 0;
                while (j < opCount) {
                    int size = br.readShort();
                    // Recurses with the same accumulator, so a type 15 inside a block selects
                    // again using this.slot.
                    this.accumulateStatAt(br, acc, size);
                    j++;
                }
                // Skips further length-prefixed blocks while the index, starting one past the
                // chosen slot, stays below the count byte.
                int k = tplSlot + 1;
                while (k < skipped) {
                    int step3 = br.readShort();
                    br.skip(step3);
                    k++;
                }
                return;

            default:
                rd.skip(sz - 2);
                return;
        }
    }

    /**
     * Applies every op through applyEffectOp, which throws RuntimeException for any type outside
     * its list. A template whose payload holds one-shot ops such as 0 or 20 cannot go through
     * here. The four bonus fields are added afterwards.
     */
    public final void tickEffects() {
        reader.setData(template.payload);
        int count = reader.readShort();
        int i = 0;
        while (i < count) {
            reader.readShort();
            applyEffectOp(reader);
            i++;
        }
        Player2 ps = GameData.player;
        ps.baseAtk += hitBonus;
        ps.baseDef += speedBonus;
        ps.atkBonus += armorBonus;
        // Both clamps bound the result at 100, so atkBonus 95 plus 10 becomes 100. Removal then
        // subtracts the full 10 and leaves 90.
        if (ps.atkBonus > 100) ps.atkBonus = 100;
        ps.critBonus += spiritBonus;
        if (ps.critBonus > 100) ps.critBonus = 100;
        // For type 120, damageReduce is set to 30 and mountActive turned on only while both the
        // player's mp and this energy are positive. Each call re-evaluates this, switching it off
        // otherwise.
        if (template.type == 120) {
            if (ps.mp > 0 && energy > 0) {
                GameData.player.damageReduce = 30;
                ps.mountActive = true;
            } else {
                GameData.player.damageReduce = 0;
                ps.mountActive = false;
            }
        }
        // Category 3 also shows the stage's side indicator on each call.
        if (template.category == 3)
            GameData.stage.showSideIndicator();
    }

    /**
     * Tests this template's category with isBuffType.
     */
    public final boolean isPositiveType() {
        return isBuffType(template.category);
    }

    /**
     * True for categories 0, 7, 8 and 9.
     */
    public static boolean isBuffType(int cat) {
        if (cat == 0 || cat == 8 ||
                cat == 9 || cat == 7) return true;
        return false;
    }

    /**
     * True for template types 21, 30, 32 and 33.
     */
    public static boolean isSpecialType(short type) {
        if (type == 21 || type == 30 || type == 32 || type == 33)
            return true;
        return false;
    }

    /**
     * True for template types 17, 18, 19, 20 and 127.
     */
    public static boolean isControlType(short type) {
        if (type == 17 || type == 19 || type == 18 ||
                type == 20 || type == 127) return true;
        return false;
    }

    /**
     * Like isBuffType but without category 7.
     */
    private static boolean isSelfType(int cat) {
        if (cat == 0 || cat == 8 || cat == 9) return true;
        return false;
    }

    /**
     * True for categories 0, 8 and 9, except template type 127.
     */
    public final boolean isActive() {
        byte cat = template.category;
        if ((cat == 0 || cat == 8 || cat == 9) &&
                template.type != 127) {
            return true;
        }
        return false;
    }

    /**
     * Finds the first top-level op 15 and compares slot with its block count. Slot 1 with 3 blocks
     * gives true; slot 3 with 3 blocks gives false. Without an op 15 the result is false.
     */
    public final boolean hasStackLimit() {
        reader.setData(template.payload);
        int n = reader.readShort();
        for (int i = 0; i < n; i++) {
            int sz = reader.readShort();
            if (reader.readShort() == 15) {
                if (slot >= reader.readByte()) {
                    return false;
                }
                return true;
            }
            // Skips the non-15 entry's arguments; the type short has already been read.
            reader.skip(sz - 2);
        }
        return false;
    }

    /**
     * Positioned-reader version of tickEffects' loop, without the bonus fields.
     */
    private void applyEffects(ByteReader rd, int count) {
        for (int i = 0; i < count; i++) {
            rd.readShort();
            applyEffectOp(rd);
        }
    }

    /**
     * Reverses tickEffects: each op goes through undoEffectOp and the four bonus fields are
     * subtracted. atkBonus and critBonus stop at 0, so 5 minus 10 gives 0.
     */
    public final void tickRemove() {
        reader.setData(template.payload);
        int count = reader.readShort();
        int i = 0;
        while (i < count) {
            reader.readShort();
            undoEffectOp(reader);
            i++;
        }
        Player2 ps = GameData.player;
        ps.baseAtk -= hitBonus;
        ps.baseDef -= speedBonus;
        ps.atkBonus -= armorBonus;
        if (ps.atkBonus < 0) ps.atkBonus = 0;
        ps.critBonus -= spiritBonus;
        if (ps.critBonus < 0) ps.critBonus = 0;
        // Type 120 is switched off here regardless of mp or energy.
        if (template.type == 120) {
            ps.mountActive = false;
            GameData.player.damageReduce = 0;
        }
    }

    /**
     * Positioned-reader version of tickRemove's loop, without the bonus fields.
     */
    private void undoEffects(ByteReader rd, int count) {
        for (int i = 0; i < count; i++) {
            rd.readShort();
            undoEffectOp(rd);
        }
    }

    /**
     * Builds the whole payload's label text, joining op descriptions with single spaces.
     */
    public final String describe() {
        reader.setData(this.template.payload);
        StringBuffer sb = new StringBuffer();
        int count = reader.readShort();
        appendDescriptions(reader, count, sb);
        return sb.toString();
    }

    /**
     * A null description (op 19) adds nothing. A space follows a description only when it is
     * non-empty and not from the last entry.
     */
    private void appendDescriptions(ByteReader rd, int count, StringBuffer sb) {
        String desc;
        int last = count - 1;
        for (int i = 0; i < count; i++) {
            int size = rd.readShort();
            if ((desc = describeOp(rd, size)) != null) {
                sb.append(desc);
                if (desc.length() > 0 && i != last) {
                    sb.append(" ");
                }
            }
        }
    }

    /**
     * Layout: short template id, short slot, int value, boolean flag, then a short length and the
     * bytes if extraData is present, and finally energy as a short. load reads exactly this order.
     */
    public final void save(DataOutputStream dos) throws IOException {
        dos.writeShort(this.template.type);
        dos.writeShort(this.slot);
        dos.writeInt(this.value);
        if (this.extraData != null) {
            dos.writeBoolean(true);
            // The length goes out as a short, so extraData must fit in a signed short for load to
            // rebuild it.
            dos.writeShort(this.extraData.length);
            dos.write(this.extraData);
        } else {
            dos.writeBoolean(false);
        }

        // Energy is written as a short, which holds the 0–500 range.
        dos.writeShort(energy);
    }

    /**
     * Reads save's layout in the same order and resolves the template by id. extraData keeps its
     * previous value when the flag is false.
     */
    public final void load(DataInputStream dis) throws IOException {
        short templateId = dis.readShort();
        this.template = GameData.getItem(templateId);
        this.slot = dis.readShort();
        this.value = dis.readInt();
        boolean hasExtra = dis.readBoolean();
        if (hasExtra) {
            short len = dis.readShort();
            // Allocates exactly len bytes, and readFully fills them or throws EOFException.
            this.extraData = new byte[len];
            dis.readFully(this.extraData);
        }
        this.energy = dis.readShort();
    }

    /**
     * Same as load, for a caller that has already read the template id from the stream.
     */
    private void loadWithId(DataInputStream dis, short templateId) throws IOException {
        this.template = GameData.getItem(templateId);
        this.slot = dis.readShort();
        this.value = dis.readInt();
        boolean hasExtra = dis.readBoolean();
        if (hasExtra) {
            short len = dis.readShort();
            this.extraData = new byte[len];
            dis.readFully(this.extraData);
        }
        this.energy = dis.readShort();
    }

    /**
     * Returns the label text for one entry. size is used only by op 19, which skips its arguments
     * and returns null. Ops 14, 22, 24 and 25 consume their arguments and yield an empty string.
     */
    private String describeOp(ByteReader rd, int size) {
        switch (rd.readShort()) {
            case 0:
                int val0 = rd.readInt();
                return new StringBuffer("Bổ sung tánh mạng:").append(val0).toString();
            case 1:
                return "Đầy tánh mạng";
            case 2:
                int val2 = rd.readInt();
                return new StringBuffer("Bổ sung nội lực").append(val2).toString();
            case 3:
                return "Đầy nội lực";
            case 4:
                int val4 = rd.readInt();
                return new StringBuffer("Tăng tánh mạng max").append(val4).toString();
            case 5:
                int val5 = rd.readInt();
                return new StringBuffer("Tăng nội lực max").append(val5).toString();
            case 6:
                int val6 = rd.readInt();
                return new StringBuffer("Lực công kích").append(val6).toString();
            case 7:
                int val7 = rd.readInt();
                return new StringBuffer("Lực phòng ngự").append(val7).toString();
            case 8:
                int v8 = rd.readInt();
                return new StringBuffer("Tăng Tỉ lệ Bạo kích").append(v8).toString();
            case 9:
                int v9 = rd.readInt();
                return new StringBuffer("Tăng Tỉ lệ trúng mục tiêu").append(v9).toString();
            case 10:
                int v10 = rd.readInt();
                return new StringBuffer("Tăng Tỉ lệ né tránh").append(v10).toString();
            case 11:
                return "Xóa bỏ trạng thái bất lương";
            case 12:
                // Op 12 decodes a StatusEffect from the stream just to read its percent and type.
                // Types 1 to 3 each append their own suffix, and other types get none.
                StatusEffect eff = new StatusEffect();
                eff.readFrom(rd);
                StringBuffer sb = new StringBuffer();
                sb.append("Phần trăm").append(eff.percent).append("Tỷ lệ");
                if (eff.type == 1) sb.append("Thiêu cháy địch nhân");
                if (eff.type == 2) sb.append("Giảm tốc độ địch nhân");
                if (eff.type == 3) sb.append("Định thân địch nhân");
                return sb.toString();
            case 13:
                int v13 = rd.readInt();
                return new StringBuffer("Tăng tốc độ").append(v13).toString();
            case 14:
                rd.readString();
                break;


            case 19:
                rd.skip(size - 2);
                return null;
            case 20:
                return "Hồi sinh";
            case 23:
                int v23 = rd.readInt();
                return new StringBuffer("Tăng Linh lực").append(v23).toString();
            case 26:
                int v26 = rd.readInt();
                return new StringBuffer("Tăng Thần lực").append(v26).toString();
            case 22:
            case 24:
            case 25:
                rd.readInt();
                break;
            case 15:
                // Describes only the ops of the block the current slot selects.
                return processOps(rd, 2);
        }
        return "";
    }

    /**
     * Same labels as describeOp, for a caller that has already read the op type and passes it in.
     */
    private String describeOpAt(ByteReader rd, int opType, int size) {
        switch (opType) {
            case 0:
                int v0 = rd.readInt();
                return new StringBuffer("Bổ sung tánh mạng:").append(v0).toString();
            case 1:
                return "Đầy tánh mạng";
            case 2:
                int v2 = rd.readInt();
                return new StringBuffer("Bổ sung nội lực").append(v2).toString();
            case 3:
                return "Đầy nội lực";
            case 4:
                int v4 = rd.readInt();
                return new StringBuffer("Tăng tánh mạng max").append(v4).toString();
            case 5:
                int v5 = rd.readInt();
                return new StringBuffer("Tăng nội lực max").append(v5).toString();
            case 6:
                int v6 = rd.readInt();
                return new StringBuffer("Lực công kích").append(v6).toString();
            case 7:
                int v7 = rd.readInt();
                return new StringBuffer("Lực phòng ngự").append(v7).toString();
            case 8:
                int v8 = rd.readInt();
                return new StringBuffer("Tăng Tỉ lệ Bạo kích").append(v8).toString();
            case 9:
                int v9 = rd.readInt();
                return new StringBuffer("Tăng Tỉ lệ trúng mục tiêu").append(v9).toString();
            case 10:
                int v10 = rd.readInt();
                return new StringBuffer("Tăng Tỉ lệ né tránh").append(v10).toString();
            case 11:
                return "Xóa bỏ trạng thái bất lương";
            case 12:
                StatusEffect eff = new StatusEffect();
                eff.readFrom(rd);
                StringBuffer sb = new StringBuffer();
                sb.append("Phần trăm").append(eff.percent).append("Tỷ lệ");
                if (eff.type == 1) sb.append("Thiêu cháy địch nhân");
                if (eff.type == 2) sb.append("Giảm tốc độ địch nhân");
                if (eff.type == 3) sb.append("Định thân địch nhân");
                return sb.toString();
            case 13:
                int v13 = rd.readInt();
                return new StringBuffer("Tăng tốc độ").append(v13).toString();
            case 14:
                rd.readString();
                return "";
            case 15:
                // Recurses into the slot-selected block just as describeOp does.
                return processOps(rd, 2);
            case 19:
                rd.skip(size - 2);
                return null;
            case 20:
                return "Hồi sinh";
            case 23:
                int v23 = rd.readInt();
                return new StringBuffer("Tăng Linh lực").append(v23).toString();
            case 26:
                int v26 = rd.readInt();
                return new StringBuffer("Tăng Thần lực").append(v26).toString();
        }
        return "";
    }

    /**
     * These single-op helpers each read the same argument bytes as the matching case in the
     * switches above, so they leave the reader at the same position.
     */
    private static void applyHpGain(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.addHp(v);
    }

    private static String describeHeal(ByteReader rd) {
        int v = rd.readInt();
        return new StringBuffer("Bổ sung tánh mạng:").append(v).toString();
    }

    private static void applyMpGain(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.addMp(v);
    }

    private static String describeInner(ByteReader rd) {
        int v = rd.readInt();
        return new StringBuffer("Bổ sung nội lực").append(v).toString();
    }

    private static void applyFullHp() {
        GameData.player.restoreHp();
    }

    private static String describeHpFull() {
        return "Đầy tánh mạng";
    }

    private static void applyFullMp() {
        GameData.player.restoreMp();
    }

    private static String describeInnerFull() {
        return "Đầy nội lực";
    }

    /**
     * The add and subtract pair for baseHp mirror applyEffectOp and undoEffectOp for op 4.
     */
    private static void addBaseHp(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.baseHp += v;
    }

    private static void subtractBaseHp(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.baseHp -= v;
    }

    private static void addMaxHp(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.maxHp += v;
    }

    private static String describeMaxHp(ByteReader rd) {
        int v = rd.readInt();
        return new StringBuffer("Tăng tánh mạng max").append(v).toString();
    }

    private static void addStat2(ByteReader rd, int[] acc) {
        int v = rd.readInt();
        acc[2] += v;
    }

    private static void addBaseMp(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.baseMp += v;
    }

    private static void subtractBaseMp(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.baseMp -= v;
    }

    private static void addMaxStamina(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.maxStamina += v;
    }

    private static String describeMaxInner(ByteReader rd) {
        int v = rd.readInt();
        return new StringBuffer("Tăng nội lực max").append(v).toString();
    }

    private static void addStat3(ByteReader rd, int[] acc) {
        int v = rd.readInt();
        acc[3] += v;
    }

    /**
     * baseAtk pair, matching op 6 in the lasting-effect switches.
     */
    private static void addBonusAttack(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.baseAtk += v;
    }

    private static void subtractBonusAttack(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.baseAtk -= v;
    }

    private static void addAttackPower(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.attackPower += v;
    }

    private static String describeAttack(ByteReader rd) {
        int v = rd.readInt();
        return new StringBuffer("Lực công kích").append(v).toString();
    }

    private static void addStat0(ByteReader rd, int[] acc) {
        int v = rd.readInt();
        acc[0] += v;
    }

    private static void addBonusDefense(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.baseDef += v;
    }

    private static void subtractBonusDefense(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.baseDef -= v;
    }

    private static void addDefenseBase(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.defenseBase += v;
    }

    private static String describeSpirit(ByteReader rd) {
        int v = rd.readInt();
        return new StringBuffer("Lực phòng ngự").append(v).toString();
    }

    private static void addStat1(ByteReader rd, int[] acc) {
        int v = rd.readInt();
        acc[1] += v;
    }

    /**
     * Adjusts atkBonus with no clamp, unlike the bonus fields in tickEffects.
     */
    private static void addBonusCrit(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.atkBonus += v;
    }

    private static void subtractBonusCrit(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.atkBonus -= v;
    }

    private static void addStrength(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.strength += v;
    }

    private static String describeCrit(ByteReader rd) {
        int v = rd.readInt();
        return new StringBuffer("Tăng Tỉ lệ Bạo kích").append(v).toString();
    }

    private static void addStat5(ByteReader rd, int[] acc) {
        int v = rd.readInt();
        acc[5] += v;
    }

    /**
     * Adjusts the player's speedBonus, matching op 9 in the lasting-effect switches.
     */
    private static void addBonusHit(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.speedBonus += v;
    }

    private static void subtractBonusHit(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.speedBonus -= v;
    }

    private static void addAgility(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.agility += v;
    }

    private static String describeTarget(ByteReader rd) {
        int v = rd.readInt();
        return new StringBuffer("Tăng Tỉ lệ trúng mục tiêu").append(v).toString();
    }

    private static void addStat4(ByteReader rd, int[] acc) {
        int v = rd.readInt();
        acc[4] += v;
    }

    /**
     * critBonus pair for op 10, also unclamped.
     */
    private static void addBonusDodge(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.critBonus += v;
    }

    private static void subtractBonusDodge(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.critBonus -= v;
    }


    /**
     * Same rule as op 26: energy is added only while equipped slot 3 is occupied, capped at 100.
     */
    private static void addEnergy(ByteReader rd) {
        int v = rd.readInt();
        Player2 ps = GameData.player;
        if (ps.equipped[3] != null) {
            ps.energy += v;
            if (ps.energy >= 100) {
                ps.energy = 100;
            }
        }
    }

    private static String describeSpiritGain(ByteReader rd) {
        int val = rd.readInt();
        return new StringBuffer("Tăng Thần lực").append(val).toString();
    }

    private static String describeLinh(ByteReader rd) {
        int val = rd.readInt();
        return new StringBuffer("Tăng Linh lực").append(val).toString();
    }

    /**
     * Vitality is capped at 100, as in op 10 of runOps.
     */
    private static void addVitality(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.vitality += v;
        if (GameData.player.vitality > 100)
            GameData.player.vitality = 100;
    }

    private static String describeAvoid(ByteReader rd) {
        int v = rd.readInt();
        return new StringBuffer("Tăng Tỉ lệ né tránh").append(v).toString();
    }

    private static void addStat6(ByteReader rd, int[] acc) {
        int v = rd.readInt();
        acc[6] += v;
    }

    /**
     * Passes the argument plus equipRegen to skills[1].onEnter and notifies the world, but raises
     * evasionBase by the argument alone.
     */
    private static void applyShieldGain(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.skills[1].onEnter(v + GameData.player.equipRegen);
        GameData.player.notifyWorld();
        GameData.player.evasionBase += v;
    }

    /**
     * Exact negation of applyShieldGain, so it must see the same equipRegen to cancel it.
     */
    private static void removeShieldGain(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.skills[1].onEnter(-v - GameData.player.equipRegen);
        GameData.player.notifyWorld();
        GameData.player.evasionBase -= v;
    }

    private static String describeSpeed(ByteReader rd) {
        int v = rd.readInt();
        return new StringBuffer("Tăng tốc độ").append(v).toString();
    }

    private static void clearBuffEffect() {
        StatusEffect.release(GameData.player);
        GameData.player.buffEffect = null;
    }

    private static String describeClear() {
        return "Xóa bỏ trạng thái bất lương";
    }

    /**
     * Replaces any existing spiritBuff with the freshly decoded one.
     */
    private static void setSpiritBuff(ByteReader rd) {
        StatusEffect eff = new StatusEffect();
        eff.readFrom(rd);
        GameData.player.spiritBuff = eff;
    }

    /**
     * Decodes the StatusEffect only to consume its bytes, then clears spiritBuff.
     */
    private static void clearSpiritBuff(ByteReader rd) {
        StatusEffect eff = new StatusEffect();
        eff.readFrom(rd);
        GameData.player.spiritBuff = null;
    }

    private static String describeBurn(ByteReader rd) {
        StatusEffect eff = new StatusEffect();
        eff.readFrom(rd);
        StringBuffer sb = new StringBuffer();
        sb.append("Phần trăm").append(eff.percent).append("Tỷ lệ");
        if (eff.type == 1) sb.append("Thiêu cháy địch nhân");
        if (eff.type == 2) sb.append("Giảm tốc độ địch nhân");
        if (eff.type == 3) sb.append("Định thân địch nhân");
        return sb.toString();
    }

    /**
     * Discards the string argument so the reader stays aligned.
     */
    private static void consumeEffect(ByteReader rd) {
        rd.readString();
    }

    private static String describeNothing(ByteReader rd) {
        rd.readString();
        return "";
    }

    /**
     * Same effect as op 20: adds extra to hp and maxMp to mp.
     */
    private static void resetRound() {
        GameData.player.addHp(GameData.player.extra);
        GameData.player.addMp(GameData.player.maxMp);
    }

    private static String describeRevive() {
        return "Hồi sinh";
    }

    /**
     * Applies the slot-selected block of an op 15 entry.
     */
    private void applyAll(ByteReader rd) {
        processOps(rd, 0);
    }

    // mode 0 applies, 1 undoes, 2 describes the ops of the current slot
    private String processOps(ByteReader rd, int mode) {
        // Clamps the slot to the block count read next; slot 4 with 2 blocks selects block 2.
        short tplSlot = this.slot;
        short totalSlots = rd.readByte();
        if (tplSlot >= (short) totalSlots) {
            tplSlot = totalSlots;
        }
        int i = 1;
        // Skips the blocks before the chosen one, each by its leading short length.
        while (i < tplSlot) {
            int step = rd.readShort();
            rd.skip(step);
            i++;
        }
        // Four header fields of the chosen block are read and ignored before its op count.
        rd.readShort();
        rd.readByte();
        rd.readShort();
        rd.readByte();
        int opCount = rd.readByte();
        StringBuffer desc = new StringBuffer();
        int j = 0;
        while (j < opCount) {
            // Only describeOp uses size, for op 19; the apply and undo paths rely on each op
            // reading its own arguments.
            int size = rd.readShort();
            switch (mode) {
                case 0: {
                    applyEffectOp(rd);
                    break;
                }

                case 1: {
                    undoEffectOp(rd);
                    break;
                }

                case 2: {
                    String opDesc;
                    if ((opDesc = describeOp(rd, size)) != null) {
                        desc.append(opDesc);
                        // Unlike appendDescriptions, a space follows an empty description too, as
                        // long as it is not the last op.
                        if (j != opCount - 1) {
                            desc.append(" ");
                        }
                    }
                    break;
                }

            }
            j++;
        }
        // Skips further length-prefixed blocks while the index, starting one past the chosen slot,
        // stays below the count byte, leaving the reader after the entry for the caller.
        int remaining = tplSlot + 1;
        while (remaining < totalSlots) {
            int sz2 = rd.readShort();
            rd.skip(sz2);
            remaining++;
        }
        return desc.toString();
    }

    private void undoAll(ByteReader rd) {
        processOps(rd, 1);
    }

    private String describeAll(ByteReader rd) {
        return processOps(rd, 2);
    }

    /**
     * Same block selection as processOps, but feeds the chosen block's ops into accumulateStatAt.
     */
    private void accumulateOps(ByteReader rd, int[] arr) {
        short tplSlot = this.slot;
        short capped = rd.readByte();
        if (tplSlot >= (short) capped) {
            tplSlot = capped;
        }
        int i = 1;
        while (i < tplSlot) {
            int step1 = rd.readShort();
            rd.skip(step1);
            i++;
        }
        rd.readShort();
        rd.readByte();
        rd.readShort();
        rd.readByte();
        int opCount = rd.readByte();
        new StringBuffer();
        int j = 0;
        while (j < opCount) {
            int size = rd.readShort();
            accumulateStatAt(rd, arr, size);
            j++;
        }
        int remaining = tplSlot + 1;
        while (remaining < capped) {
            int step3 = rd.readShort();
            rd.skip(step3);
            remaining++;
        }
    }

    /**
     * Applies one lasting op and is reversed by undoEffectOp. Additive cases (4–10, 13, 22) must
     * subtract the same amount there for tickEffects and tickRemove to cancel.
     */
    private void applyEffectOp(ByteReader rd) {
        int type = rd.readShort();
        System.out.println(new StringBuffer("effectType=").append(type).toString());
        switch (type) {
            case 4:
                int a0 = rd.readInt();
                GameData.player.baseHp += a0;
                break;
            case 5:
                int a1 = rd.readInt();
                GameData.player.baseMp += a1;
                break;
            case 6:
                int a2 = rd.readInt();
                GameData.player.baseAtk += a2;
                break;
            case 7:
                int a3 = rd.readInt();
                GameData.player.baseDef += a3;
                break;
            case 8:
                int a4 = rd.readInt();
                GameData.player.atkBonus += a4;
                break;
            case 9:
                int a5 = rd.readInt();
                GameData.player.speedBonus += a5;
                break;
            case 10:
                int a6 = rd.readInt();
                GameData.player.critBonus += a6;
                break;
            // Replaces any spiritBuff already present.
            case 12:
                StatusEffect spBuff = new StatusEffect();
                spBuff.readFrom(rd);
                GameData.player.spiritBuff = spBuff;
                break;
            case 13:
                int a7 = rd.readInt();
                // The shield-style op passes argument plus equipRegen to skills[1].onEnter and
                // then notifies the world; evasionBase grows by the argument alone.
                GameData.player.skills[1].onEnter(a7 + GameData.player.equipRegen);
                GameData.player.notifyWorld();
                GameData.player.evasionBase += a7;
                break;
            case 15:
                // Recurses into the slot-selected block, so nested ops also go through this switch
                // and throw on unknown types.
                applyAll(rd);
                break;
            case 19:
                swapImages(rd);
                break;
            case 22:
                int a8 = rd.readInt();
                GameData.player.damageReduce += a8;
                break;
            case 24:
                int a9 = rd.readInt();
                // Regen values are assigned, not added, so a later template's value replaces an
                // earlier one.
                GameData.player.hpRegen = a9;
                break;
            case 25:
                int a10 = rd.readInt();
                GameData.player.mpRegen = a10;
                break;
            default:
                // The message carries the template's category, the op type and its title, to
                // identify the payload that held an unsupported op.
                throw new RuntimeException(new StringBuffer("Không tìm được vật phẩm phù hợp:").append(template.category).append("; hiệu quả =").append(type).append(";name=").append(new String(template.title)).toString());
        }
    }

    private static void addDamageReduce(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.damageReduce += v;
    }

    /**
     * Single-op form of applyInstant's switch; op 23 credits the given instance's energy, capped
     * at 500.
     */
    private static void applyInstantOp(ByteReader rd, SkillEffect self) {
        int op = rd.readShort();
        switch (op) {
            case 3: {
                GameData.player.mp = GameData.player.maxMp;
                break;
            }

            case 23: {
                GameScreen.debugMode = true;
                int delta = rd.readInt() + GameData.player.critRate;
                self.energy += delta;
                if (self.energy >= 500) {
                    self.energy = 500;
                }
                break;
            }
        }
    }

    /**
     * Single-op form of runOps' switch, reading the type itself.
     */
    private static void applyOp(ByteReader rd) {
        int type = rd.readShort();
        switch (type) {
            case 0:
                int v0 = rd.readInt();
                GameData.player.addHp(v0);
                break;
            case 1:
                GameData.player.restoreHp();
                break;
            case 2:
                int v1 = rd.readInt();
                GameData.player.addMp(v1);
                break;
            case 3:
                GameData.player.restoreMp();
                break;
            case 4:
                int v2 = rd.readInt();
                GameData.player.maxHp += v2;
                break;
            case 5:
                int v3 = rd.readInt();
                GameData.player.maxStamina += v3;
                break;
            case 6:
                int v4 = rd.readInt();
                GameData.player.attackPower += v4;
                break;
            case 7:
                int v5 = rd.readInt();
                GameData.player.defenseBase += v5;
                break;
            case 8:
                int v6 = rd.readInt();
                GameData.player.strength += v6;
                break;
            case 9:
                int v7 = rd.readInt();
                GameData.player.agility += v7;
                break;
            case 10:
                int v8 = rd.readInt();
                GameData.player.vitality += v8;
                if (GameData.player.vitality > 100)
                    GameData.player.vitality = 100;
                break;
            case 11:
                StatusEffect.release(GameData.player);
                GameData.player.buffEffect = null;
                break;
            case 14:
                rd.readString();
                break;
            case 20:
                GameData.player.addHp(GameData.player.extra);
                GameData.player.addMp(GameData.player.maxMp);
                break;
            case 26:
                int amount = rd.readInt();
                Player2 psd = GameData.player;
                if (psd.equipped[3] != null) {
                    psd.energy += amount;
                    if (psd.energy >= 100) {
                        psd.energy = 100;
                    }
                }
                break;
        }
    }

    /**
     * Mirrors applyEffectOp: additive ops subtract the same amount, op 12 consumes its
     * StatusEffect and clears spiritBuff, and regen ops zero their field.
     */
    private void undoEffectOp(ByteReader rd) {
        int type = rd.readShort();
        switch (type) {
            case 4:
                int a0 = rd.readInt();
                GameData.player.baseHp -= a0;
                break;
            case 5:
                int a1 = rd.readInt();
                GameData.player.baseMp -= a1;
                break;
            case 6:
                int a2 = rd.readInt();
                GameData.player.baseAtk -= a2;
                break;
            case 7:
                int a3 = rd.readInt();
                GameData.player.baseDef -= a3;
                break;
            case 8:
                int a4 = rd.readInt();
                GameData.player.atkBonus -= a4;
                break;
            case 9:
                int a5 = rd.readInt();
                GameData.player.speedBonus -= a5;
                break;
            case 10:
                int a6 = rd.readInt();
                GameData.player.critBonus -= a6;
                break;
            case 12:
                StatusEffect spBuff = new StatusEffect();
                spBuff.readFrom(rd);
                GameData.player.spiritBuff = null;
                break;
            case 13:
                int a7 = rd.readInt();
                GameData.player.skills[1].onEnter(-a7 - GameData.player.equipRegen);
                GameData.player.notifyWorld();
                GameData.player.evasionBase -= a7;
                break;
            case 15:
                undoAll(rd);
                break;
            case 19: {
                // Image swaps are not reversed. The count byte and its 2-byte ids are consumed, so
                // a count of 3 skips 6 bytes.
                int count = rd.readByte();
                rd.skip(count << 1);
                break;
            }

            case 22:
                int a8 = rd.readInt();
                GameData.player.damageReduce -= a8;
                break;
            case 24:
                rd.readInt();
                // Zeroes the regen regardless of its current value.
                GameData.player.hpRegen = 0;
                break;
            case 25:
                rd.readInt();
                GameData.player.mpRegen = 0;
                break;
        }
    }

    /**
     * Counterpart of addDamageReduce, matching op 22 in undoEffectOp.
     */
    private static void subtractDamageReduce(ByteReader rd) {
        int v = rd.readInt();
        GameData.player.damageReduce -= v;
    }


    /**
     * Maps indexes 0–3 to fixed int values and returns the index-0 value for any other index.
     */
    public static int colorForIndex(int idx) {
        switch (idx) {
            case 0:
                return 16777215;
            case 1:
                return 65280;
            case 2:
                return 255;
            case 3:
                return 16711935;
            default:
                return 16777215;
        }
    }

    static {
        int[] effectIds = {4, 5, 8, 9, 10};
        byte[][] effectData = {{0, 0, 0, 35},
                {0, 0, 0, 15},
                {0, 0, 0, 1},
                {0, 0, 0, 1},
                {0, 0, 0, 1}};
        // Creates the shared reader that every payload walk in the class reads through.
        reader = new ByteReader();
        // Builds the shared instance with a null template, slot 1, value 1 and energy 500.
        shared = new SkillEffect();
    }
}
