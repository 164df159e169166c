/*
 * Holds the state of one game screen in a large set of fields, plus three private helpers. The
 * first is a synchronized writer that packs two ints into a 100-slot circular action queue. The
 * second turns a pending level-up flag into a choice prompt once the shared stage is free. The
 * third resumes the menu script for one command value. The level-up check reads GameData.stage and
 * GameData.screen as well as this instance's own fields, so those globals must be in place before
 * it runs. Pending work is cleared only after its guard passes, so a blocked request is retried on
 * a later call.
 */
package unnamed;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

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
    public int camX;
    public int camY;
    private boolean flashPending;
    private boolean gameOver;
    private boolean active;
    private Image dialogImage;
    private boolean hasDrawn;
    private char[] titleText2;
    private int[] colorMap;
    private int[] extraPages;
    private char[] confirmText;
    private char[] textBuffer;
    private char[] hintText3;
    private char[] labelText;
    private boolean isLoaded;
    private Actor fallbackSprite;
    public Actor cursorSprite;
    private boolean fading;
    private Image fadeFrame;
    private int[] fadeBuffer;
    private int[] backdropPixels;
    private boolean backdropOn;
    private int bannerHeight = 34;
    private int rowHeight = 15;
    private Actor introSprite;
    private Actor popupSprite;
    private boolean paused;
    public Actor mapLayer;
    public int screenState = 0;
    private boolean battleInited;
    private int battleStep;
    public boolean exitRequested;
    public int learnStep;
    public int tickCount;
    private int pageIndex;
    public boolean markerSet;
    public boolean busy3;
    public long startTime;
    public TextLayout audio;
    public int tabCount;
    public boolean dialogOpen;
    private Image iconImage1;
    private Image iconImage2;
    private Image iconImage3;
    public Image bottomImage;
    public char[] titleText;
    public char[] nameText;
    public char[] bodyText2;
    public int[] lineOffsets;
    public int[] lineColors;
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
    private BitmapFont fontRenderer;
    public boolean blocked;
    public boolean busy5;
    private boolean isCameraMoving;
    private int targetX;
    private int targetY;
    private int stepX;
    private int stepY;
    private int screenWidth = 320;
    private int screenHeight = 198;
    private Image blinkImage;
    private Image bannerImage;
    private Image overlayImage;
    private byte[] cacheSlots;
    private int activeCount;
    private byte[] slotOffsets;
    private boolean[] slotFlipped;
    private Actor3[] slotItems;
    private short[] slotCodes;
    private byte[] effectTimers;
    private byte[] slotDigitCount;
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
    private int counter;
    private long overTimeStart;
    private long delayMillis;
    public boolean ready;
    public Unit cursor;
    public int loadIndex;
    public short selectedMonster;
    public char[] itemCodes;
    private boolean closing;
    /**
     * One hundred slots for char-array messages; head, tail and count all start at 0, so the queue
     * begins empty.
     */
    private char[][] messageQueue = new char[100][];
    private int messageHead = 0;
    private int messageTail = 0;
    private int messageCount = 0;
    private int messageY;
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
    private int backgroundColor;
    private boolean confirmOpen;
    private int shakeStep = 0;
    public ObjectInfo cameraTarget;
    public ObjectInfo enemyTheme;
    public Actor[] panels = new Actor[2];
    private Actor effectSprite;
    private boolean confirmed;
    private int[] dataCopy;
    private int dataPosition;
    private int lineSpacing;
    private boolean confirmPending;
    private int arrowFrame;
    private Actor bonusPercent;
    private ShopScreen dialogBox;
    /**
     * While this box reports isActive, checkMaxLevelUpgrade defers its prompt.
     */
    public DialogScreen messageBox;
    /**
     * Reset to false by handleCommand2 just before the menu script is resumed.
     */
    public boolean clearingText;
    public char[] textChars;
    public int[] lineBreaks;
    public int pageScroll;
    private Engine gameData;
    /**
     * Four rows of three ints each, fixed at construction.
     */
    private int[][] arrowSizes = {{24, 2, 9}, {18, 2, 7}, {12, 1, 5}, {6, 1, 2}};
    public boolean bannerVisible;
    private int bannerState;
    private int bannerOffset2;
    private boolean fadingOut;
    private char[] fadeText;
    private int fadeColor;
    private int fadeColor2;
    private int scrollPos;
    private int scrollLen;
    private int blinkCounter;
    private boolean fadeReversing;
    private int fadeAlpha;
    private boolean dirty;
    private int mode;
    private int modeTimer;
    private boolean ending;
    private char[] infoText;
    private char[] infoLabel;
    public boolean isLoading;
    public boolean isEditing;
    private boolean followTarget;
    private String glyphSet;
    private int[] eventRing = new int[20];
    private int eventHead;
    private int eventCount;
    public boolean showingChoice;
    public int spinLevel;
    private Actor bottomPanel;
    public Task counters;
    private boolean isActive;
    private int[] entryPositions;
    private int[] entryTypes;
    private int[] entryStates;
    private int lastSaveId = -1;
    private boolean running;
    private boolean stateChanged;
    public boolean isFlashing;
    private boolean equipMode;
    private int equipStep;
    private int equipOffset;
    private int checksum;
    private Hashtable counters2;
    public Actor2 currentProfile;
    private int[] trianglePhases;
    public boolean drawing = false;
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
    private Item selectedItem;
    private Item battleTarget;
    private short[] equipIds;
    private short[] bagIds;
    private short[] petIds;
    private short[] bottomSlots;
    private short[] armorIds;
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
    public static boolean bgmEnabled;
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
    public boolean redraw;
    public int viewMode;
    private int[] listValues;
    private int[] backgroundTiles;
    public boolean showFps;
    public boolean showHelp;
    private char[] hintText2;
    private char[] footerText;
    private char[] labelOff;
    private char[] labelLow;
    private char[] labelMid;
    private char[] labelHigh;
    private char[] labelMax;
    private int[] choices;
    private int choiceIndex;
    public int scrollPos2;
    public int animFrame;
    private boolean animating4;
    private char[] creditsText;
    private int creditsLine;
    private char[] creditsBody;
    private int scrollY2;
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
    private Item selectedItem2;
    private boolean needsRefresh;
    private int dialogY;
    private Item[] items;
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
    public static int debugCode = 0;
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
    private Item selectedSlot;
    private short pendingItemId;
    private char[] detailText;
    private char[] lootText2;
    private int totalPrice;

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
		// Defers while the shared stage is in battle or has a menu open, while a current screen
		// exists but is hidden, or while this screen's message box is busy. A null GameData.screen
		// does not block. Returning here leaves the flag set, so the check repeats on the next
		// call.
		if (GameData.stage.battleActive || GameData.stage.hasMenuOpen
				|| (GameData.screen != null && !GameData.screen.isVisible())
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
}
