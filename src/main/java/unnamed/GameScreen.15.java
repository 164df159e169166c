/*
 * Draws an equipment menu on a 320x240 screen. It shows three top slots, then three rows that each
 * start with a wide slot holding a fixed item id and continue with ids from an array, then a 3x3
 * grid of items, two stat panels, a description box, the footer and the cursor. Each slot compares
 * tab and selectedSlot2 while it is drawn and records cursorX and cursorY, so the cursor, tip box
 * and selector must be drawn after every slot. The red flashing overlays all go through
 * drawFlashRect and nextFrame, so they share the borderInset animation. debugCode is set at each
 * drawing step and its final value is stored in GameCanvas.frameTimes[4].
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements InputHandler, Runnable {
    private Image frameImage;
    public int screenState;
    private boolean loaded;
    private boolean running;
    private boolean closing;
    private boolean finished;
    private int frameDelay = 15;
    public Panel panel;
    public long lastTime;
    private BitmapFont fontRenderer;
    private int counter;
    private int lastKey = -1;
    private boolean started;
    private int ticks;
    private int phase = 0;
    private Task task;
    private boolean busy2;
    private int equipping;
    private int markerX;
    private Image arrowImage;
    private int page;
    /**
     * Item ids for the regular slots of the first, second and third rows and for the top slots.
     * drawEquipment reads 8, 6, 4 and 3 entries from them respectively.
     */
    private short[] firstRowIds;
    private short[] secondRowIds;
    private short[] topSlotIds;
    private short[] thirdRowIds;
    /**
     * Text shown in green under the title when an item of template type 1 or 2 is selected.
     */
    private char[] descText;
    private boolean selectorOn;
    /**
     * Picks which overlay drawSelector draws: 0 to 2 outline the slot area and the cursor, and 11
     * to 17 outline fixed regions.
     */
    private int selectorStep;
    private int selectorX;
    /**
     * Inset of every flashing rectangle. nextFrame keeps it in the range 0 to 3.
     */
    private int borderInset;
    public boolean flashPending;
    public int introStep;
    private boolean busy6;
    private int menuWidth;
    private boolean needsRefresh;
    private boolean busy5;
    private Image cursorImage;
    public Image slotImage;
    private Image topSlotImage;
    private Image wideSlotImage;
    private Image firstRowImage;
    private Image secondRowImage;
    private Image thirdRowImage;
    private Image highlightImage;
    private Image firstEmptyIcon;
    private Image secondEmptyIcon;
    private Image thirdEmptyIcon;
    private Image equippedMarkImage;
    public boolean cursorOn;
    private char[] footerText;
    private char[] buttonLabelA;
    private char[] buttonLabelD;
    private char[] hintText;
    private char[] buttonLabelB;
    private char[] captionText;
    /**
     * Index within the current tab. In tabs 1 to 3, 0 is the wide slot and n+1 is the nth regular
     * slot. In tab 0 it is the top slot and in tab 4 the grid cell.
     */
    private int selectedSlot2;
    /**
     * 0 selects the top slots, 1 to 3 the three rows and 4 the item grid.
     */
    private int tab;
    private char[] effectName;
    private char[] bodyText;
    private char[] extraText;
    private Item selectedItem2;
    private boolean showDetails;
    /**
     * Horizontal scroll offset of the one-line description marquee; text is drawn at x 34 minus
     * this value.
     */
    private int dialogY;
    private Item[] items;
    /**
     * Index in items of the first grid cell, so the grid shows items[itemOffset] to
     * items[itemOffset + 8].
     */
    private int itemOffset;
    private Panel leftPanel;
    private Panel rightPanel;
    public boolean tipVisible;
    private char[] commandChars;
    public static int debugCode = 0;

    // draw equipment slots, item grid, description and overlays
    private final void drawEquipment(Graphics graphics) {
        // Both stay 0 when no slot matches the current tab and selection, and the cursor is then
        // drawn at the top-left corner.
        int cursorX = 0;
        int cursorY = 0;
        int x = 36;
        MenuState menuState = GameData.menuState;
        Item[] activeItems = menuState.activeItems;
        debugCode = 1;
        // activeItems[3] is the equipped top item and activeItems[0] to [2] belong to rows 1 to 3.
        // The equipped mark appears only when the slot item is the same object.
        Item topEquipped = activeItems[3];
        debugCode = 2;

        // draw top slots
        for (int n = 0; n < 3; n++) {
            graphics.drawImage(topSlotImage, x, 39, 0);
            // findItem can return null, and an empty top slot then shows only its frame.
            Item slotItem = menuState.findItem(topSlotIds[n]);
            if (cursorOn && tab == 0 && selectedSlot2 == n) {
                graphics.drawImage(highlightImage, x - 3, 35, 0);
                cursorX = x + 15;
                cursorY = 54;
            }
            if (slotItem != null) {
                slotItem.template.draw(graphics, x + 4, 42);
                if (slotItem == topEquipped) {
                    graphics.drawImage(equippedMarkImage, x, 39, 0);
                }
            }
            // Top slots are 15 px apart, starting at x 36, so slot 0 puts the cursor at (51, 54).
            x += topSlotImage.getWidth() + 15;
        }

        debugCode = 3;
        int wideHeight = wideSlotImage.getHeight();
        int wideWidth = wideSlotImage.getWidth();
        int slotWidth = firstRowImage.getWidth();
        int slotHeight = firstRowImage.getHeight();
        // Regular slots are shifted down by this much so their bottoms line up with the taller
        // wide slot. For example, a wide height of 30 and a slot height of 26 give 4, so the first
        // regular row starts at y 63.
        int rowOffset = wideHeight - slotHeight;
        Item item = menuState.findItem((short) 9);
        debugCode = 4;
        Item equipped = activeItems[0];
        debugCode = 5;

        // draw first row
        graphics.drawImage(wideSlotImage, 2, 59, 0);
        debugCode = 6;
        if (cursorOn && tab == 1 && selectedSlot2 == 0) {
            graphics.drawImage(highlightImage, 2, 59, 0);
            cursorX = 17;
            cursorY = 74;
        }
        debugCode = 7;
        if (item != null) {
            item.template.draw(graphics, 7, 65);
            if (item == equipped) {
                graphics.drawImage(equippedMarkImage, 5, 62, 0);
            }
        } else {
            // An empty wide slot shows a placeholder icon, while an empty regular slot stays
            // blank.
            graphics.drawImage(firstEmptyIcon, 10, 57, 0);
        }
        debugCode = 8;
        // Regular slots begin 2 px right of the wide slot and are spaced slotWidth + 2 apart.
        x = 2 + (wideWidth + 2);
        int y = rowOffset + 59;
        debugCode = 9;
        for (int n = 0; n < 8; n++) {
            graphics.drawImage(firstRowImage, x, y, 0);
            Item slotItem = menuState.findItem(firstRowIds[n]);
            if (cursorOn && tab == 1 && selectedSlot2 == n + 1) {
                graphics.drawImage(highlightImage, x - 3, y - 4, 0);
                cursorX = x + 15;
                cursorY = y + 15;
            }
            if (slotItem != null) {
                slotItem.template.draw(graphics, x + 3, y + 3);
                if (slotItem == equipped) {
                    graphics.drawImage(equippedMarkImage, x, y, 0);
                }
            }
            x += slotWidth + 2;
        }

        debugCode = 10;
        // draw second row
        y += slotHeight;
        graphics.drawImage(wideSlotImage, 2, y, 0);
        debugCode = 11;
        item = menuState.findItem((short) 16);
        equipped = activeItems[1];
        debugCode = 12;
        if (cursorOn && tab == 2 && selectedSlot2 == 0) {
            graphics.drawImage(highlightImage, 2, y, 0);
            cursorX = 17;
            cursorY = y + 15;
        }
        debugCode = 13;
        if (item != null) {
            item.template.draw(graphics, 7, y + 6);
            if (item == equipped) {
                graphics.drawImage(equippedMarkImage, 5, y + 3, 0);
            }
        } else {
            graphics.drawImage(secondEmptyIcon, 4, y + 1, 0);
        }
        debugCode = 14;
        x = 2 + (wideWidth + 2);
        // The same bottom alignment as the first row, measured from the new wide slot.
        y += rowOffset;
        debugCode = 15;
        for (int n = 0; n < 6; n++) {
            graphics.drawImage(secondRowImage, x, y, 0);
            Item slotItem = menuState.findItem(secondRowIds[n]);
            if (cursorOn && tab == 2 && selectedSlot2 == n + 1) {
                graphics.drawImage(highlightImage, x - 3, y - 4, 0);
                cursorX = x + 15;
                cursorY = y + 15;
            }
            if (slotItem != null) {
                slotItem.template.draw(graphics, x + 3, y + 3);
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
        graphics.drawImage(wideSlotImage, 2, y, 0);
        item = menuState.findItem((short) 126);
        equipped = activeItems[2];
        if (cursorOn && tab == 3 && selectedSlot2 == 0) {
            graphics.drawImage(highlightImage, 2, y, 0);
            cursorX = 17;
            cursorY = y + 15;
        }
        debugCode = 18;
        if (item != null) {
            item.template.draw(graphics, 7, y + 6);
            if (item == equipped) {
                graphics.drawImage(equippedMarkImage, 5, y + 3, 0);
            }
        } else {
            graphics.drawImage(thirdEmptyIcon, 6, y + 4, 0);
        }
        debugCode = 19;
        x = 2 + (wideWidth + 2);
        y += rowOffset;
        // Third-row items are drawn 4 px down rather than 3 like the other rows.
        for (int n = 0; n < 4; n++) {
            graphics.drawImage(thirdRowImage, x, y, 0);
            Item slotItem = menuState.findItem(thirdRowIds[n]);
            if (cursorOn && tab == 3 && selectedSlot2 == n + 1) {
                graphics.drawImage(highlightImage, x - 3, y - 4, 0);
                cursorX = x + 15;
                cursorY = y + 15;
            }
            if (slotItem != null) {
                slotItem.template.draw(graphics, x + 3, y + 4);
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
            Item gridItem = null;
            if (items != null && items.length > itemOffset + n) {
                gridItem = items[itemOffset + n];
            }
            if (cursorOn && tab == 4 && selectedSlot2 == n) {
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
                gridItem.template.draw(graphics, x, y);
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
        leftPanel.x = 240;
        leftPanel.y = 94;
        leftPanel.draw(graphics, 0, 0);
        leftPanel.updateFrame();

        // draw protection stats
        rightPanel.x = 310;
        rightPanel.y = 94;
        rightPanel.draw(graphics, 0, 0);
        rightPanel.updateFrame();

        debugCode = 24;
        // draw description at bottom
        debugCode = 25;
        // The box is framed every frame, but its contents appear only when the cursor is on and
        // showDetails is set.
        drawFramedBox(graphics, 24, 146, 274, 74);
        debugCode = 26;
        if (cursorOn && showDetails) {
            if (selectedItem2 != null) {
                // draw item description
                int status = selectedItem2.getTemplateType();

                graphics.setColor(0xa25dda);
                fontRenderer.drawText(graphics,
                                           selectedItem2.template.energy,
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
                        fontRenderer.drawText(graphics, selectedItem2.slot, 115, 152);

                        // draw item stats
                        debugCode = 32;
                        fontRenderer.drawText(graphics, hintText, 34, 180);
                        fontRenderer.drawText(graphics, selectedItem2.hitBonus, 69, 180);
                        fontRenderer.drawText(graphics, buttonLabelB, 149, 180);
                        fontRenderer.drawText(graphics, selectedItem2.speedBonus, 184, 180);

                        fontRenderer.drawText(graphics, buttonLabelA, 34, 194);
                        fontRenderer.drawText(graphics, selectedItem2.armorBonus, 69, 194);
                        fontRenderer.drawText(graphics, buttonLabelD, 149, 194);
                        fontRenderer.drawText(graphics, selectedItem2.spiritBonus, 184, 194);

                        debugCode = 33;
                        // scroll item description
                        debugCode = 34;
                        // The clip limits the marquee to one 15 px line inside the box. It is
                        // reset to the full screen afterwards, so nothing drawn later is cut off.
                        graphics.setClip(34, 208, 256, 15);
                        graphics.setColor(0xe57704);
                        fontRenderer.drawText(graphics,
                                                   selectedItem2.template.slot,
                                                   34 - dialogY,
                                                   209);
                        graphics.setClip(0, 0, 320, 240);
                        int w = fontRenderer.measureWidth(selectedItem2.template.slot);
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
                                                  selectedItem2.template.slot,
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
        if (cursorOn) {
            // Drawn after every slot so it covers them, at the last position a matching slot
            // recorded.
            graphics.drawImage(cursorImage, cursorX, cursorY, 0);
            if (tipVisible) {
                drawTipBox(graphics, commandChars,
                             cursorX - 6, cursorY - 6);
            }
        }

        // draw captions
        debugCode = 42;
        // Captions and the overlays below are drawn after the cursor, so they appear on top of it.
        drawCaptions(graphics, captionText, footerText);

        if (selectorOn) {
            drawSelector(graphics, cursorX, cursorY);
        }

        // draw confirm dialog
        debugCode = 43;
        if (busy6) {
            drawButtons(graphics);
        }

        // draw prompt
        debugCode = 44;
        if (flashPending) {
            drawPrompt(graphics);
        }

        // draw hint
        debugCode = 45;
        if (busy2) {
            drawHint(graphics);
        }

        // draw marker
        debugCode = 46;
        if (needsRefresh) {
            drawMarker(graphics);
        }

        // draw icon
        debugCode = 47;
        if (busy5) {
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
        items = GameData.menuState.getEquippedItems();
        if (items == null) {
            itemOffset = 0;
            return;
        }
    }

    private final void drawHint(Graphics graphics) {
        // 0 outlines one 32 px slot at markerX, 1 outlines a row band plus its wide slot, and
        // other values draw nothing.
        switch (equipping) {
        case 0:
            drawFlashRect(graphics, markerX - 2, 57, 32, 32);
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
        // Outlines a 32 px slot at markerX on the row that starts at y 116.
        drawFlashRect(graphics, markerX, 116, 32, 32);
        nextFrame();
    }

    // draw confirm buttons
    private final void drawButtons(Graphics graphics) {
        // 0 outlines a single button, 1 and 2 outline a pair of buttons, and other values draw
        // nothing.
        switch (menuWidth) {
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
        switch (selectorStep) {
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
            // Outlines a 32 px slot at selectorX in the second row band.
            drawFlashRect(graphics, selectorX - 1, 87, 32, 32);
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
        fontRenderer.drawText(graphics, GameData.menuState.coinStat, 145, 226);
        ImageUtil.drawClipped(graphics, ShopItem.icon,
                              125, 226, 96, 80, 16, 16);
    }

    // draw footer and status bar
    private final void drawStatusBar(Graphics graphics, int y) {
        // Draws the same coin text and icon as drawFooter, at fixed coordinates whatever y is
        // given.
        graphics.setColor(0xfaf1a2);
        fontRenderer.drawText(graphics, GameData.menuState.coinStat, 145, 226);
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
                          heightLen + BitmapFont.lineHeight() + 2 + 10);

        // draw title
        StringBuffer text = new StringBuffer();
        text.append(effectName);
        graphics.setColor(0x858583);
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the title is centered on x 160.
        fontRenderer.drawAligned(graphics, text.toString(),
                                               160, 120, 17);

        // draw description
        BitmapFont.lineHeight();
        fontRenderer.drawWrapped(graphics, bodyText, 50, 136, 220);

        drawFramedBox(graphics, 45, 115, 230,
                      heightLen + BitmapFont.lineHeight() + 2 + 10);
    }

    private static void drawScrollBar(Graphics graphics,
                                             int x, int y,
                                             int h, int n, int max) {
        // The track begins 9 px below y, leaving room for the up arrow, and is h - 18 px tall.
        int top = y + 7 + 2;
        int barHeight = h - 14 - 4;
        int cx = x + 1;
        // The 5 px thumb moves from top + 1 when n is 0 to top + barHeight - 6 when n is max - 1.
        // max must be greater than 1 or the division fails. With y 0, h 100, max 5 and n 2, top is
        // 9, barHeight 82 and sy = 10 + 75 * 2 / 4 = 47.
        int sy = top + 1 + (barHeight - 5 - 2) * n / (max - 1);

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
}
