/*
 * Holds the state of one game screen in a large set of fields, plus three private helpers. The
 * first is a synchronized writer that packs two ints into a 100-slot circular action queue. The
 * second turns a pending level-up flag into a choice prompt once the shared stage is free. The
 * third resumes the menu script for one command value. The level-up check reads GameData.stage and
 * GameData.script as well as this instance's own fields, so those globals must be in place before
 * it runs. Pending work is cleared only after its guard passes, so a blocked request is retried on
 * a later call.
 */
package unnamed;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Canvas;

/**
 * Extends Widget and implements Scene and Runnable, so one instance can be used both as a drawable
 * scene and as a thread body; the synchronized queue writer is the only shown method that locks on
 * it.
 */
public final class GameScreen extends Widget implements Scene, Runnable {
    private Image backImage;
    private byte[] imageData;
    private Actor itemList;
    private Actor battleCursor;
    private Image frameImage;
    public boolean autoPlay2;
    public Controller input;
    /**
     * Circular buffer of packed entries filled by enqueueEvent; its length of 100 sets the point
     * where the write index wraps.
     */
    private int[] actionQueue = new int[100];
    private int cursorIndex;
    /**
     * Index of the next slot enqueueEvent writes; it stays within 0 to 99 because it is reset to 0
     * on reaching the array length.
     */
    private int eventQueueHead;
    public boolean battleActive;
    /**
     * Consumed by checkMaxLevelUpgrade, which clears it only after every guard passes and the
     * prompt is actually shown; while any guard blocks, it stays true.
     */
    public boolean levelUpPending;
    /**
     * Camera offset subtracted from world coordinates by drawMarker and drawTriangles to get
     * screen positions.
     */
    public int camX;
    public int camY;
    private boolean flashPending;
    /**
     * Together with active, makes paintQuests draw only the game over caption; while set it also
     * hides the info captions.
     */
    private boolean gameOver;
    private boolean active;
    private Image dialogImage;
    private boolean hasDrawn;
    /** Text shown centred on the game over screen */
    private char[] titleText2;
    private int[] colorMap;
    private int[] extraPages;
    private char[] confirmText;
    private char[] textBuffer;
    private char[] hintText3;
    private char[] labelText = new char[0];
    private boolean isLoaded;
    private Actor fallbackSprite;
    public Actor cursorSprite;
    /** Fade transition pending */
    private boolean fading;
    /** Frame drawn behind the fade overlay */
    private Image fadeFrame;
    /**
     * One 160x120 tile of 19200 ints, which drawScene and the fade transitions stamp four times to
     * cover 320x240; the fades rewrite only the top byte of each int.
     */
    private int[] fadeBuffer;
    private int[] backdropPixels;
    private boolean backdropOn;
    /**
     * Threshold that backgroundColor, used here as a fade progress counter, must pass before a
     * confirm key can end the fade.
     */
    private int bannerHeight = 34;
    /**
     * Amount the alpha byte changes per fade step.
     */
    private int rowHeight = 15;
    private Actor introSprite;
    private Actor popupSprite;
    public boolean paused;
    public Actor mapLayer;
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
    private int battleStep;
    public boolean exitRequested;
    public int learnStep;
    public int tickCount;
    private int pageIndex;
    public boolean markerSet;
    /** Replay mode (scripted animations do not wait); nothing in this build enters it. */
    public boolean replayMode;
    /** Player input and unit AI paused; ultimate attack locked; the ridden actor not made solid. */
    public boolean frozen;
    public boolean ultimateLocked;
    public boolean followerFree;
    public boolean busy3;
    public long startTime;
    public TextLayout audio;
    public int tabCount;
    /** Suppresses the map message layer while set */
    public boolean dialogOpen;
    private Image iconImage1;
    private Image iconImage2;
    private Image iconImage3;
    public Image bottomImage;
    /** Caption drawn above the progress bar */
    public char[] titleText;
    public char[] nameText;
    public char[] bodyText2;
    /**
     * Each entry holds, in its upper 16 bits, the index in bodyText2 where a text line starts;
     * drawFooter2 shifts right by 16 to read it.
     */
    public int[] lineOffsets;
    /** Colour of each run in lineOffsets */
    public int[] lineColors;
    /**
     * A value above zero means a portrait sprite is loaded into dialogView and drawn in the
     * footer.
     */
    public short levelIndex;
    public short cost;
    /**
     * Starts true, unlike the other boolean fields, which start false by default.
     */
    public boolean firstStep = true;
    private Actor dialogView;
    private Actor footerPanel;
    private int bannerX = 3;
    private int bannerOffset = 0;
    /**
     * Grows by 60 per footer frame up to 320; once there, canMove is cleared and the portrait
     * stops sliding.
     */
    private int slideX = 10;
    private boolean canMove = true;
    private int cursorX;
    private int cursorY;
    private int pathIndex;
    private int pathStep;
    /**
     * Script player that handleCommand2 resumes when it receives command -7.
     */
    public ScriptPlayer menu;
    /**
     * Font used for wrapped, aligned and centred text; drawTypedText uses the static BitmapFont
     * and BitmapFont2 helpers instead.
     */
    private BitmapFont fontRenderer;
    public boolean blocked;
    public boolean busy5;
    private boolean isCameraMoving;
    private int targetX;
    private int targetY;
    private int stepX;
    private int stepY;
    /**
     * Default view size; the right-facing band in drawFlash2 also ends at x 320.
     */
    private int screenWidth = 320;
    private int screenHeight = 198;
    private Image blinkImage;
    private Image bannerImage;
    private Image overlayImage;
    /**
     * Holds five decimal digits per popup slot, least significant first, at the offset given by
     * slotOffsets.
     */
    private byte[] cacheSlots;
    private int activeCount;
    private byte[] slotOffsets;
    private boolean[] slotFlipped;
    /**
     * A null entry marks a free slot; addSlot searches for the first null one.
     */
    private Actor3[] slotItems;
    /**
     * Vertical lift of the popup above the actor, taken from the actor's sprite height.
     */
    private short[] slotCodes;
    /**
     * Frames each popup has lived; advanceSlots frees a slot at 8, and unflipped digits rise one
     * pixel per frame.
     */
    private byte[] effectTimers;
    private byte[] slotDigitCount;
    /**
     * slotNext and slotPrev link active slots into a doubly linked list in insertion order, with
     * -1 ending either side.
     */
    private byte[] slotNext;
    private byte[] slotPrev;
    /**
     * headSlot and tailSlot both begin at -1, a value outside any array index, while every other
     * int field begins at 0.
     */
    private int headSlot = -1;
    private int tailSlot = -1;
    private Actor activeSprite;
    public boolean closeActive;
    private boolean busy6;
    private Actor[] sprites;
    /**
     * Frames since setSprites; the burst ends when this reaches 10.
     */
    private int counter;
    /**
     * Zero means the countdown has not begun; checkTimeout stamps it on its first call after
     * setTimer.
     */
    private long overTimeStart;
    /**
     * Countdown length in milliseconds; zero disarms checkTimeout.
     */
    private long delayMillis;
    /**
     * The talk target: Player2 sets cursor to the unit the player talks to, loadIndex to that
     * unit's direction before it turned to face the player, and ready; saveIfPending turns the
     * unit back once the script has finished.
     */
    public boolean ready;
    public Unit cursor;
    public int loadIndex;
    public short selectedMonster;
    public char[] itemCodes;
    public boolean closing;
    /**
     * One hundred slots for char-array messages; head, tail and count all start at 0, so the queue
     * begins empty.
     */
    private char[][] messageQueue = new char[100][];
    private int messageHead = 0;
    private int messageTail = 0;
    private int messageCount = 0;
    /**
     * Slide offset of the current message, stepping 0 to 21 in threes.
     */
    private int messageY;
    /**
     * Only selection[0] is read here, as the unit whose health bar drawProgressBar shows.
     */
    private ItemManager dataStore;
    private ImageCache imageBank;
    private TextTable textBundle;
    private int flashColor;
    private boolean autoPlay;
    private boolean busy4;
    private int pauseTicks;
    public Actor helpSprite;
    public boolean hasMenuOpen;
    public boolean blank;
    /** Frames elapsed in the fade transition */
    private int backgroundColor;
    private boolean confirmOpen;
    /**
     * Index into shakeScreen's offset table: 0 to 3 apply an offset and 4 ends the shake.
     */
    private int shakeStep = 0;
    public ObjectInfo cameraTarget;
    public ObjectInfo enemyTheme;
    public Actor[] panels = new Actor[2];
    private Actor effectSprite;
    private boolean confirmed;
    /**
     * World positions for the hit spark; one spark is drawn per entry per frame.
     */
    private int[] dataCopy;
    private int dataPosition;
    private int lineSpacing;
    private boolean confirmPending;
    private int arrowFrame;
    private Actor bonusPercent;
    /**
     * While busy, it is rendered before messageBox, so an active message box always appears on top
     * of it.
     */
    private ShopScreen dialogBox;
    /**
     * While this box reports isActive, checkMaxLevelUpgrade defers its prompt.
     */
    public DialogScreen messageBox;
    /**
     * Reset to false by handleCommand2 just before the menu script is resumed.
     */
    public boolean clearingText;
    /** Characters of the scrolling text */
    public char[] textChars;
    /** Number of characters on each line of the scrolling text */
    public int[] lineBreaks;
    /** Scroll offset of the scrolling text in pixels */
    public int pageScroll;
    private Engine gameData;
    /**
     * Four rows of three ints each, fixed at construction.
     */
    private int[][] arrowSizes = {{24, 2, 9}, {18, 2, 7}, {12, 1, 5}, {6, 1, 2}};
    /** Letterbox banner shown */
    public boolean bannerVisible;
    /** Banner state: 0 = opening, 1 = open, 2 = closing */
    private int bannerState;
    /** Current height of each banner bar */
    private int bannerOffset2;
    /**
     * Makes the full-screen typed fadeText take over the frame ahead of every mode except game
     * over.
     */
    private boolean fadingOut;
    private char[] fadeText;
    /**
     * Background colour that fills the whole screen behind fadeText.
     */
    private int fadeColor;
    /**
     * Text colour used by drawTypedText for every typed text; drawMessage2 sets it to yellow on
     * each frame it draws.
     */
    private int fadeColor2;
    /** First character of the typed text */
    private int scrollPos;
    /** Number of characters of the typed text shown so far */
    private int scrollLen;
    /** Frames since the typed text last advanced */
    private int blinkCounter;
    private boolean fadeReversing;
    /**
     * Handed to the font renderer through lineCount before fadeText is drawn; it counts down by 25
     * per frame only while fadeReversing is set.
     */
    private int fadeAlpha;
    /**
     * Gates drawMenu: a transition draws only while this is true, and every finished mode clears
     * it.
     */
    private boolean dirty;
    /**
     * Selects which transition drawMenu plays (1 to 11, or 107).
     */
    private int mode;
    /**
     * Progress counter of the current transition; its unit, and whether it rises or falls, depend
     * on mode.
     */
    private int modeTimer;
    /**
     * Toggled every frame in mode 1 so the trailing bars pulse.
     */
    private boolean ending;
    private char[] infoText;
    private char[] infoLabel;
    public boolean isLoading;
    public boolean isEditing;
    private boolean followTarget;
    private String glyphSet;
    /**
     * Ring of up to 20 packed markers; eventHead indexes the oldest and eventCount says how many
     * are live.
     */
    private int[] eventRing = new int[20];
    private int eventHead;
    private int eventCount;
    public boolean showingChoice;
    public int spinLevel;
    private Actor bottomPanel;
    public Task counters;
    private boolean isActive;
    /**
     * Per-entry position with x in the high 16 bits and y in the low 16.
     */
    private int[] entryPositions;
    /**
     * Per-entry motion with horizontal speed in the high 16 bits and a signed vertical step in the
     * low 16.
     */
    private int[] entryTypes;
    /**
     * Per-entry state with the type in the high 16 bits, which chooses how the entry moves and
     * draws, and a frame counter in the low 16.
     */
    private int[] entryStates;
    /**
     * Scene id last passed to setFlag; -1 means none yet, and drawScene draws nothing then.
     */
    private int lastSaveId = -1;
    private boolean running;
    private boolean stateChanged;
    public boolean swordTutorialDone;
    private boolean equipMode;
    private int equipStep;
    private int equipOffset;
    private int checksum;
    /**
     * Counts keyed by the id of currentProfile; profiles with no entry count as 0.
     */
    private Hashtable counters2;
    public Actor2 currentProfile;
    /**
     * Border positions (0 to 1119) of the ten triangles, created on first use.
     */
    private int[] trianglePhases;
    public boolean drawing = false;
    /**
     * Shows the typed menuChars message; set by showMessage and cleared by hideMessage.
     */
    private boolean menuShown;
    private char[] menuChars;
    private Actor infoSprite;
    private Actor statSprite;
    private Actor mainPanel;
    private Actor tabSprite;
    private Image dividerImage;
    private int halfWidth;
    private int halfHeight;
    private Image[] rankFrames;
    private Image[] frameImages;
    private Image[] typeFrames;
    private Image[] slotIconsBack;
    private Image gaugeImage;
    private Image frameTop;
    private boolean framesLoaded;
    private Image iconA;
    private Image iconB;
    private Image iconC;
    private Image iconD;
    private Image coinImage;
    private Image heartImage;
    private int coinDigitWidth;
    private Image iconImage;
    private Image slotImage2;
    private Image cornerImage;
    private Image arrowImage;
    /**
     * Three components saved and restored as single bytes; it starts null, yet the save and load
     * paths index it directly.
     */
    public int[] colorParts = null;
    private boolean fadeIn;
    public boolean arrived;
    private boolean soundOn;
    private int animFrame4;
    private boolean flashFlag;
    private boolean busy;
    private int scrollFromX;
    private int scrollStepX;
    private boolean fadeOut;
    private int scrollFromY;
    private int scrollStepY;
    private short[] dialogIds;
    private char[][] dialogTexts;
    private short[] itemX;
    private short[] itemY;
    private int mapIndex;
    private int mapHeight;
    private short[] linkFrom;
    private short[] linkTo;
    private byte[] linkStyle;
    private char[] menuTitles;
    private char[] footerChars;
    private Image logoA;
    private Image logoB;
    private int count;
    private int scrollX;
    private int scrollY;
    private int mapWidth;
    private int mapHeight2;
    public boolean dialogVisible;
    private char[] playerName;
    private int animFrame2;
    private int animDelay;
    private int animIndex;
    private Actor battleTimer;
    private int lastKey;
    private int anchor;
    private int cursorSlot;
    private boolean blockInput;
    private boolean confirming;
    private int[] levelThresholds;
    private SkillEffect selectedItem;
    private SkillEffect battleTarget;
    /**
     * Position i here gives selectedSlot2 = i + 1 and equipOffset = 30 + 26 * i in setMode.
     */
    private short[] equipIds = { 0, 1, 3, 4, 5, 6, 7, 8 };
    private short[] bagIds = { 10, 11, 12, 13, 14, 15 };
    private short[] petIds = { 122, 123, 124 };
    private short[] bottomSlots = { 118, 119, 120, 121 };
    private short[] armorIds = { 81, 34, 36, 35, 38 };
    private char[] commandChars2;
    private boolean inBottomRow;
    private char[] chanceText;
    private boolean canUpgrade;
    private char[] descText;
    private char[] hintChars;
    private Actor animator;
    private boolean animating;
    private int animFrame3;
    private char[] detailText2;
    private char[] headerText;
    private int messageColor;
    public static boolean upgradeTutorialDone;
    private boolean cursorOn;
    private int barMode;
    private int barX;
    private int borderInset;
    private char[] labelC;
    private char[] helpText2;
    private char[] greetingText;
    private char[] cityText;
    private char[] finishText;
    private boolean isHardMode;
    public static boolean disabled;
    private boolean dialogActive;
    private int dialogStep;
    private char[] confirmText2;
    private char[] introText;
    private char[] introText4;
    private char[] confirmText3;
    private char[] introText3;
    public static boolean fullScreen;
    public boolean autoSave;
    private static boolean cutsceneDone;
    public boolean exitRequested2;
    public int introStep;
    public ScriptPlayer battleScene;
    private ScriptPlayer loadingScript;
    public static boolean debugMode;
    private boolean confirmPending2;
    private int buttonMode;
    public boolean battleStarted;
    private boolean equipping;
    private int equipTimer;
    public boolean isEnabled;
    private boolean questActive;
    private int itemSlot;
    private boolean guideActive;
    private int mapStep;
    private Image footerImage2;
    private Image statusIcon;
    /** Image drawn on the banner bars */
    private Image backdropImage;
    private Image arrowImage2;
    private Image digitImage;
    private int digitHeight;
    private Image badgeIcon;
    private int badgeIconHeight;
    private Image frameIcon;
    private Image noticeIcon;
    private Image cursorImage;
    private Image keyIcon;
    private Image doorImage;
    private Image chestImage;
    private Image itemIcon;
    public Image slotImage;
    private Image barLeft;
    private Image barRight;
    private Image barFill;
    private Image axeImage;
    private Image toolImage;
    private Image hammerImage;
    private Image gearImage;
    private Image bootsImage;
    private Image cellImage;
    private Image amuletImage;
    private Image helmImage;
    private Image highlightImage;
    private Image emptyIcon;
    private Image emptyIconAlt;
    private Image cursorImage2;
    private Image digitSheet;
    private Image checkImage;
    private int bannerCharWidth;
    private Image footerImage;
    /**
     * Gates the white selection frame and the cursor image on the option rows and in the message
     * box.
     */
    public boolean redraw;
    /**
     * Selects which help panel paintQuests draws while showHelp is set; 6 opens the options pages
     * chosen by scrollPos2.
     */
    public int viewMode;
    private int[] listValues;
    private int[] backgroundTiles;
    public boolean showFps;
    public boolean showHelp;
    private char[] hintText2;
    private char[] footerText;
    /**
     * labelOff to labelMax are the captions for choice values 0 to 4; any other value leaves the
     * row caption null.
     */
    private char[] labelOff;
    private char[] labelLow;
    private char[] labelMid;
    private char[] labelHigh;
    private char[] labelMax;
    /**
     * One entry per option row, each a level from 0 to 4 that picks the row caption.
     */
    private int[] choices;
    /**
     * Row index that gets the selection frame and cursor.
     */
    private int choiceIndex;
    public int scrollPos2;
    public int animFrame;
    private boolean animating4;
    private char[] creditsText;
    /**
     * Cycles 0 to 3, one step per frame, while animating4 is set.
     */
    private int creditsLine;
    private char[] creditsBody;
    /**
     * Vertical scroll offset of creditsBody inside its clipped window.
     */
    private int scrollY2;
    /**
     * Pixel height that drawWrapped returns for creditsBody, recomputed on every frame and used to
     * size the scroll bar.
     */
    private int scrollHeight;
    private char[] infoText2;
    private char[] nameLabel;
    private char[] statLabel1;
    private char[] statLabel2;
    private char[] statLabel3;
    private char[] buttonLabelA;
    private char[] buttonLabelD;
    private char[] bagPrefix;
    private char[] buttonLabelB;
    private char[] helpText;
    private boolean hasCheckpoint;
    private char[] selectedTitle;
    private char[] listTitle;
    private char[] hintText;
    private char[] effectsTitle;
    private char[] levelLabel;
    private char[] rankLabel;
    private int selectedSlot2;
    private int tab;
    private char[] effectName;
    private char[] bodyText;
    private char[] extraText;
    private SkillEffect selectedItem2;
    private boolean needsRefresh;
    private int dialogY;
    private SkillEffect[] items;
    private int itemOffset;
    private Actor leftPanel;
    private Actor rightPanel;
    private boolean inColumn;
    private boolean bottomListActive;
    private int columnIndex;
    private int cursorRow;
    private int bottomScroll;
    private int currentStop;
    private int firstIdx;
    private Task[] bagSlots;
    private Task[] columnItems;
    private boolean detailMode;
    private boolean popupOpen;
    private Task activeStop;
    private char[] rowLabel;
    private char[] levelText;
    private char[] disabledText;
    private char[] lockedText;
    private char[] emptyText;
    public char[] gameTitle;
    private Actor effectAnim;
    private Image arrowLeft;
    private Image arrowRight;
    private Image arrowDown;
    private Image arrowUp;
    private Image defaultIcon;
    private int learnTab;
    private int itemIndex;
    private boolean animating2;
    public boolean busy2;
    private int commandCount;
    private int selectedCommand;
    private char[] commandText;
    private char[] commandChars;
    private int[] commandArgs;
    private int commandHeight;
    private int commandWidth;
    /** Last reached step of the help overlay painting, reported on failure */
    public static int debugCode = 0;
    /**
     * Replaces the whole map scene with paintInventory and the dialogs, ending the frame early.
     */
    private boolean endingActive;
    public boolean fromPause;
    private short[] itemCodes2;
    private boolean itemMenuActive;
    private char[] titleText3;
    private char[] altTitleText;
    private char[] priceLabel;
    private char[] altPriceLabel;
    private char[] totalLabel;
    private int quantity;
    private int quantityWidth;
    private boolean quantityChanged;
    private boolean increaseDirection;
    private int lootCount;
    private int colIndex;
    private SkillEffect selectedSlot;
    private short pendingItemId;
    private char[] detailText;
    private char[] lootText2;
    private int totalPrice;
    /**
     * The skill-tutorial hint: Player2 sets it with text 191 while "Học về Kỹ năng" is 0, and
     * DialogScreen.close reads and clears it.
     */
    public boolean showSkillHint;
    private Image thirdRowImage;
    private Image equippedMarkImage;
    private static final byte MODE_STORE = 7;
    private static final byte MODE_SELL = 8;
    private static final int ITEM_GRID_ROWS = 6;
    private static final String INSUFFICIENT_MONEY = "Tiền không đủ, bạn có muốn mua thêm không?";
    private static final short ITEM_WEAPON = 21;
    private static final short ITEM_FARMLAND = 30;
    private static final short ITEM_SPEED = 32;
    private static final short ITEM_DEFENSE = 33;
    private static final short ITEM_HP = 115;
    private static final short ITEM_EXPLOSIVE = 125;

    // Packs both values into one int and stores it in the ring buffer.
    private synchronized void enqueueEvent(int i, int i2) {
        // The high 16 bits take i and the low 16 take i2, for example i = 3 and i2 = 5 give 3 <<
        // 16 = 196608, then OR 5 = 196613. i2 must stay within 0 to 65535 to keep the halves
        // apart, since a negative or wider i2 sets bits in the upper half. The store and the index
        // update run under the lock on this instance, so two callers cannot write the same slot.
        actionQueue[eventQueueHead] = i << 16 | i2;
        eventQueueHead++;
        // After slot 99 is written the index becomes 100 and is set back to 0. Nothing here tracks
        // a read position, so beyond 100 writes the earliest slots are written again.
        if (eventQueueHead >= actionQueue.length) {
            eventQueueHead = 0;
        }
    }

	private void checkMaxLevelUpgrade() {
		// Cheap exit on every call where no level-up is waiting, before any global state is read.
		if (!levelUpPending)
			return;
		// Defers while the shared stage is in battle or has a menu open, while a running script
		// has not finished, or while this screen's message box is busy. A null GameData.script
		// does not block. Returning here leaves the flag set, so the check repeats on the next
		// call.
		if (GameData.stage.battleActive || GameData.stage.hasMenuOpen
				|| (GameData.script != null && !GameData.script.isFinished())
				|| messageBox.isActive())
			return;
		// Cleared before the prompt opens, so later calls return at the first test and the prompt
		// is shown once per setting of the flag.
		levelUpPending = false;

		// Writes the page value on the stage's message box before showChoice, so it is already set
		// when the prompt opens. This targets GameData.stage.messageBox, while the guard above
		// checks this instance's messageBox.
		GameData.stage.messageBox.pageIndex = 13;
		// Passes a fixed in-game prompt string to showChoice as a char array; the answer is
		// handled outside this method.
		GameData.stage.messageBox.showChoice(
				"Đã đến đẳng cấp max, bạn có muốn nâng đẳng cấp max lên nữa không?"
						.toCharArray());
	}

    /**
     * Acts only on command -7; every other value returns without changing any state.
     */
    private void handleCommand2(int command) {
        if (command == -7) {
            // The flag is cleared first and the menu script resumed second, so clearingText is
            // already false when resume is called.
            clearingText = false;
            menu.resume();
        }
    }


    /*
     * Draws an equipment menu on a 320x240 screen. It shows three top slots, then three rows that each
     * start with a wide slot holding a fixed item id and continue with ids from an array, then a 3x3
     * grid of items, two stat panels, a description box, the footer and the cursor. Each slot compares
     * tab and selectedSlot2 while it is drawn and records cursorX and cursorY, so the cursor, tip box
     * and selector must be drawn after every slot. The red flashing overlays all go through
     * drawFlashRect and nextFrame, so they share the borderInset animation. debugCode is set at each
     * drawing step and its final value is stored in GameCanvas.frameTimes[4].
     */

    // draw equipment slots, item grid, description and overlays
    private final void drawEquipment(Graphics graphics) {
        // Both stay 0 when no slot matches the current tab and selection, and the cursor is then
        // drawn at the top-left corner.
        int cursorX = 0;
        int cursorY = 0;
        int x = 36;
        Player2 player = GameData.player;
        SkillEffect[] activeItems = player.equipped;
        debugCode = 1;
        // activeItems[3] is the equipped top item and activeItems[0] to [2] belong to rows 1 to 3.
        // The equipped mark appears only when the slot item is the same object.
        SkillEffect topEquipped = activeItems[3];
        debugCode = 2;

        // draw top slots
        for (int n = 0; n < 3; n++) {
            graphics.drawImage(gearImage, x, 39, 0);
            // findItem can return null, and an empty top slot then shows only its frame.
            SkillEffect slotItem = player.getItem(petIds[n]);
            if (redraw && tab == 0 && selectedSlot2 == n) {
                graphics.drawImage(highlightImage, x - 3, 35, 0);
                cursorX = x + 15;
                cursorY = 54;
            }
            if (slotItem != null) {
                slotItem.template.drawIcon(graphics, x + 4, 42);
                if (slotItem == topEquipped) {
                    graphics.drawImage(equippedMarkImage, x, 39, 0);
                }
            }
            // Top slots are 15 px apart, starting at x 36, so slot 0 puts the cursor at (51, 54).
            x += gearImage.getWidth() + 15;
        }

        debugCode = 3;
        int wideHeight = cellImage.getHeight();
        int wideWidth = cellImage.getWidth();
        int slotWidth = amuletImage.getWidth();
        int slotHeight = amuletImage.getHeight();
        // Regular slots are shifted down by this much so their bottoms line up with the taller
        // wide slot. For example, a wide height of 30 and a slot height of 26 give 4, so the first
        // regular row starts at y 63.
        int rowOffset = wideHeight - slotHeight;
        SkillEffect item = player.getItem((short) 9);
        debugCode = 4;
        SkillEffect equipped = activeItems[0];
        debugCode = 5;

        // draw first row
        graphics.drawImage(cellImage, 2, 59, 0);
        debugCode = 6;
        if (redraw && tab == 1 && selectedSlot2 == 0) {
            graphics.drawImage(highlightImage, 2, 59, 0);
            cursorX = 17;
            cursorY = 74;
        }
        debugCode = 7;
        if (item != null) {
            item.template.drawIcon(graphics, 7, 65);
            if (item == equipped) {
                graphics.drawImage(equippedMarkImage, 5, 62, 0);
            }
        } else {
            // An empty wide slot shows a placeholder icon, while an empty regular slot stays
            // blank.
            graphics.drawImage(emptyIcon, 10, 57, 0);
        }
        debugCode = 8;
        // Regular slots begin 2 px right of the wide slot and are spaced slotWidth + 2 apart.
        x = 2 + (wideWidth + 2);
        int y = rowOffset + 59;
        debugCode = 9;
        for (int n = 0; n < 8; n++) {
            graphics.drawImage(amuletImage, x, y, 0);
            SkillEffect slotItem = player.getItem(equipIds[n]);
            if (redraw && tab == 1 && selectedSlot2 == n + 1) {
                graphics.drawImage(highlightImage, x - 3, y - 4, 0);
                cursorX = x + 15;
                cursorY = y + 15;
            }
            if (slotItem != null) {
                slotItem.template.drawIcon(graphics, x + 3, y + 3);
                if (slotItem == equipped) {
                    graphics.drawImage(equippedMarkImage, x, y, 0);
                }
            }
            x += slotWidth + 2;
        }

        debugCode = 10;
        // draw second row
        y += slotHeight;
        graphics.drawImage(cellImage, 2, y, 0);
        debugCode = 11;
        item = player.getItem((short) 16);
        equipped = activeItems[1];
        debugCode = 12;
        if (redraw && tab == 2 && selectedSlot2 == 0) {
            graphics.drawImage(highlightImage, 2, y, 0);
            cursorX = 17;
            cursorY = y + 15;
        }
        debugCode = 13;
        if (item != null) {
            item.template.drawIcon(graphics, 7, y + 6);
            if (item == equipped) {
                graphics.drawImage(equippedMarkImage, 5, y + 3, 0);
            }
        } else {
            graphics.drawImage(emptyIconAlt, 4, y + 1, 0);
        }
        debugCode = 14;
        x = 2 + (wideWidth + 2);
        // The same bottom alignment as the first row, measured from the new wide slot.
        y += rowOffset;
        debugCode = 15;
        for (int n = 0; n < 6; n++) {
            graphics.drawImage(helmImage, x, y, 0);
            SkillEffect slotItem = player.getItem(bagIds[n]);
            if (redraw && tab == 2 && selectedSlot2 == n + 1) {
                graphics.drawImage(highlightImage, x - 3, y - 4, 0);
                cursorX = x + 15;
                cursorY = y + 15;
            }
            if (slotItem != null) {
                slotItem.template.drawIcon(graphics, x + 3, y + 3);
                if (slotItem == equipped) {
                    graphics.drawImage(equippedMarkImage, x, y, 0);
                }
            }
            x += slotWidth + 2;
        }

        debugCode = 16;
        // draw third row
        y += slotHeight;
        debugCode = 17;
        graphics.drawImage(cellImage, 2, y, 0);
        item = player.getItem((short) 126);
        equipped = activeItems[2];
        if (redraw && tab == 3 && selectedSlot2 == 0) {
            graphics.drawImage(highlightImage, 2, y, 0);
            cursorX = 17;
            cursorY = y + 15;
        }
        debugCode = 18;
        if (item != null) {
            item.template.drawIcon(graphics, 7, y + 6);
            if (item == equipped) {
                graphics.drawImage(equippedMarkImage, 5, y + 3, 0);
            }
        } else {
            graphics.drawImage(cursorImage2, 6, y + 4, 0);
        }
        debugCode = 19;
        x = 2 + (wideWidth + 2);
        y += rowOffset;
        // Third-row items are drawn 4 px down rather than 3 like the other rows.
        for (int n = 0; n < 4; n++) {
            graphics.drawImage(thirdRowImage, x, y, 0);
            SkillEffect slotItem = player.getItem(bottomSlots[n]);
            if (redraw && tab == 3 && selectedSlot2 == n + 1) {
                graphics.drawImage(highlightImage, x - 3, y - 4, 0);
                cursorX = x + 15;
                cursorY = y + 15;
            }
            if (slotItem != null) {
                slotItem.template.drawIcon(graphics, x + 3, y + 4);
                if (slotItem == equipped) {
                    graphics.drawImage(equippedMarkImage, x, y, 0);
                }
            }
            x += slotWidth + 2;
        }

        debugCode = 20;
        // draw item grid
        x = 246;
        y = 64;
        debugCode = 21;
        // Fills 3 cells per line from (246, 64), and n % 3 == 2 wraps to the next line. Indexes
        // past the end of items, or a null items array, leave cells empty.
        for (int n = 0; n < 9; n++) {
            SkillEffect gridItem = null;
            if (items != null && items.length > itemOffset + n) {
                gridItem = items[itemOffset + n];
            }
            if (redraw && tab == 4 && selectedSlot2 == n) {
                // The white fill is 2 px larger than the cell on each side and is drawn before the
                // slot image, so it shows as a border.
                graphics.setColor(0xffffff);
                graphics.fillRect(x - 2, y - 2, slotImage.getWidth() + 4,
                                      slotImage.getHeight() + 4);

                // remember for cursor
                cursorX = x + 10;
                cursorY = y + 10;
            }

            graphics.drawImage(slotImage, x, y, 0);

            if (gridItem != null) {
                gridItem.template.drawIcon(graphics, x, y);
                // The item's value is placed 12 px from the cell's right edge and 8 px from its
                // bottom.
                drawNumberRight(graphics, gridItem.value, arrowImage,
                5, x + slotImage.getWidth() - 12,
                y + slotImage.getHeight() - 8);
            }

            if (n % 3 == 2) {
                x = 246;
                y += slotImage.getHeight() + 2;
            } else {
                x += slotImage.getWidth() + 2;
            }
        }

        debugCode = 22;
        // draw player stats
        leftPanel.posX = 240;
        leftPanel.posY = 94;
        leftPanel.draw(graphics, 0, 0);
        leftPanel.updateArrow();

        // draw protection stats
        rightPanel.posX = 310;
        rightPanel.posY = 94;
        rightPanel.draw(graphics, 0, 0);
        rightPanel.updateArrow();

        debugCode = 24;
        // draw description at bottom
        debugCode = 25;
        // The box is framed every frame, but its contents appear only when the cursor is on and
        // needsRefresh is set.
        drawFramedBox(graphics, 24, 146, 274, 74);
        debugCode = 26;
        if (redraw && needsRefresh) {
            if (selectedItem2 != null) {
                // draw item description
                int status = selectedItem2.getTemplateType();

                graphics.setColor(0xa25dda);
                fontRenderer.drawText(graphics,
                                           selectedItem2.template.title,
                                           34, 152);

                if (status != 4 && status != 3) {
                    if (status != 1 && status != 2) {
                        debugCode = 37;
                        graphics.setColor(0xe57704);
                        fontRenderer.drawWrapped(graphics, effectName,
                                                      34, 167, 256);
                        debugCode = 38;
                    } else {
                        debugCode = 28;
                        // draw item description
                        graphics.setColor(0x38e301);
                        fontRenderer.drawText(graphics, descText,
                                                   34, 166);

                        // draw item level
                        debugCode = 29;
                        graphics.setColor(0xe57602);
                        fontRenderer.drawText(graphics, bodyText,
                                                   149, 152);
                        debugCode = 30;
                        graphics.setColor(0xfcf7e1);
                        // "Lv." is built from separate glyphs with the level number drawn between
                        // them at x 115.
                        BitmapFont.drawGlyphAt(graphics, 'L', 102, 152);
                        BitmapFont.drawGlyphAt(graphics, 'v', 107, 152);
                        BitmapFont.drawGlyphAt(graphics, '.', 132, 152);
                        fontRenderer.drawNumber(graphics, selectedItem2.slot, 115, 152);

                        // draw item stats
                        debugCode = 32;
                        fontRenderer.drawText(graphics, bagPrefix, 34, 180);
                        fontRenderer.drawNumber(graphics, selectedItem2.hitBonus, 69, 180);
                        fontRenderer.drawText(graphics, buttonLabelB, 149, 180);
                        fontRenderer.drawNumber(graphics, selectedItem2.speedBonus, 184, 180);

                        fontRenderer.drawText(graphics, buttonLabelA, 34, 194);
                        fontRenderer.drawNumber(graphics, selectedItem2.armorBonus, 69, 194);
                        fontRenderer.drawText(graphics, buttonLabelD, 149, 194);
                        fontRenderer.drawNumber(graphics, selectedItem2.spiritBonus, 184, 194);

                        debugCode = 33;
                        // scroll item description
                        debugCode = 34;
                        // The clip limits the marquee to one 15 px line inside the box. It is
                        // reset to the full screen afterwards, so nothing drawn later is cut off.
                        graphics.setClip(34, 208, 256, 15);
                        graphics.setColor(0xe57704);
                        fontRenderer.drawText(graphics,
                                                   selectedItem2.template.description,
                                                   34 - dialogY,
                                                   209);
                        graphics.setClip(0, 0, 320, 240);
                        int w = fontRenderer.measureWidth(selectedItem2.template.description);
                        // The marquee moves 3 px left each frame. Once the offset reaches the text
                        // width the text is fully gone, and -10 restarts it at x 44. With a width
                        // of 60 the offset runs 0, 3, ..., 60 and then resets.
                        dialogY += 3;
                        if (dialogY >= w) {
                            dialogY = -10;
                        }

                        // draw item name
                        debugCode = 35;
                        fontRenderer.drawCenteredText(graphics, effectName,
                                254, 152);
                        debugCode = 36;
                    }
                } else {
                    graphics.setColor(0x2150e7);
                    fontRenderer.drawText(graphics, effectName,
                                               180, 152);

                    // draw written items
                    if (status == 3) {
                        // Only type 3 adds extraText and the centered bodyText line.
                        fontRenderer.drawText(graphics, extraText,
                                                   94, 152);
                    }

                    // draw description
                    graphics.setColor(0xe57704);
                    fontRenderer.drawWrapped(graphics,
                                                  selectedItem2.template.description,
                            34, 167, 256);

                    if (status == 3) {
                        fontRenderer.drawCenteredText(graphics, bodyText,
                                                           160, 200);
                    }
                    debugCode = 27;
                }
            } else if (selectedSlot2 == 0 && tab > 0 && tab < 4) {
                debugCode = 39;
                // write description of tab
                graphics.setColor(0xffff00);
                fontRenderer.drawWrapped(graphics, effectName,
                                              34, 152, 256);
                debugCode = 40;
            }
        }

        // draw footer
        drawFooter(graphics);

        // draw cursor and tooltip
        debugCode = 41;
        if (redraw) {
            // Drawn after every slot so it covers them, at the last position a matching slot
            // recorded.
            graphics.drawImage(cursorImage, cursorX, cursorY, 0);
            if (busy2) {
                drawTipBox(graphics, commandChars,
                             cursorX - 6, cursorY - 6);
            }
        }

        // draw captions
        debugCode = 42;
        // Captions and the overlays below are drawn after the cursor, so they appear on top of it.
        drawCaptions(graphics, helpText, footerText);

        if (cursorOn) {
            drawSelector(graphics, cursorX, cursorY);
        }

        // draw confirm dialog
        debugCode = 43;
        if (confirmPending2) {
            drawButtons(graphics);
        }

        // draw prompt
        debugCode = 44;
        if (exitRequested2) {
            drawPrompt(graphics);
        }

        // draw hint
        debugCode = 45;
        if (equipMode) {
            drawHint(graphics);
        }

        // draw marker
        debugCode = 46;
        if (equipping) {
            drawMarker(graphics);
        }

        // draw icon
        debugCode = 47;
        if (questActive) {
            drawIcon(graphics);
        }

        debugCode = 48;
        // Only reached when drawing completes. If drawing stops early, debugCode keeps the last
        // step reached.
        GameCanvas.frameTimes[4] = debugCode;
    }

    // draw prompt around some buttons
    private final void drawPrompt(Graphics graphics) {
        // Any introStep other than 11 draws nothing and leaves the animation unchanged.
        if (introStep == 11) {
            drawFlashRect(graphics, 32, 35, 31, 32);
            nextFrame();
            return;
        }
    }

    // get list of items
    private final void loadItems() {
        // itemOffset is reset to 0 only when there are no items; otherwise the current offset is
        // kept.
        items = GameData.player.getEquippedItems();
        if (items == null) {
            itemOffset = 0;
            return;
        }
    }

    private final void drawHint(Graphics graphics) {
        // 0 outlines one 32 px slot at equipOffset, 1 outlines a row band plus its wide slot, and
        // other values draw nothing.
        switch (equipStep) {
        case 0:
            drawFlashRect(graphics, equipOffset - 2, 57, 32, 32);
            nextFrame();
            return;
        case 1:
            drawFlashRect(graphics, 0, 55, 240, 38);
            drawFlashRect(graphics, 0, 58, 32, 32);
            nextFrame();
            break;
        default:
            break;
        }
    }

    // draw mark
    private final void drawMarker(Graphics graphics) {
        // Outlines a 32 px slot at equipOffset on the row that starts at y 116.
        drawFlashRect(graphics, equipOffset, 116, 32, 32);
        nextFrame();
    }

    // draw confirm buttons
    private final void drawButtons(Graphics graphics) {
        // 0 outlines a single button, 1 and 2 outline a pair of buttons, and other values draw
        // nothing.
        switch (buttonMode) {
        case 0:
            drawFlashRect(graphics, 176, 147, 85, 20);
            nextFrame();
            return;
        case 1:
        case 2:
            drawFlashRect(graphics, 90, 147, 70, 20);
            drawFlashRect(graphics, 110, 196, 100, 20);
            nextFrame();
            break;
        default:
            break;
        }
    }

    // draw selection
    private final void drawSelector(Graphics graphics, int x, int y) {
        switch (barMode) {
        case 0:
        case 1:
        case 2:
            {
                graphics.setColor(0xff0000);
                drawFlashRect(graphics, 0, 35, 319, 110);

                // The box sits 16 px left of and 17 px above the cursor, matching the cursor
                // offsets the slots record. Top slot 0 gives a cursor of (51, 54) and a box at
                // (35, 37).
                int rectX = x - 16;
                int rectY = y - 17;
                int w = 25;
                int h = 25;
                // Wide slots get a 29 px box moved 1 right and 2 down. The first row's wide slot
                // gives a cursor of (17, 74) and a box at (2, 59), exactly on that slot.
                if (tab > 0 && selectedSlot2 == 0) {
                    w = 29;
                    h = 29;
                    rectX++;
                    rectY += 2;
                }
                drawFlashRect(graphics, rectX, rectY, w, h);

                // The cursor is drawn again so the red outlines do not cover it.
                graphics.drawImage(cursorImage, x, y, 0);

                nextFrame();
                return;
            }
        case 11:
            drawFlashRect(graphics, 30, 35, 110, 30);
            nextFrame();
            return;
        case 12:
            drawFlashRect(graphics, 0, 55, 240, 37);
            nextFrame();
            return;
        case 13:
            drawFlashRect(graphics, 0, 85, 240, 37);
            nextFrame();
            return;
        case 14:
            drawFlashRect(graphics, 0, 115, 240, 37);
            nextFrame();
            return;
        case 15:
            drawFlashRect(graphics, 240, 60, 70, 70);
            nextFrame();
            return;
        case 16:
            // Outlines a 32 px slot at barX in the second row band.
            drawFlashRect(graphics, barX - 1, 87, 32, 32);
            nextFrame();
            return;
        case 17:
            drawFlashRect(graphics, 0, 84, 240, 38);
            drawFlashRect(graphics, 0, 87, 32, 32);
            nextFrame();
            break;
        default:
            break;
        }
    }

    // draw flashing icon
    private final void drawIcon(Graphics graphics) {
        drawFlashRect(graphics, 242, 60, 25, 25);
        nextFrame();
    }

    // animate selection
    private final void nextFrame() {
        // The inset runs 0, 1, 2, 3, 0 and so on, one step per overlay drawn. Two overlays in one
        // frame therefore advance it twice.
        borderInset++;
        if (borderInset > 3) {
            borderInset = 0;
        }
    }

    // draw rectangle at given coordinates using flashing inset
    private final void drawFlashRect(Graphics graphics, int x, int y, int w, int h) {
        // The rectangle shrinks by the inset on every side, so the border pulses inward and back
        // as borderInset cycles.
        int left = x + borderInset;
        int top = y + borderInset;
        // With inset 3, the call (32, 35, 31, 32) draws at (35, 38) with size 25x26, and the inner
        // copy at (36, 39) with size 23x24.
        int width = w - (borderInset << 1);
        int height = h - (borderInset << 1);

        graphics.setColor(0xff0000);
        graphics.drawRect(left, top, width, height);
        // The second rectangle 1 px inside the first makes a 2 px thick border.
        graphics.drawRect(left + 1, top + 1, width - 2, height - 2);
    }

    // draw footer
    private final void drawFooter(Graphics graphics) {
        graphics.setColor(0xfaf1a2);
        // The coin value is drawn at x 145 with the 16x16 coin icon just to its left at x 125.
        fontRenderer.drawNumber(graphics, GameData.player.money, 145, 226);
        ImageUtil.drawClipped(graphics, ShopItem.icon,
                              125, 226, 96, 80, 16, 16);
    }

    // draw footer and status bar
    private final void drawStatusBar(Graphics graphics, int y) {
        // Draws the same coin text and icon as drawFooter, at fixed coordinates whatever y is
        // given.
        graphics.setColor(0xfaf1a2);
        fontRenderer.drawNumber(graphics, GameData.player.money, 145, 226);
        ImageUtil.drawClipped(graphics, ShopItem.icon,
                              125, 226, 96, 80, 16, 16);
    }

    private void drawMessageBox(Graphics graphics) {
        // The box height is the body text wrapped at 220 px, plus one line for the title, plus 12
        // px of padding.
        int heightLen = fontRenderer.measureHeight(bodyText, 220);

        graphics.setColor(0x0);
        // The black fill covers what is behind the box before any text is drawn. The frame is
        // drawn last, on top of the text.
        graphics.fillRect(45, 115, 230,
                          heightLen + BitmapFont.getRowHeight() + 2 + 10);

        // draw title
        StringBuffer text = new StringBuffer();
        text.append(effectName);
        graphics.setColor(0x858583);
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the title is centered on x 160.
        fontRenderer.drawAligned(graphics, text.toString(),
                                               160, 120, 17);

        // draw description
        BitmapFont.getRowHeight();
        fontRenderer.drawWrapped(graphics, bodyText, 50, 136, 220);

        drawFramedBox(graphics, 45, 115, 230,
                      heightLen + BitmapFont.getRowHeight() + 2 + 10);
    }

    private static void drawScrollBar(Graphics graphics,
                                             int x, int y,
                                             int h, int n, int max) {
        // The track begins 9 px below y, leaving room for the up arrow, and is h - 18 px tall.
        int top = y + 7 + 2;
        int barHeight = h - 14 - 4;
        int cx = x + 1;
        // The 5 px thumb moves from top + 1 when n is 0 to top + barHeight - 6 when n is max - 1;
        // a list of one entry or none keeps it at top + 1. With y 0, h 100, max 5 and n 2, top is
        // 9, barHeight 82 and sy = 10 + 75 * 2 / 4 = 47.
        int sy = max > 1 ? top + 1 + (barHeight - 5 - 2) * n / (max - 1) : top + 1;

        // Two triangles are stored as pairs of points. The up arrow has its apex at (x+3, y) and
        // its base at y+7, and the down arrow has its apex at y+h-2 and its base at y+h-7.
        int[] array = new int[] {x + 3, y,
                                 x, y + 7,
                                 x + 7, y + 7,

                                 x + 3, y + h - 2,
                                 x, y - 7 + h,
                                 x + 7, y - 7 + h};

        // fill bar and draw arrows
        graphics.setColor(0x2e2e2e);

        graphics.fillRect(x, top, 7, barHeight);

        graphics.drawLine(array[0], array[1], array[2], array[3]);
        graphics.drawLine(array[0], array[1], array[4], array[5]);
        graphics.drawLine(array[2], array[3], array[4], array[5]);

        graphics.drawLine(array[6], array[7], array[8], array[9]);
        graphics.drawLine(array[6], array[7], array[10], array[11]);
        graphics.drawLine(array[8], array[9], array[10], array[11]);

        // fill with black
        graphics.setColor(0x0);

        // The black inner fill leaves a 1 px grey edge of the track around it.
        graphics.fillRect(cx, top + 1, 5, barHeight - 2);

        // draw current cursor position
        graphics.setColor(0xa4acd0);
        graphics.fillRect(cx, sy, 5, 5);
    }


    /*
     * Draws the menu screens: a two-column skill tree with a learning animation, a status panel with
     * gauges and equipped skills, an option list, a dialog page, a scrolling text page, a tab strip
     * and footer captions. All methods paint on a 320x240 Graphics at fixed pixel positions. Their
     * state lives in fields and in GameData.player, which the paint code reads and, when a learning
     * effect ends, changes. drawByStage picks a page from scrollPos2, and most pages end by drawing the
     * footer captions.
     */

	/**
	 * Rows are 30 px apart, starting at y 73. Each row draws a frame, then the skill's icon cut
	 * from digitSheet at sid * bannerCharWidth. A locked skill gets the defaultIcon overlay. A
	 * small checkImage marker links a skill to the entry whose id equals its requirement.
	 */
	private final void drawSlots(Graphics g) {
		if (colorMap == null && extraPages == null) return;
		int glyphH = digitSheet.getHeight();
		g.setColor(0xFFFFFF);

		// Left column.
		if (colorMap != null) {
			int upperY = 0;
			int yLearned = 0;
			int nLearned = colorMap.length;

			for (int j = 0; j < nLearned; j++) {
				int sid = colorMap[j];

				g.drawImage(itemIcon, 120, yLearned + upperY + 73, 0);
				ImageUtil.drawClipped(g, digitSheet, 123, yLearned + upperY + 73 + 3, sid * bannerCharWidth, 0, bannerCharWidth, glyphH);

				if (!GameData.player.isSkillUnlocked(sid)) {
					g.drawImage(defaultIcon, 123, yLearned + upperY + 73 + 3, 0);
				}

				// link to the entry above when it is this skill's requirement
				if (j > 0 && GameData.player.getSkillReqId(sid) == colorMap[j - 1]) {
					ImageUtil.drawClipped(g, checkImage, 130, yLearned + upperY + 73 - 7, 0, 7, 7, 7);
				}
				yLearned += 30;
			}
		}

		// Right column.
		if (extraPages != null) {
			int yExtra = 0;
			int nExtra = extraPages.length;

			for (int j2 = 0; j2 < nExtra; j2++) {
				int sid2 = extraPages[j2];

				g.drawImage(itemIcon, 153, yExtra + 73, 0);
				ImageUtil.drawClipped(g, digitSheet, 156, yExtra + 73 + 3, sid2 * bannerCharWidth, 0, bannerCharWidth, glyphH);

				if (!GameData.player.isSkillUnlocked(sid2)) {
					g.drawImage(defaultIcon, 156, yExtra + 73 + 3, 0);
				}

				// link to the entry above in the same column
				if (j2 > 0 && GameData.player.getSkillReqId(sid2) == extraPages[j2 - 1]) {
					ImageUtil.drawClipped(g, checkImage, 156, yExtra + 73 + 3, 0, 7, 7, 7);
				}

				// link to the left-column entry in the same row
				if (j2 < colorMap.length && GameData.player.getSkillReqId(sid2) == colorMap[j2]) {
					ImageUtil.drawClipped(g, checkImage, 146, yExtra + 73 + 8, 0, 0, 7, 7);
				}
				yExtra += 30;
			}
		}
		
		// While animating2 is set, only the two hint texts are drawn: the second starts below the
		// first, using the height drawText returns.
		if (animating2) {
			g.setColor(0xFF8040);
			int yLabel2 = fontRenderer.drawWrapped(g, hintText3, 215, 60, 90);
			fontRenderer.drawWrapped(g, labelText, 215, yLabel2 + 60, 90);
			return;
		}
		
		// Highlight the selected slot: indices past the left column continue in the right column.
		int selX, selY;

		if (itemIndex < colorMap.length) {
			selX = 0x75;
			selY = 73 + 30 * itemIndex - 3;
		} else {
			selX = 0x96;
			selY = 73 + 30 * (itemIndex - colorMap.length) - 3;
		}

		if (!isLoaded) g.drawImage(highlightImage, selX, selY, 0);

		int iconX = selX + 15;
		int iconY = selY + 15;

		// learning effect on the selected slot; the skill is granted when it finishes
		if (isLoaded) {
			fallbackSprite.posX = iconX;
			fallbackSprite.posY = iconY;
			fallbackSprite.draw(g, 0, 0);
			fallbackSprite.stepPhase();
			if (fallbackSprite.isDone()) {
				fallbackSprite.update();
				isLoaded = false;
				GameData.player.skillLevels[currentSkillId()]++;
				refreshItemText();
				StringBuffer sb2 = new StringBuffer("Tập được kỹ năng:").append(Player2.skillNames[currentSkillId()]);
				messageBox.showText(sb2.toString().toCharArray());
				GameData.player.turnCount--;
			}
		}
		
		g.setColor(0xFF8040);
		// With no item text, the description and hint are not drawn.
		if (textBuffer == null) return;

		fontRenderer.drawWrapped(g, textBuffer, 215, 60, 90);
		g.setColor(0xFFFFFF);

		BitmapFont.getRowHeight();
		fontRenderer.drawWrapped(g, confirmText, 215, 88, 90);
	}

	/**
	 * Builds the name label and a level line from text entry 35 of textBundle, a colon and the
	 * level number.
	 */
	private final void updateInfoText() {
		Player2 p = GameData.player;

		nameLabel = p.tag.toCharArray();

		StringBuffer sb2 = new StringBuffer();
		textBundle.appendText((short) 35, sb2);
		sb2.append(':');
		sb2.append(p.level);
		infoText2 = sb2.toString().toCharArray();
	}

	/**
	 * Draws a bordered box, the bottomPanel actor, stat labels and values, and an experience bar.
	 * It also draws four equipped-skill rows, the potion slots and the HP and MP gauges.
	 */
	private final void drawStatusPanel(Graphics g) {
		g.setColor(0x373B44);
		g.drawRect(8, 40, 86, 85);
		g.setColor(0x000000);
		g.fillRect(9, 41, 84, 83); // nền đen bên trong (thu nhỏ 1px)
		bottomPanel.draw(g, -50, -124);
		
		g.drawImage(doorImage, 8, 39, 0);
		g.drawImage(chestImage, 6, 125 - chestImage.getHeight() + 5, 0);

		final int yAtk   = 40;
		final int yDef   = 65;
		final int yGcol  = 92;
		
		int xLabel = 7;
		int xVal   = 69;
		g.setColor(0xFDF7DF);
		fontRenderer.drawText(g, statLabel1, 127, yAtk);
		fontRenderer.drawText(g, statLabel2, 127, yDef);
		fontRenderer.drawText(g, statLabel3, 127, yGcol);
		fontRenderer.drawText(g, buttonLabelA, xLabel, 156);
		fontRenderer.drawText(g, buttonLabelB, xLabel + 60, 156);
		fontRenderer.drawText(g, bagPrefix, xLabel, 178);
		fontRenderer.drawText(g, buttonLabelD, xLabel + 60, 178);
		
		Player2 p = GameData.player;

		g.setColor(0x38E404);
		fontRenderer.drawNumber(g, p.accuracy, xVal-27, 156);
		fontRenderer.drawNumber(g, p.defense, xVal-27 + 60, 156);
		fontRenderer.drawNumber(g, p.counter, xVal-27, 178);
		g.setColor(0xDC2913);
		fontRenderer.drawNumber(g, p.evasion, xVal-27 + 60, 178);

		int panelY = 148;
		int panelH = 50;
		int panelW = 120;

		drawFramedBox(g, 3, panelY, panelW, panelH);

		g.setColor(0x3B364A);
		g.fillRect(129, 107, 144, 4);
		g.setColor(0xC7CE);
		// The fill width scales exp into 144 px; for example exp 30 of expToNext 120 gives 36 px.
		g.fillRect(129, 107, p.exp*144/p.expToNext, 4);
		g.setColor(0xFFFEF9);
		fontRenderer.drawText(g, nameLabel, 7, 132);
		g.setColor(0xFBF7DE);
		fontRenderer.drawText(g, infoText2, 52, 132);

		// 4 equipped skill rows
		int szIcon = itemIcon.getHeight();
		int yIcon  = 117;
		SkillEffect[] eq = p.equipped;

		// Exactly four rows are read, so p.equipped needs at least four entries; an empty entry
		// leaves only the frame and outline.
		for (int j = 0; j < 4; j++) {
			g.drawImage(itemIcon, 129, yIcon, 0);
			g.setColor(0x393E44);
			int rw = 129 + itemIcon.getWidth() + 2, rh = szIcon;
			g.drawRect(rw, yIcon, 144, rh);
			SkillEffect sk;
			if ((sk = eq[j]) != null) {
				sk.template.drawIcon(g, 132, yIcon + 4);
				g.setColor(0xFDF7DF);
				fontRenderer.drawText(g, sk.template.title, rw + 3, yIcon + 6);
			}
			yIcon += szIcon + 2;
		}
		
		drawPortraitSlots(g, 8, 202);

		// HP and MP use different base values (1100 and 1200), so their bar lengths scale
		// differently for the same maximum.
		drawGaugeBar(g, 127, 54, axeImage, p.slot, p.maxHp, 1100, true);
		drawGaugeBar(g, 127, 80, toolImage, p.mp, p.maxMp, 1200, true);

		drawFooter(g);
		drawFooter(g, false, true);
	}

	/**
	 * Draws two slot frames with the auto-heal HP and MP items. Each item shows its icon and its
	 * count, drawn right-aligned near the slot's bottom-right corner with arrowImage digits.
	 */
	private final void drawPortraitSlots(Graphics g, int x, int y) {
		g.drawImage(slotImage, x, y, 0);
		int rightX = x + 30;
		g.drawImage(slotImage, x + slotImage.getWidth() + 14, y, 0);

		g.setColor(0xD2FFEA);
		int leftPotionX = 0;
		Player2 p = GameData.player;
		if (p.autoHealHp != null) {
			p.autoHealHp.template.drawIcon(g, x + 2, y + 2);
			drawNumberRight(g, p.autoHealHp.value, arrowImage, 5, x + slotImage.getWidth() - 12, y + slotImage.getHeight() - 8);
		}
		int rightPotionX = 0;
		if (p.autoHealMp != null) {
			p.autoHealMp.template.drawIcon(g, rightX + 2, y + 2);
			drawNumberRight(g, p.autoHealMp.value, arrowImage, 5, rightX + slotImage.getWidth() - 12, y + slotImage.getHeight() - 8);
		}
	}

	/**
	 * The bar length is barFill's width scaled by total / 1100, with a 30 px minimum. Example:
	 * barFill 100 px wide and total 1100 give 100 px; start 275 and end 550 give startW 25 and
	 * spanW 25.
	 */
	private void drawProgressBar(Graphics g, int x, int y, int start, int total, int base, int end) {
		// Marks the span from start to end on a bar scaled by total.
		int actualW = barFill.getWidth() * total / 1100;
		if (actualW < 30) actualW = 30;
		int startW = start * actualW / total;
		int spanW = end * actualW / total - startW;
		if (spanW >= actualW) spanW = actualW;

		int barX = 58 + barLeft.getWidth() - 4;

		g.setColor(0xFFFFFF);
		if (startW < 0) startW = 0;
		g.fillRect(barX + startW, 8, spanW, 4);
	}

	/**
	 * The bar length is barFill's width * max / base, at least 30 px, and the fill is cur * barW /
	 * max. Example: a 100 px strip, max 550, base 1100 gives barW 50; cur 275 then fills 25 px.
	 * The method returns the bar's right edge.
	 */
	private final int drawGaugeBar(Graphics g, int x, int y, Image fill, int cur, int max, int base, boolean right) {
		int fillBase = barFill.getWidth();
		int barW    = fillBase * max / base;
		if (barW < 30) barW = 30;
		int fillW = cur * barW / max;
		int startX = x + barLeft.getWidth() - 4;
		if (!right) startX = x + barRight.getWidth() - 2;

		// background sized to capacity; fill sprite clipped to the current value.
		ImageUtil.drawClipped(g, barFill, startX, y + 2, 0, 0, barW, barFill.getHeight());
		g.setColor(0x5A4528);
		g.drawLine(startX, y + 1, startX + barW, y + 1);
		g.setColor(0x000000);
		g.drawLine(startX, y + 2, startX + barW, y + 2);
		g.drawLine(startX, y + 7, startX + barW, y + 7);
		g.setColor(0xF5D26A);
		g.drawLine(startX, y + 8, startX + barW, y + 8);
		ImageUtil.drawClipped(g, fill, startX, y + 3, 0, 0, fillW, fill.getHeight());

		// With right false the caps are swapped and drawn through drawImageRegion with transform
		// 2, the MIDP mirror value, so the gauge faces the other way.
		if (right) {
			g.drawImage(barRight, startX + barW - 3, y, 0);
			g.drawImage(barLeft, x, y, 0);
		} else {
			ImageUtil.drawImageRegion(g, barRight, 0, 0, barRight.getWidth(), barRight.getHeight(), 2, x, y, 0);
			ImageUtil.drawImageRegion(g, barLeft, 0, 0, barLeft.getWidth(), barLeft.getHeight(), 2, startX + barW - 3, y, 0);
		}
		return startX + barW;
	}

	/**
	 * Draws a rectangle outline with keyIcon at its bottom-left corner and a mirrored copy at its
	 * bottom-right. The corners sit 2 px outside the box so they overlap its border.
	 */
	private final void drawFramedBox(Graphics g, int x, int y, int w, int h) {
		// using keyIcon as corner marker frame.
		int iconH2 = keyIcon.getHeight();
		int iconW2 = keyIcon.getWidth();
		int farX = x + w + 3 - iconW2;
		
		g.setColor(0x3A3E41);
		g.drawRect(x, y, w, h);
		int cornerY = y + h - iconH2 + 2;
		g.drawImage(keyIcon, x - 2, cornerY, 0);
		ImageUtil.drawImageRegion(g, keyIcon, 0, 0, iconW2, iconH2, 2, farX, cornerY, 0);
	}

	/**
	 * Case 0 draws the option list, cases 1 and 2 the dialog, case 3 the level bars and case 4 the
	 * scrolling text. Cases 0, 1, 2 and 4 draw the same content as drawChoiceList, drawAnimPanel
	 * and drawScrollText; any other scrollPos2 draws nothing.
	 */
	private final void drawByStage(Graphics g) {
		GameScreen self;
		int n;

		switch (scrollPos2) {
			case 0:
				self = this;
				int sy = 40;
				int sh = self.keyIcon.getHeight();
				int sw = self.keyIcon.getWidth();
				int ex = 223 - sw;
				n = self.choices.length;

				for (int i2 = 0; i2 < n; i2++) {
					g.setColor(0x3A3E41);
					g.drawRect(100, sy, 120, 28);
					int yb = sy + 28 - sh + 2;
					g.drawImage(self.keyIcon, 98, yb, 0);
					ImageUtil.drawImageRegion(g, self.keyIcon, 0, 0, sw, sh, 2, ex, yb, 0);
					if (i2 == self.choiceIndex && self.redraw) {
						g.setColor(0xFFFFFF);
						g.drawRect(105, sy + 5, 110, 18);
						g.drawImage(self.cursorImage, 208, sy + 16, 0);
					}
					g.setColor(0xF2EAC5);
					char[] opt;
					switch (self.choices[i2]) {
						case 0: opt = self.labelOff; break;
						case 1: opt = self.labelLow; break;
						case 2: opt = self.labelMid; break;
						case 3: opt = self.labelHigh; break;
						case 4: opt = self.labelMax; break;
						default: opt = null; break;
					}
					int tw = self.fontRenderer.measureWidth(opt);
					// Subtraction binds before the shift, so this is (320 - tw) / 2, centring the
					// label on the 320 px screen.
					self.fontRenderer.drawText(g, opt, 320 - tw >> 1, sy + 9);
					sy += 37;
				}
				self.drawFooter(g, true, true);
				break;

			case 1:
			case 2:
				self = this;
				self.messageBox.paintDialog(g, self.animFrame, self.cursorImage, self.redraw);
				if (self.animating4) {
					DialogScreen.drawFrame(g, 110, 120, 100, 22);
					g.setColor(0x403744);
					// Over four paints the shown length goes from length - 3 up to the full
					// length; for a 10-character text that is 7, 8, 9 and 10 characters.
					self.fontRenderer.drawCentered(g, self.creditsText, 0,self.creditsText.length + self.creditsLine - 3, 160, 124);
					self.creditsLine++;
					if (self.creditsLine >= 4) {
						self.creditsLine = 0;
					}
				}
				self.drawFooter(g, true, true);
				break;

			case 3:
				messageBox.paintLevelBars(g, 0xFFFFFF);
				drawFooter(g, false, true);
				break;

			case 4:
				self = this;
				// Clipping to the text window hides lines scrolled above or below it. The clip
				// must be restored to the full screen before the scroll bar and footer are drawn.
				g.setClip(20, 50, 280, 160);
				g.setColor(0xFFFFFF);
				self.scrollHeight = self.fontRenderer.drawWrapped(g, self.creditsBody, 20, 50 - self.scrollY2, 280);
				g.setClip(0, 0, 320, 240);
				// The scroll range passed is the measured text height minus 28.
				self.drawScrollBar(g, 310, 50, 160, self.scrollY2, self.scrollHeight - 28);
				self.drawFooter(g, false, true);
				break;
		}
	}

	private final void drawScrollText(Graphics g) {
		g.setClip(20, 50, 280, 160);
		g.setColor(0xFFFFFF);
		scrollHeight = fontRenderer.drawWrapped(g, creditsBody, 20, 50 - scrollY2, 280);
		g.setClip(0, 0, 320, 240);
		drawScrollBar(g, 310, 50, 160, scrollY2, scrollHeight - 28);
		drawFooter(g, false, true);
	}

	private final void drawAnimPanel(Graphics g) {
		messageBox.paintDialog(g, animFrame, cursorImage, redraw);
		if (animating4) {
			DialogScreen.drawFrame(g, 110, 120, 100, 22);
			g.setColor(0x403744);
			fontRenderer.drawCentered(g, creditsText, 0, creditsText.length + creditsLine - 3, 160, 124);
			creditsLine++;
			if (creditsLine >= 4) creditsLine = 0;
		}
		drawFooter(g, true, true);
	}

	/**
	 * Each option is a 120x28 box spaced 37 px apart from y 40. The box at choiceIndex gets an
	 * inner white frame and cursor, but only while redraw is true.
	 */
	private final void drawChoiceList(Graphics g) {
		int sy = 40;
		int sh = keyIcon.getHeight();
		int sw = keyIcon.getWidth();
		int ex = 223 - sw;
		int n = choices.length;

		for (int i2 = 0; i2 < n; i2++) {
			g.setColor(0x3A3E41);
			g.drawRect(100, sy, 120, 28);
			int yb = sy + 28 - sh + 2;
			g.drawImage(keyIcon, 98, yb, 0);
			ImageUtil.drawImageRegion(g, keyIcon, 0, 0, sw, sh, 2, ex, yb, 0);
			if (i2 == choiceIndex && redraw) {
				g.setColor(0xFFFFFF);
				g.drawRect(105, sy + 5, 110, 18);
				g.drawImage(cursorImage, 208, sy + 16, 0);
			}
			g.setColor(0xF2EAC5);
			char[] opt;
			switch (choices[i2]) {
				case 0: opt = labelOff; break;
				case 1: opt = labelLow; break;
				case 2: opt = labelMid; break;
				case 3: opt = labelHigh; break;
				case 4: opt = labelMax; break;
				default: opt = null; break;
			}
			int tw = fontRenderer.measureWidth(opt);
			fontRenderer.drawText(g, opt, 320 - tw >> 1, sy + 9);
			sy += 37;
		}
		drawFooter(g, true, true);
	}

	private final char[] optionLabel(int option) {
		switch (option) {
			case 0: return labelOff;
			case 1: return labelLow;
			case 2: return labelMid;
			case 3: return labelHigh;
			case 4: return labelMax;
			default: return null;
		}
	}

	private final void drawPage(Graphics g) {
		drawSkillRow(g, listValues, viewMode);
	}

	/**
	 * Draws a row of tabs left to right, each 2 px past the previous one. The selected tab uses
	 * noticeIcon and badgeIcon glyphs; the others use frameIcon and digitImage glyphs. A yellow line is then
	 * drawn at y 34 on both sides of the selected tab, leaving a gap under it.
	 */
	private final void drawSkillRow(Graphics g, int[] displayValues, int currentPage) {
		ImageUtil.fillBackground(g, 0x000000);

		g.drawImage(backdropImage, 0, 0, 0);
		g.drawImage(statusIcon, 25, 20, 0);
		g.drawImage(statusIcon, 25, 20 + statusIcon.getHeight(), 0);
		g.drawImage(arrowImage2, 0, 240 - arrowImage2.getHeight(), 0);

		int curX = 1;
		// The glyph row starts at the first tab's value and moves down one row per tab. Values
		// {2,3,4} therefore read rows 2, 3 and 4, which matches only when values rise by one.
		int charY = displayValues[0] * digitHeight;
		int highY = displayValues[0] *  badgeIconHeight;
		int highW = badgeIcon.getWidth();
		int normalW   = frameIcon.getWidth();
		int textY = 12;
		int lineY = 34;
		int focusedX = 0;
		int cnt   = displayValues.length;

		for (int i = 0; i < cnt; i++) {
			curX += 2;
			if (displayValues[i] == currentPage) {
				// selected tab
				g.drawImage(noticeIcon, curX, textY, 0);
				focusedX = curX;
				ImageUtil.drawClipped(g, badgeIcon, curX + 9, textY + 7, 0, highY, highW, badgeIconHeight);
				// The cursor beside the selected tab shows only while redraw is false, the
				// opposite of the option list.
				if (!redraw) {
					g.drawImage(cursorImage, curX + 32, textY + 15, 0);
				}
				curX += noticeIcon.getWidth();
			} else {
				// other tabs
				g.drawImage(frameIcon, curX, textY + 3, 0);
				ImageUtil.drawClipped(g, digitImage, curX + 10, textY + 5, 0, charY, highW, digitHeight);
				curX += normalW;
			}
			charY += digitHeight;
			highY += badgeIconHeight;
		}
		g.setColor(0xF1DD7C);
		// If no tab matched, focusedX stays 0, so the left line is empty and the gap falls over
		// the strip's first noticeIcon width.
		g.drawLine(0, lineY, focusedX, lineY);
		g.drawLine(focusedX + noticeIcon.getWidth(), lineY, 320, lineY);
	}

	/**
	 * Only visible1 is used: it decides whether hintText2 appears at the left. footerText is
	 * always passed for the right.
	 */
	private final void drawFooter(Graphics g, boolean visible1, boolean visible2) {
		char[] label1 = null;
		if (visible1) label1 = hintText2;
		drawCaptions(g, label1, footerText);
	}

	/**
	 * A null label skips both its caption background and its text. Anchor 36 (BOTTOM|LEFT) pins
	 * the left background to the bottom-left corner. Anchor 40 (BOTTOM|RIGHT) with transform 2
	 * pins a mirrored copy to the bottom-right corner.
	 */
	private final void drawCaptions(Graphics g, char[] leftLabel, char[] rightLabel) {
		if (leftLabel != null) {
			g.drawImage(footerImage2, 0, 240, 36);
			fontRenderer.drawOutlined(g, leftLabel, 13, 225, 0xF2EAC5, 0);
		}

		if (rightLabel != null) {
			ImageUtil.drawImageRegion(g, footerImage2, 0, 0, footerImage2.getWidth(), footerImage2.getHeight(), 2, 320, 240, 40);
			fontRenderer.drawOutlined(g, rightLabel, 320-38, 225, 0xF2EAC5, 0);
		}
	}


    /*
     * Routes phone key codes for a multi-page game menu to the action for the page being shown.
     * viewMode picks one of seven pages (0 to 6), and redraw decides whether that page is open. While
     * redraw is false, keys cycle viewMode or call handleAction. While it is true, the page reads the
     * key, and most pages return to the cycling state by clearing redraw. handleKeyAction and
     * handleOpenMenuKey change the same cursor, tab and tutorial fields, and they differ only on pages
     * 4 and 6; yes/no questions go through messageBox, which gets this screen as listener first.
     */
    /*
     * Only the key routing is shown here. All of its state lives in the screen's fields, which both
     * handlers read and change in place.
     */

   /**
    * Handles one key press. If no page is open, it moves between pages. Otherwise the page in
    * viewMode interprets the key.
    */
   private final void handleKeyAction(int key) {
      // With no page open, -7 hides the help overlay, the fire-type keys act on the current page,
      // and the arrow keys change pages.
      if(!this.redraw) {
         switch(key) {
         case -7:
            this.showHelp = false;
            return;
         case -6:
         case -5:
         case -2:
         case 53:
         case 56:
            this.handleAction();
            return;
         case -4:
         case 54:
            // Wraps the page index, so moving right from page 6 lands on page 0. resetPage runs
            // after a move in either direction.
            ++this.viewMode;
            if(this.viewMode > 6) {
               this.viewMode = 0;
            }

            this.resetPage();
            return;
         case -3:
         case 52:
            --this.viewMode;
            if(this.viewMode < 0) {
               this.viewMode = 6;
            }

            this.resetPage();
         default:
         }
      } else {
         switch(this.viewMode) {
         case 0:
            return;
         case 1:
            // cursorOn is tested before busy2. Each of them sends every key to its own handler,
            // and the tab list below sees the key only when both are false.
            if(this.cursorOn) {
               this.handleMenuKey2(key);
            } else if(this.busy2) {
               this.setTarget(key);
            } else {
               int extra = 0;

               switch(key) {
               case -7:
                  this.redraw = false;
                  return;
               case -6:
               case -5:
               case 53:
                  this.buildStatement(this.selectedItem2);
                  return;
               case -4:
               case 54:
                  // getScore gives the row count the cursor may reach. For example, with
                  // getScore() = 5 the cursor stops at row 4, after which only tab 4 keeps
                  // scrolling.
                  extra = this.getScore();
                  if(this.selectedSlot2 < extra - 1) {
                     ++this.selectedSlot2;
                     this.updateHint();
                     return;
                  }

                  if(this.tab == 4 && this.items != null && this.items.length > this.itemOffset + 9) {
                     ++this.itemOffset;
                     this.updateHint();
                     return;
                  }
                  break;
               case -3:
               case 52:
                  if(this.selectedSlot2 > 0) {
                     --this.selectedSlot2;
                     this.updateHint();
                     return;
                  }

                  if(this.tab == 4 && this.itemOffset > 0) {
                     --this.itemOffset;
                     this.updateHint();
                     return;
                  }
                  break;
               case -2:
               case 56:
                  // Moving the tab runs clampCursor and then updateHint, in that order.
                  if(this.tab < 4) {
                     ++this.tab;
                     this.clampCursor();
                     this.updateHint();
                     return;
                  }
                  break;
               case -1:
               case 50:
                  // Moving left from tab 0 closes the page rather than wrapping.
                  if(this.tab != 0) {
                     --this.tab;
                     this.clampCursor();
                     this.updateHint();
                     return;
                  }

                  this.redraw = false;
                  return;
               }
            }
            return;
         case 2:
            this.handleUpgradeKey(key);
            return;
         case 3:
            // true when the tutorial step has taken this key
            boolean consumed = false;
            // Trace: at step 1 the fire key moves to step 2 and returns the cursor to the skill
            // grid. At step 2 the fire key moves to step 3 and is not consumed, so the same key
            // also runs the grid's fire branch below.
            if(this.exitRequested) {
               switch(this.learnStep) {
               case 1:
                  if(key == -5 || key == 53) {
                     ++this.learnStep;
                     this.pageIndex = 0;
                     this.animating2 = false;
                     this.refreshTab();
                  }
                  consumed = true;
                  break;
               case 2:
                  if(key == -5 || key == 53) {
                     ++this.learnStep;
                     this.pageIndex = 0;
                  } else {
                     consumed = true;
                  }
                  break;
               // Step 4 ends the tutorial and stores 2 under the GameData key. The -7 key on the
               // tab row later raises it from 2 to 3.
               case 4:
                  this.exitRequested = false;
                  GameData.setValue("Học về Kỹ năng", 2);
                  consumed = true;
                  break;
               default:
                  consumed = true;
                  break;
               }
            }

            if(!consumed) {
               // Tab-row keys. Fire drops into the grid at its first cell.
               if(this.animating2) {
                  switch(key) {
                  case -7:
                     // When the stored value is 2, -7 sets it to 3 and clears the tutorial and
                     // help flags without closing the page.
                     if(GameData.getValue("Học về Kỹ năng") == 2) {
                        GameData.setValue("Học về Kỹ năng", 3);
                        this.exitRequested = false;
                        this.showHelp = false;
                        break;
                     }

                     this.redraw = false;
                     break;
                  case -6:
                  case -5:
                  case 53:
                     this.animating2 = false;
                     this.itemIndex = 0;
                     break;
                  case -4:
                  case -2:
                  case 54:
                  case 56:
                     // cycle through the three tabs
                     --this.learnTab;
                     if(this.learnTab < 0) {
                        this.learnTab += 3;
                     }
                     break;
                  case -3:
                  case -1:
                  case 50:
                  case 52:
                     ++this.learnTab;
                     if(this.learnTab >= 3) {
                        this.learnTab -= 3;
                     }
                     break;
                  default:
                     break;
                  }

                  // refreshTab runs after every key on the tab row, including keys that changed
                  // nothing.
                  this.refreshTab();
               } else {
                  switch(key) {
                  case -7:
                     this.animating2 = true;
                     break;
                  case -5:
                  case 53:
                     // The checks run in this order: show the skill's description if there is one,
                     // then the tutorial reset, then skill points, then gold. Only if all pass
                     // does the learn question appear.
                     if(!this.isLoaded) {
                        String text = GameData.player.getSkillHint(this.currentSkillId());
                        if(text != null) {
                           this.messageBox.showText(text.toCharArray());
                        } else {
                           if(this.exitRequested) {
                              this.isLoaded = true;
                              this.fallbackSprite.update();
                              break;
                           }

                           if(!this.isLoaded) {
                              if(GameData.player.turnCount <= 0) {
                                 this.messageBox.showText(TextTable.getInstance().getText((short)190));
                                 break;
                              }

                              if(GameData.player.money < GameData.player.payForSkillCost(this.currentSkillId())) {
                                 this.showNotEnoughMoney();
                                 break;
                              }

                              // The popup's answer comes back to this screen, with pageIndex 9
                              // identifying the question.
                              this.messageBox.listener = this;
                              this.messageBox.pageIndex = 9;
                              this.messageBox.showChoice("Có học kỹ năng này không?".toCharArray());
                           }
                        }
                     }
                     break;
                  case -4:
                  case 54:
                     // Down moves from the first row to the same column of the second, clamped to
                     // its last cell. With widths 4 and 3, index 2 goes to 6, and index 3 goes to
                     // 7, which is clamped to 6.
                     if(this.itemIndex < this.colorMap.length && this.extraPages != null) {
                        this.itemIndex += this.colorMap.length;
                        if(this.itemIndex >= this.colorMap.length + this.extraPages.length) {
                           this.itemIndex = this.colorMap.length + this.extraPages.length - 1;
                        }

                        this.refreshItemText();
                     }
                     break;
                  case -3:
                  case 52:
                     // Up subtracts the first row's width, so index 6 returns to 2 when the first
                     // row is 4 wide.
                     if(this.itemIndex >= this.colorMap.length) {
                        this.itemIndex -= this.colorMap.length;
                        this.refreshItemText();
                     }
                     break;
                  case -2:
                  case 56:
                     // Right stops at the end of whichever row the cursor is in, so it never
                     // crosses from row one to row two.
                     if(this.itemIndex < this.colorMap.length - 1) {
                        ++this.itemIndex;
                     } else if(this.itemIndex >= this.colorMap.length && this.itemIndex < this.colorMap.length + this.extraPages.length - 1) {
                        ++this.itemIndex;
                     }

                     this.refreshItemText();
                     break;
                  case -1:
                  case 50:
                     // Left stops at index 0 in the first row. In the second row it stops at
                     // colorMap.length, the row's first cell.
                     if(this.itemIndex < this.colorMap.length && this.itemIndex > 0) {
                        --this.itemIndex;
                     } else if(this.itemIndex > this.colorMap.length) {
                        --this.itemIndex;
                     }

                     this.refreshItemText();
                     break;
                  default:
                     break;
                  }

                  // recalcStats runs after every key handled in the grid, even when the cursor did
                  // not move.
                  GameData.player.recalcStats();
               }
            }
            return;
         case 4:
            this.handleColumnKey(key);
            return;
         case 5:
            switch(key) {
            case -7:
               this.redraw = false;
            default:
            }
            return;
         case 6:
            switch(this.scrollPos2) {
            case 0:
               switch(key) {
               case -7:
                  this.redraw = false;
                  return;
               case -6:
               case -5:
               case 53:
                  // The value under the cursor, not the cursor position, picks the sub-page. Code
                  // 3 also returns scrollY2 to the top.
                  switch(this.choices[this.choiceIndex]) {
                  case 0:
                     this.scrollPos2 = 1;
                     return;
                  case 1:
                     this.scrollPos2 = 2;
                     return;
                  case 2:
                     this.scrollPos2 = 3;
                     return;
                  case 3:
                     this.scrollPos2 = 4;
                     this.scrollY2 = 0;
                     return;
                  case 4:
                     // Text 70 is shown as a yes/no choice, with popup pageIndex 4 identifying the
                     // question.
                     char[] confirm = this.textBundle.getText((short)70);
                     this.messageBox.pageIndex = 4;
                     this.messageBox.showChoice(confirm);
                     return;
                  default:
                     return;
                  }
               case -2:
               case 56:
                  if(!this.redraw) {
                     this.redraw = true;
                     this.choiceIndex = 0;
                     return;
                  }

                  // The cursor stops at the last option and does not wrap.
                  if(this.choiceIndex < this.choices.length - 1) {
                     ++this.choiceIndex;
                     return;
                  }

                  return;
               case -1:
               case 50:
                  // Moving up from the first option closes the page.
                  if(this.choiceIndex == 0) {
                     this.redraw = false;
                     return;
                  }

                  --this.choiceIndex;
                  return;
               default:
                  return;
               }
            case 1:
            case 2:
               this.handleDialogKey(key);
               return;
            case 3:
               switch(key) {
               case -7:
                  // -7 goes back to the option list. The right and left keys change the music
                  // player's volume one step at a time.
                  this.scrollPos2 = 0;
                  return;
               case -4:
               case 54:
                  MusicPlayer.getInstance().increaseVolume();
                  return;
               case -3:
               case 52:
                  MusicPlayer.getInstance().decreaseVolume();
                  return;
               default:
                  return;
               }
            case 4:
               this.handleScrollKey(key);
               return;
            default:
               return;
            }
         default:
            return;
         }
      }
   }

   /**
    * Reads a key as the open-page branch of handleKeyAction does, but without a redraw check of
    * its own. Pages 0 to 3 and 5 behave the same way. Page 4 runs its two task lists inline, and
    * page 6 goes to handleSettingsKey.
    */
   private final void handleOpenMenuKey(int key) {
      switch(this.viewMode) {
      case 0:
         return;
      case 1:
         // As in handleKeyAction, cursorOn is tested before busy2, and either one takes the key
         // away from the tab list.
         if(this.cursorOn) {
            this.handleMenuKey2(key);
            return;
         }

         if(this.busy2) {
            this.setTarget(key);
            return;
         }

         int extra = 0;

         switch(key) {
         case -7:
            this.redraw = false;
            return;
         case -6:
         case -5:
         case 53:
            this.buildStatement(this.selectedItem2);
            return;
         case -4:
         case 54:
            extra = this.getScore();
            // The cursor first moves to the last row that getScore allows. After that, only tab 4
            // scrolls further.
            if(this.selectedSlot2 < extra - 1) {
               ++this.selectedSlot2;
               this.updateHint();
               return;
            }

            if(this.tab == 4 && this.items != null && this.items.length > this.itemOffset + 9) {
               ++this.itemOffset;
               this.updateHint();
               return;
            }
            break;
         case -3:
         case 52:
            if(this.selectedSlot2 > 0) {
               --this.selectedSlot2;
               this.updateHint();
               return;
            }

            if(this.tab == 4 && this.itemOffset > 0) {
               --this.itemOffset;
               this.updateHint();
               return;
            }
            break;
         case -2:
         case 56:
            if(this.tab < 4) {
               ++this.tab;
               this.clampCursor();
               this.updateHint();
               return;
            }
            break;
         case -1:
         case 50:
            // Moving left from tab 0 closes the page.
            if(this.tab != 0) {
               --this.tab;
               this.clampCursor();
               this.updateHint();
               return;
            }

            this.redraw = false;
            return;
         default:
            break;
         }
         return;
      case 2:
         this.handleUpgradeKey(key);
         return;
      case 3:
         // true when the tutorial step has taken this key
         boolean consumed = false;
         // This tutorial runs step for step as in handleKeyAction. At step 2 the fire key falls
         // through into the grid's fire branch.
         if(this.exitRequested) {
            switch(this.learnStep) {
            case 1:
               if(key == -5 || key == 53) {
                  ++this.learnStep;
                  this.pageIndex = 0;
                  this.animating2 = false;
                  this.refreshTab();
               }
               consumed = true;
               break;
            case 2:
               if(key == -5 || key == 53) {
                  ++this.learnStep;
                  this.pageIndex = 0;
               } else {
                  consumed = true;
               }
               break;
            case 4:
               this.exitRequested = false;
               GameData.setValue("Học về Kỹ năng", 2);
               consumed = true;
               break;
            default:
               consumed = true;
               break;
            }
         }

         if(!consumed) {
            if(this.animating2) {
               switch(key) {
               case -7:
                  // A stored value of 2 becomes 3 and ends the help overlay without closing the
                  // page. Any other value closes it.
                  if(GameData.getValue("Học về Kỹ năng") == 2) {
                     GameData.setValue("Học về Kỹ năng", 3);
                     this.exitRequested = false;
                     this.showHelp = false;
                     break;
                  }

                  this.redraw = false;
                  break;
               case -6:
               case -5:
               case 53:
                  this.animating2 = false;
                  this.itemIndex = 0;
                  break;
               case -4:
               case -2:
               case 54:
               case 56:
                  // cycle through the three tabs
                  --this.learnTab;
                  if(this.learnTab < 0) {
                     this.learnTab += 3;
                  }
                  break;
               case -3:
               case -1:
               case 50:
               case 52:
                  ++this.learnTab;
                  if(this.learnTab >= 3) {
                     this.learnTab -= 3;
                  }
                  break;
               default:
                  break;
               }

               this.refreshTab();
               return;
            }

            switch(key) {
            case -7:
               this.animating2 = true;
               break;
            case -5:
            case 53:
               // The checks run in this order: description, tutorial reset, skill points, gold,
               // then the learn question answered through this screen as listener.
               if(!this.isLoaded) {
                  String text = GameData.player.getSkillHint(this.currentSkillId());
                  if(text != null) {
                     this.messageBox.showText(text.toCharArray());
                  } else {
                     if(this.exitRequested) {
                        this.isLoaded = true;
                        this.fallbackSprite.update();
                        break;
                     }

                     if(!this.isLoaded) {
                        if(GameData.player.turnCount <= 0) {
                           this.messageBox.showText(TextTable.getInstance().getText((short)190));
                           break;
                        }

                        if(GameData.player.money < GameData.player.payForSkillCost(this.currentSkillId())) {
                           this.showNotEnoughMoney();
                           break;
                        }

                        this.messageBox.listener = this;
                        this.messageBox.pageIndex = 9;
                        this.messageBox.showChoice("Có học kỹ năng này không?".toCharArray());
                     }
                  }
               }
               break;
            case -4:
            case 54:
               // Down adds the first row's width and clamps to the last cell of the second row.
               if(this.itemIndex < this.colorMap.length && this.extraPages != null) {
                  this.itemIndex += this.colorMap.length;
                  if(this.itemIndex >= this.colorMap.length + this.extraPages.length) {
                     this.itemIndex = this.colorMap.length + this.extraPages.length - 1;
                  }

                  this.refreshItemText();
               }
               break;
            case -3:
            case 52:
               if(this.itemIndex >= this.colorMap.length) {
                  this.itemIndex -= this.colorMap.length;
                  this.refreshItemText();
               }
               break;
            case -2:
            case 56:
               if(this.itemIndex < this.colorMap.length - 1) {
                  ++this.itemIndex;
               } else if(this.itemIndex >= this.colorMap.length && this.itemIndex < this.colorMap.length + this.extraPages.length - 1) {
                  ++this.itemIndex;
               }

               this.refreshItemText();
               break;
            case -1:
            case 50:
               // Left never moves from the second row back into the first.
               if(this.itemIndex < this.colorMap.length && this.itemIndex > 0) {
                  --this.itemIndex;
               } else if(this.itemIndex > this.colorMap.length) {
                  --this.itemIndex;
               }

               this.refreshItemText();
               break;
            default:
               break;
            }

            // Called after every key that reaches the grid.
            GameData.player.recalcStats();
         }
         return;
      case 4:
         // The detail layers take every key first. -7 peels one layer off, and -6 opens the popup
         // layer only when hasCheckpoint is true.
         if(this.detailMode && !this.popupOpen) {
            if(key == -7) {
               this.detailMode = false;
            }

            if(key == -6 && this.hasCheckpoint) {
               this.popupOpen = true;
            }
            return;
         }

         if(this.detailMode && this.popupOpen) {
            if(key == -7) {
               this.popupOpen = false;
            }
            return;
         }

         switch(key) {
         case -7:
            // -7 leaves a list back to list selection and rewinds bagSlots to its top. With no
            // list entered, -7 closes the page.
            if(!this.bottomListActive && !this.inColumn) {
               this.redraw = false;
               return;
            }

            if(this.bottomListActive || this.inColumn) {
               this.bottomListActive = false;
               this.inColumn = false;
               this.cursorRow = 0;
               this.bottomScroll = 0;
               return;
            }
            break;
         case -2:
         case 56:
            if(this.inColumn || this.bottomListActive) {
               if(this.inColumn) {
                  // Scrolls with a three-row window. With firstIdx at 0, moving currentStop from 2
                  // to 3 makes 0 + 3 - 1 < 3 true, so firstIdx becomes 1.
                  if(this.currentStop < this.columnItems.length - 1) {
                     ++this.currentStop;
                     if(this.firstIdx + 3 - 1 < this.currentStop) {
                        ++this.firstIdx;
                     }
                  }

                  return;
               }

               if(this.bottomListActive && this.bagSlots != null) {
                  if(this.cursorRow < this.bagSlots.length - 1) {
                     ++this.cursorRow;
                     // The bag list scrolls with the same three-row window, using bottomScroll.
                     if(this.bottomScroll + 3 - 1 < this.cursorRow) {
                        ++this.bottomScroll;
                     }
                  }

                  return;
               }
            } else {
               // columnIndex stops at 1, the bag list.
               ++this.columnIndex;
               if(this.columnIndex > 1) {
                  this.columnIndex = 1;
               }

               return;
            }
         case -6:
         case -5:
         case 53:
            // Fire enters the list under columnIndex. The bag list opens only when bagSlots
            // exists.
            if(!this.inColumn && !this.bottomListActive) {
               if(this.columnIndex == 0) {
                  this.inColumn = true;
               }

               if(this.columnIndex == 1 && this.bagSlots != null) {
                  this.bottomListActive = true;
               }
               return;
            }

            if(this.inColumn) {
               // The picked task is kept in activeStop, but its detail opens only when it is
               // active or started. Otherwise the key changes nothing else.
               this.activeStop = this.columnItems[this.currentStop];
               if(this.activeStop.showing || this.activeStop.started) {
                  this.detailMode = true;
                  return;
               }
            } else if(this.bottomListActive) {
               this.activeStop = this.bagSlots[this.cursorRow];
               if(this.activeStop.showing || this.activeStop.started) {
                  this.activeStop = this.bagSlots[this.cursorRow];
                  this.detailMode = true;
                  return;
               }
            } else if(this.activeStop != null) {
               return;
            }
            break;
         case -1:
         case 50:
            if(this.inColumn || this.bottomListActive) {
               if(this.inColumn && this.currentStop > 0) {
                  --this.currentStop;
                  // Moving above the window pulls firstIdx down to the cursor.
                  if(this.currentStop < this.firstIdx) {
                     this.firstIdx = this.currentStop;
                  }

                  return;
               }

               if(this.bottomListActive && this.bagSlots != null && this.cursorRow > 0) {
                  --this.cursorRow;
                  if(this.cursorRow < this.bottomScroll) {
                     this.bottomScroll = this.cursorRow;
                  }

                  return;
               }
            } else {
               // Moving left of the first column closes the page and leaves columnIndex at 0.
               --this.columnIndex;
               if(this.columnIndex < 0) {
                  this.redraw = false;
                  this.columnIndex = 0;
                  return;
               }

               return;
            }
            return;
         default:
            break;
         }
         return;
      case 5:
         switch(key) {
         case -7:
            this.redraw = false;
         default:
         }
         return;
      case 6:
         // Every key on the settings page goes to handleSettingsKey.
         this.dispatchKey(key);
         return;
      default:
         return;
      }
   }


    /*
     * Handles keys and builds text for three menu views. The first is an item upgrade view: it picks
     * an item from an equip or bag row, pairs it with a material from armorIds, charges money and
     * rolls for success. The second is a skill learning view with a three-tab selector, a two-column
     * skill list and tutorial steps gated by exitRequested and learnStep. The third is a two-list
     * browser with a three-row scrolling window and a popup. Key handlers only move cursor fields and
     * then call refresh methods that rebuild char[] texts such as headerText, chanceText and
     * textBuffer, so every cursor change must be followed by its refresh. Hero data comes from
     * GameData.player, and messages go through messageBox; grantStone and paintProgressBar drive a
     * highlighted bar until its message is dismissed.
     */

    /**
     * Routes a key in the upgrade view. Left and right move lastKey along the item row or anchor
     * along the material row. Confirm on the item row moves down to the materials, and confirm on
     * the materials pays and rolls. Key -2 or keypad 8 switches the item row to bagIds; key -1 or
     * keypad 2 switches back or, from the equip row, clears redraw.
     */
    private final void handleUpgradeKey(int key) {
        // ignore keys while the upgrade animation is running
        if (this.battleTimer.lookupValue != 0) {
            return;
        }
        switch (key) {
            // Key -7 steps back from the material row to the item row; from the item row it clears
            // redraw and every upgrade selection so no stale choice remains.
            case -7: {
                if (this.inBottomRow) {
                    this.inBottomRow = false;
                    this.refreshSkill();
                    break;
                }
                this.redraw = false;
                this.battleTarget = null;
                this.anchor = 0;
                this.detailText2 = null;
                this.selectedItem = null;
                this.cursorSlot = -1;
                this.lastKey = 0;
                this.confirming = false;
                break;
            }
            case 52:
            case -3: {
                if (this.inBottomRow) {
                    if (this.anchor > 0) {
                        --this.anchor;
                        this.refreshUpgradePreview();
                    }
                    break;
                }
                // lastKey stops at 0, the fixed item slot.
                if (this.lastKey <= 0) break;
                --this.lastKey;
                this.refreshSkill();
                break;
            }
            case 54:
            case -4: {
                if (this.inBottomRow) {
                    if (this.anchor < this.armorIds.length - 1) {
                        ++this.anchor;
                        this.refreshUpgradePreview();
                    }
                    break;
                }
                // The right limit is the length of the row shown, because index 0 is the fixed
                // item and i maps to ids[i-1]; with 3 bag ids lastKey can reach 3.
                if (this.confirming) {
                    if (this.lastKey >= this.bagIds.length) break;
                    ++this.lastKey;
                    this.refreshSkill();
                    break;
                }
                if (this.lastKey >= this.equipIds.length) break;
                ++this.lastKey;
                this.refreshSkill();
                break;
            }
            case 53: 
            case -5: 
            case -6: {
                if (!this.inBottomRow) {
                    // cursorSlot records the confirmed slot, and blockInput records whether it
                    // came from the bag row.
                    this.cursorSlot = this.lastKey;
                    this.blockInput = this.confirming;
                    // selectedItem is null when the hero does not own the id under the cursor, so
                    // a message replaces the move to the material row.
                    if (this.selectedItem == null) {
                        char[] buf = this.textBundle.getText((short)148);
                        this.messageBox.showText(buf);
                        break;
                    }
                    this.inBottomRow = true;
                    this.refreshUpgradePreview();
                    break;
                }
                // canUpgrade was set in selectSkill; when false, nothing is charged and the fixed
                // message string is shown.
                if (!this.canUpgrade) {
                    this.messageBox.showString("\u0110\u00e3 \u0111\u1ea1t m\u1ee9c level cao nh\u1ea5t, kh\u00f4ng th\u1ec3 th\u0103ng c\u1ea5p n\u1eefa");
                    break;
                }
                if (this.battleTarget == null) {
                    char[] buf = this.textBundle.getText((short)150);
                    this.messageBox.showText(buf);
                    break;
                }
                // Cost is 200 per slot above 1, or a flat 1500 from slot 8: slot 3 costs 400, slot
                // 7 costs 1200, slot 8 or 9 costs 1500.
                int cost = 200 * (this.selectedItem.slot - 1);
                if (this.selectedItem.slot >= 8) {
                    cost = 1500;
                }
                Player2 hero = GameData.player;
                if (hero.money < cost) {
                    this.showNotEnoughMoney();
                    break;
                }
                // Material 0 always succeeds; any other material rolls 1..100 against the slot's
                // threshold, so with a threshold of 60 a roll of 75 fails.
                boolean success = true;
                if (this.anchor != 0) {
                    int successRate = this.levelThresholds[this.selectedItem.slot - 1];
                    int rand = GameData.randomRange(1, 100);
                    if (rand > successRate) {
                        success = false;
                    }
                }
                // Money is taken whether the roll succeeds or fails; the outcome reaches
                // battleTimer only through its state.
                if (success) {
                    this.battleTimer.lookupValue = 1;
                } else {
                    this.battleTimer.lookupValue = 2;
                }
                this.battleTimer.update();
                hero.money-= cost;
                break;
            }
            case 56: 
            case -2: {
                // Switching to the bag row is ignored on the material row or when the bag row is
                // already shown.
                if (this.inBottomRow) break;
                if (this.confirming) {
                    break;
                }
                this.confirming = true;
                // Clamp so lastKey stays within the bag row's 0..bagIds.length range after coming
                // from a longer equip row.
                if (this.lastKey > this.bagIds.length) {
                    this.lastKey = this.bagIds.length;
                }
                this.refreshSkill();
                break;
            }
            case 50: 
            case -1: {
                // On the equip item row this key clears redraw; on the bag item row it returns to
                // the equip row; on the material row it does nothing.
                if (!this.confirming && !this.inBottomRow) {
                    this.redraw = false;
                    break;
                }
                if (this.inBottomRow) {
                    break;
                }
                if (!this.confirming) break;
                this.confirming = false;
                this.refreshSkill();
                break;
            }
        }
    }

    /**
     * Rebuilds the header for lastKey and, when an owned item is there, the material preview too;
     * every cursor move on the item row goes through here.
     */
    private final void refreshSkill() {
        this.selectSkill(this.lastKey);
        if (this.selectedItem != null) {
            this.refreshUpgradePreview();
        }
    }

    /**
     * Resolves a row index to an item id (0 is id 16 on the bag row and 9 on the equip row, i is
     * ids[i-1]) and builds headerText from the item's stats at its current slot. When the hero
     * lacks the item, headerText and canUpgrade keep their old values.
     */
    private final void selectSkill(int index) {
        short id;
        Player2 hero = GameData.player;
        if (this.confirming) {
            id = index == 0 ? 16 : this.bagIds[index - 1];
        } else {
            id = index == 0 ? 9 : this.equipIds[index - 1];
        }
        this.selectedItem = hero.getItem(id);
        if (this.selectedItem == null) {
            return;
        }
        this.canUpgrade = this.selectedItem.hasStackLimit();
        StringBuffer buff = new StringBuffer();
        int[] stats = this.selectedItem.computeStats(this.selectedItem.slot);
        // Template type 1 reports stats[0] after bagPrefix; any other type reports stats[1] after
        // buttonLabelB.
        if (this.selectedItem.getTemplateType() == 1) {
            buff.append(this.bagPrefix);
            buff.append(stats[0]);
        } else {
            buff.append(this.buttonLabelB);
            buff.append(stats[1]);
        }
        this.headerText = buff.toString().toCharArray();
    }

    /**
     * Looks up the material at anchor and, when the item can still be upgraded, builds chanceText
     * with the success percentage, detailText2 with the next level and gains, and hintChars with
     * the cost. Needs selectedItem non-null, which its callers ensure before calling.
     */
    private final void refreshUpgradePreview() {
        this.battleTarget = GameData.player.getItem(this.armorIds[this.anchor]);
        if (this.battleTarget == null) {
            return;
        }
        if (!this.canUpgrade) {
            return;
        }
        StringBuffer buff = new StringBuffer();
        this.textBundle.appendText((short)41, buff);
        // Shows 100 for material 0, matching the guaranteed success in handleUpgradeKey; other
        // materials show the same threshold the roll uses.
        int pct = 100;
        if (this.anchor != 0) {
            pct = this.levelThresholds[this.selectedItem.slot - 1];
        }
        buff.append(pct);
        buff.append('%');
        this.chanceText = buff.toString().toCharArray();
        buff = new StringBuffer();
        buff.append("Lv.");
        // The slot is shown one higher, as the level after upgrading: slot 4 gives "Lv.5 +".
        buff.append(this.selectedItem.slot + 1);
        buff.append(' ');
        buff.append('+');
        // The gain is the stats at slot+1 minus the stats at slot, using the same index choice (0
        // or 1) as headerText.
        int[] curStats = this.selectedItem.computeStats(this.selectedItem.slot);
        int[] nextStats = this.selectedItem.computeStats(this.selectedItem.slot + 1);
        if (this.selectedItem.getTemplateType() == 1) {
            buff.append(nextStats[0] - curStats[0]);
        } else {
            buff.append(nextStats[1] - curStats[1]);
        }
        // Each of the four bonus fields is written only when the material adds to it, but the
        // separating spaces are always written, so every field keeps its position in the string.
        int[] addStats = this.battleTarget.computeStats(0);
        buff.append(' ');
        if (addStats[0] > 0) {
            buff.append(this.selectedItem.hitBonus + addStats[0]);
        }
        buff.append(' ');
        if (addStats[1] > 0) {
            buff.append(this.selectedItem.speedBonus + addStats[1]);
        }
        buff.append(' ');
        if (addStats[5] > 0) {
            buff.append(this.selectedItem.armorBonus + addStats[5]);
        }
        buff.append(' ');
        if (addStats[6] > 0) {
            buff.append(this.selectedItem.spiritBonus + addStats[6]);
        }
        this.detailText2 = buff.toString().toCharArray();
        this.animating = true;
        this.animFrame3 = 0;
        buff = new StringBuffer();
        buff.append("Th\u0103ng c\u1ea5p t\u1ed1n: ");
        // Same cost rule as in handleUpgradeKey; the two must stay in step or the shown price will
        // differ from the one charged.
        int upgradeCost = 200 * (this.selectedItem.slot - 1);
        if (this.selectedItem.slot >= 8) {
            upgradeCost = 1500;
        }
        buff.append(upgradeCost);
        this.hintChars = buff.toString().toCharArray();
    }

    /**
     * Only key -7 has an effect here; it clears redraw.
     */
    private final void handleCancelKey(int key) {
        switch (key) {
            case -7: {
                this.redraw = false;
                break;
            }
        }
    }

    /**
     * Handles a key in the skill learning view. While exitRequested is set, the tutorial steps
     * filter keys first. After that, animating2 chooses between tab selection and list movement.
     * Tab mode ends with refreshTab, and list mode ends with GameData.player.recalcStats().
     */
    private final void handleLearnKey(int key) {
        // tutorial steps swallow keys until the player confirms
        if (this.exitRequested) {
            // Step 1 swallows every key and advances only on confirm, leaving tab mode so the
            // current tab's list shows. Step 2 advances on confirm and lets that same key go on to
            // the handlers below. Step 3 and unknown steps swallow everything. Step 4 ends the
            // tutorial on any key and stores 2 in the game value.
            switch (this.learnStep) {
                case 1: {
                    if (key == -5 || key == 53) {
                        ++this.learnStep;
                        this.pageIndex = 0;
                        this.animating2 = false;
                        this.refreshTab();
                    }
                    return;
                }
                case 2: {
                    if (key != -5 && key != 53) return;
                    ++this.learnStep;
                    this.pageIndex = 0;
                    break;
                }
                case 4: {
                    this.exitRequested = false;
                    GameData.setValue("H\u1ecdc v\u1ec1 K\u1ef9 n\u0103ng", 2);
                    return;
                }
                default: {
                    return;
                }
            }
        }
        // Up and left cycle learnTab forward, and down and right cycle it backward, wrapping
        // within 0..2: 2 goes to 0 and 0 goes to 2.
        if (this.animating2) {
            switch (key) {
                case 50: 
                case 52: 
                case -1: 
                case -3: {
                    ++this.learnTab;
                    if (this.learnTab < 3) break;
                    this.learnTab-= 3;
                    break;
                }
                case 56: 
                case 54: 
                case -2: 
                case -4: {
                    --this.learnTab;
                    if (this.learnTab >= 0) break;
                    this.learnTab+= 3;
                    break;
                }
                case 53: 
                case -5: 
                case -6: {
                    this.animating2 = false;
                    this.itemIndex = 0;
                    break;
                }
                // Key -7 clears redraw, except when the game value is 2; then it stores 3 and
                // clears exitRequested and showHelp instead.
                case -7: {
                    if (GameData.getValue("H\u1ecdc v\u1ec1 K\u1ef9 n\u0103ng") == 2) {
                        GameData.setValue("H\u1ecdc v\u1ec1 K\u1ef9 n\u0103ng", 3);
                        this.exitRequested = false;
                        this.showHelp = false;
                        break;
                    }
                    this.redraw = false;
                }
            }
            this.refreshTab();
            return;
        } else {
            switch (key) {
                case -7: {
                    this.animating2 = true;
                    break;
                }
                case 56: 
                case -2: {
                    // Down moves within a column only: the first column up to colorMap.length - 1,
                    // the second up to its last entry, so the cursor never crosses columns this
                    // way.
                    if (this.itemIndex < this.colorMap.length - 1) {
                        ++this.itemIndex;
                    } else if (this.itemIndex >= this.colorMap.length && this.itemIndex < this.colorMap.length + this.extraPages.length - 1) {
                        ++this.itemIndex;
                    }
                    this.refreshItemText();
                    break;
                }
                case 50: 
                case -1: {
                    // Up stops at index 0 in the first column and at colorMap.length, the top of
                    // the second column.
                    if (this.itemIndex < this.colorMap.length && this.itemIndex > 0) {
                        --this.itemIndex;
                    } else if (this.itemIndex > this.colorMap.length) {
                        --this.itemIndex;
                    }
                    this.refreshItemText();
                    break;
                }
                // Left jumps to the same row of the first column: index 5 with four first-column
                // entries goes to 1.
                case 52: 
                case -3: {
                    if (this.itemIndex < this.colorMap.length) break;
                    this.itemIndex-= this.colorMap.length;
                    this.refreshItemText();
                    break;
                }
                case 54: 
                case -4: {
                    // Right jumps to the same row of the second column and clamps to its last
                    // entry: with four and two entries, index 3 goes to 7 and is clamped to 5.
                    // Tabs without a second column ignore it.
                    if (this.itemIndex >= this.colorMap.length || this.extraPages == null) break;
                    this.itemIndex+= this.colorMap.length;
                    if (this.itemIndex >= this.colorMap.length + this.extraPages.length) {
                        this.itemIndex = this.colorMap.length + this.extraPages.length - 1;
                    }
                    this.refreshItemText();
                    break;
                }
                case 53: 
                case -5: 
                {
                    // A skill with a hint shows that hint instead of being offered. During the
                    // tutorial the checks are skipped and fallbackSprite is activated once,
                    // guarded by isLoaded. Otherwise the offer needs a positive turnCount and
                    // enough money for getSkillCost.
                    if (this.isLoaded) break;
                    String info = GameData.player.getSkillHint(this.currentSkillId());
                    if (info != null) {
                        this.messageBox.showText(info.toCharArray());
                        break;
                    }
                    if (this.exitRequested) {
                        this.isLoaded = true;
                        this.fallbackSprite.update();
                        break;
                    }
                    if (this.isLoaded) break;
                    if (GameData.player.turnCount <= 0) {
                        this.messageBox.showText(TextTable.getInstance().getText((short)190));
                        break;
                    }
                    if (GameData.player.money < GameData.player.payForSkillCost(this.currentSkillId())) {
                        this.showNotEnoughMoney();
                        break;
                    }
                    // Setting listener and pageIndex before showChoice ties the choice to this
                    // screen; no money or skill level changes in this method.
                    this.messageBox.listener = this;
                    this.messageBox.pageIndex = 9;
                    this.messageBox.showChoice("C\u00f3 h\u1ecdc k\u1ef9 n\u0103ng n\u00e0y kh\u00f4ng?".toCharArray());
                }
            }
            GameData.player.recalcStats();
            return;
        }
    }

    /**
     * Tutorial gate matching the one at the top of handleLearnKey; it returns true when the key is
     * swallowed. Confirm in step 2 advances and returns false, so the caller still handles that
     * key. Confirm in step 1 advances and leaves tab mode. Step 4 ends the tutorial on any key.
     * All other keys and steps return true with no change.
     */
    private boolean consumeLearnKey(int key) {
        if (!this.exitRequested) {
            return false;
        }
        switch (this.learnStep) {
            case 1: {
                if (key != -5 && key != 53) break;
                ++this.learnStep;
                this.pageIndex = 0;
                this.animating2 = false;
                this.refreshTab();
                break;
            }
            case 2: {
                if (key != -5 && key != 53) break;
                ++this.learnStep;
                this.pageIndex = 0;
                return false;
            }
            case 4: {
                this.exitRequested = false;
                GameData.setValue("H\u1ecdc v\u1ec1 K\u1ef9 n\u0103ng", 2);
                break;
            }
        }
        return true;
    }

    /**
     * Loads colorMap, extraPages and the title text for learnTab. Outside tab mode it also builds
     * the text for the first skill of the first column, which is where itemIndex 0 points after
     * entering the list.
     */
    private void refreshTab() {
        int[] atkOff = new int[]{0, 1, 3, 2};
        int[] atkVar = new int[]{4, 5};
        int[] ctrlPages = new int[]{14, 15, 16};
        int[] defPages = new int[]{13, 7, 6, 8};
        int[] defVar = new int[]{9, 11, 12, 10};
        if (this.learnTab == 0) {
            this.colorMap = atkOff;
            this.extraPages = atkVar;
        }
        if (this.learnTab == 1) {
            this.colorMap = ctrlPages;
            // Tab 1 has no second column, so extraPages is null and right-key handling checks for
            // it.
            this.extraPages = null;
        }
        if (this.learnTab == 2) {
            this.colorMap = defPages;
            this.extraPages = defVar;
        }
        // Titles follow tab order 0, 1, 2; an out-of-range learnTab would fail here, which the
        // wrap-around in the key handlers prevents.
        short[] tabTitles = new short[]{186, 188, 187};
        this.hintText3 = TextTable.getInstance().getText(tabTitles[this.learnTab]);
        if (!this.animating2) {
            // The text is the skill name, then its level and count separated by '/', and, only
            // when the skill has no hint, a marker followed by its cost: level 2 of 5 with cost
            // 300 gives the name, " 2/5", the marker and "300".
            StringBuffer buf = new StringBuffer(Player2.skillNames[this.colorMap[0]]).append(" ").append(GameData.player.skillLevels[this.colorMap[0]]).append('/').append(GameData.player.skillCounts[this.colorMap[0]]);
            if (GameData.player.getSkillHint(this.colorMap[0]) == null) {
                buf.append("&c\u1ea7n:").append(GameData.player.payForSkillCost(this.colorMap[0]));
            }
            this.textBuffer = buf.toString().toCharArray();
            this.confirmText = GameData.player.getSkillDesc(this.colorMap[0]).toCharArray();
        }
    }

    /**
     * Maps itemIndex to a skill id. Indexes below colorMap.length read colorMap; the rest read
     * extraPages at itemIndex - colorMap.length. With colorMap {0,1,3,2} and extraPages {4,5},
     * index 2 gives 3 and index 5 gives 5. Needs extraPages non-null whenever itemIndex reaches
     * the second column.
     */
    private int currentSkillId() {
        if (this.itemIndex < this.colorMap.length && this.itemIndex >= 0) {
            return this.colorMap[this.itemIndex];
        }
        return this.extraPages[this.itemIndex - this.colorMap.length];
    }

    /**
     * Builds the same text as refreshTab, but for the skill under itemIndex; every list move calls
     * it, so textBuffer and confirmText follow the cursor.
     */
    private void refreshItemText() {
        StringBuffer buf = new StringBuffer(Player2.skillNames[this.currentSkillId()]).append(" ").append(GameData.player.skillLevels[this.currentSkillId()]).append('/').append(GameData.player.skillCounts[this.currentSkillId()]);
        if (GameData.player.getSkillHint(this.currentSkillId()) == null) {
            buf.append("&c\u1ea7n:").append(GameData.player.payForSkillCost(this.currentSkillId()));
        }
        this.textBuffer = buf.toString().toCharArray();
        this.confirmText = GameData.player.getSkillDesc(this.currentSkillId()).toCharArray();
    }

    /**
     * List-mode key handling equal to the else branch of handleLearnKey, but without the tutorial
     * filter and without the closing GameData.player.recalcStats(); key -7 returns to tab selection.
     */
    private final void handleSkillKey(int key) {
        switch (key) {
            case -7: {
                this.animating2 = true;
                break;
            }
            case 56: 
            case -2: {
                if (this.itemIndex < this.colorMap.length - 1) {
                    ++this.itemIndex;
                } else if (this.itemIndex >= this.colorMap.length && this.itemIndex < this.colorMap.length + this.extraPages.length - 1) {
                    ++this.itemIndex;
                }
                this.refreshItemText();
                break;
            }
            case 52: 
            case -3: {
                if (this.itemIndex >= this.colorMap.length) {
                    this.itemIndex-= this.colorMap.length;
                    this.refreshItemText();
                }
                break;
            }
            case 54: 
            case -4: {
                if (this.itemIndex >= this.colorMap.length || this.extraPages == null) break;
                this.itemIndex+= this.colorMap.length;
                if (this.itemIndex >= this.colorMap.length + this.extraPages.length) {
                    this.itemIndex = this.colorMap.length + this.extraPages.length - 1;
                }
                this.refreshItemText();
                break;
            }
            case 50: 
            case -1: {
                if (this.itemIndex < this.colorMap.length && this.itemIndex > 0) {
                    --this.itemIndex;
                } else if (this.itemIndex > this.colorMap.length) {
                    --this.itemIndex;
                }
                this.refreshItemText();
                break;
            }
            case 53: 
            case -5: {
                if (this.isLoaded) break;
                String info = GameData.player.getSkillHint(this.currentSkillId());
                if (info != null) {
                    this.messageBox.showText(info.toCharArray());
                    break;
                }
                if (this.exitRequested) {
                    this.isLoaded = true;
                    this.fallbackSprite.update();
                    break;
                }
                if (this.isLoaded) break;
                if (GameData.player.turnCount <= 0) {
                    this.messageBox.showText(TextTable.getInstance().getText((short)190));
                    break;
                }
                if (GameData.player.money < GameData.player.payForSkillCost(this.currentSkillId())) {
                    this.showNotEnoughMoney();
                    break;
                }
                this.messageBox.listener = this;
                this.messageBox.pageIndex = 9;
                this.messageBox.showChoice("C\u00f3 h\u1ecdc k\u1ef9 n\u0103ng n\u00e0y kh\u00f4ng?".toCharArray());
            }
        }
    }

    /**
     * Tab-mode key handling equal to that branch of handleLearnKey, but it does not call
     * refreshTab, so colorMap, extraPages and the texts keep the previous tab until refreshTab
     * runs.
     */
    private final void handleTabKey(int key) {
        switch (key) {
            case -7: {
                if (GameData.getValue("H\u1ecdc v\u1ec1 K\u1ef9 n\u0103ng") == 2) {
                    GameData.setValue("H\u1ecdc v\u1ec1 K\u1ef9 n\u0103ng", 3);
                    this.exitRequested = false;
                    this.showHelp = false;
                    break;
                }
                this.redraw = false;
                break;
            }
            case -6: 
            case 53: 
            case -5: {
                this.animating2 = false;
                this.itemIndex = 0;
                break;
            }
            case 50: 
            case 52: 
            case -1: 
            case -3: {
                ++this.learnTab;
                if (this.learnTab < 3) break;
                this.learnTab-= 3;
                break;
            }
            case 56: 
            case 54: 
            case -2: 
            case -4: {
                --this.learnTab;
                if (this.learnTab >= 0) break;
                this.learnTab+= 3;
            }
        }
    }

    /**
     * Drives the two-list view: columnIndex 0 or 1 picks columnItems or bagSlots, and confirm
     * enters that list. Confirm on an entry that is showing or started opens a popup. Each list
     * scrolls a three-row window whose first row is firstIdx or bottomScroll.
     */
    private final void handleColumnKey(int key) {
        // While the popup is open, keys go only here: -7 closes it, and -6 opens the bottom list
        // when hasCheckpoint is set. With the bottom list open, -7 returns to the popup.
        if (this.detailMode && !this.popupOpen) {
            if (key == -7) {
                this.detailMode = false;
            }
            if (key == -6 && this.hasCheckpoint) {
                this.popupOpen = true;
            }
            return;
        }
        if (this.detailMode && this.popupOpen) {
            if (key == -7) {
                this.popupOpen = false;
            }
            return;
        }
        switch (key) {
            // Key -7 clears redraw at the top level. Inside a list it returns to the chooser and
            // resets the bagSlots cursor and scroll, while currentStop and firstIdx keep their
            // values.
            case -7: {
                if (!this.bottomListActive && !this.inColumn) {
                    this.redraw = false;
                    return;
                }
                if (this.bottomListActive || this.inColumn) {
                    this.bottomListActive = false;
                    this.inColumn = false;
                    this.cursorRow = 0;
                    this.bottomScroll = 0;
                }
                return;
            }
            // Confirm keys leave the switch to reach the entry code after it.
            case -6: 
            case -5: 
            case 53: {
                break;
            }
            case -2: 
            case 56: {
                // At the top level, down moves to column 1 and stays there.
                if (!this.inColumn && !this.bottomListActive) {
                    ++this.columnIndex;
                    if (this.columnIndex > 1) {
                        this.columnIndex = 1;
                    }
                    return;
                }
                if (this.inColumn) {
                    if (this.currentStop < this.columnItems.length - 1) {
                        ++this.currentStop;
                        // Scrolls one row when the cursor passes the last visible row: with
                        // firstIdx 0, rows 0..2 show, and moving to row 3 makes firstIdx 1.
                        if (this.firstIdx + 3 - 1 < this.currentStop) {
                            ++this.firstIdx;
                        }
                    }
                    return;
                }
                if (this.bottomListActive && this.bagSlots != null) {
                    if (this.cursorRow < this.bagSlots.length - 1) {
                        ++this.cursorRow;
                        if (this.bottomScroll + 3 - 1 < this.cursorRow) {
                            ++this.bottomScroll;
                        }
                    }
                    return;
                }
                break;
            }
            case -1: 
            case 50: {
                if (!this.inColumn && !this.bottomListActive) {
                    // Up from column 0 clears redraw and keeps columnIndex at 0.
                    --this.columnIndex;
                    if (this.columnIndex < 0) {
                        this.redraw = false;
                        this.columnIndex = 0;
                    }
                    return;
                }
                if (this.inColumn && this.currentStop > 0) {
                    --this.currentStop;
                    // Moving above the window pulls its first row up to the cursor.
                    if (this.currentStop < this.firstIdx) {
                        this.firstIdx = this.currentStop;
                    }
                    return;
                }
                if (this.bottomListActive && this.bagSlots != null && this.cursorRow > 0) {
                    --this.cursorRow;
                    if (this.cursorRow < this.bottomScroll) {
                        this.bottomScroll = this.cursorRow;
                    }
                    return;
                }
                return;
            }
            default: {
                return;
            }
        }
        // confirm: enter the chosen column, or open the chosen entry
        if (!this.inColumn && !this.bottomListActive) {
            if (this.columnIndex == 0) {
                this.inColumn = true;
            }
            // Column 1 can be entered only when bagSlots exists, which the bagSlots reads below
            // rely on.
            if (this.columnIndex == 1 && this.bagSlots != null) {
                this.bottomListActive = true;
            }
            return;
        }
        if (this.inColumn) {
            // activeStop is updated even when the entry is neither showing nor started and the
            // popup stays closed.
            this.activeStop = this.columnItems[this.currentStop];
            if (!this.activeStop.showing && !this.activeStop.started) {
                return;
            }
            this.detailMode = true;
            return;
        }
        if (this.bottomListActive) {
            this.activeStop = this.bagSlots[this.cursorRow];
            if (!this.activeStop.showing && !this.activeStop.started) {
                return;
            }
            this.activeStop = this.bagSlots[this.cursorRow];
            this.detailMode = true;
            return;
        }
        if (this.activeStop == null) {
            return;
        }
    }

    /**
     * Linear search of armorIds for id; returns false when the array is empty.
     */
    public final boolean containsUpgradeSkill(short id) {
        int n = this.armorIds.length;
        int i = 0;
        while (i < n) {
            if (this.armorIds[i] == id) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Starts the highlighted bar once. It returns false while the bar is active or when the game
     * value is nonzero. Otherwise it sets isHardMode, shows text 180 and returns true.
     * paintProgressBar clears the flag again.
     */
    public final boolean grantStone() {
        if (this.isHardMode) {
            return false;
        }
        if (GameData.getValue("\u0110\u1ea1t \u0111\u01b0\u1ee3c Thi\u00ean C\u01a1 Th\u1ea1ch") != 0) {
            return false;
        }
        this.isHardMode = true;
        char[] buf = TextTable.getInstance().getText((short)180);
        this.messageBox.showText(buf);
        return this.isHardMode;
    }

    /**
     * Paints only while isHardMode is set. The width scales the player's maxHp against 1100 over
     * barFill's width, plus 5: progress 550 with a fill width of 100 gives 550*100/1100+5 = 55.
     * Multiplying before dividing keeps the fraction from truncating to 0.
     */
    private void paintProgressBar(Graphics g) {
        if (!this.isHardMode) {
            return;
        }
        ++this.blinkCounter;
        g.setColor(0xFF0000);
        int max = 1100;
        int w = GameData.player.maxHp * this.barFill.getWidth() / max + 5;
        // blinkCounter alternates frames: odd ones draw one outline, and even ones draw three
        // nested outlines 1, 2 and 3 steps further out.
        if ((this.blinkCounter & 1) == 1) {
            g.drawRect(67, 7, w, 8);
        } else {
            g.drawRect(66, 6, w + 2, 10);
            g.drawRect(65, 5, w + 4, 12);
            g.drawRect(64, 4, w + 6, 14);
        }
        // Once the message is no longer active, the game value is set to 1 so grantStone refuses
        // from then on, the bar stops, and the screen switches to state 0.
        if (!this.messageBox.isActive()) {
            GameData.setValue("\u0110\u1ea1t \u0111\u01b0\u1ee3c Thi\u00ean C\u01a1 Th\u1ea1ch", 1);
            this.isHardMode = false;
            GameData.script.onEvent(0, null);
        }
    }

    /**
     * Opens the upgrade view on the equip row for an owned item whose id is listed in armorIds.
     */
    public final void openSkillList(short itemId) {
        if (disabled) {
            return;
        }
        Player2 hero = GameData.player;
        if (!this.containsUpgradeSkill(itemId)) {
            return;
        }
        SkillEffect item = hero.getItem(itemId);
        if (item == null) {
            return;
        }
        this.messageBox.listener = null;
        this.showHelp = true;
        this.viewMode = 2;
        this.inBottomRow = false;
        this.confirming = false;
        // Index 0 with confirming false selects the fixed item id 9 and builds its header.
        this.selectSkill(0);
        this.redraw = true;
        this.dialogActive = true;
        this.dialogStep = 0;
        this.borderInset = 0;
        int[] line = new int[]{14, 3, 9};
        // Colours run white, red, white (16777215 is 0xFFFFFF); both arrays hold three entries in
        // the same order.
        int[] debug = new int[]{16777215, 0xFF0000, 16777215};
        this.messageBox.showTextLines(this.confirmText2, line, debug);
    }

    /**
     * Prepares view mode 1 for an owned item. Id 16 maps to slot 0 and barX 0. Any other id maps
     * to its position in bagIds plus one, with barX advancing by 26 per entry from 30.
     */
    public final void openUpgradeMenu(short itemId) {
        if (upgradeTutorialDone) {
            return;
        }
        SkillEffect item = GameData.player.getItem(itemId);
        if (item == null) {
            return;
        }
        this.messageBox.listener = null;
        this.tab = 2;
        if (itemId != 16) {
            this.barX = 30;
            int n = this.bagIds.length;
            int i = 0;
            while (i < n) {
                if (this.bagIds[i] == itemId) {
                    // Position i gives selectedSlot2 = i + 1, matching the row layout where 0 is
                    // id 16: the third bag id gives slot 3 and barX 30 + 2*26 = 86. An id not
                    // found leaves selectedSlot2 unchanged and barX past the last entry.
                    this.selectedSlot2 = i + 1;
                    break;
                }
                this.barX+= 26;
                ++i;
            }
        } else {
            this.selectedSlot2 = 0;
            this.barX = 0;
        }
        this.loadItems();
        this.showHelp = true;
        this.viewMode = 1;
        this.updateHint();
        this.redraw = true;
        this.cursorOn = true;
        this.barMode = 0;
        this.borderInset = 0;
        int[] line = new int[]{10, 4, 15, 4, 5};
        // Five colours alternate white and red, in step with the five values in line.
        int[] debug = new int[]{16777215, 0xFF0000, 16777215, 0xFF0000, 16777215};
        this.messageBox.showTextLines(this.labelC, line, debug);
    }


    /*
     * Runs a multi-page in-game menu and two scripted tutorials, all drawn through one shared message
     * box. Integer key actions are routed by state flags: handleInventoryKey sends them to the storage tutorial
     * (handleMenuKey2) while cursorOn is set, to setTarget while busy2 is set, and otherwise to the
     * collection panel; handleIntroKey steps the upgrade tutorial; handleMenuKey3 picks a page.
     * resetPage prepares a page when viewMode changes, and handleAction opens it. updateSelection and
     * updateHint turn the current tab and slot into selectedItem2 plus the effectName, bodyText and
     * extraText arrays, then set needsRefresh. Player2 items are read from GameData.player throughout.
     */

  /**
   * Each confirm code (-5 or 53) moves the tutorial one step. At steps 2 and 5, keys also reach
   * handleUpgradeKey, and the step only advances once that call has produced selectedItem or
   * battleTarget.
   */
  private final void handleIntroKey(int action) {
    switch (dialogStep) {
      case 0:
      {
        if ((action == -5) || (action == 53)) {
          messageBox.close();
          messageBox.showText(introText);
          dialogStep = 1;
        }
        break;
      }
      case 1:
      {
        if ((action == -5) || (action == 53)) {
          messageBox.close();
          dialogStep = 2;
        }
        break;
      }
      case 2:
      {
        if (action == -7) {
          return;
        }

        // A confirm code first closes an open message, so the same press can't also act on the
        // upgrade panel.
        if ((action == -5) || (action == 53) ||
            (action == -6)) {
          if (messageBox.isActive()) {
            messageBox.close();
            return;
          }
        }

        // Outside confirming and the bottom row, -1 and 50 stop here and never reach
        // handleUpgradeKey.
        if (confirming == false) {
          if (inBottomRow == false) {
            if (action == -1) {
              break;
            }

            if (action == 50) {
              return;
            }
          }
        }

        handleUpgradeKey(action);

        if ((action != -5) && (action != 53) &&
            (action != -6)) {
          return;
        }

        if (selectedItem == null) {
          return;
        }

        // Parallel arrays of twelve entries each, with colours alternating white and red by index;
        // the counts add up to 94 characters.
        int[] charsPerLine2 = {
            11, 4, 5, 4, 3, 4, 27, 6, 7, 7, 9, 7
          };
        int[] lineColor2 = {
            0xffffff, 0xff0000, 0xffffff, 0xff0000, 0xffffff, 0xff0000,
            0xffffff, 0xff0000, 0xffffff, 0xff0000, 0xffffff, 0xff0000
          };

        messageBox.showTextLines(introText4, charsPerLine2, lineColor2);
        dialogStep = 3;

        break;
      }
      case 3:
      {
        if ((action == -5) || (action == 53)) {
          messageBox.showText(confirmText3);
          dialogStep = 4;
        }

        break;
      }
      case 4:
      {
        if ((action == -5) || (action == 53)) {
          messageBox.close();
          dialogStep = 5;
        }

        break;
      }
      case 5:
      {
        if (action == -7) {
          return;
        }

        if ((action == -5) || (action == 53)) {
          if (messageBox.isActive()) {
            messageBox.close();
            return;
          }
        }

        handleUpgradeKey(action);

        if ((action == -5) || (action == 53)) {
          if (battleTarget == null) {
            break;
          }

          dialogStep = 6;
        }

        break;
      }
      case 7:
      {
        // Runs on any action, not only a confirm code.
        messageBox.close();

        int[] charsPerLine = {
            17, 6, 8
          };
        int[] lineColor = {
            0xffffff, 0xff0000, 0xffffff
          };

        messageBox.showTextLines(introText3, charsPerLine, lineColor);
        dialogStep = 8;

        break;
      }
      case 8:
      {
        if ((action == -5) || (action == 53)) {
          messageBox.close();
          disabled = true;

          dialogActive = false;
          // Hands the message box's listener back to this screen once the tutorial ends.
          messageBox.listener = this;
        }
      }
    }
  }

  // Advances the storage tutorial one message per confirm key; the step is saved in slot 5.
  private final void handleMenuKey2(int action) {
    // Keys other than the confirm codes change nothing and skip the save at the end.
    if ((action != -5) && (action != 53)) {
      return;
    }
    switch (barMode) {
      case 0:
      {
        showMessage("Cột đầu tiên là vị trí lưu trữ Thần Khí");
        barMode = 11;

        break;
      }
      case 1:
      {
        messageBox.close();
        messageBox.showText(greetingText);
        barMode = 2;

        break;
      }
      case 2:
      {
        messageBox.close();
        buildStatement(selectedItem2);
        messageBox.showText(cityText);
        barMode = 3;

        break;
      }
      case 3:
      {
        messageBox.close();
        confirmSelection();
        messageBox.showText(finishText);
        barMode = 4;

        break;
      }
      case 4:
      {
        messageBox.close();

        cursorOn = false;
        upgradeTutorialDone = true;
        barMode = 5;
        messageBox.listener = this;

        break;
      }
      case 11:
      {
        showMessage("Cột thứ hai là vị trí lưu trũ Phi Kiếm");
        barMode = 12;
        break;
      }
      case 12:
      {
        showMessage("Cột thứ ba là vị trí lưu trữ Giáp Tiên");
        barMode = 13;
        break;
      }
      case 13:
      {
        showMessage("Cột thứ tư là vị trí lưu trữ Pháp Bảo");
        barMode = 14;
        break;
      }
      case 14:
      {
        messageBox.close();

        int[] charsPerLine = {
            7, 2, 3
          };
        int[] lineColor = {
            0xffffff, 0xff0000, 0xffffff
          };

        messageBox.showTextLines("Cuối cùng là vị trí lưu giữ Đạo cụ".toCharArray(), charsPerLine, lineColor);
        barMode = 15;
        break;
      }
      case 15:
      {
        messageBox.close();
        messageBox.showString("Giáp Tiên cần trang bị mới có thể sử dụng");
        barMode = 16;
        break;
      }
      case 16:
      {
        messageBox.close();

        // Grants item 16 before calling updateSelection(2, 0), because tab 2 slot 0 maps to
        // template 16, so the panel highlights the item that was just granted.
        GameData.player.useConsumable((short) 16);
        updateSelection(2, 0);

        int[] charsPerLine = {
            35, 5
          };
        int[] lineColor = {
            0xffffff, 0xff0000
          };

        // Offset for this longer message only; the next step sets it back to 0.
        messageBox.scrollY = -20;
        messageBox.showTextLines("Giáp Tiên có 6 bộ, Có thể qua nhiệm vụ và mở ra bảo rương đạt được, gom đủ sáu Giáp Tiên có thể đạt được Thượng cổ Thần giáp - Huyền Minh Cổ Giáp".toCharArray(), charsPerLine, lineColor);
        barMode = 17;

        break;
      }
      case 17:
      {
        messageBox.close();
        messageBox.scrollY = 0;

        // Takes back the item granted at step 16, then refreshes the hint for the current tab and
        // slot.
        GameData.player.removeOne((short) 16);
        updateHint();

        int[] charsPerLine = {
            9, 3, 3, 2, 28, 3, 10
          };
        int[] lineColor = {
            0xffffff, 0xff0000, 0xffffff, 0xff0000, 0xffffff, 0xff0000, 0xffffff
          };

        messageBox.showTextLines(helpText2, charsPerLine, lineColor);
        barMode = 1;

        break;
      }
    }

    // Saves the step reached after each confirm, so a reload can resume the tutorial; an unhandled
    // step such as 5 is saved unchanged.
    GameCanvas.frameTimes[5] = barMode;
  }

  /**
   * Closes any open message and shows the text in three segments of 6, 2 and 3 characters,
   * coloured white, red and white.
   */
  private final void showMessage(String text) {
    messageBox.close();

    int[] charsPerLine = {
        6, 2, 3
      };
    int[] lineColor = {
        0xffffff, 0xff0000, 0xffffff
      };

    messageBox.showTextLines(text.toCharArray(), charsPerLine, lineColor);
  }

  /**
   * The flag checks come first, so while a tutorial or target selection is running the panel keys
   * below are never seen. Keys of menu page 1 (equipment and items); handleKey(int) is the
   * general key dispatcher.
   */
  private final void handleInventoryKey(int action) {
    if (cursorOn == true) {
      handleMenuKey2(action);
      return;
    } else if (busy2 == true) {
      setTarget(action);
      return;
    }

    switch (action) {
      case -3:
      case 52:
      {
        // At slot 0 on tab 4 the list scrolls back instead of the cursor moving; on other tabs the
        // key does nothing there.
        if (selectedSlot2 > 0) {
          selectedSlot2--;
          updateHint();
          return;
        } else if ((tab == 4) && (itemOffset > 0)) {
          itemOffset--;
          updateHint();
          return;
        }

        break;
      }
      case -4:
      case 54:
      {
        // At the last visible slot of tab 4 the list scrolls forward; for example, with 12 items
        // itemOffset stops at 3, showing entries 3 to 11.
        int maxCount = getScore();

        if (selectedSlot2 < (maxCount - 1)) {
          selectedSlot2++;
          updateHint();
          return;
        } else if ((tab == 4) && (items != null) &&
                   (items.length > (itemOffset + 9))) {
          itemOffset++;
          updateHint();
          return;
        }

        break;
      }
      case -6:
      case -5:
      case 53:
      {
        // Confirm acts on whatever updateSelection last stored, which may be null for an empty
        // slot.
        buildStatement(selectedItem2);
        break;
      }
      case -2:
      case 56:
      {
        if (tab < 4) {
          tab++;
          // Clamps before updateHint, because the new tab may have fewer slots and updateSelection
          // indexes arrays by slot.
          clampCursor();
          updateHint();
        } else {
          return;
        }

        break;
      }
      case -1:
      case 50:
      {
        if (tab != 0) {
          tab--;
          clampCursor();
          updateHint();
          return;
        }

        // On the first tab this key falls through and closes the panel.
      }
      case -7:
      {
        redraw = false;
        break;
      }
    }
  }

  /**
   * Returns true only if the player holds every template in equipIds; an empty array gives true.
   */
  public final boolean hasAllEquipLoaded() {
    Player2 playerState = GameData.player;

    for (int i = 0, len = equipIds.length; i < len; i++) {
      if (playerState.getItem(equipIds[i]) == null) {
        return false;
      }
    }

    return true;
  }

  /**
   * Same check over bagIds.
   */
  public final boolean hasAllBagLoaded() {
    Player2 playerState = GameData.player;

    for (int i = 0, len = bagIds.length; i < len; i++) {
      if (playerState.getItem(bagIds[i]) == null) {
        return false;
      }
    }

    return true;
  }

  /**
   * On tabs 1 to 3, slot 0 is a reward item (templates 9, 16 and 126 in updateSelection). While
   * the player lacks it, the reward description replaces the item text.
   */
  private final void updateHint() {
    updateSelection(tab, selectedSlot2);

    if ((selectedItem2 != null) || (tab == 0) || (tab == 4) ||
        (selectedSlot2 > 0)) {
      return;
    }
    switch (tab) {
      case 1:
      {
        effectName = "Ban thưởng: Thu thập đủ Phi Kiếm sẽ đạt được &&Mộc Thiên Thần Kiếm, lực công kích:?????&&Đẳng cấp cần: 60".toCharArray();
        break;
      }
      case 2:
      {
        effectName = "Ban thưởng: Thu thập đủ Giáp Tiên sẽ đạt được &&Huyền Minh Cổ Giáp, phòng ngự:????&&Đẳng cấp cần: 50".toCharArray();
        break;
      }
      case 3:
      {
        effectName = "Bảo rương ban thưởng: Chung cực Pháp bảo có trong hiếm thế bảo rương &&Thông Thiên Bảo Châu   Thần thông:???&&Đẳng cấp cần: 1".toCharArray();
        break;
      }
    }
  }

  /**
   * Maps tab and slot to a template id. Tab 0 reads petIds[slot]. Tabs 1 to 3 use a fixed id at
   * slot 0 and their arrays at slot - 1. Tab 4 reads items[slot + itemOffset]. The owned item is
   * then described by template type, and needsRefresh is raised once the text is ready.
   */
  private final void updateSelection(int tab, int slot) {
    needsRefresh = false;

    Player2 playerState = GameData.player;

    short templateId = -1;

    switch (tab) {
      case 0:
      {
        templateId = petIds[slot];
        break;
      }
      case 1:
      {
        if (slot == 0) {
          templateId = 9;
        } else {
          templateId = equipIds[slot - 1];
        }

        break;
      }
      case 2:
      {
        if (slot == 0) {
          templateId = 16;
        } else {
          templateId = bagIds[slot - 1];
        }

        break;
      }
      case 3:
      {
        if (slot == 0) {
          templateId = 126;
        } else {
          templateId = bottomSlots[slot - 1];
        }

        break;
      }
      case 4:
      {
        SkillEffect item = null;
        slot += itemOffset;

        // Past the end of items, or with no items, the selection becomes null and templateId stays
        // -1.
        if ((items == null) || (slot >= items.length)) {
        } else {
          item = items[slot];
        }

        if (item == null) {
          selectedItem2 = null;
          break;
        }

        templateId = item.getTemplateId();

        break;
      }
    }

    if (templateId < 0) {
      needsRefresh = true;
      return;
    }

    SkillEffect item = playerState.getItem(templateId);

    selectedItem2 = item;

    if (item == null) {
      needsRefresh = true;
      return;
    }

    int templateType = item.getTemplateType();

    // Types 3 and 4 show energy against a cap of 500. Type 3 also gets a percentage and a mood;
    // for example, energy 250 falls in the 200 to 399 band, giving 50% and the third mood.
    if ((templateType == 3) || (templateType == 4)) {
      StringBuffer statusBuf = new StringBuffer();

      if (templateType == 4) {
        textBundle.appendText((short) 151, statusBuf);
      } else {
        textBundle.appendText((short) 152, statusBuf);
      }

      statusBuf.append(':');
      statusBuf.append(item.energy);
      statusBuf.append('/');
      statusBuf.append(500);
      effectName = statusBuf.toString().toCharArray();

      if (templateType == 3) {
        StringBuffer percentBuf = new StringBuffer();
        textBundle.appendText((short) 153, percentBuf);
        percentBuf.append(':');

        // Bands: 0 gives 0, 1 to 199 gives 30, 200 to 399 gives 50, and 400 or more gives 100.
        if (item.energy == 0) {
          percentBuf.append(0);
        } else if (item.energy < 200) {
          percentBuf.append(30);
        } else if (item.energy < 400) {
          percentBuf.append(50);
        } else {
          percentBuf.append(100);
        }

        percentBuf.append('%');
        bodyText = percentBuf.toString().toCharArray();

        StringBuffer moodBuf = new StringBuffer();
        moodBuf.append("Tr.thái:");

        if (item.energy == 0) {
          moodBuf.append("Hôn mê");
        } else if (item.energy < 200) {
          moodBuf.append("Mệt mỏi");
        } else if (item.energy < 400) {
          moodBuf.append("Bình thường");
        } else {
          moodBuf.append("Toàn thịnh");
        }

        extraText = moodBuf.toString().toCharArray();
      }

      needsRefresh = true;
      return;
    } else if ((templateType == 1) || (templateType == 2)) {
      // Types 1 and 2 read computed stats; type 1 shows extInfo[0] after bagPrefix and type 2
      // shows extInfo[1] after buttonLabelB.
      int[] extInfo = item.computeStats(item.slot);

      dialogY = -10;

      StringBuffer buffer = new StringBuffer();

      textBundle.appendText((short) 154, buffer);

      buffer.append(':');
      buffer.append(item.template.level);
      effectName = buffer.toString().toCharArray();
      StringBuffer statsBuf = new StringBuffer();

      if (templateType == 1) {
        statsBuf.append(bagPrefix);
        statsBuf.append(extInfo[0]);
      } else {
        statsBuf.append(buttonLabelB);
        statsBuf.append(extInfo[1]);
      }

      bodyText = statsBuf.toString().toCharArray();

      needsRefresh = true;
      return;
    }

    // For a non-positive type the text fields keep whatever the previous selection set.
    if (!item.isPositiveType()) {
      needsRefresh = true;
      return;
    } else if (item.getTemplateType() == 7) // Task type.
    {
      effectName = "Nhiệm vụ vật phẩm".toCharArray();
      needsRefresh = true;
      return;
    }

    effectName = item.describe().toCharArray();

    // An empty description falls back to the template's visible text.
    if ((effectName == null) || (effectName.length == 0)) {
      effectName = item.template.description;
    }

    needsRefresh = true;
  }

  /**
   * Slot count per tab, used as the cursor bound. updateSelection indexes petIds[slot] and the tab
   * 1 to 3 arrays at slot - 1, so those arrays need at least 3, 8, 6 and 4 entries. Any other tab
   * gives 0.
   */
  private final int getScore() {
    switch (tab) {
      case 0:
      {
        return 3;
      }
      case 1:
      {
        return 9;
      }
      case 2:
      {
        return 7;
      }
      case 3:
      {
        return 5;
      }
      case 4:
      {
        return 9;
      }
    }

    return 0;
  }

  /**
   * Called after a tab change; for example, slot 8 on tab 1 becomes slot 6 on tab 2, which has 7
   * slots.
   */
  private final void clampCursor() {
    int max = getScore();

    if (selectedSlot2 >= max) {
      selectedSlot2 = max - 1;
    }
  }

  /**
   * Left and right cycle viewMode through 0 to 6 with wrap-around (6 + 1 gives 0, 0 - 1 gives 6)
   * and prepare the new page; confirm-like codes open it.
   */
  private final void handleMenuKey3(int action) {
    switch (action) {
      case -7:
      {
        showHelp = false;
        break;
      }
      case -4:
      case 54:
      {
        viewMode++;

        if (viewMode > 6) {
          viewMode = 0;
        }

        resetPage();
        break;
      }
      case -3:
      case 52:
      {
        viewMode--;

        if (viewMode < 0) {
          viewMode = 6;
        }

        resetPage();
        break;
      }
      case -6:
      case -5:
      case -2:
      case 53:
      case 56:
      {
        handleAction();
        break;
      }
    }
  }

  /**
   * Resets the page selected by viewMode to its starting state without opening it; handleAction
   * opens it afterwards.
   */
  public final void resetPage() {
    switch (viewMode) {
      case 0:
      {
        updateInfoText();
        break;
      }
      case 1:
      {
        selectedItem2 = null;
        effectName = null;
        bodyText = null;
        extraText = null;
        break;
      }
      case 2:
      {
        selectedItem = null;
        battleTarget = null;
        battleTimer.lookupValue = 0;

        battleTimer.update();
        animator.update();
        break;
      }
      case 3:
      {
        int[] learnTabColorMap = {
            0, 1, 3, 2
          };
        int[] learnTabExtraPages = {
            4, 5
          };

        colorMap = learnTabColorMap;
        extraPages = learnTabExtraPages;

        short[] tabTexts = {
            186, 188, 187
          };

        // learnTab indexes a three-entry table, so it must stay between 0 and 2.
        hintText3 = TextTable.getInstance().getText(tabTexts[learnTab]);
        break;
      }
      case 4:
      {
        columnItems = MissionManager.getInstance().getActive();

        currentStop = 0;
        firstIdx = 0;

        // Starts both markers at the first mission marked showing, or at 0 when none is.
        for (int i = 0, len = columnItems.length; i < len; i++) {
          if (columnItems[i].showing) {
            firstIdx = i;
            currentStop = i;
            break;
          }
        }

        bagSlots = MissionManager.getInstance().getSortedMissions();

        bottomScroll = 0;
        cursorRow = 0;

        detailMode = false;
        inColumn = false;

        break;
      }
      case 5:
      {
        input.bits = 0;

        MissionManager mReg = MissionManager.getInstance();
        count = mReg.findActiveId();

        break;
      }
      case 6:
      {
        scrollPos2 = 0;
        animFrame = 0;
        break;
      }
    }
  }

  /**
   * Opens the page chosen in handleMenuKey3, usually setting redraw; pages 1, 2 and 3 also reset
   * their cursors and selections first.
   */
  public final void handleAction() {
    switch (viewMode) {
      case 0:
      {
        updateInfoText();
        break;
      }
      case 1:
      {
        redraw = true;
        tab = 0;
        selectedSlot2 = 0;

        updateHint();
        break;
      }
      case 2:
      {
        confirming = false;
        inBottomRow = false;

        cursorSlot = -1;

        lastKey = 0;

        selectSkill(lastKey);

        redraw = true;
        break;
      }
      case 3:
      {
        animating2 = true;
        redraw = true;

        learnTab = 0;
        refreshTab();

        break;
      }
      case 4:
      {
        redraw = true;
        break;
      }
      case 5:
      {
        updateItemPosition();
        redraw = true;
        break;
      }
      case 6:
      {
        choiceIndex = 0;
        redraw = true;
        break;
      }
    }
  }

  /**
   * Finds the entry in dialogIds matching the sound player's current value and scrolls so that its
   * itemX and itemY sit 160 and 120 past the scroll origin, clamped at 0. For example, itemX 400
   * gives scrollX 240 and itemX 100 gives 0. With no match the scroll stays as it was; itemX and
   * itemY must be at least as long as dialogIds.
   */
  public final void updateItemPosition() {
    int current = GameData.map.mapId;

    for (int i = 0, len = dialogIds.length; i < len; i++) {
      if (dialogIds[i] == current) {
        scrollX = itemX[i] - 160;

        if (scrollX < 0) {
          scrollX = 0;
        }

        scrollY = itemY[i] - 120;

        if (scrollY < 0) {
          scrollY = 0;
        }

        return;
      }
    }
  }


    /*
     * Drives an in-game menu and a buy/sell shop for a key-driven display: key codes are routed by the
     * current scrollPos2 or shop state, and the paint methods read the same fields the key handlers
     * change. The menu moves between a main list (page 0), two slot pages (1 and 2), a volume page (3)
     * and a scrolling text page (4). Questions go through messageBox, after setting its pageIndex to a
     * code for each prompt and before calling showChoice. The shop shows a six-column grid of either
     * items for sale (tab 7) or the player's stacks (tab 8), with a quantity dialog drawn over it.
     * handleInput checks the cursor, scenes, the quantity dialog and messageBox, in that order, before it
     * moves the grid cursor; money and item counts live in GameData.player.
     */

   // Routes a key press to the handler of the current menu page.
   private final void dispatchKey(int key) {
      switch(this.scrollPos2) {
      // Main menu: the down keys first activate the cursor at row 0 and then step through
      // choices; up at row 0 deactivates the cursor again.
      case 0:
         switch(key) {
         case -7:
            this.redraw = false;
            return;
         case -6:
         case -5:
         case 53:
            // Dispatches on the action id stored for the highlighted row, not on the row number;
            // action 3 also resets scrollY2 so the text page opens at the top.
            switch(this.choices[this.choiceIndex]) {
            case 0:
               this.scrollPos2 = 1;
               return;
            case 1:
               this.scrollPos2 = 2;
               return;
            case 2:
               this.scrollPos2 = 3;
               return;
            case 3:
               this.scrollPos2 = 4;
               this.scrollY2 = 0;
               return;
            case 4: {
               // Action 4 asks a question with text 70, tagged as prompt 4; the answer is handled
               // by messageBox, not in this method.
               char[] text = this.textBundle.getText((short)70);
               this.messageBox.pageIndex = 4;
               this.messageBox.showChoice(text);
               return;
            }
            default:
               return;
            }
         case -2:
         case 56:
            if(this.redraw) {
               if(this.choiceIndex < this.choices.length - 1) {
                  ++this.choiceIndex;
               }

               return;
            }

            this.redraw = true;
            this.choiceIndex = 0;
            return;
         case -1:
         case 50:
            if(this.choiceIndex == 0) {
               this.redraw = false;
               return;
            }

            --this.choiceIndex;
            return;
         default:
            return;
         }
      // Pages 1 and 2 share the slot list, and both stay silent while animating4 is set.
      case 1:
      case 2:
         if(!this.animating4) {
            switch(key) {
            case -7:
               // Cancel resets animFrame so the next visit starts at the first slot.
               this.animFrame = 0;
               if(this.isActive) {
                  this.menu.onEvent(0, null);
                  this.redraw = false;
                  this.showHelp = false;
                  return;
               }

               this.scrollPos2 = 0;
               return;
            case -6:
            case -5:
            case 53:
               if(this.scrollPos2 == 2) {
                  // Slots sit at even indexes, so animFrame 2 checks messageBox.slotNames[4]. An empty
                  // slot only shows text 103; a filled one makes this screen the listener and asks
                  // prompt 6.
                  if(this.messageBox.slotNames[this.animFrame << 1] == null) {
                     char[] text = this.textBundle.getText((short)103);
                     this.messageBox.showText(text);
                     return;
                  }

                  this.messageBox.listener = this;
                  this.messageBox.pageIndex = 6;
                  char[] text = this.textBundle.getText((short)104);
                  this.messageBox.showChoice(text);
                  return;
               }

               // Fetched before the checks, but shown only when the action is refused.
               char[] busyText = this.textBundle.getText((short)185);
               // Refuses while the player is busy, while conditions holds anything in its first
               // slot, or while a skill command is pending.
               if(!GameData.player.isBusy() && this.dataStore.selection[0] == null && this.loadingScript == null) {
                  // Without the storage unlock the player is first offered the storage purchase as
                  // prompt 14, unless the menu is held by a script whose opcode is 91.
                  if(!ShopScreen.eventFlag && (this.menu == null || this.menu.opcode != 91)) {
                     this.messageBox.pageIndex = 14;
                     this.messageBox.showChoice("Có dùng 20000 kim tiền mua chức năng lưu trữ không?".toCharArray());
                     return;
                  }

                  // Text 181 when the slot is occupied and 182 when it is empty; both are asked as
                  // prompt 10.
                  int textId = 182;
                  if(this.messageBox.slotNames[this.animFrame << 1] != null) {
                     textId = 181;
                  }

                  this.messageBox.pageIndex = 10;
                  char[] confirmText = this.textBundle.getText((short)textId);
                  this.messageBox.showChoice(confirmText);
                  return;
               } else {
                  this.messageBox.showText(busyText);
                  return;
               }
            case -2:
            case 56:
               // animFrame stays within 0..2, so pressing past either end does nothing.
               if(this.animFrame < 2) {
                  ++this.animFrame;
               }

               return;
            case -1:
            case 50:
               if(this.animFrame > 0) {
                  --this.animFrame;
               }

               return;
            default:
               return;
            }
         }

         return;
      // Page 3 only changes the music volume, through the shared MusicPlayer.
      case 3:
         switch(key) {
         case -7:
            this.scrollPos2 = 0;
            return;
         case -4:
         case 54:
            MusicPlayer.getInstance().increaseVolume();
            return;
         case -3:
         case 52:
            MusicPlayer.getInstance().decreaseVolume();
            return;
         default:
            return;
         }
      case 4:
         switch(key) {
         case -7:
            this.scrollPos2 = 0;
            return;
         case -2:
         case 56:
            // Each press moves 14 pixels, capped at scrollHeight - 28. Example: with
            // scrollHeight 200 the stop is 172, reached on the 13th press, because 13 * 14 = 182
            // is clamped to 172.
            if(this.scrollHeight > 170) {
               this.scrollY2 += 14;
               if(this.scrollY2 >= this.scrollHeight - 28) {
                  this.scrollY2 = this.scrollHeight - 28;
               }

               return;
            }
            break;
         case -1:
         case 50:
            if(this.scrollHeight > 170) {
               this.scrollY2 -= 14;
               if(this.scrollY2 < 0) {
                  this.scrollY2 = 0;
               }

               return;
            }
            break;
         default:
            break;
         }
         return;
      default:
         return;
      }
   }

   /**
    * Uses the same scroll rules as page 4 of dispatchKey; when scrollHeight is 170 or less, only
    * -7 has an effect.
    */
   private final void handleScrollKey(int key) {
      switch(key) {
      case -7:
         this.scrollPos2 = 0;
         return;
      case -2:
      case 56:
         if(this.scrollHeight <= 170) {
            return;
         }

         this.scrollY2 += 14;
         if(this.scrollY2 >= this.scrollHeight - 28) {
            this.scrollY2 = this.scrollHeight - 28;
         }

         return;
      case -1:
      case 50:
         if(this.scrollHeight <= 170) {
            return;
         }

         this.scrollY2 -= 14;
         if(this.scrollY2 < 0) {
            this.scrollY2 = 0;
         }

         return;
      default:
         return;
      }
   }

   /**
    * Has the same outcomes as pages 1 and 2 of dispatchKey. Here the storage test is written the
    * other way round: it proceeds when storage is unlocked or when menu is on opcode 91.
    */
   private final void handleDialogKey(int key) {
      if(this.animating4) {
         return;
      }

      switch(key) {
      case -7:
         this.animFrame = 0;
         if(this.isActive) {
            this.menu.onEvent(0, null);
            this.redraw = false;
            this.showHelp = false;
            return;
         }

         this.scrollPos2 = 0;
         return;
      case -6:
      case -5:
      case 53:
         if(this.scrollPos2 == 2) {
            if(this.messageBox.slotNames[this.animFrame << 1] == null) {
               char[] text = this.textBundle.getText((short)103);
               this.messageBox.showText(text);
               return;
            }

            this.messageBox.listener = this;
            this.messageBox.pageIndex = 6;
            char[] text = this.textBundle.getText((short)104);
            this.messageBox.showChoice(text);
            return;
         }

         char[] busyText = this.textBundle.getText((short)185);
         if(!GameData.player.isBusy() && this.dataStore.selection[0] == null && this.loadingScript == null) {
            if(ShopScreen.eventFlag || this.menu != null && this.menu.opcode == 91) {
               int textId = 182;
               if(this.messageBox.slotNames[this.animFrame << 1] != null) {
                  textId = 181;
               }

               this.messageBox.pageIndex = 10;
               char[] confirmText = this.textBundle.getText((short)textId);
               this.messageBox.showChoice(confirmText);
               return;
            }

            this.messageBox.pageIndex = 14;
            this.messageBox.showChoice("Có dùng 20000 kim tiền mua chức năng lưu trữ không?".toCharArray());
            return;
         }

         this.messageBox.showText(busyText);
         return;
      case -2:
      case 56:
         if(this.animFrame < 2) {
            ++this.animFrame;
         }

         return;
      case -1:
      case 50:
         if(this.animFrame > 0) {
            --this.animFrame;
         }

         return;
      default:
         return;
      }
   }

   /**
    * Has the same outcomes as page 0 of dispatchKey.
    */
   private final void handleMenuKey(int key) {
      switch(key) {
      case -7:
         this.redraw = false;
         return;
      case -6:
      case -5:
      case 53:
         switch(this.choices[this.choiceIndex]) {
         case 0:
            this.scrollPos2 = 1;
            return;
         case 1:
            this.scrollPos2 = 2;
            return;
         case 2:
            this.scrollPos2 = 3;
            return;
         case 3:
            this.scrollPos2 = 4;
            this.scrollY2 = 0;
            return;
         case 4: {
            char[] text = this.textBundle.getText((short)70);
            this.messageBox.pageIndex = 4;
            this.messageBox.showChoice(text);
            return;
         }
         default:
            return;
         }
      case -2:
      case 56:
         if(this.redraw) {
            if(this.choiceIndex < this.choices.length - 1) {
               ++this.choiceIndex;
            }

            return;
         }

         this.redraw = true;
         this.choiceIndex = 0;
         return;
      case -1:
      case 50:
         if(this.choiceIndex == 0) {
            this.redraw = false;
            return;
         }

         --this.choiceIndex;
         return;
      default:
         return;
      }
   }

   /**
    * Runs the highlighted main-menu action by its action id; choiceIndex must index choices, so
    * choices cannot be empty.
    */
   private final void activateCurrentItem() {
      switch(this.choices[this.choiceIndex]) {
      case 0:
         this.scrollPos2 = 1;
         return;
      case 1:
         this.scrollPos2 = 2;
         return;
      case 2:
         this.scrollPos2 = 3;
         return;
      case 3:
         this.scrollPos2 = 4;
         this.scrollY2 = 0;
         return;
      case 4: {
         char[] text = this.textBundle.getText((short)70);
         this.messageBox.pageIndex = 4;
         this.messageBox.showChoice(text);
         return;
      }
      default:
         return;
      }
   }

   /**
    * Has the same outcomes as page 3 of dispatchKey.
    */
   private void handleSystemKey(int key) {
      switch(key) {
      case -7:
         this.scrollPos2 = 0;
         return;
      case -4:
      case 54:
         MusicPlayer.getInstance().increaseVolume();
         return;
      case -3:
      case 52:
         MusicPlayer.getInstance().decreaseVolume();
         return;
      default:
         return;
      }
   }

   // Draws value with digits cut from a strip image, last digit ending at right.
   private static void drawNumber(Graphics graphics, int value, Image digits, int digitWidth, int right, int y) {
      // Draws from right to left: each pass takes value % 10, cuts that digit from the strip at
      // digit * digitWidth, and then moves one cell left. Example: 305 with width 5 and right 100
      // draws 5 at x 95, 0 at 90 and 3 at 85.
      int x = right - digitWidth;
      int height = digits.getHeight();
      // Zero would end the loop at once, so it is drawn as a single 0 cell.
      if(value == 0) {
         ImageUtil.drawClipped(graphics, digits, x, y, 0, 0, digitWidth, height);
         return;
      }

      int rest = value;
      while(rest != 0) {
         ImageUtil.drawClipped(graphics, digits, x, y, digitWidth * (rest % 10), 0, digitWidth, height);
         rest /= 10;
         x -= digitWidth;
      }
   }

   // Draws value with digits cut from a strip image, first digit starting at left.
   private static void drawNumberRight(Graphics graphics, int value, Image digits, int digitWidth, int left, int y) {
      // Finds the right edge from the digit count, then draws as drawNumber does. If
      // countDigits(42) gives 2, then left 50 and width 5 put 4 at x 50 and 2 at x 55.
      int right = left + ImageUtil.countDigits(value) * digitWidth;
      int x = right - digitWidth;
      int height = digits.getHeight();
      if(value == 0) {
         ImageUtil.drawClipped(graphics, digits, x, y, 0, 0, digitWidth, height);
         return;
      }

      int rest = value;
      while(rest != 0) {
         ImageUtil.drawClipped(graphics, digits, x, y, digitWidth * (rest % 10), 0, digitWidth, height);
         rest /= 10;
         x -= digitWidth;
      }
   }

   // Tab 7 lists the items for sale, tab 8 the player's items to sell.
   private void paintInventory(Graphics graphics) {
      drawSkillRow(graphics, listValues, viewMode);
      graphics.setColor(10063438);
      graphics.drawRect(62, 45, 198, 100);
      graphics.drawRect(62, 155, 198, 61);
      // Grid origin. Slots are 30 pixels apart, rows 32 pixels apart, six slots per row, so index
      // 7 lands at column 1 of row 1, at x 103 and y 85.
      int x = 73;
      int y = 53;
      int col = 0;
      int row = 0;
      if(this.viewMode == 7) {
         // The buy tab draws exactly as many slots as itemCodes2 holds.
         int count = itemCodes2.length;
         for(int i = 0; i < count; ++i) {
            ShopItem item = GameData.getItem(itemCodes2[i]);
            graphics.drawImage(slotImage, x, y, 0);
            item.drawIcon(graphics, x + 1, y + 1);
            // The cursor is a white frame 3 pixels larger than the slot, plus the cursor image
            // offset 15 pixels into the slot.
            if(redraw && col == colIndex && row == lootCount) {
               graphics.setColor(16777215);
               graphics.drawRect(x - 2, y - 2, slotImage.getWidth() + 3, slotImage.getHeight() + 3);
               graphics.drawImage(cursorImage, x + 15, y + 15, 0);
            }

            x += 30;
            if(++col >= 6) {
               col = 0;
               x = 73;
               y += 32;
               ++row;
            }
         }
      } else {
         // The sell tab always draws 18 slots, in three rows; slots past the end of items stay
         // empty.
         int count = 0;
         if(items != null) {
            count = items.length;
         }

         for(int i = 0; i < 18; ++i) {
            SkillEffect stack = null;
            if(i < count) {
               stack = items[i];
            }

            graphics.drawImage(slotImage, x, y, 0);
            if(stack != null) {
               stack.template.drawIcon(graphics, x + 1, y + 1);
               // The stack count is drawn from a point near the slot's lower right corner, growing
               // to the right.
               drawNumberRight(graphics, stack.value, arrowImage, 5, x + slotImage.getWidth() - 12, y + slotImage.getHeight() - 8);
            }

            if(redraw && col == colIndex && row == lootCount) {
               graphics.setColor(16777215);
               graphics.drawRect(x - 2, y - 2, slotImage.getWidth() + 3, slotImage.getHeight() + 3);
               graphics.drawImage(cursorImage, x + 15, y + 15, 0);
            }

            x += 30;
            if(++col >= 6) {
               col = 0;
               x = 73;
               y += 32;
               ++row;
            }
         }
      }

      // The name, price label and price appear only after a selection has set lootText2.
      if(lootText2 != null) {
         graphics.setColor(10640858);
         fontRenderer.drawText(graphics, lootText2, 67, 157);
         fontRenderer.drawText(graphics, totalLabel, 198, 157);
         fontRenderer.drawNumber(graphics, totalPrice, 230, 157);
      }

      if(detailText != null) {
         graphics.setColor(15038212);
         fontRenderer.drawWrapped(graphics, detailText, 67, 175, 188);
      }

      // The quantity dialog uses the sell title and label on tab 8 and the buy ones otherwise.
      if(itemMenuActive) {
         DialogScreen.drawFrame(graphics, 57, 104, 200, 33);
         graphics.setColor(4208452);
         char[] title = this.titleText3;
         if(this.viewMode == 8) {
            title = this.altTitleText;
         }

         this.fontRenderer.drawCenteredText(graphics, title, 160, 108);
         char[] label = this.priceLabel;
         if(this.viewMode == 8) {
            label = this.altPriceLabel;
         }

         this.fontRenderer.drawText(graphics, label, 82, 120);
         int leftArrowX = 152;
         // The nudge moves the arrow 3 pixels for this frame only, because the flag is cleared
         // once the arrow is drawn.
         if(this.quantityChanged && this.increaseDirection) {
            leftArrowX -= 3;
            this.quantityChanged = false;
         }

         BitmapFont.drawGlyphAt(graphics, '<', leftArrowX, 120);
         this.fontRenderer.drawNumber(graphics, this.quantity, 162, 120);
         // The right arrow follows the number: a 10-pixel quantity places it at 162 + 10 + 2 =
         // 174.
         int rightArrowX = 162 + this.quantityWidth + 2;
         if(this.quantityChanged && !this.increaseDirection) {
            rightArrowX += 3;
            this.quantityChanged = false;
         }

         BitmapFont.drawGlyphAt(graphics, '>', rightArrowX, 120);
      }

      // The coin footer and soft keys are drawn last, so they cover the grid and the dialog.
      drawFooter(graphics);
      drawFooter(graphics, true, true);
   }

   /**
    * Draws only the quantity dialog, in the same way as the end of paintInventory, and also clears
    * quantityChanged after drawing the nudged arrow.
    */
   private final void paintPriceBar(Graphics graphics) {
      DialogScreen.drawFrame(graphics, 57, 104, 200, 33);
      graphics.setColor(4208452);
      char[] title = this.titleText3;
      if(this.viewMode == 8) {
         title = this.altTitleText;
      }

      this.fontRenderer.drawCenteredText(graphics, title, 160, 108);
      char[] label = this.priceLabel;
      if(this.viewMode == 8) {
         label = this.altPriceLabel;
      }

      this.fontRenderer.drawText(graphics, label, 82, 120);
      int leftArrowX = 152;
      if(this.quantityChanged && this.increaseDirection) {
         leftArrowX -= 3;
         this.quantityChanged = false;
      }

      BitmapFont.drawGlyphAt(graphics, '<', leftArrowX, 120);
      this.fontRenderer.drawNumber(graphics, this.quantity, 162, 120);
      int rightArrowX = 162 + this.quantityWidth + 2;
      if(this.quantityChanged && !this.increaseDirection) {
         rightArrowX += 3;
         this.quantityChanged = false;
      }

      BitmapFont.drawGlyphAt(graphics, '>', rightArrowX, 120);
   }

   private void handleInput(int key) {
      // With the cursor inactive the shop is in tab mode: -7 closes the shop and reports event 100
      // to menu if there is one, confirm or down enter the grid, and left or right switch
      // tabs.
      if(!this.redraw) {
         switch(key) {
         case -7:
            this.endingActive = false;
            this.fromPause = false;
            if(this.menu != null) {
               this.menu.onEvent(100, null);
            }
            return;
         case -6:
         case -5:
         case -2:
         case 56:
            this.redraw = true;
            return;
         case -4:
         case -3:
         case 52:
         case 54:
            if(this.viewMode == 7) {
               this.viewMode = 8;
            } else {
               this.viewMode = 7;
            }

            // Switching tabs resets the cursor to the first slot and clears the texts before
            // updateSelection runs for the new tab.
            this.colIndex = 0;
            this.lootCount = 0;
            this.detailText = null;
            this.lootText2 = null;
            this.selectCurrent();
            return;
         default:
            return;
         }
      }

      // Open scenes, then the quantity dialog, then the chat box take keys before the grid, in
      // that order.
      if(this.dialogBox.isBusy()) {
         this.dialogBox.handleKeyCode(key);
         return;
      }

      if(this.itemMenuActive) {
         switch(key) {
         case -7:
            this.itemMenuActive = false;
            return;
         case -6:
         case -5:
         case 53:
            this.itemMenuActive = false;
            // Confirming 0 only closes the dialog. A purchase costs quantity * price, so 3 items
            // at 50 cost 150 (an item that doesn't stack counts once), and it is refused with a
            // message when money is below that; a sale
            // goes on to prompt 5.
            if(this.quantity != 0) {
               if(this.viewMode == 7) {
                  ShopItem item = GameData.getItem(this.pendingItemId);
                  Player2 player = GameData.player;
                  int cost = this.givenCount(this.quantity) * item.getPrice();
                  if(cost > player.money) {
                     this.showNotEnoughMoney();
                     return;
                  }

                  // Money is taken and the items are added before the message is shown; then the
                  // selection is refreshed and the stage and the active missions are advanced.
                  player.money -= cost;
                  player.addItemCount(this.pendingItemId, this.quantity);
                  StringBuffer buffer;
                  (buffer = new StringBuffer()).append("Vật phẩm mua sắm thành công, tốn ");
                  buffer.append(cost);
                  buffer.append("Kim");
                  this.messageBox.showText(buffer.toString().toCharArray());
                  this.selectCurrent();
                  GameData.stage.nextStep();
                  MissionManager.getInstance().updateActive();
                  return;
               }

               this.messageBox.pageIndex = 5;
               this.messageBox.showChoice("Xác nhận bán đi?".toCharArray());
            }

            return;
         case -4:
         case 54:
            this.increaseDirection = false;
            if(this.viewMode == 8) {
               // Each step re-measures the number through updateItemOffset and nudges the matching
               // arrow; at the limit nothing changes.
               if(this.quantity < this.selectedSlot.value) {
                  ++this.quantity;
                  this.updateItemOffset();
                  this.quantityChanged = true;
               }

               return;
            }

            if(this.quantity < this.givenCount(1000)) {
               ++this.quantity;
               this.updateItemOffset();
               this.quantityChanged = true;
            }
            return;
         case -3:
         case 52:
            this.increaseDirection = true;
            // The quantity never goes below 0.
            if(this.quantity > 0) {
               --this.quantity;
               this.updateItemOffset();
               this.quantityChanged = true;
            }
            return;
         default:
            return;
         }
      }

      if(this.messageBox.isActive()) {
         this.messageBox.dispatchKey(key);
         return;
      }

      switch(key) {
      case -7:
         this.redraw = false;
         this.detailText = null;
         this.lootText2 = null;
         break;
      case -6:
      case -5:
      case 53:
         // On the sell tab a stack of more than one opens the dialog preset to the whole stack, a
         // single item goes straight to prompt 5, and an empty slot does nothing.
         if(this.viewMode == 8) {
            if(this.selectedSlot != null) {
               if(this.selectedSlot.value > 1) {
                  this.itemMenuActive = true;
                  this.quantity = this.selectedSlot.value;
                  this.updateItemOffset();
               } else {
                  this.messageBox.pageIndex = 5;
                  this.messageBox.showChoice("Xác nhận bán đi?".toCharArray());
               }
            }
         } else if(this.pendingItemId == 21 && SkillEffect.tickCount >= 3 || this.pendingItemId == 30 && SkillEffect.maxIndex >= 3) {
            this.messageBox.showString("Vật phẩm chỉ có thể mua 3 lần, bạn đã mua ba lượt, không thể mua nữa.");
         } else {
            // These items are bought one at a time after a confirmation.
            boolean singlePurchase = this.pendingItemId == 21 || this.pendingItemId == 30 || this.pendingItemId == 32 || this.pendingItemId == 33 || this.pendingItemId == 115 || this.pendingItemId == 125;
            if(singlePurchase) {
               StringBuffer buffer = new StringBuffer();
               ShopItem item = GameData.getItem(this.pendingItemId);
               buffer.append("Mua sắm");
               buffer.append(item.title);
               buffer.append("Cần ");
               buffer.append(item.getPrice());
               buffer.append(", xác nhận mua ");
               // Prompt 113 asks the player to confirm buying one of the item, showing its title
               // and price.
               this.messageBox.pageIndex = 113;
               this.messageBox.showChoice(buffer.toString().toCharArray());
            } else {
               // Every other item opens the quantity dialog starting at 1.
               this.itemMenuActive = true;
               this.quantity = 1;
               this.updateItemOffset();
            }
         }
         break;
      case -4:
      case 54: {
         // Moving right wraps to the next row after column 5; if updateSelection rejects the new
         // cell, the old position is restored and selected again.
         int oldCol = this.colIndex;
         int oldRow = this.lootCount;
         ++this.colIndex;
         if(this.colIndex >= 6) {
            this.colIndex = 0;
            ++this.lootCount;
         }

         if(!this.selectCurrent()) {
            this.colIndex = oldCol;
            this.lootCount = oldRow;
            this.selectCurrent();
         }
         break;
      }
      case -3:
      case 52:
         // Left from the first slot does nothing; from column 0 it wraps to column 5 of the row
         // above.
         if(this.lootCount != 0 || this.colIndex != 0) {
            --this.colIndex;
            if(this.colIndex < 0) {
               --this.lootCount;
               this.colIndex = 5;
            }

            this.selectCurrent();
         }
         break;
      case -2:
      case 56:
         // Down is undone when updateSelection rejects the row below.
         ++this.lootCount;
         if(!this.selectCurrent()) {
            --this.lootCount;
            this.selectCurrent();
         }
         break;
      case -1:
      case 50:
         // Up from row 0 leaves the grid, returning to tab mode and clearing the item texts.
         if(this.lootCount != 0) {
            --this.lootCount;
            this.selectCurrent();
            return;
         }

         this.redraw = false;
         this.detailText = null;
         this.lootText2 = null;
         break;
      default:
         break;
      }
   }


    /*
     * Runs a two-mode shop screen: store mode lists the item codes passed to open, and sell mode lists
     * the player's usable items. A cursor moves over a grid six columns wide. selectCurrent copies the
     * current cell's title, description and price into shared fields that the other methods read.
     * Confirming a cell either starts quantity entry, which handleKey2 handles while itemMenuActive
     * is set, or shows a messageBox choice tagged with a pageIndex. buyItem, sellItem and useItem then
     * change money and inventory and refresh the stage and missions. open must run before any
     * selection, because it sets the mode, itemCodes2 and the labels.
     */

    /**
     * Handles keys while itemMenuActive is set: 52 and 54 (the MIDP digit-4 and digit-6 codes),
     * along with their paired negative codes, step the count down or up.
     */
    private void handleKey2(int key) {
        switch (key) {
            case -3:
            case 52:
                increaseDirection = true;
                // The count may fall to 0, and the confirm branch then returns without buying or
                // selling.
                if (quantity > 0) {
                    quantity = quantity - 1;
                    updateItemOffset();
                    quantityChanged = true;
                }
                break;
            case -4:
            case 54:
                increaseDirection = false;
                // When selling, the upper bound is the stack size (value), so a stack of 7 allows
                // at most 7.
                if (viewMode == 8) {
                    if (quantity < selectedSlot.value) {
                        quantity = quantity + 1;
                        updateItemOffset();
                        quantityChanged = true;
                    }
                } else if (quantity < givenCount(1000)) {
                    quantity = quantity + 1;
                    updateItemOffset();
                    quantityChanged = true;
                }
                break;
            case -6:
            case -5:
            case 53:
                itemMenuActive = false;
                // With the chooser closed and the count at 0, the key only cancels.
                if (quantity == 0) {
                    return;
                }
                if (viewMode == 7) {
                    buyItem();
                    return;
                }
                // Page 5 tags the sell confirmation; sellItem then uses the chosen quantity.
                messageBox.pageIndex = 5;
                messageBox.showChoice("Xác nhận bán đi?".toCharArray());
                break;
            case -7:
                itemMenuActive = false;
                break;
        }
    }

    /**
     * How many of the pending item a purchase of the wanted count gives: an item that doesn't stack
     * is given once, and not while it is held (Player2.addItemCount).
     */
    private int givenCount(int wanted) {
        if (SkillEffect.isBuffType(GameData.getItem(pendingItemId).category)) {
            return wanted;
        }
        return GameData.player.getItem(pendingItemId) == null ? 1 : 0;
    }

    /**
     * Charges quantity times the unit price all at once, so 4 items at 25 cost 100 (an item that
     * doesn't stack counts once), and stops with the low-money prompt if the money would go negative.
     */
    private void buyItem() {
        ShopItem item = GameData.getItem(pendingItemId);
        Player2 player = GameData.player;
        int cost = givenCount(quantity) * item.getPrice();
        if (cost > player.money) {
            showNotEnoughMoney();
            return;
        }
        player.money -= cost;
        player.addItemCount(pendingItemId, quantity);
        StringBuffer sb = new StringBuffer();
        sb.append("Vật phẩm mua sắm thành công, tốn ");
        sb.append(cost);
        sb.append("Kim");
        messageBox.showText(sb.toString().toCharArray());
        // Reselects the current cell so the displayed details stay in step after the purchase.
        selectCurrent();
        
        GameData.stage.nextStep();
        
        MissionManager.getInstance().updateActive();
    
    }

    private void sellItem() {
        if (selectedSlot == null) {
            return;
        }
        Player2 player = GameData.player;
        // Single items ignore quantity. Stacks use the chosen count.
        int count = selectedSlot.value > 1 ? quantity : 1;
        // The refund is half the unit price, rounded down by the shift, times count: a price of
        // 101 with count 3 gives 50*3=150.
        int refund = (selectedSlot.template.getPrice() >> 1) * count;
        player.money += refund;
        StringBuffer sb = new StringBuffer();
        sb.append("Vật phẩm bán đi thành công, đạt được");
        sb.append(refund);
        sb.append("Kim");
        messageBox.showText(sb.toString().toCharArray());
        player.removeItem(selectedSlot.getTemplateId(), count);
        // Reloads the list after removal so that indexes match the player's current inventory.
        items = player.getUsableItems();
        player.findAutoItems();
        GameData.stage.nextStep();
        
        MissionManager.getInstance().updateActive();
        // If the sale emptied the current cell, the cursor steps back one cell and wraps to column
        // 5 of the previous row. At cell 0 it stays put.
        if (selectCurrent()) {
            return;
        }
        if (lootCount == 0 && colIndex == 0) {
            return;
        }
        colIndex--;
        if (colIndex < 0) {
            colIndex = 5;
            lootCount--;
        }
        selectCurrent();
    }

    /**
     * Sets the on-screen width of the quantity. It multiplies the count returned by
     * ImageUtil.countDigits for quantity by leftPad+2, so a result of 3 with leftPad 4 gives 18.
     */
    private void updateItemOffset() {
        quantityWidth = ImageUtil.countDigits(quantity) * (fontRenderer.leftPad + 2);
    }

    /**
     * Handles grid navigation and confirm while no quantity is being chosen. Every move goes
     * through selectCurrent, which reports whether the target cell exists.
     */
    private void handleCommand(int command)
    {
        switch(command)
        {
            case -4:
            case 54:
                // Keeps the old position so the cursor can be restored when a move to the right
                // passes the last item.
                int prevColIndex = colIndex;
                int prevLootCount = lootCount;
                colIndex++;
                if(colIndex>=ITEM_GRID_ROWS)
                {
                    colIndex=0;
                    lootCount++;
                }
                if(!selectCurrent())
                {
                    colIndex=prevColIndex;
                    lootCount=prevLootCount;
                    selectCurrent();
                }
                break;
            case -3:
            case 52:
                // Cell 0 is the lower limit. Below it, moving left does nothing.
                if(lootCount==0 && colIndex==0)
                    return;
                colIndex--;
                if(colIndex<0)
                {
                    lootCount--;
                    colIndex=ITEM_GRID_ROWS-1;
                }
                selectCurrent();
                break;
            case -2:
            case 56:
                // Moving down fails past the last row and is then undone, so the cursor never
                // points at a missing cell.
                lootCount++;
                if(!selectCurrent())
                {
                    lootCount--;
                    selectCurrent();
                }
            break;
            case -1:
            case 50:
                // Moving up from the top row leaves the detail view, clearing the same state as
                // the -7 key.
                if(lootCount==0)
                {
                    redraw=false;
                    detailText=null;
                    lootText2=null;
                }
                else
                {
                    lootCount--;
                    selectCurrent();
                }
                break;
            case -6:
            case -5:
            case 53:
                if(viewMode==MODE_SELL)
                {
                    if(selectedSlot==null)
                        return;
                    // Stacks open the quantity chooser starting at the full stack. Single items go
                    // straight to the page-5 confirmation.
                    if(selectedSlot.value>1)
                    {
                        itemMenuActive=true;
                        quantity=selectedSlot.value;
                        updateItemOffset();
                    }
                    else
                    {
                        messageBox.pageIndex=5;
                        messageBox.showChoice("Xác nhận bán đi?".toCharArray());
                    }
                }
                else
                {
                    // These two ids can be bought three times at most. useItem increments
                    // tickCount and maxIndex when they are used.
                    if( (pendingItemId==ITEM_WEAPON && SkillEffect.tickCount>=3) ||
                        (pendingItemId==ITEM_FARMLAND && SkillEffect.maxIndex>=3)
                      )
                    {
                        messageBox.showString("Vật phẩm chỉ có thể mua 3 lần, bạn đã mua ba lượt, không thể mua nữa.");
                        return;
                    }
                    boolean special=isSpecialItem();
                    // The six special ids get a one-item confirmation tagged page 113 at full unit
                    // price, while other ids open the quantity chooser starting at 1.
                    if(special)
                    {
                        StringBuffer sb=new StringBuffer();
                        ShopItem tp=GameData.getItem(pendingItemId);
                        sb.append("Mua sắm").append(tp.title).append("Cần ").append(tp.getPrice()).append(", xác nhận mua ");
                        messageBox.pageIndex=113;
                        messageBox.showChoice(sb.toString().toCharArray());
                    }
                    else
                    {
                        itemMenuActive=true;
                        quantity=1;
                        updateItemOffset();
                    }
                }
                break;
            case -7:
                redraw=false;
                detailText=null;
                lootText2=null;
                break;
        }
    }

    // Mua bán vật phẩm đặc biệt đánh xác nhận
    private boolean isSpecialItem()
    {
        if(pendingItemId==ITEM_WEAPON
        || pendingItemId==ITEM_FARMLAND
        || pendingItemId==ITEM_SPEED
        || pendingItemId==ITEM_DEFENSE
        || pendingItemId==ITEM_HP
        || pendingItemId==ITEM_EXPLOSIVE)
            return true;
        else
            return false;
    }

    /**
     * Buys and applies one special item at its unit price, using the shared SkillEffect with its
     * template set first. It returns true when the item was handled or money was short, and false
     * only for ids outside the six cases.
     */
    private boolean  useItem()
    {
        ShopItem template=GameData.getItem(pendingItemId);
        SkillEffect effect=SkillEffect.shared;
        effect.template=template;
        int price = template.getPrice();
        Player2 player=GameData.player;
        if(player.money<price)
        {
            showNotEnoughMoney();
            return true;
        }

        switch(template.type)
        {
            case ITEM_WEAPON:
                player.money-=price;
                effect.runOps();
                SkillEffect.tickCount++;
                // When the shop was reached from the pause screen, ShopScreen.openShop runs again
                // after the purchase.
                if(fromPause)
                    ShopScreen.openShop();
                // Stats are recalculated before hp is set to the new cap, so the refill uses the
                // new values.
                player.recalcStats();
                player.slot=player.extra;
                messageBox.showText("Thiên Cơ Thạch mua sắm đã sử dụng, max tính mạng +100 điểm".toCharArray());
                return true;
            
            case ITEM_FARMLAND:    // huyen hoa thach
                player.money-=price;
                effect.runOps();
                // The same order applies here: recalcStats first, then mp is filled to the new
                // maxMp.
                player.recalcStats();
                player.mp=player.maxMp;
                SkillEffect.maxIndex++;
                if(fromPause)
                     ShopScreen.openShop();
                messageBox.showText("Huyễn Hóa Thạch mua sắm đã sử dụng, nội lực +100 điểm".toCharArray());
                return true;
            
            case ITEM_SPEED:
                player.money-=price;
                effect.runOps();
                SkillEffect.seedCounter++;
                
                messageBox.showText("Năng lượng Linh Thạch mua sắm đã sử dụng, lực công kích +10 điểm".toCharArray());
                return true;
            
            case ITEM_DEFENSE:
                player.money-=price;
                effect.runOps();
                SkillEffect.roundIndex++;
                messageBox.showText("Thủ hộ Linh Thạch mua sắm đã sử dụng, phòng ngự +5 điểm".toCharArray());
                return true;
            
            case ITEM_HP:
                player.money-=price;
                SkillEffect.forceEffect=true;
                messageBox.showText("Đạt được Bán Giới Tạp".toCharArray());
                if(fromPause)
                    ShopScreen.openShop();
                return true;
            
            case ITEM_EXPLOSIVE:
                player.money-=price;
                SkillEffect.sceneId++;
                player.useConsumable(ITEM_EXPLOSIVE);
                messageBox.showText("Đạt được Bổ Khí Thạch, Bổ Khí Thạch bổ sung linh khí pháp bảo và nội lực".toCharArray());
                return true;
        }
        return false;
    }

    /**
     * Removes ITEM_HP from the store catalogue. If no such code is present, the array is left
     * untouched.
     */
    private void removeItemType()
    {
        boolean found=false;
        for(int i=0,len=itemCodes2.length;i<len;i++)
            if(itemCodes2[i]==ITEM_HP)
                found=true;
        if(found==false)
            return;
        short[] temp=new short[itemCodes2.length-1];
        int p=0;
        for(int i=0,len=itemCodes2.length;i<len;i++)
        {
            if(itemCodes2[i]!=ITEM_HP)
                temp[p++]=itemCodes2[i];
        }
        itemCodes2=temp;
        // If the cursor now points past the shorter list, it goes back to cell 0 before
        // reselecting.
        if(lootCount*ITEM_GRID_ROWS+colIndex>=itemCodes2.length)
        {
            lootCount=0;
            colIndex=0;
        }
        selectCurrent();
    }

    /**
     * Page 8 tags the low-money choice so the dialog's answer can be told apart from the sale and
     * special-item confirmations.
     */
    private void showNotEnoughMoney() {
        messageBox.pageIndex = 8;
        messageBox.showChoice(INSUFFICIENT_MONEY.toCharArray());
    }

    /**
     * Switches to store mode for the given codes, puts the cursor on cell 0 and filters the
     * catalogue. The sell list is also loaded from the player.
     */
    public final void open(short[] codes)
    {
        viewMode=MODE_STORE;
        endingActive=true;
        itemCodes2=codes;
        colIndex=0;
        lootCount=0;
        removeItemType();
        items=GameData.player.getUsableItems();
        // The labels are fetched from textBundle once. Later calls reuse them because titleText3
        // is no longer null.
        if(titleText3==null)
        {
            titleText3=textBundle.getText((short)77);
            altTitleText=textBundle.getText((short)78);
            priceLabel=textBundle.getText((short)79);
            altPriceLabel=textBundle.getText((short)80);
            totalLabel=textBundle.getText((short)32);
        }
        detailText=null;
        lootText2=null;
        selectCurrent();
    }

    /**
     * Loads the current cell into detailText, lootText2 and totalPrice and returns false when the
     * index is past the list. In store mode an empty cell also clears the texts.
     */
    private final boolean selectCurrent()
    {
        if(viewMode==MODE_STORE)
        {
            int index=lootCount*ITEM_GRID_ROWS+colIndex;
            if(index>=itemCodes2.length)
            {
                detailText=null;
                lootText2=null;
                return false;
            }
            else
            {
                ShopItem template=GameData.getItem(itemCodes2[index]);
                SkillEffect effect=SkillEffect.shared;
                effect.template=template;
                // Template 127 shows its stored description. Other templates build text through
                // the shared effect's describe.
                if(template.type==127)
                    detailText=template.description;
                else
                    detailText=effect.describe().toCharArray();
                lootText2=template.title;
                pendingItemId=template.type;
                totalPrice=template.getPrice();
            }
            return true;
        }
        else
        {
            int index=lootCount*ITEM_GRID_ROWS+colIndex;
            if(items==null || index>=items.length)
            {
                selectedSlot=null;
                detailText=null;
                lootText2=null;
                return false;
            }
            selectedSlot=items[index];
            lootText2=null;
            detailText=selectedSlot.describe().toCharArray();
            lootText2=selectedSlot.template.title;
            // Sell mode shows the resale price, which is half the template price, matching
            // sellItem's refund per unit.
            totalPrice=selectedSlot.template.getPrice()>>1;
            return true;
        }
    }

    /**
     * Same steps as the store branch of selectCurrent, whatever viewMode is.
     */
    private final boolean selectFromItems()
    {
        int index=lootCount*ITEM_GRID_ROWS+colIndex;
        if(index>=itemCodes2.length)
        {
            detailText=null;
            lootText2=null;
            return false;
        }
        else
        {
            ShopItem template=GameData.getItem(itemCodes2[index]);
            SkillEffect effect=SkillEffect.shared;
            effect.template=template;
            if(template.type==127)
                detailText=template.description;
            else
                detailText=effect.describe().toCharArray();
            lootText2=template.title;
            pendingItemId=template.type;
            totalPrice=template.getPrice();
        }
        return true;
    }

    /**
     * Same steps as the sell branch of selectCurrent, including the null check on items.
     */
    private final boolean selectFromOffers()
    {
        int index=lootCount*ITEM_GRID_ROWS+colIndex;
        if(items==null || index>=items.length)
            return false;

        selectedSlot=items[index];
        lootText2=null;
        detailText=selectedSlot.describe().toCharArray();
        lootText2=selectedSlot.template.title;
        totalPrice=selectedSlot.template.getPrice()>>1;
        return true;
    }


    /*
     * Draws a skill and quest screen and a guided tutorial for learning skills. paintSkills has two
     * modes. In detail mode it shows activeStop's text and decodes its packed goal words into a list,
     * with an optional item popup. Otherwise it shows two scrollable lists that loadSkillLists fills
     * from MissionManager, with cursor state choosing the highlighted row or header. drawLearnPopup plays
     * a one-shot animation and then applies a learned skill level. paintTutorial draws the skill
     * layout and, once exitRequested is set, steps through overlay pages driven by learnStep,
     * pageIndex and tickCount.
     */
    /*
     * The paint methods share cursor state here. inColumn and bottomListActive say which list owns the
     * cursor, and columnIndex picks a header when neither does. Every highlight and cursor image is
     * drawn only while redraw is true.
     */

  private final void paintSkills(Graphics g) {
		if (detailMode) {
			
			g.setColor(0x998E4C);
			g.drawRect(6, 40, 184, 170);
			int c = 0xEC9A1C;
			char[] title = listTitle;
			// A repeatable entry switches both the header colour and the title to the
			// selectedTitle pair. The same colour is reused for the effects heading.
			if (activeStop.repeatable) {
				c = 0xE55D2B;
				title = selectedTitle;
			}
			g.setColor(c);
			fontRenderer.drawText(g, title, 14, 43);
			g.setColor(0xF2E8C4);

			fontRenderer.drawText(g, activeStop.title, 46, 44);
			g.setColor(0x87C5C0);

			fontRenderer.drawText(g, rowLabel, 14, 62);
			g.setColor(0xF2E8C4);
			// The returned value is added to 77 to give render its y, so render's block starts
			// below the wrapped description.
			int h = fontRenderer.drawWrapped(g, activeStop.description, 14, 77, 176);
			activeStop.render(g, 14, h + 77, 176);
			g.setColor(0x998E4C);
			int sy = 52;
			int y = sy;
			g.drawRect(195, 52, 120, 158);

			g.setColor(c);

			fontRenderer.drawText(g, effectsTitle, 203, 40);
			g.setColor(0xF1E9C4);
			int[] goals = activeStop.goals;
			hasCheckpoint = false;
			// Each goal takes one text row, and y advances by the row height for every kind,
			// including kinds the switch ignores.
			for (int k = 0, kn = goals.length; k < kn; k++) {
				StringBuffer sb = new StringBuffer();
				// goal word: kind in the top byte, value in the low bits
				switch (goals[k] >>> 24) {
					case 2: {
						hasCheckpoint = true;
						// Worked example: word 0x02050003 gives kind 2 from the top byte, item id
						// 5 from bits 16 to 23, and amount 3 from the low byte. Bits 8 to 15 are
						// not read.
						short id = (short) (goals[k] >> 16 & 0xff);
						int amt = goals[k] & 0xff;
						ShopItem itemWeapon = GameData.getItem(id);
						effectName = itemWeapon.title;
						// Category 1 shows bagPrefix followed by element 0 of computeStats(1).
						// Category 2 shows buttonLabelB followed by element 1. Every other
						// category shows the item's own description.
						if (itemWeapon.category == 1 || itemWeapon.category == 2) {
							StringBuffer sn = new StringBuffer();
							if (itemWeapon.category == 1) {
								sn.append(bagPrefix);

								sn.append(new SkillEffect(itemWeapon).computeStats(1)[0]);
							} else {
								sn.append(buttonLabelB);
								sn.append(new SkillEffect(itemWeapon).computeStats(1)[1]);
							}
							bodyText = sn.toString().toCharArray();

						} else {
							bodyText = itemWeapon.description;
						}
						g.drawImage(this.bootsImage, 203, y + 6, 0);
						StringBuffer bb = new StringBuffer();
						bb.append(itemWeapon.title).append(" X").append(amt);
						itemWeapon.drawIcon(g, 203 + 8, y + 12);
						fontRenderer.drawText(g, bb.toString().toCharArray(), 203 + 8 + bootsImage.getWidth(), y + 14);
						break;
					}
					case 0:
						// Kinds 0 and 1 read the low 16 bits. For 0x0000000C this gives levelLabel
						// followed by ":12". Kind 1 appends its value with no colon.
						sb.append(levelLabel).append(':').append(goals[k] & 0xffff);
						fontRenderer.drawText(g, sb.toString().toCharArray(), 203, y + 6);
						break;
					case 1:
						sb.append(rankLabel).append(goals[k] & 0xffff);
						fontRenderer.drawText(g, sb.toString().toCharArray(), 203, y + 6);
						break;
				}
				y += BitmapFont.getRowHeight();
			}
			if (hasCheckpoint && !popupOpen) {

				drawCaptions(g, helpText, footerText);
			} else {

				drawFooter(g, false, true);
			}
			// Popup height is the wrapped body height plus one row plus 12. For example, 30 + 15 +
			// 12 gives 57. The title is centred at x 160, the middle of the 230-wide box starting
			// at 45. The frame is drawn last so its border lies over the filled background.
			if (popupOpen) {
        int ypopp = 115;
        int h2 = fontRenderer.measureHeight(bodyText, 220);
        int height = h2 + BitmapFont.getRowHeight() + 10  + 2;
        int xpopp = 45;
        g.setColor(0);
				g.fillRect(xpopp, ypopp, 230, height);
       
        StringBuffer buffer = new StringBuffer();
				buffer.append(effectName);
				g.setColor(0x858583);

        fontRenderer.drawAligned(g,buffer.toString(),160,ypopp+5,Graphics.HCENTER | Graphics.TOP);
				
        fontRenderer.drawWrapped(g,bodyText,xpopp+5,136,220);
				drawFramedBox(g, xpopp,ypopp, 230, height);

			}
		} else {
			// The clip keeps rows from spilling past the 88-pixel box. Rows are 22 pixels apart,
			// so about four fit.
			drawFramedBox(g, 26, 50, 240, 88);
			g.setClip(26, 50, 240, 88);
			int y = 50;
			for (int i = firstIdx, n = columnItems.length; i < n; i++) {
				Task task = columnItems[i];
				if (redraw && inColumn && i == currentStop) {
					g.setColor(0xffffff);
					g.drawRect( 35, y + 4 - 3, 200, 18);
					g.drawImage(cursorImage, 210 + 3, y + 22 - 4 - 2, 0);
				}

				g.setColor(0xF2E8C4);
				// An entry that is neither showing, unlocked nor built shows emptyText in red
				// instead of its title. An unlocked entry that is not showing is orange, a showing
				// entry is green, and the default colour is cream.
				if (!task.showing && !task.isUnlocked() && !task.built) {
					g.setColor(0x9C1C1F);
					fontRenderer.drawText(g, emptyText, 36, y + 4 + 1);
				} else {
					if (!task.showing && task.isUnlocked())
						g.setColor(0xCE8646);
					if (task.showing)
						g.setColor(0x60D451);
					fontRenderer.drawText(g, task.title, 36, y + 4 + 1);
				}
				// The status assignments run in order and the last match wins, so built overrides
				// everything. For example, showing, not unlocked and built ends as gameTitle.
				char[] s = levelText;
				if (!task.showing && !task.isUnlocked())
					s = lockedText;
				if (task.showing && !task.isUnlocked())
					s = disabledText;
				if (task.built)
					s = gameTitle;
				// Right-aligns the status so it ends at x 235, which is 257 minus 22.
				int sNextX = 257 - fontRenderer.measureWidth(s) - 22;
				fontRenderer.drawText(g, s, sNextX, y + 4 + 1);
				y += 22;
			}

			// The full 320 by 240 clip is restored before the scroll bar and the second box, which
			// would otherwise be cut off.
			g.setClip(0, 0, 320, 240);
			drawScrollBar(g, 253, 56, 78, currentStop, columnItems.length);

			drawFramedBox(g, 26, 155, 240, 66);
			// bagSlots may be null. The lower frame is drawn anyway, and only its rows and scroll
			// bar are skipped.
			if (bagSlots != null) {

				g.setClip(26, 155, 240, 66);
				int y1 = 155;
				for (int i = bottomScroll, n = bagSlots.length; i < n; i++) {
					Task m = bagSlots[i];
					if (redraw && bottomListActive && i == cursorRow) {
						g.setColor(0xffffff);

						g.drawRect(35, y1 + 4 - 3, 200, 18);
						g.drawImage(cursorImage, 210 + 3, y1 + 22 - 4 - 2, 0);
					}
					g.setColor(0xF2E8C4);
					if (!m.showing && !m.isUnlocked() && !m.built) {
						g.setColor(0x9C1C1F);
						fontRenderer.drawText(g, emptyText, 36, y1 + 4 + 1);
					} else {
						if (!m.showing && m.isUnlocked())
							g.setColor(0xCE8646);
						if (m.showing)
							g.setColor(0x60D451);
						fontRenderer.drawText(g, m.title, 36, y1 + 4 + 1);
					}
					// The lower list uses its own precedence: any locked entry gets disabledText,
					// a locked entry that is also not showing gets lockedText, and built still
					// overrides both.
					char[] lv = this.levelText;
					if (!m.isUnlocked()) {
						lv = disabledText;
					}
					if (!m.showing && !m.isUnlocked()) {
						lv = lockedText;
					}
					if (m.built)
						lv = gameTitle;

					fontRenderer.drawText(g, lv, 257 - fontRenderer.measureWidth(lv) - 22, y1 + 4 + 1);

					y1 += 22;
				}
				g.setClip(0, 0, 320, 240);
				drawScrollBar(g, 253, 160, 56, cursorRow, bagSlots.length);
			}
			g.setColor(0xE55D2B);

			fontRenderer.drawText(g, selectedTitle, 30, 36);
			g.setColor(0xEC9A1C);

			fontRenderer.drawText(g, listTitle, 30, 140);
			// With neither list active, the cursor sits beside a header: columnIndex 0 marks the
			// upper title and 1 marks the lower one.
			if (!inColumn && !bottomListActive) {
        if (redraw) {
          if (this.columnIndex == 0)
					  g.drawImage(cursorImage, 60, 36, 0);
          if (this.columnIndex == 1)
					  g.drawImage(cursorImage, 60, 140, 0);
				}
			}
			drawCaptions(g, helpText, footerText);
		}
	}

  /**
   * Draws the same panels, goal decoding and footer choice as the detail mode of paintSkills, but
   * never the popup. It also updates hasCheckpoint, effectName and bodyText the same way.
   */
  private final void paintSkillDetail(Graphics g) {
    
		g.setColor(0x998E4C);
		g.drawRect(6, 40, 184, 170);
		int c = 0xEC9A1C;
		char[] title = listTitle;
		if (activeStop.repeatable) {
			c = 0xE55D2B;
			title = selectedTitle;
		}
		g.setColor(c);
		fontRenderer.drawText(g, title, 14, 43);
		g.setColor(0xF2E8C4);

		fontRenderer.drawText(g, activeStop.title, 46, 44);
		g.setColor(0x87C5C0);

		fontRenderer.drawText(g, rowLabel, 14, 62);
		g.setColor(0xF2E8C4);
		int h = fontRenderer.drawWrapped(g, activeStop.description, 14, 77, 176);
		activeStop.render(g, 14, h + 77, 176);
		g.setColor(0x998E4C);
		int sy = 52;
		int y = sy;
		g.drawRect(195, 52, 120, 158);

		g.setColor(c);

		fontRenderer.drawText(g, effectsTitle, 203, 40);
		g.setColor(0xF1E9C4);
		int[] goals = activeStop.goals;
		hasCheckpoint = false;
		for (int k = 0, kn = goals.length; k < kn; k++) {
			StringBuffer sb = new StringBuffer();
			switch (goals[k] >>> 24) {
				case 2: {
					hasCheckpoint = true;
					short id = (short) (goals[k] >> 16 & 0xff);
					int amt = goals[k] & 0xff;
					ShopItem itemWeapon = GameData.getItem(id);
					effectName = itemWeapon.title;
					if (itemWeapon.category == 1 || itemWeapon.category == 2) {
						StringBuffer sn = new StringBuffer();
						if (itemWeapon.category == 1) {
							sn.append(bagPrefix);

							sn.append(new SkillEffect(itemWeapon).computeStats(1)[0]);
						} else {
							sn.append(buttonLabelB);
							sn.append(new SkillEffect(itemWeapon).computeStats(1)[1]);
						}
						bodyText = sn.toString().toCharArray();

					} else {
						bodyText = itemWeapon.description;
					}
					g.drawImage(this.bootsImage, 203, y + 6, 0);
					StringBuffer bb = new StringBuffer();
					bb.append(itemWeapon.title).append(" X").append(amt);
					itemWeapon.drawIcon(g, 203 + 8, y + 12);
					fontRenderer.drawText(g, bb.toString().toCharArray(), 203 + 8 + bootsImage.getWidth(), y + 14);
					break;
				}
				case 0:
					sb.append(levelLabel).append(':').append(goals[k] & 0xffff);
					fontRenderer.drawText(g, sb.toString().toCharArray(), 203, y + 6);
					break;
				case 1:
					sb.append(rankLabel).append(goals[k] & 0xffff);
					fontRenderer.drawText(g, sb.toString().toCharArray(), 203, y + 6);
					break;
			}
			y += BitmapFont.getRowHeight();
		}

		if (hasCheckpoint && !popupOpen) {

			drawCaptions(g, helpText, footerText);
		} else {

			drawFooter(g, false, true);
		}
	}

  /**
   * The upper list starts at its first showing entry. If none is showing, firstIdx and currentStop
   * stay 0. The call also resets the lower cursor and leaves detail mode, and with inColumn false
   * the cursor returns to the headers.
   */
  private final void loadSkillLists() {
		columnItems = MissionManager.getInstance().getActive();
		this.currentStop = 0;
		this.firstIdx = 0;
		for (int i = 0, n = columnItems.length; i < n; i++) {
			if (columnItems[i].showing) {
				firstIdx = i;
				currentStop = i;
				break;
			}
		}

		bagSlots = MissionManager.getInstance().getSortedMissions();
		bottomScroll = 0;
		cursorRow = 0;
		detailMode = false;
		inColumn = false;
	}

  /**
   * Does nothing unless isLoaded is set. Each call draws one frame and advances the sprite. When
   * the animation ends, isLoaded is cleared so the effect below runs once: the skill level rises,
   * the item text refreshes with the new level, a message names the skill, and one point is spent
   * from turnCount.
   */
  private void drawLearnPopup(Graphics g, int xOff,int yOff) {
    if (!isLoaded)
      return;
    fallbackSprite.posX = xOff;
    fallbackSprite.posY = yOff;
    fallbackSprite.draw(g, 0, 0);
    fallbackSprite.stepPhase();
    if (fallbackSprite.isDone()) {
      fallbackSprite.update();
      isLoaded = false;
      GameData.player.skillLevels[currentSkillId()]++;
      this.refreshItemText();
      StringBuffer bu = new StringBuffer("Tập được kỹ năng:");
      bu.append(Player2.skillNames[currentSkillId()]);
      messageBox.showText(bu.toString().toCharArray());
      GameData.player.turnCount--;
    }
  }

  private final void paintTutorial(Graphics g) {
		drawFramedBox(g, 10, 50, 184, 149); 
    // The same corner image is drawn at both top corners of the left box, each with a different
    // transform argument. The hammer is drawn plainly ending at x 102 and again transformed
    // starting at x 102.
    ImageUtil.drawImageRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 5, 5+4, 49, 0);
		ImageUtil.drawImageRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 3, 194-cornerImage.getWidth()+2, 49, 0);
		g.drawImage(hammerImage, 105-3-hammerImage.getWidth(), 40, 0);
		ImageUtil.drawImageRegion(g, hammerImage, 0, 0, hammerImage.getWidth(), hammerImage.getHeight(), 2, 105-3, 40, 0);

		drawFramedBox(g, 210, 50, 100, 150);
    g.setColor(0xFEF6E1);
    
    
		g.drawImage(this.arrowLeft, 47, 86, 0);

		g.drawImage(this.arrowRight, 73, 129, 0);

		g.drawImage(this.arrowDown, 21, 129, 0);

		g.drawImage(this.arrowUp, 47, 117, 0);
		// learnTab picks which arrow the effect marks: 0 is the arrowLeft position (47,86), 1 is
		// arrowDown (21,129) and 2 is arrowRight (73,129). Any other value leaves both coordinates
		// at 0.
		if (redraw) {
			int x1 = 0;
			int y1 = 0;
			switch (learnTab) {
				case 0:
					x1 = 47;
					y1 = 86;
					break;
				case 1:
					x1 = 21;
					y1 = 129;
					break;
				case 2:
					x1 = 73;
					y1 = 129;
					break;
			}
			if (animating2) {
				effectAnim.draw(g, -x1 - 17, -y1 - 14);
				effectAnim.stepPhase();

				if (effectAnim.isDone()) {
					effectAnim.update();
				}
			}
		}
		g.setColor(0x393E44);    

		g.drawLine(110, 57, 110, 198);

		drawSlots(g);
		// The first footer flag is false only while redraw is on and animating2 is off.
		if (redraw)
			if (animating2) {
				drawFooter(g, true, true);

			} else

				drawFooter(g, false, true);
		else 
				drawFooter(g, true, true);

		// Anchor 33 is HCENTER plus BOTTOM in MIDP Graphics, so the points line is centred on x 60
		// and sits above y 198.
		BitmapFont.getInstance().drawAligned(g, new StringBuffer("Điểm Kỹ năng: ").append(GameData.player.turnCount).toString(), 60, 198, 33);
		// The tutorial overlay is drawn only while exitRequested is set.
		if (!this.exitRequested) {
			return;
		}

		// tickCount rises once per overlay paint. Even ticks draw the outer highlight rectangle,
		// which makes it blink, and the count also times step 0.
		this.tickCount++;
		String s = null;
		int x2 = 126;
		int y2 = 176;
		switch (this.learnStep) {
			case 0: {
				pageIndex++;
				s = "Kỹ năng chia làm 3 loại, theo thứ tự là: Thể kỹ, Pháp bảo và Thần khí";

				int fh = fontRenderer.measureHeight(s.toCharArray(), 154 - 4);
				// The first two paints of a page draw an opening box. Its inset is fh divided by 2
				// to the power pageIndex. With fh 40, page 1 gives top 200 and height 0, and page
				// 2 gives top 190 and height 20. From page 3 the full text box is shown.
				if (pageIndex < 3) {
					g.setColor(0x000000);
					g.fillRect(130, 180 + fh / (1 << pageIndex), 150, fh - fh / (1 << pageIndex) * 2);
					g.setColor(0xFFF9B4);
					g.drawRect(130, 180 + fh / (1 << pageIndex), 150, fh - fh / (1 << pageIndex) * 2);

					return;
				}
				g.setColor(0xff0000);
				g.drawRect(10, 72, 107, 100);
				if ((this.tickCount & 1) == 0) g.drawRect(9, 71, 109, 102);
				g.setColor(0x000000);
				g.fillRect(x2, y2, 154, fh + 4);
				g.setColor(0xffffff);

				fontRenderer.drawWrapped(g, s.toCharArray(),  126 + 4, 176 + 4, 154 - 4);
				g.drawRect(x2, y2, 154, fh + 4);

				// Every 16 ticks learnTab cycles through 0, 1 and 2, and refreshTab runs for the
				// new row.
				if (this.tickCount > 0 && (this.tickCount & 15) == 0) {
					this.learnTab++;
					if (this.learnTab >= 3) this.learnTab = 0;
					this.refreshTab();
				}
				// After tick 50 the step advances. learnTab and pageIndex are reset, so the next
				// page replays its opening box. tickCount is not reset.
				if (tickCount > 50) {
					learnTab = 0;
					learnStep++;
					pageIndex = 0;
				}
				break;
			}
			case 1: {
				x2 = 126;
				y2 = 176;
				s = "Chọn đến 1 kỹ năng khác, nhấn nút Xác định, có thể vào giao diện Kỹ năng để học Kỹ năng";
				int fh = fontRenderer.measureHeight(s.toCharArray(), 154 - 4);
				pageIndex++;
				// The red colour set here is replaced during the opening frames. It applies only
				// to the highlight frame drawn from page 3 on.
				g.setColor(0xff0000);
				if (pageIndex < 3) {
					g.setColor(0x000000);
					g.fillRect(130, 180 + fh / (1 << pageIndex), 150, fh - fh / (1 << pageIndex) * 2);
					g.setColor(0xFFF9B4);
					g.drawRect(130, 180 + fh / (1 << pageIndex), 150, fh - fh / (1 << pageIndex) * 2);

					return;
				}
				g.drawRect(40, 74, 46, 50);
				if ((this.tickCount & 1) == 0) g.drawRect(39, 73, 48, 52);
				g.setColor(0x000000);
				g.fillRect(x2, y2, 154, fh + 4);
				g.setColor(0xffffff);

				fontRenderer.drawWrapped(g, s.toCharArray(),  126 + 4, 176 + 4, 154 - 4);
				g.drawRect(x2, y2, 154, fh + 4);
				break;
			}
			case 2: {
				pageIndex++;
				x2 = 126;
				g.setColor(0xff0000);
				s = "Chọn đến 1 kỹ năng, nhấn nút Xác định để tập Kỹ năng";
				int fh = fontRenderer.measureHeight(s.toCharArray(), 154 - 4);
				if (pageIndex < 3) {
					g.setColor(0x000000);
					g.fillRect(130, 50 + 80 + fh / (1 << pageIndex), 150, fh - fh / (1 << pageIndex) * 2);
					g.setColor(0xFFF9B4);
					g.drawRect(130, 50 + 80 + fh / (1 << pageIndex), 150, fh - fh / (1 << pageIndex) * 2);

					return;
				}
				// The frame sits at (116,71), which is x2 minus 10 and y2 minus 105, and is 30
				// pixels square. This step anchors its text box higher, at y 126.
				g.drawRect(x2 - 10, y2 - 105, 30, 30);
				if ((this.tickCount & 1) == 0) g.drawRect(x2 - 10 - 1, y2 - 105 - 1, 30 + 2, 30 + 2);
				g.setColor(0x000000);
				g.fillRect(x2, 50 + 76, 154, fh + 4);
				g.setColor(0xffffff);
				fontRenderer.drawWrapped(g, s.toCharArray(),  126 + 4, 50 + 80, 154 - 4);
				g.drawRect(x2, 50 + 76, 154, fh + 4);
				break;
			}

			// Advances only after the message box has closed and drawLearnPopup has finished its
			// animation, which is when isLoaded is false.
			case 3:
				if (!messageBox.isActive()) {
					if (!isLoaded) {

						learnStep++;
						pageIndex = 0;

					}
				}
				break;
			// Uses the same opening box as earlier pages, but starts it at y 130 and draws its
			// text in the raised position used by step 2.
			case 4: {
				pageIndex++;
				s = "Một số Kỹ năng mở ra theo trình tự của kịch bản. Học kỹ năng có hiệu quả rất lớn khi chiến đấu. Cần chú ý học tập!";
				int fh = fontRenderer.measureHeight(s.toCharArray(), 154 - 4);
				if (pageIndex < 3) {
					g.setColor(0x000000);
					g.fillRect(130, 130 + fh / (1 << pageIndex), 150, fh - fh / (1 << pageIndex) * 2);
					g.setColor(0xFFF9B4);
					g.drawRect(130, 130 + fh / (1 << pageIndex), 150, fh - fh / (1 << pageIndex) * 2);

					return;
				}
				g.setColor(0x000000);
				g.fillRect(x2, 50 + 76, 154, fh + 4);
				g.setColor(0xffffff);
				fontRenderer.drawWrapped(g, s.toCharArray(),  126 + 4, 50 + 80, 154 - 4);
				g.drawRect(x2, 50 + 76, 154, fh + 4);
				break;
			}
		}
	}


    // ---- from GameScreen.2.java ----
/*
 * Drains a fixed queue of packed key events and gives each key to the first modal flow whose flag
 * is set: game over, text clearing, paged scrolling text, fade, map guide, quest, equip and
 * upgrade tutorials, other tutorials, shop, then the help views. A key is passed to the Controller
 * only if no flow consumes it. The tutorial flows take over the DialogScreen by setting its listener
 * to null or to another value, and hand it back to this screen when they finish. The class also
 * keeps a per-profile counter table that is written and read in a fixed binary layout ending in a
 * checksum, and sets up the timers and buffers for screen transitions.
 */

	/**
	 * Handles every pending event in one pass, in the order queued. It is synchronized on this
	 * object, so no other synchronized method of this object runs while the queue is drained. Each
	 * modal branch ends with continue, so the order of the checks below decides which flow owns a
	 * key.
	 */
	private synchronized void processKeyQueue() {
		for (int head = 0; head != eventQueueHead; head++) {
			// Indices that reach the end of the 100-entry array wrap to 0.
			if (head >= actionQueue.length) head = 0;
			// Example: a packed value of (-7 << 16) gives ch = -7 and obj = 0.
			int ch  = actionQueue[head] >> 16; // hi bits = key code
			int obj = actionQueue[head] & 0xffff; // lo bits = event code
			// Only event code 0 goes through the key routing; any other code is handed to
			// dispatchKey2 with the key.
			if (obj == 0) {
				if (gameOver && active) {
					if (ch == -7) GameData.setValue("GAMEOVER", 1);
					continue;

				} else if (clearingText) {
					if (ch == -7) {
						clearingText = false;
						menu.resume();
					}
					continue;

				} else if (fadingOut) {
					switch (ch) {
					case -5:
					case 53:
						// Reveals fadeText one '$'-separated page per press. Example for "ab$cd":
						// the first press sets scrollLen to 2, the second skips the '$' to
						// scrollPos 3, the third sets scrollLen to 1, and the fourth hits the last
						// index and starts the reverse fade at alpha 255.
						if (!fadeReversing) {
							int breakIdx = scrollPos + scrollLen;
							// This is checked before indexing, so the final character ends the
							// text even if it is not '$'.
							if (breakIdx == fadeText.length - 1) {
								fadeReversing = true;
								fadeAlpha     = 255;
								break;
							}
							if (fadeText[breakIdx] != '$') {
								// Search forward for next '$' or end of text
								char[] buf = fadeText;
								int    len = buf.length;
								for (int x = breakIdx; x < len; x++) {
									if (buf[x] == '$' || x == len - 1) {
										scrollLen = x - scrollPos;
										break;
									}
								}
							} else {
								// Already on a '$' boundary — skip it, reset length
								scrollPos += scrollLen + 1;
								scrollLen  = 0;
								// Skipping a trailing '$' can move the position past the end,
								// which also ends the text.
								if (scrollPos >= fadeText.length) {
									fadeReversing = true;
									fadeAlpha     = 255;
								}
							}
						}
					}
					continue;

				} else if (fading) {
					if (ch == -5 || ch == 53) {
						// Confirm is ignored until the fade counter has passed bannerHeight. The
						// frame and buffer are then dropped before the menu script continues.
						if (backgroundColor > bannerHeight) {
							fading    = false;
							fadeFrame  = null;
							fadeBuffer = null;
							menu.closeImage();
							menu.run();
						}
					}
					continue;
				}

				if (dialogOpen) {
					// Held keys are cleared, but the current key still reaches input.press at the
					// end of this branch.
					input.clearAll();
				} else {
					if (guideActive) {
						if (ch == -5 || ch == 53) {
							// Three-step map guide. Step 0 focuses activeStop on
							// columnItems[currentStop], step 1 opens view 5 and runs its action,
							// and step 2 returns the message box to this screen and notifies the
							// menu once before dropping it.
							switch (mapStep) {
							case 0:
								messageBox.close();
								activeStop = columnItems[currentStop];
								detailMode = true;
								messageBox.showString("Tr\u00ean b\u1ea3n \u0111\u1ed3 c\u00f3 th\u1ec3 hi\u1ec7n v\u1ecb tr\u00ed c\u1ee7a nhi\u1ec7m v\u1ee5 k\u1ebf ti\u1ebfp");
								mapStep = 1;
								break;
							case 1:
								messageBox.close();
								viewMode = 5;
								resetPage();
								handleAction();
								messageBox.showString("D\u00f9ng c\u00e1c n\u00fat m\u0169i t\u00ean \u0111\u1ec3 di chuy\u1ec3n xem to\u00e0n b\u1ed9 B\u1ea3n \u0111\u1ed3. Tr\u00ean b\u1ea3n \u0111\u1ed3, h\u00ecnh \u0110\u1ea7u ng\u01b0\u1eddi l\u00e0 v\u1ecb tr\u00ed hi\u1ec7n t\u1ea1i c\u1ee7a b\u1ea1n. H\u00ecnh d\u1ea5u ! l\u00e0 v\u1ecb tr\u00ed th\u1ef1c hi\u1ec7n nhi\u1ec7m v\u1ee5 ti\u1ebfp theo");
								mapStep = 2;
								break;
							case 2:
								messageBox.close();
								guideActive = false;
								messageBox.listener = this;
								if (menu != null) {
									menu.onEvent(0, null);
									menu = null;
								}
							}
						}
						continue;
					}

					// A single confirm key ends the quest note and restores the message box
					// listener and scroll.
					if (questActive) {
						if (ch != -5 && ch != 53) continue;
						messageBox.close();
						showHelp    = false;
						isEnabled   = true;
						questActive = false;
						messageBox.listener = this;
						messageBox.scrollY  = 0;
						continue;
					}

					if (equipping) {
						if (ch != -5 && ch != 53) continue;
						messageBox.close();
						equipping     = false;
						battleStarted = true;
						showHelp      = false;
						messageBox.listener = this;
						messageBox.scrollY  = 0;
						continue;
					}

					if (equipMode) {
						if (ch != -5 && ch != 53) continue;
						handleEquipStep(ch);
						continue;
					}

					// Upgrade tutorial driven by dialogStep. No case handles 6, so at step 6 every
					// key is consumed with no effect. Step 7 runs on any key.
					if (dialogActive) {
						switch (dialogStep) {
						case 0:
							if (ch == -5 || ch == 53) {
								messageBox.close();
								messageBox.showText(introText);
								dialogStep = 1;
							}
							break;

						case 1:
							if (ch == -5 || ch == 53) {
								messageBox.close();
								dialogStep = 2;
							}
							break;

						case 2:
							// At this step -7 is swallowed. A confirm key first closes any open
							// message. Codes -1 and 50 are ignored unless confirming or
							// inBottomRow is set.
							if (ch == -7) {
								break;
							}
							if ((ch == -5 || ch == 53 || ch == -6)
									&& messageBox.isActive()) {
								messageBox.close();
								break;
							}
							if (!confirming && !inBottomRow && (ch == -1 || ch == 50)) {
								break;
							}
							handleUpgradeKey(ch);
							if ((ch == -5 || ch == 53 || ch == -6) && selectedItem != null) {
								// The twelve segment lengths sum to 94. Each length is paired with
								// the colour at the same index, and the colours alternate between
								// two values.
								int[] confirmLineLengths = {
									11,
									4,
									5,
									4,
									3,
									4,
									27,
									6,
									7,
									7,
									9,
									7 };
								int[] confirmLineColors = {
									16777215,
									16711680,
									16777215,
									16711680,
									16777215,
									16711680,
									16777215,
									16711680,
									16777215,
									16711680,
									16777215,
									16711680 };
								messageBox.showTextLines(introText4, confirmLineLengths, confirmLineColors);
								dialogStep = 3;
							}
							break;

						case 3:
							if (ch == -5 || ch == 53) {
								messageBox.showText(confirmText3);
								dialogStep = 4;
							}
							break;

						case 4:
							if (ch == -5 || ch == 53) {
								messageBox.close();
								dialogStep = 5;
							}
							break;

						case 5:
							if (ch == -7) {
								break;
							}
							if ((ch == -5 || ch == 53) && messageBox.isActive()) {
								messageBox.close();
							} else {
								// A confirm key here moves the tutorial to step 6 only once
								// handleUpgradeKey has left a battleTarget.
								handleUpgradeKey(ch);
								if (ch == -5 || ch == 53) {
									if (battleTarget != null) {
										dialogStep = 6;
									}
								}
							}
							break;

						case 7:
							messageBox.close();
							// Three segments of 17, 6 and 8 characters, 31 in all, with the middle
							// one in the second colour.
							int[] trainingLineLengths = {
									17,
									6,
									8 };
							int[] trainingLineColors = {
									16777215,
									16711680,
									16777215 };
							messageBox.showTextLines(introText3, trainingLineLengths, trainingLineColors);
							dialogStep = 8;
							break;

						case 8:
							if (ch == -5 || ch == 53) {
								messageBox.close();
								// disabled is static, so ending this tutorial affects every
								// GameScreen instance.
								disabled = true;
								dialogActive = false;
								messageBox.listener = this;
							}
							break;
						}
						continue;
					}

					if (cursorOn) {
						handleMenuKey2(ch);
						continue;
					}

					if (exitRequested2 && handleTutorialKey(ch)) {
						continue;
					}

					if (confirmPending2) {
						handleSpiritTutorial(ch);
						continue;
					}

					if (endingActive) {
						handleInput(ch);
						continue;
					}

					// An open message box drops held keys, but the current key is still pressed
					// below.
					if (messageBox.isActive()) {
						input.clearAll();
					} else {
						// A busy shop takes every key before the help views or global keys are
						// considered.
						if (dialogBox != null && dialogBox.isBusy()) {
							dialogBox.handleKeyCode(ch);
							continue;
						}

						if (showHelp) {
							// View 5 gets the raw key through the Controller and keeps its held
							// state. All other views clear it after handling.
							if (viewMode == 5) {
								input.press(ch);
							}

							if (redraw) {
								handleOpenMenuKey(ch);
							} else {
								switch (ch) {
								case -7:
									showHelp = false;
									break;
								case -6:
								case -5:
								case -2:
								case 53:
								case 56:
									handleAction();
									break;
								case -4:
								case 54:
									// Views cycle through 0 to 6 in both directions. Example: 6 +
									// 1 becomes 7, which wraps to 0, and 0 - 1 wraps to 6.
									viewMode++;
									if (viewMode > 6) {
										viewMode = 0;
									}
									resetPage();
									break;
								case -3:
								case 52:
									viewMode--;
									if (viewMode < 0) {
										viewMode = 6;
									}
									resetPage();
									break;
								default:
									break;
								}
							}

							if (viewMode != 5) {
								input.clearAll();
							}

							continue;
						}

						if (blocked) {
							continue;
						}

						// -6 opens the help views only when no menu is open. It reloads items and
						// always starts at view 0 with the scroll reset.
						if (!hasMenuOpen && ch == -6) {
							showHelp   = true;
							updateItemPosition();
							loadItems();
							redraw = false;
							viewMode = 0;
							scrollPos2 = 0;
							handleAction();
							continue;
						}

						if (ch == -7) {
							if (dialogBox != null) {
								dialogBox.openMenu();
							}
							continue;
						}

						if (ch == 55) {
							openHelp();
							continue;
						}

						if (GameData.player != null) {
							GameData.player.onKeyPressed(ch);
						}
					}
				}

				// Reached only by code-0 keys that no branch above consumed with continue.
				input.press(ch);
			} else {
				dispatchKey2(ch);
			}
		}

		// The whole queue is consumed in one pass, so both positions restart at 0.
		eventQueueHead = 0;
		cursorIndex    = 0;
	}

	/**
	 * Every slot array is sized for 20 slots. dialogBox is copied from GameData.shop and is
	 * null-checked wherever it is used.
	 */
	public GameScreen() {
		short[] emptyCodes = {0, 0, 0, 0, 0};
		cursorSlot = -1;
		levelThresholds = new int[]{100, 85, 70, 55, 40, 25, 10, 1};
		redraw = false;
		viewMode = 1;
		listValues = new int[]{0, 1, 2, 3, 4, 5, 6};
		backgroundTiles = new int[]{7, 8};
		choices = new int[]{0, 1, 2, 3, 4};
		choiceIndex = 0;
		selectedSlot2 = 0;
		tab = 0;
		short[] presetCodes = {21, 30, 127, 30, 115, 125, 34, 35, 36, 38};
		visible = true;
		input = new Controller();
		fontRenderer = BitmapFont.getInstance();
		dialogView = new Actor();
		cacheSlots = new byte[100];
		slotOffsets = new byte[20];
		slotCodes = new short[20];
		slotFlipped = new boolean[20];
		slotItems = new Actor3[20];
		slotDigitCount = new byte[20];
		slotNext = new byte[20];
		slotPrev = new byte[20];
		effectTimers = new byte[20];
		int offset = 0;
		// Slot i starts at 5 * i in cacheSlots, for example slot 19 at 95, so 20 slots of 5 fill
		// the 100 bytes.
		for (int i = 0; i < 20; i++) {
			slotOffsets[i] = (byte) offset;
			offset += 5;
		}
		dataStore = ItemManager.getInstance();
		imageBank = ImageCache.getInstance();
		gameData = Engine.getInstance();
		textBundle = TextTable.getInstance();
		messageBox = new DialogScreen();
		messageBox.listener = this;
		dialogBox = GameData.shop;
		infoText = textBundle.getText((short) 144);
		infoLabel = textBundle.getText((short) 145);
		extraText = textBundle.getText((short) 189);
		counters2 = new Hashtable<>();
	}

	/**
	 * Also resets static flags, which are shared by all instances, not just this one.
	 */
	public final void clearAll() {
		this.swordTutorialDone = false;
		this.battleStarted = false;
		this.isEnabled = false;
		upgradeTutorialDone = false;
		cutsceneDone = false;
		disabled = false;
		debugMode = false;
		fullScreen = false;
	}

	/**
	 * Returns 0 when there is no current profile or the profile has no entry yet.
	 */
	public final int getCount() {
		if (this.currentProfile == null) {
			return 0;
		}

		Integer value = (Integer) counters2.get(this.currentProfile.tag);

		return value == null ? 0 : value.intValue();
	}

	/**
	 * Does nothing without a profile. The first call for a profile stores 1.
	 */
	public final void incrementCount() {
		if (this.currentProfile == null) {
			return;
		}

		Integer value = (Integer) counters2.get(this.currentProfile.tag);
		int count = (value == null ? 0 : value.intValue()) + 1;

		value = new Integer(count);
		counters2.put(this.currentProfile.tag, value);
	}

	/**
	 * Layout: one byte with the entry count, then a UTF key and a short value per entry, then the
	 * checksum as a short. Reading back with signed byte and short means the data round-trips only
	 * for up to 127 entries and for values from -32768 to 32767.
	 */
	private void writeCounters(DataOutputStream stream) throws IOException {
		Enumeration keys = this.counters2.keys();
		stream.writeByte(this.counters2.size());
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			Integer value = (Integer) this.counters2.get(key);

			stream.writeUTF(key);
			stream.writeShort(value.intValue());
		}

		stream.writeShort(this.checksum);
	}

	/**
	 * Replaces the table outright. The reads must stay in the same order as writeCounters.
	 */
	private void readCounters(DataInputStream stream) throws IOException {
		this.counters2 = new Hashtable<>();
		int count = stream.readByte();
		for (int i = 0; i < count; i++) {
			String key = stream.readUTF();
			int value = stream.readShort();
			this.counters2.put(key, new Integer(value));
		}

		this.checksum = stream.readShort();
	}

	/**
	 * Starts the equip tutorial. Example: key 3 misses at indices 0 and 1, raising equipOffset
	 * from 30 to 82, then matches at index 2, giving slot 3. Key 9 gives slot 0 and offset 0. A
	 * key not in equipIds leaves selectedSlot2 unchanged with offset 238. Setting the listener to
	 * null keeps the message box from reporting back while processKeyQueue sends confirm keys to
	 * handleEquipStep.
	 */
	public final void setMode(short itemKey) {
		this.equipMode = true;
		this.equipStep = 0;
		this.viewMode = 1;
		this.redraw = true;
		this.tab = 1;

		this.loadItems();
		if (itemKey != 9) {
			this.equipOffset = 30;
			int length = equipIds.length;
			for (int i = 0; i < length; ++i) {
				if (equipIds[i] == itemKey) {
					this.selectedSlot2 = i + 1;
					break;
				}

				this.equipOffset += 26;
			}
		} else {
			this.selectedSlot2 = 0;
			this.equipOffset = 0;
		}

		this.updateHint();
		this.showHelp = true;
		this.messageBox.close();
		this.messageBox.showString("Phi ki\u1ebfm \u0111\u00e3 trang b\u1ecb");
		this.equipStep = 0;
		this.messageBox.listener = null;
	}

	/**
	 * Two confirm presses finish the tutorial. The first shows a two-segment text and marks item
	 * 9. The second unmarks it, hands the message box back, and sets swordTutorialDone.
	 */
	private void handleEquipStep(int key) {
		if (key != -5 && key != 53) {
			return;
		}

		switch (this.equipStep) {
			case 0 : {
				this.messageBox.close();
				int[] lineLengths = {34, 4};
				int[] colors = {16777215, 16711680};
				this.messageBox.showTextLines("C\u00f3 t\u1ea5t c\u1ea3 8 thanh Phi Ki\u1ebfm, c\u00f3 th\u1ec3 c\u00e0y theo K\u1ecbch b\u1ea3n ho\u1eb7c mua s\u1eafm, g\u00f3p \u0111\u1ee7 8 thanh Phi Ki\u1ebfm c\u00f3 th\u1ec3 \u0111\u1ea1t \u0111\u01b0\u1ee3c Th\u01b0\u1ee3ng c\u1ed5 Th\u1ea7n ki\u1ebfm - M\u1ed9c Thi\u00ean Th\u1ea7n Ki\u1ebfm"
						.toCharArray(), lineLengths, colors);
				GameData.player.useConsumable((short) 9);
				this.updateSelection(1, 0);
				this.equipStep = 1;
				return;
			}
			case 1 :
				GameData.player.removeOne((short) 9);
				this.updateHint();
				this.messageBox.close();
				this.messageBox.listener = this;
				this.equipMode = false;
				this.swordTutorialDone = true;
				break;
			default :
				break;
		}
	}

	/**
	 * Both fallbackSprite methods dereference fallbackSprite, so it must be assigned before either is
	 * called.
	 */
	public final void showSideIndicator() {
		this.running = true;
		this.fallbackSprite.update();
		this.fallbackSprite.posX = 270;
		this.fallbackSprite.posY = 20;
	}

	public final void showCenterIndicator() {
		this.stateChanged = true;
		this.fallbackSprite.update();
	}

	/**
	 * Only activation changes state. It switches the menu to state 2 and opens view 6 with
	 * scrollPos2 at 1.
	 */
	public final void setActive(boolean isActive) {
		this.isActive = isActive;
		if (!isActive) {
			return;
		}
		GameData.player.state = 2;
		GameData.player.reset();
		this.redraw = true;
		this.showHelp = true;
		this.viewMode = 6;
		this.resetPage();
		this.scrollPos2 = 1;
	}

	/**
	 * Key '7' in free play: opens the help text, which is sub-page 4 of the system view 6 (the
	 * page that shows GameData.infoText), scrolled to its top, the way setActive opens the save
	 * page of the same view.
	 */
	private void openHelp() {
		this.redraw = true;
		this.showHelp = true;
		this.viewMode = 6;
		this.resetPage();
		this.scrollPos2 = 4;
		this.scrollY2 = 0;
	}

	/**
	 * Restarts the fade counter at 0 and fills all 19200 entries of a new buffer with 16777215.
	 * processKeyQueue then blocks dismissal until the counter passes bannerHeight.
	 */
	public final void setBackground(Image backImage) {
		this.backgroundColor = 0;
		this.fading = true;
		this.fadeFrame = backImage;
		this.fadeBuffer = new int[19200];
		int length = this.fadeBuffer.length;
		for (int idx = 0; idx < length; ++idx) {
			this.fadeBuffer[idx] = 16777215;
		}
	}

	/**
	 * Only -7 has an effect; it sets the GAMEOVER value to 1.
	 */
	private static void handleGameOverKey(int key) {
		switch (key) {
			case -7 :
				GameData.setValue("GAMEOVER", 1);
			default :
				break;
		}
	}

	/**
	 * Same rule as the fade branch of processKeyQueue: a confirm key ends the fade only after the
	 * counter passes bannerHeight.
	 */
	private void handleExitKey(int key) {
		switch (key) {
			case -5 :
			case 53 :
				if (this.backgroundColor > this.bannerHeight) {
					this.fading = false;
					this.fadeFrame = null;
					this.fadeBuffer = null;
					this.menu.closeImage();
					this.menu.run();
				}
			default :
				break;
		}
	}

	private void drawAboutMenu(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 320, 240);
		graphics.setColor(16777215);
		// Half the wrapped height is subtracted from 120 to centre the text vertically. Example: a
		// height of 60 puts the top at 90.
		int y = this.fontRenderer.measureHeight(this.titleText2, 280) >> 1;
		this.fontRenderer.drawWrapped(graphics, this.titleText2, 20, 120 - y, 280);
		this.fontRenderer.drawAligned(graphics, "V\u1ec1 menu ch\u00ednh", 320, 240, 40);
	}

	private void drawMap(Graphics g) {
		// The cached image is drawn only after hasDrawn is set and while no menu is open.
		if (this.hasDrawn && !this.hasMenuOpen) {
			g.drawImage(this.dialogImage, 0, 0, 0);
		}
	}

	/**
	 * Each mode sets its own timer: 1 gives 10, 6 gives 200, 107 gives 45. Modes 9 and 10 get a
	 * buffer filled with 16777215. Mode 11 gets a new buffer left at Java's default zeros. Modes
	 * not listed keep the previous modeTimer.
	 */
	public final void selectSlot(int mode) {
		this.dirty = true;
		this.mode = mode;
		switch (this.mode) {
			case 1 :
				this.modeTimer = 10;
				break;
			case 2 :
			case 3 :
			case 4 :
			case 5 :
			case 7 :
			case 8 :
				this.modeTimer = 0;
				break;
			case 6 :
				this.modeTimer = 200;
				break;
			case 9 :
			case 10 : {
				this.fadeBuffer = new int[19200];
				int length = this.fadeBuffer.length;
				for (int idx = 0; idx < length; ++idx) {
					this.fadeBuffer[idx] = 16777215;
				}

				this.modeTimer = 0;
				break;
			}
			case 11 :
				this.fadeBuffer = new int[19200];
				this.modeTimer = 0;
				break;
			case 107 :
				this.modeTimer = 45;
				break;
			default :
				break;
		}
	}


    // ---- from GameScreen.3.java ----
/*
 * Draws the layers of a 320x240 game scene. These are drifting animated entries chosen by a scene
 * id, short-lived markers kept in a fixed ring, triangles swept around the screen border toward a
 * selected item, a scrolling multi-coloured caption, and full-screen transitions that signal the
 * menu script when they end. setFlag must run before drawScene has anything to draw, because it
 * builds the packed entry arrays or the fade buffer that drawScene then advances and paints each
 * frame. Transitions run only while dirty is set: each drawMenu call advances modeTimer once, and
 * menu.onEvent(0, null) is called when the transition finishes. Markers and triangles are kept in
 * world coordinates and shifted by camX and camY when drawn.
 */

    // Each ring entry packs age in bits 28-31, x in bits 14-27 and y in bits 0-13.
    public final void addEvent(int x, int y) {
        // When the ring is full, the head moves on so the new entry overwrites the oldest. For
        // example, with 20 entries and head 5, head becomes 6 and the write lands in slot (6 + 19)
        // % 20 = 5.
        if (eventCount < 20) {
            eventCount++;
        } else {
            eventHead++;
            if (eventHead >= 20) {
                eventHead = 0;
            }
        }
        int slot = (eventHead + eventCount - 1) % 20;
        // Age starts at 0; y is masked to 14 bits, while x is shifted in unmasked.
        eventRing[slot] = x << 14 | y & 0x3fff;
    }

    /**
     * Draws every live marker oldest first, with its age as the animation frame, then ages each by
     * one and retires those that reach five.
     */
    private void drawEvents(Graphics graphics) {
        if (this.eventCount == 0) {
            return;
        }
        int first = 0;
        int second = 0;
        int third = 0;
        int remaining = this.eventCount;
        int head = this.eventHead;
        // This pass walks from head to the array end; the pass below wraps to the slots before
        // head, so a ring that runs past slot 19 is still drawn in order.
        for (; head < 20 && remaining > 0; remaining--, head++) {
            int x = eventRing[head] >> 14 & 0x3fff;
            int y = eventRing[head] & 0x3fff;
            int age = eventRing[head] >> 28 & 0xf;
            drawMarker(graphics, x, y, age);
            age++;
            // Clear the old age bits and store the incremented age, leaving x and y untouched.
            eventRing[head] &= 0xfffffff;
            eventRing[head] |= age << 28;
        }
        if (remaining > 0) {
            for (int k = 0; k < this.eventHead && remaining > 0; k++) {
                int x = eventRing[k] >> 14 & 0x3fff;
                int y = eventRing[k] & 0x3fff;
                int age = eventRing[k] >> 28 & 0xf;
                drawMarker(graphics, x, y, age);
                remaining--;
                age++;
                eventRing[k] &= 0xfffffff;
                eventRing[k] |= age << 28;
            }
        }
        // Drop entries that have been shown for five frames.
        while ((eventRing[this.eventHead] >> 28 & 0xf) >= 5) {
            // Markers are aged together and added in order, so the one at head reaches five first.
            // Zeroing a slot gives it age 0, which stops the loop once the ring is empty.
            eventRing[this.eventHead] = 0;
            this.eventCount--;
            this.eventHead++;
            if (this.eventHead >= 20) {
                this.eventHead = 0;
            }
        }
    }

    /**
     * Records the drawn flag on every call, but rebuilds scene data only when the id changes.
     * Repeated calls with the same id therefore keep the current entry positions and frames.
     */
    public final void setFlag(int saveId, boolean drawn) {
        this.hasDrawn = drawn;
        if (this.lastSaveId == saveId) {
            return;
        }
        // Dropped on every change; only id 4 creates a new one, and type-8 entries depend on it.
        backImage = null;
        this.lastSaveId = saveId;
        switch (this.lastSaveId) {
            case 1:
                // Id 1: fifteen entries scattered over 320x240, with types cycling 3, 4, 5, 6 by
                // index (3 + (e & 3)) and a random starting frame.
                entryPositions = new int[15];
                entryStates = new int[15];
                entryTypes = new int[15];
                for (int e = 0; e < 15; e++) {
                    if (e < 3) {
                        entryStates[e] = 0x30000 | GameData.randomRange(0, 1000);
                    }
                    int x = GameData.randomRange(0, 320);
                    int y = GameData.randomRange(0, 240);
                    int type = GameData.randomRange(4, 7);
                    entryPositions[e] = x << 16 | y;
                    entryStates[e] = 3 + (e & 3) << 16 | GameData.randomRange(0, 1000);
                    // Stored in the low half, so speed is 0 and this value becomes the per-frame
                    // upward step.
                    entryTypes[e] = type;
                }
                return;
            case 2:
                // Id 2: five type-2 entries (0x20000) spread over a 960-pixel-tall band; their
                // step moves them down each frame.
                entryPositions = new int[5];
                entryStates = new int[5];
                entryTypes = new int[5];
                for (int e = 0; e < 5; e++) {
                    int x = GameData.randomRange(0, 320);
                    int y = GameData.randomRange(0, 960);
                    int type = GameData.randomRange(2, 7);
                    entryPositions[e] = x << 16 | y;
                    entryStates[e] = 0x20000 | GameData.randomRange(0, 1000);
                    entryTypes[e] = type;
                }
                return;
            case 3:
                {
                    // Id 3: no entries; instead one 160x120 tile is filled with a single value,
                    // and drawScene draws it four times.
                    fadeBuffer = new int[19200];
                    int length = fadeBuffer.length;
                    for (int k = 0; k < length; k++) {
                        fadeBuffer[k] = -1939981902;
                    }
                    break;
                }
            case 4:
                // Id 4: one type-8 entry (0x80000) whose random value goes in the high half as a
                // rightward speed, with a vertical step of zero.
                entryPositions = new int[1];
                entryStates = new int[1];
                entryTypes = new int[1];
                for (int e = 0; e <= 0; e++) {
                    int x = GameData.randomRange(0, 320);
                    int y = GameData.randomRange(0, 240);
                    int type = GameData.randomRange(2, 7);
                    entryPositions[0] = x << 16 | y;
                    entryStates[0] = 0x80000 | GameData.randomRange(0, 1000);
                    entryTypes[0] = type << 16;
                }
                // Needs imageData to be set; the decoded image is passed through
                // ImageUtil.recolorImage before use.
                backImage = Image.createImage(imageData, 0, imageData.length);
                backImage = ImageUtil.recolorImage(backImage, 16777215);
                return;
            default:
                break;
        }
    }

    /**
     * Each frame, advances every entry by the same rules as computeEntry and draws it as drawEntry
     * would. Nothing is drawn while blank is set or the stage has a menu open.
     */
    private void drawScene(Graphics graphics) {
        if (!blank && !GameData.stage.hasMenuOpen) {
            if (lastSaveId < 0) {
                return;
            }
            if (lastSaveId == 3) {
                // Scene 3 only stamps the shared tile into the four quadrants.
                ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 0, 0, 160, 120, true);
                ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 0, 120, 160, 120, true);
                ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 160, 0, 160, 120, true);
                ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 160, 120, 160, 120, true);
                return;
            }
            int length = this.entryPositions.length;
            for (int idx = 0; idx < length; idx++) {
                int x = this.entryPositions[idx] >> 16;
                int y = this.entryPositions[idx] & 0xffff;
                int type = entryStates[idx] >> 16;
                int speed = entryTypes[idx] >> 16;
                short dx = (short) entryTypes[idx];
                int[] positions = this.entryPositions;
                int slot = idx;
                int py = y;
                int px = x;
                short step = dx;
                int speedCopy = speed;
                int slotIndex = idx;
                int typeCopy = type;
                // The new frame is the stored low 16 bits plus one, computed before the type
                // switch.
                int frame = entryStates[slotIndex] & 0xffff;
                frame++;
                int newPosition;
                switch (typeCopy) {
                    case 2:
                        {
                            // Type 2 loops a 32-frame cycle (0 to 31) and falls by step. Once it
                            // passes y 240, it respawns at a random x and a y above the screen
                            // (-240 to 0).
                            int wrapFrame = frame >= 32 ? 0 : frame;
                            int nextY;
                            if ((nextY = py + step) > 240) {
                                px = GameData.randomRange(0, 320);
                                nextY = GameData.randomRange(-240, 0);
                            }
                            this.entryStates[slotIndex] = 0;
                            this.entryStates[slotIndex] = typeCopy << 16 | wrapFrame;
                            newPosition = px << 16 | (short) nextY;
                            break;
                        }
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        {
                            // A new jitter of 0 to 10 is drawn every frame, so the frame on which
                            // types 4, 5 and 6 restart varies; for example, type 6 with jitter 3
                            // resets once its counter reaches 11. Type 3 never resets here; its
                            // drawing below cycles on its own.
                            int jitter = GameData.randomRange(0, 10);
                            if (typeCopy == 6) {
                                frame = frame >= jitter + 8 ? 0 : frame;
                            }
                            if (typeCopy == 4) {
                                frame = frame >= jitter + 11 ? 0 : frame;
                            }
                            if (typeCopy == 5) {
                                frame = frame >= jitter + 12 ? 0 : frame;
                            }
                            int nextY;
                            // These rise by step and, once above the top edge, reappear at random
                            // between y 240 and 480.
                            if ((nextY = py - step) < 0) {
                                px = GameData.randomRange(0, 320);
                                nextY = GameData.randomRange(240, 480);
                            }
                            this.entryStates[slotIndex] = 0;
                            this.entryStates[slotIndex] = typeCopy << 16 | frame;
                            newPosition = px << 16 | (short) nextY;
                            break;
                        }
                    case 8:
                        {
                            int nextX;
                            // Type 8 moves sideways by speed and leaves its frame alone. After
                            // leaving on the far side it reappears off-screen on the other side,
                            // at a random height between the image height and 240 minus twice that
                            // height.
                            if ((nextX = px + speedCopy) > 240 + this.backImage.getWidth() && speedCopy > 0) {
                                nextX = GameData.randomRange(-640, -160);
                                py = GameData.randomRange(this.backImage.getHeight(), 240 - (this.backImage.getHeight() << 1));
                            }
                            if (nextX < -this.backImage.getWidth() && speedCopy < 0) {
                                nextX = GameData.randomRange(160, 640);
                                py = GameData.randomRange(this.backImage.getHeight(), 240 - (this.backImage.getHeight() << 1));
                            }
                            newPosition = nextX << 16 | (short) py;
                            break;
                        }
                    default:
                        newPosition = 0;
                        break;
                }
                // The position is replaced before drawing, but the entry is drawn at the x and y
                // read at the top of the loop. The drawn place therefore lags the stored one by a
                // frame, while the drawn frame number is the updated one.
                positions[slot] = newPosition;
                int drawY = y;
                int drawX = x;
                int drawSlot = idx;
                int drawType = type;
                Graphics drawGraphics = graphics;
                int drawFrame = entryStates[drawSlot] & 0xffff;
                switch (drawType) {
                    case 2:
                        ((Actor) this.battleCursor).spriteSheet.draw(drawGraphics, 0, drawFrame, drawX, drawY, this.battleCursor);
                        break;
                    case 3:
                        {
                            int frameIndex;
                            // Type 3 cycles every 16 counts: frame >> 1 & 7 gives 0 to 7; indices
                            // 0 to 5 draw a 3, 7, 11, 11, 7 or 3 pixel square cut from frameImage,
                            // and 6 and 7 draw nothing. For example, frame 5 gives index 2, an
                            // 11x11 region at source (0, 0).
                            if ((frameIndex = drawFrame >> 1 & 7) < 6) {
                                int[] sizes = {3, 7, 11, 11, 7, 3};
                                int[] srcX = {7, 0, 0, 0, 0, 7};
                                int[] srcY = {11, 11, 0, 0, 11, 11};
                                ImageUtil.drawClipped(drawGraphics, this.frameImage, drawX, drawY, srcX[frameIndex], srcY[frameIndex], sizes[frameIndex], sizes[frameIndex]);
                            }
                            break;
                        }
                    case 4:
                        // Types 4 to 6 draw rows 0 to 2 of itemList's sprite sheet, and a counter beyond
                        // that row's length draws nothing until it resets.
                        if (drawFrame < ((Actor) this.itemList).spriteSheet.getPartCount(0)) {
                            ((Actor) this.itemList).spriteSheet.draw(drawGraphics, 0, drawFrame, drawX, drawY, this.itemList);
                        }
                        break;
                    case 5:
                        if (drawFrame < ((Actor) this.itemList).spriteSheet.getPartCount(1)) {
                            ((Actor) this.itemList).spriteSheet.draw(drawGraphics, 1, drawFrame, drawX, drawY, this.itemList);
                        }
                        break;
                    case 6:
                        if (drawFrame < ((Actor) this.itemList).spriteSheet.getPartCount(2)) {
                            ((Actor) this.itemList).spriteSheet.draw(drawGraphics, 2, drawFrame, drawX, drawY, this.itemList);
                        }
                        break;
                    case 8:
                        drawGraphics.drawImage(this.backImage, drawX, drawY, 0);
                        break;
                    default:
                        break;
                }
            }
            return;
        }
    }

    /**
     * Draws one entry at x, y according to its type, using the frame held in entryStates[slot];
     * the cases match the drawing half of drawScene.
     */
    private void drawEntry(Graphics graphics, int type, int slot, int x, int y) {
        int frame = entryStates[slot] & 0xffff;
        switch (type) {
            case 2:
                ((Actor) battleCursor).spriteSheet.draw(graphics, 0, frame, x, y, battleCursor);
                break;
            case 3:
                {
                    int frameIndex;
                    if ((frameIndex = frame >> 1 & 7) >= 6) {
                        return;
                    }
                    int[] sizes = {3, 7, 11, 11, 7, 3};
                    int[] srcX = {7, 0, 0, 0, 0, 7};
                    int[] srcY = {11, 11, 0, 0, 11, 11};
                    ImageUtil.drawClipped(graphics, frameImage, x, y, srcX[frameIndex], srcY[frameIndex], sizes[frameIndex], sizes[frameIndex]);
                    return;
                }
            case 4:
                if (frame >= ((Actor) itemList).spriteSheet.getPartCount(0)) {
                    return;
                }
                ((Actor) itemList).spriteSheet.draw(graphics, 0, frame, x, y, itemList);
                return;
            case 5:
                if (frame >= ((Actor) itemList).spriteSheet.getPartCount(1)) {
                    return;
                }
                ((Actor) itemList).spriteSheet.draw(graphics, 1, frame, x, y, itemList);
                return;
            case 6:
                if (frame >= ((Actor) itemList).spriteSheet.getPartCount(2)) {
                    return;
                }
                ((Actor) itemList).spriteSheet.draw(graphics, 2, frame, x, y, itemList);
                return;
            case 8:
                graphics.drawImage(backImage, x, y, 0);
                return;
            default:
                break;
        }
    }

    /**
     * Stores the next frame in entryStates[slot] and returns the next position packed as x << 16 |
     * (short) y, by the same per-type rules as drawScene. Type 8 leaves the state unchanged, and
     * any type other than 2 to 6 or 8 returns 0.
     */
    private int computeEntry(int type, int slot, int speed, int step, int x, int y) {
        int frame = entryStates[slot] & 0xffff;
        frame++;
        switch (type) {
            case 2:
                {
                    int wrapped = frame >= 32 ? 0 : frame;
                    int nextY;
                    if ((nextY = y + step) > 240) {
                        x = GameData.randomRange(0, 320);
                        nextY = GameData.randomRange(-240, 0);
                    }
                    entryStates[slot] = 0;
                    entryStates[slot] = type << 16 | wrapped;
                    return x << 16 | (short) nextY;
                }
            case 3:
            case 4:
            case 5:
            case 6:
                {
                    int jitter = GameData.randomRange(0, 10);
                    if (type == 6) {
                        frame = frame >= jitter + 8 ? 0 : frame;
                    }
                    if (type == 4) {
                        frame = frame >= jitter + 11 ? 0 : frame;
                    }
                    if (type == 5) {
                        frame = frame >= jitter + 12 ? 0 : frame;
                    }
                    int nextY;
                    if ((nextY = y - step) < 0) {
                        x = GameData.randomRange(0, 320);
                        nextY = GameData.randomRange(240, 480);
                    }
                    entryStates[slot] = 0;
                    entryStates[slot] = type << 16 | frame;
                    return x << 16 | (short) nextY;
                }
            case 8:
                {
                    int nextX;
                    // Reads backImage's size, so type 8 needs the image that setFlag(4) creates.
                    if ((nextX = x + speed) > 240 + backImage.getWidth() && speed > 0) {
                        nextX = GameData.randomRange(-640, -160);
                        y = GameData.randomRange(backImage.getHeight(), 240 - (backImage.getHeight() << 1));
                    }
                    if (nextX < -backImage.getWidth() && speed < 0) {
                        nextX = GameData.randomRange(160, 640);
                        y = GameData.randomRange(backImage.getHeight(), 240 - (backImage.getHeight() << 1));
                    }
                    return nextX << 16 | (short) y;
                }
            default:
                return 0;
        }
    }

    /**
     * Draws a marker at its world point shifted by the camera, using the marker's age (0 to 4) as
     * the frame in row 0 of bonusPercent's sprite sheet.
     */
    private void drawMarker(Graphics graphics, int x, int y, int frame) {
        int sx = x - camX;
        int sy = y - camY;
        graphics.setColor(65280);
        ((Actor) bonusPercent).spriteSheet.draw(graphics, 0, frame, sx, sy, bonusPercent);
    }

    /**
     * Draws and advances one step of the transition chosen by mode on each call. When a transition
     * completes, it clears dirty and calls menu.onEvent(0, null); the one exception is the end of
     * modes 9 and 11 when gameOver is set.
     */
    private void drawMenu(Graphics graphics) {
        if (!dirty) {
            return;
        }
        switch (mode) {
            case 1:
                {
                    // Mode 1 wipes left to right 10 px per frame: solid black up to modeTimer,
                    // then two bars whose widths swap between 12 and 3 and between 8 and 7 each
                    // frame. It finishes once modeTimer reaches 320.
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.modeTimer, 240);
                    int barWidth = 10;
                    int gapWidth = 5;
                    if (ending) {
                        barWidth += 2;
                        gapWidth -= 2;
                    } else {
                        barWidth -= 2;
                        gapWidth += 2;
                    }
                    ending = !ending;
                    graphics.fillRect(this.modeTimer + 10, 0, barWidth, 240);
                    graphics.fillRect(this.modeTimer + 25, 0, gapWidth, 240);
                    this.modeTimer += 10;
                    if (this.modeTimer >= 320) {
                        dirty = false;
                        menu.onEvent(0, null);
                        return;
                    }
                    break;
                }
            case 2:
                // Mode 2 draws vertical slats every 15 px that widen 2 px a frame until modeTimer
                // passes 15.
                graphics.setColor(0);
                for (int x = 0; x < 320; x += 15) {
                    graphics.fillRect(x, 0, this.modeTimer, 240);
                }
                this.modeTimer += 2;
                if (this.modeTimer > 15) {
                    dirty = false;
                    menu.onEvent(0, null);
                    return;
                }
                break;
            case 3:
                // Mode 3 grows a square from the top-left corner of each 20 px cell until it
                // passes 20 px.
                graphics.setColor(0);
                for (int y = 0; y < 240; y += 20) {
                    for (int x = 0; x < 320; x += 20) {
                        graphics.fillRect(x, y, this.modeTimer, this.modeTimer);
                    }
                }
                this.modeTimer += 2;
                if (this.modeTimer > 20) {
                    dirty = false;
                    menu.onEvent(0, null);
                    return;
                }
                break;
            case 4:
                {
                    graphics.setColor(0);
                    // Mode 4 centres each square in its cell with offset = (20 - modeTimer) >> 1;
                    // for example, timer 8 gives offset 6 and an 8x8 square spanning 6 to 14.
                    int offset = 20 - this.modeTimer >> 1;
                    for (int y = 0; y < 240; y += 20) {
                        for (int x = 0; x < 320; x += 20) {
                            graphics.fillRect(x + offset, y + offset, this.modeTimer, this.modeTimer);
                        }
                    }
                    this.modeTimer += 2;
                    if (this.modeTimer > 20) {
                        dirty = false;
                        menu.onEvent(0, null);
                        return;
                    }
                    break;
                }
            case 5:
                graphics.setColor(0);
                // Mode 5 grows a circle's diameter by 30 per frame, and (320 - d) >> 1 and (240 -
                // d) >> 1 keep it centred.
                graphics.fillArc(320 - this.modeTimer >> 1, 240 - this.modeTimer >> 1, this.modeTimer, this.modeTimer, 0, 360);
                this.modeTimer += 30;
                if (this.modeTimer > 240) {
                    dirty = false;
                    menu.onEvent(0, null);
                    return;
                }
                break;
            case 6:
                {
                    // Mode 6 draws rows 36 px tall, each of nine squares growing from 0 to 32 px,
                    // spaced 30 px apart and starting at modeTimer. Solid black fills everything
                    // right of the last square. modeTimer drops 30 per frame, so the pattern
                    // slides left until it is below -320.
                    graphics.setColor(0);
                    int xPos = 0;
                    for (int y = 0; y < 240; y += 36) {
                        int size = 0;
                        xPos = this.modeTimer;
                        for (int k = 0; k < 9; k++) {
                            graphics.fillRect(xPos, y + (36 - size >> 1), size, size);
                            size += 4;
                            xPos += 30;
                        }
                    }
                    xPos += 5;
                    graphics.fillRect(xPos, 0, 320 - xPos, 240);
                    this.modeTimer -= 30;
                    if (this.modeTimer < -320) {
                        dirty = false;
                        menu.onEvent(0, null);
                        return;
                    }
                    break;
                }
            case 7:
                {
                    // Mode 7 draws twelve wedges spaced 30 degrees apart, each modeTimer degrees
                    // wide, so they close up as the timer reaches 30.
                    int arcStart = this.modeTimer;
                    graphics.setColor(0);
                    for (int k = 0; k < 12; k++) {
                        graphics.fillArc(-40, -40, 400, 320, arcStart, this.modeTimer);
                        arcStart += 30;
                    }
                    this.modeTimer += 2;
                    if (this.modeTimer > 30) {
                        dirty = false;
                        menu.onEvent(0, null);
                        return;
                    }
                    break;
                }
            case 8:
                graphics.setColor(0);
                // The step is 8 per loop because of the two increments. Strips at y grow from the
                // left, and the strips 4 px lower grow from the right edge, interleaving.
                for (int y = 0; y < 240; y += 4, y += 4) {
                    graphics.fillRect(0, y, this.modeTimer, 4);
                    graphics.fillRect(320 - this.modeTimer, y + 4, this.modeTimer, 4);
                }
                this.modeTimer += 20;
                if (this.modeTimer > 320) {
                    dirty = false;
                    menu.onEvent(0, null);
                    return;
                }
                break;
            case 9:
            case 11:
                // Fade in: raise the alpha byte of every pixel step by step.
                if (this.modeTimer <= bannerHeight >> 1) {
                    int length = fadeBuffer.length;
                    for (int k = 0; k < length; k++) {
                        // Alpha is (modeTimer * 15) << 24, so steps 0 to 17 give 0 to 255 and the
                        // fade lasts 18 calls before the branch below runs.
                        fadeBuffer[k] &= 0xffffff;
                        fadeBuffer[k] |= this.modeTimer * rowHeight << 24;
                    }
                    this.modeTimer++;
                    ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 0, 0, 160, 120, true);
                    ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 0, 120, 160, 120, true);
                    ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 160, 0, 160, 120, true);
                    ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 160, 120, 160, 120, true);
                    return;
                }
                // After the fade, gameOver leaves the screen black and sets active instead of
                // notifying the menu.
                if (gameOver) {
                    active = true;
                    fadeBuffer = null;
                    dirty = false;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 320, 240);
                    return;
                }
                // Otherwise the screen is filled white (0xFFFFFF) and the menu is told the
                // transition ended.
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 320, 240);
                fadeBuffer = null;
                dirty = false;
                menu.onEvent(0, null);
                return;
            case 10:
                // Fade out: lower the alpha byte of every pixel step by step.
                if (this.modeTimer <= bannerHeight >> 1) {
                    int length = fadeBuffer.length;
                    for (int k = 0; k < length; k++) {
                        // Alpha is (255 - modeTimer * 15) << 24, falling from 255 to 0 over the
                        // same 18 steps.
                        fadeBuffer[k] &= 0xffffff;
                        fadeBuffer[k] |= 255 - this.modeTimer * rowHeight << 24;
                    }
                    this.modeTimer++;
                    ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 0, 0, 160, 120, true);
                    ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 0, 120, 160, 120, true);
                    ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 160, 0, 160, 120, true);
                    ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 160, 120, 160, 120, true);
                    break;
                }
                // Scene 3 keeps drawing from fadeBuffer, so the buffer is refilled with the
                // scene's fill value rather than dropped.
                if (lastSaveId == 3) {
                    int length = fadeBuffer.length;
                    for (int k = 0; k < length; k++) {
                        fadeBuffer[k] = -1939981902;
                    }
                } else {
                    fadeBuffer = null;
                }
                dirty = false;
                menu.onEvent(0, null);
                return;
            case 107:
                {
                    // Mode 107 counts down: eight wedges spaced 45 degrees apart shrink as
                    // modeTimer falls, and the menu is notified only if menu is set.
                    int arcStart = this.modeTimer;
                    graphics.setColor(0);
                    for (int k = 0; k < 8; k++) {
                        graphics.fillArc(-40, -40, 320, 400, arcStart, this.modeTimer);
                        arcStart += 45;
                    }
                    this.modeTimer--;
                    if (this.modeTimer <= 0) {
                        dirty = false;
                        if (menu != null) {
                            menu.onEvent(0, null);
                            return;
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * While the first selected item is in state 7, draws ten triangles from points sliding clockwise
     * around the screen border to the item's screen position.
     */
    private void drawTriangles(Graphics graphics) {
        if (ItemManager.getInstance().selection[0] == null) {
            return;
        }
        if (ItemManager.getInstance().selection[0].state != 7) {
            return;
        }
        if (trianglePhases == null) {
            trianglePhases = new int[10];
            for (int t = 0; t < 10; t++) {
                // The phases start evenly spaced, 112 apart around the 1120-long border.
                trianglePhases[t] = t * 112;
            }
        }
        int length = trianglePhases.length;
        for (int t = 0; t < length; t++) {
            // Each frame moves every point 40 along the border, and anything past 1120 wraps back.
            trianglePhases[t] += 40;
            if (trianglePhases[t] > 1120) {
                trianglePhases[t] -= 1120;
            }
            int angleA;
            int x1 = (angleA = mapAngle(trianglePhases[t])) >> 16 & 0xffff;
            int y1 = angleA & 0xffff;
            int shifted;
            int angleB;
            // The second corner sits 30 behind the first and wraps below 0; for example, phase 10
            // uses 1100, a point on the left edge at y 20.
            int x2 = (angleB = mapAngle((shifted = trianglePhases[t] - 30) < 0 ? shifted + 1120 : shifted)) >> 16 & 0xffff;
            int y2 = angleB & 0xffff;
            int cx = ItemManager.getInstance().selection[0].posX - camX;
            int cy = ItemManager.getInstance().selection[0].posY - camY;
            graphics.setColor(16776960);
            graphics.fillTriangle(x1, y1, x2, y2, cx, cy);
        }
    }

    // Maps a distance along the 1120-pixel screen border to a point packed as x << 16 | y.
    private static int mapAngle(int angle) {
        // Top edge: x = angle, y = 0.
        if (angle < 320) {
            return angle << 16;
        }
        if (angle < 560) {
            // Right edge: 0x1400000 is 320 << 16, and y runs from 0 to 239; for example, 400 gives
            // (320, 80).
            return 0x1400000 | angle - 320;
        }
        if (angle < 880) {
            // Bottom edge: x runs back from 320, and y is 240 (0xf0).
            return 880 - angle << 16 | 0xf0;
        }
        // Left edge: x is 0, and y climbs back toward 0 as angle nears 1120.
        return 1120 - angle;
    }

    /**
     * Lays out textChars in a 280x200 box clipped at (20, 20), 14 px per line, raised by
     * pageScroll. lineBreaks gives the number of characters on each line, and lineOffsets packs
     * each coloured run as length << 16 | start, with its colour in lineColors.
     */
    private void drawCaption(Graphics graphics) {
        ImageUtil.fillBackground(graphics, 0);
        graphics.setClip(20, 20, 280, 200);
        int lineX = 20;
        int lineY = 20 - pageScroll;
        int lineWidth = 0;
        int packed;
        int segStart = (packed = lineOffsets[0]) & 0xffff;
        int segLen = packed >> 16;
        int ci = 0;
        int length = textChars.length;
        int lineIdx = 0;
        int breakIdx = 0;
        int breakCount = lineBreaks[0];
        int sinceBreak = 0;
        while (ci < length) {
            // A zero count stands for an empty line and moves down a line before drawing, so
            // lineBreaks must hold a non-zero count after any run of zeros.
            for (; breakCount == 0; breakCount = lineBreaks[breakIdx]) {
                lineY += 14;
                lineX = 20;
                breakIdx++;
            }
            if (ci == segStart) {
                graphics.setColor(lineColors[lineIdx]);
            }
            char c = textChars[ci];
            BitmapFont renderer = fontRenderer;
            int charW = BitmapFont.charWidth(c);
            // Soft wrap: a character that would push the line past 280 px starts a new line,
            // whatever lineBreaks says.
            if (lineWidth + charW > 280) {
                lineY += 14;
                lineX = 20;
                lineWidth = charW;
            } else {
                lineWidth += charW;
            }
            BitmapFont renderer2 = fontRenderer;
            BitmapFont.drawGlyphAt(graphics, c, lineX, lineY);
            lineX += charW;
            if (++ci >= length) {
                break;
            }
            // The end of a coloured run moves to the next lineOffsets entry and sets the colour
            // back to white.
            if (ci == segStart + segLen) {
                lineIdx++;
                int next;
                segStart = (next = lineOffsets[lineIdx]) & 0xffff;
                segLen = next >> 16;
                graphics.setColor(16777215);
            }
            // Once this line's character count is used up, start a fresh line.
            if (++sinceBreak == breakCount) {
                sinceBreak = 0;
                breakIdx++;
                breakCount = lineBreaks[breakIdx];
                lineY += 14;
                lineX = 20;
                lineWidth = 0;
            }
        }
        // This is the total height of the text; for example, ten lines give 140, so scrolling 3 px
        // a call finishes after 47 calls. Then clearingText is cleared, the scroll is reset and
        // the menu script resumes.
        int span = lineY - (20 - pageScroll);
        pageScroll += 3;
        if (pageScroll >= span) {
            clearingText = false;
            pageScroll = 0;
            menu.resume();
        }
        // The clip is reset so the label can be drawn outside the text box.
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(16777215);
        this.fontRenderer.drawAligned(graphics, "B\u1ecf qua", 320, 240, 40);
    }

    /**
     * Accepts data only once: the first call copies the first count values into dataCopy and
     * resets dataPosition, and later calls return at once while confirmed stays true. count must
     * not exceed data.length, and 0 gives an empty copy.
     */
    public final void setData(int[] data, int count) {
        if (confirmed) {
            return;
        }
        confirmed = true;
        dataPosition = 0;
        dataCopy = new int[count];
        for (int k = 0; k < count; k++) {
            dataCopy[k] = data[k];
        }
    }


    // ---- from GameScreen.4.java ----
/*
 * Runs the in-game scene layer of a Java ME game. It draws per-frame overlay effects: a short
 * sprite burst, a looping active sprite, hit sparks, screen shake, a directional flash and an
 * intro animation. It also executes numbered commands issued by scripts, steps through a staged
 * loader and writes the save record. Every drawing helper subtracts camX and camY so overlays
 * follow the camera, and several report completion back to the shared ScriptPlayer held in menu.
 * Loading advances one stage per processState call through battleStep, and the restore in stage 3
 * must read the stream in exactly the order saveState writes it.
 */

    /**
     * Starts a sprite burst: counter restarts at 0, so drawSprites shows this set for the next
     * nine frames.
     */
    public final void setSprites(Actor[] sprites, ScriptPlayer menu) {
        this.sprites = sprites;
        this.menu = menu;
        counter = 0;
    }

    /**
     * Arms a one-shot countdown; overTimeStart is zeroed so the clock starts on the next checkTimeout
     * call rather than here.
     */
    public final void setTimer(ScriptPlayer menu, int millis) {
        overTimeStart = 0L;
        this.menu = menu;
        delayMillis = millis;
    }

    /**
     * pauseTicks restarts whenever the flag is set, whichever way.
     */
    public final void setPaused(boolean paused) {
        this.busy4 = paused;
        pauseTicks = 0;
    }

    private void checkTimeout() {
        if (delayMillis == 0L) {
            return;
        }
        // Lazy start: with setTimer(m, 2000), a first check at time T stores T, and the first
        // check at T+2000 or later fires.
        if (overTimeStart == 0L) {
            overTimeStart = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - overTimeStart >= delayMillis) {
            // The script is notified only while it sits at opcode 42, but the timer is disarmed
            // either way, so it fires at most once.
            if (this.menu != null && this.menu.opcode == 42) {
                this.menu.onEvent(this.battleStep, null);
            }
            delayMillis = 0L;
            overTimeStart = 0L;
        }
    }

    private void drawSprites(Graphics g) {
        if (sprites == null) {
            return;
        }
        // The count rises before the test, so calls 1 to 9 draw and the tenth ends the burst
        // without drawing.
        counter++;
        if (counter >= 10) {
            // The script is notified only if it sits at opcode 53; the set is dropped either way.
            if (this.menu != null && this.menu.opcode == 53) {
                this.menu.onEvent(this.battleStep, null);
            }
            sprites = null;
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].draw(g, camX, camY);
            sprites[i].stepPhase();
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
            this.activeSprite.despawn();
            this.activeSprite = null;
            return;
        }
        this.activeSprite = sprite;
        busy6 = result;
        if (keepScene) {
            return;
        }
        // When the scene is not kept, the player goes into previousMenu, every named unit is
        // frozen and each temporary arrow is added to currentMenu.
        GameData.previousMenu.add(GameData.player);
        int size = dataStore.itemsByName.size();
        for (int i = 0; i < size; i++) {
            dataStore.items[i].setFrozen(true);
        }
        int tempCount = dataStore.tempCount;
        for (int i = 0; i < tempCount; i++) {
            Arrow arrow = dataStore.tempItems[i];
            GameData.currentMenu.add(arrow);
        }
    }

    /**
     * For every unit that is not passive, clears the flipped, attackable and alert flags and stops
     * and rewinds any status effect; passive units are left untouched.
     */
    public final void nextStep() {
        int size = dataStore.itemsByName.size();
        for (int i = 0; i < size; i++) {
            Unit item;
            if (!(item = dataStore.items[i]).passive) {
                item.setFlipped(false);
                item.setAttackable(false);
                item.setAlert(false);
                if (item.aiTask != null) {
                    StatusEffect.release(item);
                    item.aiTask.enabled = false;
                }
            }
        }
    }

    /**
     * Draws activeSprite once per call. At its last frame the script receives onEffectEvent(1) or
     * onEffectEvent(0) from busy6. The sprite is then dropped if closeActive was set;
     * otherwise it restarts, so it loops and reports again on each cycle.
     */
    private void drawCurrent(Graphics g) {
        if (activeSprite == null) {
            return;
        }
        activeSprite.draw(g, camX, camY);
        if (activeSprite.isDone()) {
            if (menu != null) {
                menu.onEffectEvent(busy6 ? 1 : 0);
            }
            if (closeActive) {
                activeSprite = null;
                closeActive = false;
                return;
            }
            activeSprite.update();
            return;
        }
        activeSprite.stepPhase();
    }

    /**
     * Draws frame dataPosition of animation 0 at every position and advances one frame per call; once
     * the frame count of animation 0 is reached, it rewinds and switches itself off.
     */
    private void drawHitEffect(Graphics g) {
        if (!confirmed) {
            return;
        }
        int length = dataCopy.length;
        for (int i = 0; i < length; i++) {
            // each position packs x in the high 16 bits and y in the low 16 bits
            int x = (dataCopy[i] >> 16 & 0xffff) - camX;
            int y = (dataCopy[i] & 0xffff) - camY;
            // Example: a position packed as 0x00640032 is world (100, 50); with camX 20 and camY
            // 10 it draws at (80, 40). A position is skipped when both screen coordinates are zero
            // or below.
            if (x > 0 || y > 0) {
                effectSprite.spriteSheet.draw(g, 0, dataPosition, x, y, effectSprite);
            }
        }
        dataPosition++;
        if (dataPosition >= effectSprite.spriteSheet.getPartCount(0)) {
            dataPosition = 0;
            confirmed = false;
        }
    }

    /**
     * Shifts the graphics origin by 3, -3, 1 and -1 pixels over four successive calls, then clears
     * confirmOpen (the shake flag) on the fifth call.
     */
    private void shakeScreen(Graphics g) {
        if (!confirmOpen) {
            return;
        }
        int[] offsets = {3, -3, 1, -1};
        if (shakeStep > 3) {
            confirmOpen = false;
            return;
        }
        // Direction 0 or 1 shakes vertically; any other direction shakes horizontally.
        if (GameData.player.direction != 0 && GameData.player.direction != 1) {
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
        int x = GameData.player.posX - camX;
        int y = GameData.player.posY - camY;
        GameData.player.getBounds(bounds);
        int[] widths = {34, 32, 28, 24};
        switch (GameData.player.direction) {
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
     * calling thread for 50 ms, 5 fires a shot using cameraTarget, 6 requests a flash, 17 fires a
     * combo at qualifying units and 18 starts a round. Every other code does nothing.
     */
    public final void runCommand(int param) {
        Player2 player = GameData.player;
        switch (param) {
            case 0:
                blank = false;
                return;
            case 1:
                blank = true;
                backgroundColor = 16777215;
                return;
            case 2:
                blank = true;
                backgroundColor = 0;
                return;
            case 3:
                if (!confirmOpen) {
                    confirmOpen = true;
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
                    // A negative activeSkillB (no charm) disables the shot; charm 1 also plays
                    // resource 52 as the intro animation drawn by drawIntro.
                    if (player.activeSkillB < 0) {
                        return;
                    }
                    battleActive = true;
                    if (player.activeSkillB == 1) {
                        introSprite = new Actor();
                        introSprite.lookupValue = 1;
                        gameData.loadActor((short) 52, introSprite);
                        introSprite.update();
                    }
                    int attackBonus = GameData.player.elementLevel;
                    ObjectInfo info = this.cameraTarget;
                    Arrow arrow;
                    (arrow = new Arrow()).setInfo(info);
                    // Example: a roll of 40 with width 150 gives 60, and an attackBonus of 20
                    // adds 60*20/100 = 12, for 72 in total; each division truncates.
                    arrow.counter = player.rollDamage() * info.width / 100;
                    arrow.counter += arrow.counter * attackBonus / 100;
                    arrow.world = info.frames;
                    arrow.resetAim();
                    dataStore.addTemp(arrow);
                    arrow.moveTo(arrow);
                    arrow.startTick = GameCanvas.playTicks;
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
                    // A negative activeSkillA (no weapon skill) disables the combo.
                    if (player.activeSkillA < 0) {
                        return;
                    }
                    int hits = 0;
                    ObjectInfo info = enemyTheme;
                    SkillEffect skill = player.equipped[2];
                    int size = dataStore.itemsByName.size();
                    for (int i = 0; i < size; i++) {
                        Unit unit;
                        // Only passive units are hit, and only those that are engaged unless
                        // autoPlay2 is set.
                        if ((unit = dataStore.items[i]).passive && (unit.engaged || autoPlay2)) {
                            // Each hit spends skill energy. When that fails the command returns at
                            // once: arrows already made stay, and autoPlay2 and stage.attacking
                            // are not touched.
                            if (skill == null || !skill.consumeEnergy()) {
                                unloadAssets();
                                return;
                            }
                            unloadAssets();
                            // Each hit gives the player 5 plus equipEva (the Thần lực skill's energy bonus); the layout is rebuilt
                            // only when energy lands exactly on 100.
                            player.addEnergy(5 + GameData.player.equipEva);
                            if (player.energy == 100) {
                                rebuildLayout();
                            }
                            Arrow arrow;
                            (arrow = new Arrow()).setInfo(info);
                            // By operator precedence this is (counter + defense/2) * 2: counter 10
                            // and defense 7 give (10 + 3) << 1 = 26. A negative counter uses
                            // baseDamage + defense instead.
                            int damage = unit.counter + (unit.defense >> 1) << 1;
                            arrow.counter = unit.counter < 0 ? unit.baseDamage + unit.defense : damage;
                            arrow.world = info.frames;
                            arrow.resetAim();
                            dataStore.addTemp(arrow);
                            arrow.posX = unit.posX;
                            // The arrow starts 70 pixels above the unit.
                            arrow.posY = unit.posY - 70;
                            arrow.startTick = GameCanvas.playTicks;
                            hits++;
                        }
                    }
                    autoPlay2 = false;
                    // When no unit qualified, the stage's attacking flag is cleared.
                    if (hits == 0) {
                        GameData.stage.battleActive = false;
                        return;
                    }
                    break;
                }
            // Same effect as beginRound.
            case 18:
                confirmPending = true;
                arrowFrame = 0;
                dataStore.selection[0].selected = true;
                break;
            default:
                break;
        }
    }

    /**
     * Camera, blanking, battle and message state are always cleared. The deeper reset runs only
     * when a player exists and screenState is not 1. It empties the menus, releases cached
     * resources and disposes all units, texts and removable arrows, then resets dataStore and
     * ScriptReader.
     */
    public final void resetGame() {
        camX = 0;
        camY = 0;
        runCommand(0);
        battleActive = false;
        hasMenuOpen = false;
        menuShown = false;
        menuChars = null;
        if (GameData.player == null) {
            return;
        }
        if (screenState == 1) {
            return;
        }
        eventRing = new int[20];
        eventCount = 0;
        ItemManager.savedFlag = false;
        GameData.player.buffEffect = null;
        this.input.bits = 0;
        GameData.player.state = 2;
        GameData.player.reset();
        startTime = 0L;
        // Releases resources 71 to 75, then 42 and 52, where 52 is the intro animation that
        // command 5 loads.
        int[] resourceIds = {71, 72, 73, 74, 75};
        for (int i = 0; i < resourceIds.length; i++) {
            gameData.remove(resourceIds[i]);
        }
        gameData.remove(42);
        gameData.remove(52);
        if (GameData.map != null) {
            GameData.map.unload();
        }
        GameData.currentMenu.shutdownAll();
        GameData.previousMenu.shutdownAll();
        GameData.nextMenu.shutdownAll();
        GameData.currentMenu.clear();
        GameData.previousMenu.clear();
        GameData.nextMenu.clear();
        Renderer.resetPool();
        GameData.player.path = null;
        cursor = null;
        GameData.player.leader = null;
        int size = dataStore.itemsByName.size();
        for (int i = 0; i < size; i++) {
            dataStore.items[i].despawn();
        }
        for (int i = 0; i < dataStore.timedCount; i++) {
            dataStore.timedItems[i].despawn();
        }
        for (int i = 0; i < dataStore.textCount; i++) {
            dataStore.texts[i].despawn();
        }
        ImageCache.getInstance().clearCache();
        // A temporary arrow is disposed only when its info is marked removable; dataStore.reset
        // then clears every list regardless.
        for (int i = 0; i < dataStore.tempCount; i++) {
            Arrow arrow;
            if ((arrow = dataStore.tempItems[i]).info.hasFlag()) {
                arrow.despawn();
            }
        }
        dataStore.reset();
        ScriptReader.reset();
    }

    /**
     * Draws the intro actor at four fixed offsets each frame and discards it after its last frame.
     */
    private void drawIntro(Graphics g) {
        if (introSprite == null) {
            return;
        }
        introSprite.drawSprite(g, -80, -10);
        introSprite.drawSprite(g, -80, -130);
        introSprite.drawSprite(g, -240, -10);
        introSprite.drawSprite(g, -240, -130);
        introSprite.stepPhase();
        if (introSprite.isDone()) {
            introSprite = null;
        }
    }

    /**
     * Runs one load stage per call, chosen by battleStep, then always advances battleStep, even when
     * the stage throws, because any exception is swallowed; values above 4 only count upward.
     */
    private void processState() {
        try {
            switch (battleStep) {
                case 1:
                    isLoading = false;
                    currentProfile = null;
                    GameData.script = null;
                    initScene();
                    break;
                case 2:
                    // Stage 2 creates a default player from role1.dat, facing 1, but only when
                    // none exists.
                    if (GameData.player == null) {
                        Player2 player;
                        (player = new Player2()).tag = "V\u0103n Thanh H\u00f2e";
                        GameData.player = player;
                        player.setLevel("role1.dat");
                        player.direction = 1;
                        player.reset();
                    }
                    break;
                case 3:
                    {
                        // Stage 3 wipes the world and rebuilds it from the save record in
                        // GameData.records[animFrame].
                        resetGame();
                        byte[] data = GameData.records[animFrame];
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        DataInputStream in = new DataInputStream(bais);
                        // The header short and int are read and ignored; the stored name follows.
                        in.readShort();
                        in.readInt();
                        playerName = in.readUTF().toCharArray();
                        dataStore.loadState(in);
                        GameData.map.loadState(in);
                        refreshView();
                        GameData.player.load(in);
                        MissionManager.getInstance().loadState(in);
                        GameData.loadValues(in);
                        MusicPlayer.getInstance().load(in);
                        // An unfinished script stored in the save is recreated by file name,
                        // resumed at its saved program counter and kept as menu.
                        if (in.readBoolean()) {
                            String fileName = in.readUTF();
                            menu = new ScriptPlayer(fileName);
                            menu.seek(in.readInt());
                        }
                        // From here on the reads mirror saveState's writes field by field; adding
                        // or reordering one field on either side misreads everything after it.
                        upgradeTutorialDone = in.readBoolean();
                        disabled = in.readBoolean();
                        fullScreen = in.readBoolean();
                        autoSave = in.readBoolean();
                        cutsceneDone = in.readBoolean();
                        introStep = in.readInt();
                        GameData.player.energy = in.readShort();
                        mainPanel.update();
                        isHardMode = in.readBoolean();
                        colorParts[0] = in.readByte();
                        colorParts[1] = in.readByte();
                        colorParts[2] = in.readByte();
                        debugMode = in.readBoolean();
                        if (GameData.player.energy == 100) {
                            rebuildLayout();
                        }
                        GameData.player.mountActive = in.readBoolean();
                        blocked = in.readBoolean();
                        // The stored blocked value is read to keep the stream aligned, but the
                        // flag is always cleared.
                        blocked = false;
                        busy5 = in.readBoolean();
                        swordTutorialDone = in.readBoolean();
                        battleStarted = in.readBoolean();
                        isEnabled = in.readBoolean();
                        // Consumes the lastSaveId int and the hasDrawn boolean that saveState
                        // writes at this point.
                        setFlag(in.readInt(), in.readBoolean());
                        SkillEffect.forceEffect = in.readBoolean();
                        ShopScreen.eventFlag = in.readBoolean();
                        GameData.player.findAutoItems();
                        unloadAssets();
                        readCounters(in);
                        GameData.stage.nextStep();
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
                    followTarget = false;
                    isCameraMoving = false;
                    followPlayer();
                    MissionManager.getInstance().updateActive();
                    GameData.setValue("saveStatus", 1);
                    hasMenuOpen = false;
                    battleActive = false;
                    runCommand(0);
                    battleInited = false;
                    GameData.previousMenu.add(GameData.player);
                    dialogVisible = true;
                    animFrame2 = 0;
                    animIndex = 0;
                    animDelay = 0;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
        battleStep++;
    }

    /**
     * Starts round timing from zero and highlights the first selection entry.
     */
    private void beginRound() {
        confirmPending = true;
        arrowFrame = 0;
        dataStore.selection[0].selected = true;
    }

    /**
     * Writes units, texts, subsystem state, the active script, global flags, counters2 and the
     * checksum. The tail from upgradeTutorialDone onward is read back in the same order by processState
     * stage 3.
     */
    private void saveState(DataOutputStream out) throws IOException {
        ItemManager items = this.dataStore;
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
            // Each text record holds the source id, type, x, y, visibility, state, text and two
            // image blocks.
            Actor2 text = items.texts[i];
            out.writeShort(text.sourceData.id);
            out.writeByte(text.layer);
            out.writeShort(text.posX);
            out.writeShort(text.posY);
            out.writeBoolean(text.enabled);
            out.writeByte(text.state);
            out.writeUTF(text.tag);
            ItemManager.writeBlock(out, text.normalImage);
            ItemManager.writeBlock(out, text.altImage);
        }
        // A zero short always follows the text section.
        out.writeShort(0);
        GameData.map.saveState(out);
        GameData.player.save(out);
        MissionManager.getInstance().saveState(out);
        GameData.saveValues(out);
        MusicPlayer.getInstance().save(out);
        ScriptPlayer script;
        // Only an unfinished active script is saved, as a true flag, its file name and its program
        // counter; otherwise a single false is written.
        if ((script = GameData.script) != null && !script.isFinished()) {
            out.writeBoolean(true);
            out.writeUTF(script.fileName);
            out.writeInt(script.pc);
        } else {
            out.writeBoolean(false);
        }
        out.writeBoolean(upgradeTutorialDone);
        out.writeBoolean(disabled);
        out.writeBoolean(fullScreen);
        out.writeBoolean(autoSave);
        out.writeBoolean(cutsceneDone);
        out.writeInt(introStep);
        out.writeShort(GameData.player.energy);
        out.writeBoolean(isHardMode);
        out.writeByte(colorParts[0]);
        out.writeByte(colorParts[1]);
        out.writeByte(colorParts[2]);
        out.writeBoolean(debugMode);
        out.writeBoolean(GameData.player.mountActive);
        out.writeBoolean(blocked);
        out.writeBoolean(busy5);
        out.writeBoolean(swordTutorialDone);
        out.writeBoolean(battleStarted);
        out.writeBoolean(isEnabled);
        out.writeInt(lastSaveId);
        out.writeBoolean(hasDrawn);
        out.writeBoolean(SkillEffect.forceEffect);
        out.writeBoolean(ShopScreen.eventFlag);
        // Counters are written as a one-byte count followed by UTF key and short value pairs, in
        // the table's enumeration order.
        Enumeration keys = counters2.keys();
        out.writeByte(counters2.size());
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Integer value = (Integer) counters2.get(key);
            out.writeUTF(key);
            out.writeShort(value);
        }
        // The checksum closes the record.
        out.writeShort(checksum);
    }


    // ---- from GameScreen.5.java ----
/*
 * Runs the in-game screen: it restores a saved game from a stream, scrolls a camera toward a
 * clamped target, shows queued toast messages, floats damage-style digit popups from a fixed pool
 * of 20 slots, draws a targeting column effect, and draws a dialog footer with portrait, name
 * plate and wrapped body text. Every drawing method subtracts camX/camY from world coordinates, so
 * camera state is shared by all of them. startMove sets a target and updateCamera must then be
 * called each frame until arrival, when the waiting ScriptPlayer is resumed. addSlot feeds the
 * popup list, and advanceSlots retires entries that drawSlots2 paints.
 */

    /**
     * Reads fields in one fixed order that must match the writer exactly; adding, removing or
     * reordering any read shifts every later value.
     */
    private void loadState(DataInputStream stream) throws IOException {
        // These two values are consumed only to keep the stream aligned.
        stream.readShort();
        stream.readInt();
        playerName = stream.readUTF().toCharArray();
        dataStore.loadState(stream);
        GameData.map.loadState(stream);
        // Runs between the map read and the hero read, so the map is ready before the hero's state
        // is applied to it.
        refreshView();
        GameData.player.load(stream);
        MissionManager.getInstance().loadState(stream);
        GameData.loadValues(stream);
        MusicPlayer.getInstance().load(stream);
        // An optional script follows: a flag, then its name and resume position.
        if (stream.readBoolean()) {
            String mapName = stream.readUTF();
            menu = new ScriptPlayer(mapName);
            menu.seek(stream.readInt());
        }
        upgradeTutorialDone = stream.readBoolean();
        disabled = stream.readBoolean();
        fullScreen = stream.readBoolean();
        autoSave = stream.readBoolean();
        cutsceneDone = stream.readBoolean();
        introStep = stream.readInt();
        GameData.player.energy = stream.readShort();
        mainPanel.update();
        isHardMode = stream.readBoolean();
        // readByte is signed, so stored components above 127 come back negative.
        colorParts[0] = ((int) stream.readByte());
        colorParts[1] = ((int) stream.readByte());
        colorParts[2] = ((int) stream.readByte());
        debugMode = stream.readBoolean();
        // Level 100 triggers a layout rebuild; reading continues afterwards.
        if (GameData.player.energy == 100) {
            this.rebuildLayout();
        }
        GameData.player.mountActive = stream.readBoolean();
        blocked = stream.readBoolean();
        blocked = false;
        busy5 = stream.readBoolean();
        swordTutorialDone = stream.readBoolean();
        battleStarted = stream.readBoolean();
        isEnabled = stream.readBoolean();
        setFlag(stream.readInt(), stream.readBoolean());
        SkillEffect.forceEffect = stream.readBoolean();
        ShopScreen.eventFlag = stream.readBoolean();
        GameData.player.findAutoItems();
        unloadAssets();
        DataInputStream stream1 = stream;
        this.counters2 = new Hashtable();
        // The count is a signed byte; a negative count leaves the table empty.
        byte byte1 = stream1.readByte();
        for (int i = 0; i < byte1; ++i) {
            String string = stream1.readUTF();
            short i1 = stream1.readShort();
            this.counters2.put(string, new Integer(i1));
        }
        this.checksum = stream1.readShort();
        // The HUD and missions are refreshed only after all state has been read, so they see the
        // final values.
        GameData.stage.nextStep();
        MissionManager.getInstance().updateActive();
    }

    /**
     * Draws a vertical three-band column from 30 pixels above unit 0 down 240 pixels, narrowing
     * over frames 0 to 3; frame 4 shows a 2-pixel line and hides the unit. arrowFrame advances on
     * every call, so frames past 4 draw nothing. Example for frame 0 at centre x: outer band from
     * x-12 wide 24, middle inset 2 wide 20, inner inset 9 wide 6.
     */
    private void drawArrows(Graphics graphics) {
        if (!confirmPending) return;
        if (dataStore.selection[0] == null) return;
        int v4 = dataStore.selection[0].posX - camX;
        int v5 = dataStore.selection[0].posY - 30 - camY;
        if (arrowFrame == 0 || arrowFrame == 1 || arrowFrame == 2 || arrowFrame == 3) {
            int v6 = arrowSizes[arrowFrame][0];
            graphics.setColor(8984834);
            graphics.fillRect(v4 - (v6 >> 1), v5, v6, 240);
            graphics.setColor(16724231);
            graphics.fillRect(v4 - (v6 >> 1) + arrowSizes[arrowFrame][1], v5, v6 - (arrowSizes[arrowFrame][1] << 1), 240);
            graphics.setColor(8984834);
            graphics.fillRect(v4 - (v6 >> 1) + arrowSizes[arrowFrame][2], v5, v6 - (arrowSizes[arrowFrame][2] << 1), 240);
            // When the hero's screen x falls inside the column, the hero locks onto unit 0's
            // pending status effect (a fresh copy, as a monster hit gives it).
            if (v4 - (v6 >> 1) <= GameData.player.posX - camX && (v4 - (v6 >> 1) + arrowSizes[0][0] >= GameData.player.posX - camX))
                GameData.player.buffEffect = dataStore.selection[0].pendingTask.copy();
        }
        else if (arrowFrame == 4) {
            graphics.setColor(16724231);
            graphics.fillRect(v4 - 1, v5, 2, 240);
            dataStore.selection[0].hidden = true;
        }
        arrowFrame = arrowFrame + 1;
    }

    /**
     * Pauses 50 ms and ignores any interruption.
     */
    private static void sleepBriefly() {
        try {
            Thread.sleep(50L);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Repeated calls do nothing until confirmOpen is cleared, so shakeStep resets only on the
     * first call.
     */
    private void markStopped() {
        if (confirmOpen) return;
        confirmOpen = true;
        shakeStep = 0;
    }

    /**
     * Stores the array itself at the tail, wraps at 100, and sets closing so drawMessage starts
     * showing it.
     */
    public final void queueMessage(char[] cs) {
        messageQueue[messageTail] = cs;
        ++messageTail;
        if (messageTail >= 100) messageTail = 0;
        ++messageCount;
        closing = true;
    }

    /**
     * Only the head message is drawn; its box is the text width plus 14 and slides up 3 pixels per
     * frame. After seven frames (0, 3, ... 18, then 21) the offset resets and the head advances;
     * when the count reaches zero both indices return to 0.
     */
    private void drawMessage(Graphics graphics) {
        if (!closing) return;
        char[] cs = messageQueue[messageHead];
        int v2 = fontRenderer.measureWidth(cs) + 4 + 10;
        graphics.setColor(16766827);
        graphics.fillRect(3, 180 - messageY, v2, 21);
        graphics.setColor(531216);
        graphics.fillRect(5, 180 - messageY + 2, v2 - 4, 17);
        graphics.setColor(16777215);
        fontRenderer.drawText(graphics, cs, 10, 185 - messageY);
        if (messageY < 21) {
            messageY = messageY + 3;
            if (messageY >= 21) {
                messageY = 0;
                ++messageHead;
                if (messageHead >= 100) messageHead = 0;
                --messageCount;
                if (messageCount == 0) {
                    closing = false;
                    messageTail = 0;
                    messageHead = 0;
                }
            }
        }
    }

    /**
     * Waits until ready is set and any dialog has finished, then turns the cursor unit (the one
     * the player talked to) back to its saved direction loadIndex and refreshes it once; clearing
     * cursor keeps it from firing again.
     */
    private void saveIfPending() {
        if (!ready) return;
        if (GameData.script != null && (!GameData.script.isFinished())) return;
        ready = false;
        if (cursor != null) {
            cursor.direction = loadIndex;
            cursor.notifyMoved();
            cursor = null;
        }
    }

    /**
     * Type 0 sets the NPC's state to 2, type 1 to 7, and type 2 removes it from both the store and
     * the world; unknown names and other types are ignored.
     */
    public final void applyChoice(String name, int type) {
        Actor2 it;
        if ((it = dataStore.findText(name)) == null) return;
        switch (type) {
            case 0:
                it.state = 2;
                it.prepare();
                break;
            case 1:
                it.state = 7;
                it.prepare();
                break;
            case 2:
                dataStore.removeText(it);
                GameData.previousMenu.remove(it);
                break;
            default:
                break;
        }
    }

    /**
     * Slot i owns bytes 5*i to 5*i+4 of cacheSlots, giving offsets 0, 5, ... 95.
     */
    private void initSlots() {
        cacheSlots = new byte[100];
        slotOffsets = new byte[20];
        slotCodes = new short[20];
        slotFlipped = new boolean[20];
        slotItems = new Actor3[20];
        slotDigitCount = new byte[20];
        slotNext = new byte[20];
        slotPrev = new byte[20];
        effectTimers = new byte[20];
        int v2 = 0;
        for (int i = 0; i < 20; ++i) {
            slotOffsets[i] = (byte) v2;
            v2 += 5;
        }
    }

    /**
     * Ignored when 20 popups are active. With an empty list slot 0 is used; otherwise the first
     * slot with no item. The popup is then appended to the list tail.
     */
    public final void addSlot(Actor3 ai, int v3, boolean v2) {
        if (activeCount >= 20) return;
        int v4 = 0;
        if (tailSlot >= 0) {
            for (int i = 0; i < 20; ++i) {
                if (slotItems[i] == null) {
                    v4 = i;
                    break;
                }
            }
        }
        slotFlipped[v4] = v2;
        slotItems[v4] = ai;
        // The actor's bounds are read into its own scratch box only to read its height.
        ai.getBounds(ai.bounds);
        slotCodes[v4] = (short) ai.bounds.height();
        // Two specific actor names get half the lift, the second only on map 16.
        if (ai.tag.equals("Y\u00eau Ti\u00ean")) slotCodes[v4] >>= 1;
        if (ai.tag.equals("Y\u00eau T\u1ed9c H\u1ed9 Ph\u00e1p") && GameData.map.mapId == 16) slotCodes[v4] >>= 1;
        byte v5 = slotOffsets[v4];
        int v6 = 0;
        // Digits are stored least significant first: 305 becomes 5, 0, 3 with a count of 3; zero
        // or negative values store no digits.
        if (v3 > 0) {
            int v7 = v3;
            while (v7 != 0) {
                int v8 = v7 % 10;
                cacheSlots[v5 + v6] = (byte) v8;
                v7 /= 10;
                ++v6;
            }
        }
        slotDigitCount[v4] = (byte) v6;
        slotNext[v4] = -1;
        slotPrev[v4] = (byte) tailSlot;
        if (headSlot < 0) headSlot = v4;
        if (tailSlot >= 0) slotNext[tailSlot] = (byte) v4;
        tailSlot = v4;
        ++activeCount;
    }

    /**
     * Runs once per frame; the next link is read before a slot is unlinked, so traversal continues
     * past removed entries.
     */
    private void advanceSlots() {
        if (headSlot < 0) return;
        int v2 = headSlot;
        while (v2 >= 0) {
            ++effectTimers[v2];
            byte v3 = slotNext[v2];
            // After 8 frames the slot is freed: item cleared, digits zeroed, links reset and the
            // list spliced around it.
            if (effectTimers[v2] >= 8) {
                slotItems[v2] = null;
                byte v4 = slotOffsets[v2];
                for (int i = 0; i < 5; ++i)
                    cacheSlots[v4 + i] = 0;

                byte v5 = slotPrev[v2];
                slotNext[v2] = -1;
                slotPrev[v2] = -1;
                effectTimers[v2] = 0;
                --activeCount;

                if (activeCount == 0) {
                    tailSlot = -1;
                }
                if (headSlot == v2) {
                    headSlot = v3;
                    if (v3 >= 0) slotPrev[v3] = -1;
                    v2 = v3;
                } else {
                    slotNext[v5] = v3;
                    slotPrev[v3] = v5;
                    v2 = v3;
                }
            }
            else {
                v2 = v3;
            }
        }
    }

    /**
     * Walks the list from head; the digit image strip is indexed by digit value, and digits are
     * drawn right to left from the least significant one.
     */
    private void drawSlots2(Graphics graphics) {
        if (activeCount == 0) return;
        for (int v3 = headSlot; v3 >= 0; v3 = slotNext[v3]) {
            byte v4 = effectTimers[v3];
            Actor3 ai;
            int v5 = (ai = slotItems[v3]).posX - camX;
            byte v6 = slotOffsets[v3];
            byte v7 = slotDigitCount[v3];
            // Flipped popups draw overlayImage above the actor and 25-pixel-wide digit cells,
            // stepping left 22 pixels.
            if (slotFlipped[v3]) {
                int v8 = ai.posY - slotCodes[v3] - overlayImage.getHeight() - bannerImage.getHeight() - camY + 42;
                graphics.drawImage(overlayImage, v5 - (overlayImage.getWidth() >> 1), v8, 0);
                int v9 = v5 + (v7 * 25 >> 1) - 25;
                int v10 = v8 + overlayImage.getHeight();
                for (int i = 0; i < v7; ++i) {
                    ImageUtil.drawClipped(graphics, bannerImage, v9, v10, 25 * cacheSlots[v6 + i], 0, 25, bannerImage.getHeight());
                    v9 -= 22;
                }

                return;
            }

            int v11 = ai.posY - slotCodes[v3] - camY - v4 + 42;
            // Start x is centre + count*17/2 - 17; with 3 digits the cells land at +8, -7 and -22,
            // stepping left 15.
            int v12 = v5 + (v7 * 17 >> 1) - 17;
            for (int j = 0; j < v7; ++j) {
                ImageUtil.drawClipped(graphics, blinkImage, v12, v11, 17 * cacheSlots[v6 + j], 0, 17, 17);
                v12 -= 15;
            }
        }
    }

    /**
     * Resets text position and slide. Without a portrait only the flags are set; otherwise the
     * sprite is loaded, its height sets bannerOffset so drawFooter2 places it at y 277 - height,
     * and the start side follows firstStep.
     */
    public final void endScene() {
        Rect s = new Rect();
        slideX = 10;
        cursorX = 0;
        cursorY = 0;
        pathIndex = 0;
        pathStep = 0;
        if (levelIndex <= 0) {
            canMove = true;
            dialogOpen = true;
            return;
        }
        gameData.loadActor(levelIndex, dialogView);
        dialogView.lookupValue = cost;
        dialogView.update();
        bannerX = 3;
        dialogView.getBounds(s);
        bannerOffset = s.height();
        if (!firstStep) bannerX = 317;
        canMove = true;
        dialogOpen = true;

    }

    /**
     * Jumps straight to the target with no animation.
     */
    public final void syncScroll() {
        camX = targetX;
        camY = targetY;
    }

    /**
     * Centres the target on the point, then clamps to the map; e.g. x 100 gives 100 - 160 = -60,
     * clamped to 0.
     */
    public final void moveTo(int x, int y) {
        targetX = x - (screenWidth >> 1);
        targetY = y - (screenHeight >> 1);

        if (targetX < 0) {
            targetX = 0;
        } else if (GameData.map.mapPixelWidth - screenWidth <= targetX) {
            targetX = (GameData.map.mapPixelWidth - screenWidth);
        }

        if (targetY < 0) {
            targetY = 0;
        } else if (GameData.map.mapPixelHeight - screenHeight <= targetY) {
            targetY = (GameData.map.mapPixelHeight - screenHeight);
        }

    }

    /**
     * Step direction is fixed here at 15 pixels per axis; updateCamera then moves toward the
     * target each frame.
     */
    public final void startMove(ScriptPlayer ml, int x, int y) {
        this.menu = ml;
        moveTo(x, y);
        isCameraMoving = true;
        stepX = targetX >= camX ? 15 : -15;
        stepY = targetY >= camY ? 15 : -15;

    }

    /**
     * Each axis moves 15 pixels per frame and snaps once within 15; e.g. 0 toward 40 goes 15, 30,
     * 40. On arrival the waiting script is resumed once and dropped.
     */
    private void updateCamera() {
        if (camX == targetX && camY == targetY) {
            isCameraMoving = false;

            if (menu != null) {
                menu.onEvent(0, null);
                menu = null;
            }
            return;
        }
        if (camX != targetX) {
            if (Math.abs(camX - targetX) < 15) {
                camX = targetX;
            } else {
                camX += stepX;
            }
        }
        if (camY != targetY) {
            if (Math.abs(camY - targetY) < 15) {
                camY = targetY;
            } else {
                camY += stepY;
            }
        }
    }

    /**
     * Stops the music while it plays, drops the popup, marks the game over, selects slot 11 and
     * keeps the text for display.
     */
    public final void showText(String s) {
        if (MusicPlayer.getInstance().playing) MusicPlayer.getInstance().stop();
        if (paused) paused = false;
        gameOver = true;
        active = false;
        selectSlot(11);
        titleText2 = s.toCharArray();
    }

    private void drawFooter2(Graphics graphics) {
        if (!dialogOpen) return;
        // Draws the footer frame as single-pixel rows from 197 to 203, then tiles iconImage3 four
        // times at y 204.
        graphics.setColor(0);
        graphics.drawLine(0, 197, 320, 197);
        graphics.setColor(13210479);
        graphics.drawLine(0, 198, 320, 198);
        graphics.setColor(8474412);
        graphics.drawLine(0, 199, 320, 199);
        graphics.setColor(4403491);
        graphics.drawLine(0, 200, 320, 200);
        graphics.drawLine(0, 201, 320, 201);
        graphics.setColor(0);
        graphics.drawLine(0, 202, 320, 202);
        graphics.setColor(7631228);
        graphics.drawLine(0, 203, 320, 203);
        int v2 = 0;
        for (int v4 = 0; v4 < 4; ++v4) {
            graphics.drawImage(iconImage3, v2, 204, 0);
            v2 += iconImage3.getWidth();
        }

        graphics.drawImage(iconImage1, 0, 197, 0);
        // Transform 2 draws the same image mirrored at the right edge, so each border is one image
        // used twice.
        ImageUtil.drawImageRegion(graphics, iconImage1, 0, 0, iconImage1.getWidth(), iconImage1.getHeight(), 2, 320 - iconImage1.getWidth(), 197, 0);
        graphics.drawImage(bottomImage, 0, 240 - bottomImage.getHeight(), 0);
        ImageUtil.drawImageRegion(graphics, bottomImage, 0, 0, bottomImage.getWidth(), bottomImage.getHeight(), 2, 320 - bottomImage.getWidth(), 240 - bottomImage.getHeight(), 0);

        if (levelIndex > 0) {
            dialogView.posY = 277 - bannerOffset;
            dialogView.posX = bannerX;
            dialogView.drawSprite(graphics, 0, 0);
        }

        int x = 3;
        int w;
        // The name plate is two halves of iconImage2, the second mirrored, 2*w wide, and the name
        // is centred across it.
        int v5 = (w = iconImage2.getWidth()) << 1;
        if (firstStep && levelIndex > 0) x = 317 - v5;
        int y = 197 - iconImage2.getHeight() - 3;
        graphics.drawImage(iconImage2, x, y, 0);
        ImageUtil.drawImageRegion(graphics, iconImage2, 0, 0, w, iconImage2.getHeight(), 2, x + w, y, 0);
        graphics.setColor(16777215);
        int textX = x + (v5 - fontRenderer.measureWidth(nameText) >> 1);
        BitmapFont.drawRun(graphics, nameText, 0, nameText.length, textX, y + 6);
        // slideX runs 10, 70, ... 310, then is capped at 320; the next frame clears canMove, and
        // the portrait moves 7 pixels per frame until then.
        if (slideX >= 320) {
            canMove = false;
        } else {
            slideX = slideX + 60;
            if (slideX > 320) slideX = 320;
            if (firstStep) bannerX = bannerX + 7;
            else bannerX = bannerX - 7;
        }

        // Body text: at most two wrapped lines, starting from the current line offset
        int row = 0;
        int line = this.cursorX;
        int column = this.cursorY;
        int penX = 20;
        int penY = 210;
        int start = lineOffsets[line] >> 16;
        int length = bodyText2.length;
        int wrapLimit = 315 - BitmapFont2.probeWidth;
        // Drawing starts at the current line's start plus the column offset.
        int index = column + start;
        while (row < 2) {
            char ch = bodyText2[index];
            int charW = BitmapFont2.charWidth(ch);
            int next;
            // Wraps when a character would pass x 315, or a space would pass the limit that leaves
            // room for a probe glyph; a wrapped space leaves the pen at 20, any other character
            // continues after its width.
            if ((next = penX + charW) > 315 || ch == ' ' && next > wrapLimit) {
                next = ch == ' ' ? 20 : charW + 20;
                penX = 20;
                penY += 15;
                if (++row >= 2) {
                    break;
                }
            }
            BitmapFont2.drawCharShadow(graphics, ch, penX, penY, 4208452, 16775912);
            penX = next;
            if (++index >= length) {
                break;
            }
        }

        // Unfinished text records where drawing stopped in pathStep; fully shown text sets
        // pathIndex to the line count and animates footerPanel.
        if (index < length) {
            pathStep = index;
            return;
        }
        pathIndex = lineOffsets.length;
        footerPanel.drawSprite(graphics, 0, 0);
        footerPanel.stepPhase();
    }


    // ---- from GameScreen.6.java ----
/*
 * Paints a 320x240 game screen and loads the images and actors it draws. In states 2 and 4, paint
 * picks one full-screen mode (game-over text, fading text, the second half of a fade, scrolling
 * text, help, or the ending inventory). Otherwise it draws the world layers shifted 42 pixels down
 * at the camera offset, then the HUD, overlays, shop and dialog. initScene fills the image and
 * actor fields and must run before paint, which reads them without null checks. Each paint call
 * also advances counters such as backgroundColor, shakeStep, arrowFrame, tabCount and pageScroll, so one
 * call is one frame of animation.
 */

	public final void paint(Graphics graphics) {
		switch (screenState) {
		case 2:
		case 4: {
			// Both flags must be set. The text is wrapped to 280 pixels from x = 20, and half its
			// measured height is subtracted from 120 so that it is centred vertically.
			if (gameOver && active) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 320, 240);
				graphics.setColor(16777215);
				int halfHeight = fontRenderer.measureHeight(titleText2, 280) >> 1;
				fontRenderer.drawWrapped(graphics, titleText2, 20, 120 - halfHeight, 280);
				// Anchor 40 is the MIDP RIGHT | BOTTOM combination, so the label sits in the
				// bottom-right corner.
				fontRenderer.drawAligned(graphics, "V\u1ec1 menu ch\u00ednh", 320, 240, 40);
				return;
			}
			// Alpha only changes while fadeReversing is set. It falls by 25 per frame, so from 255
			// it drops below zero after 11 frames (255 - 275 = -20). Then the mode ends and the
			// script player gets event 0.
			if (fadingOut) {
				ImageUtil.fillBackground(graphics, fadeColor);
				graphics.setColor(fadeColor2);
				fontRenderer.lineCount = fadeAlpha;
				drawTypedText(graphics, fadeText, 2, 0);
				fontRenderer.release();
				if (fadeReversing) {
					fadeAlpha -= 25;
					if (fadeAlpha < 0) {
						fadeReversing = false;
						fadeAlpha = 255;
						fadingOut = false;
						menu.onEvent(0, null);
					}
				}
				return;
			}
			// Second half of the fade: the frozen frame is shown under the overlay.
			if (fading && backgroundColor > bannerHeight >> 1) {
				// backgroundColor keeps rising in this branch. Past bannerHeight the overlay returns
				// early, so only the frozen frame is drawn while fading stays set.
				backgroundColor++;
				graphics.setColor(0);
				if (fadeFrame != null) {
					graphics.drawImage(fadeFrame, 0, 0, 0);
				}
				drawFadeOverlay(graphics);
				return;
			}
			// Text is clipped to a 280x200 box and drawn pageScroll pixels higher each frame, with
			// 14-pixel rows.
			if (clearingText) {
				ImageUtil.fillBackground(graphics, 0);
				graphics.setClip(20, 20, 280, 200);
				int x = 20;
				int y = 20 - pageScroll;
				int lineWidth = 0;
				// Each span packs its start index in the low 16 bits and its length in the high bits.
				int span = lineOffsets[0];
				// For example, a span of 0x00050003 starts at index 3 and covers 5 characters.
				int spanStart = span & 0xffff;
				int spanLength = span >> 16;
				int index = 0;
				int length = textChars.length;
				int spanIndex = 0;
				int lineIndex = 0;
				// lineBreaks holds the character count of each explicit line. A zero entry is an
				// empty line, which the loop below skips by moving down one row.
				int lineLength = lineBreaks[0];
				int column = 0;
				while (index < length) {
					for (; lineLength == 0; lineLength = lineBreaks[lineIndex]) {
						y += 14;
						x = 20;
						lineIndex++;
					}
					// The span colour is set when its first character is reached, and reset to
					// white once its length has been drawn.
					if (index == spanStart) {
						graphics.setColor(lineColors[spanIndex]);
					}
					char c = textChars[index];
					int width = BitmapFont.charWidth(c);
					// Soft wrap: a character that would push the row past 280 pixels starts a new
					// row. That row's width then begins with this character.
					if (lineWidth + width > 280) {
						y += 14;
						x = 20;
						lineWidth = width;
					} else {
						lineWidth += width;
					}
					BitmapFont.drawGlyphAt(graphics, c, x, y);
					x += width;
					// The loop leaves before the span and line bookkeeping, so lineOffsets and
					// lineBreaks are never read past the last character.
					if (++index >= length) {
						break;
					}
					if (index == spanStart + spanLength) {
						spanIndex++;
						span = lineOffsets[spanIndex];
						spanStart = span & 0xffff;
						spanLength = span >> 16;
						graphics.setColor(16777215);
					}
					// column counts characters of the explicit line and is not reset by soft
					// wraps. An explicit break therefore still falls after exactly lineLength
					// characters.
					if (++column == lineLength) {
						column = 0;
						lineIndex++;
						lineLength = lineBreaks[lineIndex];
						y += 14;
						x = 20;
						lineWidth = 0;
					}
				}
				// Height of all drawn rows. Scrolling advances 3 pixels per frame, so 126 pixels
				// of text ends after 42 frames. The mode then clears, the scroll resets and the
				// script resumes.
				int textHeight = y - (20 - pageScroll);
				pageScroll += 3;
				if (pageScroll >= textHeight) {
					clearingText = false;
					pageScroll = 0;
					menu.resume();
				}
				// The full clip is restored before the label is drawn at the bottom-right corner.
				graphics.setClip(0, 0, 320, 240);
				graphics.setColor(16777215);
				fontRenderer.drawAligned(graphics, "B\u1ecf qua", 320, 240, 40);
				return;
			}
			// debugCode records the last step reached, so any exception while drawing the overlays
			// is rethrown with that step in its message. The dialog is drawn alone unless the shop
			// is visible; then the dialog is drawn over the shop.
			if (showHelp) {
				paint2(graphics);
				try {
					if (messageBox.isActive() && !dialogBox.isBusy()) {
						debugCode = 99;
						messageBox.paint(graphics);
					}
					debugCode = 10000;
					if (dialogBox.isBusy()) {
						debugCode = 10001;
						dialogBox.render(graphics);
						debugCode = 10002;
						if (messageBox.isActive()) {
							debugCode = 10003;
							messageBox.paint(graphics);
							debugCode = 10004;
						}
						debugCode = 10005;
						return;
					}
					debugCode = 10006;
					return;
				} catch (Exception e) {
					throw new RuntimeException(new StringBuffer("debug=").append(debugCode).toString());
				}
			}
			// Inventory first, then the dialog, with the shop drawn on top of both.
			if (endingActive) {
				paintInventory(graphics);
				if (messageBox.isActive()) {
					messageBox.paint(graphics);
				}
				if (dialogBox.isBusy()) {
					dialogBox.render(graphics);
					return;
				}
				return;
			}
			// Translations from shake and quake add to the 42-pixel world offset. Only the 42 is
			// undone below, and the full reset later removes the rest.
			applyShake(graphics);
			// Four frames of offsets 3, -3, 1, -1. The offset is horizontal unless the player
			// direction is 0 or 1, in which case it is vertical. shakeStep is not reset here when
			// the quake ends.
			if (confirmOpen) {
				int[] offsets = {3, -3, 1, -1};
				if (shakeStep > 3) {
					confirmOpen = false;
				} else if (GameData.player.direction != 0 && GameData.player.direction != 1) {
					graphics.translate(offsets[shakeStep], 0);
					shakeStep++;
				} else {
					graphics.translate(0, offsets[shakeStep]);
					shakeStep++;
				}
			}
			// The world is drawn 42 pixels lower than the HUD band. Layer order sets overlap:
			// base, ground, events, objects, sprites, effects, tile tops, then the effect layer.
			graphics.translate(0, 42);
			drawBackground(graphics, camX, camY);
			System.currentTimeMillis();
			GameData.nextMenu.paintAll(graphics, camX, camY);
			drawEvents(graphics);
			GameData.previousMenu.paintAll(graphics, camX, camY);
			drawFlash2(graphics);
			drawSprites(graphics);
			GameData.map.drawEffects(graphics, camX, camY);
			GameData.currentMenu.paintAll(graphics, camX, camY);
			// Each time the sprite finishes, the script player gets 1 if busy6 is set and 0
			// otherwise. With closeActive the sprite is dropped; otherwise it restarts, so the
			// signal repeats on every loop.
			if (activeSprite != null) {
				activeSprite.draw(graphics, camX, camY);
				if (activeSprite.isDone()) {
					if (menu != null) {
						menu.onEffectEvent(busy6 ? 1 : 0);
					}
					if (closeActive) {
						activeSprite = null;
						closeActive = false;
					} else {
						activeSprite.update();
					}
				} else {
					activeSprite.stepPhase();
				}
			}
			// Beam falling on the selected unit; it narrows each frame and ends as a thin line.
			if (confirmPending && dataStore.selection[0] != null) {
				// The beam is centred on the selected unit's screen x and starts 30 pixels above
				// its y. It runs 240 pixels down through three nested bands.
				int beamX = dataStore.selection[0].posX - camX;
				int beamY = dataStore.selection[0].posY - 30 - camY;
				if (arrowFrame == 0 || arrowFrame == 1 || arrowFrame == 2 || arrowFrame == 3) {
					int beamWidth = arrowSizes[arrowFrame][0];
					graphics.setColor(8984834);
					graphics.fillRect(beamX - (beamWidth >> 1), beamY, beamWidth, 240);
					graphics.setColor(16724231);
					graphics.fillRect(beamX - (beamWidth >> 1) + arrowSizes[arrowFrame][1], beamY,
							beamWidth - (arrowSizes[arrowFrame][1] << 1), 240);
					graphics.setColor(8984834);
					graphics.fillRect(beamX - (beamWidth >> 1) + arrowSizes[arrowFrame][2], beamY,
							beamWidth - (arrowSizes[arrowFrame][2] << 1), 240);
					// The player gets the unit's skill effect when their screen x lies between the
					// beam's current left edge and that edge plus the frame-0 width of 24.
					if (beamX - (beamWidth >> 1) <= GameData.player.posX - camX
							&& beamX - (beamWidth >> 1) + arrowSizes[0][0] >= GameData.player.posX - camX) {
						GameData.player.buffEffect = dataStore.selection[0].pendingTask.copy();
					}
				} else if (arrowFrame == 4) {
					graphics.setColor(16724231);
					graphics.fillRect(beamX - 1, beamY, 2, 240);
					dataStore.selection[0].hidden = true;
				}
				arrowFrame++;
			}
			drawIntro(graphics);
			drawHitEffect(graphics);
			drawDialogue(graphics);
			if (!dialogOpen) {
				drawMessage(graphics);
			}
			drawMap(graphics);
			drawScene(graphics);
			// Undoes only the world offset; the overlays that follow are drawn in HUD coordinates.
			graphics.translate(0, -42);
			graphics.setClip(0, 0, 320, 240);
			// The HUD is hidden only while the banner is visible and in state 1.
			if (!bannerVisible || bannerState != 1) {
				drawScreen(graphics);
			}
			drawMessages(graphics);
			drawPopup(graphics);
			// Resets translation to zero, which also discards any shake or quake offset before the
			// screen-space overlays.
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			drawMessage2(graphics);
			graphics.setClip(0, 0, 320, 240);
			drawSlots2(graphics);
			drawBanner(graphics);
			drawMenu(graphics);
			drawTriangles(graphics);
			// Captions are drawn when there is no cutscene, or when it has finished and the game
			// is not over.
			if (GameData.script == null || !gameOver && GameData.script != null && GameData.script.isFinished()) {
				drawCaptions(graphics, infoText, infoLabel);
			}
			drawProgressBar(graphics);
			drawFlash(graphics);
			drawFooter2(graphics);
			drawBackdrop(graphics);
			// While the shop is visible, it and any dialog are the last things drawn. The fade,
			// top layer and tick count are skipped for that frame.
			if (dialogBox.isBusy()) {
				dialogBox.render(graphics);
				if (messageBox.isActive()) {
					messageBox.paint(graphics);
				}
				return;
			}
			if (messageBox.isActive()) {
				messageBox.paint(graphics);
			}
			// First half of the fade: the overlay is drawn over the live scene.
			if (fading && backgroundColor <= bannerHeight >> 1) {
				// Returning here also skips paintProgressBar and the tick count during the first half
				// of a fade.
				backgroundColor++;
				drawFadeOverlay(graphics);
				return;
			}
			paintProgressBar(graphics);
			// GameCanvas.tickCount advances only on frames that reach the end of the normal world path.
			GameCanvas.tickCount++;
			break;
		}
		default:
			break;
		}
	}

	private void initScene() {
		// Clears arrived, then loads every image and actor that paint and its helpers use.
		arrived = false;
		iconImage2 = imageBank.getImage((short) 189);
		iconImage1 = imageBank.getImage((short) 190);
		iconImage3 = imageBank.getImage((short) 191);
		bottomImage = imageBank.getImage((short) 199);
		footerPanel = new Actor();
		gameData.loadActor((short) 96, footerPanel);
		footerPanel.posX = 305;
		footerPanel.posY = 233;
		footerPanel.update();
		MusicPlayer.getInstance().delayFrames = 60;
		footerImage2 = imageBank.getImage((short) 51);
		statusIcon = imageBank.getImage((short) 52);
		backdropImage = imageBank.getImage((short) 53);
		digitImage = imageBank.getImage((short) 54);
		// The digit strip is split into nine equal rows, so each glyph's height is the image
		// height divided by 9. badgeIcon below is split the same way.
		digitHeight = digitImage.getHeight() / 9;
		frameIcon = imageBank.getImage((short) 55);
		arrowImage2 = imageBank.getImage((short) 56);
		badgeIcon = imageBank.getImage((short) 57);
		badgeIconHeight = badgeIcon.getHeight() / 9;
		noticeIcon = imageBank.getImage((short) 58);
		cursorImage = imageBank.getImage((short) 59);
		keyIcon = imageBank.getImage((short) 60);
		doorImage = imageBank.getImage((short) 61);
		chestImage = imageBank.getImage((short) 62);
		imageBank.getImage((short) 63);
		itemIcon = imageBank.getImage((short) 64);
		slotImage = imageBank.getImage((short) 65);
		barLeft = imageBank.getImage((short) 66);
		barRight = imageBank.getImage((short) 67);
		barFill = imageBank.getImage((short) 68);
		toolImage = imageBank.getImage((short) 69);
		axeImage = imageBank.getImage((short) 70);
		hammerImage = imageBank.getImage((short) 71);
		gearImage = imageBank.getImage((short) 72);
		bootsImage = imageBank.getImage((short) 73);
		helmImage = imageBank.getImage((short) 74);
		cellImage = imageBank.getImage((short) 75);
		amuletImage = imageBank.getImage((short) 76);
		highlightImage = imageBank.getImage((short) 77);
		emptyIconAlt = imageBank.getImage((short) 78);
		emptyIcon = imageBank.getImage((short) 79);
		digitSheet = imageBank.getImage((short) 135);
		// Each skill icon gets an equal share of the strip width. For example, 180 pixels for 6
		// skill names gives 30.
		bannerCharWidth = digitSheet.getWidth() / Player2.skillNames.length;
		checkImage = imageBank.getImage((short) 155);
		cursorImage2 = imageBank.getImage((short) 80);
		thirdRowImage = imageBank.getImage((short) 81);
		equippedMarkImage = imageBank.getImage((short) 82);
		imageBank.getImage((short) 83);
		footerImage = imageBank.getImage((short) 84);
		// Three actors share resource 62 and differ only in animation index 1, 2 or 3. Each
		// restarts after its animation is set so that the new index takes effect.
		effectAnim = new Actor();
		gameData.loadActor((short) 62, effectAnim);
		effectAnim.lookupValue = 1;
		effectAnim.update();
		leftPanel = new Actor();
		gameData.loadActor((short) 62, leftPanel);
		leftPanel.lookupValue = 2;
		leftPanel.update();
		rightPanel = new Actor();
		gameData.loadActor((short) 62, rightPanel);
		rightPanel.lookupValue = 3;
		rightPanel.update();
		arrowDown = imageBank.getImage((short) 130);
		arrowLeft = imageBank.getImage((short) 131);
		defaultIcon = imageBank.getImage((short) 153);
		arrowUp = imageBank.getImage((short) 132);
		arrowRight = imageBank.getImage((short) 133);
		battleTimer = new Actor();
		gameData.loadActor((short) 54, battleTimer);
		battleTimer.posX = 265;
		battleTimer.posY = 188;
		animator = new Actor();
		gameData.loadActor((short) 56, animator);
		animator.update();
		imageBank.getImage((short) 140);
		imageBank.getImage((short) 141);
		loadResources();
		initImages();
		popupSprite = new Actor();
		gameData.loadActor((short) 97, popupSprite);
		popupSprite.update();
		effectSprite = new Actor();
		gameData.loadActor((short) 77, effectSprite);
		effectSprite.update();
		helpSprite = new Actor();
		gameData.loadActor((short) 87, helpSprite);
		helpSprite.update();
		bottomPanel = new Actor();
		gameData.loadActor((short) 70, bottomPanel);
		bottomPanel.lookupValue = 7;
		bottomPanel.update();
		bonusPercent = new Actor();
		gameData.loadActor((short) 88, bonusPercent);
		bonusPercent.update();
		overlayImage = imageBank.getImage((short) 186);
		bannerImage = imageBank.getImage((short) 188);
		blinkImage = imageBank.getImage((short) 187);
		// One animation index per panel; this array must have as many entries as panels.
		short[] animations = {0, 1};
		int length = panels.length;
		for (int i = 0; i < length; i++) {
			panels[i] = new Actor();
			gameData.loadActor((short) 89, panels[i]);
			panels[i].lookupValue = animations[i];
			panels[i].update();
		}
		dialogImage = imageBank.getImage((short) 223);
		// The bank entry is unloaded after the image is fetched, and the field then keeps the copy
		// recoloured with white.
		imageBank.unloadId((short) 223);
		dialogImage = ImageUtil.recolorImage(dialogImage, 16777215);
		mapLayer = new Actor();
		gameData.loadActor((short) 93, mapLayer);
		mapLayer.update();
		itemList = new Actor();
		gameData.loadActor((short) 110, itemList);
		battleCursor = new Actor();
		gameData.loadActor((short) 109, battleCursor);
		frameImage = imageBank.getImage((short) 226);
		cursorSprite = new Actor();
		gameData.loadActor((short) 108, cursorSprite);
		cursorSprite.update();
		// If reading the bytes fails, imageData keeps its previous value and the rest of
		// initialisation still stands.
		try {
			imageData = imageBank.getBytes(227);
			return;
		} catch (Exception e) {
			return;
		}
	}

	public final void triggerPopup() {
		// The flag is set even if the sprite is not loaded yet; the sprite starts only when it
		// exists.
		paused = true;
		if (popupSprite != null) {
			popupSprite.update();
		}
	}

	private void drawPopup(Graphics graphics) {
		if (!paused) {
			return;
		}
		// Placed 40 pixels below the player in world coordinates. It is drawn, then stepped, and
		// the popup ends once its animation finishes.
		popupSprite.posX = GameData.player.posX;
		popupSprite.posY = GameData.player.posY + 40;
		popupSprite.draw(graphics, camX, camY);
		popupSprite.stepPhase();
		if (popupSprite.isDone()) {
			paused = false;
		}
	}

	private void drawMessages(Graphics graphics) {
		if (audio == null) {
			return;
		}
		graphics.setColor(audio.color);
		graphics.setFont(BitmapFont.font);
		int offsetY = 0;
		// Lines are centred at x = 160 (anchor 33 is HCENTER | TOP), starting at y = 120 and
		// stacked by font height.
		int length = audio.lineBounds.length;
		// lineBounds holds (offset, length) pairs, one pair per line.
		for (int i = 0; i < length; i += 2) {
			graphics.drawChars(audio.chars, audio.lineBounds[i], audio.lineBounds[i + 1], 160, offsetY + 120, 33);
			offsetY += BitmapFont.font.getHeight();
		}
		graphics.setFont(BitmapFont.font);
		tabCount++;
		// tabCount counts drawn frames, so a message stays for 31 frames before it is cleared.
		if (tabCount > 30) {
			audio = null;
			tabCount = 0;
		}
	}

	private void drawBackground(Graphics graphics, int x, int y) {
		// When blank or a menu is open, the tile map is replaced by a fill. The fill is 20 pixels
		// larger on each side so that shake and quake offsets never expose the edges.
		if (!blank && !hasMenuOpen) {
			GameData.map.paint(graphics, x, y);
			return;
		}
		graphics.setColor(backgroundColor);
		graphics.fillRect(-20, -20, 360, 280);
	}

	public final void setFlash(boolean flashing, int flashColor) {
		// The flash covers the whole screen every frame until it is switched off by another
		// setFlash call.
		this.autoPlay = flashing;
		this.flashColor = flashColor;
	}

	private void drawFlash(Graphics graphics) {
		if (!autoPlay) {
			return;
		}
		graphics.setColor(flashColor);
		graphics.fillRect(0, 0, 320, 240);
	}

	private void applyShake(Graphics graphics) {
		if (!busy4) {
			return;
		}
		pauseTicks++;
		// Alternates each frame: odd ticks move the view up 3 pixels and even ticks move it down
		// 3. For example, tick 1 gives -3 and tick 2 gives +3.
		if ((pauseTicks & 1) == 0) {
			graphics.translate(0, 3);
			return;
		}
		graphics.translate(0, -3);
	}

	private void drawFadeOverlay(Graphics graphics) {
		// Once backgroundColor passes bannerHeight, nothing is drawn.
		if (backgroundColor > bannerHeight) {
			return;
		}
		int length = fadeBuffer.length;
		for (int i = 0; i < length; i++) {
			// Keeps each pixel's RGB and replaces only its alpha byte. Step 10 gives 150; step 20
			// gives 510 - 300 = 210.
			fadeBuffer[i] &= 0xffffff;
			if (backgroundColor <= bannerHeight >> 1) {
				fadeBuffer[i] |= backgroundColor * 15 << 24;
			} else {
				fadeBuffer[i] |= 510 - backgroundColor * 15 << 24;
			}
		}
		// The 160x120 buffer is tiled over the four quarters of the screen.
		ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 0, 0, 160, 120, true);
		// fadeBuffer must hold at least 160x120 pixels, with scan length 160, for these four
		// copies.
		ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 0, 120, 160, 120, true);
		ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 160, 0, 160, 120, true);
		ImageUtil.drawRgbFrame(graphics, fadeBuffer, 0, 160, 160, 120, 160, 120, true);
	}


    // ---- from GameScreen.7.java ----
/*
 * Draws each frame of the 320x240 game screen and runs several timed overlays on it: a game over
 * caption, a full-screen typewriter text, a scrolling coloured text, a tabbed help and options
 * overlay, and the map scene with its HUD. paintQuests picks one of these modes per frame from
 * flags that the public show methods set, checking them in a fixed priority order. Transitions
 * move by a fixed step on every paint, so their length is counted in frames. When one finishes,
 * the code calls menu.onEvent(0, null) or menu.resume() to give control back to the script player.
 * The typed-text routines share scrollPos, scrollLen, blinkCounter and fadeColor2, so starting one
 * typed text restarts the reveal of any other.
 */

    /**
     * Picks one drawing mode per frame, in priority order: game over, typed fade text, second half
     * of the fade, scrolling text, help overlay, ending, and finally the full map scene.
     */
    private void paintQuests( Graphics g )
    {
        if ( gameOver && active )
        {

            g.setColor( 0x0 );

            g.fillRect( 0, 0, 320, 240 );
            g.setColor( 0xFFFFFF );

            char[] caption = titleText2;
            int width3 = 280;
            // Centres the wrapped caption on the vertical midpoint 120; a caption 42 px tall
            // starts at 120 - 21 = 99.
            int ypos = 120 - ( fontRenderer.measureHeight( caption, width3 ) >> 1 );

            fontRenderer.drawWrapped( g, caption, 20, ypos, width3 );

            fontRenderer.drawAligned( g, "V\u1ec1 menu ch\u00ednh", 320, 240, Graphics.RIGHT | Graphics.BOTTOM );

        }
        else if ( fadingOut )
        {

            // Same steps as drawFadeText, written inline.
            ImageUtil.fillBackground( g, fadeColor );

            g.setColor( fadeColor2 );

            fontRenderer.lineCount = fadeAlpha;

            drawTypedText( g, fadeText, 2, 0 );

            fontRenderer.release();

            // Counting down from 255 by 25 takes 11 frames to drop below zero (5 - 25 = -20). The
            // state is then reset for the next use and the script player is notified.
            if ( fadeReversing )
            {
                fadeAlpha -= 25;
                if ( fadeAlpha < 0 )
                {
                    fadeReversing = false;
                    fadeAlpha = 255;

                    fadingOut = false;

                    menu.onEvent( 0, null );
                }
            }

        }
        else if ( fading && backgroundColor > ( bannerHeight >> 1 ) )
        {

            // Reached only after the counter passes half of bannerHeight (34 >> 1 = 17). From then
            // on the scene is no longer painted and the frozen fadeFrame stands in behind the
            // overlay; the first half is handled near the end of this method.
            backgroundColor++;

            g.setColor( 0 );

            if ( fadeFrame != null )
            {

                g.drawImage( fadeFrame, 0, 0, 0 );
            }

            drawFadeOverlay( g );

        }
        else
        {

            // Scrolling text: textChars is laid out from lineBreaks and coloured from lineOffsets,
            // starting pageScroll pixels higher on each frame.
            if ( clearingText )
            {

                ImageUtil.fillBackground( g, 0 );

                // Clips to the 280x200 text window so lines scrolled above or below it are hidden.
                g.setClip( 20, 20, 280, 200 );

                int x4 = 20;
                int y4 = 20 - pageScroll;

                int curLineWidth = 0;
                // Unpacks the first colour run; 0x00050003 means the run starts at character 3 and
                // covers 5 characters (3 to 7).
                int colorRun = lineOffsets[0];
                int lineColorChange = colorRun & 0xFFFF;
                int lineColorCount = colorRun >> 0x10;
                int colorIndex = 0;
                int textLength = textChars.length;
                int charIdx = 0;
                int lineBreakIndex2 = 0;
                int lineCharLimit2 = lineBreaks[0];
                int charsOnCurrentLine2 = 0;
                
                while ( charIdx < textLength )
                {
                    // A zero entry in lineBreaks stands for an empty line, so each one adds 14 px
                    // before the next character is drawn.
                    while ( lineCharLimit2 == 0 )
                    {
                        y4 += 14;
                        x4 = 20;
                        lineBreakIndex2++;
                        lineCharLimit2 = lineBreaks[lineBreakIndex2];
                    }
                    // Colour switches on at the first character of the current run; characters
                    // outside runs are drawn in the white set when the previous run ended.
                    if ( charIdx == lineColorChange )
                    {
                        g.setColor( lineColors[colorIndex] );
                    }
                    char charCode = textChars[charIdx];
                    int cw = BitmapFont.charWidth( charCode );
                    // Wraps inside a logical line once the glyphs would pass 280 px; the character
                    // that overflows starts the new row.
                    if ( curLineWidth + cw > 280 )
                    {
                        curLineWidth = cw;
                        x4 = 20;
                        y4 += 14;
                    }
                    else
                    {
                        curLineWidth += cw;
                    }
                    BitmapFont.drawGlyphAt( g, charCode, x4, y4 );
                    x4 += cw;
                    charIdx++;
                    if ( charIdx >= textLength )
                    {
                        break;
                    }
                    // One past the run end, the next packed run is loaded and the colour returns
                    // to white. lineOffsets therefore needs an entry after the last coloured run
                    // if text follows it.
                    if ( charIdx == lineColorChange + lineColorCount )
                    {
                        colorIndex++;
                        colorRun = lineOffsets[colorIndex];
                        lineColorChange = colorRun & 0xFFFF;
                        lineColorCount = colorRun >> 0x10;
                        g.setColor( 0xFFFFFF );
                    }
                    // Ends a logical line after exactly lineBreaks[i] characters and resets the
                    // width used for wrapping.
                    charsOnCurrentLine2++;
                    if ( charsOnCurrentLine2 == lineCharLimit2 )
                    {
                        charsOnCurrentLine2 = 0;
                        lineCharLimit2 = lineBreaks[++lineBreakIndex2];
                        curLineWidth = 0;
                        x4 = 20;
                        y4 += 14;
                    }
                }
                // Total laid-out height, measured from the unscrolled top at y = 20.
                int scrollableHeight = y4 - ( 20 - pageScroll );
                // Scrolls 3 px per frame, so 280 px of text takes 94 frames before scrolling stops
                // and the script player resumes.
                pageScroll += 3;
                if ( pageScroll >= scrollableHeight )
                {
                    clearingText = false;
                    pageScroll = 0;
                    menu.resume();
                }
                // Restores the full-screen clip so the corner caption is not cut off by the text
                // window.
                g.setClip( 0, 0, 320, 240 );
                g.setColor( 0xFFFFFF );

                fontRenderer.drawAligned( g, "B\u1ecf qua", 320, 240, Graphics.RIGHT | Graphics.BOTTOM );

            }
            else if ( showHelp )
            {

                // Help overlay: the row of viewMode tabs, then the panel for viewMode, then any
                // shop and message dialogs on top.
                drawSkillRow( g, listValues, viewMode );

                switch ( viewMode )
                {
                    case 0:
                        {
                            drawStatusPanel( g );
                            break;
                        }
                    case 1:
                        {
                            // Any exception from the inventory panel is ignored, so that panel is
                            // simply left unfinished for this frame.
                            try
                            {
                                drawEquipment( g );
                            }
                            catch ( Exception e )
                            {
                            }
                            break;
                        }
                    case 2:
                        {
                            drawUpgradeScreen( g );
                            break;
                        }
                    case 0x03:
                        {

                            paintTutorial( g );
                            break;
                        }
                    case 0x04:
                        {

                            paintSkills( g );
                            break;
                        }
                    case 0x05:
                        {

                            drawMinimap( g );
                            break;
                        }
                    case 0x06:
                        {

                            // Options pages: 0 is the list of levels, 1 and 2 show the message box
                            // dialog, 3 shows level bars and 4 shows a scrolling text.
                            switch ( scrollPos2 )
                            {
                                case 0:
                                    {
                                        int char_black = 0x3A3E41;

                                        int y5 = 40;
                                        int _hakh = keyIcon.getHeight();
                                        int _hakw = keyIcon.getWidth();
                                        int iconX = 223 - _hakw;

                                        // Rows start at y 40 and are 37 px apart, each a 120x28
                                        // frame.
                                        int i2 = choices.length;

                                        for ( int i3 = 0; i3 < i2; i3++ )
                                        {
                                            g.setColor( char_black );
                                            g.drawRect( 100, y5, 120, 28 );

                                            // Draw icon

                                            int iconY = ( y5 + 28 - _hakh ) + 2;

                                            // The icon sits at the frame's left edge and is drawn
                                            // again at 223 minus its width, through
                                            // drawImageRegion with transform value 2.
                                            g.drawImage( keyIcon, 98, iconY, 0 );
                                            ImageUtil.drawImageRegion( g, keyIcon, 0, 0, _hakw, _hakh, 0x02, iconX, iconY, 0 );

                                            // Cursor
                                            if ( i3 == choiceIndex && redraw )
                                            {

                                                // The white inner frame and the cursor image mark
                                                // the selected row, and appear only on frames where
                                                // redraw is true.
                                                g.setColor( 0xFFFFFF );
                                                g.drawRect( 105, y5 + 5, 110, 18 );

                                                g.drawImage( cursorImage, 208, y5 + 16, 0 );

                                            }

                                            // text

                                            g.setColor( 0xF2EAC5 );

                                            char[] caption = null;

                                            switch ( choices[i3] )
                                            {
                                                case 0x00:
                                                    {
                                                        caption = labelOff;
                                                        break;
                                                    }
                                                case 0x01:
                                                    {
                                                        caption = labelLow;
                                                        break;
                                                    }
                                                case 0x02:
                                                    {
                                                        caption = labelMid;
                                                        break;
                                                    }
                                                case 0x03:
                                                    {
                                                        caption = labelHigh;
                                                        break;
                                                    }
                                                case 0x04:
                                                    {
                                                        caption = labelMax;
                                                        break;
                                                    }
                                            }

                                            // ypos here holds the caption width; a 60 px caption
                                            // is drawn at x = (320 - 60) >> 1 = 130.
                                            int ypos = fontRenderer.measureWidth( caption );

                                            fontRenderer.drawText( g, caption, ( 320 - ypos ) >> 1, y5 + 9 );

                                            y5 += 37;
                                        }

                                        drawFooter( g, true, true );

                                        break;
                                    }
                                case 0x01:
                                case 0x02:
                                    {
                                        messageBox.paintDialog( g, animFrame, cursorImage, redraw );


                                        if ( animating4 )
                                        {

                                            DialogScreen.drawFrame( g, 110, 120, 100, 22 );

                                            g.setColor( 0x403744 );

                                            // The count passed runs from creditsText.length - 3 up
                                            // to length, growing by one per frame and wrapping
                                            // after four frames.
                                            fontRenderer.drawCentered( g, creditsText, ( 0 ), ( ( creditsText.length - 0x03 ) + creditsLine ), 160, 124 );

                                            creditsLine++;
                                            if ( creditsLine >= 0x04 )
                                            {
                                                creditsLine = 0;
                                            }
                                        }

                                        drawFooter( g, true, true );

                                        break;
                                    }
                                case 0x03:
                                    {

                                        messageBox.paintLevelBars( g, 0xFFFFFF );

                                        drawFooter( g, false, true );

                                        break;
                                    }
                                case 0x04:
                                    {

                                        // A 280x160 window at y 50 clips creditsBody while it
                                        // scrolls up by scrollY2.
                                        g.setClip( 20, 50, 280, 160 );

                                        g.setColor( 0xFFFFFF );

                                        scrollHeight = fontRenderer.drawWrapped( g, creditsBody, 20, 50 - scrollY2, 280 );

                                        g.setClip( 0, 0, 320, 240 );

                                        // Scroll range is the text height minus 28.
                                        drawScrollBar( g, 310, 50, 160, scrollY2, scrollHeight - 28 );

                                        drawFooter( g, false, true );

                                        break;
                                    }
                            }
                            break;
                        }
                }

                // debugCode records the last step reached, so a failure in the dialog painting
                // surfaces as a RuntimeException naming that step.
                try
                {

                    if ( messageBox.isActive() && !dialogBox.isBusy() )
                    {
                        debugCode = 99;
                        messageBox.paint( g );
                    }
                    debugCode = 10000;
                    if ( dialogBox.isBusy() )
                    {
                        debugCode = 10001;
                        dialogBox.render( g );
                        debugCode = 10002;
                        if ( messageBox.isActive() )
                        {
                            debugCode = 10003;
                            messageBox.paint( g );
                            debugCode = 10004;
                        }
                        debugCode = 10005;
                    }
                    else
                    {
                        debugCode = 10006;
                    }

                }
                catch ( Exception e )
                {
                    throw new RuntimeException( "debug=" + debugCode );

                }

            }
            else
            {

                // The ending view skips the map and HUD entirely and returns before the fade and
                // tick handling below.
                if ( endingActive )
                {

                    paintInventory( g );

                    if ( messageBox.isActive() )
                    {
                        messageBox.paint( g );
                    }
                    if ( dialogBox.isBusy() )
                    {
                        dialogBox.render( g );
                    }
                    return;
                }

                applyShake( g );

                shakeScreen( g );

                // The map layers are drawn 42 px lower, below the top HUD area; the translation is
                // undone after drawScene.
                g.translate( 0, 42 );

                drawBackground( g, camX, camY );

                System.currentTimeMillis();

                // Layer order from back to front: background, nextMenu, events, previousMenu,
                // flash, sprites, the map's effects, currentMenu, then the overlays drawn at camX and
                // camY.
                GameData.nextMenu.paintAll( g, camX, camY );

                drawEvents( g );

                GameData.previousMenu.paintAll( g, camX, camY );

                drawFlash2( g );

                drawSprites( g );

                GameData.map.drawEffects( g, camX, camY );

                GameData.currentMenu.paintAll( g, camX, camY );

                drawCurrent( g );

                drawArrows( g );

                drawIntro( g );

                drawHitEffect( g );

                drawDialogue( g );

                if ( !dialogOpen )
                {
                    drawMessage( g );
                }

                drawMap( g );

                drawScene( g );

                g.translate( 0, -42 );
                g.setClip( 0, 0, 320, 240 );

                // drawScreen is skipped only while the letterbox banner is fully open (state 1).
                if ( !bannerVisible || bannerState != 1 )
                {
                    drawScreen( g );
                }

                drawMessages( g );

                drawPopup( g );

                // Resets the translation to the origin whatever earlier draw calls left behind, so
                // the HUD below uses screen coordinates.
                g.translate( -g.getTranslateX(), -g.getTranslateY() );

                drawMessage2( g );

                g.setClip( 0, 0, 320, 240 );

                drawSlots2( g );

                drawBanner( g );

                drawMenu( g );

                drawTriangles( g );

                if ( GameData.script == null || ( !gameOver && GameData.script != null && GameData.script.isFinished() ) )
                {
                    drawCaptions( g, infoText, infoLabel );
                }

                drawProgressBar( g );

                drawFlash( g );

                drawFooter2( g );

                drawBackdrop( g );

                // With the shop busy, the message box is drawn after it so it stays on top; the
                // fade and tick counting wait until the shop is no longer busy.
                if ( dialogBox.isBusy() )
                {
                    dialogBox.render( g );

                    if ( messageBox.isActive() )
                    {
                        messageBox.paint( g );
                    }
                }
                else
                {

                    if ( messageBox.isActive() )
                    {
                        messageBox.paint( g );
                    }

                    // First half of the fade: the counter climbs to 17 (bannerHeight >> 1) while
                    // the overlay is drawn over the live scene. Past 17, the branch near the top
                    // of this method takes over.
                    if ( fading && backgroundColor <= ( bannerHeight >> 1 ) )
                    {
                        backgroundColor++;

                        drawFadeOverlay( g );

                    }
                    else
                    {

                        paintProgressBar( g );

                        // GameCanvas.tickCount only advances on frames with no busy shop and no
                        // first-half fade.
                        GameCanvas.tickCount++;
                    }
                }
            }
        }
    }

    /**
     * Draws the health bar of selection[0] with titleText above it; nothing is drawn when that
     * unit is null or invisible.
     */
    private void drawProgressBar(Graphics g) {
    if (GameData.script == null || GameData.script.isFinished()) {
        Unit hero;
        if ((hero = dataStore.selection[0]) != null && !hero.invisible) {

            g.setColor(0);
            g.fillRect(28, 207, 264, 11);

            g.setColor(0x5B247F);
            g.fillRect(29, 209, 262, 7);

            g.setColor(0xEA1F00);
            // The fill is scaled to 260 px, so healthPercent 50 gives 50 * 260 / 100 = 130 px.
            g.fillRect(30, 210, hero.healthPercent * 260 / 100, 5);

            g.setColor(0xFFFFFF);
            g.fillRect(28, 207, 264, 1);
            BitmapFont.getInstance().drawOutlined(g, titleText, 30, 190, 0xEA1F00, 0);
            
        }
    }
}

    /**
     * Starts a new typed message from its first character. scrollPos and scrollLen are shared with
     * the fade text, so any reveal in progress restarts.
     */
    public final void showMessage(char[] infoLabel )
    {
        menuShown = true;
        menuChars = infoLabel;
        scrollPos = 0;
        scrollLen = 0;
    }

    /**
     * Draws menuChars typed at one character every 5 frames, lifted 30 px above centre.
     */
    private void drawMessage2( Graphics g )
    {
        if ( menuShown == false )
        {
            return;

        }

        fadeColor2 = 0xFFFF00;
        drawTypedText( g, menuChars, 5, 30 );
    }

    /**
     * Stops the typed message and drops its text.
     */
    private void hideMessage()
    {
        menuShown = false;
        menuChars = null;
    
    }

    /**
     * Starts the full-screen typed text at full fadeAlpha with its reveal at the first character;
     * from the next paint, paintQuests shows it ahead of the scene.
     */
    public final void showFadeText( char[] text, int bgColor, int textColor )
    {
        fadingOut = true;
        fadeText = text;
        fadeColor = bgColor;
        fadeColor2 = textColor;
        scrollPos = 0;
        scrollLen = 0;
        fadeAlpha = 255;
        fadeReversing = false;

    }

    /**
     * Paints one frame of the fade text and, once fadeReversing is set, counts fadeAlpha down
     * until the script player is notified.
     */
    private void drawFadeText( Graphics g )
    {

        ImageUtil.fillBackground( g, fadeColor );

        g.setColor( fadeColor2 );

        fontRenderer.lineCount = fadeAlpha;

        drawTypedText( g, fadeText, 2, 0 );

        fontRenderer.release();

        if ( fadeReversing )
        {
            fadeAlpha -= 25;
            if ( fadeAlpha < 0 )
            {
                fadeReversing = false;
                fadeAlpha = 255;

                fadingOut = false;

                menu.onEvent( 0, null );
            }
        }
    }

    /**
     * Draws the text typewriter style, vertically centred; '&' breaks a line and '$' ends the text.
     * Every 'speed' frames one more character is revealed.
     */
    private void drawTypedText( Graphics g, char[] text, int speed, int yShift )
    {

        // The first pass measures the height from scrollPos up to '$', with 14 px per line and
        // wraps at 280 px by BitmapFont widths.
        int textHeight = 14;
        int lineWidth = 0;
        int charIdx = scrollPos;
        int length = text.length;

        for ( ; charIdx < length; charIdx++ )
        {
            char ch = text[charIdx];
            if ( ch == '&' )
            {
                textHeight += 14;
            }
            else
            {
                if ( ch == '$' )
                {
                    break;
                }
                int cw = BitmapFont.charWidth( ch );
                if ( lineWidth + cw > 280 )
                {
                    textHeight += 14;
                    lineWidth = cw;
                }
                else
                {
                    lineWidth += cw;
                }
            }
        }
        // Two measured lines (28 px) give top = (240 - 28) >> 1 = 106.
        int top = ( 240 - textHeight ) >> 1;
        int xPos = 20;
        int yPos = top - yShift;
        // A space that would cross 315 - probeWidth wraps early, which keeps a word from starting
        // right at the edge.
        int maxVisible = 315 - BitmapFont2.probeWidth;
        // Early wrapping at spaces is turned off for the last six revealed characters.
        int maxIndex = scrollLen - 6;
        // Draws characters scrollPos through scrollPos + scrollLen inclusive, so one character
        // shows even when scrollLen is 0. Lines advance 19 px, while the measuring pass used 14
        // px.
        for ( int u = 0; u <= scrollLen; u++ )
        {
            char ch = text[u + scrollPos];
            if ( ch == '&' )
            {
                xPos = 20;
                yPos += 19;
            }
            else if ( ch != '$' )
            {
                int cw = BitmapFont2.charWidth( ch );
                int nextStep = xPos + cw;
                // wrap at the right edge, or at a space near it unless the text is nearly done
                if ( nextStep > 315 || ch == ' ' && nextStep > maxVisible && u < maxIndex )
                {
                    xPos = 20;
                    yPos += 19;
                    // A space that causes a wrap is not drawn, so the new line does not start with
                    // a blank.
                    if ( ch == ' ' )
                    {
                        continue;
                    }
                    nextStep = cw;
                }
                BitmapFont2.drawCharShadow( g, ch, xPos, yPos, fadeColor2, 0 );
                xPos = nextStep;
            }
        }
        // Reveal pacing: a new character appears only when blinkCounter reaches speed, so speed 2
        // reveals one every other frame.
        blinkCounter++;
        if ( blinkCounter < speed )
        {
            return;
        }
        blinkCounter = 0;
        // The reveal stops at the second-to-last character of the array or at a '$'.
        int pos = scrollPos + scrollLen;
        if ( pos >= ( text.length - 1 ) )
        {
            return;
        }
        if ( text[pos] == '$' )
        {
            return;

        }
        // Skips '&' breaks after the next character, so a line break is revealed together with the
        // character that follows it. With scrollPos 0, scrollLen 3 and text[4] == '&', scrollLen
        // becomes 5.
        int firstIdx = pos + 1;
        char firstCh;
        for ( firstCh = text[firstIdx]; firstCh == '&'; firstCh = text[firstIdx] )
        {
            firstIdx++;
            if ( firstIdx >= text.length )
            {
                break;
            }
        }
        int i8 = firstIdx - scrollPos;
        scrollLen = i8;
    }

    /**
     * Starts the letterbox bars opening from zero height; drawBanner grows them on each frame.
     */
    public final void showBanner()
    {
        bannerVisible = true;
        bannerState = 0;
        bannerOffset2 = 0;
    }

    /**
     * Switches the banner to closing; drawBanner shrinks the bars and hides them when they reach
     * zero.
     */
    public final void closeDialog()
    {
        bannerState = 2;
    }

    /**
     * Draws the top and bottom letterbox bars with backdropImage on their inner edges, then moves
     * them by one 2 px step.
     */
    private void drawBanner( Graphics g )
    {
        if ( !bannerVisible )
        {
            return;
        }
        // Nothing is drawn at height zero, so the first opening frame and the last closing frame
        // are empty.
        if ( bannerOffset2 > 0 )
        {
            g.setColor( 0 );
            g.fillRect( 0, 0, 320, bannerOffset2 );
            g.fillRect( 0, 240 - bannerOffset2, 320, bannerOffset2 );

            g.drawImage( backdropImage, 0, bannerOffset2, 0 );
            // The copy on the bottom bar goes through drawImageRegion with transform value 3 and
            // anchor 36, which equals Graphics.BOTTOM | Graphics.LEFT, so it hangs above the bar's
            // top edge.
            ImageUtil.drawImageRegion( g, backdropImage, 0, 0, backdropImage.getWidth(), backdropImage.getHeight(), 3, 0, 240 - bannerOffset2, 36 );

        }

        // Opening grows 2 px per frame to 34, which takes 17 frames; the height is then pinned to
        // 34 and the script player notified once.
        if ( bannerState == 0 )
        {
            if ( bannerOffset2 < 34 )
            {
                bannerOffset2 += 2;
            }
            if ( bannerOffset2 >= 34 )
            {
                bannerOffset2 = 34;
                bannerState = 1;
                menu.onEvent( 0, null );
            }
        }
        else if ( bannerState == 2 )
        {
            // Closing shrinks 2 px per frame; at zero the banner is hidden and the script player
            // is notified.
            bannerOffset2 -= 2;
            if ( bannerOffset2 <= 0 )
            {
                bannerOffset2 = 0;
                bannerVisible = false;

                menu.onEvent( 0, null );
            }
        }
    }


    // ---- moved from GameScreen.8.java ----
    /*
     * Drives the main play screen every frame and runs a background loop that starts a new game, loads
     * a save or writes one. update() does work only when screenState is 2. It checks the active layers
     * in a fixed order and stops at the first one that owns the frame: game over, an open dialog, a
     * camera pan, a sub mode, a message box, and finally normal play. Normal play ticks the hero,
     * camera, entities, NPCs and effects, then expires timed effect slots. run() advances battleStep
     * once per loop pass while battleInited is true, so each setup stage gets its own pass; the load path
     * ends by switching screenState to 2.
     */
    /**
     * Main game screen: runs the per-frame update of the play state and the
     * background thread that loads and saves games.
     */


    /**
     * Returns early at each layer that owns the frame, so later layers do not run on that frame.
     */
    public final void update() {
        debugCode = 1000;
        switch (screenState) {
            case 2:
                {
                    processKeyQueue();
                    if (gameOver) {
                        // Teardown waits until GAMEOVER is 1; until then every frame returns here
                        // with nothing else updated.
                        if (GameData.getValue("GAMEOVER") == 1) {
                            // Clears the font overlay flags before the layer is popped and the
                            // stage reset, then drops the screen script and leaves to the title.
                            GameData.shop.waiting = false;
                            GameData.shop.messageMode = false;
                            GameData.shop.popupOpen = false;
                            GameData.shop.imageMode = false;
                            GameCanvas.popLayer();
                            GameData.stage.resetGame();
                            GameData.script = null;
                            GameData.stage.blocked = false;
                            resetGame2();
                        }
                        return;
                    }
                    if (!showHelp) {
                        // Play ticks count only outside sub modes.
                        GameCanvas.playTicks++;
                    }
                    updateAll();
                    // While a dialog is open, the world keeps animating but the hero is not
                    // updated and keys serve only for paging.
                    if (dialogOpen) {
                        GameData.previousMenu.updateAll();
                        GameData.currentMenu.updateAll();
                        GameData.nextMenu.updateAll();
                        dataStore.updateTempItems();
                        // Confirm key turns the dialog page or closes it after the last line
                        if (!canMove) {
                            // Other keys are swallowed by clearing keys, so they cannot trigger
                            // actions on later frames.
                            if (!input.isPressed(14) && !input.isPressed(5)) {
                                input.bits = 0;
                                break;
                            }
                            input.bits = 0;
                            int pageCount = lineOffsets.length;
                            // Past the last page, or on the last line of the final page, the
                            // dialog closes instead of turning. Example: with three pages and
                            // pageInfo[2] & 0x7f equal to 4, it closes when pageEnd is 2 and
                            // lineEnd is 3.
                            if (pathIndex >= pageCount) {
                                endPath();
                                break;
                            }
                            if (pathIndex == pageCount - 1) {
                                int lineCount = lineOffsets[pathIndex] & 0x7f;
                                if (pathStep == lineCount - 1) {
                                    endPath();
                                    break;
                                }
                            }
                            cursorX = pathIndex;
                            cursorY = pathStep;
                        }
                        return;
                    }
                    if (isCameraMoving) {
                        // The pan ends only when both axes match the target. A waiting script then
                        // gets event 0 once and is dropped.
                        if (camX == targetX && camY == targetY) {
                            isCameraMoving = false;
                            if (menu != null) {
                                menu.onEvent(0, null);
                                menu = null;
                            }
                        } else {
                            if (camX != targetX) {
                                // Within 15 of the target the axis snaps to it instead of
                                // stepping. Example: scrollX 100, targetX 130 and stepX 10 give
                                // 110, then 120, then a snap to 130 because the gap of 10 is under
                                // 15.
                                if (Math.abs(camX - targetX) < 15) {
                                    camX = targetX;
                                } else {
                                    camX += stepX;
                                }
                            }
                            if (camY != targetY) {
                                if (Math.abs(camY - targetY) < 15) {
                                    camY = targetY;
                                } else {
                                    camY += stepY;
                                }
                            }
                        }
                        GameData.previousMenu.updateAll();
                        GameData.currentMenu.updateAll();
                        GameData.nextMenu.updateAll();
                        dataStore.updateTempItems();
                        return;
                    }
                    // The map layer animates in sub modes and normal play, but not during dialogs
                    // or pans.
                    helpSprite.stepPhase();
                    if (showHelp) {
                        // An active message box takes the input before the sub mode does.
                        if (messageBox.isActive()) {
                            messageBox.handleKeyInput();
                            return;
                        }
                        switch (viewMode) {
                            case 2:
                                {
                                    if (animating) {
                                        animFrame3++;
                                        if (animFrame3 >= 8) {
                                            animFrame3 = 0;
                                        }
                                    }
                                    // The sparkle runs only while a material is selected; setting
                                    // upgradeMaterial to null stops it.
                                    if (canUpgrade && battleTarget != null) {
                                        if (animator.isDone()) {
                                            animator.update();
                                        } else {
                                            animator.stepPhase();
                                        }
                                    }
                                    Player2 hero = GameData.player;
                                    // Until the upgrade effect is playing, each frame only
                                    // advances it; the result is read once it plays.
                                    if (!battleTimer.isDone()) {
                                        battleTimer.stepPhase();
                                        return;
                                    }
                                    // Result 1 applies the upgrade once; the result is cleared
                                    // first so later frames do not apply it again.
                                    if (battleTimer.lookupValue == 1) {
                                        battleTimer.lookupValue = 0;
                                        battleTimer.update();
                                        // Bonus entries 0, 1, 5 and 6 feed attack, defense, magic
                                        // and speed; the other entries are not used here.
                                        int[] bonus = battleTarget.computeStats(0);
                                        SkillEffect equipped;
                                        // An equipped item is taken off while its stats change
                                        if ((equipped = hero.equipped[selectedItem.getTemplateType() - 1]) == selectedItem) {
                                            selectedItem.tickRemove();
                                        }
                                        selectedItem.slot++;
                                        selectedItem.hitBonus += bonus[0];
                                        selectedItem.speedBonus += bonus[1];
                                        selectedItem.armorBonus += bonus[5];
                                        selectedItem.spiritBonus += bonus[6];
                                        // equipped was taken before unequip, so this still tells
                                        // whether to put the item back on and recalculate the
                                        // hero's stats from the new values.
                                        if (equipped == selectedItem) {
                                            selectedItem.tickEffects();
                                            hero.recalcStats();
                                        }
                                        // A success uses one material. At zero the item is removed
                                        // from the hero and the reference cleared.
                                        battleTarget.value--;
                                        if (battleTarget.value == 0) {
                                            hero.removeOne(battleTarget.getTemplateId());
                                            battleTarget = null;
                                        }
                                        selectSkill(cursorSlot);
                                        refreshUpgradePreview();
                                        char[] text = "Ch\u00fac m\u1eebng C\u01b0\u1eddng h\u00f3a th\u00e0nh c\u00f4ng"
                                                .toCharArray();
                                        messageBox.showText(text);
                                        dialogStep = 7;
                                        return;
                                    }
                                    // Result 2 removes the material by id, refreshes the slot and
                                    // list, and clears the result so this runs once.
                                    if (battleTimer.lookupValue == 2) {
                                        char[] text = "R\u1ea5t ti\u1ebfc&C\u01b0\u1eddng h\u00f3a th\u1ea5t b\u1ea1i"
                                                .toCharArray();
                                        messageBox.showText(text);
                                        hero.removeOne(battleTarget.getTemplateId());
                                        selectSkill(cursorSlot);
                                        refreshUpgradePreview();
                                        battleTimer.lookupValue = 0;
                                    }
                                    battleTimer.update();
                                    break;
                                }
                            case 5:
                                {
                                    // Scroll the map view with the direction keys
                                    if (input.isPressed(10)) {
                                        // Left scrolling stops at 0.
                                        scrollX -= 5;
                                        if (scrollX < 0) {
                                            scrollX = 0;
                                        }
                                    }
                                    // Right scrolling works only on maps wider than 300, and viewX
                                    // tops out at viewWidth minus 300; a width of 500 gives 200.
                                    if (input.isPressed(12) && mapWidth > 300) {
                                        scrollX += 5;
                                        if (scrollX > mapWidth - 320 + 20) {
                                            scrollX = mapWidth - 320 + 20;
                                        }
                                    }
                                    if (input.isPressed(11)) {
                                        scrollY -= 5;
                                        if (scrollY < 0) {
                                            scrollY = 0;
                                        }
                                    }
                                    // Down scrolling needs a height over 160, and viewY tops out
                                    // at viewHeight minus 160; a height of 400 gives 240.
                                    if (input.isPressed(13) && mapHeight2 > 160) {
                                        scrollY += 5;
                                        if (scrollY > mapHeight2 - 240 + 80) {
                                            scrollY = mapHeight2 - 240 + 80;
                                        }
                                    }
                                    // The map sub mode never runs the world update below.
                                    return;
                                }
                            default:
                                break;
                        }
                        return;
                    }
                    if (autoSave) {
                        // Once the treasure value reads 1, the tutorial is marked learned and text
                        // 184 is shown as five segments. Each length pairs with the colour at the
                        // same index.
                        if (GameData.getValue("H\u1ecdc v\u1ec1 Ph\u00e1p B\u1ea3o") == 1) {
                            fullScreen = true;
                            autoSave = false;
                            int[] lengths = {9, 7, 10, 4, 15};
                            int[] colors = {16777215, 16711680, 16777215, 16711680, 16777215};
                            char[] text = textBundle.getText((short) 184);
                            messageBox.showTextLines(text, lengths, colors);
                        }
                    }
                    if (exitRequested2) {
                        // Stage 2 moves to 10 for the advanced lesson and stage 4 moves to 5 for
                        // the basic one. Because the new stage fails this test, each lesson starts
                        // once.
                        if ((introStep == 4 || introStep == 2)
                                && GameData.getValue("H\u1ecdc v\u1ec1 Th\u1ea7n kh\u00ed") == 1) {
                            if (introStep == 2) {
                                introStep = 10;
                                clearScreen();
                            } else {
                                introStep = 5;
                                loadChapter();
                            }
                        }
                    }
                    // With a message box up in normal play, the camera, NPCs and effects still
                    // run, but the hero and entity ticks pause.
                    if (messageBox.isActive()) {
                        GameData.previousMenu.updateAll();
                        GameData.currentMenu.updateAll();
                        GameData.nextMenu.updateAll();
                        messageBox.handleKeyInput();
                        return;
                    }
                    // The full world update runs only while the menu is closed and play is not
                    // suspended.
                    if (!dialogBox.isBusy() && !endingActive) {
                        if (!battleInited) {
                            advanceScript();
                        }
                        if (GameData.player != null) {
                            GameData.player.paint();
                        }
                        GameData.previousMenu.updateAll();
                        // Entities are prepared, ticked one by one, then refreshed after the NPC
                        // update.
                        dataStore.updateAll();
                        ItemManager layer = dataStore;
                        for (int i = 0; i < layer.textCount; i++) {
                            layer.texts[i].paint();
                        }
                        GameData.currentMenu.updateAll();
                        dataStore.updateTempItems();
                        GameData.nextMenu.updateAll();
                        if (ready && (GameData.script == null || GameData.script.isFinished())) {
                            ready = false;
                            if (cursor != null) {
                                // The saved direction is given back to the talk target before it
                                // is notified, and the target is cleared so this runs only once.
                                cursor.direction = loadIndex;
                                cursor.notifyMoved();
                                cursor = null;
                            }
                        }
                        // startTime is set when no screen script exists and it is still 0, and
                        // again on every frame while a screen script reports finished.
                        if (startTime == 0L && GameData.script == null
                                || GameData.script != null && GameData.script.isFinished()) {
                            startTime = GameCanvas.tickCount;
                        }
                        // Expire finished effect slots and unlink them from the slot list
                        if (headSlot >= 0) {
                            // next is read before a slot is unlinked, so the walk continues past
                            // removed slots.
                            int slot = headSlot;
                            while (slot >= 0) {
                                effectTimers[slot]++;
                                byte next = slotNext[slot];
                                // After 8 frames the slot drops its effect, zeroes its five
                                // position bytes, and resets its links and timer.
                                if (effectTimers[slot] >= 8) {
                                    slotItems[slot] = null;
                                    byte offset = slotOffsets[slot];
                                    for (int i = 0; i < 5; i++) {
                                        cacheSlots[offset + i] = 0;
                                    }
                                    byte prev = slotPrev[slot];
                                    slotNext[slot] = -1;
                                    slotPrev[slot] = -1;
                                    effectTimers[slot] = 0;
                                    activeCount--;
                                    if (activeCount == 0) {
                                        tailSlot = -1;
                                    }
                                    // Removing the head promotes next and clears that slot's back
                                    // link.
                                    if (headSlot == slot) {
                                        headSlot = next;
                                        if (next >= 0) {
                                            slotPrev[next] = -1;
                                        }
                                        slot = next;
                                        continue;
                                    }
                                    // A slot in the middle is removed by joining its neighbours.
                                    slotNext[prev] = next;
                                    slotPrev[next] = prev;
                                }
                                slot = next;
                            }
                        }
                        followTarget();
                        dataStore.relocateSelected();
                        // The delay starts counting on its first frame. When it ends, a script
                        // stopped at opcode 42 gets battleStep as its event, and both timing fields
                        // reset to 0.
                        if (delayMillis != 0L) {
                            if (overTimeStart == 0L) {
                                overTimeStart = System.currentTimeMillis();
                            }
                            if (System.currentTimeMillis() - overTimeStart >= delayMillis) {
                                if (menu != null && menu.opcode == 42) {
                                    menu.onEvent(battleStep, null);
                                }
                                delayMillis = 0L;
                                overTimeStart = 0L;
                            }
                        }
                        checkMaxLevelUpgrade();
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Each pass clears BattleScreen.running and runs one step for screenState. The new-game and
     * load paths bump battleStep and reset finalscript to 0 on every pass. The save path finishes
     * in one pass.
     */
    public final void run() {
        while (battleInited) {
            BattleScreen.running = false;
            switch (screenState) {
                case 1:
                    {
                        // Start a new game in steps
                        switch (battleStep) {
                            // Steps 0 to 2 set up the game, scene and opening script. Later passes
                            // call prepareMap and keep looping only while a screen script exists
                            // and screenState is still 1.
                            case 0:
                                ShopScreen.eventFlag = false;
                                GameCanvas.initGame();
                                ShopScreen.resetCounters();
                                dialogBox.saveSettings();
                                break;
                            case 1:
                                initScene();
                                break;
                            case 2:
                                GameData.script = new ScriptPlayer("scene1");
                                break;
                            default:
                                advanceScript();
                                if (GameData.script != null && screenState == 1) {
                                    break;
                                }
                                battleInited = false;
                                break;
                        }
                        battleStep++;
                        GameData.setValue("finalscript", 0);
                        continue;
                    }
                case 3:
                    {
                        // Load a saved game in steps
                        try {
                            // Step 0 and steps above 4 do nothing on this path.
                            switch (battleStep) {
                                case 1:
                                    isLoading = false;
                                    currentProfile = null;
                                    GameData.script = null;
                                    initScene();
                                    break;
                                case 2:
                                    // A default hero with role 1 is built only when none exists.
                                    if (GameData.player == null) {
                                        Player2 hero;
                                        (hero = new Player2()).tag = "V\u0103n Thanh H\u00f2e";
                                        GameData.player = hero;
                                        hero.setLevel("role1.dat");
                                        hero.direction = 1;
                                        hero.reset();
                                    }
                                    break;
                                case 3:
                                    {
                                        // The game is reset first so the loaded data lands on a
                                        // fresh state.
                                        resetGame();
                                        byte[] data = GameData.records[animFrame];
                                        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                                        DataInputStream in = new DataInputStream(bytes);
                                        // The short and int header values are read and dropped;
                                        // they pair with the level and play time that the save
                                        // path writes first.
                                        in.readShort();
                                        in.readInt();
                                        playerName = in.readUTF().toCharArray();
                                        // Each reader takes the next bytes in turn, so these calls
                                        // must keep this order.
                                        dataStore.loadState(in);
                                        GameData.map.loadState(in);
                                        refreshView();
                                        GameData.player.load(in);
                                        MissionManager.getInstance().loadState(in);
                                        GameData.loadValues(in);
                                        MusicPlayer.getInstance().load(in);
                                        if (in.readBoolean()) {
                                            String scriptName = in.readUTF();
                                            menu = new ScriptPlayer(scriptName);
                                            menu.seek(in.readInt());
                                        }
                                        upgradeTutorialDone = in.readBoolean();
                                        disabled = in.readBoolean();
                                        fullScreen = in.readBoolean();
                                        autoSave = in.readBoolean();
                                        cutsceneDone = in.readBoolean();
                                        introStep = in.readInt();
                                        GameData.player.energy = in.readShort();
                                        mainPanel.update();
                                        isHardMode = in.readBoolean();
                                        colorParts[0] = in.readByte();
                                        colorParts[1] = in.readByte();
                                        colorParts[2] = in.readByte();
                                        debugMode = in.readBoolean();
                                        // Level 100 triggers onMaxLevel right after the counters
                                        // are read.
                                        if (GameData.player.energy == 100) {
                                            rebuildLayout();
                                        }
                                        GameData.player.mountActive = in.readBoolean();
                                        // This boolean is read to keep the stream aligned and is
                                        // then overwritten with false.
                                        blocked = in.readBoolean();
                                        blocked = false;
                                        busy5 = in.readBoolean();
                                        swordTutorialDone = in.readBoolean();
                                        battleStarted = in.readBoolean();
                                        isEnabled = in.readBoolean();
                                        setFlag(in.readInt(), in.readBoolean());
                                        SkillEffect.forceEffect = in.readBoolean();
                                        ShopScreen.eventFlag = in.readBoolean();
                                        GameData.player.findAutoItems();
                                        unloadAssets();
                                        readCounters(in);
                                        GameData.stage.nextStep();
                                        MissionManager.getInstance().updateActive();
                                        break;
                                    }
                                case 4:
                                    {
                                        // Step 4 switches to play, clears sub modes, shop, battle
                                        // and pan, and sets battleInited to false so the loop ends
                                        // after this pass.
                                        loadingScript = null;
                                        showHelp = false;
                                        screenState = 2;
                                        GameCanvas.popLayer();
                                        isEditing = false;
                                        followTarget = false;
                                        isCameraMoving = false;
                                        followPlayer();
                                        MissionManager.getInstance().updateActive();
                                        GameData.setValue("saveStatus", 1);
                                        hasMenuOpen = false;
                                        battleActive = false;
                                        runCommand(0);
                                        battleInited = false;
                                        GameData.previousMenu.add(GameData.player);
                                        dialogVisible = true;
                                        animFrame2 = 0;
                                        animIndex = 0;
                                        animDelay = 0;
                                        break;
                                    }
                                default:
                                    break;
                            }
                        } catch (Exception e) {}
                        // A step that throws is skipped, and battleStep still advances to the next
                        // step.
                        battleStep++;
                        GameData.setValue("finalscript", 0);
                        continue;
                    }
                case 4:
                    {
                        // Write the current game into its save slot
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(bytes);
                        try {
                            out.writeShort(GameData.player.level);
                            out.writeInt(GameData.player.money);
                            out.writeUTF(new String(playerName));
                            saveState(out);
                            GameData.saveRecord(animFrame, bytes.toByteArray());
                            out.close();
                            bytes.close();
                            Thread.sleep(1000L);
                        } catch (Exception e) {}
                        // The save path returns to play directly, so the animFrame reset after the
                        // loop is skipped here.
                        dialogBox.saveSettings();
                        screenState = 2;
                        animating4 = false;
                        battleInited = false;
                        return;
                    }
                default:
                    continue;
            }
        }
        // Reached only when the loop ends because battleInited became false.
        animFrame = 0;
    }

    /**
     * Advances every panel and updates those that are playing; both entries of panels must be
     * non-null.
     */
    private void updateAll() {
        int n = panels.length;
        for (int i = 0; i < n; i++) {
            panels[i].stepPhase();
            if (panels[i].isDone()) {
                panels[i].update();
            }
        }
    }


    // ---- moved from GameScreen.9.java ----
    /*
     * Runs the per-frame update and key paging for the main game screen, reading and resetting shared
     * state held in GameData statics. update2 first drains queued keys, then handles game over.
     * Otherwise it ticks the panels and takes exactly one branch: dialog stepping, camera panning, the
     * help views, or the world tick. The world tick advances the current ScriptPlayer, updates items
     * and texts, expires effect slots, fires delayed script events and raises a level-cap choice.
     * handleKeyInput pages through '$'-separated text, and onKey filters raw key codes before passing
     * them to enqueueEvent.
     */


    /**
     * Only one of the dialog, camera, help and world branches runs per tick. Game over returns
     * before the panels are ticked, so nothing animates until resetOnGameOver finds the flag set.
     */
    private void update2() {
        processKeyQueue();
        if (gameOver) {
            resetOnGameOver();
            return;
        }
        // Play ticks count only while the help view is hidden.
        if (!showHelp) {
            GameCanvas.playTicks++;
        }

        // Every panel is ticked each frame in all branches, and advanced as soon as it reports
        // done.
        for (int i = 0; i < this.panels.length; i++) {
            this.panels[i].stepPhase();
            if (this.panels[i].isDone()) {
                this.panels[i].update();
            }
        }

        // With a dialog open, the menus are reset and temporary items updated, but the script is
        // not advanced.
        if (dialogOpen) {
            GameData.previousMenu.updateAll();
            GameData.currentMenu.updateAll();
            GameData.nextMenu.updateAll();
            dataStore.updateTempItems();
            // When movement is locked, only keys 14 and 5 act. Any other input is cleared so that
            // stale presses do not carry over.
            if (!canMove) {
                if (input.isPressed(14) || input.isPressed(5)) {
                    input.clearAll();
                    int lineCount = lineOffsets.length;
                    // The path ends once pathIndex passes the last line, or on the last line's
                    // final character. For example, three lines whose last entry is 0x85 give a
                    // length of 5, so pathIndex 2 with pathStep 4 ends it.
                    if (pathIndex >= lineCount) {
                        endPath();
                    } else {
                        if (pathIndex == lineCount - 1) {
                            int textLen = lineOffsets[pathIndex] & 0x7F;
                            if (pathStep == textLen - 1) {
                                endPath();
                                return;
                            }
                        }

                        // Otherwise the current position is copied into the cursor.
                        cursorX = pathIndex;
                        cursorY = pathStep;
                    }
                } else {
                    input.clearAll();
                }
            }


        } else if (isCameraMoving) {
            // When both axes reach the target, the waiting script gets event 0 and is released, so
            // it runs only once per pan.
            if (camX == this.targetX && this.camY == this.targetY) {
                this.isCameraMoving = false;
                if (this.menu != null) {
                    this.menu.onEvent(0, null);
                    this.menu = null;
                }
            } else {
                if (this.camX != this.targetX) {
                    // Each axis moves by its step until it is within 15 of the target, then snaps.
                    // For example, camX 100, targetX 160 and stepX 10 give 110 … 150, and the
                    // difference of 10 then snaps camX to 160.
                    if (Math.abs(this.camX - this.targetX) < 15) {
                        this.camX = this.targetX;
                    } else {
                        this.camX += this.stepX;
                    }
                }

                if (this.camY != this.targetY) {
                    if (Math.abs(this.camY - this.targetY) < 15) {
                        this.camY = this.targetY;
                    } else {
                        this.camY += this.stepY;
                    }
                }
            }

            // While panning, the menus and temporary items are still refreshed, but no script
            // runs.
            GameData.previousMenu.updateAll();
            GameData.currentMenu.updateAll();
            GameData.nextMenu.updateAll();
            dataStore.updateTempItems();
        } else {
            helpSprite.stepPhase();
            if (showHelp) {
                // An active message box takes all help-mode input before the view logic runs.
                if (messageBox.isActive()) {
                    messageBox.handleKeyInput();
                    return;
                }

                // View 2 applies an upgrade and view 5 scrolls a map; every other mode does
                // nothing here.
                switch (viewMode) {
                    case 2:
                        GameScreen view2 = this;
                        // animFrame3 cycles through 0 to 7.
                        if (this.animating) {
                            view2.animFrame3++;
                            if (view2.animFrame3 >= 8) {
                                view2.animFrame3 = 0;
                            }
                        }

                        if (view2.canUpgrade && view2.battleTarget != null) {
                            if (view2.animator.isDone()) {
                                view2.animator.update();
                            } else {
                                view2.animator.stepPhase();
                            }
                        }

                        Player2 instance2 = GameData.player;
                        // No result is applied until battleTimer finishes. State 1 is treated as
                        // success and state 2 as failure; any other state just advances.
                        if (!view2.battleTimer.isDone()) {
                            view2.battleTimer.stepPhase();
                            return;
                        }

                        // On success, entries 0, 1, 5 and 6 of computeStats(0) are added to the
                        // item's bonuses.
                        if (view2.battleTimer.lookupValue == 1) {
                            view2.battleTimer.lookupValue = 0;
                            view2.battleTimer.update();
                            int[] result = view2.battleTarget.computeStats(0);
                            SkillEffect equipped;
                            // If the item sits in its equipped slot (template type minus one), its
                            // effects are removed before the bonuses change and reapplied after,
                            // and the stats are recomputed from the new values.
                            if ((equipped = instance2.equipped[view2.selectedItem.getTemplateType() - 1]) == view2.selectedItem) {
                                view2.selectedItem.tickRemove();
                            }

                            view2.selectedItem.slot++;
                            view2.selectedItem.hitBonus += result[0];
                            view2.selectedItem.speedBonus += result[1];
                            view2.selectedItem.armorBonus += result[5];
                            view2.selectedItem.spiritBonus += result[6];
                            if (equipped == view2.selectedItem) {
                                view2.selectedItem.tickEffects();
                                instance2.recalcStats();
                            }

                            // One unit of the target is consumed. At zero it is removed from the
                            // player's holdings and cleared, which also stops the animator above.
                            view2.battleTarget.value--;
                            if (view2.battleTarget.value == 0) {
                                instance2.removeOne(view2.battleTarget.getTemplateId());
                                view2.battleTarget = null;
                            }

                            view2.selectSkill(view2.cursorSlot);
                            view2.refreshUpgradePreview();
                            char[] text = "Chúc mừng Cường hóa thành công".toCharArray();
                            view2.messageBox.showText(text);
                            // dialogStep is set to 7 only on success.
                            view2.dialogStep = 7;
                            return;
                        } else if (view2.battleTimer.lookupValue == 2) {
                            // Failure removes one entry by template id, refreshes the selection
                            // and preview, and resets the state before advancing.
                            char[] text = "Rất tiếc&Cường hóa thất bại".toCharArray();
                            view2.messageBox.showText(text);
                            instance2.removeOne(view2.battleTarget.getTemplateId());
                            view2.selectSkill(view2.cursorSlot);
                            view2.refreshUpgradePreview();
                            view2.battleTimer.lookupValue = 0;
                        }

                        view2.battleTimer.update();
                        return;
                    case 3:
                    case 4:
                    case 6:
                    default:
                        return;
                    case 5:
                        // Scrolling moves 5 per tick. The horizontal limit is mapWidth - 300, so
                        // mapWidth 500 stops at 200; the vertical limit is mapHeight2 - 160, so
                        // 400 stops at 240.
                        if (this.input.isPressed(10)) {
                            this.scrollX -= 5;
                            if (this.scrollX < 0) {
                                this.scrollX = 0;
                            }
                        }

                        if (this.input.isPressed(12) && this.mapWidth > 300) {
                            this.scrollX += 5;
                            if (this.scrollX > this.mapWidth - 320 + 20) {
                                this.scrollX = this.mapWidth - 320 + 20;
                            }
                        }

                        if (this.input.isPressed(11)) {
                            this.scrollY -= 5;
                            if (this.scrollY < 0) {
                                this.scrollY = 0;
                            }
                        }

                        if (this.input.isPressed(13) && this.mapHeight2 > 160) {
                            this.scrollY += 5;
                            if (this.scrollY > this.mapHeight2 - 240 + 80) {
                                this.scrollY = this.mapHeight2 - 240 + 80;
                            }
                        }
                }
            } else {
                // This matches showPrompt; clearing autoSave makes the prompt appear only once.
                if (autoSave) {
                    if (GameData.getValue("Học về Pháp Bảo") == 1) {
                        fullScreen = true;
                        this.autoSave = false;
                        int[] textRows = {9, 7, 10, 4, 15};
                        int[] textColors = {0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF};
                        char[] text = this.textBundle.getText((short) 184);
                        this.messageBox.showTextLines(text, textRows, textColors);
                    }
                }

                // This matches showSpellPrompt: introStep 2 moves to 10 and clears the screen,
                // while 4 moves to 5 and loads text 175.
                if (exitRequested2) {
                    if ((introStep == 4 || this.introStep == 2) && GameData.getValue("Học về Thần khí") == 1) {
                        if (this.introStep == 2) {
                            this.introStep = 10;
                            this.clearScreen();
                        } else {
                            this.introStep = 5;
                            this.loadChapter();
                        }
                    }
                }

                // A message box freezes the world tick but still resets the menus.
                if (messageBox.isActive()) {
                    GameData.previousMenu.updateAll();
                    GameData.currentMenu.updateAll();
                    GameData.nextMenu.updateAll();
                    messageBox.handleKeyInput();
                    return;
                }

                if (dialogBox.isBusy()) {
                    return;
                }

                if (endingActive) {
                    return;
                }

                // Pausing stops only script advancement; items, texts and effect slots keep
                // updating.
                if (!battleInited) {
                    advanceScript();
                }

                GameScreen screen = this;
                if (GameData.player != null) {
                    GameData.player.paint();
                }


                // The resets are interleaved with the updates in the order previous, items and
                // texts, current, temporary items, next, the same order as updateScene.
                GameData.previousMenu.updateAll();
                screen.dataStore.updateAll();
                ItemManager itemList = screen.dataStore;

                for (int i = 0; i < itemList.textCount; i++) {
                    itemList.texts[i].paint();
                }

                GameData.currentMenu.updateAll();
                screen.dataStore.updateTempItems();
                GameData.nextMenu.updateAll();
                // The talk target (cursor) is released only once no script is running, and its
                // direction is set back to loadIndex before it is notified.
                if (screen.ready) {
                    if (GameData.script == null || GameData.script.isFinished()) {
                        screen.ready = false;
                        if (screen.cursor != null) {
                            screen.cursor.direction = screen.loadIndex;
                            screen.cursor.notifyMoved();
                            screen.cursor = null;
                        }
                    }
                }

                // startTime is taken on the first tick with no script, or on any tick whose script
                // has finished.
                if (screen.startTime == 0L && GameData.script == null
                        || GameData.script != null && GameData.script.isFinished()) {
                    screen.startTime = GameCanvas.tickCount;
                }

                screen = this;
                // expire effect slots after 8 ticks and unlink them from the active list
                if (screen.headSlot >= 0) {
                    // next is read before unlinking, because unlinking overwrites slotNext[slot].
                    int slot = screen.headSlot;
                    while (slot >= 0) {
                        screen.effectTimers[slot]++;
                        byte next = screen.slotNext[slot];
                        if (screen.effectTimers[slot] >= 8) {
                            screen.slotItems[slot] = null;
                            // The slot's item is dropped and its five cache bytes are zeroed.
                            int base = screen.slotOffsets[slot];

                            for (int i = 0; i < 5; i++) {
                                screen.cacheSlots[base + i] = 0;
                            }

                            byte prev = screen.slotPrev[slot];
                            screen.slotNext[slot] = -1;
                            screen.slotPrev[slot] = -1;
                            screen.effectTimers[slot] = 0;
                            screen.activeCount--;
                            // tailSlot is cleared only when the last active slot expires.
                            if (screen.activeCount == 0) {
                                screen.tailSlot = -1;
                            }

                            // Removing the head moves headSlot on and continues from the captured
                            // next slot.
                            if (screen.headSlot == slot) {
                                screen.headSlot = next;
                                if (next >= 0) {
                                    screen.slotPrev[next] = -1;
                                }
                                slot = next;
                                continue;
                            }

                            // A middle slot is bypassed. For a list 2→5→7 where 5 expires,
                            // slotNext[2] becomes 7 and slotPrev[7] becomes 2.
                            screen.slotNext[prev] = next;
                            screen.slotPrev[next] = prev;
                        }
                        slot = next;
                    }
                }

                followTarget();
                screen = this;
                dataStore.relocateSelected();
                // This is a one-shot timer started on the first tick it is seen. When delayMillis
                // has elapsed, a script waiting with opcode 42 receives battleStep, and both
                // values are cleared.
                if (screen.delayMillis != 0L) {
                    if (screen.overTimeStart == 0L) {
                        screen.overTimeStart = System.currentTimeMillis();
                    }

                    if (System.currentTimeMillis() - screen.overTimeStart >= screen.delayMillis) {
                        if (screen.menu != null && screen.menu.opcode == 42) {
                            screen.menu.onEvent(screen.battleStep, null);
                        }

                        screen.delayMillis = 0L;
                        screen.overTimeStart = 0L;
                    }
                }

                // The level-cap choice waits until no battle, menu, running script or message box
                // is present. pageIndex 13 is set before showChoice so the answer is routed to
                // that page.
                if (screen.levelUpPending) {
                    if (GameData.stage.battleActive || GameData.stage.hasMenuOpen
                            || GameData.script != null && !GameData.script.isFinished()) {
                        return;
                    }

                    if (!screen.messageBox.isActive()) {
                        screen.levelUpPending = false;
                        GameData.stage.messageBox.pageIndex = 13;
                        GameData.stage.messageBox.showChoice("Đã đến đẳng cấp max, bạn có muốn nâng đẳng cấp max lên nữa không?".toCharArray());
                    }
                }
            }
        }
    }
    /**
     * Shows text 184 only when the named game value equals 1. It sets the static fullScreen flag
     * and clears autoSave so the prompt does not repeat. textRows and textColors are parallel,
     * giving one color per entry, alternating 0xFFFFFF and 0xFF0000.
     */
    private void showPrompt() {
        if (GameData.getValue("Học về Pháp Bảo") == 1) {
            fullScreen = true;
            autoSave = false;
            int[] textRows = {9, 7, 10, 4, 15};
            int[] textColors = {0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF};
            char[] text = textBundle.getText((short) 184);
            messageBox.showTextLines(text, textRows, textColors);
        }
    }
    /**
     * Acts only in intro steps 2 and 4 once the named game value is 1. Step 2 moves to 10 and
     * clears the screen, while step 4 moves to 5 and shows text 175 through loadChapter.
     */
    private void showSpellPrompt() {
        if (introStep == 4 || introStep == 2) {
            if (GameData.getValue("Học về Thần khí") == 1) {
                if (introStep == 2) {
                    introStep = 10;
                    clearScreen();
                } else {
                    introStep = 5;
                    loadChapter();
                }
            }
        }
    }
    /**
     * Shows text 175 as eight entries whose colors alternate between white (16777215, 0xFFFFFF)
     * and red (16711680, 0xFF0000), starting with white.
     */
    private final void loadChapter() {
        char[] text = textBundle.getText((short) 175);
        int[] textRows = {5, 7, 8, 3, 5, 2, 8, 5};
        int[] textColors = {16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215, 16711680};
        messageBox.showTextLines(text, textRows, textColors);
    }
    /**
     * Does nothing unless the GAMEOVER value is 1. Otherwise it clears the four font flags, pops
     * the top layer, resets the stage, drops the current script and unblocks the stage before
     * calling resetGame2.
     */
    private static void resetOnGameOver() {
        if (GameData.getValue("GAMEOVER") == 1) {
            GameData.shop.waiting = false;
            GameData.shop.messageMode = false;
            GameData.shop.popupOpen = false;
            GameData.shop.imageMode = false;
            GameCanvas.popLayer();
            GameData.stage.resetGame();
            GameData.script = null;
            GameData.stage.blocked = false;
            resetGame2();
        }
    }
    /**
     * Same startTime rule as the world tick: a missing script with an unset time, or a finished
     * script, records the current tick count.
     */
    private void syncTimer() {
        if (startTime == 0L && GameData.script == null
                || GameData.script != null && GameData.script.isFinished()) {
            startTime = GameCanvas.tickCount;
        }
    }
    /**
     * Does nothing without a current script. A finished script is detached here rather than run:
     * menu is cleared if it is the same object, and the profile and loading flag are cleared.
     */
    private void advanceScript() {
        ScriptPlayer scene;
        if ((scene = GameData.script) == null) {
            return;
        }

        if (scene.isFinished()) {
            if (menu == GameData.script) {
                menu = null;
            }

            GameData.script = null;
            if (currentProfile != null) {
                currentProfile = null;
                isLoading = false;
            }

            // Finishing a script during intro step 12 with an exit requested sets statsBonus to
            // 100, rebuilds the layout, moves to step 2 and shows text 173 in three colored
            // entries.
            if (exitRequested2 && introStep == 12) {
                GameData.player.energy = 100;
                rebuildLayout();
                introStep = 2;
                char[] text = textBundle.getText((short) 173);
                int[] textRows = {1, 2, 5};
                int[] textColors = {16777215, 16711680, 16777215};
                messageBox.showTextLines(text, textRows, textColors);
            }
            return;
        }

        // runCommand(0) is called every tick, but the script itself runs only when it reports that
        // it can.
        runCommand(0);
        if (!scene.isRunnable()) {
            return;
        }

        scene.run();
    }
    /**
     * Performs the same item, text and cursor-release sequence as the world tick in update2, with
     * the same interleaved menu resets.
     */
    private void updateScene() {
        if (GameData.player != null) {
            GameData.player.paint();
        }

        GameData.previousMenu.updateAll();
        this.dataStore.updateAll();
        ItemManager itemList = this.dataStore;

        for (int i = 0; i < itemList.textCount; i++) {
            itemList.texts[i].paint();
        }

        GameData.currentMenu.updateAll();
        this.dataStore.updateTempItems();
        GameData.nextMenu.updateAll();
        if (this.ready) {
            if (GameData.script == null || GameData.script.isFinished()) {
                this.ready = false;
                if (this.cursor != null) {
                    this.cursor.direction = this.loadIndex;
                    this.cursor.notifyMoved();
                    this.cursor = null;
                }
            }
        }

    }
    /**
     * Pages through fadeText, where scrollPos marks the start of the current page and scrollLen
     * its visible length. For "AB$CD", the first press sets scrollLen to 2. The next press lands
     * on '$', so scrollPos becomes 3 and scrollLen 0. A third press sets scrollLen to 1, and a
     * fourth reaches index 4, the last one, which starts the fade.
     */
    private void handleKeyInput(int keyCode) {

        switch (keyCode) {


            case -5:
            case 53:
                // Once the fade has begun reversing, further presses are ignored.
                if (fadeReversing) {
                    return;
                }

                int scrollPos2;
                // Reaching the final character starts the fade back from full alpha 255.
                if ((scrollPos2 = scrollPos + scrollLen) == fadeText.length - 1) {
                    fadeReversing = true;
                    fadeAlpha = 255;
                    return;
                }

                // '$' separates the pages of the text
                if (fadeText[scrollPos2] != '\u0024') {
                    int l = fadeText.length;

                    // The scan stops at the next '$' or at the last index, whichever comes first.
                    for (int i = scrollPos2; i < l; i++) {
                        if (fadeText[i] == '\u0024' || i == l - 1) {
                            scrollLen = i - scrollPos;
                            break;
                        }
                    }
                } else {
                    scrollPos += scrollLen + 1;
                    scrollLen = 0;
                    // Running past the end of the text starts the fade instead.
                    if (scrollPos >= fadeText.length) {
                        fadeReversing = true;
                        fadeAlpha = 255;
                    }
                }
        }
    }
    /**
     * Keys are dropped while animating3 or busy3 is set, or during game over while the screen is
     * inactive; otherwise each key code is passed to enqueueEvent with a second argument of 0.
     */
    public final void onKey(int keyCode) {
        if (this.animating4 || this.busy3 || this.gameOver && !this.active) {
            return;
        }

        this.enqueueEvent(keyCode, 0);
    }


    // ---- moved from GameScreen.10.java ----
    /*
     * Routes key presses for the game screen through a long chain of modal states, and handles
     * confirmations from its message box. handleKey tests its flags in a fixed priority order: game
     * over, text clearing, scrolling text, fade, open dialog, guide, quest, equip, tutorial dialog,
     * secondary menu, ending views, message box, pause dialog and help views. The first active state
     * consumes the key and returns. Only when none applies does the key reach the player state and the
     * input handler. onShow runs when the message box confirms and switches on its pageIndex to buy,
     * sell, equip or change screens, changing shared static state on Game, SkillEffect and PauseMenu.
     */



	/**
	 * Each state block below ends with return, so the order of the checks sets which state wins
	 * when several flags are set at once.
	 */
	private void handleKey(int key)
	{
		// Once the game-over screen is ready, only key -7 acts (it stores GAMEOVER = 1); every
		// other key is swallowed.
		if(this.gameOver && this.active)
		{
			if(key == -7)
			{
				GameData.setValue("GAMEOVER", 1);
			}
			return;
		}
		if(this.clearingText)
		{
			if(key == -7)
			{
				this.clearingText = false;
				this.menu.resume();
			}
			return;
		}
		// Each confirm press advances the scrolling text. For example, with fadeText "ab$cd",
		// scrollPos 0 and scrollLen 2: i is 2 and holds '$', so scrollPos becomes 3 and scrollLen
		// 0. The next press scans from 3 and reaches the last index 4, giving scrollLen 1. The
		// press after that finds i == 4 == length-1 and starts the reverse fade at alpha 255.
		if(this.fadingOut)
		{
			switch(key){
			case '5':
			case -5:
				if(!this.fadeReversing)
				{
					int i;
					if((i = this.scrollPos + this.scrollLen) == this.fadeText.length - 1)
					{
						this.fadeReversing = true;
						this.fadeAlpha = 255;
					}else if(this.fadeText[i] == '$'){
						// '$' separates pages of the scrolling text
						this.scrollPos = this.scrollPos + this.scrollLen + 1;
						this.scrollLen = 0;
						if(this.scrollPos >= this.fadeText.length)
						{
							this.fadeReversing = true;
							this.fadeAlpha = 255;
						}
					}else{
						// Scans forward for the next '$' or the last index, then measures
						// scrollLen from scrollPos.
						int j = this.fadeText.length;
						for(int k = i; k < j; k++)
						{
							if(this.fadeText[k] == '$' ||
									k == j - 1)
							{
								this.scrollLen = k - this.scrollPos;
								break;
							}
						}
					}
				}
				break;
			}
			return;
		}
		if(this.fading)
		{
			switch(key){
			case '5':
			case -5:
				// Presses before fadeTicks exceeds bannerHeight are ignored. Once past it, the
				// frame and pixel buffer are dropped and the menu image is released before
				// menu.run.
				if(this.backgroundColor > this.bannerHeight){
					this.fading = false;
					this.fadeFrame = null;
					this.fadeBuffer = null;
					this.menu.closeImage();
					this.menu.run();
				}
				break;
			}
			return;
		}
		if(this.dialogOpen)
		{
			// Pending input is cleared first, so the dialog sees only this key.
			this.input.clearAll();
			this.input.press(key);
			return;
		}
		if(this.guideActive)
		{
			// The guide advances 0→1→2 on each confirm, closing the current message before showing
			// the next. Step 0 reads columnItems[stopIndex], so both must be valid. Step 1
			// switches to viewMode 5 and refreshes the page.
			switch(key){
			case '5':
			case -5:
				switch(this.mapStep){
				case 0:
					this.messageBox.close();
					this.activeStop = this.columnItems[this.currentStop];
					this.detailMode = true;
					this.messageBox.showString("Trên bản đồ có thể hiện vị trí của nhiệm vụ kế tiếp");
					this.mapStep = 1;
					break;
				case 1:
					this.messageBox.close();
					this.viewMode = 5; // map
					this.resetPage();
					this.handleAction();
					this.messageBox.showString("Dùng các nút mũi tên để di chuyển xem toàn bộ Bản đồ. Trên bản đồ, hình Đầu người là vị trí hiện tại của bạn. Hình dấu ! là vị trí thực hiện nhiệm vụ tiếp theo");
					this.mapStep = 2;
					break;
				case 2:
					this.messageBox.close();
					this.guideActive = false;
					// Pointing the listener back at this screen is what makes later confirmations
					// reach onShow again.
					this.messageBox.listener = this;
					if(this.menu != null)
					{
						this.menu.onEvent(0, null);
						this.menu = null;
					}
					break;
				}
			}
			return;
		}
		if(this.questActive)
		{
			// A confirm ends the quest message, marks questDone and resets the box scroll, so the
			// next message starts at the top.
			switch(key){
			case '5':
			case -5:
				this.messageBox.close();
				this.showHelp = false;
				this.isEnabled = true;
				this.questActive = false;
				this.messageBox.listener = this;
				this.messageBox.scrollY = 0;
				break;
			}
			return;
		}
		if(this.equipping)
		{
			switch(key){
			case '5':
			case -5:
				this.messageBox.close();
				this.equipping = false;
				this.battleStarted = true;
				this.showHelp = false;
				this.messageBox.listener = this;
				this.messageBox.scrollY = 0;
				break;
			}
			return;
		}
		if(this.equipMode)
		{
			// Step 0 shows the explanation, applies consumable 9 and moves the selection. Step 1
			// removes one of item 9, updates the hint and turns on flashing.
			switch(key){
			case '5':
			case -5:
				switch(this.equipStep){
				case 0:
			    {
					this.messageBox.close();
					int[] asd = {34, 4};
					int[] asd2 = {0xffffff, 0xff0000};
					this.messageBox.showTextLines("Có tất cả 8 thanh Phi Kiếm, có thể cày theo Kịch bản hoặc mua sắm, góp đủ 8 thanh Phi Kiếm có thể đạt được Thượng cổ Thần kiếm - Mộc Thiên Thần Kiếm".toCharArray(), asd, asd2);
					GameData.player.useConsumable((short)9);
					this.updateSelection(1, 0);
					this.equipStep = 1;
					break;
				}
				case 1:
					GameData.player.removeOne((short)9);
					this.updateHint();
					this.messageBox.close();
					this.messageBox.listener = this;
					this.equipMode = false;
					this.swordTutorialDone = true;
					break;
				}
			}
			return;
		}
		if(this.dialogActive)
		{
			// A scripted sequence driven by dialogStep. Steps 0, 1, 3, 4 and 8 advance only on a
			// confirm key ('5' or -5). Steps 2 and 5 pass keys to handleUpgradeKey until
			// selectedItem or battleTarget is set. Case 7 acts on any key. No case handles
			// dialogStep 6, so keys do nothing while it holds that value.
			switch(this.dialogStep){
			case 0:
				switch(key){
				case -5:
				case '5':
					this.messageBox.close();
					this.messageBox.showText(this.introText);
					this.dialogStep = 1;
					break;
				}
				break;
			case 1:
				switch(key){
				case -5:
				case '5':
					this.messageBox.close();
					this.dialogStep = 2;
					break;
				}
				break;
			case 2:
				if(key != -7)
				{
					// An open message box takes priority: a confirm key only closes it and does
					// not make a selection.
					if((key == -5 || key == '5' || key == -6) && this.messageBox.isActive())
					{
						this.messageBox.close();
						return;
					}
					// Keys -1 and '2' are ignored unless confirming or inBottomRow is set.
					if(!this.confirming && !this.inBottomRow && (key == -1 || key == '2'))
					{
						break;
					}
					this.handleUpgradeKey(key);
					if((key == -5 || key == '5' || key == -6) && this.selectedItem != null)
					{
						// The two arrays are paired element by element (12 entries each) and
						// passed with introText4 to showTextLines.
						int[] asd = {11, 4, 5, 4, 3, 4, 27, 6, 7, 7, 9, 7};
						int[] asd2 = {0xffffff, 0xff0000, 0xffffff, 0xff0000, 0xffffff, 0xff0000, 0xffffff, 0xff0000, 0xffffff, 0xff0000, 0xffffff, 0xff0000};
						this.messageBox.showTextLines(this.introText4, asd, asd2);
						this.dialogStep = 3;
					}
				}
				break;
			case 3:
				switch(key){
				case -5:
				case '5':
					this.messageBox.showText(this.confirmText3);
					this.dialogStep = 4;
					break;
				}
				break;
			case 4:
				switch(key){
				case -5:
				case '5':
					this.messageBox.close();
					this.dialogStep = 5;
					break;
				}
				break;
			case 5:
				if(key != -7)
				{
					if((key == -5 || key == '5') && this.messageBox.isActive())
					{
						this.messageBox.close();
						return;
					}
					this.handleUpgradeKey(key);
					if((key == -5 || key == '5') && this.battleTarget != null)
					{
						this.dialogStep = 6;
					}
				}
				break;
			case 7:
			{
				this.messageBox.close();
				int[] asd = {17, 6, 8};
				int[] asd2 = {0xffffff, 0xff0000, 0xffffff};
				this.messageBox.showTextLines(this.introText3, asd, asd2);
				this.dialogStep = 8;
				break;
			}
			case 8:
				switch(key){
				case '5':
				case -5:
					this.messageBox.close();
					// Setting the static disabled flag affects every GameScreen, not just this
					// instance.
					GameScreen.disabled = true;
					this.dialogActive = false;
					this.messageBox.listener = this;
					break;
				}
				break;
			}
			return;
		}
		if(this.cursorOn)
		{
			this.handleMenuKey2(key);
			return;
		}
		// If handleTutorialKey returns false, the key falls through to the checks below.
		if(this.exitRequested2 && this.handleTutorialKey(key))
		{
			return;
		}
		if(this.confirmPending2)
		{
			this.handleSpiritTutorial(key);
			return;
		}
		if(this.endingActive)
		{
			// Once redraw is set, keys go first to a busy dialog box, then to the item menu, then
			// to an active message box, and otherwise to handleCommand.
			if(this.redraw)
			{
				if(this.dialogBox.isBusy())
				{
					this.dialogBox.handleKeyCode(key);
					return;
				}
				if(this.itemMenuActive)
				{
					this.handleKey2(key);
					return;
				}else if(this.messageBox.isActive()){
					this.messageBox.dispatchKey(key);
					return;
				}else{
					this.handleCommand(key);
					return;
				}
			}
			switch(key){
			case -7: // back
				this.endingActive = false;
				this.fromPause = false;
				if(this.menu != null)
				{
					this.menu.onEvent(100, null);
				}
				return;
			case -6:
			case -5:
			case -2:
			case 56:
				this.redraw = true;
				return;
			case -4:
			case -3:
			case 52:
			case 54:
			{
				// left/right switch between the two list views
				if(this.viewMode == 7)
				{
					this.viewMode = 8;
				}else{
					this.viewMode = 7;
				}
				// Resetting the column, row and detail texts before selectCurrent makes the newly
				// chosen view start at its first cell.
				this.colIndex = 0;
				this.lootCount = 0;
				this.detailText = null;
				this.lootText2 = null;
				this.selectCurrent();
				return;
			}
			}
			return;
		}
		if(this.messageBox.isActive())
		{
			this.input.clearAll();
			this.input.press(key);
			return;
		}
		if(this.dialogBox != null && this.dialogBox.isBusy())
		{
			this.dialogBox.handleKeyCode(key);
			return;
		}
		if(this.showHelp)
		{
			// In the map view (5) the key also goes to the input handler and is kept pending for
			// scrolling. Other views clear the input after handling.
			if(this.viewMode == 5) // map
			{
				this.input.press(key);
			}
			if(this.redraw)
			{
				this.handleOpenMenuKey(key);
			}else{
				this.handleMenuKey3(key);
			}
			if(this.viewMode != 5)
			{
				this.input.clearAll();
			}
			return;
		}
		if(this.blocked)
		{
			return;
		}
		// The order matters: prepareMenu and loadItems must fill the menu and items before
		// handleAction draws view 0.
		if(!this.hasMenuOpen && key == -6)
		{
			this.showHelp = true;
			this.updateItemPosition();
			this.loadItems();
			this.redraw = false;
			this.viewMode = 0;
			this.scrollPos2 = 0;
			this.handleAction();
			return;
		}else if(key == -7){
			if(this.dialogBox != null)
			{
				this.dialogBox.openMenu();
			}
			return;
		}else if(key == 55){
			this.openHelp();
			return;
		}
		// Reached only when no modal state took the key. The player state sees it first, then the
		// input handler.
		if(GameData.player != null)
		{
			GameData.player.onKeyPressed(key);
		}
		this.input.press(key);
	}

	public final ScriptPlayer getPage()
	{
		return this.menu;
	}

	/**
	 * Clears the font playback flags and pops the current layer. It then drops GameData.stage,
	 * GameData.script and the player, so that New game creates a fresh one, pushes a fresh MenuScreen
	 * and prepares it after it is on the layer stack.
	 */
	private static void resetGame2()
	{
		if(GameData.shop != null)
		{
			GameData.shop.waiting = false;
			GameData.shop.messageMode = false;
			GameData.shop.popupOpen = false;
			GameData.shop.imageMode = false;
		}
		GameCanvas.popLayer();
		GameData.stage = null;
		GameData.script = null;
		GameData.player = null;
		MenuScreen menuS = new MenuScreen();
		GameCanvas.pushLayer(menuS);
		menuS.reopenMenu();
	}

	private void showArmorHint() {
	    // Acts only when hasAllBagLoaded is true; it then applies consumable 16 and shows the
	    // completion message.
	    if (this.hasAllBagLoaded()) {
	        GameData.player.useConsumable((short) 16);
	        int[] lineHeights = new int[]{22, 5};
	        int[] lineColors = new int[]{0xFFFFFF, 0xFF0000};
	        this.messageBox.showTextLines("Chúc mừng bạn thu thập được tất cả Giáp Tiên, tự động đạt được Thượng cổ Thần giáp: Huyền Minh Cổ Giáp".toCharArray(), lineHeights, lineColors);
	    }
	}

	
	// Confirmation callback of the message box, dispatched by its page id.
	@Override
	public final void onShow(){
		// pageIndex identifies which confirmation was accepted; values with no case do nothing.
		Player2 player = GameData.player;
		switch(this.messageBox.pageIndex){
		case 4:
			resetGame();
			resetGame2();
			break;
		case 109:
			if(this.dialogBox != null)
			{
				this.dialogBox.start(3);
			}
			break;
		case 20:
			GameData.shop.start(GameData.shop.screenType);
			break;
		case 14:
			// Requires strictly more than 20000 money, so a player with exactly 20000 gets the
			// not-enough-money message.
			if(player.money > 20000)
			{
				player.money -= 20000;
				ShopScreen.eventFlag = true;
				this.messageBox.showText("Có thể lưu dữ liêu ở mọi nơi, trừ ở trên Bè Trúc hoặc lúc đánh BOSS".toCharArray());
			}else{
				this.showNotEnoughMoney();
			}
			break;
		case 12:
			this.dialogBox.start(2);
			break;
		case 13:
			this.dialogBox.start(11);
			break;
		case 115:
			if(this.menu != null)
			{
				this.menu.onEvent(0, null);
			}
			// falls through to equip the item
		case 112:
		{
		    // selectedMonster is used as the item id here. If the item's level is above the
		    // player's, only the level message and armor hint are shown.
		    ShopItem item = GameData.getItem(this.selectedMonster);
		    if(item.level > player.level){
		        this.messageBox.showText(TextTable.getInstance().getText((short)34));
		        this.showArmorHint();
		        return;
		    }
		    SkillEffect oldSkill;
		    // The equipped slot index is category - 1, so category 1 uses slot 0. The old effect
		    // is removed before the new one is applied, so the two sets of bonuses never stack.
		    if((oldSkill = player.equipped[item.category - 1]) != null)
		    {
		        oldSkill.tickRemove();
		    }
		    SkillEffect newSkill;
		    (newSkill = player.getItem(this.selectedMonster)).tickEffects();
		    player.equipped[item.category - 1] = newSkill;
		    this.unloadAssets();
		    // Runs on the success path as well, so completing the armor set is checked after every
		    // equip.
		    this.showArmorHint();
		    break;
		}
		case 110:
			if(this.menu != null)
			{
				this.menu.onEvent(200, null);
			}
			break;
		case 111:
			this.confirming = false;
			this.blockInput = false;
			this.showHelp = true;
			this.viewMode = 2;
			this.lastKey = 0;
			this.cursorSlot = -1;
			this.selectSkill(this.lastKey);
			this.anchor = 0;
			// anchor becomes the first index in armorIds that the player owns, or stays 0 if none
			// is owned.
			int len = this.armorIds.length;
			for(int j = 0; j < len; j++)
			{
				if(player.getItem(this.armorIds[j]) != null)
				{
					this.anchor = j;
					break;
				}
			}
			this.battleTimer.update();
			this.inBottomRow = false;
			break;
		case 114:
			this.findSelectedIndex();
			GameData.shop.start(8);
			break;
		case  113:
		{
			GameScreen game = this;
			ShopItem item = GameData.getItem(pendingItemId);
			SkillEffect skill;
			(skill = SkillEffect.shared).template = item;
			int price = item.getPrice();
			if((player = GameData.player).money < price)
			{
				game.showNotEnoughMoney();
			}else{
				// Only these item types deduct the price. For any other type no money is taken,
				// but selectCurrent still runs.
				switch(item.type){
				case 30:
					player.money -= price;
					skill.runOps();
					// recalcStats runs before mp is refilled, so the refill uses the new maximum;
					// the next case does the same for hp.
					player.recalcStats();
					player.mp = player.maxMp;
					SkillEffect.maxIndex++;
					if(game.fromPause)
					{
						ShopScreen.openShop();
					}
					game.messageBox.showText("Huyễn Hóa Thạch mua sắm đã sử dụng, nội lực +100 điểm".toCharArray());
					break;
				case 21:
					player.money -= price;
					skill.runOps();
					SkillEffect.tickCount++;
					if(game.fromPause)
					{
						ShopScreen.openShop();
					}
					player.recalcStats();
					player.slot = player.maxHp;
					game.messageBox.showText("Thiên Cơ Thạch mua sắm đã sử dụng, max tính mạng +100 điểm".toCharArray());
					break;
				case 32:
					player.money -= price;
					skill.runOps();
					SkillEffect.seedCounter++;
					game.messageBox.showText("Năng lượng Linh Thạch mua sắm đã sử dụng, lực công kích +10 điểm".toCharArray());
					break;
				case 33:
					player.money -= price;
					skill.runOps();
					SkillEffect.roundIndex++;
					game.messageBox.showText("Thủ hộ Linh Thạch mua sắm đã sử dụng, phòng ngự +5 điểm".toCharArray());
					break;
				case 115:
					player.money -= price;
					SkillEffect.forceEffect = true;
					game.messageBox.showText("Đạt được Bán Giới Tạp".toCharArray());
					if(game.fromPause)
					{
						ShopScreen.openShop();
					}
					break;
				case 125:
					player.money -= price;
					SkillEffect.sceneId++;
					player.useConsumable((short)125);
					game.messageBox.showText("Đạt được Bổ Khí Thạch, Bổ Khí Thạch bổ sung linh khí pháp bảo và nội lực".toCharArray());
					break;
				}
			}
			game.selectCurrent();
			break;
		}case 7:
			if(this.menu != null)
			{
				this.menu.onEvent(200, null);
				break;
			}
			break;
		case 6:
			this.openMainMenu();
			break;
		case 10:
		{
			this.resetBattle();
			break;
		}
		case 9:
			// Pays for the current skill, marks the screen dirty for a redraw and restarts the bottom
			// panel.
			GameData.player.payForSkill(this.currentSkillId());
			this.isLoaded = true;
			this.fallbackSprite.update();
			break;
		case 8:
			if(this.menu != null)
			{
				this.menu.onEvent(200, null);
			}
			if(this.dialogBox != null)
			{
				this.dialogBox.start(1);
			}
			break;
		case 5: // sell the selected item for half its price
		{
		    if (this.selectedSlot != null) {
		        int quantity = 1;
		        if (this.selectedSlot.value > 1) {
		            quantity = this.quantity;
		        }
		        // Each unit sells for half its price, rounded down by the shift. For example, a
		        // price of 151 gives 75, and with quantity 3 the player receives 225. The quantity
		        // field is used only when the stack's value is above 1.
		        int price = (this.selectedSlot.template.getPrice() >> 1) * quantity;
		        player.money += price;
		        StringBuffer buffer;
		        (buffer = new StringBuffer()).append("Vật phẩm bán đi thành công, đạt được");
		        buffer.append(price);
		        buffer.append("Kim");
		        this.messageBox.showText(buffer.toString().toCharArray());
		        player.removeItem(this.selectedSlot.getTemplateId(), quantity);
		        // The item lists, auto-items, stage and progress tracker are refreshed after
		        // removal, so the sold item no longer appears.
		        this.items = player.getUsableItems();
		        player.findAutoItems();
		        GameData.stage.nextStep();
		        MissionManager.getInstance().updateActive();
		        // If the current cell is now empty, the cursor steps back one column and reselects
		        // there. From column 0 it wraps to column 5, the last of the 6, of the previous row
		        // (lootCount - 1). An empty list leaves nothing selected.
		        if (!this.selectCurrent()) {
		            if (this.lootCount != 0 || this.colIndex != 0) {
		                this.colIndex--;
		                if (this.colIndex < 0) {
		                    this.colIndex = 5;
		                    this.lootCount--;
		                }
		                this.selectCurrent();
		            }
		        }
		    }
		    break;
		}
	}
	}
	
	/**
	 * Resets progress and closes the music. The BattleScreen thread is started before the screen
	 * is pushed as a layer. setupBattle then runs with screenState 3 and battleStep reset to 0.
	 */
	public final void openMainMenu(){
		MissionManager.getInstance().resetProgress();
		MusicPlayer.getInstance().close();
		BattleScreen menuInstance;
		(menuInstance = new BattleScreen()).startThread();
		GameCanvas.pushLayer(menuInstance);
		this.screenState = 3;
		this.battleStep = 0;
		this.setupBattle();
	}

	/**
	 * Like openMainMenu, but it pushes no new layer: it sets animating3, restarts creditsLine at 0
	 * and calls setupBattle with screenState 4.
	 */
	private final void resetBattle(){
		this.animating4 = true;
	    this.creditsLine = 0;
	    this.screenState = 4;
	    this.battleStep = 0;
	    this.setupBattle();
	}


    // ---- moved from GameScreen.11.java ----
    /*
     * Runs one game screen: it moves the camera to follow the player or a named target, steps through
     * loading work on a background thread, filters key releases, and drives several tutorial sequences
     * through messageBox. Each tutorial sets showHelp, viewMode and redraw together, stores its
     * progress in its own step counter (questStep, buttonMode, introStep), and advances only on keys
     * -5 or 53, except tutorial step 2, which waits for key 57. While a tutorial runs,
     * messageBox.listener is null, and the tutorial's last step sets it back to this screen.
     * restartGame pushes a BattleScreen layer and starts the loading thread, and beginLoading pops
     * that layer.
     */
    /**
     * Runnable is used by setupBattle, which starts a new Thread on this same instance, so fields such
     * as battleStep and battleInited are touched from that thread as well as the caller's.
     */

	private static final int SCREEN_W = 320;
	private static final int SCREEN_H = 240;
	/**
	 * Bottom limit used when clamping camY. SCREEN_H is used only for the follow margins, so the
	 * camera can stop with the target inside the lower 42 pixels.
	 */
	private static final int MAP_H = 198;

	private static final int STATE_TITLE = 0;
	private static final int STATE_PLAY = 1;
	private static final int STATE_BATTLE = 2;

	private static final int TAB_EQUIP = 3;
	private static final int TAB_BUYING = 4;

	/**
	 * Case 115 has no break, so it sends event 0 and then falls into case 7, which also sends
	 * event 400.
	 */
	public final void onHide() {
		switch (messageBox.pageIndex) {
		case 115:
			if (menu != null) {
				menu.onEvent(0, null);
			}
		case 7:
			if (menu != null) {
				menu.onEvent(400, null);
				return;
			}
			break;
		case 8:
			if (menu != null) {
				menu.onEvent(400, null);
				return;
			}
			break;
		case 12:
			if (menu != null) {
				menu.onEvent(400, null);
				return;
			}
			break;
		case 20:
			GameData.shop.activeDialog.onEvent(0, null);
			return;
		case 109:
			// Unlike the other cases, this one reports through GameData.stage and does not touch
			// menu.
			GameData.stage
					.showText("Nhất đại anh kiệt|Hồn phi Cửu thiên|Anh dung vẫn tại|Thao thao bất quy!|Lục Vân Phong chết trận tại Tu Tiên Giới trận này dị biến!|Chính là: Thiên địa Anh hùng!|Sống trên đại địa, sau khi mất đi hòa tan vào Trời xanh vô ngân!");
			return;
		case 110:
			if (menu != null) {
				menu.onEvent(400, null);
			}
			break;
		default:
			break;
		}
	}

	public final void onKeyReleased(final int keyCode) {
		// Key releases are queued with type 1 rather than handled at once.
		enqueueEvent(keyCode, 1);
	}

	/**
	 * Checks run in a fixed order. waitingForDismiss eats every key except 0, which clears the
	 * flag and sends menu event 0. After that, an open dialog blocks all keys, and blocked blocks
	 * them unless showHelp is set. Only then is the key passed to player and released in input.
	 */
	private void dispatchKey2(int key) {
		if (showingChoice) {
			if (key != 0) {
				return;
			}
			showingChoice = false;
			menu.onEvent(0, null);
			return;
		}

		if (dialogOpen) {
			return;
		}
		if ((blocked) && !(showHelp)) {
			return;
		}
		if (GameData.player != null) {
			GameData.player.onKeyReleased(key);
		}
		input.release(key);
	}

	private void advanceTextColumn() {
		// Does nothing while canMove is true, its initial value.
		if (canMove) {
			return;
		}
		if (!input.isPressed(14) && !input.isPressed(5)) {
			// Bits are cleared on both paths, so one press is acted on once and other held keys
			// are dropped.
			input.bits = 0;
			return;
		}
		input.bits = 0;
		int n = lineOffsets.length;
		if (pathIndex >= n) {
			endPath();
			return;
		}
		// Example: lineOffsets {0x83, 0x05} gives n = 2. At pathIndex 1 the length is 0x05 & 0x7F
		// = 5, so pathStep 4 ends the path. pathIndex and pathStep are only read here, never
		// advanced.
		if (pathIndex == n - 1) {
			int len = lineOffsets[pathIndex] & 0x7F;
			if (pathStep == len - 1) {
				endPath();
				return;
			}
		}
		cursorX = pathIndex;
		cursorY = pathStep;
	}

	/**
	 * Sends menu event 0 before it clears the dialog state, so menu must be non-null. It resets
	 * levelIndex and firstStep so the next dialog starts fresh.
	 */
	private void endPath() {
		menu.onEvent(0, null);
		lineOffsets = null;
		((Actor) dialogView).spriteSheet = null;
		dialogOpen = false;
		levelIndex = (short) 0;
		firstStep = true;
	}

	/**
	 * Resetting battleStep to 0 makes runLoadStep start again from initialisation. The loading
	 * layer is pushed before the thread starts.
	 */
	public final void restartGame() {
		getCurrentMenu();
		loadingScript = null;
		GameData.script = null;
		screenState = STATE_PLAY;
		battleStep = 0;
		busy3 = true;
		setupBattle();
	}

	private void setupBattle() {
		// Set before the thread starts. runLoadStep clears it once the script ends or the state
		// leaves STATE_PLAY.
		battleInited = true;
		new Thread(this).start();
	}

	/**
	 * Also sets loadingScreenShown, so callers besides restartGame get the same flag. restartGame
	 * ignores the returned screen.
	 */
	public final BattleScreen getCurrentMenu() {
		busy3 = true;
		BattleScreen s = new BattleScreen();
		s.startThread();
		GameCanvas.pushLayer(s);
		return s;
	}

	// Performs one loading step per call
	private void runLoadStep() {
		// Steps 0 to 2 run once each: reset and save settings, then initScene, then create the
		// "scene1" script. Every later call runs advanceScript. battleStep goes up on every call,
		// including in the default branch.
		switch (battleStep) {
		case 0:
			ShopScreen.eventFlag = false;
			GameCanvas.initGame();
			ShopScreen.resetCounters();
			dialogBox.saveSettings();
			break;
		case 1:
			initScene();
			break;
		case 2:
			GameData.script = new ScriptPlayer("scene1");
			break;
		default:
			advanceScript();
			if (GameData.script != null && screenState == STATE_PLAY) {
				break;
			}
			battleInited = false;
			break;
		}
		battleStep++;
	}

	public final void exitReplay() {
		replayMode = false;
	}

	public final void beginLoading() {
		screenState = STATE_BATTLE;
		busy3 = false;
		// Pops the layer that getCurrentMenu pushed, then enters play as the load path's last step.
		GameCanvas.popLayer();
		loadingScript = null;
		showHelp = false;
		isEditing = false;
		followTarget = false;
		isCameraMoving = false;
		followPlayer();
		hasMenuOpen = false;
		battleActive = false;
		runCommand(0);
		dialogVisible = true;
		animFrame2 = 0;
		animIndex = 0;
		animDelay = 0;
	}

	/**
	 * Top follow margin. With selection[0] set, the camera scrolls up when the target is above
	 * screen y 160, otherwise above 130.
	 */
	private int countSelected() {
		if (dataStore.selection != null && dataStore.selection[0] != null) {
			return 160;
		}
		return 130;
	}

	/**
	 * Bottom follow margin. The camera scrolls down when the target is within 60 (with selection)
	 * or 100 pixels of the 240 bottom. So the target stays between y 160 and 180, or between 130
	 * and 140.
	 */
	private int countItems() {
		if (dataStore.selection != null && dataStore.selection[0] != null) {
			return 60;
		}
		return 100;
	}

	public final void setTarget(boolean v, String s1) {
		followTarget = v;
		glyphSet = s1;
	}

	/**
	 * Keeps the item named glyphSet inside a dead zone, and turns following off once that item can
	 * no longer be found. When isReady holds, the leader's position is used instead of the item's
	 * own.
	 */
	private void followTarget() {
		if (isEditing) {
			return;
		}
		if (!followTarget) {
			return;
		}
		GameMap tm = GameData.map;
		if (tm == null) {
			return;
		}
		Actor3 sm = ItemManager.getInstance().findItem(glyphSet);
		if (sm == null) {
			followTarget = false;
			return;
		}
		int x1 = sm.posX;
		int y1 = sm.posY;
		if (sm.isReady()) {
			x1 = sm.leader.posX;
			y1 = sm.leader.posY;
		}
		int tx = x1 - camX;
		int ty = y1 - camY;
		// Horizontal dead zone is screen x 100 to 220. Example: camX 0 with target x 500 gives tx
		// 500 and bx -180, so camX grows by 280 to 280, which puts the target at 220 before
		// clamping to mapPixelWidth - 320.
		if (tx < 100) {
			camX = camX - (100 - tx);
			if (camX < 0) {
				camX = 0;
			}
		}
		if (ty < countSelected()) {
			camY = camY - (countSelected() - ty);
			if (camY < 0) {
				camY = 0;
			}
		}
		int bx = SCREEN_W - tx;
		int by = SCREEN_H - ty;
		if (bx < 100) {
			camX = camX + (100 - bx);
			int l = tm.mapPixelWidth - SCREEN_W;
			if (camX > l) {
				camX = l;
			}
		}
		if (by < countItems()) {
			camY = camY + (countItems() - by);
			int t = tm.mapPixelHeight - MAP_H;
			if (camY > t) {
				camY = t;
			}
		}
	}

	/**
	 * Same dead-zone logic as followTarget, but it tracks GameData.player, using the leader's
	 * position while isMoving holds. It returns early whenever followTarget is enabled, so only
	 * one of the two moves the camera.
	 */
	public final void followPlayer() {
		if (isEditing) {
			return;
		}
		if (followTarget) {
			return;
		}
		GameMap tm = GameData.map;
		if (tm == null) {
			return;
		}
		Player2 sm = GameData.player;
		if (sm == null) {
			return;
		}
		int x1 = sm.posX;
		int y1 = sm.posY;
		if (sm.isReady()) {
			x1 = sm.leader.posX;
			y1 = sm.leader.posY;
		}
		int tx = x1 - camX;
		int ty = y1 - camY;
		if (tx < 100) {
			camX = camX - (100 - tx);
			if (camX < 0) {
				camX = 0;
			}
		}
		if (ty < countSelected()) {
			camY = camY - (countSelected() - ty);
			if (camY < 0) {
				camY = 0;
			}
		}
		int bx = SCREEN_W - tx;
		int by = SCREEN_H - ty;
		if (bx < 100) {
			camX = camX + (100 - bx);
			int l = tm.mapPixelWidth - SCREEN_W;
			if (camX > l) {
				camX = l;
			}
		}
		if (by < countItems()) {
			camY = camY + (countItems() - by);
			int t = tm.mapPixelHeight - MAP_H;
			if (camY > t) {
				camY = t;
			}
		}
		// Center maps that are smaller than the screen
		int l = tm.mapPixelWidth - SCREEN_W;
		int t = tm.mapPixelHeight - MAP_H;
		if (l < 0 || t < 0) {
			if (l < 0) {
				// Example: a map 300 wide gives l = -20 and camX = -10, which shifts the map 10
				// pixels right. Halving the positive value keeps the rounding toward zero.
				camX = -((-l) >> 1);
			}
			if (t < 0) {
				camY = -((-t) >> 1);
			}
		}
	}

	/**
	 * Starts the quest tutorial at questStep 0. Two handleAction passes with resetPage come before
	 * the first text.
	 */
	public final void showMessageBox() {
		guideActive = true;
		mapStep = 0;
		showHelp = true;
		viewMode = 4;
		redraw = true;
		messageBox.listener = null;
		resetPage();
		handleAction();
		messageBox.showString("Danh sách nhiệm vụ liệt kê các nhiệm vụ cần làm, để xem chi tiết nhấn nút Xác định");
	}

	private final void handleQuestKey(int key) {
		if (key != -5 && key != 53) {
			return;
		}
		switch (mapStep) {
		case 0:
			messageBox.close();
			// Points the map tutorial at the quest stop selected by currentStop.
			activeStop = columnItems[currentStop];
			detailMode = true;
			messageBox.showString("Trên bản đồ có thể hiện vị trí của nhiệm vụ kế tiếp");
			mapStep = 1;
			return;
		case 1:
			messageBox.close();
			// viewMode 5 switches to the map view that the next message describes.
			viewMode = 5;
			resetPage();
			handleAction();
			messageBox.showString("Dùng các nút mũi tên để di chuyển xem toàn bộ Bản đồ. Trên bản đồ, hình Đầu người là vị trí hiện tại của bạn. Hình dấu ! là vị trí thực hiện nhiệm vụ tiếp theo");
			mapStep = 2;
			return;
		case 2:
			messageBox.close();
			guideActive = false;
			messageBox.listener = this;
			// Final step: hands control back by sending menu event 0 and dropping menu, so later
			// calls see null.
			if (menu != null) {
				menu.onEvent(0, null);
				menu = null;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs until handleUseKey sets isEnabled, so the hint appears once. items is searched after
	 * loadItems, and selectedSlot2 stays 0 when no template matches.
	 */
	public final void setLevel(int templateId) {
		if (isEnabled) {
			return;
		}
		questActive = true;
		showHelp = true;
		viewMode = 1;
		redraw = true;
		loadItems();
		tab = TAB_BUYING;
		selectedSlot2 = 0;
		int length = items.length;
		for (int i = 0; i < length; i++) {
			short itemId = items[i].getTemplateId();
			if (templateId == itemId) {
				selectedSlot2 = i;
				break;
			}
		}
		updateHint();
		itemSlot = 0;
		messageBox.listener = null;
		// scrollY is raised while the hint shows, and handleUseKey sets it back to 0.
		messageBox.scrollY = 40;
		messageBox.showString("Vật phẩm đã để vào ô vật phẩm ");
	}

	private final void handleUseKey(int key) {
		if (key != -5 && key != 53) {
			return;
		}
		messageBox.close();
		showHelp = false;
		isEnabled = true;
		questActive = false;
		messageBox.listener = this;
		messageBox.scrollY = 0;
	}

	/**
	 * Template 126 selects slot 0 with offset 0. Any other template gives slot i + 1 and an offset
	 * of 29 plus 28 per earlier slot. Example: a match at i = 2 gives selectedSlot2 3 and
	 * equipOffset 85. With no match, selectedSlot2 is unchanged and the offset is 29 + 28 *
	 * length. Runs until handleEquipKey sets isActive.
	 */
	public final void equipTalisman(int templateId) {
		if (battleStarted) {
			return;
		}
		equipping = true;
		showHelp = true;
		viewMode = 1;
		redraw = true;
		tab = TAB_EQUIP;
		if (126 != templateId) {
			equipOffset = 29;
			int length = bottomSlots.length;
			for (int i = 0; i < length; i++) {
				if (bottomSlots[i] == templateId) {
					selectedSlot2 = i + 1;
					break;
				}
				equipOffset += 28;
			}
		} else {
			selectedSlot2 = 0;
			equipOffset = 0;
		}
		loadItems();
		updateHint();
		equipTimer = 0;
		messageBox.listener = null;
		messageBox.showString("Pháp bảo đã trang bị");
	}

	private final void handleEquipKey(int key) {
		if (key != -5 && key != 53) {
			return;
		}
		messageBox.close();
		equipping = false;
		battleStarted = true;
		showHelp = false;
		messageBox.listener = this;
		messageBox.scrollY = 0;
	}

	/**
	 * Sets the energy of equipped[2] to 300, then starts the spirit tutorial at buttonMode 0.
	 * equipped[2] is read before selectEquip checks it for null.
	 */
	public final void closeMenu() {
		Player2 sm = GameData.player;
		SkillEffect sEff = sm.equipped[2];
		sEff.energy = 300;
		selectEquip();
		showHelp = true;
		viewMode = 1;
		redraw = true;
		confirmPending2 = true;
		buttonMode = 0;
		borderInset = 0;
		loadItems();
		char[] texts = "Mỗi Pháp bảo đều có linh khí, trong quá trình chiến đấu linh khí pháp bảo sẽ không ngừng giảm xuống."
				.toCharArray();
		messageBox.showText(texts);
		messageBox.listener = null;
		messageBox.scrollY = 50;
	}

	private final void selectEquip() {
		SkillEffect effect = GameData.player.equipped[2];
		if (effect == null) {
			return;
		}
		tab = TAB_EQUIP;
		short templateId = effect.getTemplateId();
		if (126 != templateId) {
			int length = bottomSlots.length;
			for (int i = 0; i < length; i++) {
				if (bottomSlots[i] == templateId) {
					selectedSlot2 = i;
					// tab was just set to TAB_EQUIP (3), so this always adds 1. That matches the i
					// + 1 slot numbering in equipTalisman. With no match, selectedSlot2 is left
					// unchanged.
					if (tab > 0) {
						selectedSlot2++;
					}
					break;
				}
			}
		} else {
			selectedSlot2 = 0;
		}
		updateHint();
	}

	private final void handleSpiritTutorial(int key) {
		switch (buttonMode) {
		case 0: {
			if (key != -5 && key != 53) {
				return;
			}
			messageBox.close();
			buttonMode = 1;
			char[] texts = "Linh khí giảm xuống, sẽ ảnh hưởng tới trạng thái của pháp bảo, giảm Chung Kỹ và tỷ lệ đặc hiệu."
					.toCharArray();
			// One run length for each colour, and the colours alternate between white and red, so
			// the text is shown as highlighted segments.
			int[] length = { 12, 2, 5, 6, 6 };
			int[] color = { 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF, };
			messageBox.showTextLines(texts, length, color);
			break;
		}
		case 1: {
			if (key != -5 && key != 53) {
				return;
			}
			messageBox.close();
			buttonMode = 2;
			char[] texts = "Pháp bảo hiện tại ở trạng thái bình thường, sử dụng Bổ Khí Thạch có thể bổ sung linh khí pháp bảo, để đem pháp bảo trở lại trạng thái toàn thịnh."
					.toCharArray();
			int[] length = { 6, 2, 26, 2, 3, };
			int[] color = { 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF, };
			messageBox.showTextLines(texts, length, color);
			break;
		}
		case 2: {
			if (key != -5 && key != 53) {
				return;
			}
			messageBox.close();
			buttonMode = 3;
			tab = TAB_BUYING;

			selectedSlot2 = -1;
			int selectedIndex = 0;
			int count = items.length;
			for (int i = 0; i < count; i++) {
				short itemId = items[i].getTemplateId();
				if (itemId == 125) {
					selectedIndex = i;
					break;
				}
			}
			// Scroll the list so the selected item stays visible
			if (selectedIndex >= 9) {
				// Nine rows are shown. Example: item 125 at index 12 gives itemOffset 4 and a
				// selected row of 8, the last visible one. If no item 125 exists, row 0 is
				// selected.
				itemOffset = (selectedIndex - 9) + 1;
				selectedIndex = selectedIndex - itemOffset;
			}
			selectedSlot2 = selectedIndex;
			updateHint();
			char[] texts = "Lựa chọn Bổ Khí Thạch, nhấn nút Xác định rồi chọn mục Sử dụng trên menu"
					.toCharArray();
			int[] length = { 9, 3, 3, 2, 2, };
			int[] color = { 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF, };
			messageBox.showTextLines(texts, length, color);
			break;
		}
		case 3:
			if (key != -5 && key != 53) {
				return;
			}
			messageBox.close();
			buildStatement(selectedItem2);
			messageBox.showText("Chọn mục Sử dụng trên menu, rồi nhấn nút Xác định".toCharArray());
			buttonMode = 4;
			break;
		case 4:
			if (key != -5 && key != 53) {
				return;
			}
			messageBox.close();
			confirmSelection();
			messageBox.showText("Bổ Khí Thạch sử dụng xong, hãy về chỗ trang bị pháp bảo để xem trạng thái của Pháp Bảo".toCharArray());
			buttonMode = 5;
			break;
		case 5:
			if (key != -5 && key != 53) {
				return;
			}
			messageBox.close();
			selectEquip();
			confirmPending2 = false;
			// Static flag, set here at the end of the tutorial along with restoring the listener
			// and scrollY.
			debugMode = true;
			messageBox.listener = this;
			messageBox.scrollY = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Restarts the label animation without changing the text. refreshView does the same and then
	 * picks the text for the current map.
	 */
	private void resetAnimation() {
		dialogVisible = true;
		animFrame2 = 0;
		animIndex = 0;
		animDelay = 0;
	}

	public final void refreshView() {
		dialogVisible = true;
		animFrame2 = 0;
		animIndex = 0;
		animDelay = 0;
		selectDialogue();
	}

	/**
	 * dialogIds and dialogTexts are parallel arrays, and the loop is bounded by dialogTexts. There
	 * is no break, so the last matching id wins, and playerName keeps its old value when nothing
	 * matches.
	 */
	public final void selectDialogue() {
		GameMap tm = GameData.map;
		int mapId = tm.mapId;
		int length = dialogTexts.length;
		for (int i = 0; i < length; i++) {
			short id = dialogIds[i];
			if (id == mapId) {
				playerName = dialogTexts[i];
			}
		}
	}

	/**
	 * Each call draws one frame. The clip shows animIndex rows just above y 60, so the text rises
	 * out of the double line. Example: text width 100 gives a box width of 104 and a left edge of
	 * (320 - 104) >> 1 = 108.
	 */
	private final void drawDialogue(Graphics g) {
		if (!dialogVisible) {
			return;
		}
		final int colWhite = 0xFFFFFF;
		final int colBlack = 0x000000;
		final int boxMid = 60;
		g.setColor(colWhite);
		final int textWidth = fontRenderer.measureWidth(playerName);
		final int boxWidth = textWidth + 4;
		final int boxLeft = (SCREEN_W - boxWidth) >> 1;
		g.drawLine(boxLeft, boxMid, boxLeft + boxWidth, boxMid);
		g.drawLine(boxLeft, boxMid + 1, boxLeft + boxWidth, boxMid + 1);
		final int textLeft = (SCREEN_W - textWidth) >> 1;
		g.setClip(textLeft, boxMid - animIndex, textWidth, animIndex);
		fontRenderer.drawOutlined(g, playerName, textLeft, boxMid - animIndex, colWhite, colBlack);
		// The clip is reset to the full screen so later drawing is not cut off.
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		// Grows to 16 rows, holds for 10 frames, then shrinks. animDelay is only reset by
		// resetAnimation or refreshView.
		switch (animFrame2) {
		case 0:// show
			animIndex++;
			if (animIndex >= 16) {
				animIndex = 16;
				animFrame2 = 1;
			}
			break;
		case 1:// idle
			animDelay++;
			if (animDelay >= 10) {
				animFrame2 = 2;
			}
			break;
		case 2:// hide
			animIndex--;
			if (animIndex <= 0) {
				dialogVisible = false;
				drawing = false;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Step is a twentieth of the distance. Example: 0 to 100 gives 5. A distance under 20 or a
	 * backward move gives 0 or less, which is forced to 1. setPosition does the same for y.
	 */
	public final void setCursor(int from, int to) {
		busy = true;
		scrollFromX = from;
		scrollStepX = (to - from) / 20;
		if (scrollStepX <= 0) {
			scrollStepX = 1;
		}
	}

	public final void setPosition(int from, int to) {
		fadeOut = true;
		scrollFromY = from;
		scrollStepY = (to - from) / 20;
		if (scrollStepY <= 0) {
			scrollStepY = 1;
		}
	}

	/**
	 * Opens the tutorial at introStep 11, which handleTutorialKey advances. Bundle text 172 is
	 * shown as four alternating white and red runs.
	 */
	public final void showIntro() {
		if (cutsceneDone) {
			return;
		}
		exitRequested2 = true;
		introStep = 11;
		selectedSlot2 = 0;
		tab = 0;
		updateHint();
		showHelp = true;
		viewMode = 1;
		loadItems();
		redraw = true;
		borderInset = 0;
		char[] phrases = textBundle.getText((short) 172);
		int length[] = { 9, 3, 15, 3 };
		int color[] = { 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000 };
		messageBox.showTextLines(phrases, length, color);
		messageBox.listener = null;
	}

	/**
	 * Shows bundle text 174 in six coloured runs and changes no state.
	 */
	public final void clearScreen() {
		char[] phrases = textBundle.getText((short) 174);
		int length[] = { 3, 3, 3, 5, 5, 11 };
		int color[] = { 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF, 0xFF0000, 0xFFFFFF };
		messageBox.showTextLines(phrases, length, color);
	}

	/**
	 * Returning true means the key was used by the tutorial, false lets it pass on. The order is
	 * 11 to 1 to 12, 3 to 4, and 10 to 5 to 6 to 7. Step 2 accepts only key 57, and any other key
	 * passes through. Steps not listed also return false.
	 */
	private final boolean handleTutorialKey(int key) {
		Player2 sm = GameData.player;
		switch (introStep) {
		case 1:
			if (key != -5 && key != 53) {
				return true;
			}
			messageBox.close();
			showHelp = false;
			introStep = 12;
			// The current script is kept in loadingScript while battleScene runs, and step 6 puts
			// it back.
			loadingScript = GameData.script;
			GameData.script = battleScene;
			messageBox.listener = this;
			return true;
		case 2:
			if (key != 57) {
				return false;
			}
			GameData.player.energy = 0;
			arrived = false;
			messageBox.close();
			sm.startNormalAttack();
			messageBox.listener = null;
			introStep = 20;
			return true;
		case 3:
			if (key != -5 && key != 53) {
				return true;
			}
			messageBox.close();
			introStep = 4;
			// Refills energy to 100 after step 2 set it to 0 for the attack.
			sm.energy = 100;
			rebuildLayout();
			return true;
		case 5: {
			if (key != -5 && key != 53) {
				return true;
			}
			introStep = 6;
			messageBox.close();
			// Adds three of item 127 and shows its info with the same count.
			GameData.player.addItemCount((short) 127, 3);
			ShopItem item = GameData.getItem((short) 127);
			messageBox.showItemInfo(true, item, 1, 3);
			return true;
		}
		case 6:
			if (key != -5 && key != 53) {
				return true;
			}
			introStep = 7;
			messageBox.close();
			cutsceneDone = true;
			exitRequested2 = false;
			messageBox.listener = this;
			GameData.script = loadingScript;
			loadingScript = null;
			return true;
		case 10:
			if (key != -5 && key != 53) {
				return true;
			}
			messageBox.close();
			loadChapter();
			introStep = 5;
			// break rather than return, so this step ends with false even though the key was used.
			break;
		case 11:
			if (key != -5 && key != 53) {
				return true;
			}
			messageBox.close();
			introStep = 1;
			messageBox.showText("Thần khí đã trang bị".toCharArray());
			return true;
		default:
			break;
		}
		return false;
	}


    // ---- moved from GameScreen.12.java ----
    /*
     * Draws and updates two menu views on a 320x240 screen. The first is an item upgrade page showing
     * the player's equipment slots, material counts and a selected item's stats. The second is a
     * scrollable minimap of linked nodes loaded from a data resource. The update methods advance
     * per-tick counters and animations that the draw methods read back, so ticks and draws are
     * expected to alternate. Upgrade resolution waits for battleTimer's animation to finish, reads its
     * result, changes the selected item and the inventory of GameData.player, and then refreshes
     * the preview. loadMinimap must fill the node and link arrays and the map extents before
     * drawMinimap or the scroll code runs.
     */
    /**
     * Screen object holding the shared state for both views; viewMode picks which per-tick update
     * updateMode performs.
     */


	/**
	 * Positions are absolute for a 320-wide layout. The large slot sits at (3,40), and small slots
	 * start at 3+largeWidth+2, spaced slotWidth+3 apart. Each small row's y adds heightGap, so a
	 * small slot's bottom edge lines up with the large slot's bottom edge. cursorX/cursorY record
	 * the hovered slot and are used at the end, so the cursor image lands on top of everything
	 * else.
	 */
	private final void drawUpgradeScreen(Graphics graphics) {
		int largeHeight = this.cellImage.getHeight();
		int largeWidth = this.cellImage.getWidth();
		int slotWidth = this.amuletImage.getWidth();
		int slotHeight = this.amuletImage.getHeight();
		// Example: a large slot 34 high and small slots 30 high give a gap of 4, so the first
		// small row is drawn at y=44.
		int heightGap = largeHeight - slotHeight;
		Player2 player = GameData.player;
		SkillEffect[] equipped = player.equipped;
		SkillEffect mainItem = player.getItem((short) 9);
		SkillEffect firstEquipped = equipped[0];
		int cursorX = 0;
		int cursorY = 0;
		graphics.drawImage(this.cellImage, 3, 40, 0);
		// Hover takes priority over the selection outline for the same slot; outline coordinates
		// are one pixel outside the image on every side.
		if (this.redraw && !this.inBottomRow && !this.confirming && this.lastKey == 0) {
			graphics.drawImage(this.highlightImage, 3, 40, 0);
			cursorX = 18;
			cursorY = 55;
		} else if (this.cursorSlot == 0 && !this.blockInput) {
			graphics.setColor(15971594);
			graphics.drawRect(2, 39, this.cellImage.getWidth() + 1, this.cellImage.getHeight() + 1);
		}
		if (mainItem != null) {
			mainItem.template.drawIcon(graphics, 8, 46);
			// Identity comparison: the mark appears only when this exact SkillEffect object is the one
			// in equipped[0], not merely the same kind of item.
			if (mainItem == firstEquipped) {
				graphics.drawImage(this.equippedMarkImage, 6, 43, 0);
			}
		} else {
			graphics.drawImage(this.emptyIcon, 11, 38, 0);
		}

		// first row of equipment slots
		int x = 3 + (largeWidth + 2);
		int y = heightGap + 40;
		for (int column = 0; column < 8; column++) {
			graphics.drawImage(this.amuletImage, x, y, 0);
			SkillEffect item = player.getItem(this.equipIds[column]);
			if (this.redraw && !this.inBottomRow && !this.confirming && this.lastKey == column + 1) {
				graphics.drawImage(this.highlightImage, x - 3, y - 4, 0);
				cursorX = x + 15;
				cursorY = y + 15;
			} else if (column + 1 == this.cursorSlot && !this.blockInput) {
				graphics.setColor(15971594);
				graphics.drawRect(x - 1, y - 1, this.amuletImage.getWidth() + 1, this.amuletImage.getHeight() + 1);
			}
			if (item != null) {
				item.template.drawIcon(graphics, x + 3, y + 3);
				if (item == firstEquipped) {
					graphics.drawImage(this.equippedMarkImage, x, y, 0);
				}
			}
			x += slotWidth + 3;
		}

		// The second large slot starts 4 pixels below the first small row, and its small slots
		// again bottom-align through heightGap.
		int secondY = y + (slotHeight + 4);
		graphics.drawImage(this.cellImage, 3, secondY, 0);
		SkillEffect secondMainItem = player.getItem((short) 16);
		SkillEffect secondEquipped = equipped[1];
		if (this.redraw && !this.inBottomRow && this.confirming && this.lastKey == 0) {
			graphics.drawImage(this.highlightImage, 3, secondY, 0);
			cursorX = 18;
			cursorY = secondY + 15;
		} else if (this.cursorSlot == 0 && this.blockInput) {
			graphics.setColor(15971594);
			graphics.drawRect(2, secondY - 1, this.cellImage.getWidth() + 1, this.cellImage.getHeight() + 1);
		}
		if (secondMainItem != null) {
			secondMainItem.template.drawIcon(graphics, 8, secondY + 6);
			if (secondMainItem == secondEquipped) {
				graphics.drawImage(this.equippedMarkImage, 6, secondY + 3, 0);
			}
		} else {
			graphics.drawImage(this.emptyIconAlt, 5, secondY + 1, 0);
		}

		// second row of equipment slots
		int secondX = 3 + (largeWidth + 2);
		int secondRowY = secondY + heightGap;
		for (int column = 0; column < 6; column++) {
			graphics.drawImage(this.helmImage, secondX, secondRowY, 0);
			SkillEffect item = player.getItem(this.bagIds[column]);
			if (this.redraw && !this.inBottomRow && this.confirming && this.lastKey == column + 1) {
				graphics.drawImage(this.highlightImage, secondX - 3, secondRowY - 4, 0);
				cursorX = secondX + 15;
				cursorY = secondRowY + 15;
			} else if (this.cursorSlot == column + 1 && this.blockInput) {
				graphics.setColor(15971594);
				graphics.drawRect(secondX - 1, secondRowY - 1, this.amuletImage.getWidth() + 1, this.amuletImage.getHeight() + 1);
			}
			if (item != null) {
				item.template.drawIcon(graphics, secondX + 3, secondRowY + 3);
				if (item == secondEquipped) {
					graphics.drawImage(this.equippedMarkImage, secondX, secondRowY, 0);
				}
			}
			secondX += slotWidth + 3;
		}

		// material slots with their counts
		graphics.setColor(3817031);
		graphics.drawLine(0, 104, 320, 104);
		int materialX = 3;
		// Materials are spaced 42 pixels apart starting at x=3 on y=107, below the separator line
		// at y=104. Each slot's icon is always drawn, and the empty icon is drawn over it when the
		// player holds none of that material.
		int materialCount = this.armorIds.length;
		for (int index = 0; index < materialCount; index++) {
			graphics.drawImage(this.itemIcon, materialX, 107, 0);
			if (this.redraw && this.inBottomRow && this.anchor == index) {
				graphics.drawImage(this.highlightImage, materialX - 3, 104, 0);
				cursorX = materialX + 15;
				cursorY = 122;
			}
			SkillEffect material = player.getItem(this.armorIds[index]);
			GameData.getItem(this.armorIds[index]).drawIcon(graphics, materialX + 4, 110);
			if (material != null) {
				// The count is placed relative to the bottom-right corner of materialFrame, so
				// changing that image moves the numbers.
				this.drawNumber(graphics, material.value, this.arrowImage, 5, materialX + this.slotImage.getWidth() - 3, 107 + this.slotImage.getHeight() - 2);
			} else {
				graphics.drawImage(this.defaultIcon, materialX + 4, 110, 0);
			}
			materialX += 42;
		}

		this.battleTimer.draw(graphics, 0, 0);
		if (this.battleTarget != null) {
			graphics.setColor(16578529);
			this.fontRenderer.drawText(graphics, this.battleTarget.template.title, 10, 134);
			if (this.selectedItem != null) {
				this.fontRenderer.drawText(graphics, this.chanceText, 150, 134);
			}
		}
		this.drawFramedBox(graphics, 3, 146, 225, 76);
		if (this.selectedItem != null) {
			graphics.setColor(10378966);
			this.fontRenderer.drawText(graphics, this.selectedItem.template.title, 10, 150);
			graphics.setColor(3728129);
			this.fontRenderer.drawText(graphics, this.descText, 10, 164);
			graphics.setColor(16578529);
			// Characters drawn one by one so the level text sits right after the name column;
			// selectedItem.slot is the value incremented on each successful upgrade.
			BitmapFont.drawGlyphAt(graphics, 'L', 77, 150);
			BitmapFont.drawGlyphAt(graphics, 'v', 82, 150);
			BitmapFont.drawGlyphAt(graphics, '.', 87, 150);
			this.fontRenderer.drawNumber(graphics, this.selectedItem.slot, 90, 150);
			this.fontRenderer.drawText(graphics, this.bagPrefix, 12, 179);
			this.fontRenderer.drawNumber(graphics, this.selectedItem.hitBonus, 47, 179);
			this.fontRenderer.drawText(graphics, this.buttonLabelB, 137, 179);
			this.fontRenderer.drawNumber(graphics, this.selectedItem.speedBonus, 172, 179);
			this.fontRenderer.drawText(graphics, this.buttonLabelA, 12, 194);
			this.fontRenderer.drawNumber(graphics, this.selectedItem.armorBonus, 47, 194);
			this.fontRenderer.drawText(graphics, this.buttonLabelD, 137, 194);
			this.fontRenderer.drawNumber(graphics, this.selectedItem.spiritBonus, 172, 194);
			graphics.setColor(15037954);
			this.fontRenderer.drawText(graphics, this.headerText, 137, 150);
			// The preview appears only when an upgrade is possible and a material is chosen. The
			// animator marker is drawn first at the first stat field.
			if (this.canUpgrade && this.battleTarget != null) {
				this.animator.posX = 103;
				this.animator.posY = 156;
				this.animator.draw(graphics, 0, 0);
				int textX = 111;
				int textY = 150;
				int spaces = 0;
				// blinking colour of the bonus text
				switch (this.animFrame3) {
					case 0:
						this.messageColor = 16719946;
						break;
					case 2:
						this.messageColor = 16580384;
						break;
					case 4:
						this.messageColor = 65280;
						break;
					case 6:
						this.messageColor = 16580384;
						break;
					default:
						break;
				}
				graphics.setColor(this.messageColor);
				int bonusLength = this.detailText2.length;
				// each space moves the bonus text to the next stat position
				for (int index = 0; index < bonusLength; index++) {
					char c;
					if ((c = this.detailText2[index]) != '.' && c != '+') {
						if (c == ' ') {
							spaces++;
							boolean markNext = false;
							// From the second space on, a field that starts with a non-space
							// character gets the animator marker to its left. A space at the end
							// of the text never triggers the marker, since there is no next
							// character.
							if (spaces > 1 && index < bonusLength - 1) {
								markNext = this.detailText2[index + 1] != ' ';
							}
							switch (spaces) {
								case 1:
									textX = 202;
									break;
								case 2:
									textX = 82;
									textY = 179;
									break;
								case 3:
									textX = 200;
									textY = 179;
									break;
								case 4:
									textX = 82;
									textY = 194;
									break;
								case 5:
									textX = 200;
									textY = 194;
									break;
								default:
									break;
							}
							if (markNext) {
								this.animator.posX = textX - 10;
								this.animator.posY = textY + 6;
								this.animator.draw(graphics, 0, 0);
								// The colour is set again after the marker draw, so the following
								// characters keep the bonus colour whatever the animator left set.
								graphics.setColor(this.messageColor);
							}
						} else {
							BitmapFont.drawGlyphAt(graphics, c, textX, textY);
							textX += 6;
						}
					} else {
						BitmapFont.drawGlyphAt(graphics, c, textX, textY);
						if (c == '.') {
							textX += 4;
						} else {
							textX += 6;
						}
					}
				}
				graphics.setColor(3728129);
				this.fontRenderer.drawText(graphics, this.hintChars, 12, 208);
			}
		}
		if (this.redraw) {
			graphics.drawImage(this.cursorImage, cursorX, cursorY, 0);
		}
		// In confirm mode only the left soft key label is shown.
		if (this.dialogActive) {
			this.drawCaptions(graphics, this.commandChars2, null);
		} else {
			this.drawCaptions(graphics, this.commandChars2, this.footerText);
		}
		if (!this.dialogActive) {
			return;
		}
		// Steps 3 and 4 draw two double red frames: one around the material band at y=104..136 and
		// one around the info box from y=142. The frames shrink inward by blinkOffset; for
		// example, an offset of 2 gives an outer rectangle at (2,106) that is 315 wide and 28
		// high.
		switch (this.dialogStep) {
			case 3:
			case 4:
				{
					// pulsing red frames around the material row and the info box
					graphics.setColor(16711680);
					int blink = this.borderInset;
					int top = 104 + this.borderInset;
					int height = 32 - (this.borderInset << 1);
					graphics.drawRect(blink, top, 320 - (blink << 1) - 1, height);
					graphics.drawRect(blink + 1, top + 1, 320 - (blink << 1) - 3, height - 2);
					int lowerBlink = this.borderInset;
					int lowerTop = 142 + this.borderInset;
					int lowerHeight = 87 - (this.borderInset << 1);
					graphics.drawRect(lowerBlink, lowerTop, 229, lowerHeight);
					graphics.drawRect(lowerBlink + 1, lowerTop + 1, 227, lowerHeight - 2);
					this.borderInset++;
					if (this.borderInset > 3) {
						this.borderInset = 0;
					}
					break;
				}
			default:
				break;
		}
	}

	/**
	 * Mode 2 runs the same upgrade animation and result handling as updateBattle. Mode 5 runs the
	 * same clamped map scrolling as scrollMap. Other modes do nothing here.
	 */
	private final void updateMode() {
		switch(this.viewMode) {
			case 2:
				if (this.animating) {
					++this.animFrame3;
					if (this.animFrame3 >= 8) {
						this.animFrame3 = 0;
					}
				}

				if (this.canUpgrade && this.battleTarget != null) {
					if (this.animator.isDone()) {
						this.animator.update();
					} else {
						this.animator.stepPhase();
					}
				}

				Player2 player = GameData.player;
				if (!this.battleTimer.isDone()) {
					this.battleTimer.stepPhase();
				} else {
					// Result 1 applies one upgrade level. Result 2 consumes one material without
					// changing the item. Any other result just restarts the timer.
					if (this.battleTimer.lookupValue == 1) {
						this.battleTimer.lookupValue = 0;
						this.battleTimer.update();
						int[] stats = this.battleTarget.computeStats(0);
						SkillEffect equippedItem;
						// The item's equipped slot index is its template type minus 1. When the
						// item is worn, tickRemove runs before the bonuses change, and tickEffects
						// and recalcStats run after, so both calls see matching bonus values.
						if ((equippedItem = player.equipped[this.selectedItem.getTemplateType() - 1]) == this.selectedItem) {
							this.selectedItem.tickRemove();
						}

						++this.selectedItem.slot;
						// computeStats indices 0, 1, 5 and 6 feed hit, speed, armor and spirit
						// respectively.
						this.selectedItem.hitBonus += stats[0];
						this.selectedItem.speedBonus += stats[1];
						this.selectedItem.armorBonus += stats[5];
						this.selectedItem.spiritBonus += stats[6];
						if (equippedItem == this.selectedItem) {
							this.selectedItem.tickEffects();
							player.recalcStats();
						}

						// value is the material's stack count. When it reaches zero, the stack is
						// removed and battleTarget is cleared, which hides the preview and the
						// target name on the next draw.
						--this.battleTarget.value;
						if (this.battleTarget.value == 0) {
							player.removeOne(this.battleTarget.getTemplateId());
							this.battleTarget = null;
						}

						this.selectSkill(this.cursorSlot);
						this.refreshUpgradePreview();
						char[] successText = "Ch\u00fac m\u1eebng C\u01b0\u1eddng h\u00f3a th\u00e0nh c\u00f4ng".toCharArray();
						this.messageBox.showText(successText);
						// The timer was already reset above, so the return skips the shared reset
						// below; the message box is left showing with dialogStep 7.
						this.dialogStep = 7;
						return;
					} else if (this.battleTimer.lookupValue == 2) {
						char[] failText = "R\u1ea5t ti\u1ebfc&C\u01b0\u1eddng h\u00f3a th\u1ea5t b\u1ea1i".toCharArray();
						this.messageBox.showText(failText);
						// On this path the material goes through removeOne, and battleTarget stays
						// set, unlike on the success path.
						player.removeOne(this.battleTarget.getTemplateId());
						this.selectSkill(this.cursorSlot);
						this.refreshUpgradePreview();
						this.battleTimer.lookupValue = 0;
					}
					this.battleTimer.update();
				}
				break;
			case 5:
				if (this.input.isPressed(10)) {
					this.scrollX -= 5;
					if (this.scrollX < 0) {
						this.scrollX = 0;
					}
				}

				if (this.input.isPressed(12) && this.mapWidth > 300) {
					this.scrollX += 5;
					// Scrolling right is allowed only for maps wider than 300, and the limit is
					// mapWidth-300. For example, a mapWidth of 500 stops at scrollX=200.
					if (this.scrollX > this.mapWidth - 320 + 20) {
						this.scrollX = this.mapWidth - 320 + 20;
					}
				}

				if (this.input.isPressed(11)) {
					this.scrollY -= 5;
					if (this.scrollY < 0) {
						this.scrollY = 0;
					}
				}

				if (this.input.isPressed(13) && this.mapHeight2 > 160) {
					this.scrollY += 5;
					// Down scrolling needs mapHeight2 over 160 and stops at mapHeight2-160,
					// leaving room below the last node within the 170-pixel clip.
					if (this.scrollY > this.mapHeight2 - 240 + 80) {
						this.scrollY = this.mapHeight2 - 240 + 80;
					}
				}
		}

	}
	/**
	 * Advances the blink and marker animations, then resolves the upgrade once battleTimer
	 * finishes. It shares its rules with mode 2 of updateMode.
	 */
	private final void updateBattle() {
		if (this.animating) {
			++this.animFrame3;
			if (this.animFrame3 >= 8) {
				this.animFrame3 = 0;
			}
		}

		if (this.canUpgrade && this.battleTarget != null) {
			if (this.animator.isDone()) {
				this.animator.update();
			} else {
				this.animator.stepPhase();
			}
		}

		Player2 player = GameData.player;
		if (!this.battleTimer.isDone()) {
			this.battleTimer.stepPhase();
		} else {
			if (this.battleTimer.lookupValue == 1) {
				this.battleTimer.lookupValue = 0;
				this.battleTimer.update();
				int[] stats = this.battleTarget.computeStats(0);
				SkillEffect equippedItem;
				if ((equippedItem = player.equipped[this.selectedItem.getTemplateType() - 1]) == this.selectedItem) {
					this.selectedItem.tickRemove();
				}

				++this.selectedItem.slot;
				this.selectedItem.hitBonus += stats[0];
				this.selectedItem.speedBonus += stats[1];
				this.selectedItem.armorBonus += stats[5];
				this.selectedItem.spiritBonus += stats[6];
				if (equippedItem == this.selectedItem) {
					this.selectedItem.tickEffects();
					player.recalcStats();
				}

				--this.battleTarget.value;
				if (this.battleTarget.value == 0) {
					player.removeOne(this.battleTarget.getTemplateId());
					this.battleTarget = null;
				}

				this.selectSkill(this.cursorSlot);
				this.refreshUpgradePreview();
				char[] successText = "Ch\u00fac m\u1eebng C\u01b0\u1eddng h\u00f3a th\u00e0nh c\u00f4ng".toCharArray();
				this.messageBox.showText(successText);
				this.dialogStep = 7;
				return;
			} else if (this.battleTimer.lookupValue == 2) {
				char[] failText = "R\u1ea5t ti\u1ebfc&C\u01b0\u1eddng h\u00f3a th\u1ea5t b\u1ea1i".toCharArray();
				this.messageBox.showText(failText);
				player.removeOne(this.battleTarget.getTemplateId());
				this.selectSkill(this.cursorSlot);
				this.refreshUpgradePreview();
				this.battleTimer.lookupValue = 0;
			}
			this.battleTimer.update();
		}
	}
	/**
	 * Reads the resource as: a byte node width, a byte node height, and a short node count. Each
	 * node then gives a short id, a short x, a short y and a UTF label. After that comes a short
	 * link count, with each link a short from index, a short to index and a byte style. Any
	 * exception ends loading silently, keeping whatever was assigned up to that point.
	 */
	private final void loadMinimap() {
		this.logoA = this.imageBank.getImage((short) 238);
		this.logoB = this.imageBank.getImage((short) 236);
		this.menuTitles = this.textBundle.getText((short) 74);
		this.footerChars = this.textBundle.getText((short) 158);

		try {
			DataInputStream stream = ImageUtil.openDataStream("/minimap");
			this.mapIndex = stream.readByte();
			this.mapHeight = stream.readByte();
			short nodeCount = stream.readShort();
			this.dialogIds = new short[nodeCount];
			this.itemX = new short[nodeCount];
			this.itemY = new short[nodeCount];
			this.dialogTexts = new char[nodeCount][];

			for (int index = 0; index < nodeCount; ++index) {
				this.dialogIds[index] = stream.readShort();
				short nodeX = stream.readShort();
				short nodeY = stream.readShort();
				this.dialogTexts[index] = stream.readUTF().toCharArray();
				this.itemX[index] = nodeX;
				this.itemY[index] = nodeY;
				// The extents track the largest node centre; they start from the fields' current
				// values, not from zero.
				if (this.mapWidth < nodeX) {
					this.mapWidth = nodeX;
				}

				if (this.mapHeight2 < nodeY) {
					this.mapHeight2 = nodeY;
				}
			}

			// The 20-pixel pad keeps the last node's box inside the scrollable area.
			this.mapWidth += 20;
			this.mapHeight2 += 20;
			short linkCount = stream.readShort();
			this.linkFrom = new short[linkCount];
			this.linkTo = new short[linkCount];
			this.linkStyle = new byte[linkCount];

			for (int index = 0; index < linkCount; ++index) {
				this.linkFrom[index] = stream.readShort();
				this.linkTo[index] = stream.readShort();
				this.linkStyle[index] = stream.readByte();
			}

			try {
				stream.close();
			} catch (Exception closeError) {
			}
		} catch (Exception readError) {
		}

	}
	/**
	 * transparency is a percentage mapped to alpha; for example, 25 gives 255-6375/100 = 192. The
	 * buffer of 19200 entries is exactly one 160x120 tile in the same packed ARGB colour.
	 */
	public final void setBackdrop(boolean enabled, int transparency, int color) {
		this.backdropOn = enabled;
		if (enabled) {
			int alpha = 255 - transparency * 255 / 100;
			this.backdropPixels = new int[19200];

			for (int index = 0; index < this.backdropPixels.length; ++index) {
				this.backdropPixels[index] = alpha << 24 | color;
			}
		} else {
			this.backdropPixels = null;
		}

	}

	private void drawBackdrop(Graphics graphics) {
		if (!this.backdropOn) {
			return;
		}
		int backHeight = this.backdropImage.getHeight();
		// The clip is the band between the top bar and a mirrored bottom margin. Its height is 240
		// minus twice (backHeight+34), because + binds tighter than <<; for example, a backHeight
		// of 20 gives y=54 and a height of 132.
		graphics.setClip(0, backHeight + 34, 320, 240 - (backHeight + 34 << 1));
		ImageUtil.drawRgbFrame(graphics, this.backdropPixels, 0, 160, 0, 0, 160, 120, true);
		ImageUtil.drawRgbFrame(graphics, this.backdropPixels, 0, 160, 0, 120, 160, 120, true);
		ImageUtil.drawRgbFrame(graphics, this.backdropPixels, 0, 160, 160, 0, 160, 120, true);
		ImageUtil.drawRgbFrame(graphics, this.backdropPixels, 0, 160, 160, 120, 160, 120, true);
		graphics.setClip(0, 0, 320, 240);
	}

	/**
	 * Map coordinates are node centres. The view is shifted by the scroll offsets and moved down
	 * 35 pixels to sit inside the clip that starts at y=35.
	 */
	private final void drawMinimap(Graphics graphics) {
		graphics.setClip(0, 35, 320, 170);
		graphics.setColor(6900314);

		// links between map nodes
		for (int link = 0; link < this.linkFrom.length; ++link) {
			int from = this.linkFrom[link];
			int to = this.linkTo[link];
			int fromX = this.itemX[from] - this.scrollX;
			int fromY = this.itemY[from] - this.scrollY + 35;
			int toX = this.itemX[to] - this.scrollX;
			int toY = this.itemY[to] - this.scrollY + 35;
			// Style 0 draws a straight line. Style 1 draws a vertical-then-horizontal elbow, and
			// only when the target is not below the source. Style 2 goes vertical first when
			// heading down and horizontal first otherwise.
			switch (this.linkStyle[link]) {
				case 0 -> graphics.drawLine(fromX, fromY, toX, toY);
				case 1 -> {
                    if (fromY >= toY) {
                        graphics.drawLine(fromX, fromY, fromX, toY);
                        graphics.drawLine(fromX, toY, toX, toY);
                    }
                }
				case 2 -> {
                    if (fromY < toY) {
                        graphics.drawLine(fromX, fromY, fromX, toY);
                        graphics.drawLine(fromX, toY, toX, toY);
                    } else {
                        graphics.drawLine(fromX, fromY, toX, fromY);
                        graphics.drawLine(toX, fromY, toX, toY);
                    }
                }
				default -> {
				}
			}
		}

		// map nodes
		int nodeWidth = this.mapIndex;
		int nodeHeight = this.mapHeight;
		int halfWidth = nodeWidth >> 1;
		int halfHeight = nodeHeight >> 1;
		int currentMap = GameData.map.mapId;
		int nodeCount = this.dialogIds.length;
		for (int node = 0; node < nodeCount; ++node) {
			Image marker = null;
			short nodeId = this.dialogIds[node];
			int left = this.itemX[node] - halfWidth;
			int top = this.itemY[node] - halfHeight;
			int screenX = left - this.scrollX;
			int screenY = top - this.scrollY;
			// Culling uses the position before the 35-pixel shift, so only boxes overlapping the
			// 320x240 area are drawn.
			if (screenX + nodeWidth >= 0 && screenY + nodeHeight >= 0 && screenX <= 320 && screenY <= 240) {
				// The current map's node gets a brighter fill and the logoA marker.
				if (nodeId == currentMap) {
					marker = this.logoA;
					graphics.setColor(16771441);
				} else {
					graphics.setColor(3090741);
				}
				screenY += 35;
				graphics.fillRect(screenX, screenY, nodeWidth, nodeHeight);
				graphics.setColor(6900314);
				graphics.drawRect(screenX, screenY, nodeWidth, nodeHeight);
				BitmapFont2.drawWrapped(graphics, this.dialogTexts[node], screenX + nodeWidth - 25, screenY + 2, 40, 14428435, -1, true);
				// If the node is both the current map and the count node, both markers are drawn
				// side by side at +10 and +30. Otherwise the single marker is centred at +20.
				if (marker != null && nodeId == this.count) {
					graphics.drawImage(this.logoB, screenX + 30, screenY + 23, 0);
					graphics.drawImage(marker, screenX + 10, screenY + 23, 0);
				} else {
					if (marker == null && nodeId == this.count) {
						marker = this.logoB;
					}

					if (marker != null) {
						graphics.drawImage(marker, screenX + 20, screenY + 23, 0);
					}
				}
			}
		}

		graphics.setClip(0, 0, 320, 240);
		graphics.setColor(15850876);
		graphics.drawLine(0, 207, 320, 207);
		graphics.setColor(16689227);
		// Legend: logoA next to menuTitles and logoB next to footerChars, matching the two node
		// markers above.
		graphics.drawImage(this.logoA, 5, 208, 0);
		this.fontRenderer.drawText(graphics, this.menuTitles, 25, 210);
		graphics.drawImage(this.logoB, 108, 208, 0);
		this.fontRenderer.drawText(graphics, this.footerChars, 125, 210);
		// The first drawFooter flag is the inverse of redraw; the second is always true.
		if (!this.redraw) {
			this.drawFooter(graphics, true, true);
		} else {
			this.drawFooter(graphics, false, true);
		}

	}

	/**
	 * Each call moves at most 5 pixels per pressed key (10, 12, 11, 13 adjust x down, x up, y down
	 * and y up respectively). It clamps to the same limits used in updateMode's mode 5.
	 */
	private final void scrollMap() {
		if (this.input.isPressed(10)) {
			this.scrollX -= 5;
			if (this.scrollX < 0) {
				this.scrollX = 0;
			}
		}

		if (this.input.isPressed(12) && this.mapWidth > 300) {
			this.scrollX += 5;
			if (this.scrollX > this.mapWidth - 320 + 20) {
				this.scrollX = this.mapWidth - 320 + 20;
			}
		}

		if (this.input.isPressed(11)) {
			this.scrollY -= 5;
			if (this.scrollY < 0) {
				this.scrollY = 0;
			}
		}

		if (this.input.isPressed(13) && this.mapHeight2 > 160) {
			this.scrollY += 5;
			if (this.scrollY > this.mapHeight2 - 240 + 80) {
				this.scrollY = this.mapHeight2 - 240 + 80;
			}
		}

	}


    // ---- moved from GameScreen.13.java ----
    /*
     * Draws the top status bar (three slot frames, HP and MP gauges with fill and drain animations,
     * money, level and experience) and runs a pop-up command box for the selected item. colorParts
     * holds the three slot kinds, 0 for empty or 1 to 3 for a frame set. requestSlotSwap only raises
     * flags; the next drawScreen call rotates the slots and equips the matching item through
     * applySlotEffect and setWeather. The command box shows one command per space-separated word:
     * setTarget moves selectedCommand, and confirmSelection acts on commandArgs to equip, use or
     * upgrade. Player state comes from the shared GameData.player, and initImages must run before any
     * drawing because it creates colorParts and every image.
     */

	/**
	 * Raised by requestSlotSwap; drawScreen draws the swap icon for one frame, then rotates the
	 * slots and clears it.
	 */
	private boolean flagE;

	private boolean flagCg;
	private boolean flagHp;
	private int frameCounter;
	private int delayTicks;

	// Starts a slot swap when the second and third slots are both filled
	private void requestSlotSwap() {
		if (GameData.stage.paused) {
			return;
		}
		// A swap needs both of the last two slots to be filled; otherwise the call does nothing.
		if (colorParts[1] != 0 && colorParts[2] != 0) {
			flagE = true;
			flashFlag = true;
			return;
		}
	}

	private void initImages() {

		fallbackSprite = new Actor();
		gameData.loadActor((short) 63, fallbackSprite);
		fallbackSprite.update();

		iconA = imageBank.getImage((short) 110);
		iconB = imageBank.getImage((short) 94);
		iconC = imageBank.getImage((short) 102);
		iconD = imageBank.getImage((short) 90);
		frameTop = imageBank.getImage((short) 87);
		dividerImage = imageBank.getImage((short) 85);
		// drawScreen uses these halves as offsets and sizes to draw one quarter of dividerImage at
		// a time.
		halfWidth = dividerImage.getWidth() >> 1;
		halfHeight = dividerImage.getHeight() >> 1;
		rankFrames = new Image[3];
		rankFrames[0] = imageBank.getImage((short) 91);
		rankFrames[1] = imageBank.getImage((short) 92);
		rankFrames[2] = imageBank.getImage((short) 93);
		frameImages = new Image[3];
		frameImages[0] = imageBank.getImage((short) 95);
		frameImages[1] = imageBank.getImage((short) 96);
		frameImages[2] = imageBank.getImage((short) 97);
		typeFrames = new Image[3];
		typeFrames[0] = imageBank.getImage((short) 103);
		typeFrames[1] = imageBank.getImage((short) 104);
		typeFrames[2] = imageBank.getImage((short) 105);
		colorParts = new int[3];
		slotIconsBack = new Image[3];
		slotIconsBack[0] = imageBank.getImage((short) 99);
		slotIconsBack[1] = imageBank.getImage((short) 100);
		slotIconsBack[2] = imageBank.getImage((short) 101);
		gaugeImage = imageBank.getImage((short) 98);
		infoSprite = new Actor();
		gameData.loadActor((short) 38, infoSprite);
		infoSprite.update();
		statSprite = new Actor();
		gameData.loadActor((short) 36, statSprite);
		statSprite.update();
		statSprite.posX = 293;
		statSprite.posY = 205;
		mainPanel = new Actor();
		gameData.loadActor((short) 39, mainPanel);
		mainPanel.update();
		mainPanel.posX = 40;
		mainPanel.posY = 20;
		tabSprite = new Actor();
		gameData.loadActor((short) 37, tabSprite);
		tabSprite.posX = 40;
		tabSprite.posY = 20;
		coinImage = imageBank.getImage((short) 112);
		// The coin strip holds ten equal digit cells, so a 120-pixel-wide image gives 12 pixels
		// per digit.
		coinDigitWidth = coinImage.getWidth() / 10;
		heartImage = imageBank.getImage((short) 86);
		iconImage = imageBank.getImage((short) 113);
		slotImage2 = imageBank.getImage((short) 114);
		cornerImage = imageBank.getImage((short) 115);
		arrowImage = imageBank.getImage((short) 116);
	}

	/**
	 * Returns the three-image set for a slot kind 1 to 3, with index 0, 1 or 2 used for the third,
	 * second or first position. Any other kind gives null, so callers test for nonzero first.
	 */
	private Image[] getFrameSet(int slot) {
		switch (slot) {
		case 1:
			return typeFrames;
		case 2:
			return frameImages;
		case 3:
			return rankFrames;
		default:
			return null;
		}
	}

	public final void rebuildLayout() {
		// Only a filled third slot starts the panel; soundOn and animFrame4 are reset so the
		// divider blink restarts on its highlighted quarter.
		if (colorParts[2] == 0) {
			return;
		}
		arrived = true;
		mainPanel.update();
		soundOn = true;
		animFrame4 = 0;
	}

	// Icon shown while the second and third slots are being swapped
	private Image getSwapIcon() {
		int i = colorParts[1];
		int j = colorParts[2];
		if (i == 3 && j == 1) {
			return iconD;
		}
		if (i == 2 && j == 3) {
			return iconC;
		}
		if (i == 2 && j == 1) {
			return iconB;
		}
		if (j == 2 && i == 1) {
			return iconA;
		}
		return null;
	}

	private void drawScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 320, 42);

		g.drawImage(iconImage, 316, 7, 24);
		g.drawImage(backdropImage, 0, 35, 0);
		g.drawImage(cornerImage, 317, 2, 0);
		g.drawImage(slotImage2, 300, 30, 0);
		g.drawImage(frameTop, 0, 0, 0);
		Player2 p = GameData.player;
		// slots images
		Image img = null;
		if (colorParts[0] != 0) {
			img = getFrameSet(colorParts[0])[2];
		} else {
			img = slotIconsBack[2];
		}
		g.drawImage(img, 17, 2, 0);
		img = null;
		if (colorParts[1] != 0) {
			img = getFrameSet(colorParts[1])[1];
		} else {
			img = slotIconsBack[1];
		}
		g.drawImage(img, 8, 16, 0);
		img = null;
		// While a swap is pending, the third position shows the swap icon and skips its energy
		// gauge and item icon.
		if (flagE) {
			img = getSwapIcon();
			g.drawImage(img, 31, 10, 0);
		} else {
			if (colorParts[2] != 0) {
				img = getFrameSet(colorParts[2])[0];
			} else {
				img = slotIconsBack[0];
			}
			g.drawImage(img, 31, 10, 0);
			if (colorParts[2] != 0) {
				// Energy below 100 draws the gauge over the unfilled part: energy 40 with a
				// 50-pixel gauge gives clipHeight 20, so the top 30 pixels are covered.
				int progress = p.energy;
				if (progress < 100) {
					int gaugeHeight = gaugeImage.getHeight();
					int clipHeight = (progress * gaugeHeight) / 100;
					ImageUtil.drawClipped(g, gaugeImage, 31, 10, 0, 0, gaugeImage.getWidth(), gaugeHeight - clipHeight);
				}
				SkillEffect eb = p.equipped[3];
				if (eb != null) {
					eb.template.drawIcon(g, 34, 13);
				}
			}
		}

		if (fadeIn) {
			if (tabSprite.isDone()) {
				fadeIn = false;
			} else {

				tabSprite.draw(g, 0, 0);
				tabSprite.stepPhase();

			}
		}

		// Rotation happens after this frame's slots are drawn, so the new order appears on the
		// next paint. With slot 0 empty, slots 1 and 2 swap ([0,2,3] becomes [0,3,2]). Otherwise
		// the slots rotate: [1,2,3] becomes [3,1,2]. The item for the new third slot is then
		// equipped.
		if (flagE) {
			tabSprite.update();
			fadeIn = true;
			flagE = false;
			int temp;
			if (colorParts[0] == 0) {
				temp = colorParts[1];
				colorParts[1] = colorParts[2];
				colorParts[2] = temp;
			} else {
				temp = colorParts[0];
				colorParts[0] = colorParts[2];
				colorParts[2] = colorParts[1];
				colorParts[1] = temp;
			}
			applySlotEffect();
		}
		// Once arrived, the highlighted quarter shows for one frame and the plain one for three:
		// animFrame4 counts 1, 2, 3 and then soundOn is set again.
		if (arrived) {
			mainPanel.draw(g, 0, 0);
			mainPanel.stepPhase();
			if (soundOn) {
				ImageUtil.drawClipped(g, dividerImage, 50, 2, halfWidth, halfHeight, halfWidth, halfHeight);
				soundOn = false;
				animFrame4 = 0;
			} else {
				ImageUtil.drawClipped(g, dividerImage, 50, 2, 0, halfHeight, halfWidth, halfHeight);
				animFrame4++;
				if (animFrame4 >= 3) {
					soundOn = true;
					animFrame4 = 0;
				}
			}
		} else {
			ImageUtil.drawClipped(g, dividerImage, 50, 2, 0, halfHeight, halfWidth, halfHeight);
		}

		// flashFlag, set by requestSlotSwap, lights this quarter for exactly one frame.
		if (flashFlag) {
			ImageUtil.drawClipped(g, dividerImage, 22, 28, halfWidth, 0, halfWidth, halfHeight);
			flashFlag = false;
		} else {
			ImageUtil.drawClipped(g, dividerImage, 22, 28, 0, 0, halfWidth, halfHeight);
		}
		// Draw gauges
		barFill.getWidth();

		int maxHpWidth;
		// During the fill, HP is set to maxHp only when the counter reaches it, and the counter is
		// reset for the next fill.
		if (busy) {
			int hp = scrollFromX;
			int scrollHp = scrollFromX;
			int maxHp = 1100;
			maxHpWidth = drawGaugeBar(g, 58, 5, axeImage, hp, scrollHp, maxHp, true);
			infoSprite.posX = maxHpWidth + 2;
			infoSprite.posY = 20;
			infoSprite.draw(g, 0, 0);
			infoSprite.stepPhase();
			scrollFromX += scrollStepX;
			if (scrollFromX >= p.maxHp) {
				p.slot = p.maxHp;
				busy = false;
				scrollFromX = 0;
			}
		} else {
			// After combat, the gauge is drawn empty with drawProgressBar marking lastHp, then
			// lastHp is synced to hp so no drain follows.
			if (p.inCombat) {
				int maxHp = 1100;
				drawGaugeBar(g, 58, 5, axeImage, 0, p.maxHp, maxHp, true);
				drawProgressBar(g, 58, 5, 0, p.maxHp, maxHp, p.lastHp);
				p.lastHp = p.slot;
				p.inCombat = false;
			} else {
				// lastHp trails hp by 50 per frame and is clamped at hp. For example, with lastHp
				// 300 and hp 180 it goes 250, then 200, then 180. If hp rose above lastHp, the
				// clamp catches up in one frame.
				if (p.lastHp != p.slot) {
					int hp = p.slot;
					int scrollHp = p.maxHp;
					int maxHp = 1100;
					drawGaugeBar(g, 58, 5, axeImage, hp, scrollHp, maxHp, true);
					drawProgressBar(g, 58, 5, p.slot, p.maxHp, maxHp, p.lastHp);
					p.lastHp -= 50;
					if (p.lastHp < p.slot) {
						p.lastHp = p.slot;
					}
				} else {
					drawGaugeBar(g, 58, 5, axeImage, p.slot, p.maxHp, 1100, true);
				}
			}
		}
		// Same fill scheme as HP, ending by setting mp to maxMp.
		if (fadeOut) {
			int mp = scrollFromY;
			int scrollMp = scrollFromY;
			int maxMp = 1200;
			maxHpWidth = drawGaugeBar(g, 58, 14, toolImage, mp, scrollMp, maxMp, true);
			infoSprite.posX = maxHpWidth + 2;
			infoSprite.posY = 29;
			infoSprite.draw(g, 0, 0);
			scrollFromY += scrollStepY;
			if (scrollFromY >= p.maxMp) {
				p.mp = p.maxMp;
				fadeOut = false;
				scrollFromY = 0;
			}
		} else {
			drawGaugeBar(g, 58, 14, toolImage, p.mp, p.maxMp, 1200, false);
		}
		if (busy || fadeOut) {
			infoSprite.stepPhase();
		}
		// Heart
		g.drawImage(heartImage, 260, 3, 0);
		// Money
		drawNumberRight(g, p.money, coinImage, coinDigitWidth, 268, 2);
		// Level
		g.setColor(16236633);
		// Level box: one cell of arrowImage is drawn as a label, then the level is drawn with the
		// strip's 5-pixel digits.
		g.drawRect(60, 25, 23, 9);
		ImageUtil.drawClipped(g, arrowImage, 61, 26, 50, 0, 11, arrowImage.getHeight());
		drawNumberRight(g, p.level, arrowImage, 5, 73, 26);
		// Exp
		g.setColor(5201246);
		g.fillRect(87, 29, 220, 3);
		g.setColor(51150);
		// Bar width is proportional: exp 30 of expToNext 120 fills 55 of 220 pixels. expToNext
		// must be nonzero.
		g.fillRect(87, 29, (p.exp * 220) / p.expToNext, 3);

		drawPortraitSlots(g, 260, 9);
		SkillEffect eb = p.equipped[2];
		// The panel for the item in equipment slot 2 shows unless the banner is up; flagCg adds
		// fallbackSprite at a fixed offset.
		if (!bannerVisible && eb != null) {
			statSprite.draw(g, 0, 0);
			statSprite.stepPhase();

			eb.template.drawIcon(g, 285, 186);
			if (flagCg) {
				if (fallbackSprite.isDone()) {
					running = false;
				}
				fallbackSprite.posX = 270;
				fallbackSprite.posY = 20;
				fallbackSprite.draw(g, 0x00cd, 0x0102);
				fallbackSprite.stepPhase();
			}
		}
		// fallbackSprite keeps playing until finished, including the frame on which running is
		// cleared.
		if (running) {
			if (fallbackSprite.isDone()) {
				running = false;
			}
			fallbackSprite.posX = 270;
			fallbackSprite.posY = 20;
			fallbackSprite.draw(g, 0, 0);
			fallbackSprite.stepPhase();
		}

		if (exitRequested2) {
			// At intro step 3, the rectangle around the slot frames is highlighted and the intro
			// moves on through nextFrame.
			if (introStep == 3) {
				drawFlashRect(g, 25, 5, 33, 32);
				nextFrame();
			}
		}
	}

	/**
	 * Picks the indicator frame for the item in equipment slot 2 from its energy.
	 */
	public final void unloadAssets() {

		SkillEffect eb;

		if ((eb = GameData.player.equipped[2]) == null) {
			return;
		}

		// bypassEnergy forces the top frame. Otherwise energy picks it: 0 gives frame 0, below 200
		// gives 1, below 400 gives 2, and 400 or more gives 3. For example, 250 gives frame 2.
		// Each branch calls reset so the sprite restarts on the chosen frame.
		if (SkillEffect.bypassEnergy) {
			statSprite.lookupValue = 3;
			statSprite.update();
			return;
		}
		if (eb.energy == 0) {
			statSprite.lookupValue = 0;
			statSprite.update();
			return;
		}
		if (eb.energy < 200) {
			statSprite.lookupValue = 1;
			statSprite.update();
			return;
		}
		if (eb.energy < 400) {
			statSprite.lookupValue = 2;
			statSprite.update();
			return;
		}
		statSprite.lookupValue = 3;
		statSprite.update();
		return;
	}

	private final void applySlotEffect() {
		// Maps the third slot's kind 1, 2 or 3 to item 122, 123 or 124; an empty slot leaves the
		// equipment as it is.
		if (colorParts[2] == 0) {
			return;
		}
		switch (colorParts[2]) {
		case 1:
			setWeather((short) 122);
			return;
		case 2:
			setWeather((short) 123);
			return;
		case 3:
			setWeather((short) 124);
			break;
		default:
			break;
		}
	}

	/**
	 * Puts the owned item with the given id into equipment slot 3,
	 * removing the one equipped there before.
	 */
	private static void setWeather(short skillId) {
		Player2 player = GameData.player;
		SkillEffect newOb;
		// Nothing happens if the player does not own the item.
		if ((newOb = player.getItem(skillId)) == null) {
			return;
		}
		SkillEffect[] equipped = player.equipped;
		SkillEffect equipedSkill;
		if ((equipedSkill = equipped[3]) == null) {
			newOb.tickEffects();
			equipped[3] = newOb;
			return;
		}

		// Re-equipping the same item returns early so its effects are not applied twice.
		if (equipedSkill.getTemplateId() == skillId) {
			// Same
			return;
		}

		// The old item's effects are removed before the new item's are applied.
		equipedSkill.tickRemove();
		newOb.tickEffects();
		equipped[3] = newOb;
	}

	public final void paintAll(Graphics g) {
		int boxWidth = commandWidth;
		int boxHeight = commandHeight;
		// Centres on a 320×240 screen; the box is drawn 16 pixels wider than commandWidth, so
		// shifting x left by 8 keeps it centred.
		int boxX = (320 - boxWidth) >> 1;
		int boxY = (240 - boxHeight) >> 1;
		drawTipBox(g, commandChars, boxX - 8, boxY);
		return;
	}

	/**
	 * Draws the command box, one space-separated word per line.
	 */
	private final void drawTipBox(Graphics g, char[] text, int x, int y) {
		if (text == null)
			return;
		int i = 5;
		int j = commandWidth + 16;
		int k = commandHeight + 8;
		// A box that would run past the right edge is moved left by its own width plus 5.
		if (x + j > 320)
			x -= j + i;
		g.setColor(15325093);
		g.fillRect(x, y, j, k);
		g.setColor(0);
		g.drawRect(x + 1, y + 1, j - 3, k - 3);
		int m = y + 4;
		int n = 0;
		int i2 = text.length;
		// Each pass measures one word up to the next space (char 32), then skips the word and the
		// space. "Equip Use" gives rows at offsets 0 (length 5) and 6 (length 3). Two spaces in a
		// row yield an empty row.
		for (int i3 = 0; i3 < i2;) {
			int i4 = 0;
			for (int i5 = i3; i5 < text.length; i5++) {
				if (text[i5] != 32) {
					i4++;
					continue;
				}
				break;
			}
			// The row whose index equals selectedCommand gets a 14-pixel highlight band with a
			// different text colour.
			if (n == selectedCommand) {
				g.setColor(4472368);

				g.fillRect(x + 4, m - 1, j - 8, 14);
				g.setColor(7532029);
			} else {
				g.setColor(0);
			}
			int lineWidth = BitmapFont.measureRange(text, i3, i4);
			// The shift binds looser than the minus, so the word is centred by half of
			// (commandWidth − lineWidth).
			BitmapFont.drawRun(g, text, i3, i4, x + 8 + 1 + (commandWidth - lineWidth >> 1), m);

			m += 14;
			n++;
			i3 += i4 + 1;
		}
	}

	/**
	 * Key handling for the command box.
	 */
	public final void setTarget(int key) {
		// Up and down stop at the first and last command and do not wrap; the -7 case closes the
		// box without running anything.
		switch (key) {
		case -1:
		case Canvas.KEY_NUM2:
			if (selectedCommand > 0) {
				selectedCommand--;
			}
			break;
		case -2:
		case Canvas.KEY_NUM8:
			if (selectedCommand < commandCount - 1) {
				selectedCommand++;
			}
			break;
		case -5:
		case -6:
		case Canvas.KEY_NUM5:
			confirmSelection();
			break;
		case -7:
			busy2 = false;
			commandChars = null;
			break;
		}
		return;
	}

	/**
	 * Runs the selected command of the command box.
	 */
	private final void confirmSelection() {
		int li = 0;
		Player2 p = GameData.player;
		SkillEffect s = null;
		SkillEffect eb = null;
		// Command argument 6 counts only owned items from bottomSlots. If the ones at indexes 0
		// and 2 are owned, selectedCommand 1 picks index 2.
		if (commandArgs[selectedCommand] == 6) {
			for (int slot = 0, m = bottomSlots.length; slot < m; slot++) {
				if ((s = p.getItem(bottomSlots[slot])) != null) {

					if (li == selectedCommand) {
						eb = s;
						break;
					}
					li++;
				}

			}

			if (eb == null)
				return;

			if (eb != null) {
				if (SkillEffect.bypassEnergy) {
					messageBox.showString("Pháp Bảo này đã sử dụng Cứu cực Bổ Khí Thạch");
					return;
				}
				dialogBox.start(8);
				busy2 = false;
			}
			return;
		}
		// When the box lists items (first argument 6), argument 4 just closes it.
		if (commandArgs[0] == 6 && commandArgs[selectedCommand] == 4) {
			busy2 = false;
			return;
		}
		if (selectedItem2 == null)
			return;

		SkillEffect eb2;
		SkillEffect[] equipped = p.equipped;
		// Template types are 1-based, and equipped is indexed by type minus 1.
		int selectedItemKind = selectedItem2.getTemplateType();
		short selectedSkillId = selectedItem2.getTemplateId();
		switch (commandArgs[selectedCommand]) {
		case 0:
			if (tab == 1) {
				confirming = false;
				blockInput = false;

			} else if (tab == 2) {
				confirming = true;
				blockInput = true;

			}

			// Switches to view mode 2 with the cursor on selectedSlot2. anchor becomes the first
			// owned entry of armorIds, or 0 if none is owned.
			viewMode = 2;
			lastKey = selectedSlot2;
			cursorSlot = selectedSlot2;
			selectSkill(lastKey);
			anchor = 0;
			for (int j = 0, m = armorIds.length; j < m; j++) {
				if (p.getItem(armorIds[j]) != null) {
					anchor = j;
					break;
				}

			}

			battleTimer.update();
			inBottomRow = true;

			refreshUpgradePreview();
			break;
		case 2:// equip
		{
			eb = equipped[selectedItemKind - 1];
			if (eb != (selectedItem2)) {
				// An item above the player's level is not equipped; a choice dialog with pageIndex
				// 12 is shown instead.
				if (selectedItem2.template.level > GameData.player.level) {
					StringBuffer sb1 = new StringBuffer();
					sb1.append(selectedItem2.template.title).append("Cần cấp ")
							.append(selectedItem2.template.level).append("Đẳng cấp hiện tại ")
							.append(GameData.player.level).append(", có mua thăng cấp không?");
					messageBox.pageIndex = 12;
					messageBox.showChoice(sb1.toString().toCharArray());
				} else {

					if (eb != null) {
						eb.tickRemove();
					}
					selectedItem2.tickEffects();
					equipped[selectedItemKind - 1] = selectedItem2;
					unloadAssets();
					p.recalcStats();
					// A type-4 item lands in equipped[3] and also reorders the slot frames.
					if (selectedItemKind == 4) {
						SkillEffect eb1 = selectedItem2;
						applySlots(eb1);
					}

					p.recalcStats();

				}
				break;
			}
			break;
		}
		case 5:// use
			// Type 9 applies to the item in equipment slot 2, and other types run their own
			// operations; in both cases one copy is consumed and the list reloaded.
			if (selectedItemKind == 9) {

				eb2 = equipped[2];
				selectedItem2.applyInstant(eb2);

			} else {
				selectedItem2.runOps();
			}
			p.removeOne(selectedItem2.getTemplateId());
			loadItems();
			// The scroll offset returns to the top when 9 or fewer items remain.
			if (items != null && items.length <= 9) {
				itemOffset = 0;
			}
			unloadAssets();
			updateHint();
			if (SkillEffect.isControlType(selectedSkillId)) {
				p.findAutoItems();
			}
			GameData.stage.nextStep();
			MissionManager.getInstance().updateActive();
			break;
		case 3:
			// Energy of 500 or more refuses the upgrade. Otherwise one item 125 is consumed and
			// applied to the selected item, and a text is shown if none is owned.
			if (selectedItem2.energy >= 500) {
				char[] value = TextTable.getInstance().getText((short) 0x9f);
				messageBox.showText(value);
			} else {
				eb2 = p.getItem((short) 125);
				if (eb2 != null) {
					eb2.applyInstant(selectedItem2);
					p.removeOne(eb2.getTemplateId());
					loadItems();
					if (items != null && items.length <= 9) {
						itemOffset = 0;
					}
					updateHint();
					unloadAssets();
				} else {
					char[] value = textBundle.getText((short) 0x9c);
					messageBox.showText(value);
				}
			}

			break;
		}
		// Every case that reaches here closes the box; the early returns above leave busy2
		// unchanged.
		busy2 = false;
		return;

	}

	/**
	 * Reorders the slots so that the newly equipped item's slot comes last.
	 */
	private final void applySlots(SkillEffect eb) {
		// Nothing changes while the first two slots are both empty.
		if (colorParts[0] == 0 && colorParts[1] == 0) {
			return;
		}

		switch (eb.getTemplateId()) {
		// Item 122 gives [0,2,1] when slot 0 is empty and [2,3,1] otherwise. Item 123 gives
		// [0,1,2] or [3,1,2]. Item 124 always sets [1,2,3], filling slot 0 even when it was empty.
		case 122:
			if (colorParts[2] == 1) {
				return;
			}
			colorParts[2] = 1;
			if (colorParts[0] == 0) {
				colorParts[1] = 2;

				return;
			}
			colorParts[0] = 2;
			colorParts[1] = 3;
			return;
		case 123:
			if (colorParts[2] == 2) {
				return;
			}
			colorParts[2] = 2;
			if (colorParts[0] == 0) {
				colorParts[1] = 1;
				return;
			}
			colorParts[0] = 3;
			colorParts[1] = 1;
			return;
		case 124:
			if (colorParts[2] == 3) {
				return;
			}
			colorParts[0] = 1;
			colorParts[1] = 2;
			colorParts[2] = 3;
			return;
		}

		return;

	}


    // ---- moved from GameScreen.14.java ----
    /*
     * Runs the in-game menu screen: loading, command lists for items, saving, and drawing each page.
     * loadResources sets up the text table, the command argument array, the minimap node and link
     * tables read from "/minimap", and the script player. loadImages fetches images and animation
     * actors from imageBank and gameData. paint2 picks the page from viewMode, and on page 6 the
     * sub-page from scrollPos2. buildStatement, findSelectedIndex and getSelectedItem share
     * selectedCommand, a position counted only over the player's items that are present. All of them
     * read the player through GameData.player, and loadResources must run before buildStatement
     * because it allocates commandArgs.
     */


	// Collects the command labels offered for the item and the action code of each one.
	private final void buildStatement(SkillEffect skill) {
		// A null item leaves the previous command list in place, because commandText is not
		// cleared yet.
		if (skill == null) {
			return;
		}
		commandText = null;
		int type = skill.getTemplateType();
		// Type 8 offers no commands: commandText is already cleared, and busy2 and commandArgs
		// stay untouched.
		if (type == 8) {
			return;
		}
		busy2 = true;
		selectedCommand = 0;
		// Labels are joined with single spaces, and each label's action code is stored at the same
		// position.
		StringBuffer buffer = new StringBuffer();
		int idx = 0;
		// Types not listed here, for example 5, get only the final entry below.
		switch (type) {
		case 0:
		case 9:
			textBundle.appendText((short) 54, buffer);
			buffer.append(' ');
			commandArgs[idx++] = 5;
			break;
		case 1:
		case 2:
			textBundle.appendText((short) 52, buffer);
			buffer.append(' ');
			commandArgs[idx++] = 2;
			// Example: a type 1 item with a stack limit gets labels 52, 50 and 53, codes {2, 0,
			// 4}, commandCount 3 and commandHeight 42.
			if (skill.hasStackLimit()) {
				textBundle.appendText((short) 50, buffer);
				buffer.append(' ');
				commandArgs[idx++] = 0;
			}
			break;
		case 3:
			textBundle.appendText((short) 52, buffer);
			buffer.append(' ');
			commandArgs[idx++] = 2;
			textBundle.appendText((short) 155, buffer);
			buffer.append(' ');
			commandArgs[idx++] = 3;
			break;
		case 4:
			textBundle.appendText((short) 52, buffer);
			buffer.append(' ');
			commandArgs[idx++] = 2;
		}
		// Every list ends with entry 53 and code 4, with no trailing space, so commandCount is
		// always at least 1.
		textBundle.appendText((short) 53, buffer);
		commandArgs[idx++] = 4;
		commandCount = idx;
		commandChars = buffer.toString().toCharArray();
		// Each command row is 14 pixels tall.
		commandHeight = commandCount * 14;
		// Shifting left by one doubles the line spacing.
		commandWidth = fontRenderer.getLineSpacing() << 1;
	}

	/**
	 * Sets selectedCommand to the position of the equipped[2] item among present items. If nothing
	 * matches, selectedCommand keeps its old value.
	 */
	private void findSelectedIndex() {
		int idx = 0;
		Player2 player = GameData.player;
		int len = bottomSlots.length;
		for (int i = 0; i < len; i++) {
			SkillEffect skill;
			// Empty slots are skipped, so idx counts only items the player holds. Example: if
			// slots 0 and 2 hold items and slot 1 is empty, slot 2 is at position 1.
			if ((skill = player.getItem(bottomSlots[i])) != null) {
				if (skill == player.equipped[2]) {
					selectedCommand = idx;
					return;
				}
				idx++;
			}
		}
		SkillEffect skill;
		// Item 126 is checked after all bottom slots and takes the next position after them.
		if ((skill = player.getItem((short) 126)) != null && skill == player.equipped[2]) {
			selectedCommand = idx;
			return;
		}
	}

	/**
	 * Walks the same present-items order as findSelectedIndex but covers bottomSlots only. Returns
	 * null when selectedCommand is past the last present item.
	 */
	private SkillEffect getSelectedItem() {
		int idx = 0;
		Player2 player = GameData.player;
		int len = bottomSlots.length;
		for (int i = 0; i < len; i++) {
			SkillEffect skill;
			if ((skill = player.getItem(bottomSlots[i])) != null) {
				if (idx == selectedCommand) {
					return skill;
				}
				idx++;
			}
		}
		return null;
	}

	/**
	 * Sets the static bypassEnergy flag, then sets energy to 500 on each listed item the player
	 * holds. Items the player does not hold are skipped.
	 */
	public static void resetCooldowns() {
		SkillEffect.bypassEnergy = true;
		short[] ids = { 118, 119, 120, 121, 126 };
		Object unused = null;
		for (int i = 0; i < ids.length; i++) {
			SkillEffect skill;
			if ((skill = GameData.player.getItem(ids[i])) != null) {
				skill.energy = 500;
			}
		}
	}

	/**
	 * Record layout: short level, int money, UTF player name, then whatever saveState writes,
	 * stored under slot animFrame.
	 */
	public void saveGame() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Any exception, including a failed write or an interrupted sleep, is swallowed. The
		// settings save and state reset below therefore run whether or not the record was stored.
		try {
			out.writeShort(GameData.player.level);
			out.writeInt(GameData.player.money);
			out.writeUTF(new String(playerName));
			saveState(out);
			GameData.saveRecord(animFrame, bytes.toByteArray());
			out.close();
			bytes.close();
			// Holds the calling thread for one second after the record is stored.
			Thread.sleep(1000L);
		} catch (Exception e) {
		}
		dialogBox.saveSettings();
		// Returns to state 2 and clears animating, which stops the animated text line on sub-pages
		// 1 and 2.
		screenState = 2;
		animating4 = false;
		battleInited = false;
	}

	private final void loadImages() {
		// imageBank and gameData must already be assigned, because every line here dereferences
		// them.
		footerImage2 = imageBank.getImage((short) 51);
		statusIcon = imageBank.getImage((short) 52);
		backdropImage = imageBank.getImage((short) 53);
		digitImage = imageBank.getImage((short) 54);
		digitHeight = digitImage.getHeight() / 9;
		frameIcon = imageBank.getImage((short) 55);
		arrowImage2 = imageBank.getImage((short) 56);
		badgeIcon = imageBank.getImage((short) 57);
		badgeIconHeight = badgeIcon.getHeight() / 9;
		noticeIcon = imageBank.getImage((short) 58);
		cursorImage = imageBank.getImage((short) 59);
		keyIcon = imageBank.getImage((short) 60);
		doorImage = imageBank.getImage((short) 61);
		chestImage = imageBank.getImage((short) 62);
		// The image returned here is not kept in a field; the same goes for 81 to 83, 140 and 141
		// below.
		imageBank.getImage((short) 63);
		itemIcon = imageBank.getImage((short) 64);
		slotImage = imageBank.getImage((short) 65);
		barLeft = imageBank.getImage((short) 66);
		barRight = imageBank.getImage((short) 67);
		barFill = imageBank.getImage((short) 68);
		toolImage = imageBank.getImage((short) 69);
		axeImage = imageBank.getImage((short) 70);
		hammerImage = imageBank.getImage((short) 71);
		gearImage = imageBank.getImage((short) 72);
		bootsImage = imageBank.getImage((short) 73);
		helmImage = imageBank.getImage((short) 74);
		cellImage = imageBank.getImage((short) 75);
		amuletImage = imageBank.getImage((short) 76);
		highlightImage = imageBank.getImage((short) 77);
		emptyIconAlt = imageBank.getImage((short) 78);
		emptyIcon = imageBank.getImage((short) 79);
		digitSheet = imageBank.getImage((short) 135);
		// Example: a sheet 200 pixels wide with 10 skill names gives columns 20 pixels wide.
		bannerCharWidth = digitSheet.getWidth() / Player2.skillNames.length;
		checkImage = imageBank.getImage((short) 155);
		cursorImage2 = imageBank.getImage((short) 80);
		imageBank.getImage((short) 81);
		imageBank.getImage((short) 82);
		imageBank.getImage((short) 83);
		footerImage = imageBank.getImage((short) 84);
		// effectAnim, leftPanel and rightPanel share animation 62 and differ only in their mode
		// value.
		effectAnim = new Actor();
		gameData.loadActor((short) 62, effectAnim);
		effectAnim.lookupValue = 1;
		effectAnim.update();
		leftPanel = new Actor();
		gameData.loadActor((short) 62, leftPanel);
		leftPanel.lookupValue = 2;
		leftPanel.update();
		rightPanel = new Actor();
		gameData.loadActor((short) 62, rightPanel);
		rightPanel.lookupValue = 3;
		rightPanel.update();
		arrowDown = imageBank.getImage((short) 130);
		arrowLeft = imageBank.getImage((short) 131);
		defaultIcon = imageBank.getImage((short) 153);
		arrowUp = imageBank.getImage((short) 132);
		arrowRight = imageBank.getImage((short) 133);
		// battleTimer gets a fixed position at 265, 188 but is not started here, unlike the other
		// actors.
		battleTimer = new Actor();
		gameData.loadActor((short) 54, battleTimer);
		battleTimer.posX = 265;
		battleTimer.posY = 188;
		animator = new Actor();
		gameData.loadActor((short) 56, animator);
		animator.update();
		imageBank.getImage((short) 140);
		imageBank.getImage((short) 141);
	}

	private final void loadResources() {
		textBundle = TextTable.getInstance();
		hintText2 = textBundle.getText((short) 27);
		footerText = textBundle.getText((short) 28);
		labelOff = textBundle.getText((short) 61);
		labelLow = textBundle.getText((short) 62);
		labelMid = textBundle.getText((short) 63);
		labelHigh = textBundle.getText((short) 64);
		labelMax = textBundle.getText((short) 65);
		creditsText = textBundle.getText((short) 68);
		creditsBody = GameData.infoText;
		statLabel1 = textBundle.getText((short) 133);
		statLabel2 = textBundle.getText((short) 134);
		statLabel3 = textBundle.getText((short) 135);
		buttonLabelA = textBundle.getText((short) 136);
		buttonLabelB = textBundle.getText((short) 137);
		bagPrefix = textBundle.getText((short) 138);
		buttonLabelD = textBundle.getText((short) 139);
		textBundle.getText((short) 140);
		textBundle.getText((short) 141);
		helpText = textBundle.getText((short) 142);
		selectedTitle = textBundle.getText((short) 56);
		textBundle.getText((short) 96);
		listTitle = textBundle.getText((short) 57);
		hintText = textBundle.getText((short) 52);
		effectsTitle = textBundle.getText((short) 157);
		levelLabel = textBundle.getText((short) 83);
		// Uses the same text entry, 135, as statLabel3.
		rankLabel = textBundle.getText((short) 135);
		levelText = textBundle.getText((short) 21);
		disabledText = textBundle.getText((short) 22);
		lockedText = textBundle.getText((short) 98);
		gameTitle = textBundle.getText((short) 192);
		emptyText = textBundle.getText((short) 97);
		rowLabel = textBundle.getText((short) 146);
		commandChars2 = textBundle.getText((short) 50);
		descText = textBundle.getText((short) 147);
		// buildStatement writes into this array, so it must exist before any item command list is
		// built.
		commandArgs = new int[6];
		GameScreen self = this;
		logoA = self.imageBank.getImage((short) 238);
		self.logoB = self.imageBank.getImage((short) 236);
		self.menuTitles = self.textBundle.getText((short) 74);
		self.footerChars = self.textBundle.getText((short) 158);
		// Minimap nodes (id, position, label) followed by the links between them.
		try {
			DataInputStream stream = ImageUtil.openDataStream("/minimap");
			// Stream layout: two bytes, a short node count n, then n records of short id, short x,
			// short y and UTF label, then a short link count and link records of short from, short
			// to and byte style.
			self.mapIndex = stream.readByte();
			self.mapHeight = stream.readByte();
			short n = stream.readShort();
			self.dialogIds = new short[n];
			self.itemX = new short[n];
			self.itemY = new short[n];
			self.dialogTexts = new char[n][];
			for (int i = 0; i < n; i++) {
				self.dialogIds[i] = stream.readShort();
				short x = stream.readShort();
				short y = stream.readShort();
				self.dialogTexts[i] = stream.readUTF().toCharArray();
				self.itemX[i] = x;
				self.itemY[i] = y;
				// mapWidth and mapHeight2 track the largest node coordinates; they start from the
				// field default of 0, so negative coordinates never lower them.
				if (self.mapWidth < x) {
					self.mapWidth = x;
				}
				if (self.mapHeight2 < y) {
					self.mapHeight2 = y;
				}
			}
			// Adds 20 pixels of margin. Example: a largest x of 300 gives a mapWidth of 320.
			self.mapWidth += 20;
			self.mapHeight2 += 20;
			short linkCount = stream.readShort();
			self.linkFrom = new short[linkCount];
			self.linkTo = new short[linkCount];
			self.linkStyle = new byte[linkCount];
			for (int i = 0; i < linkCount; i++) {
				self.linkFrom[i] = stream.readShort();
				self.linkTo[i] = stream.readShort();
				self.linkStyle[i] = stream.readByte();
			}
			// Closing errors are ignored. Any read error skips the rest of the stream, which can
			// leave the arrays null or only partly filled.
			try {
				stream.close();
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
		labelC = textBundle.getText((short) 160);
		helpText2 = textBundle.getText((short) 161);
		greetingText = textBundle.getText((short) 162);
		cityText = textBundle.getText((short) 165);
		finishText = textBundle.getText((short) 163);
		confirmText2 = textBundle.getText((short) 166);
		introText = textBundle.getText((short) 167);
		introText4 = textBundle.getText((short) 168);
		confirmText3 = textBundle.getText((short) 169);
		introText3 = textBundle.getText((short) 170);
		battleScene = new ScriptPlayer("s9teach");
	}

	private final void paint2(Graphics g) {
		Graphics g1 = g;
		// The skill row is drawn on every page before the page-specific content.
		drawSkillRow(g1, this.listValues, this.viewMode);
		switch (viewMode) {
		case 0: {
			Graphics g2 = g;
			g2.setColor(3619652);
			g2.drawRect(8, 40, 86, 85);
			g2.setColor(0);
			g2.fillRect(9, 41, 84, 83);
			// The bottomPanel actor is drawn offset by -50, -124 inside the black box framed just
			// above.
			this.bottomPanel.draw(g2, -50, -124);
			g2.drawImage(this.doorImage, 8, 39, 0);
			g2.drawImage(this.chestImage, 6, 125 - this.chestImage.getHeight() + 5, 0);
			g2.setColor(16644063);
			this.fontRenderer.drawText(g2, this.statLabel1, 127, 40);
			this.fontRenderer.drawText(g2, this.statLabel2, 127, 65);
			this.fontRenderer.drawText(g2, this.statLabel3, 127, 92);
			this.fontRenderer.drawText(g2, this.buttonLabelA, 7, 156);
			this.fontRenderer.drawText(g2, this.buttonLabelB, 67, 156);
			this.fontRenderer.drawText(g2, this.bagPrefix, 7, 178);
			this.fontRenderer.drawText(g2, this.buttonLabelD, 67, 178);
			Player2 player = GameData.player;
			g2.setColor(3728388);
			this.fontRenderer.drawNumber(g2, player.accuracy, 42, 156);
			this.fontRenderer.drawNumber(g2, player.defense, 102, 156);
			this.fontRenderer.drawNumber(g2, player.counter, 42, 178);
			g2.setColor(14428435);
			this.fontRenderer.drawNumber(g2, player.evasion, 102, 178);
			this.drawFramedBox(g2, 3, 148, 120, 50);
			g2.setColor(3880522);
			g2.fillRect(129, 107, 144, 4);
			g2.setColor(51150);
			// The filled width scales exp to 144 pixels. Example: exp 30 of 120 gives 36 pixels.
			g2.fillRect(129, 107, player.exp * 144 / player.expToNext, 4);
			g2.setColor(16776953);
			this.fontRenderer.drawText(g2, this.nameLabel, 7, 132);
			g2.setColor(16512990);
			this.fontRenderer.drawText(g2, this.infoText2, 52, 132);
			int height = this.itemIcon.getHeight();
			int y = 117;
			SkillEffect[] skills = player.equipped;
			// Draws the four equipped slots stacked downward with a 2-pixel gap. An empty slot
			// shows only its frame and icon, without a name.
			for (int j = 0; j < 4; j++) {
				g2.drawImage(this.itemIcon, 129, y, 0);
				g2.setColor(3751492);
				int x = 129 + this.itemIcon.getWidth() + 2;
				g2.drawRect(x, y, 144, height);
				SkillEffect skill;
				if ((skill = skills[j]) != null) {
					skill.template.drawIcon(g2, 132, y + 4);
					g2.setColor(16644063);
					this.fontRenderer.drawText(g2, skill.template.title, x + 3, y + 6);
				}
				y += height + 2;
			}
			this.drawPortraitSlots(g2, 8, 202);
			this.drawGaugeBar(g2, 127, 54, this.axeImage, player.slot, player.maxHp, 1100, true);
			this.drawGaugeBar(g2, 127, 80, this.toolImage, player.mp, player.maxMp, 1200, true);
			this.drawFooter(g2);
			this.drawFooter(g2, false, true);
			break;
		}
		case 1:
			// Any exception from drawing the inventory is swallowed, so the rest of the frame
			// still draws.
			try {
				drawEquipment(g);
			} catch (Exception e) {
			}
			break;
		case 2:
			drawUpgradeScreen(g);
			break;
		case 3:
			paintTutorial(g);
			break;
		case 4:
			paintSkills(g);
			break;
		case 5:
			drawMinimap(g);
			break;
		case 6: {
			Graphics g2 = g;
			switch (scrollPos2) {
			case 0: {
				Graphics g3 = g2;
				int y = 40;
				int height = this.keyIcon.getHeight();
				int width = this.keyIcon.getWidth();
				int x = 223 - width;
				int length = this.choices.length;
				// Each choice row is 37 pixels below the previous one, starting at y 40.
				for (int j = 0; j < length; j++) {
					g3.setColor(3817025);
					g3.drawRect(100, y, 120, 28);
					int iy = y + 28 - height + 2;
					g3.drawImage(this.keyIcon, 98, iy, 0);
					ImageUtil.drawImageRegion(g3, this.keyIcon, 0, 0, width,
							height, 2, x, iy, 0);
					// The highlight and cursor show only on the chosen row, and only while redraw
					// is set.
					if (j == this.choiceIndex && this.redraw) {
						g3.setColor(16777215);
						g3.drawRect(105, y + 5, 110, 18);
						g3.drawImage(this.cursorImage, 208, y + 16, 0);
					}
					g3.setColor(15919813);
					int kind = this.choices[j];
					char[] label;
					switch (kind) {
					case 0:
						label = this.labelOff;
						break;
					case 1:
						label = this.labelLow;
						break;
					case 2:
						label = this.labelMid;
						break;
					case 3:
						label = this.labelHigh;
						break;
					case 4:
						label = this.labelMax;
						break;
					default:
						label = null;
						// Kind codes outside 0 to 4 leave the label null.
						break;
					}
					char[] text = label;
					int textWidth = this.fontRenderer.measureWidth(text);
					// Subtraction binds tighter than the shift, so this centres the text on a
					// 320-pixel width. Example: text 60 pixels wide starts at 130.
					this.fontRenderer.drawText(g3, text, 320 - textWidth >> 1,
							y + 9);
					y += 37;
				}
				this.drawFooter(g3, true, true);
				break;
			}
			case 1:
			case 2: {
				Graphics g3 = g2;
				this.messageBox.paintDialog(g3, this.animFrame,
						this.cursorImage, this.redraw);
				if (this.animating4) {
					DialogScreen.drawFrame(g3, 110, 120, 100, 22);
					g3.setColor(4208452);
					// Draws creditsText minus its last three characters plus creditsLine of them,
					// so the tail appears one character per frame and repeats every four frames.
					this.fontRenderer.drawCentered(g3, this.creditsText, 0,
							this.creditsText.length - 3 + this.creditsLine,
							160, 124);
					this.creditsLine++;
					if (this.creditsLine >= 4) {
						this.creditsLine = 0;
					}
				}
				this.drawFooter(g3, true, true);
				break;
			}
			case 3:
				this.messageBox.paintLevelBars(g2, 16777215);
				this.drawFooter(g2, false, true);
				break;
			case 4: {
				Graphics g3 = g2;
				// The clip keeps the scrolled text inside a 280 by 160 window. The full 320 by 240
				// clip is restored before the scroll bar and footer are drawn.
				g3.setClip(20, 50, 280, 160);
				g3.setColor(16777215);
				this.scrollHeight = this.fontRenderer.drawWrapped(g3,
						this.creditsBody, 20, 50 - this.scrollY2, 280);
				g3.setClip(0, 0, 320, 240);
				// The scroll range is the measured text height minus 28, taken from the height
				// drawWrapped just returned.
				drawScrollBar(g3, 310, 50, 160, this.scrollY2,
						this.scrollHeight - 28);
				this.drawFooter(g3, false, true);
				break;
			}
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
	}
}
