/*
 * Paints a 320x240 game screen and loads the images and actors it draws. In states 2 and 4, paint
 * picks one full-screen mode (game-over text, fading text, the second half of a fade, scrolling
 * text, help, or the ending inventory). Otherwise it draws the world layers shifted 42 pixels down
 * at the camera offset, then the HUD, overlays, shop and dialog. initScene fills the image and
 * actor fields and must run before paint, which reads them without null checks. Each paint call
 * also advances counters such as fadeStep, quakeStep, beamFrame, popupTicks and textScroll, so one
 * call is one frame of animation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Widget implements Scene, Runnable {
	private Image backgroundImage;
	private byte[] imageData;
	private Actor itemList;
	private Actor battleCursor;
	private Image frameImage;
	public Controller controller;
	private int phase;
	public int camX;
	public int camY;
	private boolean gameOver;
	private boolean active;
	private Image dialogImage;
	private char[] gameOverText;
	private char[] hintText;
	private char[] subtitleText;
	private boolean loaded;
	private Actor fallbackSprite;
	public Actor cursorSprite;
	private boolean fading;
	private Image fadeFrame;
	private int[] fadeBuffer;
	/**
	 * Fade length in frames. Steps 0 to 17 raise the overlay alpha by 15 per step, reaching 255 at
	 * step 17. Steps 18 to 34 lower it again, so step 34 gives 510 - 510 = 0.
	 */
	private int fadeDuration = 34;
	private int stepSize = 15;
	private Actor popupSprite;
	private boolean popupActive;
	public Actor mapLayer;
	public int screenState = 0;
	private int cursorIndex;
	public long startTime;
	public TextLayout popupText;
	public int popupTicks;
	public boolean dialogOpen;
	private Image iconImage1;
	private Image iconImage2;
	private Image iconImage3;
	public Image bottomImage;
	public char[] nameText;
	public int[] lineOffsets;
	public int[] lineColors;
	public short levelId;
	private Actor footerPanel;
	private int pathIndex = 0;
	private int dialogX;
	private int dialogY;
	public ScriptPlayer scriptPlayer;
	private BitmapFont fontRenderer;
	public boolean paused;
	private int dialogWidth;
	private int dialogHeight;
	private int layoutWidth = 320;
	private Image blinkImage;
	private Image bannerImage;
	private Image overlayImage;
	private int stepX;
	private Actor activeSprite;
	public boolean closeActive;
	private boolean succeeded;
	public boolean ready;
	private ItemManager dataStore;
	private ImageCache imageBank;
	private int flashColor;
	private boolean flashing;
	private boolean shaking;
	private int shakeTicks;
	public Actor helpSprite;
	public boolean hasMenuOpen;
	public boolean blank;
	private int fadeStep;
	private boolean quaking;
	private int quakeStep = 0;
	public ObjectInfo objectInfo;
	public Actor[] panels = new Actor[2];
	private Actor effectSprite;
	private boolean confirmed;
	private boolean beamActive;
	private int beamFrame;
	private Actor bonusSprite;
	private ShopScreen shopScreen;
	public DialogScreen dialogScreen;
	public boolean scrollingText;
	public char[] textChars;
	public int[] lineBreaks;
	public int textScroll;
	private Engine engine;
	/**
	 * One row per beam frame 0 to 3: outer width, then the inset of the middle band, then the
	 * inset of the core band. For frame 0 the bands are 24, 24 - 4 = 20 and 24 - 18 = 6 pixels
	 * wide.
	 */
	private int[][] beamSizes = {{24, 2, 9}, {18, 2, 7}, {12, 1, 5}, {6, 1, 2}};
	public boolean bannerVisible;
	private int bannerState;
	private boolean fadingText;
	private char[] fadeText;
	private int fadeBackground;
	private int fadeTextColor;
	private boolean fadeReversing;
	private int fadeAlpha;
	private boolean waiting;
	private char[] infoText;
	private char[] titleText;
	private String message;
	private Actor bottomPanel;
	private boolean highlighted;
	private Image[] itemIcons;
	public boolean arrived;
	private boolean soundOn;
	private int count;
	private Actor battleTimer;
	private Actor animator;
	private Image footerImage2;
	private Image hudIcon;
	private Image backdropImage;
	private Image arrowImage2;
	private Image digitImage;
	private int digitHeight;
	private Image levelDigits;
	private int levelDigitHeight;
	private Image cellImage;
	private Image panelImage;
	private Image cursorImage;
	private Image tabImage;
	private Image doorImage;
	private Image chestImage;
	private Image markerImage;
	public Image slotImage;
	private Image barLeft;
	private Image barRight;
	private Image barFill;
	private Image axeImage;
	private Image shieldImage;
	private Image hammerImage;
	private Image ringImage;
	private Image bootsImage;
	private Image amuletImage;
	private Image highlightImage;
	private Image helmImage;
	private Image emptyIcon;
	private Image cursorImage2;
	private Image emptyIconAlt;
	private Image overlayIcon;
	private Image skillIcons;
	private Image checkImage;
	private int skillIconWidth;
	private Image footerImage;
	public boolean showHelp;
	private Actor rightPanel;
	private Actor leftPanel;
	private Actor effectAnim;
	private Image buttonPressedImage;
	private Image backImage;
	private Image buttonImage;
	private Image confirmImage;
	private Image buttonIcon;
	public static int debugCode = 0;
	private boolean endingActive;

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
				int halfHeight = fontRenderer.measureHeight(gameOverText, 280) >> 1;
				fontRenderer.drawWrapped(graphics, gameOverText, 20, 120 - halfHeight, 280);
				// Anchor 40 is the MIDP RIGHT | BOTTOM combination, so the label sits in the
				// bottom-right corner.
				fontRenderer.drawAligned(graphics, "V\u1ec1 menu ch\u00ednh", 320, 240, 40);
				return;
			}
			// Alpha only changes while fadeReversing is set. It falls by 25 per frame, so from 255
			// it drops below zero after 11 frames (255 - 275 = -20). Then the mode ends and the
			// script player gets event 0.
			if (fadingText) {
				ImageUtil.fillScreen(graphics, fadeBackground);
				graphics.setColor(fadeTextColor);
				fontRenderer.alpha = fadeAlpha;
				drawTypedText(graphics, fadeText, 2, 0);
				fontRenderer.resetAlpha();
				if (fadeReversing) {
					fadeAlpha -= 25;
					if (fadeAlpha < 0) {
						fadeReversing = false;
						fadeAlpha = 255;
						fadingText = false;
						scriptPlayer.onEvent(0, null);
					}
				}
				return;
			}
			// Second half of the fade: the frozen frame is shown under the overlay.
			if (fading && fadeStep > fadeDuration >> 1) {
				// fadeStep keeps rising in this branch. Past fadeDuration the overlay returns
				// early, so only the frozen frame is drawn while fading stays set.
				fadeStep++;
				graphics.setColor(0);
				if (fadeFrame != null) {
					graphics.drawImage(fadeFrame, 0, 0, 0);
				}
				drawFadeOverlay(graphics);
				return;
			}
			// Text is clipped to a 280x200 box and drawn textScroll pixels higher each frame, with
			// 14-pixel rows.
			if (scrollingText) {
				ImageUtil.fillScreen(graphics, 0);
				graphics.setClip(20, 20, 280, 200);
				int x = 20;
				int y = 20 - textScroll;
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
					BitmapFont.drawChar(graphics, c, x, y);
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
				int textHeight = y - (20 - textScroll);
				textScroll += 3;
				if (textScroll >= textHeight) {
					scrollingText = false;
					textScroll = 0;
					scriptPlayer.resume();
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
				drawHelpScreen(graphics);
				try {
					if (dialogScreen.isVisible() && !shopScreen.isVisible()) {
						debugCode = 99;
						dialogScreen.draw(graphics);
					}
					debugCode = 10000;
					if (shopScreen.isVisible()) {
						debugCode = 10001;
						shopScreen.draw(graphics);
						debugCode = 10002;
						if (dialogScreen.isVisible()) {
							debugCode = 10003;
							dialogScreen.draw(graphics);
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
				if (dialogScreen.isVisible()) {
					dialogScreen.draw(graphics);
				}
				if (shopScreen.isVisible()) {
					shopScreen.draw(graphics);
					return;
				}
				return;
			}
			// Translations from shake and quake add to the 42-pixel world offset. Only the 42 is
			// undone below, and the full reset later removes the rest.
			applyShake(graphics);
			// Four frames of offsets 3, -3, 1, -1. The offset is horizontal unless the player
			// direction is 0 or 1, in which case it is vertical. quakeStep is not reset here when
			// the quake ends.
			if (quaking) {
				int[] offsets = {3, -3, 1, -1};
				if (quakeStep > 3) {
					quaking = false;
				} else if (GameData.player.direction != 0 && GameData.player.direction != 1) {
					graphics.translate(offsets[quakeStep], 0);
					quakeStep++;
				} else {
					graphics.translate(0, offsets[quakeStep]);
					quakeStep++;
				}
			}
			// The world is drawn 42 pixels lower than the HUD band. Layer order sets overlap:
			// base, ground, events, objects, sprites, effects, tile tops, then the effect layer.
			graphics.translate(0, 42);
			drawBackground(graphics, camX, camY);
			System.currentTimeMillis();
			GameData.groundLayer.draw(graphics, camX, camY);
			drawEvents(graphics);
			GameData.objectLayer.draw(graphics, camX, camY);
			drawSprites(graphics);
			drawEffects(graphics);
			GameData.tileMap.drawTop(graphics, camX, camY);
			GameData.effectLayer.draw(graphics, camX, camY);
			// Each time the sprite finishes, the script player gets 1 if succeeded is set and 0
			// otherwise. With closeActive the sprite is dropped; otherwise it restarts, so the
			// signal repeats on every loop.
			if (activeSprite != null) {
				activeSprite.draw(graphics, camX, camY);
				if (activeSprite.isFinished()) {
					if (scriptPlayer != null) {
						scriptPlayer.signal(succeeded ? 1 : 0);
					}
					if (closeActive) {
						activeSprite = null;
						closeActive = false;
					} else {
						activeSprite.restart();
					}
				} else {
					activeSprite.update();
				}
			}
			// Beam falling on the selected unit; it narrows each frame and ends as a thin line.
			if (beamActive && dataStore.selection[0] != null) {
				// The beam is centred on the selected unit's screen x and starts 30 pixels above
				// its y. It runs 240 pixels down through three nested bands.
				int beamX = dataStore.selection[0].x - camX;
				int beamY = dataStore.selection[0].y - 30 - camY;
				if (beamFrame == 0 || beamFrame == 1 || beamFrame == 2 || beamFrame == 3) {
					int beamWidth = beamSizes[beamFrame][0];
					graphics.setColor(8984834);
					graphics.fillRect(beamX - (beamWidth >> 1), beamY, beamWidth, 240);
					graphics.setColor(16724231);
					graphics.fillRect(beamX - (beamWidth >> 1) + beamSizes[beamFrame][1], beamY,
							beamWidth - (beamSizes[beamFrame][1] << 1), 240);
					graphics.setColor(8984834);
					graphics.fillRect(beamX - (beamWidth >> 1) + beamSizes[beamFrame][2], beamY,
							beamWidth - (beamSizes[beamFrame][2] << 1), 240);
					// The player gets the unit's skill effect when their screen x lies between the
					// beam's current left edge and that edge plus the frame-0 width of 24.
					if (beamX - (beamWidth >> 1) <= GameData.player.x - camX
							&& beamX - (beamWidth >> 1) + beamSizes[0][0] >= GameData.player.x - camX) {
						GameData.player.effect = dataStore.selection[0].skill.createEffect();
					}
				} else if (beamFrame == 4) {
					graphics.setColor(16724231);
					graphics.fillRect(beamX - 1, beamY, 2, 240);
					dataStore.selection[0].visible = false;
				}
				beamFrame++;
			}
			drawIntro(graphics);
			drawShake(graphics);
			drawDialogue(graphics);
			if (!dialogOpen) {
				drawSpeech(graphics);
			}
			drawMap(graphics);
			drawScene(graphics);
			// Undoes only the world offset; the overlays that follow are drawn in HUD coordinates.
			graphics.translate(0, -42);
			graphics.setClip(0, 0, 320, 240);
			// The HUD is hidden only while the banner is visible and in state 1.
			if (!bannerVisible || bannerState != 1) {
				drawHud(graphics);
			}
			drawMessages(graphics);
			drawPopup(graphics);
			// Resets translation to zero, which also discards any shake or quake offset before the
			// screen-space overlays.
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			drawOverlay(graphics);
			graphics.setClip(0, 0, 320, 240);
			drawSlots(graphics);
			drawBanner(graphics);
			drawMenu(graphics);
			drawTriangles(graphics);
			// Captions are drawn when there is no cutscene, or when it has finished and the game
			// is not over.
			if (GameData.cutscene == null || !gameOver && GameData.cutscene != null && GameData.cutscene.isFinished()) {
				drawCaptions(graphics, infoText, titleText);
			}
			drawProgressBar(graphics);
			drawFlash(graphics);
			drawFooter(graphics);
			drawBackdrop(graphics);
			// While the shop is visible, it and any dialog are the last things drawn. The fade,
			// top layer and tick count are skipped for that frame.
			if (shopScreen.isVisible()) {
				shopScreen.draw(graphics);
				if (dialogScreen.isVisible()) {
					dialogScreen.draw(graphics);
				}
				return;
			}
			if (dialogScreen.isVisible()) {
				dialogScreen.draw(graphics);
			}
			// First half of the fade: the overlay is drawn over the live scene.
			if (fading && fadeStep <= fadeDuration >> 1) {
				// Returning here also skips drawTopLayer and the tick count during the first half
				// of a fade.
				fadeStep++;
				drawFadeOverlay(graphics);
				return;
			}
			drawTopLayer(graphics);
			// Clock.ticks advances only on frames that reach the end of the normal world path.
			Clock.ticks++;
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
		engine.loadActor((short) 96, footerPanel);
		footerPanel.x = 305;
		footerPanel.y = 233;
		footerPanel.start();
		MusicPlayer.getInstance().delayFrames = 60;
		footerImage2 = imageBank.getImage((short) 51);
		hudIcon = imageBank.getImage((short) 52);
		backdropImage = imageBank.getImage((short) 53);
		digitImage = imageBank.getImage((short) 54);
		// The digit strip is split into nine equal rows, so each glyph's height is the image
		// height divided by 9. levelDigits below is split the same way.
		digitHeight = digitImage.getHeight() / 9;
		cellImage = imageBank.getImage((short) 55);
		arrowImage2 = imageBank.getImage((short) 56);
		levelDigits = imageBank.getImage((short) 57);
		levelDigitHeight = levelDigits.getHeight() / 9;
		panelImage = imageBank.getImage((short) 58);
		cursorImage = imageBank.getImage((short) 59);
		tabImage = imageBank.getImage((short) 60);
		doorImage = imageBank.getImage((short) 61);
		chestImage = imageBank.getImage((short) 62);
		imageBank.getImage((short) 63);
		markerImage = imageBank.getImage((short) 64);
		slotImage = imageBank.getImage((short) 65);
		barLeft = imageBank.getImage((short) 66);
		barRight = imageBank.getImage((short) 67);
		barFill = imageBank.getImage((short) 68);
		shieldImage = imageBank.getImage((short) 69);
		axeImage = imageBank.getImage((short) 70);
		hammerImage = imageBank.getImage((short) 71);
		ringImage = imageBank.getImage((short) 72);
		bootsImage = imageBank.getImage((short) 73);
		helmImage = imageBank.getImage((short) 74);
		amuletImage = imageBank.getImage((short) 75);
		highlightImage = imageBank.getImage((short) 76);
		emptyIcon = imageBank.getImage((short) 77);
		emptyIconAlt = imageBank.getImage((short) 78);
		cursorImage2 = imageBank.getImage((short) 79);
		skillIcons = imageBank.getImage((short) 135);
		// Each skill icon gets an equal share of the strip width. For example, 180 pixels for 6
		// skill names gives 30.
		skillIconWidth = skillIcons.getWidth() / Player2.skillNames.length;
		checkImage = imageBank.getImage((short) 155);
		overlayIcon = imageBank.getImage((short) 80);
		imageBank.getImage((short) 81);
		imageBank.getImage((short) 82);
		imageBank.getImage((short) 83);
		footerImage = imageBank.getImage((short) 84);
		// Three actors share resource 62 and differ only in animation index 1, 2 or 3. Each
		// restarts after its animation is set so that the new index takes effect.
		effectAnim = new Actor();
		engine.loadActor((short) 62, effectAnim);
		effectAnim.animation = 1;
		effectAnim.restart();
		rightPanel = new Actor();
		engine.loadActor((short) 62, rightPanel);
		rightPanel.animation = 2;
		rightPanel.restart();
		leftPanel = new Actor();
		engine.loadActor((short) 62, leftPanel);
		leftPanel.animation = 3;
		leftPanel.restart();
		buttonImage = imageBank.getImage((short) 130);
		buttonPressedImage = imageBank.getImage((short) 131);
		buttonIcon = imageBank.getImage((short) 153);
		confirmImage = imageBank.getImage((short) 132);
		backImage = imageBank.getImage((short) 133);
		battleTimer = new Actor();
		engine.loadActor((short) 54, battleTimer);
		battleTimer.x = 265;
		battleTimer.y = 188;
		animator = new Actor();
		engine.loadActor((short) 56, animator);
		animator.restart();
		imageBank.getImage((short) 140);
		imageBank.getImage((short) 141);
		loadResources();
		initImages();
		popupSprite = new Actor();
		engine.loadActor((short) 97, popupSprite);
		popupSprite.restart();
		effectSprite = new Actor();
		engine.loadActor((short) 77, effectSprite);
		effectSprite.restart();
		helpSprite = new Actor();
		engine.loadActor((short) 87, helpSprite);
		helpSprite.restart();
		bottomPanel = new Actor();
		engine.loadActor((short) 70, bottomPanel);
		bottomPanel.animation = 7;
		bottomPanel.restart();
		bonusSprite = new Actor();
		engine.loadActor((short) 88, bonusSprite);
		bonusSprite.restart();
		overlayImage = imageBank.getImage((short) 186);
		bannerImage = imageBank.getImage((short) 188);
		blinkImage = imageBank.getImage((short) 187);
		// One animation index per panel; this array must have as many entries as panels.
		short[] animations = {0, 1};
		int length = panels.length;
		for (int i = 0; i < length; i++) {
			panels[i] = new Actor();
			engine.loadActor((short) 89, panels[i]);
			panels[i].animation = animations[i];
			panels[i].restart();
		}
		dialogImage = imageBank.getImage((short) 223);
		// The bank entry is unloaded after the image is fetched, and the field then keeps the copy
		// recoloured with white.
		imageBank.unload((short) 223);
		dialogImage = ImageUtil.recolorImage(dialogImage, 16777215);
		mapLayer = new Actor();
		engine.loadActor((short) 93, mapLayer);
		mapLayer.restart();
		itemList = new Actor();
		engine.loadActor((short) 110, itemList);
		battleCursor = new Actor();
		engine.loadActor((short) 109, battleCursor);
		frameImage = imageBank.getImage((short) 226);
		cursorSprite = new Actor();
		engine.loadActor((short) 108, cursorSprite);
		cursorSprite.restart();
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
		popupActive = true;
		if (popupSprite != null) {
			popupSprite.start();
		}
	}

	private void drawPopup(Graphics graphics) {
		if (!popupActive) {
			return;
		}
		// Placed 40 pixels below the player in world coordinates. It is drawn, then stepped, and
		// the popup ends once its animation finishes.
		popupSprite.x = GameData.player.x;
		popupSprite.y = GameData.player.y + 40;
		popupSprite.draw(graphics, camX, camY);
		popupSprite.update();
		if (popupSprite.isFinished()) {
			popupActive = false;
		}
	}

	private void drawMessages(Graphics graphics) {
		if (popupText == null) {
			return;
		}
		graphics.setColor(popupText.color);
		graphics.setFont(BitmapFont.font);
		int offsetY = 0;
		// Lines are centred at x = 160 (anchor 33 is HCENTER | TOP), starting at y = 120 and
		// stacked by font height.
		int length = popupText.lineBounds.length;
		// lineBounds holds (offset, length) pairs, one pair per line.
		for (int i = 0; i < length; i += 2) {
			graphics.drawChars(popupText.chars, popupText.lineBounds[i], popupText.lineBounds[i + 1], 160, offsetY + 120, 33);
			offsetY += BitmapFont.font.getHeight();
		}
		graphics.setFont(BitmapFont.font);
		popupTicks++;
		// popupTicks counts drawn frames, so a message stays for 31 frames before it is cleared.
		if (popupTicks > 30) {
			popupText = null;
			popupTicks = 0;
		}
	}

	private void drawBackground(Graphics graphics, int x, int y) {
		// When blank or a menu is open, the tile map is replaced by a fill. The fill is 20 pixels
		// larger on each side so that shake and quake offsets never expose the edges.
		if (!blank && !hasMenuOpen) {
			GameData.tileMap.drawBase(graphics, x, y);
			return;
		}
		graphics.setColor(fadeStep);
		graphics.fillRect(-20, -20, 360, 280);
	}

	public final void setFlash(boolean flashing, int flashColor) {
		// The flash covers the whole screen every frame until it is switched off by another
		// setFlash call.
		this.flashing = flashing;
		this.flashColor = flashColor;
	}

	private void drawFlash(Graphics graphics) {
		if (!flashing) {
			return;
		}
		graphics.setColor(flashColor);
		graphics.fillRect(0, 0, 320, 240);
	}

	private void applyShake(Graphics graphics) {
		if (!shaking) {
			return;
		}
		shakeTicks++;
		// Alternates each frame: odd ticks move the view up 3 pixels and even ticks move it down
		// 3. For example, tick 1 gives -3 and tick 2 gives +3.
		if ((shakeTicks & 1) == 0) {
			graphics.translate(0, 3);
			return;
		}
		graphics.translate(0, -3);
	}

	private void drawFadeOverlay(Graphics graphics) {
		// Once fadeStep passes fadeDuration, nothing is drawn.
		if (fadeStep > fadeDuration) {
			return;
		}
		int length = fadeBuffer.length;
		for (int i = 0; i < length; i++) {
			// Keeps each pixel's RGB and replaces only its alpha byte. Step 10 gives 150; step 20
			// gives 510 - 300 = 210.
			fadeBuffer[i] &= 0xffffff;
			if (fadeStep <= fadeDuration >> 1) {
				fadeBuffer[i] |= fadeStep * 15 << 24;
			} else {
				fadeBuffer[i] |= 510 - fadeStep * 15 << 24;
			}
		}
		// The 160x120 buffer is tiled over the four quarters of the screen.
		ImageUtil.drawRgb(graphics, fadeBuffer, 0, 160, 0, 0, 160, 120, true);
		// fadeBuffer must hold at least 160x120 pixels, with scan length 160, for these four
		// copies.
		ImageUtil.drawRgb(graphics, fadeBuffer, 0, 160, 0, 120, 160, 120, true);
		ImageUtil.drawRgb(graphics, fadeBuffer, 0, 160, 160, 0, 160, 120, true);
		ImageUtil.drawRgb(graphics, fadeBuffer, 0, 160, 160, 120, 160, 120, true);
	}
}
