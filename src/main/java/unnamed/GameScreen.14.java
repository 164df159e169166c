/*
 * Runs the in-game menu screen: loading, command lists for items, saving, and drawing each page.
 * loadResources sets up the text table, the command argument array, the minimap node and link
 * tables read from "/minimap", and the script player. loadImages fetches images and animation
 * actors from imageBank and gameData. paint2 picks the page from viewMode, and on page 6 the
 * sub-page from scrollPos2. buildStatement, findSelectedIndex and getSelectedItem share
 * selectedCommand, a position counted only over the player's items that are present. All of them
 * read the player through GameData.menuState, and loadResources must run before buildStatement
 * because it allocates commandArgs.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Widget implements Scene, Runnable {

	private Image backImage;
	private Actor itemList;
	private Actor battleCursor;
	private int cursorIndex;
	private char[] titleText2;
	private int[] colorMap;
	public Actor cursorSprite;
	private boolean fading;
	private int rowHeight = 15;
	private boolean paused;
	public int screenState = 0;
	private boolean battleInited;
	public long startTime;
	public int[] lineOffsets;
	private int bannerX = 3;
	private int bannerOffset = 0;
	private int pathIndex;
	private BitmapFont fontRenderer;
	public boolean blocked;
	private int stepY;
	private int screenHeight = 198;
	private int tailSlot = -1;
	private boolean busy6;
	private ItemManager dataStore;
	private ImageCache imageBank;
	private TextTable textBundle;
	public boolean hasMenuOpen;
	private ShopScreen dialogBox;
	public DialogScreen messageBox;
	public boolean clearingText;
	private Engine gameData;
	private Actor bottomPanel;
	private boolean isActive;
	private boolean running;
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
	private int mapWidth;
	private int mapHeight2;
	private char[] playerName;
	private Actor battleTimer;
	private short[] bottomSlots;
	private char[] commandChars2;
	private char[] descText;
	private Actor animator;
	private char[] labelC;
	private char[] helpText2;
	private char[] greetingText;
	private char[] cityText;
	private char[] finishText;
	private char[] confirmText2;
	private char[] introText;
	private char[] introText4;
	private char[] confirmText3;
	private char[] introText3;
	public ScriptPlayer battleScene;
	private Image footerImage2;
	private Image statusIcon;
	private Image backdropImage;
	private Image arrowImage2;
	private Image digitImage;
	/**
	 * Height of one glyph in digitImage, whose sheet is split into nine equal rows.
	 */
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
	/**
	 * Width of one column of digitSheet, split into one column per entry of Player2.skillNames.
	 */
	private int bannerCharWidth;
	private Image footerImage;
	public boolean redraw;
	/**
	 * Selects the page paint2 draws; 0 is the status page, 1 to 5 are the other pages and 6 has
	 * sub-pages.
	 */
	public int viewMode;
	private int[] listValues;
	private char[] hintText2;
	private char[] footerText;
	private char[] labelOff;
	private char[] labelLow;
	private char[] labelMid;
	private char[] labelHigh;
	private char[] labelMax;
	/**
	 * Kind codes 0 to 4 for the rows of settings sub-page 0; each code picks one of labelOff to
	 * labelMax.
	 */
	private int[] choices;
	private int choiceIndex;
	/**
	 * Sub-page of page 6; also the switch key inside paint2.
	 */
	public int scrollPos2;
	/**
	 * Slot number the save is written under, also passed to paintDialog.
	 */
	public int animFrame;
	private boolean animating4;
	private char[] creditsText;
	/**
	 * Counts 0 to 3 in turn while animating, so the tail of creditsText grows by one character
	 * each frame.
	 */
	private int creditsLine;
	private char[] creditsBody;
	/**
	 * Scroll offset of the wrapped creditsBody text on sub-page 4.
	 */
	private int scrollY2;
	/**
	 * Last height returned by drawWrapped, used to size the scroll bar.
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
	private char[] selectedTitle;
	private char[] listTitle;
	private char[] hintText;
	private char[] effectsTitle;
	private char[] levelLabel;
	private char[] rankLabel;
	private Actor leftPanel;
	private Actor rightPanel;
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
	/**
	 * Set once buildStatement has built a command list for an item of any type except 8.
	 */
	public boolean busy2;
	/**
	 * Number of filled entries in commandArgs and of labels in commandChars.
	 */
	private int commandCount;
	/**
	 * Position among present items, not a raw index into bottomSlots.
	 */
	private int selectedCommand;
	private char[] commandText;
	private char[] commandChars;
	/**
	 * Action code for each command, in the same order as the labels; allocated with room for six
	 * in loadResources.
	 */
	private int[] commandArgs;
	private int commandHeight;
	private int commandWidth;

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
		Player2 player = GameData.menuState;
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
		Player2 player = GameData.menuState;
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
			if ((skill = GameData.menuState.getItem(ids[i])) != null) {
				skill.energy = 500;
			}
		}
	}

	/**
	 * Record layout: short level, int money, UTF player name, then whatever saveState writes,
	 * stored under slot animFrame.
	 */
	private void saveGame() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Any exception, including a failed write or an interrupted sleep, is swallowed. The
		// settings save and state reset below therefore run whether or not the record was stored.
		try {
			out.writeShort(GameData.menuState.level);
			out.writeInt(GameData.menuState.money);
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
		GameScreen self = this;
		// The skill row is drawn on every page before the page-specific content.
		drawSkillRow(g1, self.listValues, self.viewMode);
		switch (viewMode) {
		case 0: {
			Graphics g2 = g;
			GameScreen screen = this;
			g2.setColor(3619652);
			g2.drawRect(8, 40, 86, 85);
			g2.setColor(0);
			g2.fillRect(9, 41, 84, 83);
			// The bottomPanel actor is drawn offset by -50, -124 inside the black box framed just
			// above.
			screen.bottomPanel.draw(g2, -50, -124);
			g2.drawImage(screen.doorImage, 8, 39, 0);
			g2.drawImage(screen.chestImage, 6, 125 - screen.chestImage.getHeight() + 5, 0);
			g2.setColor(16644063);
			screen.fontRenderer.drawText(g2, screen.statLabel1, 127, 40);
			screen.fontRenderer.drawText(g2, screen.statLabel2, 127, 65);
			screen.fontRenderer.drawText(g2, screen.statLabel3, 127, 92);
			screen.fontRenderer.drawText(g2, screen.buttonLabelA, 7, 156);
			screen.fontRenderer.drawText(g2, screen.buttonLabelB, 67, 156);
			screen.fontRenderer.drawText(g2, screen.bagPrefix, 7, 178);
			screen.fontRenderer.drawText(g2, screen.buttonLabelD, 67, 178);
			Player2 player = GameData.menuState;
			g2.setColor(3728388);
			screen.fontRenderer.drawNumber(g2, player.accuracy, 42, 156);
			screen.fontRenderer.drawNumber(g2, player.defense, 102, 156);
			screen.fontRenderer.drawNumber(g2, player.intelligence, 42, 178);
			g2.setColor(14428435);
			screen.fontRenderer.drawNumber(g2, player.evasion, 102, 178);
			screen.drawFramedBox(g2, 3, 148, 120, 50);
			g2.setColor(3880522);
			g2.fillRect(129, 107, 144, 4);
			g2.setColor(51150);
			// The filled width scales exp to 144 pixels. Example: exp 30 of 120 gives 36 pixels.
			g2.fillRect(129, 107, player.exp * 144 / player.expToNext, 4);
			g2.setColor(16776953);
			screen.fontRenderer.drawText(g2, screen.nameLabel, 7, 132);
			g2.setColor(16512990);
			screen.fontRenderer.drawText(g2, screen.infoText2, 52, 132);
			int height = screen.itemIcon.getHeight();
			int y = 117;
			SkillEffect[] skills = player.equipped;
			// Draws the four equipped slots stacked downward with a 2-pixel gap. An empty slot
			// shows only its frame and icon, without a name.
			for (int j = 0; j < 4; j++) {
				g2.drawImage(screen.itemIcon, 129, y, 0);
				g2.setColor(3751492);
				int x = 129 + screen.itemIcon.getWidth() + 2;
				g2.drawRect(x, y, 144, height);
				SkillEffect skill;
				if ((skill = skills[j]) != null) {
					skill.template.drawIcon(g2, 132, y + 4);
					g2.setColor(16644063);
					screen.fontRenderer.drawText(g2, skill.template.title, x + 3, y + 6);
				}
				y += height + 2;
			}
			screen.drawPortraitSlots(g2, 8, 202);
			screen.drawGaugeBar(g2, 127, 54, screen.axeImage, player.hp, player.maxHp, 1100, true);
			screen.drawGaugeBar(g2, 127, 80, screen.toolImage, player.mp, player.maxMp, 1200, true);
			screen.drawFooter(g2);
			screen.drawFooter(g2, false, true);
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
			GameScreen screen = this;
			switch (scrollPos2) {
			case 0: {
				Graphics g3 = g2;
				GameScreen inner = screen;
				int y = 40;
				int height = inner.keyIcon.getHeight();
				int width = inner.keyIcon.getWidth();
				int x = 223 - width;
				int length = inner.choices.length;
				// Each choice row is 37 pixels below the previous one, starting at y 40.
				for (int j = 0; j < length; j++) {
					g3.setColor(3817025);
					g3.drawRect(100, y, 120, 28);
					int iy = y + 28 - height + 2;
					g3.drawImage(inner.keyIcon, 98, iy, 0);
					ImageUtil.drawImageRegion(g3, inner.keyIcon, 0, 0, width,
							height, 2, x, iy, 0);
					// The highlight and cursor show only on the chosen row, and only while redraw
					// is set.
					if (j == inner.choiceIndex && inner.redraw) {
						g3.setColor(16777215);
						g3.drawRect(105, y + 5, 110, 18);
						g3.drawImage(inner.cursorImage, 208, y + 16, 0);
					}
					g3.setColor(15919813);
					int kind = inner.choices[j];
					GameScreen inner2 = inner;
					char[] label;
					switch (kind) {
					case 0:
						label = inner2.labelOff;
						break;
					case 1:
						label = inner2.labelLow;
						break;
					case 2:
						label = inner2.labelMid;
						break;
					case 3:
						label = inner2.labelHigh;
						break;
					case 4:
						label = inner2.labelMax;
						break;
					default:
						label = null;
						// Kind codes outside 0 to 4 leave the label null.
						break;
					}
					char[] text = label;
					int textWidth = inner.fontRenderer.measureWidth(text);
					// Subtraction binds tighter than the shift, so this centres the text on a
					// 320-pixel width. Example: text 60 pixels wide starts at 130.
					inner.fontRenderer.drawText(g3, text, 320 - textWidth >> 1,
							y + 9);
					y += 37;
				}
				inner.drawFooter(g3, true, true);
				break;
			}
			case 1:
			case 2: {
				Graphics g3 = g2;
				GameScreen inner = screen;
				screen.messageBox.paintDialog(g3, inner.animFrame,
						inner.cursorImage, inner.redraw);
				if (inner.animating4) {
					DialogScreen.drawFrame(g3, 110, 120, 100, 22);
					g3.setColor(4208452);
					// Draws creditsText minus its last three characters plus creditsLine of them,
					// so the tail appears one character per frame and repeats every four frames.
					inner.fontRenderer.drawCentered(g3, inner.creditsText, 0,
							inner.creditsText.length - 3 + inner.creditsLine,
							160, 124);
					inner.creditsLine++;
					if (inner.creditsLine >= 4) {
						inner.creditsLine = 0;
					}
				}
				inner.drawFooter(g3, true, true);
				break;
			}
			case 3:
				screen.messageBox.paintLevelBars(g2, 16777215);
				screen.drawFooter(g2, false, true);
				break;
			case 4: {
				Graphics g3 = g2;
				GameScreen inner = screen;
				// The clip keeps the scrolled text inside a 280 by 160 window. The full 320 by 240
				// clip is restored before the scroll bar and footer are drawn.
				g3.setClip(20, 50, 280, 160);
				g3.setColor(16777215);
				inner.scrollHeight = inner.fontRenderer.drawWrapped(g3,
						inner.creditsBody, 20, 50 - inner.scrollY2, 280);
				g3.setClip(0, 0, 320, 240);
				// The scroll range is the measured text height minus 28, taken from the height
				// drawWrapped just returned.
				drawScrollBar(g3, 310, 50, 160, inner.scrollY2,
						inner.scrollHeight - 28);
				inner.drawFooter(g3, false, true);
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
