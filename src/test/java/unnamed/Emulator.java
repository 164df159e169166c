package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: MicroEmulator headless inside the test JVM, so that lcdui (Image, Graphics, Font) works,
 * a MIDlet started in it on a 320x240 screen with the JAD's properties, and key codes sent to its display.
 */
public final class Emulator {
   private static boolean booted;

   private Emulator() {
   }

   /** Starts the emulator with no MIDlet, for tests that only need lcdui. */
   public static synchronized void boot() {
      if (!booted) {
         run(new String[0]);
      }
   }

   /** Starts the MIDlet of the given class and waits until it has a current screen. */
   public static synchronized MIDlet start(String midletClass) throws InterruptedException {
      run(new String[] {"--propertiesjad", "arpg.jad", "--appclassloader", "system", midletClass});
      for (int i = 0; i < 100 && current() == null; i++) {
         Thread.sleep(50);
      }
      return MIDletBridge.getCurrentMIDlet();
   }

   private static void run(String[] more) {
      System.setProperty("java.awt.headless", "true");
      String[] args = new String[5 + more.length];
      args[0] = "--rms";
      args[1] = "memory";
      args[2] = "--resizableDevice";
      args[3] = "320";
      args[4] = "240";
      System.arraycopy(more, 0, args, 5, more.length);
      Headless.main(args);
      booted = true;
   }

   private static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   public static Displayable current() {
      return MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent();
   }

   /** Presses and releases a key, then waits for the given milliseconds (keys are delivered on the event thread). */
   public static void key(int keyCode, long waitMillis) throws InterruptedException {
      display().keyPressed(keyCode);
      Thread.sleep(40);
      display().keyReleased(keyCode);
      Thread.sleep(waitMillis);
   }
}
