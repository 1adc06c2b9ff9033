/*
 * Talks HTTP to the game's score server: it fetches lists of named entries, applies a downloaded
 * profile of settings to GameState, and uploads scores. Each request goes through postRequest,
 * which creates a new instance whose constructor starts a worker running run. Blocking callers
 * join that thread and read the static reply, while for other callers run decodes the compressed
 * answer itself through applyResponse. The request URL, payload, worker and reply are static, so
 * each new request overwrites those of the previous one. Progress is shown through
 * MainGameCanvas.overlayFrames and statusMessage.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreClient implements Runnable
{
    private String profileGroupsUrl = new StringBuffer().append(GameState.serverBaseUrl).append("?a=b").toString();
    /**
     * Profile lists use the group URL plus &p= and a group id; single profiles use profileUrl plus
     * an id.
     */
    private String profilesUrl = new StringBuffer().append(this.profileGroupsUrl).append("&p=").toString();
    private String profileUrl = new StringBuffer().append(GameState.serverBaseUrl).append("?a=s&s=").toString();
    /**
     * Parallel arrays from the latest loadList. getChildren, getWord and applyProfile index into
     * them, so a list must be loaded first or they throw.
     */
    private int[] listIds = null;
    private String[] listNames = null;
    private static String uploadUrl;
    private static byte[] uploadPayload;
    private static Thread worker = null;
    /**
     * postRequest replaces this with an empty array before each request, so a failed request
     * leaves a blocking caller an empty array.
     */
    private static byte[] reply;
    /**
     * True for a blocking caller; run then stores the raw reply instead of applying it.
     */
    private boolean waiting;
    public static String statusMessage = "Sorry, you have uploaded no score yet.";

    public ScoreClient() {
    }

    /**
     * Publishes the request in the static fields and starts the worker before returning.
     */
    private ScoreClient(final String uploadUrl, final boolean waitForReply, final byte[] uploadPayload) {
        ScoreClient.uploadUrl = uploadUrl;
        ScoreClient.uploadPayload = uploadPayload;
        this.waiting = waitForReply;
        (ScoreClient.worker = new Thread(this)).setPriority(Thread.NORM_PRIORITY);
        ScoreClient.worker.start();
    }

    public final String[] getRootWords() {
        return this.loadList(this.profileGroupsUrl);
    }

    public final String[] getChildren(final int index) {
        return this.loadList(new StringBuffer().append(this.profilesUrl).append(this.listIds[index]).toString());
    }

    /**
     * Expects the byte string "OK", a count byte, then an id byte and a byte-string name for each
     * entry. Any other status gives null. If the data ends early, the IOException is swallowed and
     * the arrays keep the entries read so far, with later names null.
     */
    private String[] loadList(final String url) {
        byte[] data;
        if ((data = postRequest(url, true, null)) == null) {
            return null;
        }
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            if (GameState.readByteString(dataInputStream).compareTo("OK") != 0) {
                return null;
            }
            final byte count = dataInputStream.readByte();
            this.listIds = new int[count];
            this.listNames = new String[count];
            for (int i = 0; i < count; ++i) {
                this.listIds[i] = dataInputStream.readByte();
                this.listNames[i] = GameState.readByteString(dataInputStream);
            }
        }
        catch (IOException ex) {}
        return this.listNames;
    }

    public final String getWord(final int index) {
        return this.listNames[index];
    }

    public static byte[] request(final String url, final boolean waitForReply) {
        return postRequest(url, waitForReply, null);
    }

    @Override
    public final void run() {
        try {
            ScoreClient.statusMessage = "Please wait, your score is now being uploaded...";
            // overlayFrames steps from 1 to 3 as the request is opened, sent and answered, and
            // drops to 0 once reading ends.
            MainGameCanvas.overlayFrames = 1;
            final HttpConnection httpConnection = (HttpConnection)Connector.open(ScoreClient.uploadUrl);
            httpConnection.setRequestMethod("GET");
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConnection.setRequestProperty("User-Agent", "");
            MainGameCanvas.overlayFrames = 2;
            // The payload, when given, is written as the request body before the reply is read.
            if (ScoreClient.uploadPayload != null) {
                final OutputStream out;
                (out = httpConnection.openOutputStream()).write(ScoreClient.uploadPayload);
                out.close();
            }
            MainGameCanvas.overlayFrames = 3;
            final InputStream in = httpConnection.openInputStream();
            int total = 0;
            byte[] buffer = new byte[4096];
            int read;
            do {
                // Doubled before a read could pass its end, so a long reply is kept whole.
                if (buffer.length - total < 128) {
                    final byte[] grown = new byte[2 * buffer.length];
                    System.arraycopy(buffer, 0, grown, 0, total);
                    buffer = grown;
                }
                // Reads at most 128 bytes per call after the data so far, and the loop ends when
                // read returns 0 or -1. With 3970 bytes in a 4096 buffer only 126 are free, so the
                // buffer first grows to 8192.
                if ((read = in.read(buffer, total, 128)) > 0) {
                    total += read;
                }
            } while (read > 0);
            MainGameCanvas.overlayFrames = 0;
            // An empty reply counts as a failed upload.
            if (total <= 0) {
                setUploadFailed();
                return;
            }
            final String text = new String(buffer, 0, total);
            // A reply containing this address is handed to GameState.parseServerResponse and is
            // not decoded here.
            if (text.indexOf("www.inner-active.com") >= 0) {
                GameState.parseServerResponse(text);
                return;
            }
            // Any reply that mentions Error fails the upload.
            if (text.indexOf("Error") >= 0) {
                setUploadFailed();
                return;
            }
            in.close();
            httpConnection.close();
            if (this.waiting) {
                // The whole buffer is passed on, not just the first total bytes, and the bytes
                // past total are zero.
                ScoreClient.reply = buffer;
                return;
            }
            // Non-blocking calls decode and apply the reply here.
            applyResponse(buffer);
        }
        catch (Exception ex) {
            MainGameCanvas.overlayFrames = 0;
            ex.printStackTrace();
            setUploadFailed();
        }
    }

    public static byte[] postRequest(final String url, final boolean waitForReply, final byte[] payload) {
        // The empty array is set before the worker starts, so join returns either it or the reply
        // that run stored.
        ScoreClient.reply = new byte[0];
        new ScoreClient(url, waitForReply, payload);
        if (waitForReply) {
            try {
                ScoreClient.worker.join();
            }
            catch (InterruptedException ex) {}
            return ScoreClient.reply;
        }
        // Non-blocking callers get null at once, and the result reaches only GameState.
        return null;
    }

    private static void applyResponse(final byte[] data) {
        // After decompression, the format is int 111, a device-info byte string, a flag byte that
        // unlocks achievement 7 when non-zero, then the overall and daily ranking strings. Any
        // other first int leaves everything untouched.
        final byte[] decompressed = Compression.decompress(data);
        DataInputStream dataInputStream = null;
        try {
            if ((dataInputStream = new DataInputStream(new ByteArrayInputStream(decompressed))).readInt() == 111) {
                GameState.setDeviceInfo(GameState.readByteString(dataInputStream));
                if (dataInputStream.readByte() != 0) {
                    GameState.unlockAchievement(7);
                }
                GameState.overallRanking = GameState.readIntString(dataInputStream);
                GameState.dailyRanking = GameState.readIntString(dataInputStream);
                GameState.saveState();
                ScoreClient.statusMessage = GameState.overallRanking;
            }
        }
        catch (IOException ex) {}
        finally {
            try {
                dataInputStream.close();
            }
            catch (IOException closeError) {
                closeError.printStackTrace();
            }
            catch (NullPointerException noStream) {
                // Covers the case where the stream was never created.
                noStream.printStackTrace();
            }
        }
    }

    private static void setUploadFailed() {
        GameState.downloadComplete = true;
        ScoreClient.statusMessage = "Sorry, uploading of your score was not successful. Maybe the server is down, so wait for a while and try it again.";
    }

    public final boolean applyProfile(final int index) {
        final byte[] data;
        // The profile's values come as bytes in a fixed order after "OK"; the reads must stay in
        // this order or every later setting shifts.
        if ((data = postRequest(new StringBuffer().append(this.profileUrl).append(this.listIds[index]).toString(), true, null)) == null) {
            return false;
        }
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            if (GameState.readByteString(dataInputStream).compareTo("OK") != 0) {
                return false;
            }
            GameState.setLives(dataInputStream.readByte());
            GameState.setScoreMultiplier(dataInputStream.readByte());
            GameState.setLapCount(dataInputStream.readByte());
            // The byte is subtracted from 2, so 0 becomes 2.
            GameState.setGraphicsQuality(2 - dataInputStream.readByte());
            GameState.setViewRange(dataInputStream.readByte());
            GameState.setVibrationOn(dataInputStream.readByte() != 0);
            GameState.setPerspectiveCorrection(dataInputStream.readByte() != 0);
            GameState.setFullscreen(dataInputStream.readByte() != 0);
            GameState.hasPurchased = (dataInputStream.readByte() != 0);
            GameState.setDifficulty(dataInputStream.readByte());
            GameState.setRewardLevel(dataInputStream.readByte());
            GameState.setSoundMode(dataInputStream.readByte());
            // The key-layout byte is always read to keep the position, but it is applied only when
            // the chapter index is 1.
            final byte keyLayout = dataInputStream.readByte();
            if (GameState.getChapterIndex() == 1) {
                GameState.setKeyLayout(keyLayout);
            }
            GameState.setAdsEnabled(dataInputStream.readByte() != 0);
            GameState.hintShown = (dataInputStream.readByte() != 0);
            GameState.setSoundBackend(dataInputStream.readByte());
            GameState.setOrientation(dataInputStream.readByte());
            GameState.swipeEnabled = (dataInputStream.readByte() != 0);
            // Settings are saved before the code is pushed to GameScreen2.
            GameState.saveState();
            GameScreen2.pushCode(32);
            return true;
        }
        catch (IOException ex) {
            return false;
        }
    }
}
