/*
 * Shows a black screen with one randomly chosen text line and the logo text drawn one character
 * longer on each paint, while a background thread asks for repaints every half second. The
 * constructor loads the logo and the ten entries listed in packIds from TextTable. startThread
 * launches run at most once, guarded by the static running flag. run repaints only while
 * repaintEnabled is true and the canvas state is 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Widget implements Runnable {

	private char[] logoChars;
	private int logoLength;
	private int baseY;
	private int frameIndex;
	private static int lastFrame = 3;
	private BitmapFont font = null;
	private short[] packIds = new short[] { 5, 6, 8, 9, 12, 16, 17, 18, 19, 20 };
	private char[][] frames;
	private int randomFrame;
	private int packCount;
	public static boolean running;
	public static boolean repaintEnabled;

	public BattleScreen() {
		TextTable textTable = TextTable.getInstance();
		logoChars = textTable.getText((short) 4);
		logoLength = logoChars.length;
		font = BitmapFont.getInstance();
		baseY = 212;
		visible = true;
		packCount = packIds.length;
		frames = new char[packCount][];
		for (int i = 0; i < packCount; i++) {
			frames[i] = textTable.getText(packIds[i]);
		}
		randomFrame = GameData.randomRange(0, packCount - 1);
	}

	public final void startThread() {
		// running is static, so this guard stops a second repaint thread even when another
		// BattleScreen is created.
		if (running) {
			return;
		}
		running = true;
		new Thread(this).start();
	}

	public final synchronized void run() {
		// The loop ends only once running is set to false.
		while (running) {
			if (repaintEnabled && GameData.canvas.state == 0) {
				GameData.canvas.repaint();
			}
			try {
				Thread.sleep(500L);
			} catch (Exception e) {
			}
		}
	}

	public final void update() {
	}

	private void pickRandomFrame() {
		randomFrame = GameData.randomRange(0, packCount - 1);
	}

	public final void paint(Graphics g) {
		ImageUtil.fillBackground(g, 0);
		g.setColor(16777215);
		ImageUtil.drawText(g, frames[randomFrame], 100, 220);
		// frameIndex cycles 0 to 3, so with a 10-character logo the drawn length goes 7, 8, 9, 10
		// and then back to 7.
		font.drawRun(g, logoChars, 0, logoLength - lastFrame + frameIndex, 10, baseY);
		frameIndex++;
		if (frameIndex > lastFrame) {
			frameIndex = 0;
		}
	}
}
