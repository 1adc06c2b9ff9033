/*
 * Starts tracks through the static currentPlayer, throttled by time and priority like
 * SoundPlayer3; while a player is already held, a new request is only stored as pending.
 */
import javax.microedition.media.Player;

public final class MusicPlayer extends SoundPlayer2
{
    public final boolean playTrack(String trackName, int trackPriority)
    {
        long timeDelta = Math.abs(System.currentTimeMillis() - this.lastPlayTime);
        if ((timeDelta < 500L) || ((timeDelta < 1500L) && (SoundPlayer2.getPriority() == 4)) || (trackName.compareTo(this.currentTrack) == 0))
            return false;

        if (MusicPlayer.currentPlayer != null)
        {
            this.pendingTrack = trackName;
            MusicPlayer.pendingPriority = trackPriority;
            return false;
        }

        // A failed load leaves currentPlayer null, so the next request loads again instead of
        // pending.
        if ((MusicPlayer.currentPlayer = loadPlayer(trackName)) == null) {
            return false;
        }
        try
        {
            MusicPlayer.currentPlayer.realize();
            MusicPlayer.currentPlayer.prefetch();

            MusicPlayer.currentPlayer.setMediaTime(0L);
            applyVolume();
            this.lastPlayTime = System.currentTimeMillis();
            MusicPlayer.currentPlayer.start();

            priority = trackPriority;
            this.stopped = false;
        } catch (Exception e) {
        }
        // The track becomes current even if realizing or starting threw, so retrying that name is
        // refused.
        this.currentTrack = trackName;
        return true;
    }
}
