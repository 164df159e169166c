/*
 * Draws a skill and quest screen and a guided tutorial for learning skills. paintSkills has two
 * modes. In detail mode it shows activeStop's text and decodes its packed goal words into a list,
 * with an optional item popup. Otherwise it shows two scrollable lists that loadSkillLists fills
 * from TaskManager, with cursor state choosing the highlighted row or header. drawLearnPopup plays
 * a one-shot animation and then applies a learned skill level. paintTutorial draws the skill
 * layout and, once exitRequested is set, steps through overlay pages driven by learnStep,
 * pageIndex and tickCount.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The paint methods share cursor state here. inColumn and bottomListActive say which list owns the
 * cursor, and columnIndex picks a header when neither does. Every highlight and cursor image is
 * drawn only while redraw is true.
 */
public final class ArenaState extends BaseScreen implements KeyHandler, Runnable {
  public int                   learnStep;
  private boolean              isLoaded;
  private Image                bootsImage;
  private Image                hammerImage;
  private Image                cornerImage;
  private AnimatedSprite       fallbackSprite;
  private Image                cursorImage;
  public boolean               redraw;
  private int                  rowHeight = 15;
  private char[]               footerText;
  private char[]               bagPrefix;
  private char[]               buttonLabelB;
  private char[]               helpText;
  /**
   * Recomputed on every detail paint. It is true when any goal word has kind 2, and it decides
   * between the caption line and the plain footer.
   */
  private boolean              hasCheckpoint;
  private char[]               selectedTitle;
  private char[]               listTitle;
  private char[]               effectsTitle;
  private char[]               levelLabel;
  private char[]               rankLabel;
  /**
   * effectName and bodyText are overwritten by each kind-2 goal, so the popup describes the last
   * such goal in the list.
   */
  private char[]               effectName;
  private char[]               bodyText;
  private boolean              inColumn;
  private boolean              bottomListActive;
  private int                  columnIndex;
  private int                  bottomIndex;
  private int                  bottomScroll;
  /**
   * Index into columnItems of the highlighted upper row. drawScrollBar also takes it as the
   * current position.
   */
  private int                  currentStop;
  /**
   * Rows before this index are never drawn in the upper list.
   */
  private int                  firstIdx;
  private Quest[]              bagSlots;
  private Quest[]              columnItems;
  private boolean              detailMode;
  private boolean              popupOpen;
  private Quest                activeStop;
  private char[]               skillType;
  private char[]               levelText;
  private char[]               disabledText;
  private char[]               lockedText;
  private char[]               emptyText;
  public char[]                msg2;
  private AnimatedSprite       effectAnim;
  private Image                arrowLeft;
  private Image                arrowRight;
  private Image                arrowDown;
  private Image                arrowUp;
  private boolean              skipTimer8;
  public int                   tickCount;
  public char[]                nameText;
  private int                  mapX;
  private int                  mapY;
  private int                  scrollY;
  public InputState            input5;
  public int                   camX;
  private boolean              skipToLearn;
  private Image                backImage;
  private TextRenderer         fontRenderer;
  public boolean               save0;
  private int rowMode;
  public DialogBox             messageBox;
  public AnimatedSprite        mapLayer;
  private boolean              paused;
  private Image                boulderImage;
  private boolean              battleInited;
  private boolean              running;
  private boolean              fading;
  public boolean               exitRequested;
  private int                  pageIndex;

  private boolean              confirmOpen;
  public long                  startTime;

  private boolean               backdropOn;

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

			fontRenderer.drawText(g, skillType, 14, 62);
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
						ShopItem itemWeapon = Game.getItem(id);
						effectName = itemWeapon.title;
						// Category 1 shows bagPrefix followed by element 0 of computeStats(1).
						// Category 2 shows buttonLabelB followed by element 1. Every other
						// category shows the item's own description.
						if (itemWeapon.category == 1 || itemWeapon.category == 2) {
							StringBuffer sn = new StringBuffer();
							if (itemWeapon.category == 1) {
								sn.append(bagPrefix);

								sn.append(new Skill(itemWeapon).computeStats(1)[0]);
							} else {
								sn.append(buttonLabelB);
								sn.append(new Skill(itemWeapon).computeStats(1)[1]);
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
				y += TextRenderer.getRowHeight();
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
        int height = h2 + TextRenderer.getRowHeight() + 10  + 2;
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
				Quest task = columnItems[i];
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
				// everything. For example, showing, not unlocked and built ends as msg2.
				char[] s = levelText;
				if (!task.showing && !task.isUnlocked())
					s = lockedText;
				if (task.showing && !task.isUnlocked())
					s = disabledText;
				if (task.built)
					s = msg2;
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
					Quest m = bagSlots[i];
					if (redraw && bottomListActive && i == bottomIndex) {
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
						lv = msg2;

					fontRenderer.drawText(g, lv, 257 - fontRenderer.measureWidth(lv) - 22, y1 + 4 + 1);

					y1 += 22;
				}
				g.setClip(0, 0, 320, 240);
				drawScrollBar(g, 253, 160, 56, bottomIndex, bagSlots.length);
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

		fontRenderer.drawText(g, skillType, 14, 62);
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
					ShopItem itemWeapon = Game.getItem(id);
					effectName = itemWeapon.title;
					if (itemWeapon.category == 1 || itemWeapon.category == 2) {
						StringBuffer sn = new StringBuffer();
						if (itemWeapon.category == 1) {
							sn.append(bagPrefix);

							sn.append(new Skill(itemWeapon).computeStats(1)[0]);
						} else {
							sn.append(buttonLabelB);
							sn.append(new Skill(itemWeapon).computeStats(1)[1]);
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
			y += TextRenderer.getRowHeight();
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
		columnItems = TaskManager.getInstance().getActive();
		this.currentStop = 0;
		this.firstIdx = 0;
		for (int i = 0, n = columnItems.length; i < n; i++) {
			if (columnItems[i].showing) {
				firstIdx = i;
				currentStop = i;
				break;
			}
		}

		bagSlots = TaskManager.getInstance().getSortedMissions();
		bottomScroll = 0;
		bottomIndex = 0;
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
    fallbackSprite.update();
    if (fallbackSprite.isAnimationDone()) {
      fallbackSprite.stop();
      isLoaded = false;
      Game.menuState.skillLevels[currentSkillId()]++;
      this.refreshItemText();
      StringBuffer bu = new StringBuffer("Tập được kỹ năng:");
      bu.append(PlayerActor.skillNames[currentSkillId()]);
      messageBox.showText(bu.toString().toCharArray());
      Game.menuState.turnCount--;
    }
  } 
  
  private final void paintTutorial(Graphics g) {
		drawFramedBox(g, 10, 50, 184, 149); 
    // The same corner image is drawn at both top corners of the left box, each with a different
    // transform argument. The hammer is drawn plainly ending at x 102 and again transformed
    // starting at x 102.
    DrawUtil.drawImageRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 5, 5+4, 49, 0);
		DrawUtil.drawImageRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 3, 194-cornerImage.getWidth()+2, 49, 0);
		g.drawImage(hammerImage, 105-3-hammerImage.getWidth(), 40, 0);
		DrawUtil.drawImageRegion(g, hammerImage, 0, 0, hammerImage.getWidth(), hammerImage.getHeight(), 2, 105-3, 40, 0);

		drawFramedBox(g, 210, 50, 100, 150);
    g.setColor(0xFEF6E1);
    
    
		g.drawImage(this.arrowLeft, 47, 86, 0);

		g.drawImage(this.arrowRight, 73, 129, 0);

		g.drawImage(this.arrowDown, 21, 129, 0);

		g.drawImage(this.arrowUp, 47, 117, 0);
		// rowMode picks which arrow the effect marks: 0 is the arrowLeft position (47,86), 1 is
		// arrowDown (21,129) and 2 is arrowRight (73,129). Any other value leaves both coordinates
		// at 0.
		if (redraw) {
			int x1 = 0;
			int y1 = 0;
			switch (rowMode) {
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
			if (skipTimer8) {
				effectAnim.draw(g, -x1 - 17, -y1 - 14);
				effectAnim.update();

				if (effectAnim.isAnimationDone()) {
					effectAnim.stop();
				}
			}
		}
		g.setColor(0x393E44);    

		g.drawLine(110, 57, 110, 198);

		drawSlots(g);
		// The first footer flag is false only while redraw is on and skipTimer8 is off.
		if (redraw)
			if (skipTimer8) {
				drawFooter(g, true, true);

			} else

				drawFooter(g, false, true);
		else 
				drawFooter(g, true, true);

		// Anchor 33 is HCENTER plus BOTTOM in MIDP Graphics, so the points line is centred on x 60
		// and sits above y 198.
		TextRenderer.getInstance().drawAligned(g, new StringBuffer("Điểm Kỹ năng: ").append(Game.menuState.turnCount).toString(), 60, 198, 33);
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

				// Every 16 ticks rowMode cycles through 0, 1 and 2, and refreshTab runs for the
				// new row.
				if (this.tickCount > 0 && (this.tickCount & 15) == 0) {
					this.rowMode++;
					if (this.rowMode >= 3) this.rowMode = 0;
					this.refreshTab();
				}
				// After tick 50 the step advances. rowMode and pageIndex are reset, so the next
				// page replays its opening box. tickCount is not reset.
				if (tickCount > 50) {
					rowMode = 0;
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
}
