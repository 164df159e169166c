/*
 * Runs an in-game shop and payment layer: a ten-entry menu, popups whose offers are driven by a
 * loaded script, and storage of bought flags and sent-message tallies in record stores. start
 * binds short script names to numbered Callback objects in the engine's Store, then loads and runs
 * the "/dcn" script. The script reads and sets this object's fields through onCall using those
 * ids. Keys arrive at handleKeyCode, go first to the script's "_key" handler, and otherwise to
 * handleKey, which routes them to the topmost open mode. render paints every open layer in a fixed
 * order. loadResources must run before painting or key handling, because it fills labels, images
 * and textRenderer.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;

/**
 * Of the SmsListener callbacks, only onFailed reacts; onStep and onFinish are empty.
 */
public final class ShopScreen implements SmsListener {
    /**
     * Set by openMenu. Cleared by the menu's back key and by entries 0 and 9.
     */
    private boolean menuOpen;
    public boolean popupOpen;
    private boolean confirmOpen;
    public int navIndex;
    /**
     * Height in pixels of the detail box that paintPopup draws below the list in list mode.
     */
    private int listHeight = 80;
    /**
     * Lines per page of the detail box, computed once at construction from BitmapFont.font, so the
     * font must already exist then. A 14-pixel font gives (80 - 10) / 14 = 5.
     */
    private int pageSize = (listHeight - 10) / BitmapFont.font.getHeight();
    /**
     * Scroll position in text lines: each step moves the drawn text up by one font height. The
     * same field serves the confirm text, the plain message and the list's detail box.
     */
    private int scrollOffset;
    /**
     * Receives onEvent(0, null) when the confirm box or popup is closed by key, and is set to null
     * right after, so each dialog gets that event only once.
     */
    public ScriptPlayer activeDialog;
    /**
     * Ten labels filled by loadResources: index 0 is text 94, indexes 1 to 9 are texts 85 to 93
     * (index 9 is then replaced by text 95).
     */
    private char[][] menuLabels;
    private int menuCursor;
    // screen started for each menu entry
    private int[] menuActions = {0, 1, 2, 4, 5, 6, 7, 8, 11, 12};
    private char[] confirmLabel;
    private char[] backLabel;
    private char[] sendLabel;
    private char[] returnLabel;
    private char[] quitLabel;
    private char[] payLabel;
    private char[] messageText;
    private char[] confirmText;
    private BitmapFont textRenderer;
    private int smsCount;
    private char[][] smsNames;
    /**
     * Per entry, the low 16 bits give the slot in smsUrls, smsNumbers, smsLimits and smsSteps, and
     * bit 16 is set when a second variant follows that slot.
     */
    private int[] smsIndexMap;
    private int unusedIndex;
    private char[][] smsUrls;
    private char[][] smsNumbers;
    private int[] smsLimits;
    private int[] smsSteps;
    /**
     * Per-entry running amount, advanced by advanceTimer and wrapped to 0 once it reaches count
     * times price. Persisted by saveSmsCounts.
     */
    private int[] smsSent;
    /**
     * Sum of every amount added by advanceTimer, with no wrap. Stored after the per-entry values.
     */
    private int totalSent;
    private int selectedSms;
    /**
     * These static flags are saved by saveSettings and read back by loadSettings in one fixed byte
     * order, together with counter, SkillEffect.sceneId and SkillEffect.bypassEnergy.
     */
    public static boolean boughtFlagA;
    public static boolean boughtFlagB;
    public static boolean featureUnlocked;
    public static boolean bonusUnlocked;
    public static boolean extraUnlocked;
    public static boolean specialUnlocked;
    public static boolean modeUnlocked;
    public static boolean boughtFlagC;
    public static boolean packBought;
    /**
     * Id of the settings record. -1 makes saveSettings add a new record and keep its id;
     * loadSettings sets it to the record it finds.
     */
    private int recordId = -1;
    /**
     * While true, handleKey and handlePopupKey ignore every key and paintWaiting draws the
     * animated waiting text. It is set when the payment pool is activated and cleared by onFailed,
     * showDefault or script callbacks 101 and 110.
     */
    public boolean waiting;
    private char[] waitingText;
    /**
     * Runs 0, 1, 2 and back, advancing once per paint of the waiting box.
     */
    private int animFrame = 0;
    public boolean messageMode;
    private char[] spareText;
    private char[] helpText;
    private char[] hintText;
    private char[] hintTextRight;
    public boolean imageMode;
    private char[] titleText;
    /**
     * Persisted short that script callback 210 reads and writes and callback 222 increments.
     * resetCounters zeroes it.
     */
    private static int counter;
    public static boolean eventFlag;
    private boolean listMode;
    private char[][] listItems;
    private char[][] listPair;
    /**
     * Cycles 0 to 5, one step per menu paint, to pick the highlight colour of the selected row.
     */
    private int tickCounter;
    private int selectedIndex;
    /**
     * Item ids from which callback 222 draws its random rewards.
     */
    private short[] rewardItems = {34, 35, 36, 38};
    private boolean helpOpen;
    public int screenType;
    private Image frameImage;
    private Image panelImage;
    private Image tileImage;
    private Image cursorImage;
    private int reservedValue;
    private String smsText;
    private int smsMode;
    /**
     * Engine taken from RecordStore.registry in start. While it is null, notifyBack, startWaiting
     * and handleKeyCode's script lookup do nothing.
     */
    public static Engine2 currentScreen;
    /**
     * Frame counter shared by render, which adds one per frame, and by callback 10, which
     * pre-increments it and returns the new value.
     */
    private static int tickCount;

    /**
     * Zeroes the persisted counter and five SkillEffect statics in memory only; nothing is written
     * until saveSettings runs.
     */
    public static void resetCounters() {
        counter = 0;
        SkillEffect.tickCount = 0;
        SkillEffect.maxIndex = 0;
        SkillEffect.sceneId = 0;
        SkillEffect.seedCounter = 0;
        SkillEffect.roundIndex = 0;
    }

    /**
     * Resets the confirm and back labels to fixed strings and leaves list mode. It then registers
     * the callbacks and starts the script, so each call replaces the labels that loadResources
     * set.
     */
    public final void start(int screen) {
        confirmLabel = "X\u00e1c nh\u1eadn".toCharArray();
        backLabel = "Quay l\u1ea1i".toCharArray();
        screenType = screen;
        listMode = false;
        // The engine is kept in currentScreen so that later key and list events can look up script
        // handlers in the same Store.
        Engine2 engine = RecordStore.registry;
        currentScreen = engine;
        Store context;
        (context = engine.getStore()).put("rd", new Callback(this, 10));
        context.put("ap", new Callback(this, 11));
        context.put("bbo", new Callback(this, 100));
        context.put("bag", new Callback(this, 101));
        context.put("bbl", new Callback(this, 102));
        context.put("go", new Callback(this, 103));
        context.put("bbi", new Callback(this, 104));
        context.put("bac", new Callback(this, 105));
        context.put("rr", new Callback(this, 110));
        context.put("rr0", new Callback(this, 111));
        context.put("rr1", new Callback(this, 112));
        context.put("rr3", new Callback(this, 113));
        context.put("bbe", new Callback(this, 201));
        context.put("bbf", new Callback(this, 206));
        context.put("bbq", new Callback(this, 202));
        context.put("bbg", new Callback(this, 203));
        context.put("bbi2", new Callback(this, 204));
        context.put("bbn", new Callback(this, 205));
        context.put("bbd", new Callback(this, 207));
        context.put("bbk", new Callback(this, 208));
        context.put("paf", new Callback(this, 209));
        context.put("bbli", new Callback(this, 210));
        context.put("rb0", new Callback(this, 220));
        context.put("rb1", new Callback(this, 221));
        context.put("rb2", new Callback(this, 222));
        context.put("rb3", new Callback(this, 223));
        context.put("rb4", new Callback(this, 224));
        context.put("rb5", new Callback(this, 225));
        context.put("rb67", new Callback(this, 226));
        context.put("rb8", new Callback(this, 228));
        context.put("rb9", new Callback(this, 229));
        context.put("rb14", new Callback(this, 234));
        context.put("rb15", new Callback(this, 235));
        context.put("rb16", new Callback(this, 236));
        context.put("rb10", new Callback(this, 230));
        context.put("rb11", new Callback(this, 231));
        context.put("rb12", new Callback(this, 232));
        context.put("pa", new Callback(this, 240));
        try {
            InputStream stream;
            // The stream is closed only when loading succeeds. Any failure here is printed and,
            // with no script to offer the purchase, it goes to the pool to be sent at once, as the
            // pay keys do; the pool's answer reaches onFailed.
            Holder script = Level.load(stream = getClass().getResourceAsStream("/dcn"), engine.getStore());
            stream.close();
            // The script runs with this object's callbacks already in the Store. Registering them
            // after running would leave its first calls unresolved.
            engine.run(script, null, null, null);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            waiting = true;
            GameData.pool.setActive(true);
            return;
        }
    }

    private static void reserved() {
    }

    /**
     * Reads the first non-null record of "fishflyarpg3", decoding the same 14-byte layout that
     * saveSettings writes. Because fields are assigned as they are read, a short or damaged record
     * leaves the fields read before the failure set.
     */
    private void loadSettings() {
        RecordStore store = null;
        try {
            // The store is opened with creation allowed. An empty store means nothing was saved
            // yet, so every flag keeps its default.
            if ((store = RecordStore.open("fishflyarpg3", true)).getNumRecords() == 0) {
                store.close();
                return;
            }
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                int nextId = enumeration.nextRecordId();
                // Taken before the null check, so saveSettings later overwrites this record
                // instead of adding a second one.
                recordId = nextId;
                byte[] data;
                if ((data = store.getRecord2(nextId)) == null) {
                    continue;
                }
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream dataStream;
                boughtFlagA = (dataStream = new DataInputStream(byteStream)).readBoolean();
                boughtFlagB = dataStream.readBoolean();
                featureUnlocked = dataStream.readBoolean();
                bonusUnlocked = dataStream.readBoolean();
                extraUnlocked = dataStream.readBoolean();
                specialUnlocked = dataStream.readBoolean();
                packBought = dataStream.readBoolean();
                boughtFlagC = dataStream.readBoolean();
                counter = dataStream.readShort();
                SkillEffect.sceneId = dataStream.readShort();
                modeUnlocked = dataStream.readBoolean();
                SkillEffect.bypassEnergy = dataStream.readBoolean();
                dataStream.close();
                byteStream.close();
                // Only the first readable record is used.
                break;
            }
            store.close();
            return;
        } catch (Exception ignored) {
            if (store != null) {
                try {
                    store.close();
                } catch (Exception closeError) {
                }
            }
            return;
        }
    }

    /**
     * Key handling while imageMode is open: -7 activates the payment pool and shows the waiting
     * box, -6 cancels the pool, and any other key is dropped.
     */
    private void onCommandKey(int commandId) {
        switch (commandId) {
            case -7:
                GameData.pool.setActive(true);
                waiting = true;
                return;
            case -6:
                GameData.pool.cancel();
                return;
            default:
                return;
        }
    }

    /**
     * Decodes the settings layout from a given array: eight booleans, two shorts and two more
     * booleans, 14 bytes in all. A shorter array throws from the DataInputStream read after fields
     * before it were set.
     */
    private static void applySettings(byte[] data) throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream;
        boughtFlagA = (dataStream = new DataInputStream(byteStream)).readBoolean();
        boughtFlagB = dataStream.readBoolean();
        featureUnlocked = dataStream.readBoolean();
        bonusUnlocked = dataStream.readBoolean();
        extraUnlocked = dataStream.readBoolean();
        specialUnlocked = dataStream.readBoolean();
        packBought = dataStream.readBoolean();
        boughtFlagC = dataStream.readBoolean();
        counter = dataStream.readShort();
        SkillEffect.sceneId = dataStream.readShort();
        modeUnlocked = dataStream.readBoolean();
        SkillEffect.bypassEnergy = dataStream.readBoolean();
        dataStream.close();
        byteStream.close();
    }

    /**
     * Writes the flags in the order loadSettings reads them. writeShort keeps only the low 16 bits
     * of counter and sceneId, so a counter of 70000 reads back as 4464. Any exception is swallowed
     * and nothing is saved.
     */
    public final void saveSettings() {
        try {
            RecordStore store = RecordStore.open("fishflyarpg3", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream;
            (dataStream = new DataOutputStream(byteStream)).writeBoolean(boughtFlagA);
            dataStream.writeBoolean(boughtFlagB);
            dataStream.writeBoolean(featureUnlocked);
            dataStream.writeBoolean(bonusUnlocked);
            dataStream.writeBoolean(extraUnlocked);
            dataStream.writeBoolean(specialUnlocked);
            dataStream.writeBoolean(packBought);
            dataStream.writeBoolean(boughtFlagC);
            dataStream.writeShort(counter);
            dataStream.writeShort(SkillEffect.sceneId);
            dataStream.writeBoolean(modeUnlocked);
            dataStream.writeBoolean(SkillEffect.bypassEnergy);
            byte[] data = byteStream.toByteArray();
            // First save creates the record and remembers its id; later saves replace it.
            if (recordId < 0) {
                recordId = store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(recordId, data, 0, data.length);
            }
            store.close();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Adds smsMode to the entry's tally, or the entry's price when smsMode is 0, and wraps at
     * count times price. With price 5, count 3 and mode 0, the tally goes 5, 10, then 15 which
     * resets to 0; totalSent keeps growing by 5 each time.
     */
    private void advanceTimer(int index) {
        smsSent[index] += smsMode == 0 ? getSmsPrice(index) : smsMode;
        if (smsSent[index] >= getSmsCount(index) * getSmsPrice(index)) {
            smsSent[index] = 0;
        }
        totalSent += smsMode == 0 ? getSmsPrice(index) : smsMode;
    }

    /**
     * Writes record 1 of "smsCount" as a short entry count, one short per tally, then a short
     * total. Each value is truncated to 16 bits.
     */
    private void saveSmsCounts() {
        try {
            RecordStore store;
            if ((store = RecordStore.open("smsCount", true)).getNumRecords() == 0) {
                // An empty store gets a two-byte placeholder first, which gives the setRecord call
                // below a record 1 to overwrite.
                byte[] blank = new byte[2];
                store.addRecord(blank, 0, blank.length);
            }
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream;
            (dataStream = new DataOutputStream(byteStream)).writeShort(smsSent.length);
            int length = smsSent.length;
            for (int i = 0; i < length; i++) {
                dataStream.writeShort(smsSent[i]);
            }
            dataStream.writeShort(totalSent);
            byte[] data = byteStream.toByteArray();
            store.setRecord(1, data, 0, data.length);
            store.close();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Reverses saveSmsCounts. The new array's length comes from the record, not from smsCount, so
     * it replaces the one loadSmsTable created.
     */
    private void loadSmsCounts() {
        RecordStore store = null;
        try {
            if ((store = RecordStore.open("smsCount", true)).getNumRecords() == 0) {
                store.close();
                return;
            }
            byte[] data = store.getRecord2(1);
            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
            // An exception after this line leaves smsSent partly filled with zeros for the unread
            // entries.
            smsSent = new int[dataStream.readShort()];
            int length = smsSent.length;
            for (int i = 0; i < length; i++) {
                smsSent[i] = dataStream.readShort();
            }
            totalSent = dataStream.readShort();
            store.close();
            return;
        } catch (Exception ignored) {
            if (store != null) {
                try {
                    store.close();
                } catch (Exception closeError) {
                }
            }
            return;
        }
    }

    /**
     * Loads labels, images, the message table and both saved stores. The order matters:
     * loadSmsTable creates smsSent zeroed, and loadSmsCounts then replaces it with the saved
     * tallies.
     */
    public final void loadResources() {
        TextTable table = TextTable.getInstance();
        menuLabels = new char[10][];
        for (int i = 0; i < 9; i++) {
            menuLabels[i + 1] = table.getText((short) (i + 85));
        }
        menuLabels[0] = table.getText((short) 94);
        menuLabels[9] = table.getText((short) 95);
        confirmLabel = table.getText((short) 27);
        backLabel = table.getText((short) 28);
        textRenderer = BitmapFont.getInstance();
        table.getText((short) 100);
        waitingText = table.getText((short) 107);
        table.getText((short) 1);
        table.getText((short) 2);
        try {
            sendLabel = "G\u1eedi tin".toCharArray();
            returnLabel = "Tr\u1edf v\u1ec1".toCharArray();
            quitLabel = "Tho\u00e1t".toCharArray();
            payLabel = "Tr\u1ea3 ti\u1ec1n".toCharArray();
        } catch (Exception ignored) {
        }
        loadImages();
        loadSmsTable();
        loadSettings();
        loadSmsCounts();
    }

    /**
     * Caches the four images used by the menu, frames and buttons. Paint methods use them without
     * null checks, so this must run first.
     */
    private final void loadImages() {
        ImageCache imageCache = ImageCache.getInstance();
        frameImage = imageCache.getImage((short) 234);
        panelImage = imageCache.getImage((short) 113);
        tileImage = imageCache.getImage((short) 52);
        cursorImage = imageCache.getImage((short) 59);
    }

    /**
     * Parses "/sms.fs" after its header as a short entry count, an ignored short, then per entry a
     * UTF name, a UTF url, a UTF number, a short limit, a short step and a boolean that, when
     * true, is followed by a second url, number, limit and step.
     */
    private final void loadSmsTable() {
        try {
            byte[] data = ImageUtil.readBlockSkipHeader(ImageUtil.loadResourceBytes("/sms.fs"));
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            smsCount = dataStream.readShort();
            dataStream.readShort();
            // Worst case is two variants per entry, so the temporary arrays hold twice the entry
            // count and are trimmed to fillIndex afterwards.
            int maxSize = smsCount << 1;
            smsNames = new char[smsCount][];
            smsIndexMap = new int[smsCount];
            char[][] urls = new char[maxSize][];
            char[][] numbers = new char[maxSize][];
            int[] limits = new int[maxSize];
            int[] steps = new int[maxSize];
            int fillIndex = 0;
            for (int i = 0; i < smsCount; i++) {
                smsNames[i] = dataStream.readUTF().toCharArray();
                urls[fillIndex] = dataStream.readUTF().toCharArray();
                numbers[fillIndex] = dataStream.readUTF().toCharArray();
                limits[fillIndex] = dataStream.readShort();
                steps[fillIndex] = dataStream.readShort();
                // Example: with three entries where only the second has a variant, slots fill 0,
                // then 1 and 2, then 3, and the map becomes 0, 0x10001, 3 with fillIndex 4.
                smsIndexMap[i] = fillIndex;
                fillIndex++;
                if (dataStream.readBoolean()) {
                    urls[fillIndex] = dataStream.readUTF().toCharArray();
                    numbers[fillIndex] = dataStream.readUTF().toCharArray();
                    limits[fillIndex] = dataStream.readShort();
                    steps[fillIndex] = dataStream.readShort();
                    // marks an entry that has a second SMS variant
                    smsIndexMap[i] |= 0x10000;
                    fillIndex++;
                }
            }
            // Created only when the whole table parses. A failure anywhere leaves the earlier
            // arrays and a null smsSent for loadSmsCounts to fill or not.
            smsSent = new int[smsCount];
            smsUrls = new char[fillIndex][];
            System.arraycopy(urls, 0, smsUrls, 0, fillIndex);
            smsNumbers = new char[fillIndex][];
            System.arraycopy(numbers, 0, smsNumbers, 0, fillIndex);
            smsLimits = new int[fillIndex];
            System.arraycopy(limits, 0, smsLimits, 0, fillIndex);
            smsSteps = new int[fillIndex];
            System.arraycopy(steps, 0, smsSteps, 0, fillIndex);
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Opens the menu with the cursor on the first entry.
     */
    public final void openMenu() {
        menuOpen = true;
        menuCursor = 0;
    }

    /**
     * Layers are painted bottom to top: menu, info box, popup or confirm, message box, waiting
     * box. A later layer covers an earlier one where they overlap.
     */
    private void paint(Graphics g2) {
        if (menuOpen) {
            paintMenu(g2);
            if (GameData.stage.busy2) {
                GameData.stage.paintAll(g2);
            }
        }
        if (imageMode) {
            paintInfoBox(g2);
        }
        if (popupOpen || confirmOpen) {
            paintPopup(g2);
        }
        if (messageMode) {
            paintMessageBox(g2);
        }
        if (waiting) {
            paintWaiting(g2);
        }
    }

    /**
     * Assumes a 320 by 240 screen. The clip is narrowed for the panel and tile images and reset to
     * the full screen after each, so later drawing is not cut off.
     */
    private final void paintMenu(Graphics g2) {
        g2.setColor(0);
        g2.drawRect(73, -32, 176, 278);
        g2.drawRect(74, -31, 174, 276);
        g2.setColor(16375634);
        g2.drawRect(75, -30, 172, 274);
        g2.setColor(8394752);
        g2.fillRect(76, -29, 171, 273);
        g2.setColor(0);
        g2.fillRect(82, -25, 158, panelImage.getHeight());
        g2.setClip(82, 0, 158, 240);
        g2.drawImage(panelImage, 82, -25, 0);
        g2.setClip(0, 0, 320, 240);
        // Four copies of tileImage in a 2 by 2 grid fill the clipped list area 160 by 209 pixels
        // from (82, 1).
        g2.setClip(82, 1, 160, 209);
        g2.drawImage(tileImage, 82, 1, 0);
        g2.drawImage(tileImage, 82, 1 + tileImage.getHeight(), 0);
        g2.drawImage(tileImage, 82 + tileImage.getWidth(), 1, 0);
        g2.drawImage(tileImage, 82 + tileImage.getWidth(), 1 + tileImage.getHeight(), 0);
        g2.setClip(0, 0, 320, 240);
        g2.setColor(0);
        g2.fillRect(82, 212, 158, panelImage.getHeight());
        g2.setClip(82, 0, 158, 240);
        ImageUtil.drawImageRegion(g2, panelImage, 0, 0, panelImage.getWidth(), panelImage.getHeight(), 1, 82, 212, 0);
        g2.setClip(0, 0, 320, 240);
        paintFrame(g2, 73, -2, 176, 246);
        paintButtons(g2, 73, -32, 176, 278, confirmLabel, backLabel);
        int textY = 6;
        // Rows start at y 6 and are 21 pixels apart, so row 9 is at y 195. Text is centred on x
        // 160.
        for (int i = 0; i < 10; i++) {
            if (i == menuCursor) {
                int color = 0;
                // Six frames of highlight colour per cycle; frames 0 and 2 use the same colour.
                switch (tickCounter) {
                    case 0:
                        color = 3114459;
                        break;
                    case 1:
                        color = 14149625;
                        break;
                    case 2:
                        color = 3114459;
                        break;
                    case 3:
                        color = 1511950;
                        break;
                    case 4:
                        color = 4231;
                        break;
                    case 5:
                        color = 17061;
                        break;
                    default:
                        break;
                }
                g2.setColor(color);
                g2.fillRect(77, textY - 1, 169, 14);
                g2.setColor(16777215);
            } else {
                g2.setColor(16374580);
            }
            textRenderer.drawCenteredText(g2, menuLabels[i], 160, textY);
            if (i == menuCursor) {
                g2.drawImage(cursorImage, 199, textY + 8, 0);
            }
            textY += 21;
        }
        tickCounter++;
        if (tickCounter >= 6) {
            tickCounter = 0;
        }
    }

    /**
     * Draws frameImage at the four corners of the given box, each inset by 2 pixels and using
     * transforms 0, 2, 7 and 1 clockwise from top left.
     */
    private final void paintFrame(Graphics g2, int x, int y, int w, int h) {
        g2.drawImage(frameImage, x + 2, y + 2, 0);
        ImageUtil.drawImageRegion(g2, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 2, x + w - frameImage.getWidth() - 2, y + 2, 0);
        ImageUtil.drawImageRegion(g2, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 7, x + w - frameImage.getWidth() - 2,
                y + h - frameImage.getHeight() - 2, 0);
        ImageUtil.drawImageRegion(g2, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 1, x + 2, y + h - frameImage.getHeight() - 2, 0);
    }

    /**
     * Places two 37-pixel buttons 30 pixels above the box's bottom edge, 6 pixels in from each
     * side. For the full 320 by 240 screen that is x 6 and x 277 at y 210.
     */
    private final void paintButtons(Graphics g2, int x, int y, int w, int h, char[] leftLabel, char[] rightLabel) {
        g2.setColor(16777215);
        int buttonY = y + h - 30;
        paintButton(g2, leftLabel, x + 6, buttonY);
        paintButton(g2, rightLabel, x + w - 6 - 37, buttonY);
    }

    /**
     * A null label draws no button at all, which is how a layer shows a single button.
     */
    private final void paintButton(Graphics g2, char[] text, int x, int y) {
        if (text == null) {
            return;
        }
        g2.setColor(16641679);
        g2.drawRect(x, y, 37, 19);
        g2.setColor(0);
        g2.drawRect(x + 1, y + 1, 35, 17);
        g2.setColor(15113249);
        g2.fillRect(x + 2, y + 2, 34, 16);
        int textWidth = textRenderer.measureWidth(text);
        // Shift binds looser than minus, so the offset is (37 - width) / 2. A 21-pixel-wide label
        // starts 8 pixels in.
        textRenderer.drawOutlined(g2, text, x + (37 - textWidth >> 1), y + 5, 16379310, 0);
    }

    /**
     * Fills a full-width band from top to top + height with a 10-pixel striped top border and a
     * matching bottom border, then frames it. With top 105 and height 110 the fill covers y 115 to
     * 214 and the bottom border is drawn over y 206 to 216.
     */
    private final void paintPopupBackdrop(Graphics g2, int top, int height) {
        int lineY = top;
        g2.setColor(0);
        g2.fillRect(0, top, 320, 2);
        lineY += 2;
        g2.setColor(16310097);
        g2.drawLine(0, lineY, 320, lineY);
        g2.setColor(8394752);
        lineY++;
        g2.fillRect(0, lineY, 320, 5);
        g2.setColor(0);
        lineY += 5;
        g2.drawLine(0, lineY, 320, lineY);
        g2.setColor(9064193);
        lineY++;
        g2.drawLine(0, lineY, 320, lineY);
        lineY++;
        g2.setColor(14600081);
        g2.fillRect(0, lineY, 320, height - 10);
        int bottomY = top + height - 9;
        g2.setColor(9064193);
        g2.drawLine(0, bottomY, 320, bottomY);
        bottomY++;
        g2.setColor(0);
        g2.drawLine(0, bottomY, 320, bottomY);
        bottomY++;
        g2.setColor(8394752);
        g2.fillRect(0, bottomY, 320, 5);
        bottomY += 5;
        g2.setColor(16310097);
        g2.drawLine(0, bottomY, 320, bottomY);
        g2.setColor(0);
        bottomY++;
        g2.fillRect(0, bottomY, 320, 2);
        paintFrame(g2, -2, top, 324, height + 1);
    }

    /**
     * The confirm box takes precedence: when it is open, only its text and single confirm button
     * are drawn, and the popup content stays hidden until it closes.
     */
    private final void paintPopup(Graphics g2) {
        paintPopupBackdrop(g2, 0, 240);
        if (confirmOpen) {
            g2.setColor(6970711);
            textRenderer.drawScrollable(g2, confirmText, 10, 20, 185, 20 - scrollOffset * BitmapFont.font.getHeight(), 300, 6970711, 16777215, true);
            paintButton(g2, confirmLabel, 142, 210);
            return;
        }
        // In list mode scrollOffset belongs to the detail box, so the message text is drawn
        // unscrolled.
        if (listMode) {
            textRenderer.drawScrollable(g2, messageText, 15, 20, 185, 20, 300, 6970711, 16777215, true);
        } else {
            textRenderer.drawScrollable(g2, messageText, 15, 20, 185, 20 - scrollOffset * BitmapFont.font.getHeight(), 300, 6970711, 16777215, true);
        }
        if (listMode) {
            // List rows start at y 80, 16 pixels apart, centred on the 320-pixel width.
            int listY = 80;
            int length = listItems.length;
            for (int i = 0; i < length; i++) {
                int textWidth = textRenderer.measureWidth(listItems[i]);
                if (i == selectedIndex) {
                    g2.setColor(11762916);
                    g2.fillRect(80, listY - 1, 160, 14);
                    g2.setColor(7594741);
                } else {
                    g2.setColor(4208709);
                }
                textRenderer.drawOutlined(g2, listItems[i], 320 - textWidth >> 1, listY, 6970711, 16777215);
                listY += 16;
            }
            g2.setColor(15384409);
            g2.fillRect(2, 125, 316, listHeight);
            // The detail text is chosen by selectedIndex, so listPair needs at least as many
            // entries as listItems; callbacks 201 and 206 each set two.
            textRenderer.drawScrollable(g2, listPair[selectedIndex], 10, 130, listHeight - 10, 130 - scrollOffset * BitmapFont.font.getHeight(), 300, 6970711, 16777215, false);
        }
        paintButtons(g2, 0, 0, 320, 240, sendLabel, returnLabel);
        // With save version "21" the help band is never painted, matching handlePopupKey, which
        // skips the help keys in that version.
        if (helpOpen && !GameData.saveVersion.equals("21")) {
            paintHeader(g2);
        }
    }

    /**
     * Full-screen box for imageMode showing titleText, with quit on the left and pay on the right.
     * onCommandKey handles its keys.
     */
    private final void paintInfoBox(Graphics g2) {
        g2.setColor(0);
        g2.drawRect(0, 0, 320, 224);
        g2.setColor(4100866);
        g2.drawRect(1, 1, 318, 222);
        g2.drawRect(2, 2, 316, 220);
        g2.setColor(2370090);
        g2.fillRect(3, 3, 314, 218);
        g2.setColor(9554832);
        BitmapFont.drawSystemText(g2, titleText, 5, 5, 310);
        paintButtons(g2, 0, 0, 320, 224, quitLabel, payLabel);
    }

    /**
     * Band from y 50, 200 pixels high, with its buttons at y 220.
     */
    private final void paintMessageBox(Graphics g2) {
        paintPopupBackdrop(g2, 50, 200);
        textRenderer.drawScrollable(g2, null, 10, 70, 145, 70 - scrollOffset * BitmapFont.font.getHeight(), 300, 6970711, 16777215, true);
        paintButtons(g2, 0, 50, 320, 200, sendLabel, returnLabel);
    }

    /**
     * Each paint draws three characters fewer than the text, then two, then one. For a
     * 10-character text that is 7, 8 and 9 characters, which animates the tail.
     */
    private final void paintWaiting(Graphics g2) {
        if (!waiting) {
            return;
        }
        g2.setColor(16777215);
        g2.fillRect(108, 118, 104, 15);
        g2.setColor(3943975);
        g2.fillRect(110, 120, 100, 11);
        g2.setColor(16777215);
        textRenderer.drawCentered(g2, waitingText, 0, waitingText.length - 3 + animFrame, 160, 120);
        animFrame++;
        if (animFrame >= 3) {
            animFrame = 0;
        }
    }

    /**
     * Only the first open mode in this order gets the key: waiting swallows it, then message box,
     * confirm box, popup, info box, and last the menu.
     */
    private void handleKey(int key) {
        if (waiting) {
            return;
        }
        if (messageMode) {
            handleMessageKey(key);
            return;
        }
        if (confirmOpen) {
            handleConfirmKey(key);
            return;
        }
        if (popupOpen) {
            handlePopupKey(key);
            return;
        }
        if (imageMode) {
            onCommandKey(key);
            return;
        }
        if (menuOpen) {
            handleMenuKey(key);
        }
    }

    /**
     * -7 deactivates the payment pool, -6 activates it and waits for its answer, and up and down
     * scroll the message.
     */
    private final void handleMessageKey(int key) {
        switch (key) {
            case -7:
                GameData.pool.setActive(false);
                return;
            case -6:
                GameData.pool.setActive(true);
                waiting = true;
                return;
            case -2:
            case 56:
                // pageCount is zeroed whenever new text is opened. While it is 0, scrolling is
                // refused, and down stops at the last page.
                if (textRenderer.pageCount != 0 && scrollOffset < textRenderer.pageCount - 1) {
                    scrollOffset++;
                }
                return;
            case -1:
            case 50:
                if (textRenderer.pageCount != 0 && scrollOffset > 0) {
                    scrollOffset--;
                }
                return;
            default:
                return;
        }
    }

    private final void handleMenuKey(int key) {
        // The stage's own message box and a busy stage take menu keys before the menu does, so a
        // "Đã mua" notice is dismissed before the cursor moves again.
        if (GameData.stage.messageBox.isActive()) {
            GameData.stage.messageBox.dispatchKey(key);
            return;
        }
        if (GameData.stage.busy2) {
            GameData.stage.setTarget(key);
            return;
        }
        switch (key) {
            case -7:
                menuOpen = false;
                return;
            case -6:
            case -5:
            case 53:
                selectMenuItem();
                return;
            case -2:
            case 56:
                // The cursor wraps, going from 9 to 0 on down and from 0 to 9 on up.
                if (menuCursor < 9) {
                    menuCursor++;
                    return;
                }
                menuCursor = 0;
                return;
            case -1:
            case 50:
                if (menuCursor > 0) {
                    menuCursor--;
                    return;
                }
                menuCursor = 9;
                return;
            default:
                return;
        }
    }

    /**
     * Entry 0 opens the item shop and entry 9 a mini game, both closing the menu. Entries 3, 4, 7
     * and 8 show "Đã mua" instead of starting when their flag is already set. Every other entry
     * calls start with menuActions; for example, cursor 5 starts screen 6.
     */
    private final void selectMenuItem() {
        switch (menuCursor) {
            case 0:
                openShop();
                menuOpen = false;
                return;
            case 3:
                if (boughtFlagA) {
                    GameData.stage.messageBox.showString("\u0110\u00e3 mua");
                    return;
                }
                break;
            case 4:
                if (boughtFlagB) {
                    GameData.stage.messageBox.showString("\u0110\u00e3 mua");
                    return;
                }
                break;
            case 7:
                if (SkillEffect.bypassEnergy) {
                    GameData.stage.messageBox.showString("\u0110\u00e3 mua");
                    return;
                }
                break;
            case 8:
                if (boughtFlagC) {
                    GameData.stage.messageBox.showString("\u0110\u00e3 mua");
                    return;
                }
                break;
            case 9:
                ScreenManager.show(new MiniGame(1, -1));
                GameData.stage.paused = true;
                menuOpen = false;
                return;
            default:
                break;
        }
        start(menuActions[menuCursor]);
    }

    /**
     * Builds the shop's item id list and hands it to the stage with fromPause set. It holds one id
     * 21 for each step from SkillEffect.tickCount up to 3, likewise id 30 from maxIndex, then
     * fixed ids, with 115 only while forceEffect is false.
     */
    public static void openShop() {
        GameScreen stage;
        (stage = GameData.stage).fromPause = true;
        // At most 3 + 3 + 12 = 18 ids when both counters are 0, so 20 slots suffice. With
        // tickCount 1, maxIndex 3 and forceEffect false, the list has 14 ids.
        short[] items = new short[20];
        int count = 0;
        for (int i = SkillEffect.tickCount; i < 3; i++) {
            items[count] = 21;
            count++;
        }
        for (int i = SkillEffect.maxIndex; i < 3; i++) {
            items[count] = 30;
            count++;
        }
        items[count] = 125;
        count++;
        items[count] = 32;
        count++;
        items[count] = 33;
        count++;
        if (!SkillEffect.forceEffect) {
            items[count] = 115;
            count++;
        }
        items[count] = 34;
        count++;
        items[count] = 35;
        count++;
        items[count] = 36;
        count++;
        items[count] = 38;
        count++;
        items[count] = 17;
        count++;
        items[count] = 18;
        count++;
        items[count] = 19;
        count++;
        items[count] = 20;
        count++;
        short[] list = new short[count];
        System.arraycopy(items, 0, list, 0, count);
        stage.open(list);
    }

    /**
     * Any confirm key closes the box and sends event 0 to the pending dialog once. Other keys,
     * including back, are ignored, so the box cannot be dismissed any other way.
     */
    private final void handleConfirmKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case 53:
                confirmOpen = false;
                if (activeDialog != null) {
                    activeDialog.onEvent(0, null);
                    activeDialog = null;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Resets paging so the new text starts at its first line and its page count is measured
     * afresh.
     */
    private final void showMessage(char[] text) {
        confirmText = text;
        confirmOpen = true;
        textRenderer.pageCount = 0;
        scrollOffset = 0;
    }

    /**
     * When helpOpen is set and the save version is not "21", the help band owns the keys: -7
     * closes it and -6 confirms through closePanel. Otherwise list keys come first, then the
     * popup's own keys.
     */
    private final void handlePopupKey(int key) {
        if (waiting) {
            return;
        }
        if (helpOpen && !GameData.saveVersion.equals("21")) {
            switch (key) {
                case -7:
                    helpOpen = false;
                    return;
                case -6:
                    closePanel();
                    helpOpen = false;
                    return;
                default:
                    return;
            }
        }
        if (listMode) {
            if (handleListKey(key)) {
                return;
            }
        }
        // -7 closes the popup, clears the list and sends event 0 to the dialog. -6 opens the help
        // band or, in version "21", confirms at once.
        switch (key) {
            case -7:
                popupOpen = false;
                listMode = false;
                listItems = null;
                selectedIndex = 0;
                if (activeDialog != null) {
                    activeDialog.onEvent(0, null);
                    activeDialog = null;
                }
                // Screen 3 is the revive offer, and declining it shows this fixed text through the
                // stage.
                if (screenType == 3) {
                    GameData.stage.showText("Nh\u1ea5t \u0111\u1ea1i anh ki\u1ec7t|H\u1ed3n phi C\u1eedu thi\u00ean|Anh dung v\u1eabn t\u1ea1i|Thao thao b\u1ea5t quy!|L\u1ee5c V\u00e2n Phong ch\u1ebft tr\u1eadn t\u1ea1i Tu Ti\u00ean Gi\u1edbi tr\u1eadn n\u00e0y d\u1ecb bi\u1ebfn!|Ch\u00ednh l\u00e0: Thi\u00ean \u0111\u1ecba Anh h\u00f9ng!|S\u1ed1ng tr\u00ean \u0111\u1ea1i \u0111\u1ecba, sau khi m\u1ea5t \u0111i h\u00f2a tan v\u00e0o Tr\u1eddi xanh v\u00f4 ng\u00e2n!");
                }
                return;
            case -6:
                helpOpen = true;
                textRenderer.pageCount = 0;
                scrollOffset = 0;
                // Version "21" never paints or handles the help band, so the send goes ahead
                // without that second step.
                if (GameData.saveVersion.equals("21")) {
                    closePanel();
                }
                return;
            case -2:
            case 56:
                if (textRenderer.pageCount != 0 && scrollOffset < textRenderer.pageCount - 1) {
                    scrollOffset++;
                }
                return;
            case -1:
            case 50:
                if (textRenderer.pageCount != 0 && scrollOffset > 0) {
                    scrollOffset--;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Help band from y 105, with helpText wrapped to 234 pixels at y 118, one hint at the left of
     * y 190 and the other right-aligned to x 237.
     */
    private final void paintHeader(Graphics g2) {
        paintPopupBackdrop(g2, 105, 110);
        g2.setColor(0);
        textRenderer.drawWrapped(g2, helpText, 3, 118, 234);
        textRenderer.drawText(g2, hintText, 3, 190);
        int hintWidth = textRenderer.measureWidth(hintTextRight);
        textRenderer.drawText(g2, hintTextRight, 237 - hintWidth, 190);
    }

    /**
     * Screen types 0 to 12 and 14 to 16 start the wait for payment; 13 and any other value do
     * nothing.
     */
    private final void closePanel() {
        switch (screenType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
                startWaiting();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when the key was used, so handlePopupKey stops. Left and right page the detail
     * box by pageSize lines; up and down change the selected item and tell the script.
     */
    private final boolean handleListKey(int key) {
        switch (key) {
            case -4:
            case 54:
                if (textRenderer.pageCount != 0 && scrollOffset < textRenderer.pageCount - 1) {
                    scrollOffset += pageSize;
                }
                return true;
            case -3:
            case 52:
                // Paging back clamps at the top: with pageSize 5 and offset 3 the offset becomes
                // 0.
                if (textRenderer.pageCount != 0 && scrollOffset - pageSize >= 0) {
                    scrollOffset -= pageSize;
                } else if (textRenderer.pageCount != 0) {
                    scrollOffset = 0;
                }
                return true;
            case -2:
            case 56:
                // A new selection restarts its detail text at the top before the script is told
                // through "_bbn".
                if (selectedIndex < listItems.length - 1) {
                    selectedIndex++;
                    textRenderer.pageCount = 0;
                    scrollOffset = 0;
                    notifyBack();
                }
                return true;
            case -1:
            case 50:
                if (selectedIndex > 0) {
                    selectedIndex--;
                    textRenderer.pageCount = 0;
                    scrollOffset = 0;
                    notifyBack();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Calls the script's "_bbn" handler with no arguments after the list selection changes.
     */
    private static void notifyBack() {
        if (currentScreen != null) {
            Store context = currentScreen.getStore();
            Object eventHandler = context.get("_bbn");
            currentScreen.invoke(eventHandler, null);
        }
    }

    /**
     * Marks the screen as waiting and calls the script's "_bak" handler, which carries on the
     * purchase.
     */
    private final void startWaiting() {
        waiting = true;
        if (currentScreen != null) {
            Store context = currentScreen.getStore();
            Object handler = context.get("_bak");
            currentScreen.invoke(handler, null);
        }
    }

    private final void idle() {
    }

    /**
     * Opens the popup for one table entry. Outside list mode the shown text is smsText from the
     * latest showPrompt; in list mode it is the entry's name, and the script is told through
     * "_bbn".
     */
    private void selectSms(int index) {
        selectedSms = index;
        if (!listMode) {
            StringBuffer buffer = new StringBuffer().append(smsNames[index]);
            SmsPool pool = GameData.pool;
            // The entry's full amount is price times count, as advanceTimer wraps it.
            int total = getSmsPrice(index) * getSmsCount(index);
            int sent = smsSent[index];
            pool.appendStatus(buffer, total, sent);
            messageText = smsText.toCharArray();
        } else {
            messageText = smsNames[index];
            notifyBack();
        }
        popupOpen = true;
        textRenderer.pageCount = 0;
        scrollOffset = 0;
    }

    /**
     * The mask drops the variant bit, so these lookups use the entry's first slot: a map value of
     * 0x10001 reads slot 1.
     */
    private int getSmsPrice(int index) {
        int mapped = smsIndexMap[index] & 0xffff;
        return smsSteps[mapped];
    }

    private int getSmsCount(int index) {
        int mapped = smsIndexMap[index] & 0xffff;
        return smsLimits[mapped];
    }

    private String getSmsUrl(int index) {
        int mapped = smsIndexMap[index] & 0xffff;
        return new StringBuffer("sms://").append(smsUrls[mapped]).toString();
    }

    private String getSmsText(int index) {
        int mapped = smsIndexMap[index] & 0xffff;
        return new String(smsNumbers[mapped]);
    }

    /**
     * Clears the waiting and popup layers and shows text 102 in the confirm box, whose key then
     * sends event 0 to the pending dialog.
     */
    private void showDefault() {
        waiting = false;
        popupOpen = false;
        showMessage(TextTable.getInstance().getText((short) 102));
    }

    /**
     * True while any key-taking layer is open. The waiting flag alone does not count.
     */
    public final boolean isBusy() {
        if (!menuOpen && !popupOpen && !confirmOpen && !messageMode && !imageMode) {
            return false;
        }
        return true;
    }

    public final void onStep() {
    }

    public final void onFinish() {
    }

    /**
     * The send failed, so the purchase stays unpaid, answered as callback 112 (rr1) does: the
     * revive offer (screen 3) ends as its back key does, in game over; any other offer shows text
     * 102, whose confirm key sends event 0 to the pending dialog.
     */
    public final void onFailed() {
        waiting = false;
        if (screenType == 3) {
            handlePopupKey(-7);
            return;
        }
        showDefault();
    }

    /**
     * Stores the prompt text shown by selectSms and the amount advanceTimer adds, where 0 means
     * the entry's price. kind is not used.
     */
    public final void showPrompt(int kind, String text, int mode) {
        smsText = text;
        smsMode = mode;
    }

    /**
     * The script's "_key" handler sees the key as an Integer first. Only if it returns an array
     * whose second element is Boolean.TRUE is the key consumed here.
     */
    public final void handleKeyCode(int key) {
        if (currentScreen != null) {
            Store context = currentScreen.getStore();
            Object handler = context.get("_key");
            Object[] result;
            if ((result = currentScreen.invoke(handler, new Object[]{new Integer(key)})) != null && result.length > 1
                    && Boolean.TRUE.equals(result[1])) {
                return;
            }
        }
        handleKey(key);
    }

    /**
     * Dispatches the callbacks registered in start. Many ids act as a getter when called with no
     * arguments, or with fewer than their setter needs, and as a setter otherwise. Return values
     * are the count pushed onto args.
     */
    public final int onCall(int id, Scene2 args, int argc) {
        switch (id) {
            case 10:
                // Returns the frame counter after adding one, so two calls within one frame
                // differ.
                return args.push(new Integer(++tickCount));
            case 11:
                // Looks up an application property by the name in the first argument.
                return args.push(((MIDlet) GameData.midlet).getAppProperty((String) args.getSlot(0)));
            case 100:
                if (argc == 1) {
                    screenType = args.getInt(0);
                    break;
                }
                return args.push(new Integer(screenType));
            case 101:
                // A Boolean argument sets waiting. A String sets the help text and opens help when
                // it is non-empty, and optional second, third and fourth arguments give the two
                // hints and override the open flag.
                if (argc > 0) {
                    if (args.getSlot(0) instanceof Boolean) {
                        waiting = args.getBoolean(0);
                        break;
                    }
                    if (args.getSlot(0) instanceof String) {
                        helpOpen = args.getString(0).length() > 0;
                        helpText = args.getString(0).toCharArray();
                        if (argc > 1) {
                            hintText = args.getString(1).toCharArray();
                        }
                        if (argc > 2) {
                            hintTextRight = args.getString(2).toCharArray();
                        }
                        if (argc > 3) {
                            helpOpen = args.getBoolean(3);
                        }
                    }
                    break;
                }
                // With no arguments, pushes waiting and helpOpen and reports 2 values.
                args.push(new Boolean(waiting));
                args.push(new Boolean(helpOpen));
                return 2;
            case 102:
                return args.push(new Boolean(packBought));
            case 103:
                // Forwards the event only while the dialog is stopped. The second argument is read
                // and dropped, and the third is passed as the event's payload.
                if (activeDialog != null && activeDialog.stopped) {
                    ScriptPlayer dialog = activeDialog;
                    int eventId = args.getInt(0);
                    args.getInt(1);
                    dialog.onEvent(eventId, args.getSlot(2));
                }
                break;
            case 104:
                if (argc == 1) {
                    selectedSms = args.getInt(0);
                    break;
                }
                return args.push(new Integer(selectedSms));
            case 105:
                // With no arguments, pushes boughtFlagA, the page count and the scroll offset;
                // otherwise it sets the same three from arguments 0 to 2.
                if (argc == 0) {
                    args.push(new Boolean(boughtFlagA));
                    args.push(new Integer(textRenderer.pageCount));
                    args.push(new Integer(scrollOffset));
                    return 3;
                }
                boughtFlagA = args.getBoolean(0);
                textRenderer.pageCount = args.getInt(1);
                scrollOffset = args.getInt(2);
                break;
            case 110:
                // Sets four layer flags in one call, in the order waiting, message, popup, info
                // box.
                waiting = args.getBoolean(0);
                messageMode = args.getBoolean(1);
                popupOpen = args.getBoolean(2);
                imageMode = args.getBoolean(3);
                break;
            case 111:
                // Payment success: both stores are saved before the confirmation text 101 is
                // shown, so the bought state is on record even if the game stops at the message.
                saveSettings();
                saveSmsCounts();
                showMessage(TextTable.getInstance().getText((short) 101));
                break;
            case 112:
                // Mode 0 forwards the event in argument 2 to the pending dialog without clearing
                // it, mode 3 shows the text in argument 1, and any other mode falls back to
                // showDefault.
                switch (args.getInt(0)) {
                    case 0:
                        if (activeDialog != null) {
                            ScriptPlayer dialog = activeDialog;
                            int eventId = args.getInt(2);
                            args.getInt(3);
                            dialog.onEvent(eventId, null);
                        }
                        return 0;
                    case 3:
                        GameData.stage.showText(args.getString(1));
                        return 0;
                    default:
                        showDefault();
                        return 0;
                }
            case 113:
                // Empties the info box title and restarts paging.
                titleText = "".toCharArray();
                textRenderer.pageCount = 0;
                scrollOffset = 0;
                break;
            case 201:
                // Sets exactly two list rows; their detail texts come from callback 206.
                listItems = new char[][]{args.getString(0).toCharArray(), args.getString(1).toCharArray()};
                break;
            case 202:
                if (argc == 0) {
                    return args.push(new Boolean(listMode));
                }
                listMode = args.getBoolean(0);
                break;
            case 203:
                if (argc == 0) {
                    return args.push(new String(messageText));
                }
                messageText = args.getString(0).toCharArray();
                break;
            case 204:
                popupOpen = true;
                textRenderer.pageCount = 0;
                scrollOffset = 0;
                break;
            case 205:
                if (argc == 0) {
                    return args.push(new Integer(selectedIndex));
                }
                selectedIndex = args.getInt(0);
                break;
            case 206:
                listPair = new char[][]{args.getString(0).toCharArray(), args.getString(1).toCharArray()};
                break;
            case 207:
                if (argc == 0) {
                    return args.push(new Integer(scrollOffset));
                }
                scrollOffset = args.getInt(0);
                break;
            case 208:
                if (argc == 0) {
                    return args.push(new Boolean(boughtFlagC));
                }
                boughtFlagC = args.getBoolean(0);
                break;
            case 209:
                return args.push(new Integer(GameData.player.level));
            case 210:
                if (argc == 0) {
                    return args.push(new Integer(counter));
                }
                counter = args.getInt(0);
                break;
            case 220: {
                // Sets a named game value and the pack flag, adds gold, runs the effects of two
                // items five times each, adds two item stacks, then shows the message in argument
                // 10.
                Player2 player = GameData.player;
                GameScreen stage = GameData.stage;
                GameData.setValue(args.getString(0), args.getInt(1));
                packBought = args.getBoolean(2);
                player.money += args.getInt(3);
                for (int i = 0; i < 5; i++) {
                    new SkillEffect(GameData.getItem((short) args.getInt(4))).runOps();
                    new SkillEffect(GameData.getItem((short) args.getInt(5))).runOps();
                }
                player.addItemCount((short) args.getInt(6), args.getInt(7));
                player.addItemCount((short) args.getInt(8), args.getInt(9));
                stage.messageBox.showText(args.getString(10).toCharArray());
                break;
            }
            case 221: {
                Player2 player = GameData.player;
                GameScreen stage = GameData.stage;
                player.money += args.getInt(0);
                stage.messageBox.showText(args.getString(1).toCharArray());
                // The event reaches the stage's menu dialog only when one is open; argument 3 is
                // read and dropped.
                if (GameData.stage.menu != null) {
                    ScriptPlayer dialog = GameData.stage.menu;
                    int eventId = args.getInt(2);
                    args.getInt(3);
                    dialog.onEvent(eventId, args.getSlot(4));
                }
                break;
            }
            case 222: {
                Player2 player = GameData.player;
                GameScreen stage = GameData.stage;
                // Counts this reward, adds experience before recalculating stats, adds gold, and
                // gives rewardCount items each picked through randomRange over rewardItems
                // indexes.
                counter++;
                int rewardCount = args.getInt(0);
                int gold = args.getInt(1);
                player.addExp(args.getInt(2));
                player.recalcStats();
                player.money += gold;
                for (int i = 0; i < rewardCount; i++) {
                    int pick = GameData.randomRange(0, rewardItems.length - 1);
                    player.addItemCount(rewardItems[pick], 1);
                }
                stage.messageBox.showText(args.getString(3).toCharArray());
                break;
            }
            case 223: {
                Player2 player = GameData.player;
                GameScreen stage = GameData.stage;
                StringBuffer buffer = new StringBuffer();
                // Experience and its text are added only when argument 0 is true. Argument 1
                // chooses whether argument 4 is an item id or an amount of gold, and the same text
                // is appended either way.
                if (args.getBoolean(0)) {
                    player.addExp(args.getInt(2));
                    player.recalcStats();
                    buffer.append(args.getString(3));
                }
                if (args.getBoolean(1)) {
                    buffer.append(args.getString(5));
                    player.addItemCount((short) args.getInt(4), 1);
                } else {
                    buffer.append(args.getString(5));
                    player.money += args.getInt(4);
                }
                player.slot = player.extra;
                GameData.player.setInvulnerable(args.getInt(6));
                stage.messageBox.showText(buffer.toString().toCharArray());
                break;
            }
            case 224:
                boughtFlagA = args.getBoolean(0);
                break;
            case 225:
                boughtFlagB = args.getBoolean(0);
                break;
            case 226: {
                Player2 player = GameData.player;
                GameScreen stage = GameData.stage;
                player.addItemCount((short) args.getInt(0), args.getInt(1));
                stage.messageBox.showText(args.getString(2).toCharArray());
                break;
            }
            case 228: {
                Player2 player = GameData.player;
                GameScreen stage = GameData.stage;
                // Sets the energy flag, resets cooldowns, rebuilds the stage layout and refills
                // mana to its maximum.
                SkillEffect.bypassEnergy = args.getBoolean(0);
                GameScreen.resetCooldowns();
                stage.rebuildLayout();
                stage.messageBox.showString(args.getString(1));
                player.mp = player.maxMp;
                break;
            }
            case 229:
                featureUnlocked = args.getBoolean(0);
                break;
            case 230:
                modeUnlocked = args.getBoolean(0);
                break;
            case 231: {
                Player2 player = GameData.player;
                GameScreen stage = GameData.stage;
                boughtFlagC = args.getBoolean(0);
                player.money += args.getInt(1);
                stage.messageBox.showText(args.getString(2).toCharArray());
                break;
            }
            case 232: {
                GameScreen stage = GameData.stage;
                eventFlag = args.getBoolean(0);
                stage.messageBox.showText(args.getString(1).toCharArray());
                break;
            }
            case 234:
                bonusUnlocked = args.getBoolean(0);
                break;
            case 235:
                extraUnlocked = args.getBoolean(0);
                break;
            case 240:
                // With one argument it returns text by id; otherwise it sets the named value from
                // the two arguments.
                if (argc == 1) {
                    return args.push(TextTable.getInstance().getText((short) args.getInt(0)));
                }
                GameData.setValue(args.getString(0), args.getInt(1));
                break;
            case 236:
                specialUnlocked = args.getBoolean(0);
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Counts one frame on the shared tickCount before painting the open layers.
     */
    public final void render(Graphics g2) {
        tickCount++;
        paint(g2);
    }
}
