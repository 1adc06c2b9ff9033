/*
 * Shows a queue of up to fifteen messages one at a time in a HealthBar panel that grows from 0.3
 * to full scale, over a backdrop picked by mode and the head entry's code. Entries come in through
 * pushCode, enqueueCode and enqueueText, and they leave through onKey, which a pointer release
 * outside the panel also triggers with key -201. update drives the panel growth, the award
 * particle effect and a random chain of frame sequences that slides the sprite left and right.
 * paint reads the same static state to draw the backdrop, panel, wedge and sprite. Images load on
 * the first paint and releaseImages frees them.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Transform;

/**
 * Static-only screen that shows a queue of messages in a panel that grows in. An animated sprite
 * moves along a bar, and a wedge of lines joins it to the panel.
 */
public final class GameScreen2 {
    /**
     * Two sprite strips: index 0 is drawn for frame numbers below slotCount and index 1 for
     * slotCount and above. A null first entry makes paint call loadImages.
     */
    private static Image[] slotImages = {null, null};
    private static boolean resetPending = false;
    private static boolean clickConsumed = false;
    private static byte[] slotWidths = {48, 28, 38, 40, 34, 34};
    /**
     * Running sums of slotWidths, so frame n occupies x from slotOffsets[n] to slotOffsets[n] +
     * slotWidths[n] on strip 0; for example, frame 2 spans 76 to 104. Both arrays must stay the
     * same length and in step.
     */
    private static int[] slotOffsets = {0, 48, 76, 114, 154, 188};
    /**
     * Six cells per strip; a frame number of 6 or more selects cell number % 6 on the second
     * strip.
     */
    private static int slotCount = slotWidths.length;
    /**
     * Step durations in seconds, one row per sequence. Each row must match the length of the same
     * row in slotSequences and slotSpeeds, because all three are read with the same
     * currentSequence and sequenceIndex.
     */
    private static float[][] slotDelays = {
            {0.15f, 0.15f, 0.15f, 0.15f, 0.15f, 0.15f},
            {0.15f, 0.15f, 0.15f, 0.15f, 0.15f, 0.15f},
            {2f, 4f, 1.5f},
            {2f, 4.5f, 1.5f},
            {2.5f, 2.2f}
    };
    /**
     * Rows 0 and 1 show the same walking cells on strip 0 and strip 1. Rows 2 and 3 hold cells 4
     * and 0 on one strip each, and row 4 alternates cell 4 between the two strips.
     */
    private static int[][] slotSequences = {
            {1, 2, 1, 5, 3, 5},
            {slotCount + 1, slotCount + 2, slotCount + 1, slotCount + 5, slotCount + 3, slotCount + 5},
            {4, 0, 4},
            {slotCount + 4, slotCount, slotCount + 4},
            {4, slotCount + 4}
    };
    /**
     * Pixels per step. Positive values move the sprite left because update subtracts them from
     * slideX, so row 0 walks left, row 1 walks right, and the other rows stand still.
     */
    private static int[][] slotSpeeds = {
            {7, 7, 7, 7, 7, 7},
            {-7, -7, -7, -7, -7, -7},
            {0, 0, 0},
            {0, 0, 0},
            {0, 0}
    };
    private static int currentSequence = 2;
    private static int sequenceIndex = 0;
    /**
     * elapsedTime measures time within the current step and advances sequenceIndex; stepTimer is
     * reset after every slide, so movement comes in bursts once half a step has passed.
     */
    private static float elapsedTime = 0f;
    private static float stepTimer = 0f;
    private static float slideX = 140f;
    /**
     * Recomputed on every paint from the screen height and the strip height.
     */
    private static float barY = 10f;
    private static HealthBar hud = new HealthBar(null, 0, 0, 200, 160);
    private static int panelWidth = 200;
    private static int panelHeight = 160;
    /**
     * Grows by 2 per second, so the panel reaches full size 0.35 s after being reset to 0.3. Keys
     * are ignored and the content stays hidden until it reaches 1.
     */
    private static float panelScale = 0.3f;
    /**
     * Flips between 0.3 and 0.7 for each new head entry and sets panelX = screenWidth/2 - 200 *
     * ratio; on a 240-pixel screen that gives 60, or -20 clamped to 10.
     */
    private static float panelCenterRatio = 0.3f;
    /**
     * Together with pendingAward, this decides isBusy. It is set by the enqueue methods and
     * cleared when onKey empties the queue or when finishEntry runs.
     */
    private static boolean hasEntries = false;
    /**
     * Only one text is kept, so every slot marked -1000 shows this same string.
     */
    private static String lastEntryText = "";
    /**
     * A ring buffer: entryHead indexes the oldest entry and entryCount counts queued entries. A
     * new entry goes to (entryHead + entryCount) % 15; for example, head 13 with count 4 writes
     * slot 2.
     */
    private static int[] entryCodes = new int[15];
    private static int entryCount = 0;
    private static int entryHead = 0;
    /**
     * Keeps update and paint running even when nothing is queued or playing.
     */
    private static boolean active = false;
    private static boolean visible = true;
    private static boolean pendingAward = false;
    /**
     * Set by armAward and consumed in onKey the moment the queue becomes empty.
     */
    private static boolean awardOnEmpty = false;
    private static Image mainImage = null;
    private static Model menuState = null;
    private static QuadSprite sceneMesh = null;
    private static Transform sceneTransform = null;
    private static Image boxImage = null;
    private static Image fullImage = null;
    private static Image phoImage = null;
    private static Image btImage = null;
    private static Image eaImage = null;
    private static Image addImage = null;
    /**
     * A mode of 0 draws mainImage as the backdrop; a positive mode draws an image chosen by the
     * head entry's code.
     */
    private static int mode = 0;
    /**
     * When true, sequence 0 is swapped for 2 whenever it is picked, and the right bound of the
     * slide becomes screenWidth - 46 instead of 70 % of the width minus 16.
     */
    private static boolean skipRuns = false;
    /**
     * Forces sequence 1 the next time a sequence row runs out; it is cleared whenever the sprite
     * hits a slide bound.
     */
    private static boolean jumpPending = false;
    private static Background background = null;
    /**
     * Set when releaseImages is called while entries are still queued; onKey calls releaseImages
     * again once the queue is empty.
     */
    private static boolean cleanupPending = false;

    /**
     * The award plays only the next time onKey empties the queue, not immediately.
     */
    public static void armAward() {
        awardOnEmpty = true;
    }

    /**
     * Empties the queue and puts the sprite back on its starting row.
     */
    public static void reset() {
        // entryHead is left as it is; with entryCount at zero, the next push writes into that same
        // slot and shows it at once.
        entryCount = 0;
        hasEntries = false;
        pendingAward = false;
        currentSequence = 2;
        sequenceIndex = 0;
        elapsedTime = 0f;
        stepTimer = 0f;
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean active) {
        GameScreen2.active = active;
    }

    public static boolean isVisible() {
        return visible;
    }

    public static void idle() {
    }

    public static void paint(Graphics graphics) {
        // Nothing is drawn unless the screen is busy or active. Later draws cover earlier ones:
        // backdrop, panel, wedge, sprite, then particles.
        if (!isBusy() && !active) {
            return;
        }
        if (slotImages[0] == null) {
            loadImages();
        }

        if (visible) {
            if (mode == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
                graphics.drawImage(mainImage, (Display2.screenWidth - mainImage.getWidth()) / 2, (Display2.screenHeight - mainImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            } else if (mode > 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());

                // The head entry's code selects the backdrop. Code 65 draws two pho images 60
                // pixels either side of centre with the bt image between them; unknown codes fall
                // back to the box image.
                if (entryCodes[entryHead] == 51) {
                    graphics.drawImage(getFullImage(), (Display2.screenWidth - getFullImage().getWidth()) / 2, (Display2.screenHeight - getFullImage().getHeight()) / 2 - 20, Graphics.TOP | Graphics.LEFT);
                } else if (entryCodes[entryHead] == 53) {
                    graphics.drawImage(getAddImage(), (Display2.screenWidth - getAddImage().getWidth()) / 2, (Display2.screenHeight - getAddImage().getHeight()) / 2 + 10, Graphics.TOP | Graphics.LEFT);
                } else if (entryCodes[entryHead] == 52) {
                    graphics.drawImage(getEaImage(), (Display2.screenWidth - getEaImage().getWidth()) / 2, (Display2.screenHeight - getEaImage().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                } else if (entryCodes[entryHead] == 65) {
                    graphics.drawImage(getPhoImage(), (Display2.screenWidth - getPhoImage().getWidth()) / 2 - 60, (Display2.screenHeight - getPhoImage().getHeight()) / 2 + 20, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(getPhoImage(), (Display2.screenWidth - getPhoImage().getWidth()) / 2 + 60, (Display2.screenHeight - getPhoImage().getHeight()) / 2 + 20, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(getBtImage(), (Display2.screenWidth - getBtImage().getWidth()) / 2, (Display2.screenHeight - getBtImage().getHeight()) / 2 + 20, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(getBoxImage(), (Display2.screenWidth - getBoxImage().getWidth()) / 2 - 30, (Display2.screenHeight - getBoxImage().getHeight()) / 2 + 10, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // Places the strip a quarter of its height above the vertical centre, then lifts it so its
        // bottom stays 4 pixels above the screen edge. For example, height 320 with a 40-pixel
        // strip gives 150.
        barY = Display2.screenHeight / 2f - slotImages[0].getHeight() / 4f;
        if (barY + slotImages[0].getHeight() + 4f > Display2.screenHeight) {
            barY = Display2.screenHeight - slotImages[0].getHeight() - 4;
        }

        // At scale 0.3 the 200x160 panel is drawn as 60x48.
        int scaledWidth = (int) (panelScale * panelWidth);
        int scaledHeight = (int) (panelScale * panelHeight);
        float slideRatio = slideX / Display2.screenWidth;

        // panelX uses the full width, so the panel does not shift sideways while it grows. panelY
        // uses the scale, so the panel rises as it grows: barY - 64 at 0.3, barY - 190 at 1.0,
        // never above 5.
        int panelX = (int) (Display2.screenWidth / 2 - panelWidth * panelCenterRatio);
        int panelY = (int) (barY - (panelHeight + 20) * panelScale - 10f);
        if (panelY < 5) {
            panelY = 5;
        }
        if (panelX < 10) {
            panelX = 10;
        }
        if (panelX + panelWidth > Display2.screenWidth - 10) {
            panelX = Display2.screenWidth - panelWidth - 10;
        }

        hud.setSize(scaledWidth, scaledHeight);
        hud.paint(graphics, panelX, panelY);

        int contentY;
        // The wedge base is placed from the gap between the panel's content height and its drawn
        // height; when the content is taller than 80, only a quarter of that gap is added.
        if (hud.getContentHeight() > 80) {
            contentY = panelY + (hud.getContentHeight() - hud.getHeight()) / 4;
        } else {
            contentY = panelY + (hud.getContentHeight() - hud.getHeight());
        }

        int hudHeight = hud.getHeight();
        // From 6 lines at scale 0.3 up to 20 at full size. The lines share one apex 7 pixels above
        // the sprite and end at consecutive x positions along the panel bottom, filling a light
        // wedge whose two edges are redrawn dark below.
        int lineCount = (int) (panelScale * 20f);
        for (int k = 0; k < lineCount; k++) {
            graphics.setColor(0xF2F2F2);
            // The base centre sits at slideRatio of the scaled panel width, so the wedge base
            // follows the sprite's relative position across the screen.
            graphics.drawLine((int) (slideX + (1.0f - slideRatio) * 24.0f * ((float) (panelX + panelWidth / 2) / Display2.screenWidth)) + 3, (int) barY - 7, panelX + (int) (slideRatio * scaledWidth) + k - lineCount / 2, contentY + hudHeight - 1);
        }

        graphics.setColor(0x4C4C4C);
        graphics.drawLine((int) (slideX + (1.0f - slideRatio) * 24.0f * ((float) (panelX + panelWidth / 2) / Display2.screenWidth)) + 3, (int) barY - 7, panelX + (int) (slideRatio * scaledWidth) - lineCount / 2, contentY + hudHeight - 1);
        graphics.drawLine((int) (slideX + (1.0f - slideRatio) * 24.0f * ((float) (panelX + panelWidth / 2) / Display2.screenWidth)) + 3, (int) barY - 7, panelX + (int) (slideRatio * scaledWidth) + lineCount / 2, contentY + hudHeight - 1);

        int drawX = (int) slideX;
        int barYInt = (int) barY;
        // A frame below 6 uses strip 0. The clip is one cell wide at drawX, and the strip is
        // shifted left by that cell's offset; for frame 2, the clip is 28 wide and the strip is
        // drawn at drawX - 76.
        if (slotSequences[currentSequence][sequenceIndex] < slotOffsets.length) {
            graphics.setClip(drawX, barYInt, slotWidths[slotSequences[currentSequence][sequenceIndex]], slotImages[0].getHeight());
            graphics.drawImage(slotImages[0], drawX - slotOffsets[slotSequences[currentSequence][sequenceIndex]], barYInt, Graphics.TOP | Graphics.LEFT);
            // Restoring the full-screen clip keeps the particle drawing and the next frame from
            // being cut to the sprite cell.
            graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        } else {
            // On strip 1, cells are counted from the right edge: cell n ends slotOffsets[n] pixels
            // before the image's right edge, and the clip is right-aligned to drawX + 16.
            graphics.setClip(drawX + 16 - slotWidths[slotSequences[currentSequence][sequenceIndex] % slotOffsets.length], barYInt, slotWidths[slotSequences[currentSequence][sequenceIndex] % slotOffsets.length], slotImages[0].getHeight());
            graphics.drawImage(slotImages[1], drawX + 16 - slotImages[1].getWidth() + slotOffsets[slotSequences[currentSequence][sequenceIndex] % slotOffsets.length], barYInt, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        }

        if (pendingAward) {
            ParticleEffect2.render(graphics, 0, 0);
        }
    }

    public static void releaseImages() {
        // While entries are queued, this only marks cleanupPending and returns. When
        // GameState.getAdsEnabled() is true the images are kept, but the scene, background and
        // particles are always released.
        if (entryCount > 0) {
            cleanupPending = true;
            return;
        }

        resetPending = false;
        if (!GameState.getAdsEnabled()) {
            slotImages[0] = null;
            slotImages[1] = null;
            mainImage = null;
            boxImage = null;
            fullImage = null;
            phoImage = null;
            btImage = null;
            eaImage = null;
            addImage = null;
        }
        sceneMesh = null;
        background = null;
        ParticleEffect2.release();
        cleanupPending = false;
        System.gc();
    }

    public static void update(float dt) {
        if (!isBusy() && !active) {
            return;
        }

        // Advances the award effect once per update; when it ends with nothing queued, the screen
        // deactivates itself.
        if (pendingAward) {
            ParticleEffect2.update();
            if (ParticleEffect2.isFinished()) {
                pendingAward = false;
                if (!isBusy()) {
                    active = false;
                    ParticleEffect2.release();
                }
            }
        }

        elapsedTime += dt;
        stepTimer += dt;
        // Clamps to exactly 1 so paint and onKey see a finished panel, and only then reveals the
        // panel content.
        if (panelScale < 1.0f) {
            panelScale += dt * 2.0f;
            if (panelScale >= 1.0f) {
                hud.setShowContent(true);
                panelScale = 1.0f;
            }
        }

        // Slides once stepTimer passes half the step's delay, by speed * stepTimer / delay; for
        // example, 7 * 0.08 / 0.15 ≈ 3.7 pixels to the left.
        if (stepTimer > slotDelays[currentSequence][sequenceIndex] / 2f) {
            slideX -= slotSpeeds[currentSequence][sequenceIndex] * stepTimer / slotDelays[currentSequence][sequenceIndex];
            // Left bound at 30 % of the width (72 on a 240-pixel screen). A random sequence starts
            // from index 0 and the sprite is clamped to the bound.
            if (slideX < (int) (Display2.screenWidth * 0.3f)) {
                currentSequence = DR.rand.nextInt(slotSequences.length);
                sequenceIndex = 0;
                slideX = (int) (Display2.screenWidth * 0.3f);
                if (skipRuns && currentSequence == 0) {
                    currentSequence = 2;
                }
                jumpPending = false;
            } else if ((!skipRuns && slideX > (int) (Display2.screenWidth * 0.7f - 16f)) || slideX > (int) (Display2.screenWidth - 46f)) {
                currentSequence = DR.rand.nextInt(slotSequences.length);
                if (!skipRuns) {
                    if (slideX > (int) (Display2.screenWidth * 0.7f - 15f)) {
                        currentSequence = 0;
                    } else {
                        slideX = (int) (Display2.screenWidth * 0.7f - 16f);
                        sequenceIndex = 0;
                    }
                } else {
                    slideX = (int) (Display2.screenWidth - 46f);
                    sequenceIndex = 0;
                }
                if (skipRuns && currentSequence == 0) {
                    currentSequence = 2;
                }
                jumpPending = false;
            }
            stepTimer = 0f;
        }

        // Once the step's delay has passed, the next frame in the row is shown. At the end of the
        // row a random row follows, replaced by 1 when jumpPending is set, or by 2 for row 0 under
        // skipRuns.
        if (elapsedTime > slotDelays[currentSequence][sequenceIndex]) {
            elapsedTime = 0f;
            stepTimer = 0f;
            sequenceIndex++;
            if (sequenceIndex >= slotSequences[currentSequence].length) {
                currentSequence = DR.rand.nextInt(slotSequences.length);
                sequenceIndex = 0;
                if (jumpPending) {
                    currentSequence = 1;
                } else if (skipRuns && currentSequence == 0) {
                    currentSequence = 2;
                }
            }
        }
    }

    /** The sprite strips and the message backdrop, released again by releaseImages. */
    private static void loadImages() {
        // An IOException leaves the remaining images null; because slotImages[0] stays null, paint
        // tries the load again on the next frame.
        try {
            slotImages[0] = Image.createImage(ResourceArchive.open("/images/slot.png"));
            slotImages[1] = Image.createImage(ResourceArchive.open("/images/slot2.png"));
            mainImage = Image.createImage(ResourceArchive.open("/images/msg.png"));
        } catch (IOException ignored) {
        }
    }

    private static Image getBoxImage() {
        // Loads box.png on first use; after an IOException this returns null and tries the load
        // again on the next call.
        if (boxImage == null) {
            try {
                boxImage = Image.createImage(ResourceArchive.open("/images/box.png"));
            } catch (IOException ignored) {
            }
        }
        return boxImage;
    }

    private static Image getBtImage() {
        if (btImage == null) {
            try {
                btImage = Image.createImage(ResourceArchive.open("/images/bt.png"));
            } catch (IOException ignored) {
            }
        }
        return btImage;
    }

    private static Image getPhoImage() {
        if (btImage == null) {
            try {
                phoImage = Image.createImage(ResourceArchive.open("/images/pho.png"));
            } catch (IOException ignored) {
            }
        }
        return phoImage;
    }

    private static Image getFullImage() {
        if (fullImage == null) {
            try {
                fullImage = Image.createImage(ResourceArchive.open("/images/full.png"));
            } catch (IOException ignored) {
            }
        }
        return fullImage;
    }

    private static Image getEaImage() {
        if (eaImage == null) {
            try {
                eaImage = Image.createImage(ResourceArchive.open("/images/ea.png"));
            } catch (IOException ignored) {
            }
        }
        return eaImage;
    }

    private static Image getAddImage() {
        if (addImage == null) {
            try {
                addImage = Image.createImage(ResourceArchive.open("/images/add.png"));
            } catch (IOException ignored) {
            }
        }
        return addImage;
    }

    public static void enqueueCode(int code) {
        // pushCode sets mode to 0, and it is then raised to 1 so the backdrop comes from the head
        // entry's code rather than mainImage.
        pushCode(code);
        mode = 1;
    }

    public static void enqueueText(String text) {
        mode = 1;
        skipRuns = false;
        jumpPending = false;
        menuState = null;
        sceneMesh = null;
        sceneTransform = null;
        visible = true;
        // When the queue is full the text is dropped, but the sprite is still pushed toward its
        // jump as below.
        if (entryCount == entryCodes.length) {
            mode = 1;
            skipRuns = true;
            jumpPending = true;
            elapsedTime = 1000f;
            return;
        }

        // -1000 marks an entry whose text is held in lastEntryText
        entryCodes[(entryHead + entryCount) % entryCodes.length] = -1000;
        lastEntryText = text;
        // For the first entry, the panel is rebuilt with a TextBlock of this text, shrunk back to
        // 0.3 and moved to the other side.
        if (entryCount == 0) {
            panelWidth = 200;
            panelHeight = 160;
            hud.setItems(new TextBlock(panelWidth - 24, text));
            hud.setShowContent(false);
            panelScale = 0.3f;
            if (panelCenterRatio == 0.3f) {
                panelCenterRatio = 0.7f;
            } else if (panelCenterRatio == 0.7f) {
                panelCenterRatio = 0.3f;
            }
            GameScreen2.mode = 0;
        }

        entryCount++;
        hasEntries = true;
        mode = 1;
        skipRuns = true;
        jumpPending = true;
        // 1000 s exceeds any step delay, so the next update ends the current step at once; with
        // jumpPending set, sequence 1 follows when the row runs out.
        elapsedTime = 1000f;
    }

    public static void pushCode(int code) {
        // When the queue is full the code is dropped silently, but the mode and flags above are
        // still reset.
        mode = 0;
        visible = true;
        skipRuns = false;
        jumpPending = false;
        menuState = null;
        sceneMesh = null;
        sceneTransform = null;
        if (entryCount == entryCodes.length) {
            return;
        }

        entryCodes[(entryHead + entryCount) % entryCodes.length] = code;
        // With an empty queue the new slot is entryHead itself, so the panel shows this code
        // immediately.
        if (entryCount == 0) {
            panelWidth = 200;
            panelHeight = 160;
            hud.setItems(new TextResourceLoader(panelWidth - 24, entryCodes[entryHead]));
            hud.setShowContent(false);
            panelScale = 0.3f;
            if (panelCenterRatio == 0.3f) {
                panelCenterRatio = 0.7f;
            } else if (panelCenterRatio == 0.7f) {
                panelCenterRatio = 0.3f;
            }
        }

        entryCount++;
        hasEntries = true;
    }

    private static void popEntry() {
        if (entryCount == 0) {
            return;
        }
        // For example, a head at 14 wraps to 0. An empty queue is left unchanged.
        entryHead = (entryHead + 1) % entryCodes.length;
        entryCount--;
    }

    public static void restoreEntry() {
        // Steps the head back one slot, for example from 0 to 14, and counts it again. This works
        // because popEntry leaves the old code in place.
        entryHead = (entryHead - 1 + entryCodes.length) % entryCodes.length;
        entryCount++;
        hud.setItems(new TextResourceLoader(panelWidth - 24, entryCodes[entryHead]));
        hasEntries = true;
    }

    public static boolean isBusy() {
        if (hasEntries || pendingAward) {
            return true;
        }
        return false;
    }

    public static void finishEntry(boolean immediate) {
        // Clears hasEntries even when entries remain, so isBusy then depends only on pendingAward.
        popEntry();
        hasEntries = false;
    }

    public static void onKey(int key) {
        // Until the panel is fully grown, keys do nothing. The panel gets the first chance at a
        // key; any key it does not consume dismisses the head entry.
        if (!isBusy() || panelScale < 1.0f) {
            return;
        }
        if (hud.handleKey(key)) {
            return;
        }

        popEntry();
        if (mode == 1 && entryCodes[entryHead] == -1000) {
            panelWidth = 200;
            panelHeight = 160;
        } else {
            panelWidth = 200;
            panelHeight = 160;
        }

        // When the queue empties, an armed award starts and any deferred releaseImages runs.
        if (entryCount == 0) {
            hasEntries = false;
            if (awardOnEmpty) {
                ParticleEffect2.reset((byte) 2);
                pendingAward = true;
                awardOnEmpty = false;
            }
            if (cleanupPending) {
                releaseImages();
            }
        }

        // Read as (!active && entryCount == 0) || entryCount > 0. The panel is rebuilt from the
        // slot at entryHead, using the stored text for -1000 slots, and the grow-in and side
        // switch restart.
        if (!active && entryCount == 0 || entryCount > 0) {
            if (entryCodes[entryHead] == -1000) {
                hud.setItems(new TextBlock(panelWidth - 24, lastEntryText));
            } else {
                hud.setItems(new TextResourceLoader(panelWidth - 24, entryCodes[entryHead]));
            }
            hud.setShowContent(false);
            panelScale = 0.3f;
            if (panelCenterRatio == 0.3f) {
                panelCenterRatio = 0.7f;
            } else if (panelCenterRatio == 0.7f) {
                panelCenterRatio = 0.3f;
            }
        }
    }

    public static void onKeyRelease(int key) {
        if (!isBusy()) {
            return;
        }
    }

    public static void onPointerDragged(int x, int y) {
        int offsetY;
        // Recomputes the panel's top-left corner as paint does, except that y is floored at -10,
        // and tests the pointer in panel coordinates.
        if ((offsetY = (int) (barY - (panelHeight + 20) * panelScale - 10f)) < -10) {
            offsetY = -10;
        }
        int offsetX;
        if ((offsetX = (int) (Display2.screenWidth / 2 - panelWidth * panelCenterRatio)) < 10) {
            offsetX = 10;
        }
        if (offsetX + panelWidth > Display2.screenWidth - 10) {
            offsetX = Display2.screenWidth - panelWidth - 10;
        }
        if (hud.containsPoint(x - offsetX, y - offsetY)) {
            // Marks the drag as used so the matching release does not also advance the queue.
            clickConsumed = true;
        }
    }

    public static void onPointerReleased(int x, int y) {
        // A release inside the panel, or one following a drag that hit it, stops here; any other
        // release acts like key -201 and dismisses the head entry through onKey.
        hud.updateHover(x, y);
        if (clickConsumed) {
            clickConsumed = false;
            return;
        }
        int offsetY;
        if ((offsetY = (int) (barY - (panelHeight + 20) * panelScale - 10f)) < -10) {
            offsetY = -10;
        }
        int offsetX;
        if ((offsetX = (int) (Display2.screenWidth / 2 - panelWidth * panelCenterRatio)) < 10) {
            offsetX = 10;
        }
        if (offsetX + panelWidth > Display2.screenWidth - 10) {
            offsetX = Display2.screenWidth - panelWidth - 10;
        }
        if (hud.containsPoint(x - offsetX, y - offsetY)) {
            return;
        }
        onKey(-201);
        if (!isBusy()) {
            return;
        }
    }
}
