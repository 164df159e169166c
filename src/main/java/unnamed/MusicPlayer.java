/*
 * Plays looping MIDI tracks read from the music.idx/music.pkg archive through a single MMAPI
 * Player, driven by update() once per frame. playSong and load record the wanted track in
 * savedTrack and raise pendingTrack; update then waits out delayFrames, reconciles currentTrack
 * with savedTrack, and on later ticks creates and starts the player for currentTrack when music is
 * enabled. Volume has six steps, 0 to 5, where 0 also disables music and stops the player. pause
 * and resume only toggle flags that update and startPlaying consult.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
  private static MusicPlayer instance;
  /**
   * Moves together with volumeLevel: the volume methods clear it at level 0 and set it at any
   * other level.
   */
  public boolean musicEnabled = true;
  private Player player;
  /**
   * Set when savedTrack has changed and update has not yet reconciled currentTrack with it.
   */
  private boolean pendingTrack;
  private String savedTrack;
  public boolean paused;

  private VolumeControl volumeControl;
  public int volumeLevel = 3;
  /**
   * True once start() succeeded; cleared by stopPlayer and resume so update will call start()
   * again.
   */
  public boolean playing;
  private String currentTrack;
  private ResourceArchive musicPack = new ResourceArchive("/music.idx", "/music.pkg");
  /**
   * Frames update skips before acting; resetDelay sets 60.
   */
  public int delayFrames;
  private int tickCount;

  private MusicPlayer()
  {
  }

  public static synchronized MusicPlayer getInstance()
  {
    if (instance == null) {
      instance = new MusicPlayer();
    }
    return instance;
  }

  public final void resetDelay() {
    this.delayFrames = 60;
  }

  private static String getMidiMimeType() {
    return "audio/midi";
  }

  public final void load(DataInputStream fin) {
    try {
      // pendingTrack is raised before the read, so a failed read still triggers reconciliation
      // with the previous savedTrack.
      this.pendingTrack = true;
      this.savedTrack = fin.readUTF();
    }
    catch (Exception localException) {
    }
  }

  public final void save(DataOutputStream dos) {
    try {
      dos.writeUTF(this.savedTrack);
    }
    catch (Exception localException)
    {
    }
  }

  public final void close() {
    stopPlayer();

    if (this.player != null) {
      this.player.close();
      this.player = null;
    }

    this.currentTrack = null;
  }

  public final void increaseVolume() {
    // Steps wrap: from 5 the level goes to 0, which disables music and stops the player.
    if (this.volumeLevel < 5) {
      this.volumeLevel += 1;

      if (this.volumeLevel > 0)
      {
        this.musicEnabled = true;
      }
    }
    else {
      this.volumeLevel = 0;
      this.musicEnabled = false;

      stopPlayer();
    }
    applyVolume(this.volumeLevel);
  }

  public final void decreaseVolume()
  {
    // Reaching 0 disables music and stops playback; from 0 the level wraps to 5 and re-enables
    // music.
    if (this.volumeLevel > 0) {
      this.volumeLevel -= 1;

      if (this.volumeLevel == 0)
      {
        this.musicEnabled = false;

        stopPlayer();
      }
    }
    else {
      this.volumeLevel = 5;

      this.musicEnabled = true;
    }
    applyVolume(this.volumeLevel);
  }

  private void applyVolume(int level)
  {
    this.volumeLevel = level;

    // Without a VolumeControl the level is only stored; startPlayback and loadTrack apply it once
    // a control is found.
    if (this.volumeControl == null) {
      return;
    }

    // levels 0..5 map to 0..100
    int volume = level * 20;
    // For example level 3 sets 60.
    this.volumeControl.setLevel(volume);
  }

  private void setLoopCount(int loops)
  {
    if (this.player == null) {
      return;
    }

    int value = loops;
    // A loop count of 0 becomes -1, which MMAPI treats as looping indefinitely.
    if (value == 0) {
      value = -1;
    }

    try
    {
      this.player.setLoopCount(value);
    }
    catch (Exception localException)
    {
    }
  }

  private void startPlayback(String trackName, String format, int loops)
  {
    String target = trackName;
    // Asking for the track already loaded leaves the existing player untouched.
    if ((this.player != null) && (target != null) && (target.equals(this.currentTrack))) {
      return;
    }

    this.currentTrack = target;
    String mimeType = getMidiMimeType();

    try
    {
      // The previous player is stopped and closed before a new one is built; any failure is
      // swallowed and player may stay null, so update calls this again on a later tick.
      stopPlayer();

      byte[] payload = this.musicPack.readEntry(target);
      java.io.InputStream streamIn = new ByteArrayInputStream(payload);

      this.player = Manager.createPlayer(streamIn, mimeType);

      Thread.sleep(20L);

      this.player.prefetch();

      Thread.sleep(20L);

      // The first VolumeControl found is kept so applyVolume can reach the player.
      Control[] arrayOfControl = this.player.getControls();

      for (int i = 0; i < arrayOfControl.length; i++) {
        if ((arrayOfControl[i] instanceof VolumeControl)) {
          this.volumeControl = ((VolumeControl)arrayOfControl[i]);
          break;
        }
      }

      applyVolume(this.volumeLevel);
    } catch (Exception localException) {
    }
    // The new player is set to loop forever but not started; startPlaying does that.
    if (this.player != null) {
      int value = -1;
      if (value == 0) {
        value = -1;
      }

      try
      {
        this.player.setLoopCount(value);
      }
      catch (Exception localException1)
      {
      }
    }
  }

  private void loadTrack(String trackName)
  {
    // Same load sequence as startPlayback, but without the same-track check and without setting a
    // loop count.
    this.currentTrack = trackName;
    String mimeType = getMidiMimeType();

    try
    {
      stopPlayer();

      byte[] payload = this.musicPack.readEntry(trackName);
      java.io.InputStream streamIn = new ByteArrayInputStream(payload);

      this.player = Manager.createPlayer(streamIn, mimeType);

      Thread.sleep(20L);

      this.player.prefetch();

      Thread.sleep(20L);

      Control[] arrayOfControl = this.player.getControls();

      for (int i = 0; i < arrayOfControl.length; i++) {
        if ((arrayOfControl[i] instanceof VolumeControl)) {
          this.volumeControl = ((VolumeControl)arrayOfControl[i]);
          break;
        }
      }

      applyVolume(this.volumeLevel);
    } catch (Exception localException) {
    }
  }

  private void startPlaying() {
    // start() is called only when music is enabled, a player exists, it is not already playing and
    // the player is not paused.
    if (!this.musicEnabled)
      return;
    if (this.player == null)
      return;
    if (this.playing) {
      return;
    }
    try
    {
      if (!this.paused)
      {
        this.player.start();

        this.playing = true;
      }
    } catch (Exception localException) {
    }
  }

  public final void stop() {
    stopPlayer();
  }

  private void stopPlayer() {
    if (this.player == null)
      return;
    try
    {
      // Clearing the player and its control makes the next update rebuild them through
      // startPlayback.
      this.playing = false;

      this.player.stop();
      this.player.close();

      this.player = null;
      this.volumeControl = null;
    } catch (Exception localException) {
    }
  }

  public final void update() {
    // tickCount advances even while paused or delayed.
    this.tickCount += 1;

    if (this.paused) {
      return;
    }

    if (this.delayFrames > 0) {
      this.delayFrames -= 1;
      return;
    }

    // When music is off or no player exists only the name is adopted; otherwise a different saved
    // track stops the player, and the next tick reloads it because player is then null. Playback
    // never starts on this same tick.
    if (this.pendingTrack) {
      this.pendingTrack = false;

      if (!this.musicEnabled) {
        this.currentTrack = this.savedTrack;
        return;
      }

      if (this.player == null) {
        this.currentTrack = this.savedTrack;
        return;
      }

      if ((this.savedTrack != null) && (!this.savedTrack.equals(this.currentTrack)))
      {
        stopPlayer();

        this.currentTrack = this.savedTrack;
      }
    } else if (this.musicEnabled) {
      // Builds the player if missing and starts it, or restarts an existing player after
      // stopPlayer or resume cleared playing.
      if (this.currentTrack != null) {
        if (this.player == null)
        {
          startPlayback(this.currentTrack, "audio/midi", -1);
          this.playing = false;

          startPlaying();
        } else if (!this.playing)
        {
          startPlaying();
        }
      }
      return;
    }
  }

  private void resumeTrack() {
    // Same start logic as the final branch of update, usable outside the frame tick; startPlaying
    // still checks the enabled and paused flags.
    if (this.currentTrack == null)
    {
      return;
    }
    if (this.player == null) {
      startPlayback(this.currentTrack, "audio/midi", -1);

      this.playing = false;

      startPlaying();
    } else if (!this.playing) {
      startPlaying();
    }
  }

  private void syncTrack()
  {
    // Performs update's pendingTrack reconciliation at once instead of waiting for the next
    // eligible frame.
    this.pendingTrack = false;

    if (!this.musicEnabled) {
      this.currentTrack = this.savedTrack;
      return;
    }

    if (this.player == null) {
      this.currentTrack = this.savedTrack;
      return;
    }

    if (this.savedTrack == null)
    {
      return;
    }

    if (this.savedTrack.equals(this.currentTrack)) {
      return;
    }

    stopPlayer();

    this.currentTrack = this.savedTrack;
  }

  public final void playSong(String trackName)
  {
    if (trackName == null) {
      return;
    }
    this.pendingTrack = true;
    this.savedTrack = trackName;

    // The track is loaded immediately, so when update later sees pendingTrack the saved and
    // current names match and it only clears the flag; starting happens on the following tick.
    startPlayback(trackName, "audio/midi", -1);
  }

  public final void pause()
  {
    // Only the flag changes; the Player is not stopped here, but update does nothing while it is
    // set.
    this.paused = true;
  }

  public final void resume()
  {
    this.paused = false;
    // playing is cleared so the next update calls start() again.
    this.playing = false;
  }
}
