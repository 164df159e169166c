/*
 * Runs a sliding-tile puzzle: the board is a row-major array of Piece objects with an empty slot,
 * and selecting a tile next to that slot slides the tile into it and spends one move of a fixed
 * budget. After each slide updateBoard follows the chain of pieces from the player piece and marks
 * the goal when it reaches the exit piece; solving or running out of moves ends the screen through
 * finishLevel, which pops the layer and resumes the stage. render first plays a short drop-in
 * animation of the board, then draws board, cursor, hints and any open message boxes, while
 * keyPressed hands keys to open message boxes or a busy shop before the board. A first-time
 * tutorial, gated by a GameData flag, limits which keys reach the board, and onShow lets the
 * player pay money to skip the puzzle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * PuzzleScreen - sliding-tile puzzle minigame screen.
 */
public final class PuzzleScreen implements Scene {
    private int columns;
    private int rows;
    /**
     * Row-major grid of columns*rows slots: index i is column i % columns and row i / columns, and
     * null marks an empty slot; slides always use the first null found.
     */
    private Piece[] cells;
    /**
     * The player and exit pieces are kept outside cells and drawn at their own column and row;
     * updateBoard walks from playerCell looking for exitCell.
     */
    private Piece playerCell;
    private Piece exitCell;
    private int cursorIndex;
    /**
     * Counts intro frames; once the intro is over the same field serves as the countdown after the
     * goal is reached.
     */
    private int introFrame;
    /**
     * Vertical offsets added to boardY for one intro frame each; every value is relative to the
     * final position rather than cumulative, so the board appears 100px above its place, then 20
     * above, 10 below, and works back to 0.
     */
    private int[] introOffsets = {-100, -20, 10, -15, -5, -10, -5};
    private boolean goalReached;
    private boolean introPlaying = true;
    private int boardPixelWidth;
    private int boardPixelHeight;
    /**
     * remainingMoves counts down with each slide; moveIndex keeps the starting budget, so
     * moveIndex - remainingMoves is the number of slides made.
     */
    private int remainingMoves;
    private int moveIndex;
    private DialogScreen messageBox = new DialogScreen();
    /**
     * Advanced once per normal render frame; the blinking red rectangles are drawn only when its
     * low bit is 1.
     */
    private int frameCounter;
    private char[] footerText;
    /**
     * Move label whose last character is overwritten with '0' + remainingMoves, so it can show a
     * single digit, which covers budgets of 0 to 9.
     */
    private char[] moveCountText;
    /**
     * Estimated label width (line spacing times character count), used to center the label at x
     * 160.
     */
    private int moveCountWidth;
    /**
     * True while the first-time tutorial runs; keyPressed then filters keys by tutorialStep, and
     * the footer panel is hidden.
     */
    private boolean tutorialActive;
    /**
     * Placeholder values; the constructor recomputes both to center the board.
     */
    private int boardY = 0x64;
    private int boardX = 0x64;
    /**
     * 160x120 ARGB pixels of semi-transparent black (alpha 0xB2) that drawBackground tiles four
     * times to dim the whole 320x240 screen.
     */
    private int[] overlayPixels;
    private Image panelImage;
    private int panelWidth;
    /**
     * Turns on the red marker that points at the cells of a fixed slide sequence; a slide on any
     * other cell clears it, and nothing sets it again except startTutorial.
     */
    private boolean active;
    /**
     * Tutorial progress from 0 to 4; keyPressed advances it on the expected select press, and
     * render blinks the matching target.
     */
    private int tutorialStep;
    private char[] hintText1;
    private char[] hintText2;
    private char[] hintText3;
    private char[] hintText4;
    private char[] hintText5;
    private Image wallImage;
    private Image borderImage;
    private Image frameSheet;
    private Image emptyCellImage;
    private Image ornamentImage;
    private Image buttonImage;

    /**
     * Returns the five board images taken in the constructor to ImageCache.
     */
    private void releaseImages() {
        ImageCache.getInstance().unloadImage(this.wallImage);
        ImageCache.getInstance().unloadImage(this.borderImage);
        ImageCache.getInstance().unloadImage(this.frameSheet);
        ImageCache.getInstance().unloadImage(this.emptyCellImage);
        ImageCache.getInstance().unloadImage(this.ornamentImage);
    }

    /**
     * Ends the step-by-step tutorial gating and switches on the red move marker in its place.
     */
    public final void startTutorial() {
        this.active = true;
        this.tutorialActive = false;
    }

    /**
     * Blinks a red 28x28 box on the cell the sequence {0, 3, 4, 7} expects next, chosen by the
     * number of slides made: after two slides markerIndex is 2, and with three columns cell 4 is
     * column 1, row 1, drawn at boardX + 28, boardY + 28. Once four slides are made nothing is
     * drawn.
     */
    private void drawMoveMarker(Graphics g) {
        if (!this.active) {
            return;
        }
        int[] displayOrder = new int[] {0x00, 0x03, 0x04, 0x07};
        g.setColor(0xFF0000);
        int markerIndex = this.moveIndex - this.remainingMoves;
        if (markerIndex < displayOrder.length && (this.frameCounter & 1) == 1) {
            g.drawRect(displayOrder[markerIndex] % this.columns * 0x1C + this.boardX, displayOrder[markerIndex] / this.columns * 0x1C + this.boardY, 0x1C, 0x1C);
        }
    }

    /**
     * Clears active when the cursor is not on the cell the sequence expects for the current slide.
     */
    private void updateMoveMarker() {
        if (!this.active) {
            return;
        }
        int[] displayOrder = new int[] {0x00, 0x03, 0x04, 0x07};
        int markerIndex = this.moveIndex - this.remainingMoves;
        if (displayOrder[markerIndex] != this.cursorIndex) {
            this.active = false;
        }
    }

    /**
     * The tutorial starts only while the GameData value under this key is 0; that key is set to 1
     * when the puzzle is solved or the moves run out. The five hint texts are loaded, and the
     * message box opens with hintText2 as the first message.
     */
    private void loadTutorialTexts() {
        if (GameData.getValue("Tiếp thủy Quản giáo học") != 0) {
            return;
        }
        this.tutorialActive = true;
        this.hintText1 = TextTable.getInstance().getText((short) 0xB0);
        this.hintText2 = TextTable.getInstance().getText((short) 0xB1);
        this.hintText3 = TextTable.getInstance().getText((short) 0xB2);
        this.hintText4 = TextTable.getInstance().getText((short) 0xB3);
        this.hintText5 = TextTable.getInstance().getText((short) 0xC1);
        this.messageBox.showText(this.hintText2);
    }

    /**
     * levelData holds columns*rows cell types, where 0 leaves the slot empty, followed by two
     * values for the player piece and two for the exit piece, all passed to the Piece constructor;
     * moves is the slide budget.
     */
    public PuzzleScreen(int[] levelData, int columns, int rows, int moves) {
        this.buttonImage = ImageCache.getInstance().getImage((short) 64);
        this.messageBox.listener = this;
        this.moveCountText = "Còn: 1".toCharArray();
        // For example, moves 3 stores '0' + 3, so the label ends in 3.
        this.moveCountText[this.moveCountText.length - 1] = (char) (moves + 48);
        this.moveCountWidth = BitmapFont.getInstance().getLineSpacing() * this.moveCountText.length;
        this.columns = columns;
        this.rows = rows;
        this.remainingMoves = moves;
        this.moveIndex = this.remainingMoves;
        this.cells = new Piece[columns * rows];
        for (int i = 0; i < this.cells.length; i++) {
            int cellType = levelData[i];
            if (cellType != 0) {
                this.cells[i] = new Piece(this, cellType, i);
            }
        }
        this.playerCell = new Piece(this, true, levelData[this.cells.length], levelData[this.cells.length + 1]);
        this.exitCell = new Piece(this, false, levelData[this.cells.length + 2], levelData[this.cells.length + 3]);
        // 19200 = 160 * 120, the size of one screen quadrant.
        this.overlayPixels = new int[19200];
        int pixelCount = this.overlayPixels.length;
        for (int i = 0; i < pixelCount; i++) {
            this.overlayPixels[i] = 0xB2000000;
        }
        this.wallImage = ImageCache.getInstance().getImage((short) 0x93);
        this.borderImage = ImageCache.getInstance().getImage((short) 0x91);
        this.frameSheet = ImageCache.getInstance().getImage((short) 0x47);
        this.emptyCellImage = ImageCache.getInstance().getImage((short) 0x95);
        this.ornamentImage = ImageCache.getInstance().getImage((short) 0x38);
        // The frame adds one 28px tile of border on each side of the grid, plus 40px of height for
        // the two rows of slot buttons under it.
        this.boardPixelWidth = (columns + 2) * 0x1C;
        this.boardPixelHeight = (rows + 2) * 0x1C + 0x28;
        // Centers the grid on a 320x240 screen, with the grid raised 20px. The shift binds looser
        // than the minus, so 3 columns and 3 rows give boardX = (320 - 84) >> 1 = 118 and boardY =
        // ((240 - 84) >> 1) - 20 = 58.
        this.boardX = (0x140 - columns * 0x1C) >> 1;
        this.boardY = (0xF0 - rows * 0x1C >> 1) - 0x14;
        // Runs the path check once so a level that starts solved is already marked; a budget of
        // zero on an unsolved board ends the level here, inside the constructor.
        this.updateBoard();
        this.loadTutorialTexts();
        this.panelImage = ImageCache.getInstance().getImage((short) 0x33);
        this.panelWidth = this.panelImage.getWidth();
        this.footerText = TextTable.getInstance().getText((short) 0x1C);
        "Bí tịch".toCharArray();
    }

    /**
     * Covers the 320x240 screen by drawing the dimming buffer into each of the four 160x120
     * quadrants.
     */
    private void drawBackground(Graphics g) {
        ImageUtil.drawRgbFrame(g, this.overlayPixels, 0, 0xA0, 0, 0, 0xA0, 0x78, true);
        ImageUtil.drawRgbFrame(g, this.overlayPixels, 0, 0xA0, 0, 0x78, 0xA0, 0x78, true);
        ImageUtil.drawRgbFrame(g, this.overlayPixels, 0, 0xA0, 0xA0, 0, 0xA0, 0x78, true);
        ImageUtil.drawRgbFrame(g, this.overlayPixels, 0, 0xA0, 0xA0, 0x78, 0xA0, 0x78, true);
    }

    /**
     * Draws frame, move label, tiles, player and exit pieces, grid lines, eight slot buttons and
     * the player's effect icons. Positions come from boardX and boardY at call time, which lets
     * the intro move the whole board by adjusting boardY around the call.
     */
    private void drawBoard(Graphics g) {
        // Top edge of the one-tile border above the grid.
        int topY = this.boardY - 0x1C;
        int frameWidth = this.frameSheet.getWidth();
        int frameHeight = this.frameSheet.getHeight();
        int boardPixelW = this.columns * 0x1C;
        int boardPixelH = this.rows * 0x1C;
        g.setColor(0x69633F);
        g.fillRect(this.boardX - 0x1C, this.boardY - 0x1C, this.boardPixelWidth, this.boardPixelHeight);
        g.setColor(0xAFA79C);
        g.fillRect(this.boardX - 0x1C, this.boardY - 0x1C, 2, this.boardPixelHeight);
        g.setColor(000000);
        // A black rectangle 2px larger than the grid on every side forms the grid outline.
        g.fillRect(this.boardX - 2, this.boardY - 2, boardPixelW + 4, boardPixelH + 4);
        g.setColor(0x3A3259);
        g.fillRect(this.boardX - 0x1C, this.boardY - 0x1C, this.boardPixelWidth, 2);
        // Four copies of frameSheet, with different transforms and anchors, are placed at x 160
        // just below the top of the frame and just above its bottom.
        g.drawImage(this.frameSheet, 0xA0, topY + 5 + 2, 0x28);
        ImageUtil.drawImageRegion(g, this.frameSheet, 0, 0, frameWidth, frameHeight, 2, 0xA0, topY + 5 + 2, 0x24);
        ImageUtil.drawImageRegion(g, this.frameSheet, 0, 0, frameWidth, frameHeight, 1, 0xA0, (topY + this.boardPixelHeight) - 7, 0x18);
        ImageUtil.drawImageRegion(g, this.frameSheet, 0, 0, frameWidth, frameHeight, 3, 0xA0, (topY + this.boardPixelHeight) - 7, 0);
        g.setColor(0xEBDFD9);
        BitmapFont.getInstance().drawText(g, this.moveCountText, 0xA0 - (this.moveCountWidth >> 1), topY + 5 + 5);
        // Empty slots show emptyCellImage; tiles draw themselves at their column and row.
        for (int i = 0; i < this.cells.length; i++) {
            if (this.cells[i] == null) {
                g.drawImage(this.emptyCellImage, this.boardX + i % this.columns * 0x1C, this.boardY + i / this.columns * 0x1C, 0);
            } else {
                this.cells[i].draw(g, this.boardX + i % this.columns * 0x1C, this.boardY + i / this.columns * 0x1C);
            }
        }
        this.playerCell.draw(g, Piece.getCol(this.playerCell) * 0x1C + this.boardX, Piece.getRow(this.playerCell) * 0x1C + this.boardY);
        this.exitCell.draw(g, Piece.getCol(this.exitCell) * 0x1C + this.boardX, Piece.getRow(this.exitCell) * 0x1C + this.boardY);
        g.setColor(0);
        // 1px dark lines along the top of each row and the left of each column separate the tiles.
        for (int r = 0; r < this.rows; r++) {
            g.fillRect(this.boardX, this.boardY + r * 0x1C, boardPixelW, 1);
        }
        for (int c = 0; c < this.columns; c++) {
            g.fillRect(this.boardX + c * 0x1C, this.boardY, 1, boardPixelH);
        }
        // The shift binds looser than the plus, so startX = 160 - 2 * (width + 2): four buttons at
        // a pitch of width + 2, centered on x 160, in two rows starting 5px under the grid.
        int startX = 0xA0 - (this.buttonImage.getWidth() + 2 << 1);
        int startY = this.boardY + boardPixelH + 5;
        int pageH = this.buttonImage.getHeight() + 2;
        int pageW = this.buttonImage.getWidth() + 2;
        for (int i = 0; i < 4; i++) {
            g.drawImage(this.buttonImage, startX + i * pageW, startY, 0);
            g.drawImage(this.buttonImage, startX + i * pageW, startY + pageH, 0);
        }
        // With no effect list only the empty buttons are shown. Slots 0-3 fill the first button
        // row and slots 4 onward the second, at column i - 4; an id that yields no item gets a
        // fixed 16x16 region of ShopItem.icon instead.
        if (GameData.player.effectIds == null) {
            return;
        }
        int slotCount = GameData.player.effectIds.length;
        for (int i = 0; i < slotCount; i++) {
            ShopItem item = GameData.getItem(GameData.player.effectIds[i]);
            if (item == null) {
                if (i < 4) {
                    ImageUtil.drawClipped(g, ShopItem.icon, startX + i * pageW + 3, startY + 3, 96, 80, 0x10, 0x10);
                } else {
                    ImageUtil.drawClipped(g, ShopItem.icon, startX + (i - 4) * pageW + 3, startY + pageH + 3, 96, 80, 0x10, 0x10);
                }
            } else if (i < 4) {
                item.drawIcon(g, startX + i * pageW + 3, startY + 3);
            } else {
                item.drawIcon(g, startX + (i - 4) * pageW + 3, startY + pageH + 3);
            }
        }
    }

    /**
     * Draws background, board, the light blue cursor box and, outside the tutorial, the footer
     * panel with footerText at the bottom right, the same steps render performs inline.
     */
    private void drawFooter(Graphics g) {
        this.drawBackground(g);
        this.drawBoard(g);
        g.setColor(0xBFF5FF);
        g.drawRect(this.cursorIndex % this.columns * 28 + this.boardX, this.cursorIndex / this.columns * 28 + this.boardY, 28, 28);
        if (!this.tutorialActive) {
            char[] footerText = this.footerText;
            if (footerText != null) {
                ImageUtil.drawClipped(g, this.panelImage, 0x140 - this.panelWidth - 7, 0xD8, 0, 0, this.panelWidth, this.panelImage.getHeight());
                BitmapFont.getInstance().drawOutlined(g, footerText, 0x140 - this.panelWidth - 7 + 0xE, 0xDD, 0xF2EAC5, 0);
            }
        }
    }

    /**
     * Outside the tutorial and when overlayText is non-null, draws the footer panel at x 320 -
     * panelWidth - 7, y 216, with overlayText inset 14px right and 5px down.
     */
    private final void drawFooterText(Graphics g, char[] footerText, char[] overlayText) {
        if (this.tutorialActive) {
            return;
        }
        if (overlayText != null) {
            ImageUtil.drawClipped(g, this.panelImage, 0x140 - this.panelWidth - 7, 0xD8, 0, 0, this.panelWidth, this.panelImage.getHeight());
            BitmapFont.getInstance().drawOutlined(g, overlayText, 0x140 - this.panelWidth - 7 + 0xE, 0xDD, 0xF2EAC5, 0);
        }
    }

    /**
     * Draws one frame: while introPlaying only the intro step, otherwise board, cursor, footer,
     * move marker, tutorial highlight and message boxes, and then the goal countdown.
     */
    public final void render(Graphics g) {
        if (this.introPlaying) {
            int maxIntroFrames = this.introOffsets.length;
            // boardY is shifted only for the duration of drawBoard, so the stored position stays
            // the same between frames.
            if (this.introFrame < maxIntroFrames) {
                this.drawBackground(g);
                this.boardY += this.introOffsets[this.introFrame];
                this.drawBoard(g);
                this.boardY -= this.introOffsets[this.introFrame];
            } else {
                this.introPlaying = false;
                this.render(g);
                this.introFrame = 0;
            }
            this.introFrame++;
            return;
        }
        this.drawBackground(g);
        this.drawBoard(g);
        g.setColor(0xBFF5FF);
        g.drawRect(this.cursorIndex % this.columns * 28 + this.boardX, this.cursorIndex / this.columns * 28 + this.boardY, 28, 28);
        if (!this.tutorialActive) {
            char[] footerText = this.footerText;
            if (footerText != null) {
                ImageUtil.drawClipped(g, this.panelImage, 0x140 - this.panelWidth - 7, 0xD8, 0, 0, this.panelWidth, this.panelImage.getHeight());
                BitmapFont.getInstance().drawOutlined(g, footerText, 0x140 - this.panelWidth - 7 + 0xE, 0xDD, 0xF2EAC5, 0);
            }
        }
        this.drawMoveMarker(g);
        ++this.frameCounter;
        // The tutorial target blinks on odd frames: step 0 a fixed screen rectangle, step 1 the
        // first cell, step 2 an 84x23 strip just above the grid, steps 3 and 4 column 0 of rows 1
        // and 2. Those two cells are the indexes 3 and 6 that keyPressed checks only when columns
        // is 3.
        if (this.tutorialActive) {
            g.setColor(0xFF0000);
            if (this.tutorialStep == 0) {
                if ((this.frameCounter & 1) == 1) {
                    g.drawRect(0x6A, 0x92, 0x6B, 0x32);
                }
            } else if (this.tutorialStep == 1) {
                if ((this.frameCounter & 1) == 1) {
                    g.drawRect(this.boardX, this.boardY, 28, 28);
                }
            } else if (this.tutorialStep == 2) {
                int y = this.boardY - 25;
                if ((this.frameCounter & 1) == 1) {
                    g.drawRect(this.boardX, y, 84, 23);
                }
            } else if (this.tutorialStep == 3) {
                if ((this.frameCounter & 1) == 1) {
                    g.drawRect(this.boardX, this.boardY + 28, 28, 28);
                }
            } else if (this.tutorialStep == 4) {
                if ((this.frameCounter & 1) == 1) {
                    g.drawRect(this.boardX, this.boardY + 56, 28, 28);
                }
            }
        }
        // Each open message box processes keys and is painted over the board; the stage box is
        // drawn here only while the shop is not busy.
        if (this.messageBox.isActive()) {
            this.messageBox.handleKeyInput();
            this.messageBox.paint(g);
        }
        if (GameData.stage.messageBox.isActive() && !GameData.shop.isBusy()) {
            GameData.stage.messageBox.handleKeyInput();
            GameData.stage.messageBox.paint(g);
        }
        // A busy shop draws over everything, with the stage box above it, and the goal countdown
        // below is skipped for that frame.
        if (GameData.shop.isBusy()) {
            GameData.shop.render(g);
            if (GameData.stage.messageBox.isActive()) {
                GameData.stage.messageBox.handleKeyInput();
                GameData.stage.messageBox.paint(g);
            }
            return;
        }
        // introFrame is 1 after the intro, so it reaches 10 on the ninth frame after the goal;
        // then the tutorial and pass flags are set and the level ends.
        if (this.goalReached) {
            ++this.introFrame;
            if (this.introFrame >= 10) {
                GameData.setValue("Tiếp thủy Quản giáo học", 1);
                GameData.setValue("Qua cửa trò chơi", 1);
                this.finishLevel();
            }
        }
    }

    /**
     * Advances frameCounter and, during the tutorial, draws the same blinking target as render for
     * the current tutorialStep.
     */
    private void drawSelection(Graphics g) {
        ++this.frameCounter;
        if (!this.tutorialActive) {
            return;
        }
        int y;
        g.setColor(0xFF0000);
        if (this.tutorialStep == 0) {
            if ((this.frameCounter & 1) == 1) {
                g.drawRect(106, 146, 107, 50);
            }
        } else if (this.tutorialStep == 1) {
            if ((this.frameCounter & 1) == 1) {
                g.drawRect(this.boardX, this.boardY, 28, 28);
            }
        } else if (this.tutorialStep == 2) {
            y = this.boardY - 25;
            if ((this.frameCounter & 1) == 1) {
                g.drawRect(this.boardX, y, 84, 23);
            }
        } else if (this.tutorialStep == 3) {
            if ((this.frameCounter & 1) == 1) {
                g.drawRect(this.boardX, this.boardY + 28, 28, 28);
            }
        } else if (this.tutorialStep == 4) {
            if ((this.frameCounter & 1) == 1) {
                g.drawRect(this.boardX, this.boardY + 56, 28, 28);
            }
        }
    }

    /**
     * Runs a key through the tutorial rules and returns 0 to swallow it or the key to let it
     * through, advancing tutorialStep on the expected select press; keyPressed applies the same
     * rules inline.
     */
    private int handleTutorialKey(int key) {
        if (!this.tutorialActive) {
            return key;
        }
        int mappedKey = key;
        if (this.tutorialStep == 0) {
            if (key == 53 || key == -5) {
                ++this.tutorialStep;
                this.messageBox.showText(this.hintText5);
            }
            return 0;
        }
        if (this.tutorialStep == 1) {
            if (this.cursorIndex != 0 && (key == 53 || key == -5)) {
                this.messageBox.showText(this.hintText1);
                return 0;
            }
            // At step 1 a select on cell 0 shows hintText3 and falls through to the shared
            // increment at the end, so the key goes on to slide the tile.
            if (this.cursorIndex == 0 && (key == 53 || key == -5)) {
                this.messageBox.showText(this.hintText3);
            } else {
                return 0;
            }
        } else if (this.tutorialStep == 2) {
            if (key == 53 || key == -5) {
                mappedKey = 0;
                this.messageBox.showText(this.hintText4);
                ++this.tutorialStep;
            }
            return mappedKey;
        } else if (this.tutorialStep == 3) {
            if (this.cursorIndex != 3 && (key == 53 || key == -5)) {
                this.messageBox.showText(this.hintText1);
                return 0;
            }
            if (this.cursorIndex == 3 && (key == 53 || key == -5)) {
                ++this.tutorialStep;
            }
            return mappedKey;
        } else if (this.tutorialStep == 4) {
            if (this.cursorIndex != 6 && (key == 53 || key == -5)) {
                this.messageBox.showText(this.hintText1);
                return 0;
            }
            if (this.cursorIndex == 6 && (key == 53 || key == -5)) {
                ++this.tutorialStep;
            }
            return mappedKey;
        } else {
            return mappedKey;
        }
        ++this.tutorialStep;
        return mappedKey;
    }

    /**
     * Performs one intro step per call, the same as the start of render, and draws a normal frame
     * once the offsets run out.
     */
    private void drawIntro(Graphics g) {
        int maxIntroFrames = this.introOffsets.length;
        if (this.introFrame < maxIntroFrames) {
            this.drawBackground(g);
            this.boardY += this.introOffsets[this.introFrame];
            this.drawBoard(g);
            this.boardY -= this.introOffsets[this.introFrame];
        } else {
            this.introPlaying = false;
            this.render(g);
            this.introFrame = 0;
        }
        ++this.introFrame;
    }

    /**
     * Leaves the puzzle: pops this screen's layer, unpauses the stage, returns the board images to
     * the cache and sends script event 0 when a script is set.
     */
    private void finishLevel() {
        GameCanvas.popLayer();
        ((GameScreen) GameData.stage).paused = false;
        ImageCache.getInstance().unloadImage(this.wallImage);
        ImageCache.getInstance().unloadImage(this.borderImage);
        ImageCache.getInstance().unloadImage(this.frameSheet);
        ImageCache.getInstance().unloadImage(this.emptyCellImage);
        ImageCache.getInstance().unloadImage(this.ornamentImage);
        if (GameData.script != null) {
            GameData.script.onEvent(0, null);
        }
    }

    /**
     * Keys are ignored while the intro plays.
     */
    public final void keyPressed(int key) {
        if (this.introPlaying) {
            return;
        }
        int mappedKey = key;
        PuzzleScreen mazeScreen;
        // The screen's own message box sees the key first. From tutorial step 3 on, or outside the
        // tutorial, it also consumes the key; during steps 0-2 the key continues, which is how the
        // tutorial moves forward while a hint is on screen.
        if (this.messageBox.isActive()) {
            this.messageBox.dispatchKey(key);
            if (this.tutorialStep > 2) {
                mappedKey = 0;
            }
            if (!this.tutorialActive) {
                mappedKey = 0;
            }
        }
        // The stage message box, then a busy shop, take the key ahead of the board.
        if (GameData.stage.messageBox.isActive()) {
            GameData.stage.messageBox.dispatchKey(mappedKey);
            return;
        }
        if (GameData.shop != null && GameData.shop.isBusy()) {
            GameData.shop.handleKeyCode(mappedKey);
            return;
        }
        // Outside the tutorial, -7 leaves the puzzle without solving it and -6 is ignored.
        if (!this.tutorialActive && mappedKey == -7) {
            this.finishLevel();
            return;
        }
        if (!this.tutorialActive && mappedKey == -6) {
            return;
        }
        mazeScreen = this;
        // During the tutorial only the expected moves are let through.
        if (mazeScreen.tutorialActive) {
            // Step 0 waits for select and swallows every key. Step 1 lets only a select on cell 0
            // through. Step 2 swallows select but lets cursor keys pass. Steps 3 and 4 let a
            // select through only on cells 3 and 6. Other selects show hintText1 and are
            // swallowed.
            if (mazeScreen.tutorialStep == 0) {
                if (mappedKey == 53 || mappedKey == -5) {
                    ++mazeScreen.tutorialStep;
                    mazeScreen.messageBox.showText(mazeScreen.hintText5);
                }
                mappedKey = 0;
            } else if (mazeScreen.tutorialStep == 1) {
                if (mazeScreen.cursorIndex != 0 && (mappedKey == 53 || mappedKey == -5)) {
                    mazeScreen.messageBox.showText(mazeScreen.hintText1);
                    mappedKey = 0;
                } else if (mazeScreen.cursorIndex == 0 && (mappedKey == 53 || mappedKey == -5)) {
                    mazeScreen.messageBox.showText(mazeScreen.hintText3);
                    ++mazeScreen.tutorialStep;
                } else {
                    mappedKey = 0;
                }
            } else if (mazeScreen.tutorialStep == 2) {
                if (mappedKey == 53 || mappedKey == -5) {
                    mappedKey = 0;
                    mazeScreen.messageBox.showText(mazeScreen.hintText4);
                    ++mazeScreen.tutorialStep;
                }
            } else if (mazeScreen.tutorialStep == 3) {
                if (mazeScreen.cursorIndex != 3 && (mappedKey == 53 || mappedKey == -5)) {
                    mazeScreen.messageBox.showText(mazeScreen.hintText1);
                    mappedKey = 0;
                } else if (mazeScreen.cursorIndex == 3 && (mappedKey == 53 || mappedKey == -5)) {
                    ++mazeScreen.tutorialStep;
                }
            } else if (mazeScreen.tutorialStep == 4) {
                if (mazeScreen.cursorIndex != 6 && (mappedKey == 53 || mappedKey == -5)) {
                    mazeScreen.messageBox.showText(mazeScreen.hintText1);
                    mappedKey = 0;
                } else if (mazeScreen.cursorIndex == 6 && (mappedKey == 53 || mappedKey == -5)) {
                    ++mazeScreen.tutorialStep;
                }
            }
        }
        // 53, 52, 54, 50 and 56 are the Canvas KEY_NUM5, 4, 6, 2 and 8 codes, paired with the
        // negative codes for select, left, right, up and down.
        switch (mappedKey) {
            case -5:
            case 53: {
                // No slide is possible once the budget is spent.
                if (mazeScreen.remainingMoves == 0) break;
                // Uses the first null slot; if every slot holds a tile, emptyIndex stays 0.
                int emptyIndex = 0;
                for (int i = 0; i < mazeScreen.cells.length; i++) {
                    if (mazeScreen.cells[i] == null) {
                        emptyIndex = i;
                        break;
                    }
                }
                // Indexes that differ by 1 across a row boundary are not neighbours: with 3
                // columns, cursor 3 (row 1, column 0) and empty slot 2 (row 0, column 2) differ by
                // 1 but are rejected here.
                if (mazeScreen.cursorIndex % mazeScreen.columns == 0 && mazeScreen.cursorIndex - emptyIndex == 1) break;
                if (mazeScreen.cursorIndex % mazeScreen.columns == mazeScreen.columns - 1 && emptyIndex - mazeScreen.cursorIndex == 1) break;
                // Only a tile directly left, right, above or below the empty slot may move;
                // selecting the empty slot itself gives a difference of 0 and is rejected.
                if (Math.abs(emptyIndex - mazeScreen.cursorIndex) != 1 && Math.abs(emptyIndex - mazeScreen.cursorIndex) != mazeScreen.columns) break;
                if (mazeScreen.active) {
                    int[] displayOrder = new int[] {0x00, 0x03, 0x04, 0x07};
                    // Checked before remainingMoves is decremented, so markerIndex is the number
                    // of moves already made; past the last entry the check is skipped.
                    int markerIndex = mazeScreen.moveIndex - mazeScreen.remainingMoves;
                    if (markerIndex < displayOrder.length && displayOrder[markerIndex] != mazeScreen.cursorIndex) {
                        mazeScreen.active = false;
                    }
                }
                // The tile takes the empty slot and its old slot becomes the new empty one; the
                // piece is given its new index and the path is rechecked, which may end the level.
                mazeScreen.cells[emptyIndex] = mazeScreen.cells[mazeScreen.cursorIndex];
                mazeScreen.cells[mazeScreen.cursorIndex] = null;
                --mazeScreen.remainingMoves;
                mazeScreen.moveCountText[mazeScreen.moveCountText.length - 1] = (char) (48 + mazeScreen.remainingMoves);
                mazeScreen.cells[emptyIndex].setIndex(emptyIndex);
                mazeScreen.updateBoard();
                break;
            }
            case 52:
            case -3: {
                // Left and right step through the flat index, so they wrap to the end of the
                // previous row or the start of the next; up and down move one row and stop at the
                // edges.
                if (mazeScreen.cursorIndex > 0) {
                    --mazeScreen.cursorIndex;
                }
                break;
            }
            case 54:
            case -4: {
                if (mazeScreen.cursorIndex < mazeScreen.rows * mazeScreen.columns - 1) {
                    ++mazeScreen.cursorIndex;
                }
                break;
            }
            case 50:
            case -1: {
                if (mazeScreen.cursorIndex >= mazeScreen.columns) {
                    mazeScreen.cursorIndex -= mazeScreen.columns;
                }
                break;
            }
            case 56:
            case -2: {
                if (mazeScreen.cursorIndex < mazeScreen.columns * (mazeScreen.rows - 1)) {
                    mazeScreen.cursorIndex += mazeScreen.columns;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Moves the cursor down one row unless it is already on the last row.
     */
    private void moveCursorDown() {
        if (this.cursorIndex < this.columns * (this.rows - 1)) {
            this.cursorIndex += this.columns;
        }
    }

    /**
     * Returns the index of the first empty slot, or 0 when every slot holds a tile.
     */
    private int findEmptyCell() {
        for (int i = 0; i < this.cells.length; i++) {
            if (this.cells[i] == null) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Clears the selection mark on all tiles and on the exit, then follows advance() from the
     * player piece until it yields null or the exit; goalReached is only ever set here, never
     * cleared.
     */
    private void updateBoard() {
        for (int i = 0; i < this.cells.length; i++) {
            if (this.cells[i] != null) {
                Piece.setSelected(this.cells[i], false);
            }
        }
        Piece.setSelected(this.exitCell, false);
        // Follow the chain from the player piece to see whether it reaches the exit.
        Piece current = this.playerCell.advance();
        while (current != null) {
            if (current == this.exitCell) {
                this.goalReached = true;
                Piece.setSelected(this.exitCell, true);
                break;
            }
            current = current.advance();
        }
        // Out of moves and unsolved: the tutorial flag is set, so the tutorial does not start
        // again, and the level ends without setting the pass flag.
        if (this.remainingMoves <= 0 && !this.goalReached) {
            GameData.setValue("Tiếp thủy Quản giáo học", 1);
            this.finishLevel();
        }
    }

    /**
     * Slides the tile under the cursor into the empty slot, with the same budget, wrap and
     * adjacency checks and the same move bookkeeping as the select case in keyPressed.
     */
    private void slideTile() {
        if (this.remainingMoves == 0) {
            return;
        }
        int emptyIndex = 0;
        int i = 0;
        while (i < this.cells.length) {
            if (this.cells[i] == null) {
                emptyIndex = i;
                break;
            }
            i++;
        }
        if (this.cursorIndex % this.columns == 0 && this.cursorIndex - emptyIndex == 1) {
            return;
        }
        if (this.cursorIndex % this.columns == this.columns - 1 && emptyIndex - this.cursorIndex == 1) {
            return;
        }
        if (Math.abs(emptyIndex - this.cursorIndex) == 1 || Math.abs(emptyIndex - this.cursorIndex) == this.columns) {
            if (this.active) {
                int[] displayOrder = new int[] {0x00, 0x03, 0x04, 0x07};
                int markerIndex = this.moveIndex - this.remainingMoves;
                if (displayOrder[markerIndex] != this.cursorIndex) {
                    this.active = false;
                }
            }
            this.cells[emptyIndex] = this.cells[this.cursorIndex];
            this.cells[this.cursorIndex] = null;
            --this.remainingMoves;
            this.moveCountText[this.moveCountText.length - 1] = (char) (48 + this.remainingMoves);
            this.cells[emptyIndex].setIndex(emptyIndex);
            this.updateBoard();
        }
    }

    /**
     * Cursor steps through the flat index, clamped to the array bounds; left and right therefore
     * wrap between rows.
     */
    private void moveCursorLeft() {
        if (this.cursorIndex > 0) {
            this.cursorIndex--;
        }
    }

    private void moveCursorRight() {
        if (this.cursorIndex < this.rows * this.columns - 1) {
            this.cursorIndex++;
        }
    }

    /**
     * Moves the cursor up one row unless it is already on the top row.
     */
    private void moveCursorUp() {
        if (this.cursorIndex >= this.columns) {
            this.cursorIndex -= this.columns;
        }
    }

    /**
     * Acts only on messageBox page 0x64 (100). With at least 5000 money the fee is taken, the pass
     * flag is set and the puzzle ends unsolved; otherwise a choice prompt quoting the current
     * money is shown in the stage message box under page 8.
     */
    public final void onShow() {
        switch (this.messageBox.pageIndex) {
            case 0x64:
                if (GameData.player.money >= 5000) {
                    GameData.player.money -= 5000;
                    GameData.setValue("Qua cửa trò chơi", 1);
                    this.finishLevel();
                } else {
                    StringBuffer promptBuilder = new StringBuffer();
                    promptBuilder.append("Bạn chỉ còn ");
                    promptBuilder.append(GameData.player.money);
                    promptBuilder.append(", không đủ trả phí lần này");
                    promptBuilder.append(5000);
                    promptBuilder.append(" kim tiền, có mua thêm kim tiền không?");
                    GameData.stage.messageBox.pageIndex = 0x08;
                    GameData.stage.messageBox.showChoice(promptBuilder.toString().toCharArray());
                }
                break;
            default:
                break;
        }
    }

    public final void onHide() {
    }

    public final ScriptPlayer getPage() {
        return null;
    }

    public static Image getBorderImage(PuzzleScreen screen) {
        return screen.borderImage;
    }

    public static Image getWallImage(PuzzleScreen screen) {
        return screen.wallImage;
    }

    public static int getColumns(PuzzleScreen screen) {
        return screen.columns;
    }

    public static int getRows(PuzzleScreen screen) {
        return screen.rows;
    }

    public static Piece getExitCell(PuzzleScreen screen) {
        return screen.exitCell;
    }

    /**
     * Static accessors that read private board state from a given screen; getCells returns the
     * live array, so writes through it change this board.
     */
    public static Piece[] getCells(PuzzleScreen screen) {
        return screen.cells;
    }
}
