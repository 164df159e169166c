/*
 * Shows a title and two soft-key labels on a black screen. Either soft key replaces this screen
 * with a fresh MenuScreen, with music switched on or off. The constructor loads text entries 0 to
 * 2 and positions the labels at the bottom corners. onKey is the only path that leaves the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen2 extends Widget {
   private char[] titleText;
   private char[] firstLabel;
   private int firstX;
   private char[] secondLabel;
   private int secondX;
   private int baseY;
   private BitmapFont font;
   private MusicPlayer settings;

   public MenuScreen2() {
      this.visible = true;
      this.settings = MusicPlayer.getInstance();
      TextTable textTable = TextTable.getInstance();
      this.titleText = textTable.getText((short)0);
      this.firstLabel = textTable.getText((short)1);
      this.secondLabel = textTable.getText((short)2);
      this.font = BitmapFont.getInstance();
      this.baseY = 227;
      this.firstX = 2;
      // Right-aligns the second label so that it ends at x 318, mirroring the 2-pixel left margin
      // of the first. For example, a width of 40 gives x 278.
      this.secondX = 318 - this.font.measureWidth(this.secondLabel);
      ImageCache.getInstance();
   }

   public final void paint(Graphics g) {
      ImageUtil.fillBackground(g, 0);
      g.setColor(16777215);
      ImageUtil.drawText(g, this.titleText, 100, 280);
      this.paintLabels(g);
   }

   private void paintLabels(Graphics g) {
      this.font.drawRun(g, this.firstLabel, 0, this.firstLabel.length, this.firstX, this.baseY);
      this.font.drawRun(g, this.secondLabel, 0, this.secondLabel.length, this.secondX, this.baseY);
   }

   /**
    * -6 turns music on and -7 turns it off. All other keys are ignored.
    */
   public final void onKey(int keyCode) {
      switch(keyCode) {
         case -7:
            this.disableSound();
            break;
         case -6:
            this.enableSound();
      }

   }

   private void enableSound() {
      // The layer is popped before the push, so this screen leaves the layer stack and the new
      // menu takes its place.
      GameCanvas.popLayer();
      this.settings.musicEnabled = true;
      MenuScreen menu;
      GameCanvas.pushLayer(menu = new MenuScreen());
      menu.reopenMenu();
   }

   private void disableSound() {
      GameCanvas.popLayer();
      this.settings.musicEnabled = false;
      // Turning music off also zeroes the volume, while turning it on leaves volumeLevel
      // unchanged.
      this.settings.volumeLevel = 0;
      MenuScreen menu;
      GameCanvas.pushLayer(menu = new MenuScreen());
      menu.reopenMenu();
   }
}
