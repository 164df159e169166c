/*
 * Player character of a J2ME game. It holds the stats, inventory, skills and combat state and
 * drives them every tick. paint is the per-tick entry: it regenerates HP and MP, uses auto items,
 * reads input to pick a state, runs the decoder from skills[state] through world, moves the actor
 * and starts map scripts. advance ends animations and draw renders the layers. recalcStats
 * rebuilds the derived stats from base fields, skill levels and equipment, so it must follow any
 * change to them. Damage arrives through takeMonsterHit and takeHit, save and load share one fixed
 * field order, and shared state lives mainly in GameData, its stage and the ItemManager singleton.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player-controlled character: stats, inventory, skills, input and combat.
 */
public final class Player2 extends Actor3 {
	/**
	 * True while the player follows a fixed path (the state 6 arc or the state 9 crossing).
	 * Movement then places the actor directly at its position plus speed and attackOffset and
	 * skips the collision checks. advance clears it.
	 */
	public boolean moving2;
	/**
	 * Set after each move when the map reports a portal under the player and isReady() is false.
	 * The next input pass then starts startSpecialAttack instead of reading direction keys.
	 */
	private boolean canStep;
	/**
	 * Set after each move when the map reports a bridge tile. If the skill 4 flag is still 0 it is
	 * cleared at once; otherwise the input pass switches to state 9.
	 */
	private boolean interacting;
	/**
	 * Exit cell for state 9, in 16-pixel cells: x in the high 16 bits, y in the low 16 bits.
	 * Example: (3 << 16) | 5 counts as reached once posX is 48..63 and posY is 80..95.
	 */
	private int targetCell;
	/**
	 * Set true by autoRecoverHp each time it uses an item.
	 */
	public boolean inCombat;

	/**
	 * Value of skill 13 at its current level, written by recalcStats through bit 12 of skillBits.
	 */
	public int critRate;
	/**
	 * Queue read by drawPending, which spawns one map effect per entry and then sets the field to
	 * null. It must be non-null when drawPending runs, because its length is read first.
	 */
	public short[] effectIds;

	/**
	 * Map position at which drawPending spawns every queued effect.
	 */
	public int drawX2;
	public int drawY2;

	/**
	 * Value of skill 14, 15 or 16. recalcStats sets it only when the charm in equipped[3] has the
	 * matching template (122, 123 or 124); otherwise it stays 0.
	 */
	public int elementLevel;

	/**
	 * Raised by one for each level actually gained, not for level-ups blocked by the cap, and kept
	 * in the save.
	 */
	public int turnCount;

	/**
	 * Counted up by paint while state is 1. startAction zeroes it only when state 1 is entered
	 * from another state.
	 */
	private int idleTicks;

	/**
	 * Per-phase step sizes for state 6, built by startSpecialAttack. paint copies
	 * attackFrames[phase] into speed while that state lasts.
	 */
	private int[] attackFrames;
	/**
	 * Countdown for the state 6 arc. It starts at attackCount, computeAttackOffset lowers it by
	 * one per tick, and it goes negative once the arc is over.
	 */
	private byte attackStep;
	/**
	 * Arc length in ticks, distance / 10 when state 6 starts; it stays fixed while attackStep
	 * counts down.
	 */
	private byte attackCount;
	/** Sideways shift applied while a jump is in progress. */
	private int attackOffset;

	/**
	 * Derived in recalcStats and subtracted from raw incoming damage by both hit handlers.
	 */
	public int defense;
	/**
	 * Current MP, clamped to maxMp by addMp and recalcStats. A key 3 skill takes 30 of it
	 * directly.
	 */
	public int mp;
	/**
	 * Cap for mp, rebuilt as baseMp + maxStamina by recalcStats.
	 */
	public int maxMp;

	/**
	 * Filled from stat type 6 of the role file and kept in the save.
	 */
	private int bonusStat;
	/**
	 * Derived in recalcStats. rollDamage turns it into a crit chance of accuracy / 5 + 10 percent.
	 */
	public int accuracy;
	/**
	 * Derived in recalcStats. A hit is dodged when evasion / 5 + 10 exceeds a roll from
	 * GameData.randomRange(0, 100); evasion 50 gives 20.
	 */
	public int evasion;

	/**
	 * Held at 40 by levelUp until ShopScreen.boughtFlagC is set.
	 */
	public int level = 1;
	public int exp;
	/**
	 * recalcStats sets this to 10*l*l + 80*l + 60, which gives the initial 150 at level 1 and 260
	 * at level 2.
	 */
	public int expToNext = 150;
	/**
	 * Percent removed from incoming damage after defense. autoUseQi sets it to 30 while the
	 * template 120 item has energy and MP remains, and back to 0 when either runs out.
	 */
	public int damageReduce;

	/**
	 * Animation decoders indexed by state: prepare sets world = skills[state], so every state
	 * value used needs an entry. setLevel fills the array.
	 */
	public Decoder[] skills;
	/**
	 * Attack plans read by setLevel. Entry 0 runs on key 3 when a target is marked, and the flag
	 * of each plan is saved and loaded.
	 */
	public MethodCode[] normalAttacks;
	/**
	 * Entry 0 runs from startNormalAttack when key 9 spends the full energy gauge.
	 */
	public MethodCode[] specialAttacks;

	/**
	 * Added to maxHp to give the HP cap extra in recalcStats. baseMp, baseAtk and baseDef add to
	 * maxStamina, attackPower and defenseBase in the same way.
	 */
	public int baseHp;
	public int baseMp;
	public int baseAtk;
	public int baseDef;

	/**
	 * Added to strength in accuracy. critBonus likewise adds to vitality in evasion.
	 */
	public int atkBonus;
	public int speedBonus;
	public int critBonus;
	public int evasionBase;

	/**
	 * Growth base of the HP cap, not the cap itself. recalcStats sets extra = baseHp + maxHp, and
	 * addHp clamps current HP (slot) to extra.
	 */
	public int maxHp = 400;
	/**
	 * Growth base of maxMp, which recalcStats computes as baseMp + maxStamina.
	 */
	public int maxStamina = 200;
	/**
	 * Base of counter, the attack value; levelUp adds 5 here and 2 to defenseBase.
	 */
	public int attackPower = 300;
	public int defenseBase = 5;

	/**
	 * Feeds accuracy. levelUp raises it together with vitality, which feeds evasion.
	 */
	public int strength = 10;
	public int agility = 20;
	public int vitality = 10;

	private short[] equipIds;
	/**
	 * paint adds this and mpRegen to HP and MP every 16 ticks, when tickCount & 0xf is 0.
	 */
	public int hpRegen;
	public int mpRegen;

	/**
	 * Set on a fire key press and turned into fireKeyReleased on its release. A press that leaves
	 * stage.ready or isLoading set is dropped, so its release starts nothing.
	 */
	private boolean fireKeyDown;
	/**
	 * One-shot flag. Either paint consumes it by starting an attack in state 0, or advance
	 * consumes it by chaining the next attack frame.
	 */
	private boolean fireKeyReleased;

	/**
	 * While true, both hit handlers return early and addMp ignores negative amounts.
	 * updateInvulnerable clears it once invulnDuration ticks have passed since invulnStart.
	 */
	public boolean invulnerable;
	public int invulnStart;
	public int invulnDuration;

	/**
	 * Inventory keyed by item template id, holding one SkillEffect per id; stackable entries count
	 * their copies in value. It is created with capacity 60.
	 */
	private ArrayUtil items;

	/** Equipped item slots; null = empty. */
	public SkillEffect[] equipped = new SkillEffect[4];
	/** Active effect type of the slot 2 item, or -1 if none. */
	public int activeSkillA = -1;
	/** Active effect type of the slot 3 item, or -1 if none. */
	public int activeSkillB = -1;
	private Actor auraAnim;
	/**
	 * Attack plan in progress. endAttack and both hit handlers call revert on it and clear it, so
	 * an attack cut short by a hit still undoes its apply.
	 */
	private MethodCode currentSkill;

	/**
	 * Percent added to counter in recalcStats.
	 */
	public int hpBonusPct;
	/**
	 * Flat additions to accuracy and evasion in recalcStats; resetBuffs and load zero them.
	 */
	public int buffAccuracy;
	public int buffEvasion;
	public int buffDefense;
	/**
	 * Stops key handling and the input pass in paint, while regen, auto items and animation still
	 * run.
	 */
	public boolean paused;
	/**
	 * Status taken from a monster hit or a projectile hitbox. paint applies it each tick and draw
	 * renders it.
	 */
	public StatusEffect buffEffect;
	/**
	 * recalcStats sets its bonus from skills 10 to 12, and its type 5 drains attacker HP in
	 * takeMonsterHit. It is cleared whenever the template 120 item is drained.
	 */
	public StatusEffect spiritBuff;
	private int comboCount;
	private int comboTimer;
	/**
	 * Percent added to counter at the end of recalcStats; saved.
	 */
	private int defPct;
	/**
	 * Percent bonus on gained experience in addExp; 20 adds 20 to a gain of 100.
	 */
	private int expPct;
	private int critPct;
	private int weaponId = -1;
	/**
	 * Raised by addResource type 9 and lowered by payForSkill; written to the save as an int.
	 */
	public int money = 0;
	/**
	 * Raised by addResource type 10.
	 */
	public int stamina = 0;
	public int tempStat = 0;
	/**
	 * Stack used automatically below half HP. findAutoItems picks it, taking item 17 before 19.
	 */
	public SkillEffect autoHealHp;
	/**
	 * Stack used automatically below half MP, with item 18 taken before 20.
	 */
	public SkillEffect autoHealMp;
	/**
	 * Item 127, used to refill energy while a charm is in slot 3.
	 */
	private SkillEffect autoHealStamina;
	private ItemManager units = null;
	private Engine ui;
	private ImageCache resources;
	private Image shadowImage;
	/**
	 * Set by autoUseQi while the template 120 item has energy and MP remains. draw then paints
	 * mountAnim under the sprite and mountAnimB over it.
	 */
	public boolean mountActive;
	public Actor mountAnim;
	public Actor mountAnimB;
	/**
	 * Gauge from 0 to 100. Key 9 needs it full and spends all of it, and addEnergy clamps only the
	 * top.
	 */
	public int energy = 0;
	/**
	 * Set after an auto-used item. draw plays the stage cursor sprite on the player until it
	 * finishes.
	 */
	private boolean showEffect;

	/**
	 * HP just before the latest damage was subtracted. autoRecoverHp raises it if healing goes
	 * past it.
	 */
	public int lastHp;
	/**
	 * Percent values from skills, rebuilt from zero by recalcStats. Each bit of skillBits writes
	 * one of them: bit 0 equipAtk, 1 equipDef, 2 equipAcc, 3 equipEva, 4 equipCrit, 6 equipMove.
	 */
	private int equipAtk;
	private int equipDef;
	private int equipAcc;
	public int equipEva;
	private int equipCrit;
	public int equipMove;
	/**
	 * Value of skill 9, set only while the template 120 item is in slot 2; saved.
	 */
	public int equipRegen;
	/**
	 * Unlock requirement per skill: high byte is the kind (1 = another skill, 2 = an item,
	 * 3 = story only), low byte the skill index or item id.
	 */
	private short[] skillReqs = new short[] {0, 256, 259, 257, 0, 0, 631, 630, 633, 0, 264, 263, 262, 0, 634, 635, 636};
	/**
	 * One entry per skill, and its length sizes skillLevels. Entry 4 is the same text as the
	 * GameData flag key that recalcStats sets and the movement code checks.
	 */
	public static final String[] skillNames = new String[] {"Ki\u1ebfm k\u1ef9", "Kh\u00ed l\u1ef1c", "Th\u1ea7n l\u1ef1c",
			"Ph\u00f2ng h\u1ed9", "Ng\u1ef1 ki\u1ebfm phi thi\u00ean", "C\u01b0\u1edbp \u0111o\u1ea1t",
			"B\u0103ng phong ch\u00fa", "H\u1ecfa V\u00e2n ti\u1ec5n", "Thi\u00ean Linh Quy\u1ebft",
			"B\u1ed9 ph\u00e1p", "N\u1ed9i k\u00ecnh", "Thi\u00ean H\u1ecfa", "H\u00e0n b\u0103ng",
			"Ph\u00e1p b\u1ea3o t\u0103ng hi\u1ec7u", "Thi\u00ean L\u00f4i Ph\u00e1", "B\u00edch Th\u1ee7y Ch\u00fa",
			"Ph\u00e1 Ma Th\u1ee7"};
	/**
	 * One description per skill level, grouped by skill in the same layout as skillValues. Both
	 * are indexed by the sum of the earlier skillCounts plus the zero-based level, 56 entries in
	 * all.
	 */
	private static String[] skillDescs = new String[] {"L\u1ef1c c\u00f4ng k\u00edch li\u00ean k\u00edch +2%",
			"L\u1ef1c c\u00f4ng k\u00edch li\u00ean k\u00edch +4%",
			"L\u1ef1c c\u00f4ng k\u00edch li\u00ean k\u00edch +6%",
			"L\u1ef1c c\u00f4ng k\u00edch li\u00ean k\u00edch +8%",
			"L\u1ef1c c\u00f4ng k\u00edch li\u00ean k\u00edch +10%",
			"+1% T\u1ef7 l\u1ec7 B\u1ea1o k\u00edch, 1% T\u1ef7 l\u1ec7 n\u00e9 tr\u00e1nh.",
			"+2% T\u1ef7 l\u1ec7 B\u1ea1o k\u00edch, 2% T\u1ef7 l\u1ec7 n\u00e9 tr\u00e1nh.",
			"+3% T\u1ef7 l\u1ec7 B\u1ea1o k\u00edch, 3% T\u1ef7 l\u1ec7 n\u00e9 tr\u00e1nh.",
			"+4% T\u1ef7 l\u1ec7 B\u1ea1o k\u00edch, 4% T\u1ef7 l\u1ec7 n\u00e9 tr\u00e1nh.",
			"+5% T\u1ef7 l\u1ec7 B\u1ea1o k\u00edch, 5% T\u1ef7 l\u1ec7 n\u00e9 tr\u00e1nh.",
			"Th\u1ea7n l\u1ef1c \u0111\u1ea1t \u0111\u01b0\u1ee3c +1 \u0111i\u1ec3m.",
			"Th\u1ea7n l\u1ef1c \u0111\u1ea1t \u0111\u01b0\u1ee3c +2 \u0111i\u1ec3m.",
			"Th\u1ea7n l\u1ef1c \u0111\u1ea1t \u0111\u01b0\u1ee3c +3 \u0111i\u1ec3m.",
			"Th\u1ea7n l\u1ef1c \u0111\u1ea1t \u0111\u01b0\u1ee3c +4 \u0111i\u1ec3m.",
			"Th\u1ea7n l\u1ef1c \u0111\u1ea1t \u0111\u01b0\u1ee3c +5 \u0111i\u1ec3m.",
			"Ph\u00f2ng ng\u1ef1 c\u1ee7a Trang b\u1ecb +1%.", "Ph\u00f2ng ng\u1ef1 c\u1ee7a Trang b\u1ecb +2%.",
			"Ph\u00f2ng ng\u1ef1 c\u1ee7a Trang b\u1ecb +3%.", "Ph\u00f2ng ng\u1ef1 c\u1ee7a Trang b\u1ecb +4%.",
			"Ph\u00f2ng ng\u1ef1 c\u1ee7a Trang b\u1ecb +5%.",
			"Ng\u1ef1 ki\u1ebfm thu\u1eadt, c\u00f3 th\u1ec3 c\u01b0\u1edbc \u0111\u1ea1p Phi ki\u1ebfm phi h\u00e0nh tr\u00ean kh\u00f4ng trung.",
			"S\u1eed d\u1ee5ng Chung K\u1ef9 gi\u1ebft qu\u00e1i v\u1eadt \u0111\u1ea1t \u0111\u01b0\u1ee3c Ti\u1ec1n +30%.",
			"S\u1eed d\u1ee5ng Chung K\u1ef9 gi\u1ebft qu\u00e1i v\u1eadt \u0111\u1ea1t \u0111\u01b0\u1ee3c Ti\u1ec1n +60%.",
			"S\u1eed d\u1ee5ng Chung K\u1ef9 gi\u1ebft qu\u00e1i v\u1eadt \u0111\u1ea1t \u0111\u01b0\u1ee3c Ti\u1ec1n +100%.",
			"B\u0103ng tr\u1ee5 t\u1eeb tr\u00ean tr\u1eddi gi\u00e1ng xu\u1ed1ng, c\u00f4ng k\u00edch k\u1ebb \u0111\u1ecbch.",
			"H\u1ecfa ti\u1ec5n nh\u1eafm k\u1ebb \u0111\u1ecbch c\u00f4ng k\u00edch.",
			"Phi ki\u1ebfm t\u1eeb tr\u00ean tr\u1eddi gi\u00e1ng xu\u1ed1ng, c\u00f4ng k\u00edch k\u1ebb \u0111\u1ecbch.",
			"Gia t\u0103ng 1 \u0111i\u1ec3m t\u1ed1c \u0111\u1ed9 di chuy\u1ec3n, c\u1ea7n ph\u1ed1i h\u1ee3p s\u1eed d\u1ee5ng Huy\u1ec1n V\u0169 K\u00ednh.",
			"Gia t\u0103ng 2 \u0111i\u1ec3m t\u1ed1c \u0111\u1ed9 di chuy\u1ec3n, c\u1ea7n ph\u1ed1i h\u1ee3p s\u1eed d\u1ee5ng Huy\u1ec1n V\u0169 K\u00ednh.",
			"Gia t\u0103ng k\u1ebb \u0111\u1ecbch 1% m\u00ea mu\u1ed9i t\u1ef7 l\u1ec7, c\u1ea7n ph\u1ed1i h\u1ee3p Thi\u00ean Linh B\u00e0n s\u1eed d\u1ee5ng.",
			"Gia t\u0103ng k\u1ebb \u0111\u1ecbch 2% m\u00ea mu\u1ed9i t\u1ef7 l\u1ec7, c\u1ea7n ph\u1ed1i h\u1ee3p Thi\u00ean Linh B\u00e0n s\u1eed d\u1ee5ng.",
			"Gia t\u0103ng k\u1ebb \u0111\u1ecbch 3% m\u00ea mu\u1ed9i t\u1ef7 l\u1ec7, c\u1ea7n ph\u1ed1i h\u1ee3p Thi\u00ean Linh B\u00e0n s\u1eed d\u1ee5ng.",
			"Gia t\u0103ng k\u1ebb \u0111\u1ecbch 4% m\u00ea mu\u1ed9i t\u1ef7 l\u1ec7, c\u1ea7n ph\u1ed1i h\u1ee3p Thi\u00ean Linh B\u00e0n s\u1eed d\u1ee5ng.",
			"Gia t\u0103ng k\u1ebb \u0111\u1ecbch 1% m\u00ea mu\u1ed9i t\u1ef7 l\u1ec7, c\u1ea7n ph\u1ed1i h\u1ee3p Thi\u00ean Linh B\u00e0n s\u1eed d\u1ee5ng.",
			"Gia t\u0103ng k\u1ebb \u0111\u1ecbch 1% thi\u00eau \u0111\u1ed1t t\u1ef7 l\u1ec7, c\u1ea7n ph\u1ed1i h\u1ee3p s\u1eed d\u1ee5ng Thi\u00ean H\u1ecfa L\u1ec7nh.",
			"Gia t\u0103ng k\u1ebb \u0111\u1ecbch 2% thi\u00eau \u0111\u1ed1t t\u1ef7 l\u1ec7, c\u1ea7n ph\u1ed1i h\u1ee3p s\u1eed d\u1ee5ng Thi\u00ean H\u1ecfa L\u1ec7nh.",
			"Gia t\u0103ng k\u1ebb \u0111\u1ecbch 3% thi\u00eau \u0111\u1ed1t t\u1ef7 l\u1ec7, c\u1ea7n ph\u1ed1i h\u1ee3p s\u1eed d\u1ee5ng Thi\u00ean H\u1ecfa L\u1ec7nh.",
			"Gia t\u0103ng k\u1ebb \u0111\u1ecbch 4% thi\u00eau \u0111\u1ed1t t\u1ef7 l\u1ec7, c\u1ea7n ph\u1ed1i h\u1ee3p s\u1eed d\u1ee5ng Thi\u00ean H\u1ecfa L\u1ec7nh.",
			"Gia t\u0103ng k\u1ebb \u0111\u1ecbch 5% thi\u00eau \u0111\u1ed1t t\u1ef7 l\u1ec7, c\u1ea7n ph\u1ed1i h\u1ee3p s\u1eed d\u1ee5ng Thi\u00ean H\u1ecfa L\u1ec7nh.",
			"Gia t\u0103ng k\u1ebb \u0111\u1ecbch 1% \u0111\u00f3ng b\u0103ng t\u1ef7 l\u1ec7, c\u1ea7n ph\u1ed1i h\u1ee3p H\u00e0n B\u0103ng Ng\u1ecdc s\u1eed d\u1ee5ng.",
			"Gia t\u0103ng k\u1ebb \u0111\u1ecbch 2% \u0111\u00f3ng b\u0103ng t\u1ef7 l\u1ec7, c\u1ea7n ph\u1ed1i h\u1ee3p H\u00e0n B\u0103ng Ng\u1ecdc s\u1eed d\u1ee5ng.",
			"Gia t\u0103ng k\u1ebb \u0111\u1ecbch 3% \u0111\u00f3ng b\u0103ng t\u1ef7 l\u1ec7, c\u1ea7n ph\u1ed1i h\u1ee3p H\u00e0n B\u0103ng Ng\u1ecdc s\u1eed d\u1ee5ng.",
			"Gia t\u0103ng k\u1ebb \u0111\u1ecbch 4% \u0111\u00f3ng b\u0103ng t\u1ef7 l\u1ec7, c\u1ea7n ph\u1ed1i h\u1ee3p H\u00e0n B\u0103ng Ng\u1ecdc s\u1eed d\u1ee5ng.",
			"Gia t\u0103ng k\u1ebb \u0111\u1ecbch 5% \u0111\u00f3ng b\u0103ng t\u1ef7 l\u1ec7, c\u1ea7n ph\u1ed1i h\u1ee3p H\u00e0n B\u0103ng Ng\u1ecdc s\u1eed d\u1ee5ng.",
			"M\u1ed7i l\u1ea7n B\u1ed5 Kh\u00ed Th\u1ea1ch linh kh\u00ed +10 \u0111i\u1ec3m.",
			"M\u1ed7i l\u1ea7n B\u1ed5 Kh\u00ed Th\u1ea1ch linh kh\u00ed +20 \u0111i\u1ec3m.",
			"M\u1ed7i l\u1ea7n B\u1ed5 Kh\u00ed Th\u1ea1ch linh kh\u00ed +30 \u0111i\u1ec3m.",
			"L\u1ef1c c\u00f4ng k\u00edch Thi\u00ean L\u00f4i Ph\u00e1 +10%.",
			"L\u1ef1c c\u00f4ng k\u00edch Thi\u00ean L\u00f4i Ph\u00e1 +20%.",
			"L\u1ef1c c\u00f4ng k\u00edch Thi\u00ean L\u00f4i Ph\u00e1 +30%.",
			"L\u1ef1c c\u00f4ng k\u00edch B\u00edch Th\u1ee7y Ch\u00fa +10%.",
			"L\u1ef1c c\u00f4ng k\u00edch B\u00edch Th\u1ee7y Ch\u00fa +20%.",
			"L\u1ef1c c\u00f4ng k\u00edch B\u00edch Th\u1ee7y Ch\u00fa +30%.",
			"L\u1ef1c c\u00f4ng k\u00edch Ph\u00e1 Ma Th\u1ee7 l\u1ef1c +10%.",
			"L\u1ef1c c\u00f4ng k\u00edch Ph\u00e1 Ma Th\u1ee7 l\u1ef1c +20%.",
			"L\u1ef1c c\u00f4ng k\u00edch Ph\u00e1 Ma Th\u1ee7 l\u1ef1c +30%."};
	/** Bit mask per skill of the stats it affects (see the switch in {@link #recalcStats()}). */
	private int[] skillBits = new int[] {1, 6, 8, 16, 32, 64, 128, 128, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768};
	/**
	 * Current level of each skill, where 0 means not learned. recalcStats reads entry level - 1 of
	 * the skill's group in skillValues.
	 */
	public int skillLevels[] = new int[skillNames.length];
	/**
	 * Top level of each skill, which is also the length of its group in skillValues and
	 * skillDescs. getSkillHint reports the top once the level reaches it.
	 */
	public int skillCounts[] = new int[] {5, 5, 5, 5, 1, 3, 1, 1, 1, 2, 5, 5, 5, 3, 3, 3, 3};
	/**
	 * Example: skill 2 at level 3 sits at 5 + 5 + 2 = 12, which holds 3.
	 */
	private int[] skillValues = new int[] {2, 4, 6, 8, 10, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 1, 30, 60, 100,
			1, 1, 1, 1, 2, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 10, 20, 30, 10, 15, 20, 10, 15, 20, 10, 15, 20};

	/**
	 * Creates the player and initialises default gameplay values.
	 */
	public Player2() {
		// The singletons are fetched first because the mount actors and the shadow image are
		// loaded through them.
		resources = ImageCache.getInstance();
		units = ItemManager.getInstance();
		ui = Engine.getInstance();
		items = new ArrayUtil(60);
		mountAnim = new Actor();
		// Both mount actors load actor data 65 and differ only in lookupValue (1 and 0); each is
		// updated once after its lookup is set.
		ui.loadActor((short) 65, mountAnim);
		mountAnim.lookupValue = 1;
		mountAnim.update();
		mountAnimB = new Actor();
		ui.loadActor((short) 65, mountAnimB);
		mountAnimB.lookupValue = 0;
		mountAnimB.update();
		// The image reference is kept while its cache entry is dropped by id, and the field then
		// holds the result of ImageUtil.recolorImage.
		shadowImage = resources.getImage((short) 252);
		resources.unloadId((short) 252);
		shadowImage = ImageUtil.recolorImage(shadowImage, 0);
	}

	/**
	 * Counts distinct template ids in the inventory, not the sum of stack sizes.
	 */
	private int getItemCount() {
		return items.size;
	}

	/**
	 * Runs levelUp count times at no experience cost. levelUps.count is zeroed first so it counts
	 * only the level-ups blocked by the cap during this call.
	 */
	public final void gainLevels(int count) {
		GameData.levelUps.count = 0;
		for (int i = 0; i < count; i++) {
			levelUp();
		}
	}

	/**
	 * A known item id draws its template's effect with the template's sprite offsets. An id for
	 * which GameData.getItem returns null draws effect 1400 once per started 50 below zero; for
	 * example -120 goes to -70, -20 and 30, giving three effects. The whole queue is then
	 * discarded.
	 */
	public final void drawPending() {
		GameMap map = GameData.map;
		int length = effectIds.length;
		for (int i = 0; i < length; i++) {
			ShopItem template;
			if ((template = GameData.getItem(effectIds[i])) == null) {
				while (effectIds[i] < 0) {
					map.addEffect((short) 1400, drawX2, drawY2, 96, 80);
					effectIds[i] += 50;
				}
			} else {
				map.addEffect(template.type, drawX2, drawY2, template.spriteX, template.spriteY);
			}
		}
		effectIds = null;
	}

	/**
	 * Only the top is clamped. Every call that ends at or above 100 also calls
	 * stage.rebuildLayout.
	 */
	public final void addEnergy(int amount) {
		this.energy += amount;
		if (this.energy >= 100) {
			this.energy = 100;
			GameData.stage.rebuildLayout();
		}
	}

	public final void fillEnergy() {
		this.energy = 100;
		GameData.stage.rebuildLayout();
	}

	/**
	 * Clears the weapon skill index and the flat buffs but keeps activeSkillB. With activeSkillA
	 * at -1, the next refreshActiveBuffs treats any equipped weapon as changed and reloads its
	 * resource.
	 */
	private void resetBuffs() {
		activeSkillA = -1;
		buffAccuracy = 0;
		buffEvasion = 0;
		buffDefense = 0;
	}

	/**
	 * Serialises player state into the save stream.
	 */
	public final void save(DataOutputStream stream) throws IOException {
		// The write order here is the save format. load reads the same fields in the same order
		// and width, so any change must be made in both. Fields written with writeShort keep 16
		// bits, so a value above 32767 reads back negative; defense, mp, maxMp and money use
		// writeInt.
		for (int i = 0, n = normalAttacks.length; i < n; i++) {
			stream.writeBoolean(normalAttacks[i].flag);
		}

		for (int i = 0, n = specialAttacks.length; i < n; i++) {
			stream.writeBoolean(specialAttacks[i].flag);
		}

		stream.writeUTF(tag);
		stream.writeShort(posX);
		stream.writeShort(posY);
		stream.writeByte(direction);
		stream.writeShort(turnCount);
		stream.writeShort(activeSkillB);
		// Stores what skills[1].evaluate(0) returns; load hands the value back through
		// skills[1].onExit.
		stream.writeShort(skills[1].evaluate(0));
		stream.writeShort(equipRegen);
		stream.writeShort(defPct);
		stream.writeShort(critPct);
		stream.writeShort(expPct);
		stream.writeShort(weaponId);
		stream.writeShort(slot);
		stream.writeInt(defense);
		stream.writeShort(damageReduce);
		stream.writeInt(mp);
		stream.writeInt(maxMp);
		stream.writeShort(bonusStat);
		stream.writeShort(accuracy);
		stream.writeShort(evasion);
		stream.writeShort(level);
		stream.writeShort(exp);
		stream.writeShort(baseHp);
		stream.writeShort(baseMp);
		stream.writeShort(baseAtk);
		stream.writeShort(baseDef);
		stream.writeShort(atkBonus);
		stream.writeShort(speedBonus);
		stream.writeShort(critBonus);
		stream.writeShort(evasionBase);
		stream.writeShort(maxHp);
		stream.writeShort(maxStamina);
		stream.writeShort(attackPower);
		stream.writeShort(defenseBase);
		stream.writeShort(strength);
		stream.writeShort(agility);
		stream.writeShort(vitality);
		stream.writeShort(hpRegen);
		stream.writeShort(mpRegen);
		stream.writeInt(money);
		// One image id per entry of the current frame set, found by world.code. load compares them
		// and swaps only the images that differ.
		short[] sIds = ((FrameData) Engine.getInstance().frameTable.get(world.code)).imageIds;
		for (short sId : sIds) {
			stream.writeShort(sId);
		}

		int length;
		// A count comes first, then each inventory item writes itself.
		stream.writeShort(length = items.size);
		for (int i = 0; i < length; i++) {
			((SkillEffect) items.valueAt(i)).save(stream);
		}

		// Each of the four slots is a flag, followed by the template id when the slot is filled.
		// load resolves that id back to the inventory entry.
		for (int i = 0, n = equipped.length; i < n; i++) {
			if (equipped[i] == null) {
				stream.writeBoolean(false);
			} else {
				stream.writeBoolean(true);
				stream.writeShort(equipped[i].getTemplateId());
			}
		}

		for (int i = 0, n = skillLevels.length; i < n; i++) {
			stream.writeShort(skillLevels[i]);
		}

		// The SkillEffect counters are static and shared, so they are stored with the player save.
		stream.writeShort(SkillEffect.tickCount);
		stream.writeShort(SkillEffect.maxIndex);
		stream.writeShort(SkillEffect.seedCounter);
		stream.writeShort(SkillEffect.roundIndex);
	}

	/**
	 * Handles a selected menu action.
	 */
	public final void onMenuAction(int menuIndex) {
		// Menu 99 puts a new item 118 in slot 2, switches its effects on, adds it to the inventory
		// and refreshes the skill resources. Menu 1 removes one item 118 and, if slot 2 holds any
		// item, switches that item's effects off and empties the slot.
		if (menuIndex == 99) {
			this.equipped[2] = new SkillEffect(GameData.getItem((short) 118));
			this.equipped[2].tickEffects();
			this.addItem(this.equipped[2]);
			this.refreshActiveBuffs();
		}

		if (menuIndex == 1) {
			this.removeItem((short) 118, 1);
			if (this.equipped[2] == null) {
				return;
			}

			this.equipped[2].tickRemove();
			this.equipped[2] = null;
		}
	}

	/**
	 * Refills energy from item 127 when energy is below full and a charm is in slot 3. Each refill
	 * takes one from the stack, and a stack at 0 leaves the inventory. paint runs the same steps
	 * inline.
	 */
	private void autoRecoverStamina() {
		if (this.energy == 100) {
			return;
		}
		if (this.autoHealStamina == null) {
			return;
		}
		if (this.equipped[3] == null) {
			return;
		}
		this.fillEnergy();
		this.autoHealStamina.value--;
		StringBuffer buffer;
		(buffer = new StringBuffer()).append("T\u1ef1 \u0111\u1ed9ng s\u1eed d\u1ee5ng");
		buffer.append(this.autoHealStamina.template.title);
		buffer.append("Kh\u00f4i ph\u1ee5c th\u1ea7n l\u1ef1c");
		GameData.stage.showMessage(buffer.toString().toCharArray());
		if (this.autoHealStamina.value == 0) {
			this.items.remove(this.autoHealStamina.getTemplateId());
			this.autoHealStamina = null;
		}
	}

	/**
	 * Every 8th tick with no script running, drains one energy from a template 120 item in slot 2
	 * and clears spiritBuff; bypassEnergy or invulnerability stops this. At that rate 400 energy
	 * lasts 3200 ticks. paint holds the same steps inline.
	 */
	private void updateMount() {
		if ((GameCanvas.tickCount & 7) != 0) {
			return;
		}
		if (GameData.script != null && !GameData.script.isFinished()) {
			return;
		}
		SkillEffect se;
		if ((se = this.equipped[2]) != null && se.getTemplateId() == 120 && !this.invulnerable) {
			if (SkillEffect.bypassEnergy) {
				return;
			}
			this.spiritBuff = null;
			if (se.energy > 0) {
				se.energy--;
				GameData.stage.unloadAssets();
			}
		}
	}

	/**
	 * Writes the frame-set image ids in the same form as that section of save.
	 */
	private void saveSkills(DataOutputStream stream) throws IOException {
		short[] sIds = ((FrameData) Engine.getInstance().frameTable.get(world.code)).imageIds;

		for (short sId : sIds) {
			stream.writeShort(sId);
		}
	}

	/**
	 * Adds experience (and may trigger level-ups).
	 */
	public final void addExp(int amount) {
		// The expPct bonus is computed from the new amount and added along with it. The
		// loop can then raise several levels from one call.
		this.exp += amount * this.expPct / 100;
		// Leftover experience carries over to the next level. Example: exp 100 plus a gain of 300
		// with no expPct is 400; minus 150 gives level 2, whose cap is 260, leaving 250.
		this.exp += amount;
		// Zeroed so the count covers only the level-ups blocked by the cap during this call.
		GameData.levelUps.count = 0;
		while (this.exp >= this.expToNext) {
			this.exp -= this.expToNext;
			this.levelUp();
		}
	}

	/**
	 * Past level 40 without ShopScreen.boughtFlagC, the level is pushed back to 40, the blocked
	 * level-up is counted and flagged on the stage, and nothing else changes. Otherwise stats
	 * grow, recalcStats rebuilds the derived values, and HP and MP refill. recalcStats also
	 * replaces the 100*l*l set here for expToNext.
	 */
	private void levelUp() {
		this.level++;
		if (!ShopScreen.boughtFlagC && this.level > 40) {
			GameData.levelUps.count++;
			this.level = 40;
			GameData.stage.levelUpPending = true;
			return;
		}
		this.turnCount++;
		// Shows the skill hint on every level-up while the GameData value under this key is still
		// 0.
		if (GameData.getValue("H\u1ecdc v\u1ec1 K\u1ef9 n\u0103ng") == 0) {
			GameData.stage.showSkillHint = true;
			GameData.stage.messageBox.showText(TextTable.getInstance().getText((short) 191));
		}

		this.attackPower += 5;
		this.defenseBase += 2;
		// Below level 10 every level adds one strength and one vitality. From 10 on, while both
		// are under 40, only levels where level % step == step - 1 gain, with step = level / 10 +
		// 1. In the teens step is 2, so odd levels gain; in the 20s step is 3, so 20, 23, 26 and
		// 29 gain.
		if (this.level < 10) {
			this.strength++;
			this.vitality++;
		} else if (this.strength < 40 && this.vitality < 40) {
			int step = this.level / 10 + 1;
			if (this.level % step == step - 1) {
				this.strength++;
				this.vitality++;
			}
		}

		this.expToNext = 100 * this.level * this.level;
		GameData.stage.refreshView();
		this.recalcStats();
		// Runs after recalcStats so the refill uses the new cap in extra; lastHp is set equal to
		// the new HP.
		this.slot = this.extra;
		this.mp = this.maxMp;
		this.lastHp = this.slot;
	}

	/**
	 * Resets the player for a new game.
	 */
	public final void reset2() {
		// Restores starting values for a new game. Several stats are assigned twice and the later
		// value stands: strength 12, agility 20, vitality 12. Replacing GameData.values drops
		// every script flag before recalcStats runs; skillLevels and the inventory are left as
		// they are.
		this.level = 1;
		this.activeSkillB = -1;
		this.comboCount = 0;
		this.comboTimer = 0;
		this.defPct = 0;
		this.critPct = 0;
		this.expPct = 0;
		this.weaponId = -1;
		this.defense = 0;
		this.mp = 8;
		this.maxMp = 300;
		this.bonusStat = 0;
		this.accuracy = 0;
		this.evasion = 0;
		this.exp = 0;
		this.expToNext = 150;
		this.baseHp = 0;
		this.baseMp = 0;
		this.baseAtk = 0;
		this.baseDef = 0;
		this.atkBonus = 0;
		this.speedBonus = 0;
		this.critBonus = 0;
		this.strength = 0;
		this.agility = 0;
		this.vitality = 0;
		this.maxHp = 300;
		this.maxStamina = 300;
		this.attackPower = 25;
		this.defenseBase = 10;
		this.strength = 12;
		this.agility = 20;
		this.vitality = 12;
		this.activeSkillA = -1;
		this.spiritBuff = null;
		this.currentSkill = null;
		GameData.values = new Hashtable<>();
		this.recalcStats();
	}

	/**
	 * Deserialises player state from the save stream.
	 */
	public final void load(DataInputStream stream) throws IOException {
		// Mirror of save: each read must match the order and width of its write. Position goes
		// through moveTo so the map places the actor.
		this.invulnerable = false;
		this.spiritBuff = null;
		for (int i = 0, n = normalAttacks.length; i < n; i++) {
			normalAttacks[i].flag = stream.readBoolean();
		}

		for (int i = 0, n = specialAttacks.length; i < n; i++) {
			specialAttacks[i].flag = stream.readBoolean();
		}

		tag = stream.readUTF();
		// Java evaluates arguments left to right, so x is read before y, matching save.
		moveTo((int) stream.readShort(), (int) stream.readShort());
		direction = stream.readByte();
		turnCount = stream.readShort();
		activeSkillB = stream.readShort();
		skills[1].onExit(stream.readShort());
		equipRegen = stream.readShort();
		defPct = stream.readShort();
		critPct = stream.readShort();
		expPct = stream.readShort();
		weaponId = stream.readShort();
		slot = stream.readShort();
		defense = stream.readInt();
		damageReduce = stream.readShort();
		mp = stream.readInt();
		maxMp = stream.readInt();
		bonusStat = stream.readShort();
		accuracy = stream.readShort();
		evasion = stream.readShort();
		level = stream.readShort();
		exp = stream.readShort();
		baseHp = stream.readShort();
		baseMp = stream.readShort();
		baseAtk = stream.readShort();
		baseDef = stream.readShort();
		atkBonus = stream.readShort();
		speedBonus = stream.readShort();
		critBonus = stream.readShort();
		evasionBase = stream.readShort();
		maxHp = stream.readShort();
		maxStamina = stream.readShort();
		attackPower = stream.readShort();
		defenseBase = stream.readShort();
		strength = stream.readShort();
		agility = stream.readShort();
		vitality = stream.readShort();
		hpRegen = stream.readShort();
		mpRegen = stream.readShort();
		money = stream.readInt();

		// Only ids that differ from the current frame set change anything: the old image is
		// unloaded by id and the new one is fetched into the same index.
		short[] sIds = ((FrameData) Engine.getInstance().frameTable.get(world.code)).imageIds;
		int idCount = sIds.length;
		for (int i = 0; i < idCount; i++) {
			short imageId;
			if ((imageId = stream.readShort()) != sIds[i]) {
				ImageCache.getInstance().unloadId(sIds[i]);
				images[i] = ImageCache.getInstance().getImage(imageId);
				sIds[i] = imageId;
			}
		}

		// The inventory is rebuilt before the equipped slots are read because each slot id is
		// resolved through getItem. An id missing from the inventory loads as an empty slot.
		items.clear();
		short itemCount = stream.readShort();
		for (int i = 0; i < itemCount; i++) {
			SkillEffect item;
			(item = new SkillEffect()).load(stream);
			items.put(item.getTemplateId(), item);
		}

		for (int i = 0, n = equipped.length; i < n; i++) {
			equipped[i] = null;
			if (stream.readBoolean()) {
				short templateId = stream.readShort();
				equipped[i] = getItem(templateId);
			}
		}

		for (int i = 0, n = skillLevels.length; i < n; i++) {
			skillLevels[i] = stream.readShort();
		}

		SkillEffect.tickCount = stream.readShort();
		SkillEffect.maxIndex = stream.readShort();
		SkillEffect.seedCounter = stream.readShort();
		SkillEffect.roundIndex = stream.readShort();
		// The buffs are reset before recalcStats so old flat buffs do not enter the derived stats.
		activeSkillA = -1;
		buffAccuracy = 0;
		buffEvasion = 0;
		buffDefense = 0;
		notifyMoved();
		recalcStats();
		SkillEffect weapon;
		// The slot 2 and 3 effects are switched off and on again so they are applied over the
		// freshly computed stats.
		if ((weapon = equipped[2]) != null) {
			weapon.tickRemove();
			weapon.tickEffects();
		}

		SkillEffect charm;
		if ((charm = equipped[3]) != null) {
			charm.tickRemove();
			charm.tickEffects();
		}

		world.apply(GameData.player);
		// Both indices are forced to -1 so refreshActiveBuffs sees any equipped weapon or charm as
		// changed and loads its resource again.
		activeSkillA = -1;
		activeSkillB = -1;
		refreshActiveBuffs();
	}

	/**
	 * Reads the frame-set image-id section in the form save writes and swaps any image whose id
	 * changed.
	 */
	private void loadEquips(DataInputStream stream) throws IOException {
		short[] sIds = ((FrameData) Engine.getInstance().frameTable.get(world.code)).imageIds;
		int length = sIds.length;
		for (int i = 0; i < length; i++) {
			short imageId;
			if ((imageId = stream.readShort()) != sIds[i]) {
				ImageCache.getInstance().unloadId(sIds[i]);
				images[i] = ImageCache.getInstance().getImage(imageId);
				sIds[i] = imageId;
			}
		}
	}

	/**
	 * Writes the inventory and the four equipped slots in the same form as those sections of save.
	 */
	private void saveItems(DataOutputStream stream) throws IOException {
		int count = items.size;
		stream.writeShort(count);
		for (int i = 0; i < count; i++) {
			((SkillEffect) items.valueAt(i)).save(stream);
		}

		for (int i = 0, n = this.equipped.length; i < n; i++) {
			if (this.equipped[i] == null) {
				stream.writeBoolean(false);
			} else {
				stream.writeBoolean(true);
				stream.writeShort(this.equipped[i].getTemplateId());
			}
		}
	}

	/**
	 * Reads the inventory first, then resolves each equipped slot against it, as load does.
	 */
	private void loadItems(DataInputStream stream) throws IOException {
		this.items.clear();
		short count = stream.readShort();

		for (int i = 0; i < count; i++) {
			SkillEffect item;
			(item = new SkillEffect()).load(stream);
			this.items.put(item.getTemplateId(), item);
		}

		for (int i = 0, n = this.equipped.length; i < n; i++) {
			this.equipped[i] = null;
			if (stream.readBoolean()) {
				short templateId = stream.readShort();
				this.equipped[i] = this.getItem(templateId);
			}
		}
	}

	/**
	 * Adds resources (money/stamina) from loot or recovery.
	 */
	public final void addResource(int type, int value) {
		// Type 9 adds money and type 10 adds stamina, matching the names getStatName gives those
		// ids. Other types are ignored, and negative values subtract with no floor.
		switch (type) {
		case 9:
			this.money += value;
			return;
		case 10:
			this.stamina += value;
			break;
		default:
			break;
		}
	}

	/**
	 * Returns a display name for a stat id (used in HUDs).
	 */
	public static String getStatName(int type) {
		// Id 4 and any id above 11 fall through to the default label.
		switch (type) {
		case 0:
			return "T\u00e1nh m\u1ea1ng";
		case 1:
			return "L\u1ef1c ph\u00f2ng ng\u1ef1";
		case 2:
			return "L\u1ef1c c\u00f4ng k\u00edch";
		case 3:
			return "N\u1ed9 kh\u00ed";
		case 5:
			return "B\u1ea1o k\u00edch";
		case 6:
			return "Tr\u00fang m\u1ee5c ti\u00eau";
		case 7:
			return "N\u00e9 tr\u00e1nh";
		case 8:
			return "Kinh nghi\u1ec7m";
		case 9:
			return "Ti\u1ec1n";
		case 10:
			return "Tinh thi\u1ebft";
		case 11:
			return "K\u1ef9 n\u0103ng m\u1edbi";
		default:
			return "Kh\u00f4ng bi\u1ebft";
		}
	}

	/**
	 * Rebuilds every derived stat. The skill pass finds each learned skill's value at the sum of
	 * the earlier skillCounts plus level - 1, then writes it to the target of each set bit in
	 * skillBits. The HP and MP caps and the combat stats are then rebuilt from the base fields,
	 * growth fields, buffs and those percents. Call it after any change to skills, level, base
	 * stats or equipment.
	 */
	public final void recalcStats() {
		elementLevel = 0;
		equipAtk = 0;
		equipDef = 0;
		equipAcc = 0;
		equipEva = 0;
		equipCrit = 0;
		equipMove = 0;
		SkillEffect charm = equipped[3];
		int length = skillLevels.length;
		for (int i = 0; i < length; i++) {
			int levelIndex;
			if ((levelIndex = skillLevels[i] - 1) >= 0) {
				int bits = skillBits[i];
				int offset = 0;
				for (int j = 0; j < i; j++) {
					offset += skillCounts[j];
				}
				int value = skillValues[offset + levelIndex];
				// Only bits 0 to 15 are tested. Bit 7, shared by skills 6 to 8, has no case and
				// changes nothing. Every other bit belongs to one skill, and its value is assigned
				// rather than added.
				for (int bit = 0; bit < 16; bit++) {
					if ((bits >> bit & 1) != 1) {
						continue;
					}
					switch (bit) {
					case 0:
						equipAtk = value;
						break;
					case 1:
						equipDef = value;
						break;
					case 2:
						equipAcc = value;
						break;
					case 3:
						equipEva = value;
						break;
					case 4:
						equipCrit = value;
						break;
					case 5:
						// Any level of skill 4 sets this GameData flag, which the movement code
						// checks before it lets the player cross a bridge tile.
						GameData.setValue("Ng\u1ef1 ki\u1ebfm phi thi\u00ean", 1);
						break;
					case 6:
						equipMove = value;
						break;
					// Skill 9's value reaches equipRegen only while the template 120 item is in
					// slot 2. The item's effects are switched off and on around the change so they
					// use the new value.
					case 8:
						if (equipped[2] != null && equipped[2].getTemplateId() == 120) {
							equipped[2].tickRemove();
							equipRegen = value;
							equipped[2].tickEffects();
							GameData.stage.unloadAssets();
							break;
						}
						equipRegen = 0;
						break;
					case 9:
					case 10:
					case 11:
						if (spiritBuff != null) {
							spiritBuff.bonus = value;
						}
						break;
					case 12:
						critRate = value;
						break;
					case 13:
						if (charm != null && charm.getTemplateId() == 122) {
							elementLevel = value;
						}
						break;
					case 14:
						if (charm != null && charm.getTemplateId() == 123) {
							elementLevel = value;
						}
						break;
					case 15:
						if (charm != null && charm.getTemplateId() == 124) {
							elementLevel = value;
						}
						break;
					default:
						break;
					}
				}
			}
		}

		// Example: level 2 gives 40 + 160 + 60 = 260.
		expToNext = 10 * level * level + 80 * level + 60;
		// extra is the HP cap, and current HP (slot) and lastHp are clamped to it; mp is clamped
		// to maxMp the same way.
		extra = baseHp + maxHp;
		maxMp = baseMp + maxStamina;
		int capacity = extra;
		extra = capacity + 0 / 100;
		lastHp = slot = slot > extra ? extra : slot;
		mp = mp > maxMp ? maxMp : mp;
		// counter = baseAtk + attackPower, plus hpBonusPct percent, and later plus defPct percent.
		// Example: 300 with 10 gives 330, and 5 more percent gives 330 + 16 = 346.
		counter = baseAtk + attackPower;
		counter += counter * hpBonusPct / 100;
		// Defense also gains baseAtk * equipCrit / 100; baseAtk 50 with equipCrit 4 adds 2.
		defense = baseDef + defenseBase;
		defense += baseAtk * equipCrit / 100;
		int defenseValue = defense;
		defense = defenseValue + 0 / 100;
		counter += counter * defPct / 100;
		// The flat parts come first, then the percents: accuracy by equipDef, evasion by equipAcc.
		// Example: accuracy 60 with equipDef 5 becomes 63.
		accuracy = atkBonus + strength + buffAccuracy;
		evasion = critBonus + vitality + buffEvasion;
		evasion += evasion * equipAcc / 100;
		accuracy += accuracy * equipDef / 100;
	}

	/**
	 * Loads the role's base stats, animations and attack plans from a data file.
	 */
	public final void setLevel(String resourcePath) {
		// Reads a role file in this order: a skipped short, the stat list, a skipped byte, the
		// Decoder list, an optional extra Decoder that is read and dropped, the normal plans, a
		// skipped byte, the special plans, and a name list that is read and dropped. Any exception
		// is swallowed, so a short or bad file leaves whatever fields were read up to that point.
		try {
			DataInputStream stream;
			(stream = this.units.openStream(resourcePath)).readShort();
			short statCount = stream.readShort();
			// Each stat is a type followed by its value, and types 0 and 3 also set their caps. A
			// type with no case reads no value, so the stream stays aligned only if every listed
			// type is 0, 1, 2, 3, 5, 6 or 7.
			for (int i = 0; i < statCount; i++) {
				short type = stream.readShort();
				switch (type) {
				case 0:
					slot = stream.readShort();
					extra = slot;
					break;
				case 1:
					defense = stream.readShort();
					break;
				case 2:
					counter = stream.readShort();
					break;
				case 3:
					mp = stream.readShort();
					maxMp = mp;
					break;
				case 5:
					accuracy = stream.readShort();
					break;
				case 6:
					bonusStat = stream.readShort();
					break;
				case 7:
					evasion = stream.readShort();
					break;
				default:
					break;
				}
			}

			stream.read();
			// The count byte is read unsigned, allowing up to 255 decoders.
			int skillCount = stream.read() & 0xff;
			skills = new Decoder[skillCount];
			for (int i = 0; i < skillCount; i++) {
				Decoder loaded = Decoder.read(stream);
				skills[i] = loaded;
			}
			if (stream.readBoolean()) {
				Decoder.read(stream);
			}

			// Facing is set to 1 and reset runs with the new decoders before the plans are read.
			direction = 1;
			reset();
			normalAttacks = readPlans(stream);
			stream.readByte();
			specialAttacks = readPlans(stream);
			int nameCount;
			String[] names = new String[nameCount = stream.readByte() & 0xff];
			for (int i = 0; i < nameCount; i++) {
				names[i] = stream.readUTF();
			}

			stream.close();
			// The derived stats are rebuilt last, over the values just read.
			this.recalcStats();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the Decoder section of a role file as setLevel does and drops the optional extra
	 * Decoder.
	 */
	private void readSkills(DataInputStream stream) throws IOException {
		stream.read();
		int count = stream.read() & 0xff;
		skills = new Decoder[count];
		for (int i = 0; i < count; i++) {
			Decoder loaded = Decoder.read(stream);
			skills[i] = loaded;
		}
		if (stream.readBoolean()) {
			Decoder.read(stream);
		}
	}

	/**
	 * Same stat list as in setLevel, including the rule that a type without a case reads no value.
	 */
	private void readStats(DataInputStream stream) throws IOException {
		short count = stream.readShort();
		for (int i = 0; i < count; i++) {
			short type = stream.readShort();
			switch (type) {
			case 0:
				slot = stream.readShort();
				extra = slot;
				break;
			case 1:
				defense = stream.readShort();
				break;
			case 2:
				counter = stream.readShort();
				break;
			case 3:
				mp = stream.readShort();
				maxMp = mp;
				break;
			case 5:
				accuracy = stream.readShort();
				break;
			case 6:
				bonusStat = stream.readShort();
				break;
			case 7:
				evasion = stream.readShort();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads one value for the given type into its field; types 0 and 3 also set their caps, and
	 * any other type reads nothing.
	 */
	private void readStat(DataInputStream stream, int type) throws IOException {
		switch (type) {
		case 0:
			slot = stream.readShort();
			extra = slot;
			return;
		case 1:
			defense = stream.readShort();
			return;
		case 2:
			counter = stream.readShort();
			return;
		case 3:
			mp = stream.readShort();
			maxMp = mp;
			return;
		case 5:
			accuracy = stream.readShort();
			return;
		case 6:
			bonusStat = stream.readShort();
			return;
		case 7:
			evasion = stream.readShort();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the normal plans, one separator byte, then the special plans, as setLevel does.
	 */
	private void readAttacks(DataInputStream stream) throws IOException {
		this.normalAttacks = readPlans(stream);
		stream.readByte();
		this.specialAttacks = readPlans(stream);
	}

	/**
	 * An unsigned count byte, then that many plans that each read their own data. A count of 0
	 * gives an empty array, and a byte of -1 counts as 255.
	 */
	private static MethodCode[] readPlans(DataInputStream stream) throws IOException {
		int count;
		MethodCode[] plans = new MethodCode[count = stream.readByte() & 0xff];
		for (int i = 0; i < count; i++) {
			MethodCode plan;
			(plan = new MethodCode()).read(stream);
			plans[i] = plan;
		}
		return plans;
	}

	/**
	 * Consumes a count byte and that many UTF strings to move past them; the strings are not kept.
	 */
	private static void readNames(DataInputStream stream) throws IOException {
		int count;
		String[] names = new String[count = stream.readByte() & 0xff];
		for (int i = 0; i < count; i++) {
			names[i] = stream.readUTF();
		}
	}

	/**
	 * Adds HP (clamped to max HP).
	 */
	public final void addHp(int amount) {
		// Only the top is clamped to the cap in extra. A negative amount lowers HP with no floor
		// and no death check.
		slot += amount;
		if (slot >= extra) {
			slot = extra;
		}
	}

	/**
	 * Two jobs each tick. Below half MP (mp < maxMp >> 1) with a stack picked by findAutoItems,
	 * one item is used and the method calls itself, so it keeps using items until MP reaches half
	 * or the stacks run out. After that it switches the template 120 item's damage reduction and
	 * mount drawing on or off according to MP and item energy.
	 */
	private void autoUseQi() {
		if (this.mp < this.maxMp >> 1 && this.autoHealMp != null && this.autoHealMp.value > 0) {
			this.autoHealMp.runOps();
			this.autoHealMp.value--;
			StringBuffer buffer;
			(buffer = new StringBuffer()).append("T\u1ef1 \u0111\u1ed9ng s\u1eed d\u1ee5ng");
			buffer.append(this.autoHealMp.template.title);
			buffer.append("Kh\u00f4i ph\u1ee5c n\u1ed9i l\u1ef1c");
			GameData.stage.showMessage(buffer.toString().toCharArray());
			// An emptied stack leaves the inventory, and findAutoItems looks for the next MP item
			// (18, then 20).
			if (this.autoHealMp.value == 0) {
				this.items.remove(this.autoHealMp.getTemplateId());
				this.autoHealMp = null;
				this.findAutoItems();
			}

			this.showEffect = true;
			this.autoUseQi();
			GameData.stage.triggerPopup();
			MissionManager.getInstance().updateActive();
			return;
		}
		SkillEffect weapon;
		// Damage reduction shuts off when MP or the slot 2 item's energy is spent. The messages
		// show only while damageReduce is still non-zero, so each shutdown shows one message
		// instead of one per tick.
		if ((weapon = this.equipped[2]) != null && GameData.player.damageReduce >= 0 && (this.mp <= 0 || weapon.energy <= 0)) {
			if (GameData.player.damageReduce != 0 && weapon.energy <= 0) {
				GameData.stage.messageBox.pageIndex = 114;
				GameData.stage.messageBox.showChoice(
						"Linh kh\u00ed ph\u00e1p b\u1ea3o kh\u00f4ng \u0111\u1ee7, b\u1ea1n c\u00f3 mu\u1ed1n mua V\u00f4 h\u1ea1n linh kh\u00ed kh\u00f4ng?"
								.toCharArray());
			} else if (GameData.player.damageReduce != 0 && this.mp <= 0) {
				GameData.stage.messageBox.showString("Ch\u00e2n kh\u00ed kh\u00f4ng \u0111\u1ee7.");
			}

			GameData.player.damageReduce = 0;
			this.mountActive = false;
		}

		// Example: mp 40 with a template 120 item at energy 10 gives damageReduce 30, so a hit of
		// 100 after defense costs 70.
		if (this.mp > 0 && weapon != null && weapon.getTemplateId() == 120 && weapon.energy > 0) {
			GameData.player.damageReduce = 30;
			this.mountActive = true;
		}
	}

	/**
	 * Adds MP (clamped to max MP).
	 */
	public final void addMp(int amount) {
		// Negative amounts are ignored while invulnerable. Gains are clamped to maxMp, and losses
		// have no floor.
		if (amount < 0 && this.invulnerable) {
			return;
		}

		this.mp += amount;
		if (this.mp >= this.maxMp) {
			this.mp = this.maxMp;
		}
	}

	/**
	 * Restores HP to full.
	 */
	public final void restoreHp() {
		// Sets current HP in slot to the cap in extra.
		this.slot = this.extra;
	}

	/**
	 * Restores MP to full.
	 */
	public final void restoreMp() {
		this.mp = this.maxMp;
	}

	/**
	 * While ItemManager.savedFlag is set, leader is found once through findOverlap and then kept;
	 * once the flag is cleared, leader is dropped.
	 */
	public final void updateSpawn() {
		if (ItemManager.savedFlag && leader == null) {
			leader = this.units.findOverlap(this);
			return;
		}
		if (!ItemManager.savedFlag) {
			leader = null;
		}
	}

	/**
	 * Selects the decoder for the current state, so state must be a valid index into skills.
	 */
	public final void prepare() {
		this.world = this.skills[this.state];
	}

	/**
	 * Per-tick update, in this order: regen and item energy drain, auto items, the status effect,
	 * and then, unless the stage is frozen, skill resources, input, animation, movement and map
	 * events. Input is read only when the stage is not blank, paused is false and state is neither
	 * 6 nor 9.
	 */
	public final void paint() {
		if (this.state == 1) {
			this.idleTicks++;
		}

		// Runs every 16th tick, such as tickCount 32 and 48.
		if ((GameCanvas.tickCount & 0xf) == 0) {
			this.addHp(this.hpRegen);
			this.addMp(this.mpRegen);
		}

		SkillEffect weapon;
		// Same drain as updateMount: one energy every 8 ticks from a template 120 item in slot 2.
		if ((GameCanvas.tickCount & 7) == 0 && (GameData.script == null || GameData.script.isFinished())
				&& (weapon = this.equipped[2]) != null && weapon.getTemplateId() == 120 && !this.invulnerable
				&& !SkillEffect.bypassEnergy) {
			this.spiritBuff = null;
			if (weapon.energy > 0) {
				weapon.energy--;
				GameData.stage.unloadAssets();
			}
		}
		// HP is checked before MP, and the stamina refill follows.
		this.autoRecoverHp();
		this.autoUseQi();
		if (this.energy != 100 && this.autoHealStamina != null && this.equipped[3] != null) {
			this.fillEnergy();
			this.autoHealStamina.value--;
			StringBuffer buffer;
			(buffer = new StringBuffer()).append("T\u1ef1 \u0111\u1ed9ng s\u1eed d\u1ee5ng");
			buffer.append(this.autoHealStamina.template.title);
			buffer.append("Kh\u00f4i ph\u1ee5c th\u1ea7n l\u1ef1c");
			GameData.stage.showMessage(buffer.toString().toCharArray());
			if (this.autoHealStamina.value == 0) {
				this.items.remove(this.autoHealStamina.getTemplateId());
				this.autoHealStamina = null;
			}
		}

		if (this.buffEffect != null) {
			this.buffEffect.apply(this);
		}

		// A frozen stage stops here, after regen and the status tick, so input, movement and
		// events wait.
		if (GameData.stage.frozen) {
			return;
		}
		this.refreshActiveBuffs();
		if (!GameData.stage.blank && !this.paused) {
			if (this.state != 6 && this.state != 9) {
				Controller input = GameData.stage.input;
				// Key 3 with a target marked by checkMonsterAggro fires normalAttacks[0] from
				// state 0, 1, 2 or 4. Unless bypassEnergy is set it needs at least 15 energy in
				// the slot 2 item, and it always needs 30 MP. The mark is cleared and 30 ticks of
				// invulnerability start.
				if (!GameData.stage.isLoading && this.units.targetMarked && input.isPressed(3)
						&& (this.state == 0 || this.state == 4 || this.state == 1 || this.state == 2)) {
					if (!SkillEffect.bypassEnergy && (this.equipped[2] == null || this.equipped[2].energy < 15)) {
						GameData.stage.messageBox.pageIndex = 114;
						GameData.stage.messageBox.showChoice(
								"Linh kh\u00ed ph\u00e1p b\u1ea3o kh\u00f4ng \u0111\u1ee7, b\u1ea1n c\u00f3 mu\u1ed1n mua V\u00f4 h\u1ea1n linh kh\u00ed kh\u00f4ng?"
										.toCharArray());
					} else if (this.mp < 30) {
						GameData.stage.messageBox.showString("N\u1ed9i l\u1ef1c kh\u00f4ng \u0111\u1ee7");
					} else {
						this.mp -= 30;
						if (this.mp < 0) {
							this.mp = 0;
						}

						this.units.targetMarked = false;
						GameData.stage.hasMenuOpen = true;
						// The plan is applied before its decoder becomes world; attach and apply
						// then start its animation.
						this.currentSkill = this.normalAttacks[0];
						this.state = 0;
						this.currentSkill.apply();
						this.world = this.currentSkill.decoder;
						this.attach(true);
						this.world.apply(this);
						input.clearAll();
						this.setInvulnerable(30);
					}
				} else if (!GameData.stage.isLoading && !GameData.stage.hasMenuOpen && input.isPressed(9)
						&& this.activeSkillB >= 0 && this.energy == 100
						&& (this.state == 0 || this.state == 4 || this.state == 1 || this.state == 2)) {
					// Key 9 spends the full energy gauge on startNormalAttack when a charm skill
					// is active (activeSkillB at 0 or more). A locked stage leaves the energy
					// untouched.
					if (!GameData.stage.ultimateLocked) {
						this.energy = 0;
						GameData.stage.arrived = false;
						this.startNormalAttack();
						input.clearAll();
					}
				} else if (this.fireKeyReleased && this.state != 0 && !GameData.stage.isLoading) {
					// A released fire key starts an attack from any state but 0 and first turns
					// toward the side with the most nearby foes.
					this.state = 0;
					this.reset();
					this.turnTowardEnemy();
					this.fireKeyReleased = false;
				} else if (this.state != 0 && this.state != 4) {
					// From states other than 0 and 4: a portal starts the state 6 arc, a bridge
					// tile starts the state 9 crossing, a held direction walks in state 1, and
					// with no key held the player returns to state 2.
					if (this.state != 6 && this.canStep) {
						this.startSpecialAttack();
					} else if (this.state != 9 && this.interacting) {
						this.targetCell = GameData.map.findExitCell();
						this.state = 9;
						this.prepare();
						this.attach(true);
						this.refresh();
						this.world.apply(this);
						this.moving2 = true;
					} else if (input.isPressed(11) || input.isPressed(2)) {
						// Key pairs map to directions: 11 or 2 gives 0 (up), 13 or 8 gives 1
						// (down), 10 or 4 gives 2 (left), 12 or 6 gives 3 (right). These match the
						// signs in the movement switch.
						this.startAction(1, 0);
					} else if (input.isPressed(13) || input.isPressed(8)) {
						this.startAction(1, 1);
					} else if (input.isPressed(10) || input.isPressed(4)) {
						this.startAction(1, 2);
					} else if (input.isPressed(12) || input.isPressed(6)) {
						this.startAction(1, 3);
					} else if (this.state == 2) {
						input.clearAll();
					} else if (!input.isPressed(11) && !input.isPressed(2) && !input.isPressed(13)
							&& !input.isPressed(8) && !input.isPressed(10) && !input.isPressed(4)
							&& !input.isPressed(12) && !input.isPressed(6)) {
						this.state = 2;
						this.reset();
						input.clearAll();
					}
				}
			}
		}

		// Exceptions thrown by world.apply are caught and dropped. In state 6, speed comes from
		// attackFrames instead of the decoder.
		if (this.world != null && this.state != 6) {
			try {
				this.world.apply(this);
			} catch (Exception e) {
			}
		} else {
			// Example: an arc over distance 65 moves 10 per tick in phases 0 to 3 and 5 in phase
			// 4; phases past the array leave speed at 0.
			this.speed = 0;
			this.computeAttackOffset();
			if (this.phase < this.attackFrames.length) {
				this.speed = this.attackFrames[this.phase];
			}
		}

		this.updateSpawn();
		// The labelled block lets a move that does not go through the map skip the portal, bridge
		// and camera updates.
		movement: {
			// While moving is set, stepToward drives the actor and stage.followPlayer runs.
			// Otherwise a step runs only when speed is non-zero or isReady() holds.
			if (this.moving) {
				this.stepToward(false, false);
				GameData.stage.followPlayer();
			} else if (this.speed != 0 || this.isReady()) {
				// Fixed-path moves take drawX/drawY from the current position plus speed along
				// direction, with attackOffset across it. For left and right moves that shifts y,
				// which forms the jump arc.
				if (this.moving2) {
					this.drawX = this.posX;
					this.drawY = this.posY;
					switch (this.direction) {
					case 0:
						this.drawY -= this.speed;
						this.drawX += this.attackOffset;
						break;
					case 1:
						this.drawY += this.speed;
						this.drawX += this.attackOffset;
						break;
					case 2:
						this.drawX -= this.speed;
						this.drawY += this.attackOffset;
						break;
					case 3:
						this.drawX += this.speed;
						this.drawY += this.attackOffset;
						break;
					default:
						break;
					}
				} else {
					this.offsetFrom(this, this.direction, this.speed);
				}

				if (!this.moving2) {
					// When placeAvoiding returns false, the actor is put at drawX/drawY directly,
					// or left alone if that is its current spot, and the tile checks are skipped.
					// When it returns true, the map moves the actor.
					if (!this.units.placeAvoiding(this, this.drawX, this.drawY)) {
						if (this.posX == this.drawX && this.posY == this.drawY) {
							break movement;
						}
						GameData.previousMenu.place(this, this.drawX, this.drawY);
						break movement;
					}
					GameData.map.moveActor(this, this.direction, this.posX, this.posY, this.drawX,
							this.drawY, false, false);
				} else {
					GameData.previousMenu.place(this, this.drawX, this.drawY);
				}

				// Tile checks after a move: a portal arms canStep and a bridge tile arms
				// interacting. Without the skill 4 flag the bridge is refused with text 183 and
				// the player is set back to state 2.
				this.canStep = GameData.map.isOnPortal() && !this.isReady();
				this.interacting = GameData.map.isOnBridgeTile();
				int skillLearned = GameData.getValue("H\u1ecdc v\u1ec1 K\u1ef9 n\u0103ng");
				if (this.interacting && GameData.getValue("Ng\u1ef1 ki\u1ebfm phi thi\u00ean") == 0) {
					this.interacting = false;
					GameData.stage.input.clearAll();
					this.state = 2;
					this.reset();
					GameData.stage.messageBox.showText(TextTable.getInstance().getText((short) 183));
					if (skillLearned <= 0) {
						GameData.stage.showSkillHint = true;
					}
				}

				GameData.stage.followPlayer();
			}
		}

		// While isReady() holds, leader is made solid during the move unless the stage's follower
		// is free. It is made non-solid again before the event lookup, which then uses the
		// leader's position instead of the player's.
		if (this.isReady() && !GameData.stage.followerFree) {
			leader.solid = true;
		}

		this.updateInvulnerable();
		if (GameData.script == null || GameData.script.isFinished()) {
			if (this.isReady()) {
				leader.solid = false;
			}

			int x = this.posX;
			int y = this.posY;
			if (this.isReady()) {
				x = leader.posX;
				y = leader.posY;
			}

			ScriptPlayer event;
			// A label at that position becomes the running script. A script that finishes during
			// its first run is cleared at once.
			if ((event = GameData.map.labelAt(x, y)) != null) {
				event.reset();
				GameData.script = event;
				event.run();
				if (GameData.script.isFinished()) {
					GameData.script = null;
				}
				return;
			}
		}
	}

	/**
	 * Advances the animation frame and plays the sound tied to a new phase.
	 */
	public final void updateArrow() {
		// A sound command runs only when the phase changes. It is found through world.findIndex
		// for the current frame and the new phase, and a negative index means no sound.
		byte previousPhase = this.phase;
		this.stepPhase();
		int sound;
		if (previousPhase != this.phase && (sound = this.world.findIndex(this.frame, this.phase)) >= 0) {
			GameData.stage.runCommand(sound);
		}
	}

	/**
	 * Applies the status effect once, as paint does each tick.
	 */
	private void tickBuffEffect() {
		if (this.buffEffect != null) {
			this.buffEffect.apply(this);
		}
	}

	/**
	 * One movement step with its own collision pass. Fixed-path moves are placed directly. Walking
	 * checks units first, then NPCs; a hit pulls drawX/drawY back next to the obstacle and the
	 * actor is placed there, and with no hit the map moves it. Tile checks and stage.followPlayer
	 * come last, unless a blocked step left the actor where it was.
	 */
	private void moveStep() {
		if (this.speed == 0 && !this.isReady()) {
			return;
		}
		if (this.moving2) {
			this.drawX = this.posX;
			this.drawY = this.posY;
			switch (this.direction) {
			case 0:
				this.drawY -= this.speed;
				this.drawX += this.attackOffset;
				break;
			case 1:
				this.drawY += this.speed;
				this.drawX += this.attackOffset;
				break;
			case 2:
				this.drawX -= this.speed;
				this.drawY += this.attackOffset;
				break;
			case 3:
				this.drawX += this.speed;
				this.drawY += this.attackOffset;
				break;
			default:
				break;
			}
		} else {
			this.offsetFrom(this, this.direction, this.speed);
		}

		if (!this.moving2) {
			int targetX = this.drawX;
			int targetY = this.drawY;
			int moveDirection;
			// The swept box runs from start to target, 5 wider on each side for up and down moves
			// and 4 taller for left and right moves.
			if ((moveDirection = this.direction) <= 1) {
				this.units.occupancy.set(this.posX - 5, this.posY, targetX + 5, targetY);
			} else {
				this.units.occupancy.set(this.posX, this.posY - 4, targetX, targetY + 4);
			}

			boolean blocked = false;
			int size = this.units.itemsByName.size();
			for (int i = 0; i < size; i++) {
				Unit unit;
				// A unit counts as an obstacle according to its passive, active2, solid, enabled,
				// gravity and action flags, and each one gets a 10 by 8 box around its position.
				if ((!(unit = this.units.items[i]).passive || !unit.active2) && (!unit.type.solid || !unit.active2)
						&& unit.enabled && !unit.type.ignoresGravity && (unit.type.solid || unit.type.actions.length == 0)) {
					this.units.scratchMap.set(unit.posX - 5, unit.posY - 4, unit.posX + 5,
							unit.posY + 4);
					if (this.units.occupancy.intersects(this.units.scratchMap)) {
						// The player stops just outside the unit's box, 9 from its centre
						// vertically or 11 horizontally. Example: moving up from y 120 toward a
						// unit at y 100 stops at y 109.
						switch (moveDirection) {
						case 0:
							if (this.posY > unit.posY) {
								this.drawY = unit.posY + 8 + 1;
							}
							break;
						case 1:
							if (this.posY < unit.posY) {
								this.drawY = unit.posY - 8 - 1;
							}
							break;
						case 2:
							if (this.posX > unit.posX) {
								this.drawX = unit.posX + 10 + 1;
							}
							break;
						case 3:
							if (this.posX < unit.posX) {
								this.drawX = unit.posX - 10 - 1;
							}
							break;
						default:
							break;
						}
						blocked = true;
						break;
					}
				}
			}

			if (!blocked) {
				// NPC boxes are tested against the target point only. A hit puts the step 2 beyond
				// the box edge that faces the player.
				for (int i = 0; i < this.units.textCount; i++) {
					Actor2 npc;
					if ((npc = this.units.texts[i]).enabled) {
						npc.fillBounds(this.units.occupancy);
						this.units.occupancy.offset(npc.posX, npc.posY);
						if (this.units.occupancy.contains(targetX, targetY)) {
							switch (moveDirection) {
							case 0:
								this.drawY += this.units.occupancy.bottom - this.drawY + 2;
								break;
							case 1:
								this.drawY -= this.drawY - this.units.occupancy.top + 2;
								break;
							case 2:
								this.drawX += this.units.occupancy.right - this.drawX + 2;
								break;
							case 3:
								this.drawX -= this.drawX - this.units.occupancy.left + 2;
								break;
							default:
								break;
							}
							blocked = true;
							break;
						}
					}
				}
			}

			if (blocked) {
				// A blocked step that did not move returns before the tile checks.
				if (this.posX == this.drawX && this.posY == this.drawY) {
					return;
				}
				GameData.previousMenu.place(this, this.drawX, this.drawY);
				return;
			}
			GameData.map.moveActor(this, this.direction, this.posX, this.posY, this.drawX, this.drawY,
					false, false);
		} else {
			GameData.previousMenu.place(this, this.drawX, this.drawY);
		}

		this.canStep = GameData.map.isOnPortal() && !this.isReady();
		this.interacting = GameData.map.isOnBridgeTile();
		int skillLearned = GameData.getValue("H\u1ecdc v\u1ec1 K\u1ef9 n\u0103ng");
		if (this.interacting && GameData.getValue("Ng\u1ef1 ki\u1ebfm phi thi\u00ean") == 0) {
			this.interacting = false;
			Controller input;
			(input = GameData.stage.input).bits = 0;
			this.state = 2;
			this.reset();
			GameData.stage.messageBox.showText(TextTable.getInstance().getText((short) 183));
			if (skillLearned <= 0) {
				GameData.stage.showSkillHint = true;
			}
		}

		GameData.stage.followPlayer();
	}

	/**
	 * Called when an animation finishes (attack/hurt/jump/flight).
	 */
	public final void advance() {
		// Ends an animation according to state. States 4, 5 and 6 return to state 2 and clear the
		// fixed path. State 9 finishes once the target cell is reached and otherwise restarts.
		// Other non-zero states loop. State 0 either ends the attack or, if fire was released in
		// the meantime, chains to the next frame of world.
		if (this.state != 4 && this.state != 5 && this.state != 6) {
			if (this.state == 9) {
				if (this.posX >> 4 == (this.targetCell >> 16 & 0xffff)
						&& this.posY >> 4 == (this.targetCell & 0xffff)) {
					this.state = 2;
					this.reset();
					this.moving2 = false;
					this.interacting = false;
					return;
				}
				this.update();
				return;
			}
			if (this.state != 0) {
				this.update();
				return;
			}
			if (!this.fireKeyReleased) {
				this.endAttack();
				return;
			}
			this.fireKeyReleased = false;
			this.frame++;
			// Example: a stride of 3 allows frames 0, 1 and 2, so a release during frame 2 ends
			// the attack.
			if (this.frame >= this.world.stride) {
				this.endAttack();
				return;
			}
			this.lookupValue = this.world.lookup(this.direction, this.frame);
			this.update();
			this.world.apply(this);
			return;
		}
		this.state = 2;
		this.reset();
		this.moving2 = false;
		this.canStep = false;
	}

	/**
	 * Reverts the plan's apply, resets the combo frame, runs stage command 0 and returns to state
	 * 2. The hit handlers run the same revert and command before their hurt states.
	 */
	private void endAttack() {
		if (this.currentSkill != null) {
			this.currentSkill.revert();
			this.currentSkill = null;
		}

		this.frame = 0;
		GameData.stage.runCommand(0);
		this.state = 2;
		this.reset();
	}

	/** Faces the side with the most nearby hostile units if none is in front. */
	private void turnTowardEnemy() {
		// A unit counts for one side only, tested in the order left, right, up, down: within 48
		// along that axis and 16 across it. Ties go to the lower index because max changes only on
		// a strict rise. Example: facing 0 with counts {0, 1, 3, 0} turns to 2.
		byte[] counts = new byte[4];
		boolean found = false;
		int size = this.units.itemsByName.size();

		for (int i = 0; i < size; i++) {
			Unit unit;
			if ((unit = this.units.items[i]).passive && unit.enabled && !unit.hidden) {
				int dx = unit.posX - this.posX;
				int dy = unit.posY - this.posY;
				boolean nearX = Math.abs(dx) <= 16;
				boolean nearY = Math.abs(dy) <= 16;
				if (dx <= 0 && dx >= -48 && nearY) {
					counts[2]++;
					found = true;
				} else if (dx >= 0 && dx <= 48 && nearY) {
					counts[3]++;
					found = true;
				} else if (dy <= 0 && dy >= -48 && nearX) {
					counts[0]++;
					found = true;
				} else if (dy >= 0 && dy <= 48 && nearX) {
					counts[1]++;
					found = true;
				}
			}
		}

		if (counts[this.direction] == 0 && found) {
			int best = -1;
			byte max = 0;
			for (int i = 0; i < counts.length; i++) {
				if (counts[i] > max) {
					max = counts[i];
					best = i;
				}
			}

			if (best != this.direction) {
				this.direction = best;
				this.notifyMoved();
			}
		}
	}

	/**
	 * Builds the vertical arc of a left or right jump from attackCount and the countdown
	 * attackStep: rising values for the first limit ticks, then mirrored falling values. limit is
	 * attackCount / 2, less one when attackCount is odd, capped at 3. Example: attackCount 6 gives
	 * -5, -10, -20, 0, 20, 10, 5, which sum to 0, so the player lands at the starting height.
	 */
	private void computeAttackOffset() {
		int[] backward = new int[] {-5, -10, -20};
		int[] forward = new int[] {5, 10, 20};
		int limit = this.attackCount >> 1;
		if ((this.attackCount & 1) == 1) {
			limit--;
		}

		limit = limit >= 3 ? 3 : limit;
		int elapsed = this.attackCount - this.attackStep;
		this.attackOffset = 0;
		int playerDirection;
		if ((playerDirection = GameData.player.direction) == 2 || playerDirection == 3) {
			if (elapsed < limit) {
				this.attackOffset = backward[elapsed];
			} else if (this.attackStep < limit && this.attackStep >= 0) {
				this.attackOffset = forward[this.attackStep];
			}
		}

		// In phase 3 the countdown drives the phase: a step of 3 or more sets phase 1, step 2 sets
		// phase 2 and step 1 keeps phase 3.
		if (this.phase == 3) {
			if (this.attackStep >= 3) {
				this.phase = 1;
			} else if (this.attackStep == 2) {
				this.phase = 2;
			} else if (this.attackStep == 1) {
				this.phase = 3;
			}
		}

		this.attackStep--;
	}

	/**
	 * Starts the state 6 jump across the distance from findExitDistance: distance / 10 ticks of
	 * arc, with speed 10 in phases 0 to 3 and the remainder in phase 4. frameLimit must be at
	 * least 4 for the stores below to fit the array.
	 */
	private void startSpecialAttack() {
		int distance = GameData.map.findExitDistance();
		this.state = 6;
		this.prepare();
		this.attach(true);
		this.refresh();
		this.world.apply(this);
		this.attackStep = (byte) (distance / 10);
		this.attackCount = this.attackStep;
		this.attackFrames = new int[(this.frameLimit + 1)];
		this.attackFrames[0] = 10;
		this.attackFrames[1] = 10;
		this.attackFrames[2] = 10;
		this.attackFrames[3] = 10;
		this.attackFrames[4] = distance % 10;
		this.speed = this.attackFrames[0];
		this.moving2 = true;
	}

	/**
	 * Same input pass as the one inline in paint. It clears input through bits = 0 and ends each
	 * branch with a return.
	 */
	private void handleAttackInput() {
		if (this.state != 6 && this.state != 9) {
			Controller input = GameData.stage.input;
			if (!GameData.stage.isLoading && this.units.targetMarked && input.isPressed(3)
					&& (this.state == 0 || this.state == 4 || this.state == 1 || this.state == 2)) {
				if (!SkillEffect.bypassEnergy && this.equipped[2].energy < 15) {
					GameData.stage.messageBox.pageIndex = 114;
					GameData.stage.messageBox.showChoice(
							"Linh kh\u00ed ph\u00e1p b\u1ea3o kh\u00f4ng \u0111\u1ee7, b\u1ea1n c\u00f3 mu\u1ed1n mua V\u00f4 h\u1ea1n linh kh\u00ed kh\u00f4ng?"
									.toCharArray());
					return;
				}
				if (this.mp < 30) {
					GameData.stage.messageBox.showString("N\u1ed9i l\u1ef1c kh\u00f4ng \u0111\u1ee7");
					return;
				}
				this.mp -= 30;
				if (this.mp < 0) {
					this.mp = 0;
				}

				this.units.targetMarked = false;
				GameData.stage.hasMenuOpen = true;
				this.currentSkill = this.normalAttacks[0];
				this.state = 0;
				this.currentSkill.apply();
				this.world = this.currentSkill.decoder;
				this.attach(true);
				this.world.apply(this);
				input.bits = 0;
				this.setInvulnerable(30);
				return;
			}
			if (!GameData.stage.isLoading && !GameData.stage.hasMenuOpen && input.isPressed(9)
					&& this.activeSkillB >= 0 && this.energy == 100
					&& (this.state == 0 || this.state == 4 || this.state == 1 || this.state == 2)) {
				if (GameData.stage.ultimateLocked) {
					return;
				}

				this.energy = 0;
				GameData.stage.arrived = false;
				this.startNormalAttack();
				input.bits = 0;
				return;
			}
			if (this.fireKeyReleased && this.state != 0 && !GameData.stage.isLoading) {
				this.state = 0;
				this.reset();
				this.turnTowardEnemy();
				this.fireKeyReleased = false;
				return;
			}
			if (this.state != 0 && this.state != 4) {
				if (this.state != 6 && this.canStep) {
					this.startSpecialAttack();
					return;
				}
				if (this.state != 9 && this.interacting) {
					this.targetCell = GameData.map.findExitCell();
					this.state = 9;
					this.prepare();
					this.attach(true);
					this.refresh();
					this.world.apply(this);
					this.moving2 = true;
					return;
				}
				if (input.isPressed(11) || input.isPressed(2)) {
					this.startAction(1, 0);
				} else if (input.isPressed(13) || input.isPressed(8)) {
					this.startAction(1, 1);
				} else if (input.isPressed(10) || input.isPressed(4)) {
					this.startAction(1, 2);
				} else if (input.isPressed(12) || input.isPressed(6)) {
					this.startAction(1, 3);
				} else if (this.state == 2) {
					input.bits = 0;
				} else if (!input.isPressed(11) && !input.isPressed(2) && !input.isPressed(13)
						&& !input.isPressed(8) && !input.isPressed(10) && !input.isPressed(4)
						&& !input.isPressed(12) && !input.isPressed(6)) {
					this.state = 2;
					this.reset();
					input.bits = 0;
				}
			}
		}
	}

	/**
	 * Starts the first special attack plan and grants brief invulnerability.
	 */
	public final void startNormalAttack() {
		// No MP is taken here; the key 9 path that calls it spends the energy gauge.
		// Invulnerability lasts 15 ticks.
		this.currentSkill = this.specialAttacks[0];
		this.state = 0;
		this.currentSkill.apply();
		this.world = this.currentSkill.decoder;
		this.attach(true);
		this.world.apply(this);
		this.setInvulnerable(15);
	}

	/**
	 * Maps the slot 2 item (118, 119, 121) to activeSkillA 0 to 2 and the slot 3 item (122, 123,
	 * 124) to activeSkillB 0 to 2. On each change it frees the old ObjectInfo frames and loads the
	 * file for the new index: the charm goes to cameraTarget, the weapon to enemyTheme. An item
	 * with another template leaves its index unchanged.
	 */
	public final void refreshActiveBuffs() {
		SkillEffect weapon = this.equipped[2];
		SkillEffect charm;
		if ((charm = this.equipped[3]) == null && weapon == null) {
			this.activeSkillA = -1;
			this.activeSkillB = -1;
			if (GameData.stage.cameraTarget != null) {
				this.ui.remove((int) GameData.stage.cameraTarget.frames.code);
				GameData.stage.cameraTarget = null;
			}

			if (GameData.stage.enemyTheme != null) {
				this.ui.remove((int) GameData.stage.enemyTheme.frames.code);
				GameData.stage.enemyTheme = null;
			}
			return;
		}

		boolean weaponChanged = false;
		boolean charmChanged = false;
		if (weapon != null) {
			if (weapon.getTemplateId() == 118 && this.activeSkillA != 0) {
				this.activeSkillA = 0;
				weaponChanged = true;
			}

			if (weapon.getTemplateId() == 119 && this.activeSkillA != 1) {
				this.activeSkillA = 1;
				weaponChanged = true;
			}

			if (weapon.getTemplateId() == 121 && this.activeSkillA != 2) {
				this.activeSkillA = 2;
				weaponChanged = true;
			}
		}

		if (charm != null) {
			if (charm.getTemplateId() == 122 && this.activeSkillB != 0) {
				this.activeSkillB = 0;
				charmChanged = true;
			}

			if (charm.getTemplateId() == 123 && this.activeSkillB != 1) {
				this.activeSkillB = 1;
				charmChanged = true;
			}

			if (charm.getTemplateId() == 124 && this.activeSkillB != 2) {
				this.activeSkillB = 2;
				charmChanged = true;
			}
		}

		if (GameData.stage.cameraTarget != null && charmChanged) {
			this.ui.remove((int) GameData.stage.cameraTarget.frames.code);
		}

		if (GameData.stage.enemyTheme != null && weaponChanged) {
			this.ui.remove((int) GameData.stage.enemyTheme.frames.code);
		}

		// Indexed by activeSkillB and activeSkillA respectively.
		String[] charmFiles = new String[] {"role15.dat", "role17.dat", "role16.dat"};
		String[] weaponFiles = new String[] {"role41.dat", "role42.dat", "role43.dat"};
		if (this.activeSkillB >= 0 && charmChanged) {
			GameData.stage.cameraTarget = new ObjectInfo();
			GameData.stage.cameraTarget.load(charmFiles[this.activeSkillB]);
			this.ui.loadResource(GameData.stage.cameraTarget.frames.code);
		}

		if (this.activeSkillA >= 0 && weaponChanged) {
			GameData.stage.enemyTheme = new ObjectInfo();
			GameData.stage.enemyTheme.load(weaponFiles[this.activeSkillA]);
			this.ui.loadResource(GameData.stage.enemyTheme.frames.code);
		}
	}

	/**
	 * Pressing the current direction again while in state 1 returns early, so the walk animation
	 * is not reset every tick. idleTicks restarts only when state 1 is entered from another state.
	 */
	private void startAction(int mode, int newDirection) {
		if (this.state == 1 && this.direction == newDirection) {
			return;
		}
		if (this.state != 1) {
			this.idleTicks = 0;
		}

		this.state = 1;
		this.direction = newDirection;
		this.reset();
	}

	/**
	 * True while an action other than standing or walking plays (attack, hurt, jump, flight).
	 */
	public final boolean isBusy() {
		return this.state != 2 && this.state != 1;
	}

	/** Moves the player to the given position. */
	public final void moveTo(int x, int y) {
		GameData.previousMenu.place(this, x, y);
	}

	/**
	 * Draws the shadow only in states 0, 1, 2 and 4. Anchor 33 is Graphics.HCENTER |
	 * Graphics.BOTTOM, and the two ints are subtracted from the position.
	 */
	private void drawShadow(Graphics graphics, int shadowWidth, int shadowHeight) {
		if (this.state == 2 || this.state == 4 || this.state == 0 || this.state == 1) {
			graphics.drawImage(this.shadowImage, this.posX - shadowWidth, this.posY - shadowHeight + 3, 33);
		}
	}

	/**
	 * Draws in layers: the shadow, mountAnim under the sprite, the sprite, the status effect,
	 * mountAnimB over it (also while invulnerable), then the cursor effect shown after an
	 * auto-used item. The two ints are subtracted from positions before drawing.
	 */
	public final void draw(Graphics var1, int var2, int var3) {
		if (this.state == 2 || this.state == 4 || this.state == 0 || this.state == 1) {
			var1.drawImage(this.shadowImage, this.posX - var2, this.posY - var3 + 3, 33);
		}

		if (!GameData.stage.blank && this.mountActive) {
			this.mountAnim.posX = this.posX;
			this.mountAnim.posY = this.posY;
			this.mountAnim.draw(var1, var2, var3);
			this.mountAnim.updateArrow();
		}

		this.drawSprite(var1, var2, var3);
		if (this.buffEffect != null) {
			this.buffEffect.render(var1, this);
		}

		if (!GameData.stage.blank && (this.mountActive || this.invulnerable)) {
			this.mountAnimB.posX = this.posX;
			this.mountAnimB.posY = this.posY;
			this.mountAnimB.draw(var1, var2, var3);
			this.mountAnimB.updateArrow();
		}

		if (this.showEffect) {
			GameData.stage.cursorSprite.posX = this.posX;
			GameData.stage.cursorSprite.posY = this.posY;
			GameData.stage.cursorSprite.drawSprite(var1, var2, var3);
			// When the cursor animation is done, showEffect clears and update is called on the
			// sprite.
			if (GameData.stage.cursorSprite.isDone()) {
				this.showEffect = false;
				GameData.stage.cursorSprite.update();
				return;
			}
			GameData.stage.cursorSprite.stepPhase();
		}
	}

	private void drawEmpty(Graphics graphics, int shadowWidth, int shadowHeight) {
	}

	/**
	 * Handles a key press event.
	 */
	public final void onKeyPressed(int event) {
		// Codes -5 and 53 (Canvas.KEY_NUM5) both act as fire: they arm fireKeyDown and try an
		// interaction. If that interaction set stage.ready or isLoading, the flag is dropped so
		// the release does not attack.
		if (paused) {
			return;
		}
		switch (event) {
		case -5:
		case 53:
			fireKeyDown = true;
			tryInteract();
			break;
		default:
			break;
		}
		if (GameData.stage.ready || GameData.stage.isLoading) {
			fireKeyDown = false;
		}
	}

	/** Starts the event of the unit or NPC the player is facing, if any. */
	private void tryInteract() {
		// Two searches. Enabled units that are not passive are tested in a 16-pixel square ahead
		// of the player, and the first one found ends the search; if it has a script at index 0,
		// it and the player face each other and stage.ready is set. Otherwise NPCs in state 2 that
		// have a script are tested against a probe box around the player.
		if (GameData.stage.ready || GameData.stage.isLoading) {
			return;
		}
		if (GameData.script != null && !GameData.script.isFinished()) {
			return;
		}
		int size = this.units.itemsByName.size();
		Player2 character = GameData.player;
		int facing = character.direction;
		int x = character.posX;
		int y = character.posY;
		ScriptPlayer talkEvent = null;
		for (int i = 0; i < size; i++) {
			Unit unit;
			if ((unit = this.units.items[i]).passive || !unit.enabled) {
				continue;
			}
			int dx = unit.posX - x;
			int dy = unit.posY - y;
			// Example facing 0: a unit qualifies when dx is -16 to 15 and dy is -16 to 0, so it
			// stands at or above the player.
			if ((facing != 0 || dx < -16 || dx >= 16 || dy < -16 || dy > 0)
					&& (facing != 1 || dx < -16 || dx >= 16 || dy > 16 || dy < 0)
					&& (facing != 2 || dy < -16 || dy >= 16 || dx < -16 || dx > 0)
					&& (facing != 3 || dy < -16 || dy >= 16 || dx > 16 || dx < 0)) {
				continue;
			}
			ScriptPlayer onMove;
			if ((onMove = unit.getItem(0)) != null) {
				onMove.reset();
				character.state = 2;
				character.reset();
				GameData.stage.cursor = unit;
				GameData.stage.loadIndex = unit.direction;
				// The unit turns opposite the player: facing 0 sets it to 1, 2 to 3, 1 to 0 and 3
				// to 2. Its previous direction is kept in stage.loadIndex.
				if (facing != 0 && facing != 2) {
					unit.direction = character.direction - 1;
				} else {
					unit.direction = character.direction + 1;
				}
				unit.notifyMoved();
				talkEvent = onMove;
			}
			break;
		}
		if (talkEvent != null) {
			GameData.stage.ready = true;
			GameData.script = talkEvent;
			return;
		}

		Actor2 target = null;
		Player2 examiner;
		if ((examiner = GameData.player) != null) {
			int examinerFacing = examiner.direction;
			int ex = examiner.posX;
			int ey = examiner.posY;
			// The probe runs from x-5 to x+10 and from y-5 to y+5 around the player.
			this.units.scratchMap.set(ex - 5, ey - 5, ex + 10, ey + 5);
			for (int i = 0; i < this.units.textCount; i++) {
				Actor2 npc = this.units.texts[i];
				if (npc.state == 2 && npc.enabled && npc.currentImage() != null) {
					npc.getBounds(this.units.occupancy);
					if (!this.units.occupancy.isEmpty()) {
						this.units.occupancy.offset(npc.posX, npc.posY);
						if (this.units.occupancy.intersects(this.units.scratchMap)) {
							// An NPC on the facing side is accepted on any overlap. One on the
							// other side passes only if its box overlaps the probe by more than
							// the probe's full height and full width; otherwise the loop moves on.
							if ((examinerFacing != 0 || npc.posY > ey) && (examinerFacing != 1 || npc.posY < ey)
									&& (examinerFacing != 2 || npc.posX > ex)
									&& (examinerFacing != 3 || npc.posX < ex)) {
								Rect region = this.units.occupancy;
								Rect probe = this.units.scratchMap;
								if ((!region.intersects(probe) ? 0
										: region.top < probe.top ? region.bottom - probe.top : probe.bottom - region.top)
										<= probe.height()) {
									continue;
								}
								if ((!region.intersects(probe) ? 0
										: region.left < probe.left ? region.right - probe.left : probe.right - region.left)
										<= probe.right - probe.left) {
									continue;
								}
							}
							examiner.state = 2;
							examiner.reset();
							target = npc;
							break;
						}
					}
				}
			}
		}

		ScriptPlayer event;
		if (target != null && (event = target.currentImage()) != null) {
			// isLoading marks the NPC script as running. The script starts from reset and
			// currentProfile records the NPC.
			GameData.stage.isLoading = true;
			event.reset();
			GameData.script = event;
			GameData.stage.currentProfile = target;
		}
	}

	/**
	 * Handles a key release event.
	 */
	public final void onKeyReleased(int event) {
		// A fire release arms fireKeyReleased only if its press was seen and neither stage.ready
		// nor isLoading is set. While either is set, fireKeyDown is just cleared.
		if (paused) {
			return;
		}
		if (!GameData.stage.ready && !GameData.stage.isLoading) {
			switch (event) {
			case -5:
			case 53:
				if (fireKeyDown) {
					fireKeyReleased = true;
					fireKeyDown = false;
				}
				break;
			default:
				break;
			}
			return;
		}
		fireKeyDown = false;
	}

	/**
	 * Handles a melee hit from a monster.
	 */
	public final void takeMonsterHit(Unit unit) {
		// Order matters. Invulnerability is checked first. The unit's pending status and the
		// spirit drain come next and apply even if the hit is then dodged. Facing, the dodge roll
		// and the damage follow. Damage is the unit's value minus defense, varied by up to 10
		// percent either way, then cut by damageReduce percent.
		if (invulnerable) {
			return;
		}
		if (unit.pendingTask != null) {
			buffEffect = unit.pendingTask.copy();
			unit.pendingTask = null;
		}
		if (spiritBuff != null) {
			StatusEffect spirit = spiritBuff;
			if (spirit.enabled) {
				switch (spirit.type) {
				case 5: {
					// Example: counter 80 with value 25 drains 20 HP from the attacker.
					int drain = unit.counter * spirit.value / 100;
					unit.slot -= drain;
					break;
				}
				default:
					break;
				}
			}
		}
		if (this.state != 0) {
			// Turning to the opposite of the attacker's direction (0 and 1, 2 and 3 swap) faces
			// it, except in state 0.
			if (unit.direction != 0 && unit.direction != 2) {
				this.direction = unit.direction - 1;
			} else {
				this.direction = unit.direction + 1;
			}
		}
		int damage;
		// A zero damage value sets HP straight to 0 and returns before the dodge roll and the
		// death check.
		if ((damage = unit.getDamage()) == 0) {
			slot = 0;
			return;
		}

		int chance = GameData.randomRange(0, 100);
		if (this.evasion / 5 + 10 > chance) {
			return;
		}
		int raw = damage - this.defense;
		// Example: damage 260 and defense 60 give raw 200; a roll of 25 adds 10 for 210, and
		// damageReduce 30 leaves 147.
		int adjustedDamage = raw + raw * GameData.randomRange(-50, 50) / 500;
		int taken;
		// Only a negative result becomes 1; a result of 0 stays 0.
		if ((taken = adjustedDamage - adjustedDamage * damageReduce / 100) < 0) {
			taken = 1;
		}
		lastHp = this.slot;
		// Subtracts the low 24 bits of the amount, which for a positive result below 2^24 is the
		// whole amount.
		this.slot -= taken & 0xffffff;
		autoRecoverHp();
		// Auto healing runs before the check, so a heal item can lift HP back up. Death means HP
		// below 0, not equal to 0.
		if (this.slot < 0) {
			onDeath();
			return;
		}
		if (currentSkill != null) {
			currentSkill.revert();
			currentSkill = null;
		}
		// Stage command 0 is the same one endAttack runs when an attack ends.
		GameData.stage.runCommand(0);
		// An attackable unit sends the player to state 5, any other unit to state 4. advance
		// returns both to state 2.
		if (unit.isAttackable()) {
			state = 5;
			reset();
			return;
		}
		state = 4;
		reset();
	}

	/**
	 * Below half HP (slot < extra >> 1) with a picked stack, uses one item and then calls itself,
	 * so it keeps healing until HP reaches half or the HP stacks run out. Each nested call shows
	 * its own message, and the popup and mission update run once per level of recursion. With
	 * extra 400 it fires below 200.
	 */
	private void autoRecoverHp() {
		if (this.autoHealHp == null) {
			return;
		}
		if (this.slot >= this.extra >> 1) {
			return;
		}
		this.inCombat = true;
		this.autoHealHp.runOps();
		this.autoHealHp.value--;
		if (this.lastHp < this.slot) {
			this.lastHp = this.slot;
		}

		StringBuffer buffer;
		(buffer = new StringBuffer()).append("T\u1ef1 \u0111\u1ed9ng s\u1eed d\u1ee5ng");
		buffer.append(this.autoHealHp.template.title);
		buffer.append("Kh\u00f4i ph\u1ee5c sinh m\u1ec7nh");
		GameData.stage.showMessage(buffer.toString().toCharArray());
		if (this.autoHealHp.value == 0) {
			this.items.remove(this.autoHealHp.getTemplateId());
			this.autoHealHp = null;
			this.findAutoItems();
		}
		this.showEffect = true;
		this.autoRecoverHp();
		GameData.stage.triggerPopup();
		MissionManager.getInstance().updateActive();
	}

	/**
	 * Picks the first present HP item (17, then 19), MP item (18, then 20) and stamina item 127.
	 * All three are cleared first, so an emptied stack is never kept. It runs when a new stack
	 * arrives and when an auto stack empties.
	 */
	public final void findAutoItems() {
		this.autoHealHp = null;
		this.autoHealMp = null;
		this.autoHealStamina = null;

		short[] hpItems = new short[] {17, 19};
		for (short id : hpItems) {
			SkillEffect item;
			if ((item = this.getItem(id)) != null) {
				this.autoHealHp = item;
				GameData.stage.unloadAssets();
				break;
			}
		}

		short[] mpItems = new short[] {18, 20};
		int length = hpItems.length;
		for (int i = 0; i < length; i++) {
			SkillEffect item;
			if ((item = this.getItem(mpItems[i])) != null) {
				this.autoHealMp = item;
				GameData.stage.unloadAssets();
				break;
			}
		}

		this.autoHealStamina = this.getItem((short) 127);
	}

	/**
	 * Handles being hit by a projectile.
	 */
	public final void takeHit(Arrow hit) {
		// A projectile hits once. targetSet is checked and set before the invulnerability test, so
		// a projectile that reaches an invulnerable player is still spent. A flipped projectile
		// can hit again.
		if (hit.targetSet && !hit.info.flipped) {
			return;
		}

		boolean wasSet = hit.targetSet;
		hit.targetSet = true;

		if (this.invulnerable) {
			return;
		}

		// On a solid projectile's first contact, its hitbox status is copied unless an enabled
		// status is already active. Unless the projectile is flipped or locked, it is moved to the
		// player's position.
		if (hit.info.solid && !wasSet) {
			if (GameData.player.buffEffect == null || !GameData.player.buffEffect.enabled) {
				GameData.player.buffEffect = hit.info.hitbox.copy();
			}
			hit.targetSet = true;
			if (!hit.info.flipped && !hit.info.locked) {
				GameData.currentMenu.place(hit, GameData.player.posX, GameData.player.posY);
			}
		}

		if (this.state != 0) {
			if (hit.direction != 0 && hit.direction != 2) {
				this.direction = hit.direction - 1;
			} else {
				this.direction = hit.direction + 1;
			}
		}
		int power;
		// Power is twice the projectile's counter. The dodge, variation, defense and damageReduce
		// steps match takeMonsterHit, but any surviving hit always gives state 4.
		if ((power = 2 * hit.counter) == 0) {
			slot = 0;
			return;
		}

		int chance = GameData.randomRange(0, 100);
		if (evasion / 5 + 10 > chance) {
			return;
		}

		int variation = GameData.randomRange(-50, 50);
		int raw = power - defense;
		int adjustedDamage = raw + raw * variation / 500;
		int taken;
		if ((taken = adjustedDamage - adjustedDamage * damageReduce / 100) < 0) {
			taken = 1;
		}
		this.lastHp = this.slot;
		this.slot -= taken & 0xffffff;
		this.autoRecoverHp();
		if (this.slot < 0) {
			onDeath();
			return;
		}
		if (this.currentSkill != null) {
			this.currentSkill.revert();
			this.currentSkill = null;
		}
		GameData.stage.runCommand(0);
		this.state = 4;
		this.reset();
	}

	/**
	 * Stops the current script and profile, then opens choice page 109 with text 132.
	 */
	private static void onDeath() {
		GameData.script = null;
		GameData.stage.currentProfile = null;
		GameData.stage.messageBox.pageIndex = 109;
		GameData.stage.messageBox.showChoice(TextTable.getInstance().getText((short) 132));
	}

	/**
	 * Example: started at tick 1000 with duration 30, it ends on the first call at tick 1030 or
	 * later.
	 */
	private void updateInvulnerable() {
		if (!this.invulnerable) {
			return;
		}
		if (GameCanvas.tickCount - this.invulnStart >= this.invulnDuration) {
			this.invulnerable = false;
			this.invulnStart = 0;
			this.invulnDuration = 0;
		}
	}

	/**
	 * Temporarily makes the player invulnerable for the given number of ticks.
	 */
	public final void setInvulnerable(int duration) {
		// A new call restarts the window from the current tick and replaces any earlier one, even
		// a longer one.
		this.invulnerable = true;
		this.invulnStart = GameCanvas.tickCount;
		this.invulnDuration = duration;
	}

	/**
	 * Adds an item instance to the player inventory.
	 */
	public final void addItem(SkillEffect item) {
		// A non-stackable item replaces any entry with the same template id. A stackable one
		// already held adds one to the stack, whatever its own value. A new stackable is stored as
		// given, and findAutoItems picks the auto stacks again.
		if (!item.isPositiveType()) {
			items.put(item.getTemplateId(), item);
			return;
		}
		SkillEffect existing;
		if ((existing = (SkillEffect) items.get(item.getTemplateId())) != null) {
			existing.value++;
			return;
		}
		items.put(item.getTemplateId(), item);
		findAutoItems();
	}

	/**
	 * Learns the skill granted by certain items, then adds one of the item.
	 */
	public final void useConsumable(short item) {
		// Items 118, 119 and 121 unlock skills 7, 6 and 8 at level 1. They match the item
		// requirements 630, 631 and 633 in skillReqs, for example 631 = 2 * 256 + 119.
		if (item == 118) {
			this.skillLevels[7] = 1;
		}
		if (item == 119) {
			this.skillLevels[6] = 1;
		}
		if (item == 121) {
			this.skillLevels[8] = 1;
		}
		this.addItemCount(item, 1);
	}

	/**
	 * Buff-category items stack by count; other items are kept once, and a second add does
	 * nothing. The id must be known to GameData.getItem because its category is read.
	 */
	public final void addItemCount(short id, int count) {
		ShopItem template = GameData.getItem(id);
		SkillEffect effect = (SkillEffect) items.get(id);
		if (SkillEffect.isBuffType(template.category)) {
			if (effect == null) {
				SkillEffect newEff;
				(newEff = new SkillEffect(id)).value = count;
				items.put(id, newEff);
				findAutoItems();
				return;
			}
			effect.value += count;
			return;
		}
		if (effect != null) {
			return;
		}
		items.put(id, new SkillEffect(template));
	}

	/**
	 * Checks only the equipped slots, matching by template type, and the first match decides: a
	 * stackable needs at least count, while a non-stackable is enough by itself.
	 */
	public final boolean hasItem(ShopItem template, int count) {
		if (template == null) {
			return false;
		}
		int n = equipped.length;
		for (int i = 0; i < n; ++i) {
			SkillEffect found;
			if ((found = this.equipped[i]) != null && found.template.type == template.type) {
				boolean foundReady;
				if ((foundReady = found.isPositiveType()) && found.value >= count) {
					return true;
				}
				if (!foundReady) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Marks a nearby monster as a target for the equipped item's automatic skill.
	 */
	public final void checkMonsterAggro(Unit unit) {
		// Marks a unit for the key 3 skill. A unit that is already engaged, has a flipped type, is
		// 320 by 240 pixels away or more, or is at 0 percent health is skipped, and every unit is
		// skipped when slot 2 is empty. Templates 119 and 121 mark only units whose aiTask is
		// enabled.
		if (unit.type.flipped) {
			return;
		}
		if (unit.engaged) {
			return;
		}
		int dx = Math.abs(unit.posX - this.posX);
		int dy = Math.abs(unit.posY - this.posY);
		if (dx < 320 && dy < 240) {
			if (unit.healthPercent <= 0) {
				return;
			}
			SkillEffect weapon;
			if ((weapon = this.equipped[2]) == null) {
				return;
			}
			short id;
			if ((id = weapon.template.type) == 119) {
				if (unit.aiTask != null && unit.aiTask.enabled) {
					this.units.targetMarked = true;
					unit.engaged = true;
				}
				return;
			}
			if (id == 121) {
				if (unit.aiTask != null && unit.aiTask.enabled) {
					this.units.targetMarked = true;
					unit.engaged = true;
				}
				return;
			}
			// Other weapons need a chance based on energy: none at 0, and no roll needed at 400 or
			// more. Example: energy 250 with roll 40 passes the first test and is refused by the
			// second, so below 400 the roll must be 30 or less.
			int roll = GameData.randomRange(0, 100);
			if (weapon.energy == 0) {
				return;
			}
			if (weapon.energy < 400) {
				if (weapon.energy >= 200 && roll > 50) {
					return;
				}
				if (weapon.energy > 0 && roll > 30) {
					return;
				}
			}
			// Item 118 then marks units at 40 percent health or less.
			if (id == 118) {
				if (unit.healthPercent <= 40) {
					this.units.targetMarked = true;
					unit.engaged = true;
				}
				return;
			}
			if (id == 119) {
				if (unit.healthPercent <= 30 || unit.aiTask != null && unit.aiTask.enabled) {
					this.units.targetMarked = true;
					unit.engaged = true;
				}
				return;
			}
			if (id == 121) {
				if (unit.healthPercent <= 50 || unit.aiTask != null && unit.aiTask.enabled) {
					this.units.targetMarked = true;
					unit.engaged = true;
				}
				return;
			}
		}
	}

	/**
	 * Looks up the inventory by template id and returns null when the id is absent.
	 */
	public final SkillEffect getItem(short id) {
		return (SkillEffect) items.get(id);
	}

	/**
	 * Returns value, which is the stack size for stackables, or 0 when the item is absent.
	 */
	public final int getItemQty(short id) {
		SkillEffect item;
		if ((item = (SkillEffect) items.get(id)) == null) {
			return 0;
		}
		return item.value;
	}

	/**
	 * Returns the stackable inventory items, or null if there are none.
	 */
	public final SkillEffect[] getEquippedItems() {
		// Works in two passes: it counts, then fills an array of exactly that size in inventory
		// order.
		int total = items.size;
		int count = 0;
		for (int i = 0; i < total; i++) {
			if (((SkillEffect) items.valueAt(i)).isPositiveType()) {
				count++;
			}
		}
		if (count == 0) {
			return null;
		}
		SkillEffect[] result = new SkillEffect[count];
		int k = 0;
		for (int i = 0; i < total; i++) {
			SkillEffect item;
			if ((item = (SkillEffect) items.valueAt(i)).isPositiveType()) {
				result[k] = item;
				k++;
			}
		}
		return result;
	}

	/**
	 * Returns the usable inventory items, or null if there are none.
	 */
	public final SkillEffect[] getUsableItems() {
		// Uses the same two passes, selecting items whose isActive is true.
		int total = items.size;
		int count = 0;
		for (int i = 0; i < total; i++) {
			if (((SkillEffect) items.valueAt(i)).isActive()) {
				count++;
			}
		}
		if (count == 0) {
			return null;
		}
		SkillEffect[] result = new SkillEffect[count];
		int k = 0;
		for (int i = 0; i < total; i++) {
			SkillEffect item;
			if ((item = (SkillEffect) items.valueAt(i)).isActive()) {
				result[k] = item;
				k++;
			}
		}
		return result;
	}

	/**
	 * A stackable loses count and leaves the inventory at 0 or below; 3 minus 5 removes the entry.
	 * A non-stackable leaves whatever count is.
	 */
	public final void removeItem(short id, int count) {
		SkillEffect item;
		if ((item = (SkillEffect) items.get(id)) == null) {
			return;
		}
		if (item.isPositiveType()) {
			item.value -= count;
			if (item.value <= 0) {
				items.remove(id);
			}
			return;
		}
		items.remove(id);
	}

	/**
	 * Computes outgoing damage; the sign bit marks a critical hit.
	 */
	public final int rollDamage() {
		// The shift binds after the addition, so damage is (counter + counter * equipAtk / 100) *
		// 2; 150 with equipAtk 10 gives 330. The crit chance is accuracy / 5 + 10 percent, and
		// callers must mask off bit 31 before using the value as a number.
		int dmg = this.counter + this.counter * this.equipAtk / 100 << 1;
		if (GameData.randomRange(0, 100) < this.accuracy / 5 + 10) {
			dmg |= 0x80000000;
		}
		return dmg;
	}

	/**
	 * Removes one unit of an item.
	 */
	public final void removeOne(short id) {
		removeItem(id, 1);
	}

	/**
	 * Zeroes the skill-derived percents and elementLevel, the same reset that starts recalcStats.
	 */
	private void clearEquipStats() {
		this.elementLevel = 0;
		this.equipAtk = 0;
		this.equipDef = 0;
		this.equipAcc = 0;
		this.equipEva = 0;
		this.equipCrit = 0;
		this.equipMove = 0;
	}

	/**
	 * Returns true if the skill can be learned by this character.
	 */
	public final boolean isSkillUnlocked(int skillId) {
		// A skill with no requirement, or with any level, is open. Kind 1 needs the named skill
		// learned, kind 2 needs at least one of the named item, kind 3 stays closed, and an
		// unknown kind is open. Example: 631 is kind 2 with item 119.
		if (skillReqs[skillId] == 0) {
			return true;
		}
		if (skillLevels[skillId] != 0) {
			return true;
		}
		int kind = skillReqs[skillId] >> 8 & 0xff;
		int target = skillReqs[skillId] & 0xff;
		if (kind == 1) {
			if (skillLevels[target] > 0) {
				return true;
			}
			return false;
		}
		if (kind == 2) {
			if (this.getItemQty((short) target) > 0) {
				return true;
			}
			return false;
		}
		if (kind == 3) {
			return false;
		}
		return true;
	}

	/**
	 * Returns required skill id for unlocking, or -1 if none.
	 */
	public final int getSkillReqId(int skillId) {
		// Example: 259 is kind 1 with skill 3. Item and story requirements return -1.
		if ((skillReqs[skillId] >> 8 & 0xff) != 1) {
			return -1;
		}
		return skillReqs[skillId] & 0xff;
	}

	/**
	 * Null means nothing blocks the next level. At the top level it reports the maximum, an unmet
	 * skill requirement names that skill, and a missing item shares its text with a story
	 * requirement.
	 */
	public final String getSkillHint(int skillId) {
		StringBuffer buffer = new StringBuffer();
		if (this.skillLevels[skillId] >= this.skillCounts[skillId]) {
			return buffer.append("\u0110\u00e3 \u0111\u1ea1t t\u1edbi cao c\u1ea5p nh\u1ea5t").toString();
		}
		if (this.skillReqs[skillId] == 0) {
			return null;
		}
		int kind = this.skillReqs[skillId] >> 8 & 0xff;
		int target = this.skillReqs[skillId] & 0xff;
		if (kind == 1) {
			if (this.skillLevels[target] > 0) {
				return null;
			}
			return buffer.append("C\u1ea7n t\u1eadp ").append(skillNames[target]).toString();
		}
		if (kind == 2) {
			if (this.getItemQty((short) target) > 0) {
				return null;
			}
			return buffer.append("C\u1ea7n t\u1eadp theo n\u1ed9i dung K\u1ecbch b\u1ea3n").toString();
		}
		if (kind == 3) {
			return buffer.append("C\u1ea7n t\u1eadp theo n\u1ed9i dung K\u1ecbch b\u1ea3n").toString();
		}
		return null;
	}

	/**
	 * Runs the skill pass of recalcStats without the derived stats that follow; offsets and bits
	 * work the same way.
	 */
	private void resetEquipStats() {
		elementLevel = 0;
		equipAtk = 0;
		equipDef = 0;
		equipAcc = 0;
		equipEva = 0;
		equipCrit = 0;
		equipMove = 0;
		SkillEffect charm = equipped[3];
		int length = skillLevels.length;
		for (int i = 0; i < length; i++) {
			int levelIndex;
			if ((levelIndex = skillLevels[i] - 1) >= 0) {
				int bits = skillBits[i];
				int offset = 0;
				for (int j = 0; j < i; j++) {
					offset += skillCounts[j];
				}
				int value = skillValues[offset + levelIndex];
				for (int bit = 0; bit < 16; bit++) {
					if ((bits >> bit & 1) != 1) {
						continue;
					}
					switch (bit) {
					case 0:
						equipAtk = value;
						break;
					case 1:
						equipDef = value;
						break;
					case 2:
						equipAcc = value;
						break;
					case 3:
						equipEva = value;
						break;
					case 4:
						equipCrit = value;
						break;
					case 5:
						GameData.setValue("Ng\u1ef1 ki\u1ebfm phi thi\u00ean", 1);
						break;
					case 6:
						equipMove = value;
						break;
					case 8:
						if (equipped[2] != null && equipped[2].getTemplateId() == 120) {
							equipped[2].tickRemove();
							equipRegen = value;
							equipped[2].tickEffects();
							GameData.stage.unloadAssets();
							break;
						}
						equipRegen = 0;
						break;
					case 9:
					case 10:
					case 11:
						if (spiritBuff != null) {
							spiritBuff.bonus = value;
						}
						break;
					case 12:
						critRate = value;
						break;
					case 13:
						if (charm != null && charm.getTemplateId() == 122) {
							elementLevel = value;
						}
						break;
					case 14:
						if (charm != null && charm.getTemplateId() == 123) {
							elementLevel = value;
						}
						break;
					case 15:
						if (charm != null && charm.getTemplateId() == 124) {
							elementLevel = value;
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Calculates the cost to upgrade a skill.
	 */
	public final int payForSkillCost(int skillId) {
		// Cost grows with the current level: 200 to learn, 700 from level 1, 1200 from level 2.
		return this.skillLevels[skillId] * 500 + 200;
	}

	/**
	 * Spends the money needed to upgrade a skill.
	 */
	public final void payForSkill(int skillId) {
		// Charges by the current level, so it must run before the level is raised to charge the
		// cost that was shown. The balance is not checked here.
		money -= this.payForSkillCost(skillId);
	}

	/**
	 * Writes one short per skill, the same section that save writes.
	 */
	private void saveSkillLevels(DataOutputStream stream) throws IOException {
		for (int i = 0, n = skillLevels.length; i < n; i++) {
			stream.writeShort(skillLevels[i]);
		}
	}

	/**
	 * Reads one short per skill, the same section that load reads.
	 */
	private void loadSkillLevels(DataInputStream stream) throws IOException {
		for (int i = 0, n = skillLevels.length; i < n; i++) {
			skillLevels[i] = stream.readShort();
		}
	}

	/**
	 * Returns the description string for a skill at its current level.
	 */
	public final String getSkillDesc(int skillId) {
		// An unlearned skill shows its level 1 text because level 0 keeps index 0. Example: skill
		// 1 at level 2 is entry 5 + 1 = 6.
		int offset = 0;
		int levelIndex;
		if ((levelIndex = skillLevels[skillId]) > 0) {
			levelIndex--;
		}

		for (int i = 0; i < skillId; i++) {
			offset += skillCounts[i];
		}

		return skillDescs[offset + levelIndex];
	}

	/**
	 * Returns the numeric value for a skill at a specific level.
	 */
	private int getSkillValue(int skillId, int level) {
		// level is zero-based here, unlike skillLevels. Example: skill 5 at 2 is entry 21 + 2 =
		// 23, which holds 100.
		int offset = 0;
		for (int i = 0; i < skillId; i++) {
			offset += skillCounts[i];
		}

		return skillValues[offset + level];
	}
}
