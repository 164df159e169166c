/*
 * Drives the game's full-screen canvas. The constructor starts a thread whose loop repaints and
 * updates a stack of at most five layers about every 100 ms while state is 0. Painting starts at
 * the topmost visible layer, and key events go only to the top layer. pause, also reached through
 * hideNotify, sets state 1; the next paint shows a title screen and sets state 2, and the next key
 * release returns state to 0. Clearing running ends the loop, closes the music player and destroys
 * the MIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	public boolean running = true;

	/**
	 * 0 runs frames, 1 means paused with the title screen still to draw, and 2 means the title
	 * screen is shown and the next key release resumes.
	 */
	public int state;

	public static long[] frameTimes = new long[10];

	/**
	 * Index layerCount-1 is the top layer and receives keys; with five slots, a sixth push throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Widget[] layers = new Widget[5];

	public static int layerCount = 0;

	private static MusicPlayer engine = null;

	public static Rect viewport = new Rect(0, 0, 320, 240);

	public static long lastUpdateTime = 0L;

	public static int tickCount;

	public static int playTicks;

	private String title;

	public GameCanvas() {
		setFullScreenMode(true);
		new Thread(this).start();

	}

	/**
	 * Menus that already exist are cleared rather than replaced. The save version is the
	 * MIDlet-Version text before the first dot, so "2.1.0" gives "2"; a version without a dot
	 * makes substring throw.
	 */
	public static void initGame() {

		String version = GameData.midlet.getAppProperty("MIDlet-Version");
		GameData.saveVersion = version.substring(0, version.indexOf("."));

		ImageCache.getInstance();

		Engine.init();

		if (engine == null) {
			engine = MusicPlayer.getInstance();
		}

		MissionManager.getInstance();
		GameData.loadItems();

		if (GameData.currentMenu == null) {
			GameData.currentMenu = new Renderer();
		} else
			GameData.currentMenu.clear();

		if (GameData.previousMenu == null) {
			GameData.previousMenu = new Renderer();
		} else
			GameData.previousMenu.clear();

		if (GameData.nextMenu == null) {
			GameData.nextMenu = new Renderer();
		} else
			GameData.nextMenu.clear();

		Renderer.resetPool();
		GameData.map = new GameMap();

		ImageCache.getInstance().cache.clear();
		ScriptPlayer.initResources();

		BitmapFont.getInstance();

		if (GameData.shop == null) {
			GameData.shop = new ShopScreen();
			GameData.shop.loadResources();
		}

		GameData.loadRecords();
		GameData.loadInfo();
	}

	public static void pushIntroLayer() {
		pushLayer(new SplashScreen());
	}

	private static void pushMainLayer() {
		pushLayer(new SplashScreen());
	}

	public static void pushLayer(Widget layer) {
		layers[layerCount] = (layer);
		layerCount++;
	}

	public static void popLayer() {
		if (layerCount <= 0)
			return;
		layers[layerCount - 1] = null;
		layerCount--;
	}

	public final void paint(Graphics g) {
		g.setFont(BitmapFont.font);

		// The title screen is drawn once: a black fill, then white text centred horizontally
		// (anchor 17 is HCENTER|TOP). State then becomes 2, so later paints draw nothing until the
		// game resumes.
		if (this.state == 1) {
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			g.setColor(16777215);
			if (this.title == null) {
				this.title = new String(TextTable.getInstance().getText((short) 110));
			}
			g.drawString(this.title, 160, 120, 17);
			this.state += 1;
			return;
		}

		if (this.state != 0) {
			return;
		}

		System.currentTimeMillis();
		// Paint from the topmost visible layer upwards
		int firstVisible = -1;
		for (int i = layerCount - 1; i >= 0; i--) {
			if (layers[i].visible) {
				firstVisible = i;
				break;
			}
		}
		// With layers 0 to 3 where only 1 and 3 are visible, firstVisible is 3 and only layer 3 is
		// painted; with none visible, nothing is painted.
		if (firstVisible >= 0) {
			for (int i = firstVisible; i < layerCount; i++)
				layers[i].paint(g);
		}

		System.currentTimeMillis();

	}

	private void repaintNow() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Keeps each frame near 100 ms: a 30 ms frame sleeps 70 ms, a 95 ms frame still sleeps the 10
	 * ms minimum, and a frame of 100 ms or more does not sleep.
	 */
	private void runFrame() throws InterruptedException {
		long t = System.currentTimeMillis();
		repaintNow();
		updateLayers();

		long elapsed = System.currentTimeMillis() - t;
		if (elapsed < 100L) {
			long delay = 100L - elapsed;
			if (delay < 10L)
				delay = 10L;
			Thread.sleep(delay);
		}
	}

	private static void sleepBriefly(int elapsed) throws InterruptedException {
		Thread.sleep(100L);
	}

	/**
	 * Exceptions, including interruption, are swallowed so the loop keeps going until running is
	 * false. In state 1 the loop forces one repaint to show the title screen; other non-zero
	 * states only poll every 100 ms.
	 */
	public final synchronized void run() {
		while (this.running) {
			try {
				while ((this.running) && (this.state == 0)) {
					runFrame();
				}

				if (this.state == 1) {
					repaintNow();
					sleepBriefly(100);
				} else {
					sleepBriefly(100);
				}
			} catch (Exception localException) {
			}
		}

		MusicPlayer.getInstance().close();

		GameData.midlet.destroyApp(false);
		GameData.midlet.notifyDestroyed();
	}

	public final void hideNotify() {
		pause();
	}

	/**
	 * Zeroing the controller bits drops any key held at the moment of pausing; the music player is
	 * flagged paused and stopped.
	 */
	public final void pause() {
		if ((this.state == 0) || (this.state == 2)) {
			this.state = 1;
		}
		GameScreen stage = GameData.stage;
		if ((stage != null) && (stage.input != null)) {
			Controller input = stage.input;
			input.bits = 0;
		}
		MusicPlayer p = MusicPlayer.getInstance();
		p.paused = true;
		MusicPlayer.getInstance().stop();
	}

	private void resume() {
		this.state = 0;
		MusicPlayer p = MusicPlayer.getInstance();
		p.paused = false;
		p.playing = false;
	}

	/**
	 * Ignored while the title screen shows or when no layer exists. Otherwise the key is mapped,
	 * for example 't' (116) to KEY_NUM2 (50), and sent to the top layer.
	 */
	public final void keyPressed(int key) {
		if (this.state > 1) {
			return;
		}
		if (layerCount == 0) {
			return;
		}
		// Map letter keys onto the numeric keypad codes
		switch (key) {
		case 109:
			key = 48;
			break;
		case 116:
			key = 50;
			break;
		case 121:
			key = 51;
			break;
		case 102:
			key = 52;
			break;
		case 103:
			key = 53;
			break;
		case 104:
			key = 54;
			break;
		case 118:
			key = 55;
			break;
		case 98:
			key = 56;
			break;
		case 110:
			key = 57;
			break;
		case 117:
			key = 42;
			break;
		case 106:
			key = 35;
		}

		layers[(layerCount - 1)].onKey(key);
	}

	/**
	 * A release in state 2 resumes the game the same way resume does and reaches no layer.
	 * Otherwise the key is mapped as in keyPressed and sent to the top layer.
	 */
	public final void keyReleased(int key) {
		if (this.state > 1) {
			this.state = 0;
			MusicPlayer p = MusicPlayer.getInstance();
			p.paused = false;
			p.playing = false;
			return;
		}
		if (layerCount == 0) {
			return;
		}
		switch (key) {
		case 109:
			key = 48;
			break;
		case 116:
			key = 50;
			break;
		case 121:
			key = 51;
			break;
		case 102:
			key = 52;
			break;
		case 103:
			key = 53;
			break;
		case 104:
			key = 54;
			break;
		case 118:
			key = 55;
			break;
		case 98:
			key = 56;
			break;
		case 110:
			key = 57;
			break;
		case 117:
			key = 42;
			break;
		case 106:
			key = 35;
		}

		layers[(layerCount - 1)].onKeyReleased(key);
	}

	/**
	 * Records the update time and updates every layer whose enabled flag is false. It then
	 * advances the music player unless the stage reports busy3.
	 */
	private static void updateLayers() {
		if (layerCount == 0)
			return;
		lastUpdateTime = System.currentTimeMillis();
		for (int i = 0; i < layerCount; i++) {
			if (!layers[i].enabled) {
				layers[i].update();
			}
		}

		if ((engine != null) && ((GameData.stage == null) || (!GameData.stage.busy3))) {
			engine.update();
		}

		System.currentTimeMillis();
	}
}
