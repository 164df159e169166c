/*
 * Shows the logos listed in /logo.fs, one at a time, on white for two seconds each, then replaces
 * itself with MenuScreen2. The same file can set GameData.statePath and stateName. When the file
 * is missing or empty, or no image loads, the menu opens from the constructor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Widget {
	private Vector images;
	private long lastFrameTime;
	private Image currentImage;
	private int imageX;
	private int imageY;
	private int frameIndex;

	public SplashScreen() {
		this.visible = true;
		loadLogo();
	}

	// "/logo.fs" lists '&'-separated image files, optionally followed by ';' and the state config
	private void loadLogo() {
		String zb;
		String str = zb = ImageUtil.loadVerifiedString("/logo.fs");
		if (str == null) {
			openNextScreen();
			return;
		}

		zb = str.trim();
		if (zb.length() == 0) {
			openNextScreen();
			return;
		}

		String config = null;
		// A ';' at index 0 does not split. Example: "a&b;p;n" gives images a and b, statePath p
		// and stateName n.
		int leadFileEnd = zb.indexOf(59);
		if (leadFileEnd > 0) {
			str = zb.substring(0, leadFileEnd);
			config = zb.substring(leadFileEnd + 1);
		} else {
			str = zb;
		}

		zb = str;
		this.images = new Vector();

		// The first name starts at 0. After each name, i is set to the '&', and i++ steps past it.
		for (int i = 0; i < zb.length(); i++) {
			int seg = zb.indexOf(38, i + 1);
			if (seg < 0) {
				seg = zb.length();
			}

			String imgFile = zb.substring(i, seg);

			try {
				// Images that fail to load are skipped, so an unreadable list falls through to the
				// next screen. Each logo named in /logo.fs is a plain PNG file at /<name>.
				byte[] bz = ImageUtil.loadResourceBytes(
						new StringBuffer().append("/").append(imgFile).toString());
				Image img = Image.createImage(bz, 0, bz.length);
				this.images.addElement(img);
			} catch (Exception e) {
			}

			i = seg;
		}

		zb = config;
		if (zb != null) {
			int savePos = zb.indexOf(59);
			if (savePos > 0) {
				GameData.statePath = zb.substring(0, savePos);
				GameData.stateName = zb.substring(savePos + 1);
			} else {
				GameData.stateName = zb;
			}
		}

		if (this.images.size() == 0) {
			openNextScreen();
		} else {
			this.currentImage = (Image) this.images.elementAt(0);
			centerImage();
		}
	}

	private void centerImage() {
		// Centres on a fixed 320 by 240 area, so a 200-pixel-wide image gets x = 60. The restarted
		// timer gives each image its full two seconds.
		this.imageX = (320 - this.currentImage.getWidth()) >> 1;
		this.imageY = (240 - this.currentImage.getHeight()) >> 1;

		this.lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * Before the first ';' (unless it is at index 0) is the path, and the rest is the name.
	 */
	private static void parseConfig(String text) {
		if (text == null) {
			return;
		}
		int sep = text.indexOf(59);
		if (sep > 0) {
			GameData.statePath = text.substring(0, sep);
			GameData.stateName = text.substring(sep + 1);
		} else {
			GameData.stateName = text;
		}
	}

	private void loadImages(String zb) {
		this.images = new Vector();
		int i = 0;
		while (i < zb.length()) {
			int seg = zb.indexOf('&', i + 1);
			if (seg < 0) {
				seg = zb.length();
			}
			int imgStart = i;
			String imgFile = zb.substring(imgStart, seg);
			try {
				byte[] bz = ImageUtil.loadResourceBytes(
						new StringBuffer().append("/").append(imgFile).toString());
				this.images.addElement(Image.createImage(bz, 0, bz.length));
			} catch (Exception ex) {
			}
			i = seg + 1;
		}
	}

	private static void openNextScreen() {
		GameCanvas.popLayer();
		MenuScreen2 layer = new MenuScreen2();
		GameCanvas.pushLayer(layer);
	}

	public final void paint(Graphics g) {
		ImageUtil.fillBackground(g, 0xFFFFFF);
		if (this.currentImage == null) {
			return;
		}
		// Anchor 20 is TOP | LEFT, so imageX and imageY are the top-left corner.
		g.drawImage(this.currentImage, this.imageX, this.imageY, 20);
	}

	public final void update() {
		long now = System.currentTimeMillis();
		if (now - this.lastFrameTime < 2000L) {
			return;
		}

		this.frameIndex++;

		if (this.frameIndex >= this.images.size()) {
			openNextScreen();
		} else {
			this.lastFrameTime = now;
			this.currentImage = (Image) this.images.elementAt(this.frameIndex);
			centerImage();
		}
	}
}
