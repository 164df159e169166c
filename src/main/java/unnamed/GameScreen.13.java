/*
 * Draws the top status bar (three slot frames, HP and MP gauges with fill and drain animations,
 * money, level and experience) and runs a pop-up command box for the selected item. colorParts
 * holds the three slot kinds, 0 for empty or 1 to 3 for a frame set. requestSlotSwap only raises
 * flags; the next drawScreen call rotates the slots and equips the matching item through
 * applySlotEffect and setWeather. The command box shows one command per space-separated word:
 * setTarget moves selectedCommand, and confirmSelection acts on commandArgs to equip, use or
 * upgrade. Player state comes from the shared GameData.menuState, and initImages must run before any
 * drawing because it creates colorParts and every image.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Widget implements Scene, Runnable {
	/**
	 * Raised by requestSlotSwap; drawScreen draws the swap icon for one frame, then rotates the
	 * slots and clears it.
	 */
	private boolean flagE;
	/**
	 * True while tabSprite plays the swap animation started by a rotation; cleared once the sprite
	 * reports finished.
	 */
	private boolean fadeIn;
	private Actor tabSprite;
	private int animFrame4;
	private Actor statSprite;
	private Actor mainPanel;
	private Actor fallbackSprite;
	// textures
	private Image dividerImage;
	private Image barFill;
	private Image slotImage2;
	private Image cornerImage;
	private Image arrowImage;
	public Image bottomImage;
	private Image backImage;
	private Image iconImage;
	private Image backdropImage;
	private Image heartImage;
	private Image frameTop;
	private Image gaugeImage;
	private Image slotIconsBack[];
	private Image iconD;
	private Image iconC;
	private Image iconB;
	private Image iconA;
	private Image[] typeFrames;
	private Image[] frameImages;
	private Image[] rankFrames;
	private Image axeImage;
	private Image toolImage;
	private Image coinImage;
	private int coinDigitWidth;

	public int introStep;
	/**
	 * HP fill animation: while busy is set, drawScreen draws the gauge at scrollFromX and adds
	 * scrollStepX each frame until it reaches maxHp.
	 */
	private int scrollFromX;
	private int scrollStepX;
	private boolean fadeOut;
	/**
	 * MP counterpart of scrollFromX, active while fadeOut is set.
	 */
	private int scrollFromY;
	private int scrollStepY;
	private SkillEffect selectedItem2;
	public char[] confirmText;
	private char[] hintText3;

	private boolean flagCg;
	private BitmapFont fontRenderer;
	public boolean autoPlay2, autoPlay;
	public Controller input;
	private boolean running;
	private Engine gameData;
	public int viewMode;
	private int anchor;
	private int cursorSlot;
	private Actor itemList;
	public Actor cursorSprite;
	private Actor battleCursor;
	private TextTable textBundle;
	private ScriptPlayer dialogBox;
	private ImageCache imageBank;
	private boolean blockInput;
	private boolean confirming;
	public long startTime;
	private char[] titleText;
	private char[] titleText2;
	public boolean exitRequested2;
	public boolean ready;
	private boolean flagHp;
	public DialogScreen messageBox;
	private boolean busy4;
	private int tab;
	private int activeCount = 15;
	private boolean dirty;
	private int pageIndex;
	public int pathIndex;
	private boolean flashFlag;
	private short[] armorIds;
	private short[] bottomSlots;
	private SkillEffect[] items;
	private int itemOffset;
	private int lastKey;
	private boolean inBottomRow;
	private boolean busy5;
	public boolean clearingText;
	private boolean busy;

	public Overlay audio;
	private int bannerX = 3;
	private int bannerOffset = 0;
	private int frameCounter;
	private int cursorX;
	private int cursorY;
	public boolean exitRequested;
	public boolean bannerVisible;
	private Actor infoSprite;
	private int halfWidth;
	private int halfHeight;
	/**
	 * Three slot kinds for the drawn positions, indexes 0 to 2; stays null until initImages
	 * allocates it.
	 */
	public int[] colorParts = null;
	public boolean arrived;
	private boolean soundOn;
	private int delayTicks;
	private Actor battleTimer;
	private int selectedSlot2;
	public boolean busy2;
	private int commandCount;
	private int selectedCommand;
	private char[] commandChars;
	private int[] commandArgs;
	private int commandHeight;
	private int commandWidth;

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
		Player2 p = GameData.menuState;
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
				tabSprite.advance();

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
			mainPanel.update();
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
			infoSprite.update();
			scrollFromX += scrollStepX;
			if (scrollFromX >= p.maxHp) {
				p.hp = p.maxHp;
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
				p.lastHp = p.hp;
				p.inCombat = false;
			} else {
				// lastHp trails hp by 50 per frame and is clamped at hp. For example, with lastHp
				// 300 and hp 180 it goes 250, then 200, then 180. If hp rose above lastHp, the
				// clamp catches up in one frame.
				if (p.lastHp != p.hp) {
					int hp = p.hp;
					int scrollHp = p.maxHp;
					int maxHp = 1100;
					drawGaugeBar(g, 58, 5, axeImage, hp, scrollHp, maxHp, true);
					drawProgressBar(g, 58, 5, p.hp, p.maxHp, maxHp, p.lastHp);
					p.lastHp -= 50;
					if (p.lastHp < p.hp) {
						p.lastHp = p.hp;
					}
				} else {
					drawGaugeBar(g, 58, 5, axeImage, p.hp, p.maxHp, 1100, true);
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
			infoSprite.update();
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
			statSprite.update();

			eb.template.drawIcon(g, 285, 186);
			if (flagCg) {
				if (fallbackSprite.isDone()) {
					running = false;
				}
				fallbackSprite.posX = 270;
				fallbackSprite.posY = 20;
				fallbackSprite.draw(g, 0x00cd, 0x0102);
				fallbackSprite.update();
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
			fallbackSprite.update();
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

		if ((eb = GameData.menuState.equipped[2]) == null) {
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
		Player2 player = GameData.menuState;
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
		Player2 p = GameData.menuState;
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
				if (selectedItem2.template.level > GameData.menuState.level) {
					StringBuffer sb1 = new StringBuffer();
					sb1.append(selectedItem2.template.title).append("Cần cấp ")
							.append(selectedItem2.template.level).append("Đẳng cấp hiện tại ")
							.append(GameData.menuState.level).append(", có mua thăng cấp không?");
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
			GameData.stage.refresh();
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

}
