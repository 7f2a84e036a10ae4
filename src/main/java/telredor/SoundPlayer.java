/*
 * Plays one MIDI resource at a time through a single static Player, sharing its volume control and
 * a do-nothing listener. playSound fades out and closes any current player, then loads
 * /dh_res/<soundId>.mid; stopSound and resumeSound pause and restart the current player without
 * releasing it.
 */
package telredor;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
  public static final void playSound(int soundId, int loopCount) {
    System.out.println("play sound");
    if (player != null)
      fadeOutAndClose(10);  
    try {
      Thread.sleep(200L);
      player = Manager.createPlayer(
          SoundPlayer.class.getResourceAsStream("/dh_res/" + soundId + ".mid"), 
          "audio/midi");
      player.prefetch();
      if (listener == null)
        listener = new SoundPlayer();  
      player.addPlayerListener(listener);
      player.setLoopCount(loopCount);
      volume = (VolumeControl)((Controllable)player).getControl("VolumeControl");
      player.start();
      volume.setLevel(90);
    } catch (Exception exp) {
      System.out.println("sound id:" + soundId + exp.toString());
      // On any failure the half-built player is closed and cleared, so later calls see no player.
      if (player != null) {
        player.close();
        player = null;
      }
    } 
  }
  
  public final void playerUpdate(Player player, String msg, Object param) {}
  
  public static final void fadeOutAndClose(int step) {
    System.out.println("close sound");
    try {
      // Steps below 20 are raised to 20, so playSound's 10 becomes 20: from level 90 the fade goes
      // 70, 50, 30, 10, 0, with five 50 ms sleeps.
      if (step < 20)
        step = 20; 
      if (player != null) {
        int level = volume.getLevel();
        while (level > 0) {
          level -= step;
          if (level < 0)
            level = 0; 
          volume.setLevel(level);
          try {
            Thread.sleep(50L);
          } catch (Exception exp) {
            exp.printStackTrace();
          } 
        } 
        // The listener is detached before close, and player is cleared so the next playSound
        // starts fresh.
        player.removePlayerListener(listener);
        player.close();
        player = null;
      } 
    } catch (Exception exp) {
      exp.printStackTrace();
    } 
  }
  
  public static final void stopSound() {
    System.out.println("stop sound");
    try {
      if (player != null)
        player.stop(); 
    } catch (Exception exp) {}
  }
  
  public static final void resumeSound() {
    System.out.println("resume sound");
    try {
      if (player != null)
        player.start(); 
    } catch (Exception exp) {}
  }
  
  static VolumeControl volume;
  
  static PlayerListener listener = null;
  
  static Player player = null;
}
