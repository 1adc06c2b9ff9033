/*
 * Builds and runs an in-game menu: a main screen, a settings screen, a graphics preset screen with
 * a details screen, and sound and controls screens. Each selector or toggle mirrors a GameState
 * value, usually through a reversed index, and is written back followed by GameState.saveState.
 * Key codes stored by onKey in inputState are debounced in update, which dispatches on
 * currentScreen to a per-screen handler; handlers switch screens only through showScreen. Painting
 * redraws the backdrop and dim image only while backdropDirty is set. Pointer releases become the
 * synthetic key -195. buildScreens must run before update or paint, since both dereference
 * currentScreen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class KeyMap extends Widget {

    protected MenuContainer mainMenu;
    protected SelectableItem quitItem;
    protected SelectableItem settingsItem;
    private SelectableItem resumeItem;
    private SelectableItem restartItem;
    private SelectableItem mainMenuItem;
    protected MenuContainer settingsMenu;
    protected SelectableItem graphicsItem;
    protected SelectableItem controlsItem;
    protected SelectableItem soundItem;
    private MenuContainer graphicsScreen;
    private OptionSelector presetSelector;
    private SelectableItem detailsItem;
    private MenuContainer detailsScreen;
    private ToggleItem vibrateToggle;
    private ToggleItem musicToggle;
    private OptionSelector mapSelector;
    private OptionSelector graphicsQualitySelector;
    private OptionSelector orientationSelector;
    private OptionSelector powerSelector;
    private OptionSelector accuracySelector;
    private OptionSelector rangeSelector;
    private ToggleItem shadowToggle;
    private ToggleItem textureFilterToggle;
    private OptionSelector playerSelector;
    private OptionList nameInput;
    protected MenuContainer controlsScreen;
    protected OptionList steeringSelector;
    protected OptionSelector keyLayoutSelector;
    protected KeyBindingItem slot0;
    protected KeyBindingItem slot1;
    protected KeyBindingItem slot2;
    protected KeyBindingItem slot3;
    protected KeyBindingItem slot4;
    protected MenuContainer soundScreen;
    protected ToggleItem soundToggle;
    protected OptionSelector volumeSelector;
    protected ToggleItem vibrationToggle;
    protected MenuContainer profileScreen;
    protected TouchInput playerIdInput;
    /**
     * Set only through showScreen. update dispatches on it and paint draws it, so it must be
     * non-null once either runs.
     */
    protected MenuContainer currentScreen;
    /**
     * Together with lastFocusedItem, this caches what render3D saw last, so a change of screen or
     * focus can be detected.
     */
    private MenuContainer lastScreen;
    private Widget2 lastFocusedItem;
    /**
     * Holds the raw key code waiting to be handled, or Integer.MAX_VALUE when none is pending.
     */
    protected int inputState;
    /**
     * lastKey and lastKeyTime record the last key value update let through, for its 250 ms repeat
     * filter.
     */
    private int lastKey;
    private long lastKeyTime;
    /**
     * Cleared at the start of each update. Set true when the current screen has no selected item
     * or is not one of the known screens.
     */
    public boolean repaintNeeded;
    /**
     * width and height size every screen built by the build methods, so changing them affects only
     * screens built afterwards.
     */
    public int width;
    public int height;
    private Widget backdrop;
    private boolean backdropDirty;
    private MenuContainer pendingScreen;
    /**
     * Set after a pointer release has been acted on, so that the next clearPointerKey drops the
     * pending key.
     */
    private boolean pendingAction;
    /**
     * True when the latest input came from a drag or soft key, so the following pointer release
     * only clears the hover instead of acting.
     */
    private boolean keyHandled;
    protected SelectableItem settingsBackItem;
    protected SelectableItem controlsDoneItem;
    protected SelectableItem toursItem;
    protected SelectableItem soundDoneItem;
    protected SelectableItem closeButton;
    /**
     * Static, so one dim image is shared by all instances and loaded at most once.
     */
    private static Image dimImage;

    /**
     * Initialises fields only. It does not assign owner or build any screen, so buildScreens must
     * not run until owner is set, because the details and sound toggles read owner.getWidth().
     */
    public KeyMap() {
        mainMenu = null;
        quitItem = null;
        settingsItem = null;
        resumeItem = null;
        restartItem = null;
        mainMenuItem = null;
        settingsMenu = null;
        graphicsItem = null;
        controlsItem = null;
        soundItem = null;
        graphicsScreen = null;
        presetSelector = null;
        detailsItem = null;
        detailsScreen = null;
        vibrateToggle = null;
        musicToggle = null;
        mapSelector = null;
        graphicsQualitySelector = null;
        orientationSelector = null;
        powerSelector = null;
        accuracySelector = null;
        rangeSelector = null;
        shadowToggle = null;
        textureFilterToggle = null;
        playerSelector = null;
        nameInput = null;
        controlsScreen = null;
        steeringSelector = null;
        keyLayoutSelector = null;
        slot0 = null;
        slot1 = null;
        slot2 = null;
        slot3 = null;
        slot4 = null;
        soundScreen = null;
        soundToggle = null;
        volumeSelector = null;
        vibrationToggle = null;
        profileScreen = null;
        playerIdInput = null;
        currentScreen = null;
        lastScreen = null;
        lastFocusedItem = null;
        // Integer.MAX_VALUE means "no key pending". Every handler resets inputState to it before
        // acting, so a press is consumed once and not replayed on the next update.
        inputState = Integer.MAX_VALUE;
        // Starting lastKey and inputState both at Integer.MAX_VALUE with lastKeyTime 0 lets the
        // first update through, since the elapsed time is far above 250 ms.
        lastKey = Integer.MAX_VALUE;
        lastKeyTime = 0L;
        repaintNeeded = false;
        // The default screen size is 350 by 100.
        width = 350;
        height = 100;
        backdrop = null;
        backdropDirty = false;
        pendingScreen = null;
        pendingAction = false;
        keyHandled = false;
        settingsBackItem = null;
        controlsDoneItem = null;
        toursItem = null;
        soundDoneItem = null;
        closeButton = null;
    }

    public KeyMap(final MainGameCanvas mainGameCanvas) {
        mainMenu = null;
        quitItem = null;
        settingsItem = null;
        resumeItem = null;
        restartItem = null;
        mainMenuItem = null;
        settingsMenu = null;
        graphicsItem = null;
        controlsItem = null;
        soundItem = null;
        graphicsScreen = null;
        presetSelector = null;
        detailsItem = null;
        detailsScreen = null;
        vibrateToggle = null;
        musicToggle = null;
        mapSelector = null;
        graphicsQualitySelector = null;
        orientationSelector = null;
        powerSelector = null;
        accuracySelector = null;
        rangeSelector = null;
        shadowToggle = null;
        textureFilterToggle = null;
        playerSelector = null;
        nameInput = null;
        controlsScreen = null;
        steeringSelector = null;
        keyLayoutSelector = null;
        slot0 = null;
        slot1 = null;
        slot2 = null;
        slot3 = null;
        slot4 = null;
        soundScreen = null;
        soundToggle = null;
        volumeSelector = null;
        vibrationToggle = null;
        profileScreen = null;
        playerIdInput = null;
        currentScreen = null;
        lastScreen = null;
        lastFocusedItem = null;
        inputState = Integer.MAX_VALUE;
        lastKey = Integer.MAX_VALUE;
        lastKeyTime = 0L;
        repaintNeeded = false;
        width = 350;
        height = 100;
        backdrop = null;
        backdropDirty = false;
        pendingScreen = null;
        pendingAction = false;
        keyHandled = false;
        settingsBackItem = null;
        controlsDoneItem = null;
        toursItem = null;
        soundDoneItem = null;
        closeButton = null;
        // owner is assigned before buildScreens because building the toggles calls
        // owner.getWidth().
        owner = mainGameCanvas;
        buildScreens();
    }

    public void buildScreens() {
        // Main is built before settings so that showScreen(mainMenu) below has a screen to select.
        buildMainScreen();
        buildSettingsScreens();
        // Makes the main menu current and selects its index 2, which is the resume item.
        showScreen(mainMenu);
        try {
            if (KeyMap.dimImage == null) {
                // The image is loaded only when no earlier instance has loaded it. An IOException
                // is ignored and leaves the field unchanged.
                KeyMap.dimImage = Image.createImage(ResourceArchive.open("/images/dim.png"));
            }
        } catch (IOException ex) {}
    }

    protected void buildMainScreen() {
        // Every screen starts with a title label at index 0 and a spacer at index 1, which is why
        // showScreen selects index 2.
        mainMenu = new MenuContainer(null, 0, 30, width, height, 9, true);
        mainMenu.setAnchor((byte) 1);
        mainMenu.addItem(new TextLabel(null, 0, 0, 0, Display2.font), (byte) 0);
        mainMenu.addItem(new SpacerItem(30), (byte) 0);
        // Main menu order: resume is at index 2, then restart, settings, main menu and quit at
        // indices 3 to 6.
        resumeItem = new Widget3(null, 0, 0, 1, Display2.font);
        mainMenu.addItem(resumeItem, (byte) 0);
        restartItem = new Widget3(null, 0, 0, 48, Display2.font);
        mainMenu.addItem(restartItem, (byte) 0);
        settingsItem = new Widget3(null, 0, 0, 2, Display2.font);
        mainMenu.addItem(settingsItem, (byte) 0);
        mainMenuItem = new Widget3(null, 0, 0, 131, Display2.font);
        mainMenu.addItem(mainMenuItem, (byte) 0);
        quitItem = new Widget3(null, 0, 0, 3, Display2.font);
        mainMenu.addItem(quitItem, (byte) 0);
    }

    protected void buildSettingsScreens() {
        // Settings order: graphics at index 2, sound at 3, controls at 4, then the back item.
        // Sub-screens are built between these additions, right after the item that opens them.
        settingsMenu = new MenuContainer(null, 0, 0, width, height, 10, true);
        settingsMenu.addItem(new TextLabel(null, 0, 0, 2, Display2.font), (byte) 0);
        settingsMenu.addItem(new SpacerItem(30), (byte) 0);
        graphicsItem = new Widget3(null, 0, 0, 4, Display2.font);
        settingsMenu.addItem(graphicsItem, (byte) 0);
        // Graphics screen: the preset selector is at index 2 and the details item at index 3, so
        // the selector gets focus on entry.
        graphicsScreen = new MenuContainer(null, 0, 0, width, height, 14, true);
        graphicsScreen.addItem(new TextLabel(null, 0, 0, 4, Display2.font), (byte) 0);
        graphicsScreen.addItem(new SpacerItem(3), (byte) 0);
        presetSelector = new OptionSelector(detailsScreen, 4, 235);
        // Four options give preset indices 0 to 3, which syncPreset and applyPreset map to levels
        // 3 down to 0.
        presetSelector.addOption(212);
        presetSelector.addOption(15);
        presetSelector.addOption(19);
        presetSelector.addOption(16);
        graphicsScreen.addItem(presetSelector, (byte) 0);
        graphicsScreen.addItem(detailsItem = new SelectableItem(null, 0, 0, 236, Display2.font), (byte) 0);
        // Must follow the creation of presetSelector.
        syncPreset();
        // The details screen holds one control per column of a GameState.itemConfig row, filled by
        // syncDetailSettings and applyPreset.
        detailsScreen = new MenuContainer(null, 0, 0, width, height, 14, true);
        detailsScreen.addItem(new TextLabel(null, 0, 0, 236, Display2.font), (byte) 0);
        detailsScreen.addItem(new SpacerItem(3), (byte) 0);
        mapSelector = new OptionSelector(detailsScreen, 3, 6);
        mapSelector.addOption(15);
        mapSelector.addOption(19);
        mapSelector.addOption(16);
        detailsScreen.addItem(mapSelector, (byte) 0);
        powerSelector = new OptionSelector(detailsScreen, 3, 7);
        powerSelector.addOption(15);
        powerSelector.addOption(19);
        powerSelector.addOption(16);
        detailsScreen.addItem(powerSelector, (byte) 0);
        accuracySelector = new OptionSelector(detailsScreen, 3, 8);
        accuracySelector.addOption(15);
        accuracySelector.addOption(19);
        accuracySelector.addOption(16);
        detailsScreen.addItem(accuracySelector, (byte) 0);
        rangeSelector = new OptionSelector(detailsScreen, 3, 9);
        rangeSelector.addOption(18);
        rangeSelector.addOption(19);
        rangeSelector.addOption(20);
        detailsScreen.addItem(rangeSelector, (byte) 0);
        // An OptionList whose index is stored as the reward level with no reversal.
        nameInput = new OptionList(detailsScreen, 0, 0, 14);
        nameInput.addItem(22);
        nameInput.addItem(214);
        nameInput.addItem(21);
        detailsScreen.addItem(nameInput, (byte) 0);
        playerSelector = new OptionSelector(detailsScreen, 3, 13);
        playerSelector.addOption(15);
        playerSelector.addOption(16);
        playerSelector.addOption(17);
        detailsScreen.addItem(playerSelector, (byte) 0);
        // Two options only, so quality 0 shows as index 0 and every other quality as index 1.
        graphicsQualitySelector = new OptionSelector(detailsScreen, 2, 10);
        graphicsQualitySelector.addOption(15);
        graphicsQualitySelector.addOption(16);
        detailsScreen.addItem(graphicsQualitySelector, (byte) 0);
        orientationSelector = new OptionSelector(detailsScreen, 3, 40);
        orientationSelector.addOption(41);
        orientationSelector.addOption(42);
        detailsScreen.addItem(orientationSelector, (byte) 0);
        // The toggles take the owner's width, so owner must be set before this runs.
        detailsScreen.addItem(musicToggle = new ToggleItem(detailsScreen, 0, 0, owner.getWidth(), 209), (byte) 0);
        detailsScreen.addItem(shadowToggle = new ToggleItem(detailsScreen, 0, 0, owner.getWidth(), 23), (byte) 0);
        detailsScreen.addItem(vibrateToggle = new ToggleItem(detailsScreen, 0, 0, owner.getWidth(), 11), (byte) 0);
        detailsScreen.addItem(textureFilterToggle = new ToggleItem(detailsScreen, 0, 0, owner.getWidth(), 234), (byte) 0);
        // Called only after every details control exists, since it sets each of them.
        syncDetailSettings();
        settingsMenu.addItem(soundItem = new Widget3(null, 0, 0, 51, Display2.font), (byte) 0);
        // The sound screen is built right after its settings item, and the controls screen
        // likewise below.
        buildSoundScreen();
        controlsItem = new Widget3(null, 0, 0, 24, Display2.font);
        settingsMenu.addItem(controlsItem, (byte) 0);
        buildControlsScreen();
        // The back item is the last entry of the settings menu.
        settingsMenu.addItem(settingsBackItem = new Widget3(null, 0, 0, 76, Display2.font), (byte) 1);
    }

    protected final void buildProfileScreen() {
        // Order: title label, spacer, a second label, and the ID input at index 3. setSelected(3)
        // therefore focuses the input rather than the usual index 2.
        profileScreen = new ItemPanel(null, 0, 0, width, height, 9, true);
        profileScreen.addItem(new TextLabel(null, 0, 0, 100, Display2.font), (byte) 2);
        profileScreen.addItem(new SpacerItem(3), (byte) 0);
        profileScreen.addItem(new TextLabel(null, 0, 0, 101, Display2.font), (byte) 0);
        profileScreen.addItem(playerIdInput = new TouchInput(profileScreen, 0, 0, 200, 30, 101), (byte) 0);
        profileScreen.setSelected(3);
        // Needs playerIdInput, so it must follow the input's creation.
        loadPlayerId();
    }

    protected final void loadPlayerId() {
        // Copies GameState.playerId into the input. It requires buildProfileScreen to have run.
        playerIdInput.setText(GameState.playerId);
    }

    protected final void savePlayerId() {
        // Stores the typed text and persists it right away.
        GameState.playerId = playerIdInput.getText();
        GameState.saveState();
    }

    private void syncPreset() {
        // Selector index is 3 - level, so level 3 maps to index 0 and level 0 maps to index 3.
        // This matches the four options added to presetSelector.
        presetSelector.setSelectedIndex(3 - GameState.getPlayerLevel());
    }

    private void syncDetailSettings() {
        // Most selectors store values in reverse: index = 2 - value, so a stored 2 shows as index
        // 0. saveDetailSettings undoes this with the same subtraction.
        playerSelector.setSelectedIndex(2 - GameState.getDifficulty());
        // Reward level and orientation are shown unreversed, as the raw stored value.
        nameInput.setSelectedIndex(GameState.getRewardLevel());
        orientationSelector.setSelectedIndex(GameState.getFlippedOrientation());
        mapSelector.setSelectedIndex(2 - GameState.getLives());
        powerSelector.setSelectedIndex(2 - GameState.getScoreMultiplier());
        accuracySelector.setSelectedIndex(2 - GameState.getLapCount());
        // View range uses 3 - value, so a stored range of 3 shows as index 0 and a range of 1 as
        // index 2.
        rangeSelector.setSelectedIndex(3 - GameState.getViewRange());
        // For example, a stored quality of 1 shows as index 1, and saveDetailSettings then writes
        // it back as 2.
        graphicsQualitySelector.setSelectedIndex((GameState.getGraphicsQuality() == 0) ? 0 : 1);
        vibrateToggle.setChecked(GameState.getVibrationOn());
        // This toggle mirrors GameState.hintShown, and saveDetailSettings writes it back to the
        // same field.
        musicToggle.setChecked(GameState.hintShown);
        shadowToggle.setChecked(GameState.getFullscreen());
        // The toggle is on only when textureFilter equals linearFilter. Saving writes linearFilter
        // when on and nearestFilter when off.
        textureFilterToggle.setChecked(GameState.textureFilter == GameState.linearFilter);
    }

    /**
     * For levels 0..2 this copies the chosen preset row into every selector. Level 3 (custom)
     * keeps what the selectors hold. Both paths end in saveDetailSettings, so the stored level is
     * worked out again from the values rather than taken from the selector.
     */
    private void applyPreset() {
        // Index 0 stores level 3 and index 3 stores level 0.
        GameState.setPlayerLevel(3 - presetSelector.getSelectedIndex());
        // A level below 3 picks row itemConfig[level]. For example, index 1 gives level 2 and row
        // 2. Columns 0 to 11 feed the controls in the order saveDetailSettings later checks them.
        if (3 - presetSelector.getSelectedIndex() < 3) {
            playerSelector.setSelectedIndex(2 - GameState.itemConfig[3 - presetSelector.getSelectedIndex()][0]);
            nameInput.setSelectedIndex(GameState.itemConfig[3 - presetSelector.getSelectedIndex()][1]);
            // Unlike syncDetailSettings, the orientation column is loaded as 1 - value here.
            orientationSelector.setSelectedIndex(1 - GameState.itemConfig[3 - presetSelector.getSelectedIndex()][2]);
            mapSelector.setSelectedIndex(2 - GameState.itemConfig[3 - presetSelector.getSelectedIndex()][3]);
            powerSelector.setSelectedIndex(2 - GameState.itemConfig[3 - presetSelector.getSelectedIndex()][4]);
            accuracySelector.setSelectedIndex(2 - GameState.itemConfig[3 - presetSelector.getSelectedIndex()][5]);
            rangeSelector.setSelectedIndex(3 - GameState.itemConfig[3 - presetSelector.getSelectedIndex()][6]);
            graphicsQualitySelector.setSelectedIndex((GameState.itemConfig[3 - presetSelector.getSelectedIndex()][7] == 0) ? 0 : 1);
            vibrateToggle.setChecked(GameState.itemConfig[3 - presetSelector.getSelectedIndex()][8] != 0);
            musicToggle.setChecked(GameState.itemConfig[3 - presetSelector.getSelectedIndex()][9] != 0);
            shadowToggle.setChecked(GameState.itemConfig[3 - presetSelector.getSelectedIndex()][10] != 0);
            // The filter column is compared to linearFilter, the same rule syncDetailSettings
            // applies to GameState.textureFilter.
            textureFilterToggle.setChecked(GameState.itemConfig[3 - presetSelector.getSelectedIndex()][11] == GameState.linearFilter);
        }
        // Runs in both cases, so the stored level is recomputed from the control values.
        saveDetailSettings();
    }

    /**
     * Writes every details control back through the inverse of its syncDetailSettings mapping,
     * then works out which preset, if any, the stored values now equal.
     */
    private void saveDetailSettings() {
        GameState.setDifficulty(2 - playerSelector.getSelectedIndex());
        GameState.setRewardLevel(nameInput.getSelectedIndex());
        GameState.selectOrientation(orientationSelector.getSelectedIndex());
        GameState.setLives(2 - mapSelector.getSelectedIndex());
        GameState.setScoreMultiplier(2 - powerSelector.getSelectedIndex());
        GameState.setLapCount(2 - accuracySelector.getSelectedIndex());
        GameState.setViewRange(3 - rangeSelector.getSelectedIndex());
        // Index 1 writes quality 2, so a quality of 1 is never produced here.
        GameState.setGraphicsQuality((graphicsQualitySelector.getSelectedIndex() == 0) ? 0 : 2);
        GameState.setVibrationOn(vibrateToggle.isChecked());
        GameState.hintShown = musicToggle.isChecked();
        GameState.setFullscreen(shadowToggle.isChecked());
        // The toggle selects between the two filter constants, with no other value possible.
        if (textureFilterToggle.isChecked()) {
            GameState.textureFilter = GameState.linearFilter;
        } else {
            GameState.textureFilter = GameState.nearestFilter;
        }
        // Each of the three preset rows stays true only while every current setting equals it
        final boolean[] matchesPreset = {true, true, true};
        // Each loop tests one column against all three rows. The stored values are read back
        // through GameState rather than taken from the controls.
        for (int i = 0; i < 3; ++i) {
            matchesPreset[i] = matchesPreset[i] && (GameState.getDifficulty() == GameState.itemConfig[i][0]);
        }
        for (int i = 0; i < 3; ++i) {
            matchesPreset[i] = matchesPreset[i] && (GameState.getRewardLevel() == GameState.itemConfig[i][1]);
        }
        for (int i = 0; i < 3; ++i) {
            matchesPreset[i] = matchesPreset[i] && (GameState.getOrientationIfReady() == GameState.itemConfig[i][2]);
        }
        for (int i = 0; i < 3; ++i) {
            matchesPreset[i] = matchesPreset[i] && (GameState.getLives() == GameState.itemConfig[i][3]);
        }
        for (int i = 0; i < 3; ++i) {
            matchesPreset[i] = matchesPreset[i] && (GameState.getScoreMultiplier() == GameState.itemConfig[i][4]);
        }
        for (int i = 0; i < 3; ++i) {
            matchesPreset[i] = matchesPreset[i] && (GameState.getLapCount() == GameState.itemConfig[i][5]);
        }
        for (int i = 0; i < 3; ++i) {
            matchesPreset[i] = matchesPreset[i] && (GameState.getViewRange() == GameState.itemConfig[i][6]);
        }
        for (int i = 0; i < 3; ++i) {
            matchesPreset[i] = matchesPreset[i] && (GameState.getGraphicsQuality() == GameState.itemConfig[i][7]);
        }
        for (int i = 0; i < 3; ++i) {
            // Boolean settings are compared with the row's column being non-zero, reading the
            // GameState fields directly.
            matchesPreset[i] = matchesPreset[i] && (GameState.vibrationOn == (GameState.itemConfig[i][8] != 0));
        }
        for (int i = 0; i < 3; ++i) {
            matchesPreset[i] = matchesPreset[i] && (GameState.hintShown == (GameState.itemConfig[i][9] != 0));
        }
        for (int i = 0; i < 3; ++i) {
            matchesPreset[i] = matchesPreset[i] && (GameState.fullscreen == (GameState.itemConfig[i][10] != 0));
        }
        for (int i = 0; i < 3; ++i) {
            matchesPreset[i] = matchesPreset[i] && (GameState.textureFilter == GameState.itemConfig[i][11]);
        }
        // Level 3 is kept when no preset row matches
        GameState.setPlayerLevel(3);
        // Later rows overwrite earlier ones. For example, if rows 0 and 2 both match, the level
        // ends as 2.
        for (int i = 0; i < 3; ++i) {
            if (matchesPreset[i]) {
                GameState.setPlayerLevel(i);
            }
        }
        // Moves the preset selector to the derived level, so editing any detail away from every
        // row shows the custom entry at index 0.
        syncPreset();
        GameState.saveState();
    }

    /**
     * Any positive volume shows as checked, and saving writes 2 or 0, so a stored volume of 1
     * becomes 2 on the next save. The mode selector uses 2 - mode across its three options.
     */
    public final void syncSoundSettings() {
        soundToggle.setChecked(GameState.getSoundVolume() > 0);
        volumeSelector.setSelectedIndex(2 - GameState.getSoundMode());
        vibrationToggle.setChecked(GameState.getVibrationLevel() > 0);
    }

    private void saveSoundSettings() {
        // Sound and vibration are saved as either 0 or 2.
        GameState.setSoundVolume(soundToggle.isChecked() ? 2 : 0);
        GameState.setSoundMode(2 - volumeSelector.getSelectedIndex());
        GameState.setVibrationLevel(vibrationToggle.isChecked() ? 2 : 0);
        GameState.saveState();
    }

    /**
     * Only steeringSelector is null-checked. keyLayoutSelector must already exist when this runs.
     */
    public final void syncControlSettings() {
        if (steeringSelector != null) {
            // Tilt steering 0 shows as index 0 and anything else as index 1. Saving writes 0 or
            // 2.
            if (GameState.getTiltSteering() == 0) {
                steeringSelector.setSelectedIndex(0);
            } else {
                steeringSelector.setSelectedIndex(1);
            }
        }
        // Five layout options, so index = 4 - key layout covers layouts 0..4.
        keyLayoutSelector.setSelectedIndex(4 - GameState.getKeyLayout());
    }

    /**
     * Inverse of syncControlSettings. It persists at once, and the controls screen calls it on
     * every handled key.
     */
    private void saveControlSettings() {
        if (steeringSelector != null) {
            if (steeringSelector.getSelectedIndex() == 0) {
                GameState.setTiltSteering(0);
            } else {
                GameState.setTiltSteering(2);
            }
        }
        GameState.setKeyLayout(4 - keyLayoutSelector.getSelectedIndex());
        GameState.saveState();
    }

    protected void buildControlsScreen() {
        // Order: title, spacer, steering list at index 2 (focused on entry), done item, key layout
        // selector, and slots 0 to 4.
        controlsScreen = new MenuContainer(null, 0, 0, width, height, 10, true);
        controlsScreen.addItem(new TextLabel(null, 0, 0, 24, Display2.font), (byte) 2);
        controlsScreen.addItem(new SpacerItem(3), (byte) 0);
        steeringSelector = new OptionList(controlsScreen, 0, 0, 44);
        steeringSelector.addItem(237);
        steeringSelector.addItem(238);
        controlsScreen.addItem(steeringSelector, (byte) 0);
        controlsScreen.addItem(controlsDoneItem = new Widget3(null, 0, 0, 77, Display2.font), (byte) 1);
        keyLayoutSelector = new OptionSelector(controlsScreen, 5, 25);
        keyLayoutSelector.addOption(212);
        keyLayoutSelector.addOption(26);
        keyLayoutSelector.addOption(27);
        keyLayoutSelector.addOption(28);
        keyLayoutSelector.addOption(29);
        // The last argument of each slot, 0 to 4, matches the GameState.getKeyBinding index that
        // updateSlotValues loads into that slot.
        slot0 = new KeyBindingItem(null, 0, 0, 30, Display2.font, 0);
        slot1 = new KeyBindingItem(null, 0, 0, 31, Display2.font, 1);
        slot2 = new KeyBindingItem(null, 0, 0, 32, Display2.font, 2);
        slot3 = new KeyBindingItem(null, 0, 0, 33, Display2.font, 3);
        slot4 = new KeyBindingItem(null, 0, 0, 34, Display2.font, 4);
        controlsScreen.addItem(keyLayoutSelector, (byte) 0);
        controlsScreen.addItem(slot0, (byte) 0);
        controlsScreen.addItem(slot1, (byte) 0);
        controlsScreen.addItem(slot2, (byte) 0);
        controlsScreen.addItem(slot3, (byte) 0);
        controlsScreen.addItem(slot4, (byte) 0);
        // Slots and keyLayoutSelector must exist before these two calls.
        updateSlotValues();
        syncControlSettings();
    }

    protected void buildSoundScreen() {
        soundScreen = new MenuContainer(null, 0, 0, width, height, 9, true);
        soundScreen.addItem(new TextLabel(null, 0, 0, 51, Display2.font), (byte) 2);
        soundScreen.addItem(new SpacerItem(3), (byte) 0);
        soundScreen.addItem(soundToggle = new ToggleItem(soundScreen, 0, 0, owner.getWidth(), 50), (byte) 0);
        volumeSelector = new OptionSelector(soundScreen, 3, 123);
        volumeSelector.addOption(197);
        volumeSelector.addOption(47);
        volumeSelector.addOption(46);
        soundScreen.addItem(volumeSelector, (byte) 0);
        soundScreen.addItem(vibrationToggle = new ToggleItem(soundScreen, 0, 0, owner.getWidth(), 239), (byte) 0);
        soundScreen.addItem(soundDoneItem = new Widget3(null, 0, 0, 77, Display2.font), (byte) 1);
        syncSoundSettings();
    }

    /**
     * Loads bindings 0 to 4 into the five slots. It must run again whenever the key layout may
     * have changed: on entering controls, after a layout change, and after a pointer tap there.
     */
    protected final void updateSlotValues() {
        slot0.slotValue = Display2.mapSlotValue(GameState.getKeyBinding(0));
        slot1.slotValue = Display2.mapSlotValue(GameState.getKeyBinding(1));
        slot2.slotValue = Display2.mapSlotValue(GameState.getKeyBinding(2));
        slot3.slotValue = Display2.mapSlotValue(GameState.getKeyBinding(3));
        slot4.slotValue = Display2.mapSlotValue(GameState.getKeyBinding(4));
    }

    /**
     * Requires currentScreen to be set. The backdrop itself is optional and is skipped when null.
     */
    public void render3D() {
        // The cached screen and selected item detect a change since the last frame. Any change
        // marks the backdrop for one repaint.
        if (currentScreen != lastScreen || lastFocusedItem != currentScreen.getSelectedItem()) {
            backdropDirty = true;
            lastScreen = currentScreen;
            lastFocusedItem = currentScreen.getSelectedItem();
        }
        if (backdrop != null && backdropDirty) {
            backdrop.render3D();
        }
    }

    /**
     * Draws the backdrop background only on frames marked dirty, matching paint.
     */
    public void paintBackground(final Graphics graphics) {
        if (backdropDirty && backdrop != null) {
            backdrop.paintBackground(graphics);
        }
    }

    /**
     * Order matters: backdrop, then the dim image over it, then the menu on top. The background is
     * redrawn only on frames where backdropDirty is set.
     */
    public void paint(final Graphics graphics) {
        if (backdropDirty) {
            if (backdrop != null) {
                backdrop.paint(graphics);
            }
            graphics.drawImage(KeyMap.dimImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Clearing the flag here means later frames draw only the menu over what is already on
            // screen, until a screen or focus change marks it again.
            backdropDirty = false;
        }
        currentScreen.fitToWidth(0);
        currentScreen.paint(graphics, 0, 0);
        // The soft-key bar is drawn 28 pixels above the bottom of the clip area, on top of the
        // menu.
        HudOverlay.paintBar(graphics, 0, graphics.getClipHeight() - 28);
    }

    /**
     * Collapses raw key codes into a small set: -11 back, -5 select, -1 up, -2 down, -3 left, -4
     * right, and 0 for anything else. The -7/-11 check runs first, so a back key never counts as
     * select.
     */
    public static int translateKey(final int keyCode) {
        // For example, a key whose keyAction is -7 returns -11 here, before the FIRE test can
        // treat it as select.
        if (Display2.keyAction(keyCode) == -7 || Display2.keyAction(keyCode) == -11) {
            return -11;
        }
        // keyAction -6 also maps to select, while -7 (checked above) maps to back.
        if (Display2.gameAction(keyCode) == Canvas.FIRE || Display2.keyAction(keyCode) == -5 || Display2.keyAction(keyCode) == -6) {
            return -5;
        }
        if (Display2.gameAction(keyCode) == Canvas.UP) {
            return -1;
        }
        if (Display2.gameAction(keyCode) == Canvas.DOWN) {
            return -2;
        }
        if (Display2.gameAction(keyCode) == Canvas.LEFT) {
            return -3;
        }
        if (Display2.gameAction(keyCode) == Canvas.RIGHT) {
            return -4;
        }
        return 0;
    }

    /**
     * Back resumes the game and leaves the main menu current for the next time it opens.
     */
    protected void handleMainInput() {
        if (translateKey(inputState) == -11) {
            inputState = Integer.MAX_VALUE;
            owner.resumeGame();
            showScreen(mainMenu);
            return;
        }
        // Items are checked only when handleKey returns true. Each branch clears inputState and
        // deselects its item so the action does not repeat on the next update.
        if (mainMenu.handleKey(inputState)) {
            if (quitItem.isSelected()) {
                inputState = Integer.MAX_VALUE;
                quitItem.deselect();
                owner.stopGame();
                return;
            }
            if (settingsItem.isSelected()) {
                inputState = Integer.MAX_VALUE;
                settingsItem.deselect();
                showScreen(settingsMenu);
                // Selects index 2 of settings, the graphics item, which showScreen has already
                // selected.
                settingsMenu.setSelected(2);
                return;
            }
            if (resumeItem.isSelected()) {
                inputState = Integer.MAX_VALUE;
                resumeItem.deselect();
                owner.resumeGame();
                showScreen(mainMenu);
                return;
            }
            if (restartItem.isSelected()) {
                inputState = Integer.MAX_VALUE;
                restartItem.deselect();
                owner.resetAndRestart();
                return;
            }
            // Unlike resume, restart and main menu do not change the current screen here.
            if (mainMenuItem.isSelected()) {
                inputState = Integer.MAX_VALUE;
                mainMenuItem.deselect();
                owner.restartWithCleanup();
            }
        }
    }

    public void onShow() {
        // Forces the next paint to redraw the backdrop and dim image.
        backdropDirty = true;
    }

    protected void handleSettingsInput() {
        // Back from settings always returns to the main menu without saving, since nothing on this
        // screen is stored.
        if (translateKey(inputState) == -11) {
            inputState = Integer.MAX_VALUE;
            showScreen(mainMenu);
            return;
        }
        if (settingsMenu.handleKey(inputState)) {
            if (settingsBackItem.isSelected()) {
                inputState = Integer.MAX_VALUE;
                settingsBackItem.deselect();
                showScreen(mainMenu);
                return;
            }
            if (graphicsItem.isSelected()) {
                inputState = Integer.MAX_VALUE;
                graphicsItem.deselect();
                showScreen(graphicsScreen);
                return;
            }
            if (soundItem.isSelected()) {
                inputState = Integer.MAX_VALUE;
                soundItem.deselect();
                showScreen(soundScreen);
                return;
            }
            if (controlsItem.isSelected()) {
                inputState = Integer.MAX_VALUE;
                controlsItem.deselect();
                // Refreshes the slots before showing controls, so they reflect bindings changed
                // elsewhere.
                updateSlotValues();
                showScreen(controlsScreen);
            }
        }
    }

    /**
     * Keys on the profile screen have no effect here. The hook can be overridden.
     */
    protected void handleProfileInput() {
    }

    public void update(final float delta) {
        repaintNeeded = false;
        // The screen update runs before the repeat filter, so it advances even on frames whose key
        // is ignored.
        currentScreen.update(delta);
        // Ignore the same key repeated within 250 ms
        if (inputState == lastKey && System.currentTimeMillis() - lastKeyTime < 250L) {
            // For example, a key let through at 1000 ms and seen again at 1200 ms is skipped, and
            // at 1300 ms it is handled again. lastKeyTime moves only when a key passes, so a held
            // key acts at most every 250 ms.
            return;
        }
        lastKey = inputState;
        lastKeyTime = System.currentTimeMillis();
        // With nothing selected there is nothing to act on, so only a repaint is requested.
        if (currentScreen.getSelectedItem() == null) {
            repaintNeeded = true;
            return;
        }
        // Item type -1 or above 1 hides the left soft key. Type 0 shows it with code -6. Type 1
        // leaves it as it was.
        if (currentScreen.getSelectedItem().getType() == -1 || currentScreen.getSelectedItem().getType() > 1) {
            HudOverlay.getInstance().setLeftItem(null, 0);
        } else if (currentScreen.getSelectedItem().getType() == 0) {
            HudOverlay.getInstance().setLeftItem(HudOverlay.leftSoftKey, -6);
        }
        // Soft keys mark the input as key-driven, so the next pointer release only clears the hover.
        if (Display2.keyAction(inputState) == -6 || Display2.keyAction(inputState) == -7) {
            keyHandled = true;
        }
        // The main menu returns before the right soft key is set, so only the other screens set
        // it.
        if (currentScreen == mainMenu) {
            handleMainInput();
            return;
        }
        HudOverlay.getInstance().setRightItem(HudOverlay.rightSoftKey, -7);
        if (currentScreen == settingsMenu) {
            handleSettingsInput();
            return;
        }
        if (currentScreen == graphicsScreen) {
            if (translateKey(inputState) == -11) {
                inputState = Integer.MAX_VALUE;
                showScreen(settingsMenu);
                // Leaving graphics by back applies the preset, which also saves and re-derives the
                // level.
                applyPreset();
                return;
            }
            // The result of handleKey is ignored here. detailsItem is polled on every update
            // instead.
            graphicsScreen.handleKey(inputState);
            if (detailsItem.isSelected()) {
                // Applied before opening details, so the details controls show the chosen preset's
                // values.
                applyPreset();
                detailsItem.deselect();
                inputState = Integer.MAX_VALUE;
                showScreen(detailsScreen);
            }
            return;
        } else {
            if (currentScreen == detailsScreen) {
                if (translateKey(inputState) == -11) {
                    inputState = Integer.MAX_VALUE;
                    showScreen(graphicsScreen);
                    // Saving re-derives the preset level and moves the graphics screen's selector
                    // to match.
                    saveDetailSettings();
                    return;
                }
                detailsScreen.handleKey(inputState);
                return;
            } else {
                if (currentScreen == controlsScreen) {
                    if (controlsScreen.handleKey(inputState)) {
                        if (controlsDoneItem.isSelected()) {
                            controlsDoneItem.deselect();
                            inputState = Integer.MAX_VALUE;
                            showScreen(settingsMenu);
                            saveControlSettings();
                            return;
                        }
                        // Two-item list, so 2 - index is always positive. 4 - index < 3 means a
                        // key layout below 3. For example, layout index 3 gives layout 1, which is
                        // forced up to layout 3 and index 1. This applies only while
                        // steeringSelector has focus.
                        if (steeringSelector != null && 2 - steeringSelector.getSelectedIndex() > 0 && 4 - keyLayoutSelector.getSelectedIndex() < 3 && steeringSelector.isActive()) {
                            GameState.setKeyLayout(3);
                            keyLayoutSelector.setSelectedIndex(1);
                            updateSlotValues();
                        }
                        // When neither selector has focus but the stored key layout is 4 and the
                        // selector shows a lower one, the selector is reloaded from GameState
                        // before saving.
                        if (!keyLayoutSelector.isActive() && (steeringSelector == null || !steeringSelector.isActive()) && GameState.getKeyLayout() == 4 && 4 - keyLayoutSelector.getSelectedIndex() < 4) {
                            syncControlSettings();
                        }
                        // Any key the controls screen handles is saved at once, not only on
                        // leaving.
                        saveControlSettings();
                        // Slot values change only when left or right moved the layout selector.
                        if (keyLayoutSelector.isActive() && (Display2.gameAction(inputState) == Canvas.LEFT || Display2.gameAction(inputState) == Canvas.RIGHT)) {
                            updateSlotValues();
                        }
                        return;
                    }
                    // Back is reached only when controlsScreen.handleKey returned false.
                    if (translateKey(inputState) == -11) {
                        inputState = Integer.MAX_VALUE;
                        showScreen(settingsMenu);
                        saveControlSettings();
                        return;
                    }
                } else if (currentScreen == soundScreen) {
                    if (translateKey(inputState) == -11) {
                        inputState = Integer.MAX_VALUE;
                        showScreen(settingsMenu);
                        saveSoundSettings();
                        return;
                    }
                    // The done item is checked only when handleKey returns true.
                    if (soundScreen.handleKey(inputState) && soundDoneItem.isSelected()) {
                        inputState = Integer.MAX_VALUE;
                        soundDoneItem.deselect();
                        showScreen(settingsMenu);
                        saveSoundSettings();
                        return;
                    }
                } else {
                    if (currentScreen == profileScreen) {
                        handleProfileInput();
                        return;
                    }
                    // A screen that none of these branches knows only requests a repaint.
                    repaintNeeded = true;
                }
                return;
            }
        }
    }

    /**
     * Drops the key left by a pointer release once. Keys without pendingAction are kept.
     */
    public final void clearPointerKey() {
        if (pendingAction) {
            inputState = Integer.MAX_VALUE;
            pendingAction = false;
        }
    }

    public void onKey(final int keyCode) {
         this.inputState = keyCode;
         // Up and down are handled at once with a zero delta. Other keys wait for the next update
         // call.
         if(Display2.gameAction(this.inputState) == Canvas.UP || Display2.gameAction(this.inputState) == Canvas.DOWN){
             update(0.0F);
         }
    }

    public final void onKeyRelease(final int keyCode) {
        // Any release clears the pending key, whatever its code.
        inputState = Integer.MAX_VALUE;
    }

    public final void setBackdrop(final Widget backdrop) {
        // Does not mark the backdrop dirty, so it is first drawn on the next screen or focus
        // change or onShow.
        this.backdrop = backdrop;
    }

    public final void onReset() {
    }

    public final void onPause() {
    }

    public final void onHide() {
    }

    public final void onEnter() {
    }

    protected void showScreen(final MenuContainer currentScreen) {
        // The parameter shadows the field, so this. is needed on both lines.
        this.currentScreen = currentScreen;
        lastFocusedItem = null;
        // Index 2 is the first entry after the title label and spacer that each screen starts
        // with. Clearing lastFocusedItem makes render3D see a change and redraw the background.
        this.currentScreen.setSelected(2);
        backdropDirty = true;
    }

    public void onDestroy() {
    }

    public final void refreshAll() {
        // Reloads every settings control from GameState. All screens must already be built. The
        // profile input is not included.
        syncControlSettings();
        syncDetailSettings();
        syncSoundSettings();
    }

    public final boolean handlePointer(final int x, final int y) {
        // A new press resets keyHandled, so its release counts as a tap unless a drag follows. It
        // always returns true.
        keyHandled = false;
        currentScreen.updateHover(x, y);
        return true;
    }

    public void onPointerDragged(final int x, final int y) {
        currentScreen.updateHover(x, y);
        // Marks the gesture as a drag, so the following release only clears the hover.
        keyHandled = true;
    }

    /**
     * A release after a drag or soft key just clears the hover. Otherwise the base widget
     * gets the point, and otherwise a point inside the screen is fed through update as the
     * synthetic key -195. pendingAction makes the next clearPointerKey clear that key.
     */
    public void onPointerReleased(final int x, final int y) {
        if (keyHandled) {
            keyHandled = false;
            currentScreen.clearHover(x, y);
        } else if (super.handlePointer(x, y)) {
            pendingAction = true;
        } else if (currentScreen.containsPoint(x, y)) {
            inputState = -195;
            update(0.0f);
            // A tap on the controls screen may have changed the key layout, so the slots are
            // reloaded.
            if (currentScreen == controlsScreen) {
                updateSlotValues();
            }
            pendingAction = true;
        }
    }
}
