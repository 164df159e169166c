/*
 * Draws and updates two menu views on a 320x240 screen. The first is an item upgrade page showing
 * the player's equipment slots, material counts and a selected item's stats. The second is a
 * scrollable minimap of linked nodes loaded from a data resource. The update methods advance
 * per-tick counters and animations that the draw methods read back, so ticks and draws are
 * expected to alternate. Upgrade resolution waits for battleTimer's animation to finish, reads its
 * result, changes the selected item and the inventory of GameData.menuState, and then refreshes
 * the preview. loadMinimap must fill the node and link arrays and the map extents before
 * drawMinimap or the scroll code runs.
 */
package unnamed;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen object holding the shared state for both views; viewMode picks which per-tick update
 * updateMode performs.
 */
public final class GameScreen extends BaseScreen implements KeyHandler, Runnable {
	private Image backImage;
	private Animation itemList;
	public boolean autoPlay2;
	public Input input;
	public int camX;
	private char[] titleText2;
	private char[] confirmText;
	private char[] textBuffer;
	private char[] hintText3;
	public Animation cursorSprite;
	/**
	 * ARGB fill built by setBackdrop, one 160x120 tile that drawBackdrop stamps four times to
	 * cover the screen.
	 */
	private int[] backdropPixels;
	private boolean backdropOn;
	private int rowHeight = 15;
	public long startTime;
	private TextRenderer fontRenderer;
	public boolean blocked;
	private int targetX;
	private int screenWidth = 320;
	private int screenHeight = 198;
	private boolean busy6;
	private ImageBank imageBank;
	private TextLookup textBundle;
	public MessageBox messageBox;
	private boolean fadingOut;
	private boolean fadeReversing;
	private boolean dirty;
	private boolean ending;
	private Image cornerImage;
	private Image arrowImage;
	private short[] dialogIds;
	private char[][] dialogTexts;
	private short[] itemX;
	private short[] itemY;
	/**
	 * Despite its name, this holds the node box width read from the minimap stream and used by
	 * drawMinimap.
	 */
	private int mapIndex;
	/**
	 * Node box height read from the minimap stream, not the map's extent; the extent is
	 * mapHeight2.
	 */
	private int mapHeight;
	private short[] linkFrom;
	private short[] linkTo;
	private byte[] linkStyle;
	private char[] menuTitles;
	private char[] footerChars;
	private Image logoA;
	private Image logoB;
	/**
	 * Node id that drawMinimap marks with logoB, alongside the logoA marker for the current map.
	 */
	private int count;
	/**
	 * Scroll offsets in map pixels, kept within 0..mapWidth-300 and 0..mapHeight2-160 by the
	 * scroll code.
	 */
	private int scrollX;
	private int scrollY;
	/**
	 * Largest node coordinate plus 20, computed in loadMinimap and used as the scroll limits.
	 */
	private int mapWidth;
	private int mapHeight2;
	private Animation battleTimer;
	/**
	 * 0 picks the large slot of the current row; n picks slot n-1 of that row's small slots.
	 */
	private int lastKey;
	private int anchor;
	/**
	 * Slot of the already selected item, drawn with an outline when the hover highlight is not on
	 * it; paired with selectedInSecondRow.
	 */
	private int cursorSlot;
	private boolean blockInput;
	private boolean confirming;
	private SkillEffect selectedItem;
	private SkillEffect battleTarget;
	private short[] equipIds;
	private short[] bagIds;
	private short[] armorIds;
	private char[] commandChars2;
	private boolean inBottomRow;
	private char[] chanceText;
	private boolean canUpgrade;
	private char[] descText;
	private char[] hintChars;
	private Animation animator;
	private boolean animating;
	/**
	 * Counter cycling 0..7 while animating; the bonus colour only changes on even values, so each
	 * colour holds for two ticks.
	 */
	private int animFrame3;
	private char[] detailText2;
	private char[] headerText;
	private int messageColor;
	/**
	 * Inset of the pulsing red frames, cycling 0..3 and moving one step each time
	 * drawUpgradeScreen runs in confirm steps 3 or 4.
	 */
	private int borderInset;
	private boolean dialogActive;
	private int dialogStep;
	private Image backdropImage;
	private Image cursorImage;
	private Image itemIcon;
	public Image slotImage;
	private Image cellImage;
	private Image amuletImage;
	private Image helmImage;
	private Image highlightImage;
	private Image emptyIcon;
	private Image emptyIconAlt;
	private Image equippedMarkImage;
	/**
	 * When set, the hovered slot gets the highlight and cursor image; when clear, only selection
	 * outlines are drawn.
	 */
	public boolean redraw;
	public int viewMode;
	private char[] footerText;
	private char[] buttonLabelA;
	private char[] buttonLabelD;
	private char[] bagPrefix;
	private char[] buttonLabelB;
	private Image defaultIcon;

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
		Player2 player = GameData.menuState;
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

				Player2 player = GameData.menuState;
				if (!this.battleTimer.isDone()) {
					this.battleTimer.stepPhase();
				} else {
					// Result 1 applies one upgrade level. Result 2 consumes one material without
					// changing the item. Any other result just restarts the timer.
					if (this.battleTimer.state == 1) {
						this.battleTimer.state = 0;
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
					} else if (this.battleTimer.state == 2) {
						char[] failText = "R\u1ea5t ti\u1ebfc&C\u01b0\u1eddng h\u00f3a th\u1ea5t b\u1ea1i".toCharArray();
						this.messageBox.showText(failText);
						// On this path the material goes through removeOne, and battleTarget stays
						// set, unlike on the success path.
						player.removeOne(this.battleTarget.getTemplateId());
						this.selectSkill(this.cursorSlot);
						this.refreshUpgradePreview();
						this.battleTimer.state = 0;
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

		Player2 player = GameData.menuState;
		if (!this.battleTimer.isDone()) {
			this.battleTimer.stepPhase();
		} else {
			if (this.battleTimer.state == 1) {
				this.battleTimer.state = 0;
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
			} else if (this.battleTimer.state == 2) {
				char[] failText = "R\u1ea5t ti\u1ebfc&C\u01b0\u1eddng h\u00f3a th\u1ea5t b\u1ea1i".toCharArray();
				this.messageBox.showText(failText);
				player.removeOne(this.battleTarget.getTemplateId());
				this.selectSkill(this.cursorSlot);
				this.refreshUpgradePreview();
				this.battleTimer.state = 0;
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
		int currentMap = GameData.soundPlayer.mapId;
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
}
