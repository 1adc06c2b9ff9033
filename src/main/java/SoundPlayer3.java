/*
 * Plays one looping track at a time through the static currentPlayer, shared by all instances, and
 * caches a realized, prefetched Player per track name so repeat plays skip loading. playTrack
 * throttles requests, stops the previous player, fetches the next from loadPlayer, sets its volume
 * and starts it; reset clears track, player and priority.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer3
  implements PlayerListener
{
  protected Hashtable playerCache = new Hashtable();

  protected InputStream[] streams = new InputStream[10];

  protected int streamIndex = 0;

  protected long lastPlayTime = 0L;

  protected static Player currentPlayer = null;

  protected String currentTrack = "";

  protected static int priority = -1;

  protected int volume = 100000;

  public Player loadPlayer(String trackName) {
    Player player;
    if ((player = (Player)this.playerCache.get(trackName)) == null)
    {
      try {
        // Each new track takes the next stream slot; once all 10 are used, this store throws, the
        // catch prints it and null is returned.
        this.streams[this.streamIndex] = SoundPlayer3.class.getResourceAsStream(trackName);

        // The content type comes from the name's ending; any other ending leaves player null, so
        // the put below throws and null is returned.
        if (trackName.endsWith("amr"))
          player = Manager.createPlayer(this.streams[this.streamIndex], "audio/amr");
        else if (trackName.endsWith("mid"))
          player = Manager.createPlayer(this.streams[this.streamIndex], "audio/midi");
        else if (trackName.endsWith("wav"))
          player = Manager.createPlayer(this.streams[this.streamIndex], "audio/x-wav");

        this.playerCache.put(trackName, player);
        player.addPlayerListener(this);
        this.streamIndex += 1;

        // A loop count of -1 makes the player repeat indefinitely once started.
        player.setLoopCount(-1);

        player.realize();
        player.prefetch();
      } catch (Exception e) { System.out.println(e.toString()); }
    }

    return player;
  }

  public final void applyVolume()
  {
    if (currentPlayer == null) {
      return;
    }
    // The stored volume and the level set below come from the same sound volume; the level is
    // 50 times it, e.g. 2 gives 100.
    this.volume = GameState.getSoundVolume();

    VolumeControl volumeControl = null;
    if ((volumeControl = (VolumeControl)currentPlayer.getControl("VolumeControl")) != null)
      volumeControl.setLevel(50 * GameState.getSoundVolume());
  }

  public final int getVolume() {
    return this.volume;
  }

  public void stop() {
    deallocate();
  }

  public void play() {
    try {
      currentPlayer.start();
    } catch (Exception e) {
    }
  }

  public void deallocate() {
    // Only a running player is deallocated.
    if ((currentPlayer != null) && (currentPlayer.getState() == Player.STARTED))
      currentPlayer.deallocate();
  }

  public boolean playTrack(String trackName, int trackPriority)
  {
    long elapsed = Math.abs(System.currentTimeMillis() - this.lastPlayTime);

    // Refused within 500 ms of the last accepted request, within 1500 ms while the priority is 4,
    // or when the track is already current.
    if ((elapsed < 500L) || ((elapsed < 1500L) && (priority == 4)) || (trackName.compareTo(this.currentTrack) == 0))
      return false;
    // The time is taken before loading, so a request that then fails still blocks the next ones
    // for 500 ms.
    this.lastPlayTime = System.currentTimeMillis();
    try
    {
      Player previousPlayer;
      if ((previousPlayer = currentPlayer) != null) {
        previousPlayer.deallocate();
        Thread.sleep(70L);
      }

      currentPlayer = loadPlayer(trackName);
      applyVolume();

      try
      {
        currentPlayer.setMediaTime(-1L);
      }
      catch (MediaException e)
      {
      }

      currentPlayer.start();
      priority = trackPriority;
      this.currentTrack = trackName; } catch (Exception e) {
    }
    // Returns true once past throttling, even if loading or starting threw, in which case priority
    // and currentTrack keep their old values.
    return true;
  }

  public void reset()
  {
    if (currentPlayer != null) {
      currentPlayer.deallocate();
      try {
        Thread.sleep(70L);
      } catch (InterruptedException e) {
      }
    }
    this.currentTrack = "";
    currentPlayer = null;
    priority = -1;
    // Volume reads -1 until applyVolume next runs.
    this.volume = -1;
  }

  public void playerUpdate(Player player, String event, Object eventData) {
    event.equals("endOfMedia");
  }

  public static int getPriority()
  {
    return priority;
  }
}
