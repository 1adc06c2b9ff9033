import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreClient implements Runnable
{
    private String scoreListUrl = new StringBuffer().append(GameState.serverBaseUrl).append("?a=b").toString();
    private String pagedScoreUrl = new StringBuffer().append(this.scoreListUrl).append("&p=").toString();
    private String scoreDetailUrl = new StringBuffer().append(GameState.serverBaseUrl).append("?a=s&s=").toString();
    private int[] scoreIds = null;
    private String[] scoreNames = null;
    private static String uploadUrl;
    private static byte[] uploadPayload;
    private static Thread worker = null;
    private static byte[] reply;
    private boolean waiting;
    public static String statusMessage = "Sorry, you have uploaded no score yet.";

    public ScoreClient() {
    }

    private ScoreClient(final String uploadUrl, final boolean b, final byte[] uploadPayload) {
        ScoreClient.uploadUrl = uploadUrl;
        ScoreClient.uploadPayload = uploadPayload;
        this.waiting = b;
        (ScoreClient.worker = new Thread((Runnable)this)).setPriority(5);
        ScoreClient.worker.start();
    }

    public final String[] getRootWords() {
        return this.loadScoreList(this.scoreListUrl);
    }

    public final String[] getChildren(final int index) {
        return this.loadScoreList(new StringBuffer().append(this.pagedScoreUrl).append(this.scoreIds[index]).toString());
    }

    private String[] loadScoreList(final String s) {
        byte[] post;
        if ((post = postRequest(s, true, null)) == null) {
            return null;
        }
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(post));
            if (GameState.readByteString(dataInputStream).compareTo("OK") != 0) {
                return null;
            }
            final byte count = dataInputStream.readByte();
            this.scoreIds = new int[count];
            this.scoreNames = new String[count];
            for (int i = 0; i < count; ++i) {
                this.scoreIds[i] = dataInputStream.readByte();
                this.scoreNames[i] = GameState.readByteString(dataInputStream);
            }
        }
        catch (IOException ex) {}
        return this.scoreNames;
    }

    public final String getWord(final int index) {
        return this.scoreNames[index];
    }

    public static byte[] request(final String s, final boolean b) {
        return postRequest(s, b, null);
    }

    @Override
    public final void run() {
        try {
            ScoreClient.statusMessage = "Please wait, your score is now being uploaded...";
            MainGameCanvas.overlayFrames = 1;
            final HttpConnection httpConnection = (HttpConnection)Connector.open(ScoreClient.uploadUrl);
            httpConnection.setRequestMethod("GET");
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConnection.setRequestProperty("User-Agent", "");
            MainGameCanvas.overlayFrames = 2;
            if (ScoreClient.uploadPayload != null) {
                final OutputStream openOutputStream;
                (openOutputStream = httpConnection.openOutputStream()).write(ScoreClient.uploadPayload);
                openOutputStream.close();
            }
            MainGameCanvas.overlayFrames = 3;
            final InputStream openInputStream = httpConnection.openInputStream();
            int total = 0;
            byte[] array = new byte[4096];
            int read;
            do {
                // Doubled before a read could pass its end, so a long reply is kept whole.
                if (array.length - total < 128) {
                    final byte[] grown = new byte[2 * array.length];
                    System.arraycopy(array, 0, grown, 0, total);
                    array = grown;
                }
                if ((read = openInputStream.read(array, total, 128)) > 0) {
                    total += read;
                }
            } while (read > 0);
            MainGameCanvas.overlayFrames = 0;
            if (total <= 0) {
                setUploadFailed();
                return;
            }
            final String s = new String(array, 0, total);
            if (s.indexOf("www.inner-active.com") >= 0) {
                GameState.parseServerResponse(s);
                return;
            }
            if (s.indexOf("Error") >= 0) {
                setUploadFailed();
                return;
            }
            openInputStream.close();
            httpConnection.close();
            if (this.waiting) {
                ScoreClient.reply = array;
                return;
            }
            applyResponse(array);
        }
        catch (Exception ex) {
            MainGameCanvas.overlayFrames = 0;
            ex.printStackTrace();
            setUploadFailed();
        }
    }

    public static byte[] postRequest(final String s, final boolean b, final byte[] array) {
        ScoreClient.reply = new byte[0];
        new ScoreClient(s, b, array);
        if (b) {
            try {
                ScoreClient.worker.join();
            }
            catch (InterruptedException ex) {}
            return ScoreClient.reply;
        }
        return null;
    }

    private static void applyResponse(final byte[] array) {
        final byte[] decompress = Compression.decompress(array);
        DataInputStream dataInputStream = null;
        try {
            if ((dataInputStream = new DataInputStream(new ByteArrayInputStream(decompress))).readInt() == 111) {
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
                noStream.printStackTrace();
            }
        }
    }

    private static void setUploadFailed() {
        GameState.downloadComplete = true;
        ScoreClient.statusMessage = "Sorry, uploading of your score was not successful. Maybe the server is down, so wait for a while and try it again.";
    }

    public final boolean isComplete(final int index) {
        final byte[] post;
        if ((post = postRequest(new StringBuffer().append(this.scoreDetailUrl).append(this.scoreIds[index]).toString(), true, null)) == null) {
            return false;
        }
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(post));
            if (GameState.readByteString(dataInputStream).compareTo("OK") != 0) {
                return false;
            }
            GameState.setLives(dataInputStream.readByte());
            GameState.setScoreMultiplier(dataInputStream.readByte());
            GameState.setLapCount(dataInputStream.readByte());
            GameState.setGraphicsQuality(2 - dataInputStream.readByte());
            GameState.setViewRange(dataInputStream.readByte());
            GameState.setVibrationOn(dataInputStream.readByte() != 0);
            GameState.setPerspectiveCorrection(dataInputStream.readByte() != 0);
            GameState.setFullscreen(dataInputStream.readByte() != 0);
            GameState.hasPurchased = (dataInputStream.readByte() != 0);
            GameState.setDifficulty(dataInputStream.readByte());
            GameState.setRewardLevel(dataInputStream.readByte());
            GameState.setSoundMode(dataInputStream.readByte());
            final byte keyLayout = dataInputStream.readByte();
            if (GameState.getChapterIndex() == 1) {
                GameState.setKeyLayout(keyLayout);
            }
            GameState.setAdsEnabled(dataInputStream.readByte() != 0);
            GameState.hintShown = (dataInputStream.readByte() != 0);
            GameState.setSoundBackend(dataInputStream.readByte());
            GameState.setOrientation(dataInputStream.readByte());
            GameState.swipeEnabled = (dataInputStream.readByte() != 0);
            GameState.saveState();
            GameScreen2.pushCode(32);
            return true;
        }
        catch (IOException ex) {
            return false;
        }
    }
}
