/*
 * Plays sound resources through media players, one current player at a time. loadPlayer makes and
 * caches a player per path, picking the content type from the file ending. playTrack refuses
 * requests that come too soon or repeat the current track; while a player is current it saves the
 * request and stops that player, and playerUpdate starts the saved track on the stopped event.
 * reset sets a flag that makes playerUpdate ignore all later events until a track starts again.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer2 extends SoundPlayer3 {

	/**
	 * Pending Track
	 */
	protected String pendingTrack = null;

	/**
	 * Pending Priority
	 */
	protected static int pendingPriority = -1;

	/**
	 * Stopped
	 */
	protected boolean stopped = false;

	/**
	 * Load Sound From Resource
	 */
	public final Player loadPlayer(String soundPath) {
		Player player;
		if ((player = (Player) playerCache.get(soundPath)) == null) {
			try {
				streams[streamIndex] = SoundPlayer3.class.getResourceAsStream(soundPath);
				// Any other ending leaves player null, so addPlayerListener throws, the exception
				// is caught and null is returned with nothing cached.
				if (soundPath.endsWith("amr")) {
					player = Manager.createPlayer(streams[streamIndex], "audio/amr");
				} else if (soundPath.endsWith("mid")) {
					player = Manager.createPlayer(streams[streamIndex], "audio/midi");
				} else if (soundPath.endsWith("wav")) {
					player = Manager.createPlayer(streams[streamIndex], "audio/x-wav");
				}
				player.addPlayerListener(this);
				playerCache.put(soundPath, player);
				// streamIndex advances only once the player is cached.
				streamIndex++;

				player.setLoopCount(1);
				player.getDuration();
			} catch (Exception ex) {
				System.out.println(ex.toString());
				player = null;
			}
		}
		return player;
	}

	/**
	 * Play Track, Specifying Filename
	 */
	public boolean playTrack(String soundPath, int trackPriority) {
		long timeDelta = Math.abs(System.currentTimeMillis() - lastPlayTime);
		// Needs 500 ms since the last start, or 1500 ms while the current priority is 4: 800 ms
		// after a priority-4 start, requests are refused.
		if ((timeDelta >= 500L) && (timeDelta >= 1500L || getPriority() != 4)
				&& soundPath.compareTo(currentTrack) != 0) {
			if (currentPlayer != null) {
				// Remember the request; it is replayed once the current player reports "stopped"
				pendingTrack = soundPath;
				pendingPriority = trackPriority;
				try {
					currentPlayer.stop();
				} catch (Exception ex) {} // a player closed at its end throws IllegalStateException
				return false;
			}
			currentPlayer = loadPlayer(soundPath);
			if (currentPlayer == null) return false;
			try {
				currentPlayer.realize();
				currentPlayer.prefetch();
				// Cached players are reused, so each start rewinds to the beginning.
				currentPlayer.setMediaTime(0L);
				applyVolume();
				lastPlayTime = System.currentTimeMillis();
				currentPlayer.start();
				// Priority and the stopped flag change only when start succeeds, but currentTrack
				// is set and true returned either way.
				priority = trackPriority;
				stopped = false;
			} catch (Exception ex) {}
			currentTrack = soundPath;
			return true;
		}
		return false;
	}

	/**
	 * Reset
	 */
	public final void reset() {
		// Set before stopping so the resulting stopped event does not replay a pending track.
		stopped = true;
		if (currentPlayer != null) {
			try {
				currentPlayer.stop();
			} catch (Exception ex) {}
		}
		currentTrack = "";
		currentPlayer = null;
		priority = -1;
		volume = -1;
	}

	/**
	 * Player Events
	 */
	public void playerUpdate(Player player, String status, Object info) {
		if (stopped) return;
		try {
			if (status.equals("stopped")) {
				currentPlayer = null;
				currentTrack = "";
				playTrack(pendingTrack, pendingPriority);
			} else if (status.equals("endOfMedia")) {
				currentPlayer = null;
				currentTrack = "";
				SoundPlayer.selectAndPlay();
			} else if (status.equals("stopped") || status.equals("stoppedAtTime") || status.equals("error")) {
			} else if (status.equals("deviceUnavailable")) {
				player.stop();
			} else if (status.equals("deviceAvailable")) {
				player.start();
			}
		} catch (Exception ex) {}
	}

	/**
	 * Apply Volume
	 */
	public final void play() {
		applyVolume();
	}

	/**
	 * Stop
	 */
	public final void stop() {
		deallocate();
	}

	/**
	 * Mute Started Player
	 */
	public final void deallocate() {
		// Only a started player is muted; it keeps playing at level 0.
		if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
			VolumeControl volumeControl = (VolumeControl) currentPlayer.getControl("VolumeControl");
			if (volumeControl != null) {
				volumeControl.setLevel(0);
			}
		}
	}

}
