/*
 * Keeps a server-run tour of items on the device: the list of tours, the chosen tour's items, the
 * player's progress through them and the login state. Requests go to the server as compressed
 * DataOutputStream bodies through ScoreClient, and replies are decompressed and read in a fixed
 * field order. A downloaded tour passes through parseState, is stored raw in "KORa_tour" and is
 * re-read by loadTourRecord. Each parseState ends in loadProgress, which sizes the per-item
 * progress arrays and restores them from "KORa_record" when that record is for the same tour.
 * submitProgress and parseProgress then exchange progress with the server and rewrite that record
 * through saveState. paint, the getters and the track methods read the parallel per-item arrays,
 * so they need a tour to have been parsed first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class TourManager {
    /**
     * Written as the first byte of every request body built in this class.
     */
    private static int protocolVersion = 111;

    /**
     * Each URL is the shared server base plus an action query. The kind of request is chosen only
     * by which URL a body is posted to. itemUrl ends in "t=" so that a tour id can be appended.
     */
    private String infoUrl = (new StringBuffer()).append(GameState.serverBaseUrl).append("?a=i").toString();
    private String itemUrl = (new StringBuffer()).append(GameState.serverBaseUrl).append("?a=it&t=").toString();
    private String tourListUrl = (new StringBuffer()).append(GameState.serverBaseUrl).append("?a=at").toString();
    private String tourUrl = (new StringBuffer()).append(GameState.serverBaseUrl).append("?a=t").toString();
    private String downloadUrl = (new StringBuffer()).append(GameState.serverBaseUrl).append("?a=dt").toString();
    private String updateUrl = (new StringBuffer()).append(GameState.serverBaseUrl).append("?a=u").toString();
    private String logOutUrl = (new StringBuffer()).append(GameState.serverBaseUrl).append("?a=l").toString();
    private String registerUrl = (new StringBuffer()).append(GameState.serverBaseUrl).append("?a=j").toString();
    private String passwordUrl = (new StringBuffer()).append(GameState.serverBaseUrl).append("?a=c").toString();
    private String logInUrl = (new StringBuffer()).append(GameState.serverBaseUrl).append("?a=n").toString();

    /**
     * -1 means no tour is loaded: hasSelectedTour tests for >= 0, and parseTourStatus asks for a
     * download while this is negative.
     */
    private int tourId = -1;
    /**
     * Absolute time in seconds since the epoch. paint and isExpired compare it with the current
     * second, and isExpired ignores values of zero or below.
     */
    private long expiryTime = -1L; // seconds

    /**
     * Set by parseState, which sizes ids, scores, thumbnails, names, types, kinds and dataBlobs to
     * this count. loadProgress sizes the progress arrays to it as well, so every per-item array
     * shares one index.
     */
    private int itemCount = -1;
    private int[] ids = null;
    private int[] scores = null;
    private byte[][] thumbnails = null;
    private String[] names = null;
    private int[] types = null;
    private int[] kinds = null;
    private byte[][] dataBlobs = null;
    /**
     * progress, attempts, points, subIds and subNames are reset by loadProgress and then filled
     * from the saved record or from a progress reply.
     */
    private int[] progress = null;
    private int[] attempts = null;
    private int[] points = null;
    private int[][] subIds = null;
    private String[][] subNames = null;
    /**
     * Three slots, allocated in loadProgress; extraCount says how many of them the last load or
     * reply filled.
     */
    private int[] extras = null;
    private String[] labels = null;
    private int bonus = 0;
    private int total = 0;
    /**
     * Index into every per-item array. It is changed only by nextTrack and previousTrack, which
     * keep it in 0..itemCount-1.
     */
    private int selected = 0;

    private Image headerImage = null;
    private Image arrowImage = null;
    private Image mirroredArrow = null;
    private Image selectedDot = null;
    private Image dot = null;

    /**
     * Bounces between 0 and 5.99 in animate; paint shifts both arrows by its integer part.
     */
    private float scrollOffset = 0;
    private int scrollDirection = 1;
    /**
     * Tour id that the progress arrays belong to. It stays -1 until loadProgress runs, and
     * submitProgress sends nothing while it is negative.
     */
    private int loadedId = -1;
    private int extraCount = 0;
    /**
     * The persisted clock value; expiryTime is always rebuilt as updateTime + serverOffset.
     */
    private long updateTime = 0; // time in seconds
    /**
     * Read from every tour reply in parseState before loadProgress needs it to rebuild expiryTime.
     */
    private int serverOffset = 0;

    private String message = "";
    /**
     * Horizontal position of the scrolling ticker. animate lowers it, and paint wraps it back to a
     * non-negative value.
     */
    private float textOffset = 50f;
    private boolean timerVisible = true;

    /**
     * Running average of frame time that drives the ticker speed.
     */
    private float smoothedSpeed = 0f;

    /**
     * Static, so account replies, progress replies and the tour record all overwrite one shared
     * login state.
     */
    public static int userId = -1;
    public static String userName = "";

    private TourInfo[] tours = null;

    /**
     * Loads the images and then tries to restore the last downloaded tour. An image that fails to
     * load also skips loadTourRecord, because both steps share one try block.
     */
    public TourManager() {
        try {
            headerImage = Image.createImage(ResourceArchive.open("/images/ob.png"));
            arrowImage = Image.createImage(ResourceArchive.open("/images/arr.png"));
            // Mirroring arrowImage horizontally gives the opposite-facing arrow without a second
            // file.
            mirroredArrow = Image.createImage(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_MIRROR);
            selectedDot = Image.createImage(ResourceArchive.open("/images/fu.png"));
            dot = Image.createImage(ResourceArchive.open("/images/e.png"));

            // With no stored record, tourId stays -1 and the item arrays stay null.
            loadTourRecord();
        } catch (final IOException err) {
            err.printStackTrace();
        }
    }

    /**
     * Frame steps longer than half a second are dropped, so a stall does not jump the arrows or
     * the ticker.
     */
    public final void animate(final float dt) {
        if (dt > 0.5f) {
            return;
        }
        // Moves 30 units per second, so one sweep across 0..5.99 takes about 0.2 seconds before
        // the direction flips.
        scrollOffset = scrollOffset + scrollDirection * dt * 30.0f;

        if (scrollOffset > 5.99f) {
            scrollDirection = -1;
            scrollOffset = 5.99f;
        }

        if (scrollOffset < 0f) {
            scrollDirection = 1;
            scrollOffset = 0f;
        }

        // Gives the newest frame one fifth of the weight. For example, a smoothed value of 0.05
        // and a dt of 0.1 give (0.2 + 0.1) / 5 = 0.06, and the ticker moves 1.2 pixels to the
        // left.
        smoothedSpeed = (4.0f * smoothedSpeed + dt) / 5.0f;
        textOffset = textOffset - smoothedSpeed * 20.0f;
    }

    /**
     * Returns 0 when the list was read and replaced and 1 on any failure. The reply holds "OK", a
     * signed count byte and that many legacy TourInfo records.
     */
    public final int fetchTours() {
        final byte[] response = ScoreClient.request(tourListUrl, true);
        if (response != null && response.length != 0) {
            try {
                byte[] decompressed = Compression.decompress(response);

                ByteArrayInputStream inputStream = new ByteArrayInputStream(decompressed);
                final DataInputStream input = new DataInputStream(inputStream);

                String res = GameState.readByteString(input);
                if (res.compareTo("OK") != 0) {
                    return 1;
                }
                // readByte is signed, so a list holds at most 127 tours; a negative count is
                // rejected.
                int size = input.readByte();
                if (size < 0) {
                    return 1;
                }
                // Read into a list of their own, so a cut reply keeps the earlier list.
                final TourInfo[] list = new TourInfo[size];
                for (int index = 0; index < size; ++index) {
                    list[index] = new TourInfo();
                    list[index].readFromLegacy(input);
                }
                tours = list;
                // The result of saveTours is not checked, so 0 is returned even when the list
                // could not be stored.
                saveTours();
                return 0;
            } catch (final IOException e) {
            }
        }
        // Reached for an empty reply, and also for an IOException, which the empty catch lets fall
        // through.
        return 1;
    }

    /**
     * Stores the list as an int count followed by each TourInfo.writeTo, compressed into record 1
     * of "KORa_tour_list". Step markers are appended to MainGameCanvas.messageText: "1 " after
     * writing, "2 " after compressing, "3 " after storing, "4 " for a store error, "5 " for an I/O
     * error and "6 " on success. Returns 0 or 1.
     */
    private int saveTours() {
        try {
            MainGameCanvas.messageText = "Start saving ";
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(outputStream);
            output.writeInt(tours.length);
            MainGameCanvas.messageText += tours.length;
            for (int i = 0; i < tours.length; ++i) {
                tours[i].writeTo(output);
            }
            MainGameCanvas.messageText += "1 ";
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("KORa_tour_list", true, RecordStore.AUTHMODE_PRIVATE, false);
                byte[] rawData = Compression.compress(outputStream.toByteArray());
                MainGameCanvas.messageText += "2 ";
                try {
                    // setRecord throws InvalidRecordIDException while record 1 does not exist.
                    // addRecord in a new store creates id 1, and setRecord then writes that same
                    // record.
                    recordStore.setRecord(1, rawData, 0, rawData.length);
                } catch (InvalidRecordIDException err) {
                    recordStore.addRecord(rawData, 0, rawData.length);
                    recordStore.setRecord(1, rawData, 0, rawData.length);
                }
                MainGameCanvas.messageText += "3 ";
            } catch (final RecordStoreException err) {
                MainGameCanvas.messageText += "4 ";
                return 1;
            } finally {
                // Errors from closing are swallowed, so the return value reflects only the write.
                try {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                } catch (final RecordStoreNotOpenException err) {
                } catch (final RecordStoreException err) {
                } catch (final NullPointerException err) {
                }
            }
            MainGameCanvas.messageText += "6 ";
            return 0;
        } catch (final IOException err) {
            MainGameCanvas.messageText += "5 ";
        }
        return 1;
    }

    /**
     * Reads back what saveTours wrote and returns true only when every TourInfo was read. Markers
     * " 1", " 2(count)" and " 3" track progress; a store error adds " 5" with the exception text,
     * and every failure ends with " 4".
     */
    public final boolean loadTours () {
        RecordStore recordStore = null;
        MainGameCanvas.messageText = "Loading tours ";
        try {
            // createIfNecessary is false, so a store that was never saved throws
            // RecordStoreException and the method returns false.
            recordStore = RecordStore.openRecordStore("KORa_tour_list", false, RecordStore.AUTHMODE_PRIVATE, false);
            byte[] compressedBytes = recordStore.getRecord(1);
            byte[] decompressedBytes = Compression.decompress(compressedBytes);
            MainGameCanvas.messageText += " 1";
            ByteArrayInputStream inputStream = new ByteArrayInputStream(decompressedBytes);
            DataInputStream input = new DataInputStream(inputStream);
            try {
                int size = input.readInt();
                MainGameCanvas.messageText += (" 2(" + size + ") ");
                tours = new TourInfo[size];
                for (int i = 0; i < size; ++i) {
                    tours[i] = new TourInfo();
                    tours[i].readFrom(input);
                }
                MainGameCanvas.messageText += " 3";
                return true;
            } catch (final IOException err) {
            }
        } catch (final RecordStoreException err) {
            MainGameCanvas.messageText += " 5" + err.toString();
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception err) {
            }
        }
        MainGameCanvas.messageText += " 4";
        return false;
    }

    /**
     * tours is filled only by fetchTours or loadTours; this and the other tour getters need one of
     * them to have succeeded.
     */
    public final int getTourCount() {
        return tours.length;
    }

    public final String getTourLabel(int index) {
        return tours[index].toString();
    }

    public final TourInfo getTour(int index) {
        return tours[index];
    }

    /**
     * Returns 0 when this tour is already loaded and 1 after a download attempt or when there is
     * no reply. It returns 2 when parseTourStatus gives 0 and 3 when it gives 2. After a 1,
     * hasSelectedTour tells whether the download actually loaded.
     */
    public final int fetchTourDetail(int tourId) {
        if (this.tourId == tourId) {
            return 0;
        }

        // submit existing progress
        if (this.tourId > 0) {
            // The old tour's progress is posted before it is replaced; the result is not checked.
            submitProgress();
        }

        // For example, tour 7 requests itemUrl + "7", that is "?a=it&t=7" on the server base.
        final byte[] response = ScoreClient.request((new StringBuffer()).append(itemUrl).append(tourId).toString(), true);
        if (response == null || response.length == 0) {
            return 1;
        }

        // parseTourStatus compares the reply against the currently loaded this.tourId, not against
        // the tourId parameter.
        final int status = parseTourStatus(response);
        if (status == 0) {
            return 2;
        }
        if (status == 2) {
            return 3;
        }

        final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutput = new DataOutputStream(outStream);

        try {
            // Body: version byte, requested tour id, device info, the constant 50 and the language
            // code.
            dataOutput.writeByte(protocolVersion);
            dataOutput.writeInt(tourId);
            dataOutput.writeUTF(GameState.getDeviceInfo());
            dataOutput.writeInt(50);
            dataOutput.writeUTF(GameState.languageCode);
        } catch (final IOException err) {
            err.printStackTrace();
        }

        byte[] responseData = Compression.compress(outStream.toByteArray());
        // storeTour keeps the reply only when parseState accepts it; otherwise the earlier record
        // stays.
        storeTour(ScoreClient.postRequest(downloadUrl, true, responseData));

        // The download reply is stored by storeTour. The tour is reloaded from the local record, and a
        // failed load clears tourId so the next call fetches again.
        if (!loadTourRecord()) {
            this.tourId = -1;
        }

        // Returns 1 whether or not the reload succeeded.
        return 1;
    }

    /**
     * Follows the same status check, download and reload as fetchTourDetail, with the same return
     * codes, but starts from infoUrl. It posts a body without a tour id to tourUrl.
     */
    public final int fetchInfo() {

        final byte[] response = ScoreClient.request(infoUrl, true);
        if (response == null || response.length == 0) {
            return 1;
        }

        final int status = parseTourStatus(response);
        if (status == 0) {
            return 2;
        }
        if (status == 2) {
            return 3;
        }

        final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutput = new DataOutputStream(outStream);

        try {
            dataOutput.writeByte(protocolVersion);
            dataOutput.writeUTF(GameState.getDeviceInfo());
            dataOutput.writeInt(50);
            dataOutput.writeUTF(GameState.languageCode);
        } catch (final IOException err) {
            err.printStackTrace();
        }

        byte[] responseData = Compression.compress(outStream.toByteArray());
        storeTour(ScoreClient.postRequest(tourUrl, true, responseData));

        if (!loadTourRecord()) {
            this.tourId = -1;
        }
        return 1;
    }

    /**
     * Returns 1 when a download is needed, 2 when the first int is above 3, and 0 otherwise. The 0
     * covers a missing "OK", a loaded tour that is still current and any read error. With a loaded
     * tour the reply continues with the server's tour id, the seconds left and a timer-visible
     * byte.
     */
    private int parseTourStatus(final byte[] response) {
        try {
            byte[] decompressedData = Compression.decompress(response);

            final ByteArrayInputStream stream = new ByteArrayInputStream(decompressedData);
            final DataInputStream dataInput = new DataInputStream(stream);

            String res = GameState.readByteString(dataInput);
            if (res.compareTo("OK") != 0) {
                return 0;
            }

            int currentId = dataInput.readInt();

            if (currentId > 3) {
                return 2;
            }

            // With no loaded tour, the rest of the reply is not read at all.
            if (tourId < 0) {
                // need to download data
                return 1;
            }

            boolean needRefresh = dataInput.readInt() != tourId;

            if (!needRefresh) {
                // set expiry time
                int secondsLeft = dataInput.readInt(); //expires in secondsLeft seconds
                // Stores updateTime as now + secondsLeft - serverOffset, so that expiryTime =
                // updateTime + serverOffset = now + secondsLeft. For example, with now 1000,
                // secondsLeft 600 and serverOffset 60, updateTime is 1540 and expiryTime is 1600.
                // updateTime is the value persisted, so loadProgress can rebuild expiryTime the
                // same way.
                updateTime = new Date().getTime() / 1000;
                updateTime += secondsLeft - serverOffset;
                expiryTime = updateTime + serverOffset;
                timerVisible = dataInput.readByte() != 0;
                // Persists the refreshed updateTime together with the current progress, so a
                // restart keeps the new clock.
                saveState();
            }

            if (needRefresh) {
                // need to download data
                return 1;
            }

            return 0;
        } catch (final IOException e) {

        }
        return 0;
    }

    /**
     * Reads a tour reply in this order: "OK"; a device string, stored through GameState; the tour
     * id; the server offset; the message; a timer byte; a signed item-count byte; the items; then
     * the user id and name. Each item holds id int, score byte, type byte, kind byte,
     * length-prefixed data, name and length-prefixed thumbnail. Any exception returns false, but
     * fields assigned before the failure keep their new values.
     */
    private boolean parseState(final byte[] response, boolean offsetTime) {
        try {
            byte[] decompressedBlob = Compression.decompress(response);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(decompressedBlob);
            DataInputStream input = new DataInputStream(inputStream);
            String res = GameState.readByteString(input);
            if (res.compareTo("OK") != 0) {
                return false;
            }
            String dev = GameState.readByteString(input);
            GameState.setDeviceInfo(dev);
            GameState.saveState();
            tourId = input.readInt();
            serverOffset = input.readInt();
            // A fresh download starts the clock now, so with now 5000 and offset 3600 expiryTime
            // becomes 8600. A reload from the record passes false and lets loadProgress restore
            // the saved updateTime instead.
            if (offsetTime) {
                updateTime = (new Date()).getTime() / 1000;
                expiryTime = updateTime + serverOffset;
            }
            message = GameState.readByteString(input);
            timerVisible = input.readByte() != 0;
            // Signed byte: a count above 127 reads as negative, array creation then throws, and
            // the catch returns false.
            itemCount = input.readByte();
            ids = new int[itemCount];
            scores = new int[itemCount];
            thumbnails = new byte[itemCount][];
            names = new String[itemCount];
            types = new int[itemCount];
            kinds = new int[itemCount];
            dataBlobs = new byte[itemCount][];
            for (int i = 0; i < itemCount; ++i) {
                ids[i] = input.readInt();
                scores[i] = input.readByte();
                types[i] = input.readByte();
                kinds[i] = input.readByte();
                // checkedLength throws when the declared length is negative or larger than the
                // bytes left. For example, 500 with 120 bytes remaining makes parseState return
                // false instead of allocating.
                int datalength = checkedLength(input.readInt(), input.available());
                dataBlobs[i] = new byte[datalength];
                input.read(dataBlobs[i]);
                names[i] = GameState.readByteString(input);
                int thumbLength = checkedLength(input.readInt(), input.available());
                thumbnails[i] = new byte[thumbLength];
                input.read(thumbnails[i]);
            }

            userId = input.readInt();
            userName = GameState.readByteString(input);

            // Must come after tourId and itemCount are set, since loadProgress sizes its arrays by
            // itemCount and matches the record against tourId.
            loadProgress();
            return true;
        } catch (final Exception err) {
            err.printStackTrace();
        }
        return false;
    }

    /*
    byte
    string - device code
    int - user id
     */
    public final int logOut() {
        // Nothing is sent without a known user id, and that returns 1.
        if (userId < 0) {
            return 1;
        }
        final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutput = new DataOutputStream(outStream);

        try {
            dataOutput.writeByte(protocolVersion);
            dataOutput.writeUTF(GameState.getDeviceInfo());
            dataOutput.writeInt(userId);
            byte[] responseData = Compression.compress(outStream.toByteArray());
            // parseAccount returns the server's answer and overwrites userId and userName from the
            // reply.
            return parseAccount(ScoreClient.postRequest(logOutUrl, true, responseData));
        } catch (final IOException err) {
            err.printStackTrace();
        }

        return 1;
    }

    /*
    byte
    string -- device code
    string -- name
    string -- password
     */
    public final int register(final String name, final String password) {
        // Returns parseAccount's answer, or 100 when the body cannot be built or the reply is
        // missing or unreadable.
        final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutput = new DataOutputStream(outStream);

        try {
            dataOutput.writeByte(protocolVersion);
            dataOutput.writeUTF(GameState.getDeviceInfo());
            dataOutput.writeUTF(name);
            dataOutput.writeUTF(password);
            byte[] responseData = Compression.compress(outStream.toByteArray());
            return parseAccount(ScoreClient.postRequest(registerUrl, true, responseData));
        } catch (final IOException err) {
            err.printStackTrace();
            // 100 means the request body could not be built.
            return 100;
        }
    }

    /*
    byte
    string -- device code
    string -- name
    string -- password
     */
    public final int changePassword(final String name, final String password) {
        // Sends the same body layout as register, posted to passwordUrl instead, with the same
        // return codes.
        final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutput = new DataOutputStream(outStream);

        try {
            dataOutput.writeByte(protocolVersion);
            dataOutput.writeUTF(GameState.getDeviceInfo());
            dataOutput.writeUTF(name);
            dataOutput.writeUTF(password);
            byte[] responseData = Compression.compress(outStream.toByteArray());
            return parseAccount(ScoreClient.postRequest(passwordUrl, true, responseData));
        } catch (final IOException err) {
            err.printStackTrace();
            return 100;
        }
    }

    /*
    byte
    string -- device code
    string -- name
    string -- password
     */
    public final int logIn(final String name, final String password) {
        // Sends the same body layout as register, posted to logInUrl, with the same return codes.
        final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutput = new DataOutputStream(outStream);

        try {
            dataOutput.writeByte(protocolVersion);
            dataOutput.writeUTF(GameState.getDeviceInfo());
            dataOutput.writeUTF(name);
            dataOutput.writeUTF(password);
            byte[] responseData = Compression.compress(outStream.toByteArray());
            return parseAccount(ScoreClient.postRequest(logInUrl, true, responseData));
        } catch (final IOException err) {
            err.printStackTrace();
            return 100;
        }
    }

    /**
     * The account replies (?a=j, n, c, l): "OK", the server's answer (0 done, 1 to 3 refused), then
     * the user id and name the device is logged in as. A missing or unreadable reply returns 100.
     */
    private int parseAccount(final byte[] response) {
        if (response == null || response.length == 0) {
            return 100;
        }
        try {
            final DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(Compression.decompress(response)));
            if (GameState.readByteString(dataInput).compareTo("OK") != 0) {
                return 100;
            }
            // userId and userName are overwritten for any answer value, not only 0.
            final int answer = dataInput.readByte();
            userId = dataInput.readInt();
            userName = GameState.readByteString(dataInput);
            return answer;
        } catch (final IOException err) {
            return 100;
        }
    }

    /**
     * Returns 3 when no progress is loaded, otherwise parseProgress's code. Body: version byte,
     * device info, GameState.playerId, loadedId, an item-count byte, an (item id, progress) pair
     * per item and the language code.
     */
    public final int submitProgress() {
        if (loadedId < 0) {
            return 3;
        }
        final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutput = new DataOutputStream(outStream);

        try {
            dataOutput.writeByte(protocolVersion);
            dataOutput.writeUTF(GameState.getDeviceInfo());
            dataOutput.writeUTF(GameState.playerId);
            dataOutput.writeInt(loadedId);
            // writeByte keeps only the low 8 bits of the count.
            dataOutput.writeByte(progress.length);
            for (int i = 0; i < progress.length; ++i) {
                // ids and progress are both sized to itemCount, so index i names the same item in
                // both.
                dataOutput.writeInt(ids[i]);
                dataOutput.writeInt(progress[i]);
            }
            dataOutput.writeUTF(GameState.languageCode);
        } catch (final IOException err) {
            err.printStackTrace();
        }

        byte[] responseData = Compression.compress(outStream.toByteArray());
        final byte[] response = ScoreClient.postRequest(updateUrl, true, responseData);

        return parseProgress(response);
    }

    private int parseProgress(final byte[] response) {
        //response
        //status string
        //  byte new status
        //  if (new status == 123)
        //      int - seconds left
        //      byte - show timer
        //      string - update message
        //      int - player id
        //      string - player name
        //      int strings count
        //      list for strings
        //          string string
        //      for (each item)
        //          int -- progress
        //          int -- attempts
        //          int -- points
        //          int -- promotions count
        //          list for promotions
        //              int string index
        //              int promotion index
        //      int -- total
        //      int -- bonus
        //      for (extra records)
        //         int - string index
        //         int - value
        if (response == null || response.length == 0) {
            // 1 covers a missing reply, a missing "OK", a read error and a failed save; 2 covers
            // any status byte other than 123, and leaves all state unchanged.
            return 1;
        }
        byte[] decompressed = Compression.decompress(response);
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(decompressed);
            final DataInputStream dataInput = new DataInputStream(stream);
            String res = GameState.readByteString(dataInput);
            if (res.compareTo("OK") != 0) {
                return 1;
            }
            byte newStatus = dataInput.readByte();
            if (newStatus != 123) {
                return 2;
            }
            // Uses the same clock rule as parseTourStatus. For example, 0 seconds left makes
            // expiryTime the current second, and isExpired turns true one second later.
            int secondsLeft = dataInput.readInt();
            updateTime = new Date().getTime() / 1000;
            updateTime += secondsLeft - serverOffset;
            expiryTime = updateTime + serverOffset;
            timerVisible = dataInput.readByte() != 0;
            message = GameState.readByteString(dataInput);
            userId = dataInput.readInt();
            userName = GameState.readByteString(dataInput);
            // The string table that later indices point into; a count that is negative or above
            // the bytes left is rejected.
            int stringCount = checkedLength(dataInput.readInt(), dataInput.available());
            String[] strings = new String[stringCount];
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = GameState.readByteString(dataInput);
            }
            // The reply carries no item count: it must hold one record per local item, in local
            // order.
            for (int i = 0; i < progress.length; ++i) {
                progress[i] = dataInput.readInt();
                attempts[i] = dataInput.readInt();
                points[i] = dataInput.readInt();
                // Each entry is two ints, or 8 bytes, so the count is capped at the remaining
                // bytes / 8. For example, 40 bytes left allow at most 5 entries.
                int promCount = checkedLength(dataInput.readInt(), dataInput.available() / 8);
                subIds[i] = new int[promCount];
                subNames[i] = new String[promCount];
                for (int j = 0; j < promCount; ++j) {
                    // stringAt rejects bad indices, so a bad table reference ends the parse with
                    // 1.
                    subNames[i][j] = stringAt(strings, dataInput.readInt());
                    subIds[i][j] = dataInput.readInt();
                }
            }
            total = dataInput.readInt();
            bonus = dataInput.readInt();
            extraCount = 0;
            // Each of the three passes increments extraCount, so it always ends at 3. A pass whose
            // read fails stores "" and 0 in that slot.
            for (int i = 0; i < 3; ++i) {
                try {
                    int index = dataInput.readInt();
                    labels[i] = stringAt(strings, index);
                    extras[i] = dataInput.readInt();
                    extraCount++;
                } catch (IOException err) {
                    labels[i] = "";
                    extras[i] = 0;
                    extraCount++;
                }
            }

            // Returns 0 only after the new state has been persisted.
            if (saveState()) {
                return 0;
            }
        } catch (final IOException err) {
        }

        return 1;
    }

    /**
     * Throws IOException for a length below zero or above the limit. For example, (5, 8) returns
     * 5, while (9, 8) or (-1, 8) throws.
     */
    private static int checkedLength(final int length, final int available) throws IOException {
        if (length < 0 || length > available) {
            throw new IOException();
        }
        return length;
    }

    /**
     * Indices are 1-based: 1 returns strings[0], and 0 or any index above the table size throws
     * IOException.
     */
    private static String stringAt(final String[] strings, final int index) throws IOException {
        if (index < 1 || index > strings.length) {
            throw new IOException();
        }
        return strings[index - 1];
    }

    /**
     * Writes record 1 of "KORa_record" in this order: tourId; every progress value; per item,
     * attempts, points, sub count and (subId, subName) pairs; extraCount; (extra, label) pairs;
     * total; bonus; updateTime; timer flag; message; userId; userName. loadProgress reads the same
     * order, so both must change together. Returns false when writing or storing fails; errors on
     * close are only printed.
     */
    private boolean saveState() {
        RecordStore recordStore = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);

        try {
            recordStore = RecordStore.openRecordStore("KORa_record", true, RecordStore.AUTHMODE_PRIVATE, false);
            try {
                // The record is tagged with tourId, which loadProgress checks before trusting the
                // rest.
                output.writeInt(tourId);
                for (int i = 0; i < progress.length; ++i) {
                    output.writeInt(progress[i]);
                }
                for (int i = 0; i < attempts.length; ++i) {
                    output.writeInt(attempts[i]);
                    output.writeInt(points[i]);
                    output.writeInt(subIds[i].length);
                    for (int j = 0; j < subIds[i].length; ++j) {
                        output.writeInt(subIds[i][j]);
                        output.writeUTF(subNames[i][j]);
                    }
                }
                output.writeByte(extraCount);
                for (int i = 0; i < extraCount; ++i) {
                    output.writeInt(extras[i]);
                    output.writeUTF(labels[i]);
                }
                output.writeInt(total);
                output.writeInt(bonus);
                output.writeLong(updateTime);
                output.writeBoolean(timerVisible);
                output.writeUTF(message);
                output.writeInt(userId);
                output.writeUTF(userName);
            } catch (final IOException err) {
                err.printStackTrace();
                return false;
            }
            byte[] encoded = Compression.compress(bytes.toByteArray());
            try {
                // Uses the same create-then-set pattern as saveTours when record 1 does not exist
                // yet.
                recordStore.setRecord(1, encoded, 0, encoded.length);
            } catch (InvalidRecordIDException err) {
                recordStore.addRecord(encoded, 0, encoded.length);
                recordStore.setRecord(1, encoded, 0, encoded.length);
            }
        } catch (final RecordStoreException err) {
            err.printStackTrace();
            return false;
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
                output.close();
            } catch (final RecordStoreNotOpenException err) {
                err.printStackTrace();
            } catch (final RecordStoreException err) {
                err.printStackTrace();
            } catch (final IOException err) {
                err.printStackTrace();
            } catch (final NullPointerException err) {
                err.printStackTrace();
            }
        }
        return true;
    }

    /**
     * First resets every per-item array to zeros for itemCount items and clears the extras and
     * totals. It then fills them from the saved record, but only when that record was written for
     * the current tourId. A read error leaves whatever was restored up to that point.
     */
    private void loadProgress() {
        RecordStore recordStore = null;
        DataInputStream input = null;
        progress = new int[this.itemCount];
        for (int i = 0; i < this.itemCount; ++i) {
            progress[i] = 0;
        }
        attempts = new int[this.itemCount];
        for (int i = 0; i < this.itemCount; ++i) {
            attempts[i] = 0;
        }
        points = new int[this.itemCount];
        for (int i = 0; i < this.itemCount; ++i) {
            points[i] = 0;
        }
        extraCount = 0;
        subIds = new int[this.itemCount][];
        subNames = new String[this.itemCount][];
        for (int i = 0; i < this.itemCount; ++i) {
            subIds[i] = new int[0];
            subNames[i] = new String[0];
        }
        extras = new int[3];
        labels = new String[3];
        total = 0;
        bonus = 0;
        // Set before reading, so submitProgress can send the zeroed progress even when no record
        // exists.
        loadedId = tourId;

        try {
            recordStore = RecordStore.openRecordStore("KORa_record", false, RecordStore.AUTHMODE_PRIVATE, false);
            try {
                byte[] decodedData = recordStore.getRecord(1);
                decodedData = Compression.decompress(decodedData);
                ByteArrayInputStream bytes = new ByteArrayInputStream(decodedData);
                input = new DataInputStream(bytes);
                loadedId = input.readInt();
                // A record from another tour is ignored, and the zeroed arrays stay.
                if (loadedId != tourId) {
                    loadedId = tourId;
                    return;
                }
                for (int i = 0; i < progress.length; ++i) {
                    progress[i] = input.readInt();
                }
                for (int i = 0; i < attempts.length; ++i) {
                    attempts[i] = input.readInt();
                    points[i] = input.readInt();
                    int promotions = input.readInt();
                    subIds[i] = new int[promotions];
                    subNames[i] = new String[promotions];
                    for (int j = 0; j < promotions; ++j) {
                        subIds[i][j] = input.readInt();
                        subNames[i][j] = input.readUTF();
                    }
                }
                // At most 3 values fit, matching the size of extras and labels.
                extraCount = input.readByte();
                for (int i = 0; i < extraCount; ++i) {
                    extras[i] = input.readInt();
                    labels[i] = input.readUTF();
                }
                total = input.readInt();
                bonus = input.readInt();
                updateTime = input.readLong();
                // Uses the serverOffset that parseState read just before calling here.
                expiryTime = updateTime + serverOffset;
                timerVisible = input.readBoolean();
                message = input.readUTF();
                userId = input.readInt();
                userName = input.readUTF();
            } catch (final IOException err) {
            }
        } catch (final RecordStoreException err) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
                if (input != null) {
                    input.close();
                }
            } catch (final RecordStoreNotOpenException err) {
                err.printStackTrace();
            } catch (final RecordStoreException err) {
                err.printStackTrace();
            } catch (final IOException err) {
                err.printStackTrace();
            } catch (final NullPointerException err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * A downloaded tour starts its expiry clock now and is kept as the record loadTourRecord reads.
     */
    private void storeTour(final byte[] response) {
        // Parses first, so only replies that parse are kept. The compressed reply is stored as
        // received, not the decoded fields.
        if (!parseState(response, true)) {
            return;
        }
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("KORa_tour", true, RecordStore.AUTHMODE_PRIVATE, false);
            try {
                recordStore.setRecord(1, response, 0, response.length);
            } catch (InvalidRecordIDException err) {
                recordStore.addRecord(response, 0, response.length);
            }
        } catch (final RecordStoreException err) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception err) {
            }
        }
    }

    /**
     * Re-parses the stored reply with offsetTime false, so the clock comes from the saved
     * updateTime rather than restarting. Returns false when there is no store or the reply does
     * not parse.
     */
    private boolean loadTourRecord() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("KORa_tour", false, RecordStore.AUTHMODE_PRIVATE, false);
            byte[] receiveddata = recordStore.getRecord(1);
            return parseState(receiveddata, false);
        } catch (final RecordStoreException err) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception err) {
            }
        }
        return false;
    }

    /**
     * Draws the bottom header with bouncing arrows, a top bar with time left and an optional
     * ticker, a box of details for the selected item and one dot per item. Needs a parsed tour
     * with itemCount above 0, since positions are divided by itemCount.
     */
    public final void paint(final Graphics g) {

        int ux = 0;
        int uy = 0;
        int iw = headerImage.getWidth();
        int ih = headerImage.getHeight();
        // The header is centred horizontally and its bottom edge sits 20 pixels above the bottom
        // of the clip.
        ux = (g.getClipWidth() - iw) / 2;
        uy = g.getClipHeight() - ih - 20;

        g.setColor(0x000000);
        // Starts 12 pixels below the header's top and ends exactly at the clip bottom: (clipH - ih
        // - 20 + 12) + (ih + 8) = clipH.
        g.fillRect(0, uy + 12, g.getClipWidth(), ih + 20 - 12);
        g.setColor(0x121212);
        g.drawLine(0, uy + 12, g.getClipWidth(), uy + 12);

        // Becomes negative once the current second passes expiryTime.
        int timeLeft = (int) (expiryTime - (new Date()).getTime() / 1000);

        int vspacing = 0;
        // && binds tighter than ||, so an extra line is reserved for a non-empty message with time
        // left, or for any userId above 0.
        if (message != null && message.length() > 0 && timeLeft > 0 || userId > 0) {
            vspacing = Display2.font.advance();
        }

        int topBarHeight = 25 + vspacing;

        g.setColor(0x000000);
        g.fillRect(0, 0, g.getClipWidth(), topBarHeight);
        g.drawImage(headerImage, ux, uy, Graphics.TOP | Graphics.LEFT);

        // The right arrow moves left and the left arrow moves right by up to 5 pixels, so the two
        // swing toward the header and back.
        g.drawImage(mirroredArrow, ux + iw + 5 - (int) scrollOffset, uy + 5,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(arrowImage, ux - 5 - arrowImage.getWidth() + (int) scrollOffset, uy + 5,
                Graphics.TOP | Graphics.LEFT);
        uy += 5;

        // The kind picks one of consecutive texts starting at 161; the type and kind offsets below
        // work the same way.
        Display2.font.drawBytes(g, Display2.getText(161 + kinds[selected]),
                (g.getClipWidth() - Display2.font.bytesWidth(Display2.getText(161 + kinds[selected]))) / 2, uy);

        // The box is 170 pixels wide, or 128 on clips 200 pixels wide or less.
        int width = 170;
        if (g.getClipWidth() <= 200) {
            width = 128;
        }
        // Centres the box under the selected dot, then clamps it to the clip. For example, a clip
        // of 240, 4 items and selected 1 give 60 + 30 - 85 = 5, which is raised to 10.
        int startx = (selected * g.getClipWidth() / itemCount) + (g.getClipWidth() / itemCount / 2) - width / 2;
        if (startx < 10) {
            startx = 10;
        }
        if (startx + width + 8 > g.getClipWidth()) {
            startx = g.getClipWidth() - width - 8;
        }
        g.setColor(0x565656);
        g.fillRect(startx - 3, topBarHeight - 1, width - 2, 110);
        g.setColor(0x000000);
        g.drawRect(startx - 4, topBarHeight - 2, width, 112);
        g.drawRect(startx - 3, topBarHeight - 1, width - 2, 110);
        // Text area inside the border; each value is right-aligned to startx + width.
        width -= 12;
        startx += 2;
        int toffset = topBarHeight;
        Display2.font.drawBytes(g, Display2.getText(160), startx, toffset + 8);
        Display2.font.drawString(g, names[selected],
                startx + width - Display2.font.textWidth(names[selected]), toffset + 8);
        toffset += 16;
        Display2.font.drawBytes(g, Display2.getText(165), startx, toffset + 8);
        Display2.font.drawBytes(g, Display2.getText(76 + types[selected]),
                startx + width - Display2.font.bytesWidth(Display2.getText(76 + types[selected])), toffset + 8);

        toffset += 16;
        Display2.font.drawBytes(g, Display2.getText(57), startx, toffset + 8);
        Display2.font.drawInt(g, scores[selected],
                startx + width - Display2.font.numberWidth(scores[selected]), toffset + 8);

        toffset += 16;
        Display2.font.drawBytes(g, Display2.getText(71 + kinds[selected]), startx, toffset + 8);
        // Kinds below 2 show progress as a clock, and other kinds as a plain number.
        if (kinds[selected] < 2) {
            Display2.font.drawClock(g, progress[selected],
                    startx + width - Display2.font.clockWidth(progress[selected]), toffset + 8);
        } else {
            Display2.font.drawInt(g, progress[selected],
                    startx + width - Display2.font.numberWidth(progress[selected]), toffset + 8);
        }

        toffset += 16;
        Display2.font.drawBytes(g, Display2.getText(164), startx, toffset + 8);
        // With no attempts yet, text 174 replaces both the attempt count here and the points
        // below.
        if (attempts[selected] > 0) {
            Display2.font.drawInt(g, attempts[selected],
                    startx + width - Display2.font.numberWidth(attempts[selected]) - 3, toffset + 8);
            Display2.font.drawString(g, ".", startx + width - 3, toffset + 8);
        } else {
            Display2.font.drawBytes(g, Display2.getText(174),
                    startx + width - Display2.font.bytesWidth(Display2.getText(174)), toffset + 8);
        }

        toffset += 16;
        Display2.font.drawBytes(g, Display2.getText(194), startx, toffset + 8);
        if (attempts[selected] > 0) {
            String str = "" + points[selected] + " PTS";
            Display2.font.drawString(g, str,
                    startx + width - Display2.font.textWidth(str), toffset + 8);
        } else {
            Display2.font.drawBytes(g, Display2.getText(174),
                    startx + width - Display2.font.bytesWidth(Display2.getText(174)), toffset + 8);
        }

        // While time remains, text 168 is followed by the duration, or by text 174 when the server
        // hid the timer; otherwise text 169 is shown.
        if (timeLeft > 0) {
            int hrsWidth = Display2.font.bytesWidth(Display2.getText(168));
            int timeWidth = Display2.font.durationWidth(timeLeft);
            int startTxt = (g.getClipWidth() - hrsWidth - timeWidth) / 2;
            Display2.font.drawBytes(g, Display2.getText(168), startTxt, vspacing + 8);
            if (timerVisible) {
                Display2.font.drawDuration(g, timeLeft, startTxt + hrsWidth, vspacing + 8);
            } else {
                Display2.font.drawBytes(g, Display2.getText(174), startTxt + hrsWidth, vspacing + 8);
            }
        } else {
            Display2.font.drawBytes(g, Display2.getText(169),
                    (g.getClipWidth() - Display2.font.bytesWidth(Display2.getText(169))) / 2, vspacing + 8);
        }

        // Builds the ticker. For example, message "Hi" and userName "Ann" give "   |   Ann   |
        // Hi".
        if (message != null && message.length() > 0 || userName.length() > 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, g.getClipWidth(), Display2.font.advance());
            String tmessage = message;
            if (message.length() > 0) {
                tmessage = "   |   " + tmessage;
            }
            if (userName.length() > 0) {
                tmessage = userName + tmessage;
                if (message.length() > 0) {
                    tmessage = "   |   " + tmessage;
                }
            }
            int txtWidth = Display2.font.textWidth(tmessage);
            int startpx = (g.getClipWidth() - txtWidth) / 2;
            // Raises the offset by whole text widths until it is not negative.
            while (textOffset < 0) {
                textOffset += txtWidth;
            }
            // Wider text is drawn twice, one text width apart, so the scroll loops without a gap;
            // narrower text is centred and textOffset is not used.
            if (txtWidth > g.getClipWidth()) {
                int xpos = (int) textOffset;
                Display2.font.drawString(g, tmessage, xpos, 2);
                Display2.font.drawString(g, tmessage, xpos - txtWidth, 2);
            } else {
                Display2.font.drawString(g, tmessage, startpx, 2);
            }
        }

        // Dot i is centred at (i + 0.5) * clipWidth / itemCount, the same point the details box
        // centres on.
        for (int i = 0; i < itemCount; ++i) {
            g.drawImage(i == selected ? selectedDot : dot,
                    i * g.getClipWidth() / itemCount + g.getClipWidth() / itemCount / 2 - dot.getWidth() / 2,
                    topBarHeight - 6,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public final InputStream openDataStream() {
        // Streams the selected item's downloaded data blob.
        return new ByteArrayInputStream(dataBlobs[selected]);
    }

    public final void nextTrack() {
        // Wraps forward: with 4 items, 3 goes to 0.
        selected = (selected + 1) % itemCount;
    }

    public final void previousTrack() {
        // Adding itemCount keeps the operand non-negative, since Java's % keeps the dividend's
        // sign: with 4 items, 0 goes to 3.
        selected = (selected - 1 + itemCount) % itemCount;
    }

    /**
     * The selected-item getters below read the parallel arrays at selected, so they need a parsed
     * tour.
     */
    public final int getSelectedScore() {
        return scores[selected];
    }

    public final int getSelectedType() {
        return types[selected];
    }

    public final byte[] getSelectedThumbnail() {
        return thumbnails[selected];
    }

    public final int getSelectedKind() {
        return kinds[selected];
    }

    public final int getKind(int index) {
        return kinds[index];
    }

    public final int getSelectedProgress() {
        return progress[selected];
    }

    /**
     * False when no clock is set (expiryTime of zero or below); true only once the current second
     * is past expiryTime.
     */
    public final boolean isExpired() {
        if (expiryTime > 0) {
            long timeLeft = expiryTime - (int) ((new Date()).getTime() / 1000);
            if (timeLeft < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Index 0..2; a slot whose read failed holds "".
     */
    public final String getLabel (int index) {
        return labels[index];
    }

    public final int getExtra (int index) {
        return extras[index];
    }

    /**
     * itemIndex picks the item and index an entry below getSubCount(itemIndex).
     */
    public final String getSubName (int itemIndex, int index) {
        return subNames[itemIndex][index];
    }

    public final int getSubId (int itemIndex, int index) {
        return subIds[itemIndex][index];
    }

    public final int getSubCount(int index) {
        return subIds[index].length;
    }

    public final int getBonus() {
        return bonus;
    }

    public final int getTotal() {
        return total;
    }

    public final int getExtraCount() {
        return extraCount;
    }

    public final int getItemCount() {
        return itemCount;
    }

    public final int getProgress(int index) {
        return progress[index];
    }

    public final int getAttempts(int index) {
        return attempts[index];
    }

    public final int getPoints(int index) {
        return points[index];
    }

    /**
     * True when every listed tour has seconds left, and also for an empty list; it needs tours to
     * be loaded.
     */
    public final boolean noneExpired() {
        for (int i = 0; i < tours.length; ++i) {
            if (tours[i].getSecondsLeft() <= 0) {
                return false;
            }
        }
        return true;
    }

    public final int getTourId() {
        return tourId;
    }

    /**
     * True once a tour's items are loaded, from the server or the saved record.
     */
    public final boolean hasSelectedTour() {
        return tourId >= 0;
    }
}
