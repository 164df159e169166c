/*
 * Draws the menu screens: a two-column skill tree with a learning animation, a status panel with
 * gauges and equipped skills, an option list, a dialog page, a scrolling text page, a tab strip
 * and footer captions. All methods paint on a 320x240 Graphics at fixed pixel positions. Their
 * state lives in fields and in GameData.menuState, which the paint code reads and, when a learning
 * effect ends, changes. drawByStage picks a page from stepY, and most pages end by drawing the
 * footer captions.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Widget implements Scene, Runnable {
	private Image frameImage;
	/**
	 * Player data is not held here; every panel reads GameData.menuState directly.
	 */
	private Actor itemList;
	private Actor battleCursor;
	private Image glyphSet;
	public Controller input;
	// skill ids shown in the left column and in the right column of the skill tree
	private int[] colorMap;
	/**
	 * Must be set together with colorMap, because the right-column loop reads colorMap.length and
	 * colorMap[j2].
	 */
	private int[] extraPages;
	private char[] hintText4;
	private char[] textBuffer;
	private char[] hintText3;
	private char[] labelText;
	/**
	 * True while the learning effect plays on the selected slot; it hides the highlight until
	 * drawSlots clears it.
	 */
	private boolean isLoaded;
	private Actor fallbackSprite;
	private int rowHeight = 15;
	private boolean running;
	public long startTime;
	public int[] lineOffsets;
	public short levelIndex;
	// bitmap font helper reused for all text drawing.
	private BitmapFont fontRenderer;
	public boolean enabled;
	private int counter;
	private boolean dirty;
	private boolean redraw;
	private Task counters;
	private TextTable textBundle;
	private boolean autoPlay;
	private boolean closing;
	public DialogScreen messageBox;
	private boolean battleInited;
	private char[] messageBody;
	private String caption;
	private Actor bottomPanel;
	public ImageCache imageBank;
	private boolean busy;
	private Image arrowImage;
	private int lastKey;
	/**
	 * Chooses which case of drawByStage paints.
	 */
	private int paintPhase;
	private Image footerImage2;
	private Image iconAi;
	private Image backdropImage;
	private Image arrowImage2;
	private Image digitImage;
	private int digitHeight;
	private Image iconAp;
	private int iconApHeight;
	private Image iconF;
	private Image iconN;
	private Image cursorImage;
	private Image iconAk;
	private Image doorImage;
	private Image chestImage;
	private Image iconAj;
	public Image slotImage;
	private Image barLeft;
	private Image barRight;
	private Image barFill;
	private Image axeImage;
	private Image iconBb;
	private Image highlightImage;
	private Image digitSheet;
	private Image checkImage;
	/**
	 * Width of one cell in digitSheet; a skill id times this width gives the x offset of that
	 * skill's icon.
	 */
	private int bannerCharWidth;
	public boolean redraw2;
	public int viewMode;
	/**
	 * Tab values for drawSkillRow; the tab whose value equals viewMode is drawn as the selected
	 * one.
	 */
	private int[] listValues;
	private char[] hintText2;
	private char[] footerText;
	private char[] labelOff;
	private char[] labelLow;
	private char[] labelMid;
	private char[] labelHigh;
	private char[] labelMax;
	/**
	 * Option codes 0 to 4, shown as labelOff through labelMax; choiceIndex marks the highlighted
	 * row.
	 */
	private int[] choices;
	private int choiceIndex;
	public int stepY;
	public int animFrame;
	private boolean animating3;
	private char[] creditsText;
	/**
	 * Cycles 0 to 3 and sets how many trailing characters of creditsText are hidden on each paint.
	 */
	private int creditsLine;
	private char[] creditsBody;
	/**
	 * Scroll offset of creditsBody; scrollHeight is the text height that the last drawText call
	 * returned.
	 */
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
	private Image defaultIcon;
	/**
	 * Selected slot across both columns: values below colorMap.length are left rows, the rest
	 * continue as right rows.
	 */
	private int itemIndex;
	private boolean animating2;
	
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

				g.drawImage(iconAj, 120, yLearned + upperY + 73, 0);
				ImageUtil.drawClipped(g, digitSheet, 123, yLearned + upperY + 73 + 3, sid * bannerCharWidth, 0, bannerCharWidth, glyphH);

				if (!GameData.menuState.isSkillUnlocked(sid)) {
					g.drawImage(defaultIcon, 123, yLearned + upperY + 73 + 3, 0);
				}

				// link to the entry above when it is this skill's requirement
				if (j > 0 && GameData.menuState.getSkillReqId(sid) == colorMap[j - 1]) {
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

				g.drawImage(iconAj, 153, yExtra + 73, 0);
				ImageUtil.drawClipped(g, digitSheet, 156, yExtra + 73 + 3, sid2 * bannerCharWidth, 0, bannerCharWidth, glyphH);

				if (!GameData.menuState.isSkillUnlocked(sid2)) {
					g.drawImage(defaultIcon, 156, yExtra + 73 + 3, 0);
				}

				// link to the entry above in the same column
				if (j2 > 0 && GameData.menuState.getSkillReqId(sid2) == extraPages[j2 - 1]) {
					ImageUtil.drawClipped(g, checkImage, 156, yExtra + 73 + 3, 0, 7, 7, 7);
				}

				// link to the left-column entry in the same row
				if (j2 < colorMap.length && GameData.menuState.getSkillReqId(sid2) == colorMap[j2]) {
					ImageUtil.drawClipped(g, checkImage, 146, yExtra + 73 + 8, 0, 0, 7, 7);
				}
				yExtra += 30;
			}
		}
		
		// While animating2 is set, only the two hint texts are drawn: the second starts below the
		// first, using the height drawText returns.
		if (animating2) {
			g.setColor(0xFF8040);
			int yLabel2 = fontRenderer.drawText(g, hintText3, 215, 60, 90);
			fontRenderer.drawText(g, labelText, 215, yLabel2 + 60, 90);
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
			fallbackSprite.x = iconX;
			fallbackSprite.y = iconY;
			fallbackSprite.draw(g, 0, 0);
			fallbackSprite.update();
			if (fallbackSprite.isComplete()) {
				fallbackSprite.reset();
				isLoaded = false;
				GameData.menuState.skillLevels[currentSkillId()]++;
				refreshItemText();
				StringBuffer sb2 = new StringBuffer("Tập được kỹ năng:").append(Player2.skillNames[currentSkillId()]);
				messageBox.showText(sb2.toString().toCharArray());
				GameData.menuState.turnCount--;
			}
		}
		
		g.setColor(0xFF8040);
		// With no item text, the description and hint are not drawn.
		if (textBuffer == null) return;

		fontRenderer.drawText(g, textBuffer, 215, 60, 90);
		g.setColor(0xFFFFFF);

		BitmapFont.getRowHeight();
		fontRenderer.drawText(g, hintText4, 215, 88, 90);
	}
	
	/**
	 * Builds the name label and a level line from text entry 35 of textBundle, a colon and the
	 * level number.
	 */
	private final void updateInfoText() {
		Player2 p = GameData.menuState;

		nameLabel = p.playerName.toCharArray();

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
		
		Player2 p = GameData.menuState;

		g.setColor(0x38E404);
		fontRenderer.drawText(g, p.accuracy, xVal-27, 156);
		fontRenderer.drawText(g, p.defense, xVal-27 + 60, 156);
		fontRenderer.drawText(g, p.attack, xVal-27, 178);
		g.setColor(0xDC2913);
		fontRenderer.drawText(g, p.evasion, xVal-27 + 60, 178);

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
		int szIcon = iconAj.getHeight();
		int yIcon  = 117;
		SkillEffect[] eq = p.equipped;

		// Exactly four rows are read, so p.equipped needs at least four entries; an empty entry
		// leaves only the frame and outline.
		for (int j = 0; j < 4; j++) {
			g.drawImage(iconAj, 129, yIcon, 0);
			g.setColor(0x393E44);
			int rw = 129 + iconAj.getWidth() + 2, rh = szIcon;
			g.drawRect(rw, yIcon, 144, rh);
			SkillEffect sk;
			if ((sk = eq[j]) != null) {
				sk.template.draw(g, 132, yIcon + 4);
				g.setColor(0xFDF7DF);
				fontRenderer.drawText(g, sk.template.label, rw + 3, yIcon + 6);
			}
			yIcon += szIcon + 2;
		}
		
		drawPortraitSlots(g, 8, 202);

		// HP and MP use different base values (1100 and 1200), so their bar lengths scale
		// differently for the same maximum.
		drawGaugeBar(g, 127, 54, axeImage, p.hp, p.maxHp, 1100, true);
		drawGaugeBar(g, 127, 80, iconBb, p.mp, p.maxMp, 1200, true);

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
		Player2 p = GameData.menuState;
		if (p.autoHealHp != null) {
			p.autoHealHp.icon.draw(g, x + 2, y + 2);
			drawNumberRight(g, p.autoHealHp.count, arrowImage, 5, x + slotImage.getWidth() - 12, y + slotImage.getHeight() - 8);
		}
		int rightPotionX = 0;
		if (p.autoHealMp != null) {
			p.autoHealMp.icon.draw(g, rightX + 2, y + 2);
			drawNumberRight(g, p.autoHealMp.count, arrowImage, 5, rightX + slotImage.getWidth() - 12, y + slotImage.getHeight() - 8);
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
	 * Draws a rectangle outline with iconAk at its bottom-left corner and a mirrored copy at its
	 * bottom-right. The corners sit 2 px outside the box so they overlap its border.
	 */
	private final void drawFramedBox(Graphics g, int x, int y, int w, int h) {
		// using iconAk as corner marker frame.
		int iconH2 = iconAk.getHeight();
		int iconW2 = iconAk.getWidth();
		int farX = x + w + 3 - iconW2;
		
		g.setColor(0x3A3E41);
		g.drawRect(x, y, w, h);
		int cornerY = y + h - iconH2 + 2;
		g.drawImage(iconAk, x - 2, cornerY, 0);
		ImageUtil.drawImageRegion(g, iconAk, 0, 0, iconW2, iconH2, 2, farX, cornerY, 0);
	}
	
	/**
	 * Case 0 draws the option list, cases 1 and 2 the dialog, case 3 the level bars and case 4 the
	 * scrolling text. Cases 0, 1, 2 and 4 draw the same content as drawChoiceList, drawAnimPanel
	 * and drawScrollText; any other stepY draws nothing.
	 */
	private final void drawByStage(Graphics g) {
		GameScreen self;
		int n;

		switch (stepY) {
			case 0:
				self = this;
				int sy = 40;
				int sh = self.iconAk.getHeight();
				int sw = self.iconAk.getWidth();
				int ex = 223 - sw;
				n = self.choices.length;

				for (int i2 = 0; i2 < n; i2++) {
					g.setColor(0x3A3E41);
					g.drawRect(100, sy, 120, 28);
					int yb = sy + 28 - sh + 2;
					g.drawImage(self.iconAk, 98, yb, 0);
					ImageUtil.drawImageRegion(g, self.iconAk, 0, 0, sw, sh, 2, ex, yb, 0);
					if (i2 == self.choiceIndex && self.redraw2) {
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
				self.messageBox.paintDialog(g, self.animFrame, self.cursorImage, self.redraw2);
				if (self.animating3) {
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
				self.scrollHeight = self.fontRenderer.drawText(g, self.creditsBody, 20, 50 - self.scrollY2, 280);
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
		scrollHeight = fontRenderer.drawText(g, creditsBody, 20, 50 - scrollY2, 280);
		g.setClip(0, 0, 320, 240);
		drawScrollBar(g, 310, 50, 160, scrollY2, scrollHeight - 28);
		drawFooter(g, false, true);
	}

	private final void drawAnimPanel(Graphics g) {
		messageBox.paintDialog(g, animFrame, cursorImage, redraw2);
		if (animating3) {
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
	 * inner white frame and cursor, but only while redraw2 is true.
	 */
	private final void drawChoiceList(Graphics g) {
		int sy = 40;
		int sh = iconAk.getHeight();
		int sw = iconAk.getWidth();
		int ex = 223 - sw;
		int n = choices.length;

		for (int i2 = 0; i2 < n; i2++) {
			g.setColor(0x3A3E41);
			g.drawRect(100, sy, 120, 28);
			int yb = sy + 28 - sh + 2;
			g.drawImage(iconAk, 98, yb, 0);
			ImageUtil.drawImageRegion(g, iconAk, 0, 0, sw, sh, 2, ex, yb, 0);
			if (i2 == choiceIndex && redraw2) {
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
	 * iconN and iconAp glyphs; the others use iconF and digitImage glyphs. A yellow line is then
	 * drawn at y 34 on both sides of the selected tab, leaving a gap under it.
	 */
	private final void drawSkillRow(Graphics g, int[] displayValues, int currentPage) {
		ImageUtil.fillBackground(g, 0x000000);

		g.drawImage(backdropImage, 0, 0, 0);
		g.drawImage(iconAi, 25, 20, 0);
		g.drawImage(iconAi, 25, 20 + iconAi.getHeight(), 0);
		g.drawImage(arrowImage2, 0, 240 - arrowImage2.getHeight(), 0);

		int curX = 1;
		// The glyph row starts at the first tab's value and moves down one row per tab. Values
		// {2,3,4} therefore read rows 2, 3 and 4, which matches only when values rise by one.
		int charY = displayValues[0] * digitHeight;
		int highY = displayValues[0] *  iconApHeight;
		int highW = iconAp.getWidth();
		int normalW   = iconF.getWidth();
		int textY = 12;
		int lineY = 34;
		int focusedX = 0;
		int cnt   = displayValues.length;

		for (int i = 0; i < cnt; i++) {
			curX += 2;
			if (displayValues[i] == currentPage) {
				// selected tab
				g.drawImage(iconN, curX, textY, 0);
				focusedX = curX;
				ImageUtil.drawClipped(g, iconAp, curX + 9, textY + 7, 0, highY, highW, iconApHeight);
				// The cursor beside the selected tab shows only while redraw2 is false, the
				// opposite of the option list.
				if (!redraw2) {
					g.drawImage(cursorImage, curX + 32, textY + 15, 0);
				}
				curX += iconN.getWidth();
			} else {
				// other tabs
				g.drawImage(iconF, curX, textY + 3, 0);
				ImageUtil.drawClipped(g, digitImage, curX + 10, textY + 5, 0, charY, highW, digitHeight);
				curX += normalW;
			}
			charY += digitHeight;
			highY += iconApHeight;
		}
		g.setColor(0xF1DD7C);
		// If no tab matched, focusedX stays 0, so the left line is empty and the gap falls over
		// the strip's first iconN width.
		g.drawLine(0, lineY, focusedX, lineY);
		g.drawLine(focusedX + iconN.getWidth(), lineY, 320, lineY);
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

}
