/*
 * Drains a fixed queue of packed key events and gives each key to the first modal flow whose flag
 * is set: game over, text clearing, paged scrolling text, fade, map guide, quest, equip and
 * upgrade tutorials, other tutorials, shop, then the help views. A key is passed to the Controller
 * only if no flow consumes it. The tutorial flows take over the MessageBox by setting its listener
 * to null or to another value, and hand it back to this screen when they finish. The class also
 * keeps a per-profile counter table that is written and read in a fixed binary layout ending in a
 * checksum, and sets up the timers and buffers for screen transitions.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Widget implements Scene, Runnable {

	private Image			backImage;
	private Actor			itemList;
	private Actor			battleCursor;
	public Controller		input;
	/** Queued events: key code in the high 16 bits, event code in the low 16 bits. */
	private int[]			actionQueue		= new int[100];
	private int				cursorIndex;
	/**
	 * Count of queued events; processKeyQueue reads entries 0 up to this value and then resets it
	 * and cursorIndex to 0.
	 */
	private int				eventQueueHead;
	public int				statusValue;
	private boolean			gameOver;
	private boolean			active;
	private Image			dialogImage;
	private boolean			hasDrawn;
	private char[]			titleText2;
	private int[]			indexTable;
	private char[]			labelText;
	private char[]			hintText;
	private char[]			extraText;
	private Actor			indicator;
	private boolean			fading;
	private Image			fadeFrame;
	private int[]			fadeBuffer;
	/**
	 * Threshold that backgroundColor, used here as a fade progress counter, must pass before a
	 * confirm key can end the fade.
	 */
	private int				bannerHeight	= 34;
	private int				rowHeight		= 15;
	public boolean			exitRequested;
	private int				pageIndex;
	public long				startTime;
	public TextLayout		audio;
	public boolean			dialogOpen;
	public char[]			titleText;
	public char[]			nameText;
	public int[]			lineColors;
	private Actor			dialogView;
	public ScriptPlayer		menu;
	private BitmapFont		fontRenderer;
	public boolean			blocked;
	private int				targetX;
	private int				stepY;
	private int				screenWidth		= 320;
	private int				screenHeight	= 198;
	private byte[]			cacheSlots;
	private byte[]			slotOffsets;
	private boolean[]		slotFlipped;
	private Actor3[]		slotItems;
	private short[]			slotCodes;
	private byte[]			effectTimers;
	private byte[]			slotDigitCount;
	private byte[]			slotNext;
	private byte[]			slotPrev;
	private boolean			busy6;
	private int				counter;
	public boolean			ready;
	private char[][]		messageQueue	= new char[100][];
	private ItemManager		dataStore;
	private ImageCache		imageBank;
	private TextTable		textBundle;
	public boolean			hasMenuOpen;
	private int				backgroundColor;
	private ShopScreen		dialogBox;
	public MessageBox		messageBox;
	public boolean			clearingText;
	private Engine			gameData;
	private boolean			fadingOut;
	private char[]			fadeText;
	private int				scrollPos;
	private int				scrollLen;
	private boolean			fadeReversing;
	private int				fadeAlpha;
	private boolean			dirty;
	private int				mode;
	private int				modeTimer;
	private char[]			infoText, infoLabel;
	private boolean			isActive;
	private boolean			sideIndicatorShown;
	private boolean			centerIndicatorShown;
	public boolean			isFlashing;
	private boolean			equipMode;
	private int				equipStep;
	private int				equipOffset;
	private int				checksum;
	/**
	 * Counts keyed by the id of currentProfile; profiles with no entry count as 0.
	 */
	private Hashtable<String, Integer>	counters2;
	public Actor2			currentProfile;
	private boolean			helpOpen;
	private int				frameCounter;
	private int				selectedIndex;
	private boolean			confirming;
	private int[]			thresholds;
	private SkillEffect		selectedItem;
	private SkillEffect		battleTarget;
	/**
	 * Position i here gives selectedSlot2 = i + 1 and equipOffset = 30 + 26 * i in setMode.
	 */
	private short[]			equipIds		= {
			0, 1, 3, 4, 5, 6, 7, 8 };
	private short[]			bagIds			= {
			10, 11, 12, 13, 14, 15 };
	private short[]			petIds			= {
			122, 123, 124 };
	private short[]			bottomSlots		= {
			118, 119, 120, 121 };
	private short[]			armorIds		= {
			81, 34, 36, 35, 38 };
	private boolean			inBottomRow;
	public static boolean	bgmEnabled;
	private boolean			confirmOpen;
	public static boolean	disabled;
	private boolean			confirmPending2;
	private int				dialogStep;
	private char[]			introText;
	private char[]			introText4;
	private char[]			confirmText;
	private char[]			introText3;
	public static boolean	fullScreen;
	private static boolean	cutsceneDone;
	public boolean			exitRequested2;
	public static boolean	debugMode;
	private boolean			cursorOn;
	public boolean			battleStarted;
	private boolean			equipping;
	public boolean			isEnabled;
	private boolean			questActive;
	private boolean			guideActive;
	private int				mapStep;
	public boolean			redraw;
	public int				viewMode;
	private int[]			listValues;
	private int[]			backgroundTiles;
	public boolean			showHelp;
	private int[]			choices;
	private int				choiceIndex;
	public int				scrollPos2;
	private int				selectedSlot2;
	private int				tab;
	private int				currentStop;
	private Task[]			columnItems;
	private boolean			detailMode;
	private Task			activeStop;
	private boolean			endingActive;

	/**
	 * Handles every pending event in one pass, in the order queued. It is synchronized on this
	 * object, so no other synchronized method of this object runs while the queue is drained. Each
	 * modal branch ends with continue, so the order of the checks below decides which flow owns a
	 * key.
	 */
	private synchronized void processKeyQueue() {
		for (int head = 0; head != eventQueueHead; head++) {
			// Indices that reach the end of the 100-entry array wrap to 0.
			if (head >= actionQueue.length) head = 0;
			// Example: a packed value of (-7 << 16) gives ch = -7 and obj = 0.
			int ch  = actionQueue[head] >> 16; // hi bits = key code
			int obj = actionQueue[head] & 0xffff; // lo bits = event code
			// Only event code 0 goes through the key routing; any other code is handed to
			// dispatchKey2 with the key.
			if (obj == 0) {
				if (gameOver && active) {
					if (ch == -7) GameData.setValue("GAMEOVER", 1);
					continue;

				} else if (clearingText) {
					if (ch == -7) {
						clearingText = false;
						menu.resume();
					}
					continue;

				} else if (fadingOut) {
					switch (ch) {
					case -5:
					case 53:
						// Reveals fadeText one '$'-separated page per press. Example for "ab$cd":
						// the first press sets scrollLen to 2, the second skips the '$' to
						// scrollPos 3, the third sets scrollLen to 1, and the fourth hits the last
						// index and starts the reverse fade at alpha 255.
						if (!fadeReversing) {
							int breakIdx = scrollPos + scrollLen;
							// This is checked before indexing, so the final character ends the
							// text even if it is not '$'.
							if (breakIdx == fadeText.length - 1) {
								fadeReversing = true;
								fadeAlpha     = 255;
								break;
							}
							if (fadeText[breakIdx] != '$') {
								// Search forward for next '$' or end of text
								char[] buf = fadeText;
								int    len = buf.length;
								for (int x = breakIdx; x < len; x++) {
									if (buf[x] == '$' || x == len - 1) {
										scrollLen = x - scrollPos;
										break;
									}
								}
							} else {
								// Already on a '$' boundary — skip it, reset length
								scrollPos += scrollLen + 1;
								scrollLen  = 0;
								// Skipping a trailing '$' can move the position past the end,
								// which also ends the text.
								if (scrollPos >= fadeText.length) {
									fadeReversing = true;
									fadeAlpha     = 255;
								}
							}
						}
					}
					continue;

				} else if (fading) {
					if (ch == -5 || ch == 53) {
						// Confirm is ignored until the fade counter has passed bannerHeight. The
						// frame and buffer are then dropped before the menu script continues.
						if (backgroundColor > bannerHeight) {
							fading    = false;
							fadeFrame  = null;
							fadeBuffer = null;
							menu.releaseImage();
							menu.run();
						}
					}
					continue;
				}

				if (dialogOpen) {
					// Held keys are cleared, but the current key still reaches input.press at the
					// end of this branch.
					input.clearAll();
				} else {
					if (guideActive) {
						if (ch == -5 || ch == 53) {
							// Three-step map guide. Step 0 focuses activeStop on
							// columnItems[currentStop], step 1 opens view 5 and runs its action,
							// and step 2 returns the message box to this screen and notifies the
							// menu once before dropping it.
							switch (mapStep) {
							case 0:
								messageBox.close();
								activeStop = columnItems[currentStop];
								detailMode = true;
								messageBox.showString("Tr\u00ean b\u1ea3n \u0111\u1ed3 c\u00f3 th\u1ec3 hi\u1ec7n v\u1ecb tr\u00ed c\u1ee7a nhi\u1ec7m v\u1ee5 k\u1ebf ti\u1ebfp");
								mapStep = 1;
								break;
							case 1:
								messageBox.close();
								viewMode = 5;
								resetPage();
								handleAction();
								messageBox.showString("D\u00f9ng c\u00e1c n\u00fat m\u0169i t\u00ean \u0111\u1ec3 di chuy\u1ec3n xem to\u00e0n b\u1ed9 B\u1ea3n \u0111\u1ed3. Tr\u00ean b\u1ea3n \u0111\u1ed3, h\u00ecnh \u0110\u1ea7u ng\u01b0\u1eddi l\u00e0 v\u1ecb tr\u00ed hi\u1ec7n t\u1ea1i c\u1ee7a b\u1ea1n. H\u00ecnh d\u1ea5u ! l\u00e0 v\u1ecb tr\u00ed th\u1ef1c hi\u1ec7n nhi\u1ec7m v\u1ee5 ti\u1ebfp theo");
								mapStep = 2;
								break;
							case 2:
								messageBox.close();
								guideActive = false;
								messageBox.listener = this;
								if (menu != null) {
									menu.onEvent(0, null);
									menu = null;
								}
							}
						}
						continue;
					}

					// A single confirm key ends the quest note and restores the message box
					// listener and scroll.
					if (questActive) {
						if (ch != -5 && ch != 53) continue;
						messageBox.close();
						showHelp    = false;
						isEnabled   = true;
						questActive = false;
						messageBox.listener = this;
						messageBox.scrollY  = 0;
						continue;
					}

					if (equipping) {
						if (ch != -5 && ch != 53) continue;
						messageBox.close();
						equipping     = false;
						battleStarted = true;
						showHelp      = false;
						messageBox.listener = this;
						messageBox.scrollY  = 0;
						continue;
					}

					if (equipMode) {
						if (ch != -5 && ch != 53) continue;
						handleEquipStep(ch);
						continue;
					}

					// Upgrade tutorial driven by dialogStep. No case handles 6, so at step 6 every
					// key is consumed with no effect. Step 7 runs on any key.
					if (confirmPending2) {
						switch (dialogStep) {
						case 0:
							if (ch == -5 || ch == 53) {
								messageBox.close();
								messageBox.showText(introText);
								dialogStep = 1;
							}
							break;

						case 1:
							if (ch == -5 || ch == 53) {
								messageBox.close();
								dialogStep = 2;
							}
							break;

						case 2:
							// At this step -7 is swallowed. A confirm key first closes any open
							// message. Codes -1 and 50 are ignored unless confirming or
							// inBottomRow is set.
							if (ch == -7) {
								break;
							}
							if ((ch == -5 || ch == 53 || ch == -6)
									&& messageBox.isActive()) {
								messageBox.close();
								break;
							}
							if (!confirming && !inBottomRow && (ch == -1 || ch == 50)) {
								break;
							}
							handleUpgradeKey(ch);
							if ((ch == -5 || ch == 53 || ch == -6) && selectedItem != null) {
								// The twelve segment lengths sum to 94. Each length is paired with
								// the colour at the same index, and the colours alternate between
								// two values.
								int[] confirmLineLengths = {
									11,
									4,
									5,
									4,
									3,
									4,
									27,
									6,
									7,
									7,
									9,
									7 };
								int[] confirmLineColors = {
									16777215,
									16711680,
									16777215,
									16711680,
									16777215,
									16711680,
									16777215,
									16711680,
									16777215,
									16711680,
									16777215,
									16711680 };
								messageBox.showTextLines(introText4, confirmLineLengths, confirmLineColors);
								dialogStep = 3;
							}
							break;

						case 3:
							if (ch == -5 || ch == 53) {
								messageBox.showText(confirmText);
								dialogStep = 4;
							}
							break;

						case 4:
							if (ch == -5 || ch == 53) {
								messageBox.close();
								dialogStep = 5;
							}
							break;

						case 5:
							if (ch == -7) {
								break;
							}
							if ((ch == -5 || ch == 53) && messageBox.isActive()) {
								messageBox.close();
							} else {
								// A confirm key here moves the tutorial to step 6 only once
								// handleUpgradeKey has left a battleTarget.
								handleUpgradeKey(ch);
								if (ch == -5 || ch == 53) {
									if (battleTarget != null) {
										dialogStep = 6;
									}
								}
							}
							break;

						case 7:
							messageBox.close();
							// Three segments of 17, 6 and 8 characters, 31 in all, with the middle
							// one in the second colour.
							int[] trainingLineLengths = {
									17,
									6,
									8 };
							int[] trainingLineColors = {
									16777215,
									16711680,
									16777215 };
							messageBox.showTextLines(introText3, trainingLineLengths, trainingLineColors);
							dialogStep = 8;
							break;

						case 8:
							if (ch == -5 || ch == 53) {
								messageBox.close();
								// disabled is static, so ending this tutorial affects every
								// GameScreen instance.
								disabled = true;
								confirmPending2 = false;
								messageBox.listener = this;
							}
							break;
						}
						continue;
					}

					if (confirmOpen) {
						handleMenuKey2(ch);
						continue;
					}

					if (exitRequested2 && handleTutorialKey(ch)) {
						continue;
					}

					if (cursorOn) {
						handleSpiritTutorial(ch);
						continue;
					}

					if (endingActive) {
						handleInput(ch);
						continue;
					}

					// An open message box drops held keys, but the current key is still pressed
					// below.
					if (messageBox.isActive()) {
						input.clearAll();
					} else {
						// A busy shop takes every key before the help views or global keys are
						// considered.
						if (dialogBox != null && dialogBox.isBusy()) {
							dialogBox.handleKeyCode(ch);
							continue;
						}

						if (showHelp) {
							// View 5 gets the raw key through the Controller and keeps its held
							// state. All other views clear it after handling.
							if (viewMode == 5) {
								input.press(ch);
							}

							if (redraw) {
								handleBattleKey(ch);
							} else {
								switch (ch) {
								case -7:
									showHelp = false;
									break;
								case -6:
								case -5:
								case -2:
								case 53:
								case 56:
									handleAction();
									break;
								case -4:
								case 54:
									// Views cycle through 0 to 6 in both directions. Example: 6 +
									// 1 becomes 7, which wraps to 0, and 0 - 1 wraps to 6.
									viewMode++;
									if (viewMode > 6) {
										viewMode = 0;
									}
									resetPage();
									break;
								case -3:
								case 52:
									viewMode--;
									if (viewMode < 0) {
										viewMode = 6;
									}
									resetPage();
									break;
								default:
									break;
								}
							}

							if (viewMode != 5) {
								input.clearAll();
							}

							continue;
						}

						if (blocked) {
							continue;
						}

						// -6 opens the help views only when no menu is open. It reloads items and
						// always starts at view 0 with the scroll reset.
						if (!hasMenuOpen && ch == -6) {
							showHelp   = true;
							updateItemPosition();
							loadItems();
							redraw = false;
							viewMode = 0;
							scrollPos2 = 0;
							handleAction();
							continue;
						}

						if (ch == -7) {
							if (dialogBox != null) {
								dialogBox.openMenu();
							}
							continue;
						}

						if (ch == 55) {
							openHelp();
							continue;
						}

						if (GameData.menuState != null) {
							GameData.menuState.handleKey(ch);
						}
					}
				}

				// Reached only by code-0 keys that no branch above consumed with continue.
				input.press(ch);
			} else {
				dispatchKey2(ch);
			}
		}

		// The whole queue is consumed in one pass, so both positions restart at 0.
		eventQueueHead = 0;
		cursorIndex    = 0;
	}

	/**
	 * Every slot array is sized for 20 slots. dialogBox is copied from GameData.shopScreen and is
	 * null-checked wherever it is used.
	 */
	public GameScreen() {
		short[] emptyCodes = {0, 0, 0, 0, 0};
		selectedIndex = -1;
		thresholds = new int[]{100, 85, 70, 55, 40, 25, 10, 1};
		redraw = false;
		viewMode = 1;
		listValues = new int[]{0, 1, 2, 3, 4, 5, 6};
		backgroundTiles = new int[]{7, 8};
		choices = new int[]{0, 1, 2, 3, 4};
		choiceIndex = 0;
		selectedSlot2 = 0;
		tab = 0;
		short[] presetCodes = {21, 30, 127, 30, 115, 125, 34, 35, 36, 38};
		visible = true;
		input = new Controller();
		fontRenderer = BitmapFont.getInstance();
		dialogView = new Actor();
		cacheSlots = new byte[100];
		slotOffsets = new byte[20];
		slotCodes = new short[20];
		slotFlipped = new boolean[20];
		slotItems = new Actor3[20];
		slotDigitCount = new byte[20];
		slotNext = new byte[20];
		slotPrev = new byte[20];
		effectTimers = new byte[20];
		int offset = 0;
		// Slot i starts at 5 * i in cacheSlots, for example slot 19 at 95, so 20 slots of 5 fill
		// the 100 bytes.
		for (int i = 0; i < 20; i++) {
			slotOffsets[i] = (byte) offset;
			offset += 5;
		}
		dataStore = ItemManager.getInstance();
		imageBank = ImageCache.getInstance();
		gameData = Engine.getInstance();
		textBundle = TextTable.getInstance();
		messageBox = new MessageBox();
		messageBox.listener = this;
		dialogBox = GameData.shopScreen;
		infoText = textBundle.get((short) 144);
		infoLabel = textBundle.get((short) 145);
		extraText = textBundle.get((short) 189);
		counters2 = new Hashtable<>();
	}

	/**
	 * Also resets static flags, which are shared by all instances, not just this one.
	 */
	public final void clearAll() {
		this.isFlashing = false;
		this.battleStarted = false;
		this.isEnabled = false;
		bgmEnabled = false;
		cutsceneDone = false;
		disabled = false;
		debugMode = false;
		fullScreen = false;
	}

	/**
	 * Returns 0 when there is no current profile or the profile has no entry yet.
	 */
	public final int getCount() {
		if (this.currentProfile == null) {
			return 0;
		}

		Integer value = (Integer) counters2.get(this.currentProfile.id);

		return value == null ? 0 : value.intValue();
	}

	/**
	 * Does nothing without a profile. The first call for a profile stores 1.
	 */
	public final void incrementCount() {
		if (this.currentProfile == null) {
			return;
		}

		Integer value = (Integer) counters2.get(this.currentProfile.id);
		int count = (value == null ? 0 : value.intValue()) + 1;

		value = new Integer(count);
		counters2.put(this.currentProfile.id, value);
	}

	/**
	 * Layout: one byte with the entry count, then a UTF key and a short value per entry, then the
	 * checksum as a short. Reading back with signed byte and short means the data round-trips only
	 * for up to 127 entries and for values from -32768 to 32767.
	 */
	private void writeCounters(DataOutputStream stream) throws IOException {
		Enumeration keys = this.counters2.keys();
		stream.writeByte(this.counters2.size());
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			Integer value = (Integer) this.counters2.get(key);

			stream.writeUTF(key);
			stream.writeShort(value.intValue());
		}

		stream.writeShort(this.checksum);
	}

	/**
	 * Replaces the table outright. The reads must stay in the same order as writeCounters.
	 */
	private void readCounters(DataInputStream stream) throws IOException {
		this.counters2 = new Hashtable<>();
		int count = stream.readByte();
		for (int i = 0; i < count; i++) {
			String key = stream.readUTF();
			int value = stream.readShort();
			this.counters2.put(key, new Integer(value));
		}

		this.checksum = stream.readShort();
	}

	/**
	 * Starts the equip tutorial. Example: key 3 misses at indices 0 and 1, raising equipOffset
	 * from 30 to 82, then matches at index 2, giving slot 3. Key 9 gives slot 0 and offset 0. A
	 * key not in equipIds leaves selectedSlot2 unchanged with offset 238. Setting the listener to
	 * null keeps the message box from reporting back while processKeyQueue sends confirm keys to
	 * handleEquipStep.
	 */
	public final void setMode(short itemKey) {
		this.equipMode = true;
		this.equipStep = 0;
		this.viewMode = 1;
		this.redraw = true;
		this.tab = 1;

		this.loadItems();
		if (itemKey != 9) {
			this.equipOffset = 30;
			int length = equipIds.length;
			for (int i = 0; i < length; ++i) {
				if (equipIds[i] == itemKey) {
					this.selectedSlot2 = i + 1;
					break;
				}

				this.equipOffset += 26;
			}
		} else {
			this.selectedSlot2 = 0;
			this.equipOffset = 0;
		}

		this.updateHint();
		this.showHelp = true;
		this.messageBox.close();
		this.messageBox.showString("Phi ki\u1ebfm \u0111\u00e3 trang b\u1ecb");
		this.equipStep = 0;
		this.messageBox.listener = null;
	}

	/**
	 * Two confirm presses finish the tutorial. The first shows a two-segment text and marks item
	 * 9. The second unmarks it, hands the message box back, and sets isFlashing.
	 */
	private void handleEquipStep(int key) {
		if (key != -5 && key != 53) {
			return;
		}

		switch (this.equipStep) {
			case 0 : {
				this.messageBox.close();
				int[] lineLengths = {34, 4};
				int[] colors = {16777215, 16711680};
				this.messageBox.showTextLines("C\u00f3 t\u1ea5t c\u1ea3 8 thanh Phi Ki\u1ebfm, c\u00f3 th\u1ec3 c\u00e0y theo K\u1ecbch b\u1ea3n ho\u1eb7c mua s\u1eafm, g\u00f3p \u0111\u1ee7 8 thanh Phi Ki\u1ebfm c\u00f3 th\u1ec3 \u0111\u1ea1t \u0111\u01b0\u1ee3c Th\u01b0\u1ee3ng c\u1ed5 Th\u1ea7n ki\u1ebfm - M\u1ed9c Thi\u00ean Th\u1ea7n Ki\u1ebfm"
						.toCharArray(), lineLengths, colors);
				GameData.menuState.markItem((short) 9);
				this.updateSelection(1, 0);
				this.equipStep = 1;
				return;
			}
			case 1 :
				GameData.menuState.unmarkItem((short) 9);
				this.updateHint();
				this.messageBox.close();
				this.messageBox.listener = this;
				this.equipMode = false;
				this.isFlashing = true;
				break;
			default :
				break;
		}
	}

	/**
	 * Both indicator methods dereference indicator, so it must be assigned before either is
	 * called.
	 */
	public final void showSideIndicator() {
		this.sideIndicatorShown = true;
		this.indicator.reset();
		this.indicator.x = 270;
		this.indicator.y = 20;
	}

	public final void showCenterIndicator() {
		this.centerIndicatorShown = true;
		this.indicator.reset();
	}

	/**
	 * Only activation changes state. It switches the menu to state 2 and opens view 6 with
	 * scrollPos2 at 1.
	 */
	public final void setActive(boolean isActive) {
		this.isActive = isActive;
		if (!isActive) {
			return;
		}
		GameData.menuState.state = 2;
		GameData.menuState.refresh();
		this.redraw = true;
		this.showHelp = true;
		this.viewMode = 6;
		this.resetPage();
		this.scrollPos2 = 1;
	}

	/**
	 * Restarts the fade counter at 0 and fills all 19200 entries of a new buffer with 16777215.
	 * processKeyQueue then blocks dismissal until the counter passes bannerHeight.
	 */
	public final void setBackground(Image backImage) {
		this.backgroundColor = 0;
		this.fading = true;
		this.fadeFrame = backImage;
		this.fadeBuffer = new int[19200];
		int length = this.fadeBuffer.length;
		for (int idx = 0; idx < length; ++idx) {
			this.fadeBuffer[idx] = 16777215;
		}
	}

	/**
	 * Only -7 has an effect; it sets the GAMEOVER value to 1.
	 */
	private static void handleGameOverKey(int key) {
		switch (key) {
			case -7 :
				GameData.setValue("GAMEOVER", 1);
			default :
				break;
		}
	}

	/**
	 * Same rule as the fade branch of processKeyQueue: a confirm key ends the fade only after the
	 * counter passes bannerHeight.
	 */
	private void handleExitKey(int key) {
		switch (key) {
			case -5 :
			case 53 :
				if (this.backgroundColor > this.bannerHeight) {
					this.fading = false;
					this.fadeFrame = null;
					this.fadeBuffer = null;
					this.menu.releaseImage();
					this.menu.run();
				}
			default :
				break;
		}
	}

	private void drawAboutMenu(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 320, 240);
		graphics.setColor(16777215);
		// Half the wrapped height is subtracted from 120 to centre the text vertically. Example: a
		// height of 60 puts the top at 90.
		int y = this.fontRenderer.measureHeight(this.titleText2, 280) >> 1;
		this.fontRenderer.drawWrapped(graphics, this.titleText2, 20, 120 - y, 280);
		this.fontRenderer.drawAligned(graphics, "V\u1ec1 menu ch\u00ednh", 320, 240, 40);
	}

	private void drawMap(Graphics g) {
		// The cached image is drawn only after hasDrawn is set and while no menu is open.
		if (this.hasDrawn && !this.hasMenuOpen) {
			g.drawImage(this.dialogImage, 0, 0, 0);
		}
	}

	/**
	 * Each mode sets its own timer: 1 gives 10, 6 gives 200, 107 gives 45. Modes 9 and 10 get a
	 * buffer filled with 16777215. Mode 11 gets a new buffer left at Java's default zeros. Modes
	 * not listed keep the previous modeTimer.
	 */
	public final void selectSlot(int mode) {
		this.dirty = true;
		this.mode = mode;
		switch (this.mode) {
			case 1 :
				this.modeTimer = 10;
				break;
			case 2 :
			case 3 :
			case 4 :
			case 5 :
			case 7 :
			case 8 :
				this.modeTimer = 0;
				break;
			case 6 :
				this.modeTimer = 200;
				break;
			case 9 :
			case 10 : {
				this.fadeBuffer = new int[19200];
				int length = this.fadeBuffer.length;
				for (int idx = 0; idx < length; ++idx) {
					this.fadeBuffer[idx] = 16777215;
				}

				this.modeTimer = 0;
				break;
			}
			case 11 :
				this.fadeBuffer = new int[19200];
				this.modeTimer = 0;
				break;
			case 107 :
				this.modeTimer = 45;
				break;
			default :
				break;
		}
	}
}
