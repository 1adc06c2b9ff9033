/*
 * Holds the game's settings, progress and achievements as static fields, and saves them as one
 * compressed record in the "DR" record store. saveState writes the fields in a fixed order through
 * a DataOutputStream, and loadState must read them back in exactly that order. If loading fails
 * for any reason, loadState calls saveState to write the current values. The key bindings are
 * looked up through the orientation and the key layout. The class also fills the promo fields from
 * a server reply and downloads the promo image. It sends requests to the score server whose
 * payload carries an id and a persisted random seed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * All members are static, so every caller reads and writes the same state through the class
 * itself.
 */
public abstract class GameState {

    public static int selectedIndex = 0;

    public static int cullMode = PolygonMode.CULL_BACK;

    public static int linearFilter = 209;

    public static int nearestFilter = 210;

    /**
     * Starts with the same value as nearestFilter. saveState and loadState save and restore it.
     */
    public static int textureFilter = 210;

    public static boolean perspectiveCorrection = false;

    public static int difficulty = 2;

    public static boolean vibrationOn = false;

    public static int graphicsQuality = 2;

    /**
     * Size of the chunk buffer used when parseServerResponse downloads the promo image.
     */
    private static int maxBufferSize = 512;

    /**
     * Only read through getViewDistance; nothing here assigns it after initialization.
     */
    private static float viewDistance = 90.0f;

    public static int viewRange = 2;

    public static boolean fullscreen = false;

    /**
     * Row index into keyBindings. Rows 0 to 3 are presets and row 4 is the custom row that
     * setKeyBinding switches to. The value is persisted.
     */
    private static int keyLayout = 3;

    /**
     * Indexed [table][row][column]: three tables chosen by orientation, five rows chosen by
     * keyLayout, five values per row. Row 4 is the editable one, which is persisted and kept
     * equal across all three tables.
     */
    private static int[][][] keyBindings = {
            {
                    {51, 50, 55, 42, 35},
                    {35, 48, 49, 52, 51},
                    {5, 2, 1, 6, '#'},
                    {Integer.MAX_VALUE, 2, 1, 6, '#'},
                    {Integer.MAX_VALUE, 2, 1, 6, '#'}
            },
            {
                    {49, 52, 48, '#', 51},
                    {51, 54, 42, 48, 49},
                    {1, 6, 2, 5, '#'},
                    {Integer.MAX_VALUE, 6, 2, 5, '#'},
                    {Integer.MAX_VALUE, 6, 2, 5, '#'}
            },
            {
                    {42, 48, 54, 51, 49},
                    {49, 50, '#', 57, 42},
                    {2, 5, 6, 1, '#'},
                    {Integer.MAX_VALUE, 5, 6, 1, '#'},
                    {Integer.MAX_VALUE, 5, 6, 1, '#'}
            }
    };

    /**
     * Indexed by loadBackground's argument. Entries 0 and 2 name the same file.
     */
    private static String[] backgroundPaths =
            {"/back/snow.bck", "/back/rain.bck", "/back/snow.bck", "/back/desert.bck", "/back/sunset.bck"};

    /**
     * loadBackground replaces this with a path built from the background file's contents.
     */
    private static String backgroundImagePath = "/images/bc.png";

    /**
     * Frame count read by loadBackground. It stays 0 until a background has loaded.
     */
    public static int backgroundFrames = 0;

    public static float backgroundScaleX = 1.0f;

    public static float backgroundScaleY = 1.0f;

    private static byte selectedCharacter = 0;

    private static int lives = 1;

    private static int scoreMultiplier = 1;

    public static int lapCount = 2;

    public static boolean autoSave = false;

    private static int rewardLevel = 1;

    private static String playerName = "";

    public static boolean hasPurchased = false;

    private static boolean adsEnabled = false;

    public static boolean hintShown = false;

    /**
     * getRotationAngle multiplies this by 90, and getFlippedOrientation turns it into a table
     * index for keyBindings. selectOrientation only sets 0 or 1, but setOrientation accepts any
     * value.
     */
    private static int orientation = 0;

    private static int tiltSteering = 0;

    private static int vibrationLevel = 1;

    private static int soundVolume = 0;

    public static String serverBaseUrl = "http://www.gamehost.example/m.php";

    public static String reportUrl = "http://www.gamehost.example/o.php5";

    /**
     * scoreUrl and clearUrl are built from serverBaseUrl when the class is initialized, so later
     * changes to serverBaseUrl do not reach them.
     */
    private static String scoreUrl = serverBaseUrl + "?a=a";

    private static String clearUrl = serverBaseUrl + "?a=ca";

    public static int highScore = 0;

    public static String playerId = "";

    private static String profileName = "";

    /**
     * Persisted as a single byte, so only values from -128 to 127 come back unchanged.
     */
    private static int soundMode = 2;

    private static boolean helpShown = false;

    private static String deviceInfo = "";

    private static String serverResponse = "";

    private static String pendingRequest = "";

    public static int retryCount = 0;

    private static boolean tutorialDone = false;

    private static boolean resultsShown = false;

    public static int chapterIndex = 2;

    private static int soundBackend = 0;

    public static boolean swipeEnabled = false;

    public static String overallRanking = "";

    public static String dailyRanking = "";

    /**
     * -1 means no seed has been drawn yet. The first saveState or buildRequestPayload call draws
     * one, and saving keeps it fixed across runs.
     */
    private static int randomSeed = -1;

    private static boolean touchControls = true;

    /**
     * Persisted as a byte by saveState.
     */
    public static byte difficultyLevel = 1;

    public static String languageCode = "EN";

    public static boolean premiumUnlocked = false;

    public static boolean adsLoaded = false;

    private static int playerLevel = 2;

    /**
     * The last entry of each row is taken from nearestFilter when the class is initialized, so
     * later changes to nearestFilter do not reach it.
     */
    public static int[][] itemConfig =
            {
            {2, 1, '\000', 0, '\000', 0, 3, 2, '\000', '\000', '\000', nearestFilter},
            {2, 1, '\000', 1, '\000', 1, 2, 2, '\000', '\000', '\000', nearestFilter},
            {2, 1, '\000', 2, '\000', 2, 2, 2, '\000', 1, '\000', nearestFilter}
    };

    /**
     * One flag per achievement. The index is the achievementId used by the methods below and
     * matches the order of the path, name and description arrays.
     */
    public static boolean[] achievementUnlocked = {false, false, false, false, false, false, false, false};

    public static String[] unlockedIconPaths =
            {   "/images/baller_s.png", "/images/steroids_s.png", "/images/cops_s.png",
                    "/images/catcher_s.png", "/images/eagle_s.png", "/images/timekeeper_s.png",
                    "/images/turboman_s.png",       "/images/cup_s.png"
            };

    public static String[] iconPaths =
            {   "/images/baller.png", "/images/steroids.png",
                    "/images/cops.png",       "/images/catcher.png",
                    "/images/eagle.png",      "/images/timekeeper.png",
                    "/images/turboman.png",       "/images/cup.png"
            };

    public static String[] largeIconPaths =
            {   "/images/baller_l.png", "/images/steroids_l.png",
                    "/images/cops_l.png",       "/images/catcher_l.png",
                    "/images/eagle_l.png",      "/images/timekeeper_l.png",
                    "/images/turboman_l.png",       "/images/cup_l.png"
            };

    /**
     * Badge tier for each achievement, in the same order as achievementUnlocked.
     */
    public static String[] smallBadgePaths =
            {   "/images/lbronze_s.png", "/images/lbronze_s.png",
                    "/images/lbronze_s.png", "/images/lsilver_s.png",
                    "/images/lsilver_s.png", "/images/lgolden_s.png",
                    "/images/lgolden_s.png", "/images/lplatinum_s.png"
            };

    public static String[] largeBadgePaths =
            {   "/images/lbronze.png", "/images/lbronze.png",
                    "/images/lbronze.png", "/images/lsilver.png",
                    "/images/lsilver.png", "/images/lgolden.png",
                    "/images/lgolden.png", "/images/lplatinum.png"
            };

    /**
     * One coordinate pair per achievement, in the same order as achievementUnlocked.
     */
    public static int[][] positionTable =
            {   {400, 50}, {280, 10}, {170, 50}, {80, 120},
                    {480, 145}, {20, 235}, {510, 250}, {240, 175}
            };

    public static String[] achievementNames =
            {   "Baller", "Steroids", "Cops", "Catcher",
                    "Eagle", "Timekeeper", "Turboman", "Champion"
            };

    public static String[] achievementDescriptions =
            {   "Gain $50000 from $ packages in one race", "Get all Turbo, Slowdown and Oh no bonuses at once",
                    "Reach Level 5", "Collect 15 consecutive gifts, no matter what kind, without missing any",
                    "Perform a jump more than 300 feet long", "Gather 150 seconds of time",
                    "Get 10 x Turbo bonus", "Upload the best score of the last 24 hours"
            };

    public static float bestJump = 0.0f;

    /**
     * -1 until a value is assigned or restored from the saved record.
     */
    public static int bestLevel = -1;

    /**
     * Digits parsed from the server reply by parseServerResponse. It is persisted as the last
     * field of the record.
     */
    private static String clientId = "";

    public static String sponsorMessage = "This game is provided to you for free thanks to the help of our sponsors. Thank you for your patience while downloading advertisments.";

    public static String adFailedMessage = "Downloading of ads failed. Please check your internet connection or try it again later.";

    public static String promoText = "";

    private static String promoUrl = "";

    private static String promoImageUrl = "";

    /**
     * Stays null until parseServerResponse decodes a downloaded image.
     */
    public static Image promoImage = null;

    /**
     * parseServerResponse sets this once parsing ends, whether or not the image download
     * succeeded.
     */
    public static boolean promoReady = false;

    public static boolean downloadComplete = false;

    /**
     * Hands promoUrl to platformRequest on DR.self. Any exception, including one from an empty
     * URL, is swallowed.
     */
    public static void openPromoUrl() {
        try {
            DR.self.platformRequest(promoUrl);
        } catch (Exception e) {
        }
    }

    /**
     * Pulls four values out of the reply by finding a text marker and reading from a fixed offset
     * past it. It then downloads the image, marks the promo as ready and saves. The offset is
     * always the marker's length plus one, which skips one character after the marker. For
     * example, "tns:Text" has 8 characters, so reading starts at +9.
     */
    public static void parseServerResponse(String reply) {
        System.out.println(reply);
        // "Client Id=" has 10 characters, so +11 skips one more character, such as an opening
        // quote. For Client Id="42", reading starts at '4' and collects "42".
        int i = reply.indexOf("Client Id=") + 11;
        String tempId = "";
        char c = 0;

        // Only a run of digits is kept. The first non-digit ends the id, and if no digit follows,
        // clientId becomes an empty string.
        for (; i < reply.length(); i++) {
            c = reply.charAt(i);
            if (c < '0' || c > '9') {
                break;
            }

            tempId = tempId + reply.charAt(i);
        }

        clientId = tempId;
        // The text runs from one character past the marker, such as the '>' closing the tag, up to
        // the next '<'.
        i = reply.indexOf("tns:Text") + 9;
        String text = "";

        for (; i < reply.length(); i++) {
            if (reply.charAt(i) == '<') {
                break;
            }

            text = text + reply.charAt(i);
        }

        promoText = text;
        // "tns:URL" has 7 characters, hence +8.
        i = reply.indexOf("tns:URL") + 8;
        text = "";

        for (; i < reply.length(); i++) {
            if (reply.charAt(i) == '<') {
                break;
            }

            text = text + reply.charAt(i);

            // keep the '&' but skip the rest of its escaped form
            if (reply.charAt(i) == '&') {
                // Skipping 4 more characters together with the loop increment passes over "amp;",
                // so an escaped "&amp;" becomes a single '&'.
                i += 4;
            }
        }

        promoUrl = text;
        // "tns:Image" has 9 characters, hence +10. An escaped "&amp;" is shortened to '&' the same
        // way as in the URL loop above.
        i = reply.indexOf("tns:Image") + 10;
        text = "";

        for (; i < reply.length(); i++) {
            if (reply.charAt(i) == '<') {
                break;
            }

            text = text + reply.charAt(i);

            if (reply.charAt(i) == '&') {
                i += 4;
            }
        }

        promoImageUrl = text;
        HttpConnection hc = null;
        DataInputStream input = null;
        try {
            // The image is read in maxBufferSize chunks until read returns -1, then decoded from
            // the collected bytes.
            hc = (HttpConnection) Connector.open(promoImageUrl);
            input = new DataInputStream(hc.openInputStream());
            ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[maxBufferSize];
            int read;

            while ((read = input.read(buffer)) != -1) {
                imageBytes.write(buffer, 0, read);
            }

            byte[] imageData = imageBytes.toByteArray();
            // Any failure while connecting, reading or decoding is caught silently and leaves
            // promoImage unchanged.
            promoImage = Image.createImage(imageData, 0, imageData.length);
        } catch (Exception ex) {
        } finally {
            try {
                if (hc != null) {
                    hc.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (Exception ex1) {
            }
        }

        promoReady = true;
        // saveState persists the new clientId. promoText, promoUrl, promoImageUrl and the image
        // are not among the saved fields.
        saveState();
    }

    public static boolean isAdReady() {
        // True only when ads are loaded and Display2.adProgress is strictly greater than
        // Display2.adThreshold. Equal values return false.
        if (adsLoaded && Display2.adProgress > Display2.adThreshold) {
            return true;
        }

        return false;
    }

    /**
     * Returns a value from 0 to the array length, which is 8 here.
     */
    public static int countUnlockedAchievements() {
        int count = 0;

        for (int i = 0; i < achievementUnlocked.length; i++) {
            if (achievementUnlocked[i]) {
                count++;
            }
        }

        return count;
    }

    public static boolean isAchievementUnlocked(int achievementId) {
        return achievementUnlocked[achievementId];
    }

    /**
     * Shows the achievement only on the first unlock, so repeated calls do nothing. The flag is
     * not saved here; it is written by the next saveState call. An id outside 0 to 7 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void unlockAchievement(int achievementId) {
        if (achievementUnlocked[achievementId]) {
            return;
        }

        achievementUnlocked[achievementId] = true;
        MainGameCanvas.showAchievement(achievementId);
    }

    public static int getPlayerLevel() {
        return playerLevel;
    }

    public static void setPlayerLevel(int lvl) {
        playerLevel = lvl;
    }

    /**
     * Edits the custom key row (index 4). The first edit while a preset row is active copies
     * that preset's values into row 4 of all three tables and switches to it, so unchanged entries
     * keep the preset's values. index must be 0 to 4.
     */
    public static void setKeyBinding(int index, int value) {
        // copy the current row into the custom slot before switching to it
        if (keyLayout < 4) {
            // getKeyBinding reads through keyLayout, which is still the preset here; switching
            // before copying would copy row 4 onto itself.
            for (int i = 0; i < 5; i++) {
                // getKeyBinding always reads the table of the current flipped orientation. All
                // three custom rows therefore receive that one table's preset values.
                keyBindings[0][4][i] = getKeyBinding(i);
                keyBindings[1][4][i] = getKeyBinding(i);
                keyBindings[2][4][i] = getKeyBinding(i);
            }

            keyLayout = 4;
        }

        // The new value is written to all three tables, so the custom row stays identical whatever
        // the orientation.
        keyBindings[0][4][index] = value;
        keyBindings[1][4][index] = value;
        keyBindings[2][4][index] = value;
    }

    public static boolean getTutorialDone() {
        return tutorialDone;
    }

    public static boolean getResultsShown() {
        return resultsShown;
    }

    public static boolean getAdsEnabled() {
        return adsEnabled;
    }

    public static void setAdsEnabled(boolean state) {
        adsEnabled = state;
    }

    /**
     * Saves immediately, unlike the plain setters, which change only memory until the next
     * saveState call.
     */
    public static void markTutorialDone() {
        tutorialDone = true;
        saveState();
    }

    public static void markResultsShown() {
        resultsShown = true;
        saveState();
    }

    public static int getSoundMode() {
        return soundMode;
    }

    public static void setSoundMode(int mode) {
        soundMode = mode;
    }

    /**
     * The order of the writes below is the record format. Adding, removing or reordering a field
     * means changing loadState the same way, or older records will be misread. The bytes are
     * compressed and stored as record 1.
     */
    public static void saveState() {
        RecordStore recordStore = null;
        byte[] recordData = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeInt(lives);
            dos.writeInt(scoreMultiplier);
            dos.writeInt(lapCount);
            dos.writeInt(graphicsQuality);
            dos.writeInt(viewRange);
            dos.writeBoolean(vibrationOn);
            dos.writeBoolean(perspectiveCorrection);
            dos.writeInt(difficulty);
            dos.writeInt(rewardLevel);
            dos.writeBoolean(fullscreen);
            dos.writeInt(keyLayout);
            dos.writeInt(orientation);
            dos.writeInt(tiltSteering);
            dos.writeUTF(deviceInfo);
            dos.writeInt(soundVolume);
            dos.writeInt(vibrationLevel);
            dos.writeInt(highScore);
            dos.writeUTF(playerId);
            dos.writeUTF(profileName);
            dos.writeByte(soundMode);
            dos.writeBoolean(hasPurchased);
            dos.writeBoolean(adsEnabled);
            // A constant true is written here. loadState reads and discards it, so the positions
            // of later fields stay fixed.
            dos.writeBoolean(true);
            dos.writeBoolean(helpShown);
            dos.writeUTF(serverResponse);
            // The negated flag is discarded by loadState. swipeEnabled is restored from the plain
            // copy written a few fields later.
            dos.writeBoolean(!swipeEnabled);
            dos.writeBoolean(true);
            dos.writeBoolean(tutorialDone);
            dos.writeByte(chapterIndex);
            dos.writeBoolean(hintShown);
            // orientation is written a second time as a byte. loadState keeps this later value, so
            // only 0 to 127 survive a round trip.
            dos.writeByte(orientation);
            dos.writeBoolean(swipeEnabled);

            // Only row 4 of table 0 is stored. setKeyBinding keeps the three tables' custom rows
            // equal.
            for (int i = 0; i < 5; i++) {
                dos.writeInt(keyBindings[0][4][i]);
            }

            dos.writeBoolean(autoSave);

            if (randomSeed == -1) {
                // nextInt(Integer.MAX_VALUE) gives a value from 0 to Integer.MAX_VALUE - 1, so the
                // -1 "unset" marker can never be drawn.
                randomSeed = DR.rand.nextInt(Integer.MAX_VALUE);
            }

            dos.writeInt(randomSeed);
            dos.writeBoolean(touchControls);
            dos.writeByte(difficultyLevel);
            dos.writeUTF(playerName);
            dos.writeBoolean(premiumUnlocked);
            dos.writeInt(textureFilter);
            dos.writeInt(playerLevel);
            dos.writeInt(GameView.seed);
            dos.writeUTF(overallRanking);
            dos.writeUTF(dailyRanking);

            // The number of flags written follows the array length. loadState uses the same
            // length.
            for (int i = 0; i < achievementUnlocked.length; i++) {
                dos.writeBoolean(achievementUnlocked[i]);
            }

            dos.writeFloat(bestJump);
            dos.writeInt(bestLevel);
            dos.writeBoolean(resultsShown);
            dos.writeUTF(clientId);
            recordData = baos.toByteArray();
            recordData = Compression.compress(recordData);
            // The store is created if needed. If record 1 does not exist yet, setRecord throws,
            // and control passes to the catch block that adds the record.
            recordStore = RecordStore.openRecordStore("DR", true, 0, false);
            recordStore.setRecord(1, recordData, 0, recordData.length);
        } catch (Exception ex) {
            // the record does not exist yet: create it
            try {
                recordStore.addRecord(recordData, 0, recordData.length);
                // After addRecord creates record 1, the data is written again through setRecord so
                // the record at id 1 holds it. The store is closed first, as it is opened again here.
                recordStore.closeRecordStore();
                recordStore = RecordStore.openRecordStore("DR", true, 0, false);
                recordStore.setRecord(1, recordData, 0, recordData.length);
                return;
            } catch (RecordStoreException rse) {
                return;
            }
        } finally {
            try {
                // Runs on every path, including the early returns. The NullPointerException
                // handler covers a store that never opened, leaving recordStore null.
                recordStore.closeRecordStore();
                dos.close();
            } catch (RecordStoreNotOpenException rse) {
                rse.printStackTrace();
            } catch (RecordStoreException rse) {
                rse.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }
    }

    public static int getChapterIndex() {
        return chapterIndex;
    }

    public static void setChapterIndex(int chapter) {
        chapterIndex = chapter;
    }

    public static String getDeviceInfo() {
        return deviceInfo;
    }

    public static void setDeviceInfo(String info) {
        deviceInfo = info;
    }

    /**
     * Opens the store without creating it, so a missing store throws. The catch then calls
     * saveState, which creates the store with the current values.
     */
    public static void loadState() {
        RecordStore recordStore = null;
        DataInputStream dis = null;

        try {
            recordStore = RecordStore.openRecordStore("DR", false, 0, false);
            byte[] recordData = recordStore.getRecord(1);
            // Must reverse the Compression.compress step in saveState.
            recordData = Compression.decompress(recordData);
            ByteArrayInputStream bais = new ByteArrayInputStream(recordData);

            dis = new DataInputStream(bais);
            lives = dis.readInt();
            scoreMultiplier = dis.readInt();
            lapCount = dis.readInt();
            graphicsQuality = dis.readInt();
            viewRange = dis.readInt();
            vibrationOn = dis.readBoolean();
            perspectiveCorrection = dis.readBoolean();
            difficulty = dis.readInt();
            rewardLevel = dis.readInt();
            fullscreen = dis.readBoolean();
            keyLayout = dis.readInt();
            // This int value is overwritten later by the byte copy of orientation.
            orientation = dis.readInt();
            tiltSteering = dis.readInt();
            deviceInfo = dis.readUTF();
            soundVolume = dis.readInt();
            vibrationLevel = dis.readInt();
            highScore = dis.readInt();
            playerId = dis.readUTF();
            profileName = dis.readUTF();
            // readByte sign-extends the value. For example, a stored 200 comes back as -56.
            soundMode = dis.readByte();
            hasPurchased = dis.readBoolean();
            adsEnabled = dis.readBoolean();
            // Discards the constant written by saveState.
            dis.readBoolean();
            helpShown = dis.readBoolean();
            serverResponse = dis.readUTF();
            // Discards the negated swipe flag and the second constant. swipeEnabled itself is read
            // a few fields later.
            dis.readBoolean();
            dis.readBoolean();
            tutorialDone = dis.readBoolean();
            chapterIndex = dis.readByte();
            hintShown = dis.readBoolean();
            // Replaces the orientation read as an int above. This byte is the value that stays in
            // effect.
            orientation = dis.readByte();
            swipeEnabled = dis.readBoolean();

            // Only the custom row (index 4) is stored; it is copied into all three orientation
            // tables so they stay identical, as setKeyBinding keeps them.
            for (int i = 0; i < 5; i++) {
                keyBindings[0][4][i] = dis.readInt();
                keyBindings[1][4][i] = keyBindings[0][4][i];
                keyBindings[2][4][i] = keyBindings[0][4][i];
            }

            autoSave = dis.readBoolean();
            // Restoring the seed stops saveState and buildRequestPayload from drawing a new one.
            randomSeed = dis.readInt();
            touchControls = dis.readBoolean();
            difficultyLevel = dis.readByte();
            playerName = dis.readUTF();
            premiumUnlocked = dis.readBoolean();
            textureFilter = dis.readInt();
            playerLevel = dis.readInt();
            GameView.seed = dis.readInt();
            overallRanking = dis.readUTF();

            // A non-empty stored overall ranking replaces the client's status message immediately on
            // load; an empty one leaves it untouched.
            if (overallRanking.length() > 0) {
                ScoreClient.statusMessage = overallRanking;
            }

            dailyRanking = dis.readUTF();

            for (int i = 0; i < achievementUnlocked.length; i++) {
                achievementUnlocked[i] = dis.readBoolean();
            }

            bestJump = dis.readFloat();
            bestLevel = dis.readInt();
            resultsShown = dis.readBoolean();
            clientId = dis.readUTF();
        } catch (Exception ex) {
            // A record that is shorter than expected throws EOFException partway through. The
            // fields read before that point keep their loaded values, and saveState rewrites the
            // record with them and the current values of the rest.
            saveState();
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }

                if (dis != null) {
                    dis.close();
                }
            } catch (RecordStoreNotOpenException rse) {
                rse.printStackTrace();
            } catch (RecordStoreException rse) {
                rse.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }
    }

    public static void setProfileName(String name) {
        profileName = name;
    }

    public static String getPlayerId() {
        return playerId;
    }

    public static void setSelectedCharacter(byte charIndex) {
        selectedCharacter = charIndex;
    }

    /**
     * Saves only when the flag actually changes from false to true.
     */
    public static void enableTouchControls() {
        if (!touchControls) {
            touchControls = true;
            saveState();
        }
    }

    public static boolean getTouchControls() {
        return touchControls;
    }

    public static byte getSelectedCharacter() {
        return selectedCharacter;
    }

    public static void setLives(int val) {
        lives = val;
    }

    public static int getLives() {
        return lives;
    }

    public static void setScoreMultiplier(int val) {
        scoreMultiplier = val;
    }

    public static int getScoreMultiplier() {
        return scoreMultiplier;
    }

    public static void setLapCount(int val) {
        lapCount = val;
    }

    public static int getLapCount() {
        return lapCount;
    }

    public static void setViewRange(int range) {
        viewRange = range;
    }

    public static int getViewRange() {
        return viewRange;
    }

    public static void setGraphicsQuality(int quality) {
        graphicsQuality = quality;
    }

    public static int getGraphicsQuality() {
        return graphicsQuality;
    }

    public static void setVibrationOn(boolean on) {
        vibrationOn = on;
    }

    public static boolean getVibrationOn() {
        return vibrationOn;
    }

    public static void setPerspectiveCorrection(boolean on) {
        perspectiveCorrection = on;
    }

    public static boolean getPerspectiveCorrection() {
        return perspectiveCorrection;
    }

    public static void setFullscreen(boolean full) {
        fullscreen = full;
    }

    public static boolean getFullscreen() {
        return fullscreen;
    }

    public static void setDifficulty(int diff) {
        difficulty = diff;
    }

    public static int getDifficulty() {
        return difficulty;
    }

    public static void setRewardLevel(int level) {
        rewardLevel = level;
    }

    public static int getRewardLevel() {
        return rewardLevel;
    }

    public static void setKeyLayout(int layout) {
        keyLayout = layout;
    }

    public static int getKeyLayout() {
        return keyLayout;
    }

    public static int getOrientationIfReady() {
        // Returns the stored orientation only while GameView.state equals 24; otherwise it returns
        // 0.
        if (GameView.state == 24) {
            return orientation;
        }

        return 0;
    }

    public static int getOrientation() {
        return orientation;
    }

    public static int getRotationAngleIfReady() {
        if (GameView.state == 24) {
            // For orientation 0 the angle is 0, and for orientation 1 it is 90. Any other state
            // gives 0.
            return orientation * 90;
        }

        return 0;
    }

    public static int getRotationAngle() {
        return orientation * 90;
    }

    public static void setOrientation(int value) {
        orientation = value;
    }

    /**
     * Selection 0 gives orientation 1 and selection 1 gives orientation 0. Any other selection
     * leaves orientation unchanged.
     */
    public static void selectOrientation(int selection) {
        if (selection == 0) {
            orientation = 1;
            return;
        }

        if (selection == 1) {
            orientation = 0;
            return;
        }
    }

    /**
     * Swaps 0 and 1. Any other orientation maps to 1, so the result is always a valid table index
     * for keyBindings.
     */
    public static int getFlippedOrientation() {
        if (orientation == 0) {
            return 1;
        }

        if (orientation == 1) {
            return 0;
        }

        return 1;
    }

    /**
     * keyLayout selects one of rows 0 to 4 and index one of 5 columns; values outside those
     * ranges throw ArrayIndexOutOfBoundsException.
     */
    public static int getKeyBinding(int index) {
        // Example: with orientation 0 the table is 1, so with keyLayout 2 and index 0 the result
        // is keyBindings[1][2][0], which is 1.
        return keyBindings[getFlippedOrientation()][keyLayout][index];
    }

    public static int getTiltSteering() {
        return tiltSteering;
    }

    public static void setTiltSteering(int steering) {
        tiltSteering = steering;
    }

    public static int getSoundVolume() {
        return soundVolume;
    }

    public static void setSoundVolume(int volume) {
        soundVolume = volume;
    }

    public static int getVibrationLevel() {
        return vibrationLevel;
    }

    public static void setVibrationLevel(int level) {
        vibrationLevel = level;
    }

    /**
     * index selects a path in backgroundPaths. The first string in the file becomes an image name
     * whose last three characters are replaced with "png"; for example, "sky.jpg" becomes
     * "/images/sky.png". Any exception is swallowed, and fields assigned before it keep their new
     * values.
     */
    public static void loadBackground(int index) {
        InputStream in = null;

        try {
            in = ResourceArchive.open(backgroundPaths[index]);
            backgroundImagePath = "/images/" + StreamReader.readString(in);
            backgroundImagePath =
                    backgroundImagePath.substring(0, backgroundImagePath.length() - 3) + "png";
                    // Four entries are passed over before the frame count. Their contents are not
                    // used here.
                    StreamReader.skipEntry(in);
                    StreamReader.skipEntry(in);
                    StreamReader.skipEntry(in);
                    StreamReader.skipEntry(in);
            // The scale is reset to 1 whenever a background loads.
            backgroundFrames = StreamReader.readInt(in);
            backgroundScaleX = 1.0f;
            backgroundScaleY = 1.0f;
            in.close();
        } catch (Exception ex) {
        }
    }

    public static void setHelpShown(boolean shown) {
        helpShown = shown;
    }

    public static boolean isHelpShown() {
        return helpShown;
    }

    /**
     * The payload is the byte 111, the id as UTF, and the persisted random seed, all compressed
     * together. If an IOException occurs, the method returns null.
     */
    private static byte[] buildRequestPayload(String id) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] payload = null;

        try {
            dos.writeByte(111);
            dos.writeUTF(id);

            if (randomSeed == -1) {
                randomSeed = DR.rand.nextInt(Integer.MAX_VALUE);
            }

            dos.writeInt(randomSeed);
            payload = Compression.compress(baos.toByteArray());
        } catch (IOException ioe) {
        }

        return payload;
    }

    public static void setPlayerName(String name) {
        // Saves immediately, so the name survives even if no other setting changes.
        playerName = name;
        saveState();
    }

    public static String readByteString(DataInputStream dis) throws IOException {
        // length is stored as an unsigned byte
        int len = (dis.readByte() + 256) % 256;

        byte[] textBytes = new byte[len];

        dis.read(textBytes);

        // The bytes are decoded with the platform's default character encoding.
        return new String(textBytes);
    }

    public static String readIntString(DataInputStream dis) throws IOException {
        // The length is a 4-byte int read before the text bytes.
        int len = dis.readInt();
        byte[] textBytes = new byte[len];

        dis.read(textBytes);

        return new String(textBytes);
    }

    public static boolean submitClearRequest() {
        // The request id is playerName. The method pushes code 15 to GameScreen2 and always
        // returns false.
        ScoreClient.postRequest(clearUrl, false, buildRequestPayload(playerName));
        GameScreen2.pushCode(15);
        return false;
    }

    public static boolean submitScore(String id) {
        // Same flow as submitClearRequest, but sent to scoreUrl with the caller's id. It always
        // returns false.
        ScoreClient.postRequest(scoreUrl, false, buildRequestPayload(id));
        GameScreen2.pushCode(15);
        return false;
    }

    public static float getViewDistance() {
        return viewDistance;
    }

    public static int getSoundBackend() {
        return soundBackend;
    }

    public static void setSoundBackend(int backend) {
        soundBackend = backend;
    }

    public static boolean isSupported() {
        // Always returns true.
        return true;
    }

    public static float skipCountdown = 5.0f;
}
