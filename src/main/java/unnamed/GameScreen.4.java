/*
 * Runs the in-game scene layer of a Java ME game. It draws per-frame overlay effects: a short
 * sprite burst, a looping active sprite, hit sparks, screen shake, a directional flash and an
 * intro animation. It also executes numbered commands issued by scripts, steps through a staged
 * loader and writes the save record. Every drawing helper subtracts camX and camY so overlays
 * follow the camera, and several report completion back to the shared ScriptPlayer held in menu.
 * Loading advances one stage per processState call through loadStep, and the restore in stage 3
 * must read the stream in exactly the order saveState writes it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most fields are flags set by runCommand, processState or the load stream and read by the drawing
 * helpers.
 */
public final class GameScreen extends Widget implements Scene, Runnable {
    private Image screenImage;
    private byte[] imageData;
    private Actor primaryActor;
    private Actor secondaryActor;
    private Image bufferImage;
    public boolean autoPlay2;
    public InputState input;
    private int[] scratch = new int[100];
    private int counter;
    public boolean battleActive;
    public int camX;
    public int camY;
    private boolean flashPending;
    private boolean hasDrawn;
    private char[] messageText;
    private int[] lineData;
    private char[] promptText;
    private char[] captionText;
    private char[] hintText;
    private char[] labelText;
    private boolean dirty;
    public Actor popupActor;
    private boolean overlayVisible;
    private int frameDelay = 15;
    private Actor introActor;
    public Actor cursorActor;
    /**
     * Screen mode: resetGame skips its deep reset while this is 1, and the final load stage sets
     * it to 2.
     */
    public int screenState = 0;
    private boolean battleInited;
    /**
     * Index of the next processState stage, where only 1 to 4 do work; it is also passed as the
     * event argument when the timer or the sprite burst notifies the script.
     */
    private int loadStep;
    private int scrollX;
    public long startTime;
    public TextLayout layout;
    public char[] nameText;
    public char[] titleText;
    public int[] offsetsX;
    public int[] offsetsY;
    public short mapIndex;
    public boolean enabled = true;
    private int eventArg;
    private int delay;
    public ScriptPlayer menu;
    public boolean blocked;
    public boolean inputLocked;
    private boolean secondFrameSelected;
    private int offset;
    /**
     * Default view size; the right-facing band in drawFlash2 also ends at x 320.
     */
    private int viewWidth = 320;
    private int viewHeight = 198;
    private Image cachedImage;
    private byte[] mapData;
    private int frameCount;
    private Layer[] layers;
    private short[] tileIds;
    private int selectedIndex = -1;
    private Actor activeSprite;
    public boolean closeActive;
    private boolean reportResult;
    private Actor[] sprites;
    /**
     * Frames since setSprites; the burst ends when this reaches 10.
     */
    private int spriteTicks;
    /**
     * Zero means the countdown has not begun; checkTimeout stamps it on its first call after
     * setTimer.
     */
    private long timerStart;
    /**
     * Countdown length in milliseconds; zero disarms checkTimeout.
     */
    private long timerDuration;
    public boolean loaded;
    public Unit cursor;
    private ItemManager itemList;
    private Animator animator;
    private boolean moving;
    private boolean paused;
    private int pauseTicks;
    public boolean enemyActive;
    public boolean blank;
    private int blankColor;
    private boolean shaking;
    /**
     * Index into shakeScreen's offset table: 0 to 3 apply an offset and 4 ends the shake.
     */
    private int shakeStep = 0;
    public ObjectInfo target;
    public ObjectInfo comboTarget;
    private Actor hitEffect;
    private boolean hitEffectActive;
    /**
     * World positions for the hit spark; one spark is drawn per entry per frame.
     */
    private int[] hitPositions;
    private int hitFrame;
    private boolean roundStarted;
    private int roundTicks;
    private Actor bannerActor;
    private ResourceBank gameData;
    private boolean ready;
    public boolean loadAssets;
    public boolean isEditing;
    private boolean menuOpen;
    /**
     * Twenty per-event counters, reallocated to zeros on every full resetGame.
     */
    private int[] eventCounters = new int[20];
    private int eventCount;
    private Actor markerActor;
    /**
     * Starts at -1; saveState writes it as an int, and the load passes it back through setFlag.
     */
    private int lastSaveId = -1;
    private boolean initialized;
    public boolean isFlashing;
    private int checksum;
    /**
     * String keys mapped to Integer values, saved as a one-byte count followed by UTF key and
     * short value pairs.
     */
    private Hashtable counters;
    public Actor2 currentProfile;
    private boolean messageVisible;
    private char[] messageChars;
    private Actor mainPanel;
    /**
     * Three components saved and restored as single bytes; it starts null, yet the save and load
     * paths index it directly.
     */
    public int[] colorParts = null;
    private int colorIndex;
    public boolean dialogVisible;
    private char[] playerName;
    private int animFrame2;
    private int animDelay;
    private int animIndex;
    public static boolean bgmEnabled;
    private int stepIndex;
    private boolean isHardMode;
    public static boolean disabled;
    public static boolean fullScreen;
    public boolean autoSave;
    private static boolean cutsceneDone;
    public int introStep;
    private ScriptPlayer loadingScript;
    public static boolean debugMode;
    public boolean battleStarted;
    public boolean battleEnded;
    private int bonus;
    public boolean showHelp;
    public int saveSlot;

    /**
     * Starts a sprite burst: spriteTicks restarts at 0, so drawSprites shows this set for the next
     * nine frames.
     */
    public final void setSprites(Actor[] sprites, ScriptPlayer menu) {
        this.sprites = sprites;
        this.menu = menu;
        spriteTicks = 0;
    }

    /**
     * Arms a one-shot countdown; timerStart is zeroed so the clock starts on the next checkTimeout
     * call rather than here.
     */
    public final void setTimer(ScriptPlayer menu, int millis) {
        timerStart = 0L;
        this.menu = menu;
        timerDuration = millis;
    }

    /**
     * pauseTicks restarts whenever the flag is set, whichever way.
     */
    public final void setPaused(boolean paused) {
        this.paused = paused;
        pauseTicks = 0;
    }

    private void checkTimeout() {
        if (timerDuration == 0L) {
            return;
        }
        // Lazy start: with setTimer(m, 2000), a first check at time T stores T, and the first
        // check at T+2000 or later fires.
        if (timerStart == 0L) {
            timerStart = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - timerStart >= timerDuration) {
            // The script is notified only while it sits at opcode 42, but the timer is disarmed
            // either way, so it fires at most once.
            if (this.menu != null && this.menu.opcode == 42) {
                this.menu.onEvent(this.loadStep, null);
            }
            timerDuration = 0L;
            timerStart = 0L;
        }
    }

    private void drawSprites(Graphics g) {
        if (sprites == null) {
            return;
        }
        // The count rises before the test, so calls 1 to 9 draw and the tenth ends the burst
        // without drawing.
        spriteTicks++;
        if (spriteTicks >= 10) {
            // The script is notified only if it sits at opcode 53; the set is dropped either way.
            if (this.menu != null && this.menu.opcode == 53) {
                this.menu.onEvent(this.loadStep, null);
            }
            sprites = null;
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].draw(g, camX, camY);
            sprites[i].nextFrame();
        }
    }

    /**
     * Starts a sprite animation; a null sprite disposes the current one.
     *
     * @param sprite sprite to play, or null
     * @param keepScene if false, the player and the arrows are handed to the layers and the units frozen
     * @param result value reported to the script when the animation ends
     */
    public final void switchSprite(Actor sprite, boolean keepScene, boolean result) {
        if (sprite == null) {
            this.activeSprite.dispose();
            this.activeSprite = null;
            return;
        }
        this.activeSprite = sprite;
        reportResult = result;
        if (keepScene) {
            return;
        }
        // When the scene is not kept, the player goes into previousMenu, every named unit is
        // frozen and each temporary arrow is added to currentMenu.
        Game.previousMenu.add(Game.player);
        int size = itemList.itemsByName.size();
        for (int i = 0; i < size; i++) {
            itemList.items[i].freeze();
        }
        int tempCount = itemList.tempCount;
        for (int i = 0; i < tempCount; i++) {
            Arrow arrow = itemList.tempItems[i];
            Game.currentMenu.add(arrow);
        }
    }

    /**
     * For every unit that is not passive, clears the flipped, attackable and alert flags and stops
     * and rewinds any status effect; passive units are left untouched.
     */
    public final void nextStep() {
        int size = itemList.itemsByName.size();
        for (int i = 0; i < size; i++) {
            Unit item;
            if (!(item = itemList.items[i]).passive) {
                item.setFlipped(false);
                item.setAttackable(false);
                item.setAlert(false);
                if (item.statusEffect != null) {
                    item.statusEffect.stop();
                    item.statusEffect.reset();
                }
            }
        }
    }

    /**
     * Draws activeSprite once per call. At its last frame the script receives handleChoice(1) or
     * handleChoice(0) from reportResult. The sprite is then dropped if closeActive was set;
     * otherwise it restarts, so it loops and reports again on each cycle.
     */
    private void drawCurrent(Graphics g) {
        if (activeSprite == null) {
            return;
        }
        activeSprite.draw(g, camX, camY);
        if (activeSprite.isFinished()) {
            if (menu != null) {
                menu.handleChoice(reportResult ? 1 : 0);
            }
            if (closeActive) {
                activeSprite = null;
                closeActive = false;
                return;
            }
            activeSprite.restart();
            return;
        }
        activeSprite.nextFrame();
    }

    /**
     * Draws frame hitFrame of animation 0 at every position and advances one frame per call; once
     * the frame count of animation 0 is reached, it rewinds and switches itself off.
     */
    private void drawHitEffect(Graphics g) {
        if (!hitEffectActive) {
            return;
        }
        int length = hitPositions.length;
        for (int i = 0; i < length; i++) {
            // each position packs x in the high 16 bits and y in the low 16 bits
            int x = (hitPositions[i] >> 16 & 0xffff) - camX;
            int y = (hitPositions[i] & 0xffff) - camY;
            // Example: a position packed as 0x00640032 is world (100, 50); with camX 20 and camY
            // 10 it draws at (80, 40). A position is skipped when both screen coordinates are zero
            // or below.
            if (x > 0 || y > 0) {
                hitEffect.animation.drawFrame(g, 0, hitFrame, x, y, hitEffect);
            }
        }
        hitFrame++;
        if (hitFrame >= hitEffect.animation.frameCount(0)) {
            hitFrame = 0;
            hitEffectActive = false;
        }
    }

    /**
     * Shifts the graphics origin by 3, -3, 1 and -1 pixels over four successive calls, then clears
     * shaking on the fifth call.
     */
    private void shakeScreen(Graphics g) {
        if (!shaking) {
            return;
        }
        int[] offsets = {3, -3, 1, -1};
        if (shakeStep > 3) {
            shaking = false;
            return;
        }
        // Facing 0 or 1 shakes vertically; any other facing shakes horizontally.
        if (Game.player.facing != 0 && Game.player.facing != 1) {
            g.translate(offsets[shakeStep], 0);
            shakeStep++;
            return;
        }
        g.translate(0, offsets[shakeStep]);
        shakeStep++;
    }

    private void requestFlash() {
        flashPending = true;
    }

    /**
     * Draws a one-frame beam from the player toward the edge it faces. It is made of four stacked
     * fills, each later one inset further and narrower (widths 34, 32, 28, 24 at insets 0, 1, 2,
     * 5), so later colours paint over earlier ones. The request is consumed at the end, so each
     * request yields exactly one frame.
     */
    private void drawFlash2(Graphics g) {
        if (!flashPending) {
            return;
        }
        Rect bounds = new Rect();
        int x = Game.player.x - camX;
        int y = Game.player.y - camY;
        Game.player.getBounds(bounds);
        int[] widths = {34, 32, 28, 24};
        switch (Game.player.facing) {
            // Facing 0 draws a vertical band from the top of the screen down to 50 pixels above
            // the player.
            case 0:
                {
                    int left = x - 20;
                    int bottom = y - 50;
                    g.setColor(46577);
                    g.fillRect(left, 0, widths[0], bottom);
                    g.setColor(978167);
                    g.fillRect(left + 1, 0, widths[1], bottom);
                    g.setColor(13892349);
                    g.fillRect(left + 2, 0, widths[2], bottom);
                    g.setColor(16777215);
                    g.fillRect(left + 5, 0, widths[3], bottom);
                    break;
                }
            // Facing 1 draws a vertical band starting 10 pixels below the player and 240 pixels
            // tall.
            case 1:
                {
                    int left = x - 15;
                    y += 10;
                    g.setColor(46577);
                    g.fillRect(left, y, widths[0], 240);
                    g.setColor(978167);
                    g.fillRect(left + 1, y, widths[1], 240);
                    g.setColor(13892349);
                    g.fillRect(left + 2, y, widths[2], 240);
                    g.setColor(16777215);
                    g.fillRect(left + 5, y, widths[3], 240);
                    break;
                }
            // Facing 2 draws a horizontal band from the left edge to 30 pixels left of the player,
            // starting 40 pixels above it.
            case 2:
                {
                    int right = x - 30;
                    int top = y - 40;
                    g.setColor(46577);
                    g.fillRect(0, top, right, widths[0]);
                    g.setColor(978167);
                    g.fillRect(0, top + 1, right, widths[1]);
                    g.setColor(13892349);
                    g.fillRect(0, top + 2, right, widths[2]);
                    g.setColor(16777215);
                    g.fillRect(0, top + 5, right, widths[3]);
                    break;
                }
            // Facing 3 draws a horizontal band from 30 pixels right of the player to x 320.
            case 3:
                {
                    x += 30;
                    int top = y - 40;
                    int width = 320 - x;
                    g.setColor(46577);
                    g.fillRect(x, top, width, widths[0]);
                    g.setColor(978167);
                    g.fillRect(x, top + 1, width, widths[1]);
                    g.setColor(13892349);
                    g.fillRect(x, top + 2, width, widths[2]);
                    g.setColor(16777215);
                    g.fillRect(x, top + 5, width, widths[3]);
                    break;
                }
            default:
                break;
        }
        flashPending = false;
    }

    /**
     * Executes script command codes: 0 to 2 control blanking, 3 starts a shake, 4 blocks the
     * calling thread for 50 ms, 5 fires a shot using target, 6 requests a flash, 17 fires a combo
     * at qualifying units and 18 starts a round. Every other code does nothing.
     */
    public final void runCommand(int param) {
        Player2 player = Game.player;
        switch (param) {
            case 0:
                blank = false;
                return;
            case 1:
                blank = true;
                blankColor = 16777215;
                return;
            case 2:
                blank = true;
                blankColor = 0;
                return;
            case 3:
                if (!shaking) {
                    shaking = true;
                    shakeStep = 0;
                }
                return;
            case 4:
                try {
                    Thread.sleep(50L);
                    return;
                } catch (Exception e) {
                    return;
                }
            case 5:
                {
                    // A negative shotMode disables the shot; mode 1 also plays resource 52 as the
                    // intro animation drawn by drawIntro.
                    if (player.shotMode < 0) {
                        return;
                    }
                    battleActive = true;
                    if (player.shotMode == 1) {
                        introActor = new Actor();
                        introActor.mode = 1;
                        gameData.load((short) 52, introActor);
                        introActor.restart();
                    }
                    int attackBonus = Game.player.attackBonus;
                    ObjectInfo info = this.target;
                    Arrow arrow;
                    (arrow = new Arrow()).setInfo(info);
                    // Example: a roll of 40 with damageRate 150 gives 60, and an attackBonus of 20
                    // adds 60*20/100 = 12, for 72 in total; each division truncates.
                    arrow.damage = player.rollDamage() * info.damageRate / 100;
                    arrow.damage += arrow.damage * attackBonus / 100;
                    arrow.frames = info.frames;
                    arrow.init();
                    itemList.addTemp(arrow);
                    arrow.link(arrow);
                    arrow.lastMoveTime = GameCanvas.frameBudget;
                    return;
                }
            case 6:
                flashPending = true;
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                return;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                return;
            case 17:
                {
                    // A negative skillLevel disables the combo.
                    if (player.skillLevel < 0) {
                        return;
                    }
                    int hits = 0;
                    ObjectInfo info = comboTarget;
                    SkillEffect skill = player.skills[2];
                    int size = itemList.itemsByName.size();
                    for (int i = 0; i < size; i++) {
                        Unit unit;
                        // Only passive units are hit, and only those that are engaged unless
                        // autoPlay2 is set.
                        if ((unit = itemList.items[i]).passive && (unit.engaged || autoPlay2)) {
                            // Each hit spends skill energy. When that fails the command returns at
                            // once: arrows already made stay, and autoPlay2 and stage.attacking
                            // are not touched.
                            if (skill == null || !skill.consumeEnergy()) {
                                unloadAssets();
                                return;
                            }
                            unloadAssets();
                            // Each hit gives the player 5 plus energyGain; the layout is rebuilt
                            // only when energy lands exactly on 100.
                            player.addEnergy(5 + Game.player.energyGain);
                            if (player.energy == 100) {
                                rebuildLayout();
                            }
                            Arrow arrow;
                            (arrow = new Arrow()).setInfo(info);
                            // By operator precedence this is (power + defense/2) * 2: power 10 and
                            // defense 7 give (10 + 3) << 1 = 26. A negative power uses baseDamage
                            // + defense instead.
                            int damage = unit.power + (unit.defense >> 1) << 1;
                            arrow.damage = unit.power < 0 ? unit.baseDamage + unit.defense : damage;
                            arrow.frames = info.frames;
                            arrow.init();
                            itemList.addTemp(arrow);
                            arrow.x = unit.x;
                            // The arrow starts 70 pixels above the unit.
                            arrow.y = unit.y - 70;
                            arrow.lastMoveTime = GameCanvas.frameBudget;
                            hits++;
                        }
                    }
                    autoPlay2 = false;
                    // When no unit qualified, the stage's attacking flag is cleared.
                    if (hits == 0) {
                        Game.stage.attacking = false;
                        return;
                    }
                    break;
                }
            // Same effect as beginRound.
            case 18:
                roundStarted = true;
                roundTicks = 0;
                itemList.selection[0].highlighted = true;
                break;
            default:
                break;
        }
    }

    /**
     * Camera, blanking, battle and message state are always cleared. The deeper reset runs only
     * when a player exists and screenState is not 1. It empties the menus, releases cached
     * resources and disposes all units, texts and removable arrows, then resets itemList and
     * ScriptReader.
     */
    public final void resetGame() {
        camX = 0;
        camY = 0;
        runCommand(0);
        battleActive = false;
        enemyActive = false;
        messageVisible = false;
        messageChars = null;
        if (Game.player == null) {
            return;
        }
        if (screenState == 1) {
            return;
        }
        eventCounters = new int[20];
        eventCount = 0;
        ItemManager.savedFlag = false;
        Game.player.lockedTarget = null;
        this.input.bits = 0;
        Game.player.state = 2;
        Game.player.refreshState();
        startTime = 0L;
        // Releases resources 71 to 75, then 42 and 52, where 52 is the intro animation that
        // command 5 loads.
        int[] resourceIds = {71, 72, 73, 74, 75};
        for (int i = 0; i < resourceIds.length; i++) {
            gameData.release(resourceIds[i]);
        }
        gameData.release(42);
        gameData.release(52);
        if (Game.soundPlayer != null) {
            Game.soundPlayer.stop();
        }
        Game.currentMenu.clear();
        Game.previousMenu.clear();
        Game.nextMenu.clear();
        Game.currentMenu.reset();
        Game.previousMenu.reset();
        Game.nextMenu.reset();
        Renderer.resetPool();
        Game.player.path = null;
        cursor = null;
        Game.player.companion = null;
        int size = itemList.itemsByName.size();
        for (int i = 0; i < size; i++) {
            itemList.items[i].dispose();
        }
        for (int i = 0; i < itemList.timedCount; i++) {
            itemList.timedItems[i].dispose();
        }
        for (int i = 0; i < itemList.textCount; i++) {
            itemList.texts[i].dispose();
        }
        ResourceBank.clearAll();
        // A temporary arrow is disposed only when its info is marked removable; itemList.reset
        // then clears every list regardless.
        for (int i = 0; i < itemList.tempCount; i++) {
            Arrow arrow;
            if ((arrow = itemList.tempItems[i]).info.removable) {
                arrow.dispose();
            }
        }
        itemList.reset();
        ScriptReader.reset();
    }

    /**
     * Draws the intro actor at four fixed offsets each frame and discards it after its last frame.
     */
    private void drawIntro(Graphics g) {
        if (introActor == null) {
            return;
        }
        introActor.drawAt(g, -80, -10);
        introActor.drawAt(g, -80, -130);
        introActor.drawAt(g, -240, -10);
        introActor.drawAt(g, -240, -130);
        introActor.nextFrame();
        if (introActor.isFinished()) {
            introActor = null;
        }
    }

    /**
     * Runs one load stage per call, chosen by loadStep, then always advances loadStep, even when
     * the stage throws, because any exception is swallowed; values above 4 only count upward.
     */
    private void processState() {
        try {
            switch (loadStep) {
                case 1:
                    loadAssets = false;
                    currentProfile = null;
                    Game.activeScript = null;
                    initScene();
                    break;
                case 2:
                    // Stage 2 creates a default player from role1.dat, facing 1, but only when
                    // none exists.
                    if (Game.player == null) {
                        Player2 player;
                        (player = new Player2()).name = "V\u0103n Thanh H\u00f2e";
                        Game.player = player;
                        player.loadRole("role1.dat");
                        player.facing = 1;
                        player.refreshState();
                    }
                    break;
                case 3:
                    {
                        // Stage 3 wipes the world and rebuilds it from the save record in
                        // Game.records[saveSlot].
                        resetGame();
                        byte[] data = Game.records[saveSlot];
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        DataInputStream in = new DataInputStream(bais);
                        // The header short and int are read and ignored; the stored name follows.
                        in.readShort();
                        in.readInt();
                        playerName = in.readUTF().toCharArray();
                        itemList.loadState(in);
                        Game.soundPlayer.load(in);
                        refreshView();
                        Game.player.load(in);
                        MissionManager.getInstance().loadState(in);
                        Game.loadValues(in);
                        MusicPlayer.getInstance().load(in);
                        // An unfinished script stored in the save is recreated by file name,
                        // resumed at its saved program counter and kept as menu.
                        if (in.readBoolean()) {
                            String fileName = in.readUTF();
                            menu = new ScriptPlayer(fileName);
                            menu.pc = in.readInt();
                        }
                        // From here on the reads mirror saveState's writes field by field; adding
                        // or reordering one field on either side misreads everything after it.
                        bgmEnabled = in.readBoolean();
                        disabled = in.readBoolean();
                        fullScreen = in.readBoolean();
                        autoSave = in.readBoolean();
                        cutsceneDone = in.readBoolean();
                        introStep = in.readInt();
                        Game.player.energy = in.readShort();
                        mainPanel.update();
                        isHardMode = in.readBoolean();
                        colorParts[0] = in.readByte();
                        colorParts[1] = in.readByte();
                        colorParts[2] = in.readByte();
                        debugMode = in.readBoolean();
                        if (Game.player.energy == 100) {
                            rebuildLayout();
                        }
                        Game.player.mountActive = in.readBoolean();
                        blocked = in.readBoolean();
                        // The stored blocked value is read to keep the stream aligned, but the
                        // flag is always cleared.
                        blocked = false;
                        inputLocked = in.readBoolean();
                        isFlashing = in.readBoolean();
                        battleStarted = in.readBoolean();
                        battleEnded = in.readBoolean();
                        // Consumes the lastSaveId int and the hasDrawn boolean that saveState
                        // writes at this point.
                        setFlag(in.readInt(), in.readBoolean());
                        SkillEffect.forceEffect = in.readBoolean();
                        ShopScreen.unlocked = in.readBoolean();
                        Game.player.findAutoItems();
                        unloadAssets();
                        readCounters(in);
                        Game.stage.refresh();
                        MissionManager.getInstance().updateActive();
                        break;
                    }
                case 4:
                    // Stage 4 finishes loading: it pops a layer, enters screenState 2, follows the
                    // player, sets saveStatus to 1 and clears battle and blanking state.
                    loadingScript = null;
                    showHelp = false;
                    screenState = 2;
                    GameCanvas.popLayer();
                    isEditing = false;
                    menuOpen = false;
                    secondFrameSelected = false;
                    followPlayer();
                    MissionManager.getInstance().updateActive();
                    Game.setValue("saveStatus", 1);
                    enemyActive = false;
                    battleActive = false;
                    runCommand(0);
                    battleInited = false;
                    Game.previousMenu.remove(Game.player);
                    dialogVisible = true;
                    animFrame2 = 0;
                    animIndex = 0;
                    animDelay = 0;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
        loadStep++;
    }

    /**
     * Starts round timing from zero and highlights the first selection entry.
     */
    private void beginRound() {
        roundStarted = true;
        roundTicks = 0;
        itemList.selection[0].highlighted = true;
    }

    /**
     * Writes units, texts, subsystem state, the active script, global flags, counters and the
     * checksum. The tail from bgmEnabled onward is read back in the same order by processState
     * stage 3.
     */
    private void saveState(DataOutputStream out) throws IOException {
        ItemManager items = this.itemList;
        out.writeBoolean(ItemManager.savedFlag);
        // The count covers named and timed units together, which are then written in that order.
        out.writeShort(items.itemsByName.size() + items.timedCount);
        int size = items.itemsByName.size();
        for (int i = 0; i < size; i++) {
            items.items[i].writeState(out);
        }
        for (int i = 0; i < items.timedCount; i++) {
            Unit item;
            (item = items.timedItems[i]).engaged = false;
            item.writeState(out);
        }
        out.writeShort(items.textCount);
        for (int i = 0; i < items.textCount; i++) {
            // Each text record holds the source id, type, x, y, visibility, facing, text and two
            // image blocks.
            Actor2 text = items.texts[i];
            out.writeShort(text.sourceData.id);
            out.writeByte(text.type);
            out.writeShort(text.x);
            out.writeShort(text.y);
            out.writeBoolean(text.visible);
            out.writeByte(text.facing);
            out.writeUTF(text.text);
            ItemManager.writeBlock(out, text.normalImage);
            ItemManager.writeBlock(out, text.altImage);
        }
        // A zero short always follows the text section.
        out.writeShort(0);
        Game.soundPlayer.save(out);
        Game.player.save(out);
        MissionManager.getInstance().saveState(out);
        Game.saveValues(out);
        MusicPlayer.getInstance().save(out);
        ScriptPlayer script;
        // Only an unfinished active script is saved, as a true flag, its file name and its program
        // counter; otherwise a single false is written.
        if ((script = Game.activeScript) != null && !script.isFinished()) {
            out.writeBoolean(true);
            out.writeUTF(script.fileName);
            out.writeInt(script.pc);
        } else {
            out.writeBoolean(false);
        }
        out.writeBoolean(bgmEnabled);
        out.writeBoolean(disabled);
        out.writeBoolean(fullScreen);
        out.writeBoolean(autoSave);
        out.writeBoolean(cutsceneDone);
        out.writeInt(introStep);
        out.writeShort(Game.player.energy);
        out.writeBoolean(isHardMode);
        out.writeByte(colorParts[0]);
        out.writeByte(colorParts[1]);
        out.writeByte(colorParts[2]);
        out.writeBoolean(debugMode);
        out.writeBoolean(Game.player.mountActive);
        out.writeBoolean(blocked);
        out.writeBoolean(inputLocked);
        out.writeBoolean(isFlashing);
        out.writeBoolean(battleStarted);
        out.writeBoolean(battleEnded);
        out.writeInt(lastSaveId);
        out.writeBoolean(hasDrawn);
        out.writeBoolean(SkillEffect.forceEffect);
        out.writeBoolean(ShopScreen.unlocked);
        // Counters are written as a one-byte count followed by UTF key and short value pairs, in
        // the table's enumeration order.
        Enumeration keys = counters.keys();
        out.writeByte(counters.size());
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Integer value = (Integer) counters.get(key);
            out.writeUTF(key);
            out.writeShort(value);
        }
        // The checksum closes the record.
        out.writeShort(checksum);
    }
}
