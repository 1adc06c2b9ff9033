/*
 * Runs the game's menu layer. It builds the menu containers, keeps the inherited currentScreen
 * pointing at the one on show, and on each frame animates a swaying 3D model, falling snow and a
 * sliding stats panel before it routes the current input to the branch for that screen. Navigation
 * is a state machine over currentScreen plus a few step fields (tourStep, passwordStep,
 * accountMode, levelMode), whose values decide what a key does next. Starting a game hands control
 * to the owner canvas, and resultShown then stops menu painting until returnToMenu clears it. The
 * tournament path goes through showTourList, then the tour list at tourStep 1, then the tournament
 * menu at steps 2 and 3; the integer results of tourManager's online calls choose the code pushed
 * to GameScreen2.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

// NOTE: Das ist der Renderer fuer Menus, KEIN Levelrenderer!
public final class GameScreen extends KeyMap {

    /**
     * The owner is stored before initialize runs because initialize reads the owner's width and
     * height to size the snow field, and the handlers later call back into the owner to start or
     * stop games.
     */
    public GameScreen(MainGameCanvas mainGameCanvas) {
        owner = mainGameCanvas;
        initialize();
    }

    /**
     * buildMenus must come first, because setScreen(mainMenu) needs mainMenu to exist and the
     * update handlers test button fields that only buildMenus fills in. Going through setScreen
     * also parks the stats panel off screen so that it slides in.
     */
    public final void initialize() {
        buildMenus();
        setScreen(mainMenu);
        RaceScreen.initBackground();
        // vintageModel is static, so every instance draws whichever model was loaded last; each
        // call to initialize loads the model again.
        vintageModel =
            Assets.meshLoader.loadModel("/models/vintage", "/tex/vintage_h.png", true);
        // If the snow field fails to load, snowEffect stays null and paint/update will throw
        // on their first use of it.
        try {
            snowEffect =
                new ParticleField("/images/snow", 20, owner.getWidth(),
                    owner.getHeight());
        } catch (Exception exception) {
        }
        try {
            // infoImage is static and is loaded only while it is still null, so a second call to
            // initialize reuses the first image. A load error is printed and leaves the field
            // null.
            if(infoImage == null)
                infoImage = Image.createImage(ResourceArchive.open("/images/info.png"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the model's whole pose on every frame from the animation fields that update advances.
     * The scale is 4, the model turns 90 degrees about Y, and it tilts about X by 95 plus half of
     * (swayPhase - modelScale). For example, swayPhase 2.0 with modelScale 1.0 gives a tilt of
     * 95.5 degrees. The x position moves the same way: bobPhase 0.3 with glowAmount 0.1 gives -4.3
     * + 0.1 = -4.2.
     */
    public final void renderModel() {
        // While a dialog is up, no model is submitted to the renderer, so nothing 3D is drawn
        // behind the dialog.
        if(dialogActive) {
            return;
        }
        vintageModel.setScale(4.0F, 4.0F, 4.0F);
        vintageModel.rotate(90F, 0.0F, 1.0F, 0.0F);
        vintageModel.postRotate(95F + (swayPhase - modelScale) / 2.0F, 1.0F, 0.0F, 0.0F);
        vintageModel.setPosition((-4.3F + (bobPhase - glowAmount) / 2.0F), -3.7F, -3F);
        owner.getRenderer().renderModel(vintageModel);
    }

    /**
     * Draws the shared RaceScreen hills behind the simpler menus. The form-style screens tested
     * below, and a null currentScreen, get no hills from here.
     */
    public final void paintBackground(Graphics graphics) {
        if(dialogActive)
            return;
        if(currentScreen != gameOptionsScreen && currentScreen != levelInfoScreen && currentScreen != tournamentScreen && currentScreen != tournamentMenu && currentScreen != accountScreen && currentScreen != confirmScreen && currentScreen != rankingScreen && currentScreen != null) {
            RaceScreen.background.drawHills(graphics);
            return;
        }
    }

    /**
     * Draws in layers. With a dialog up, only the bottom bar is drawn. The tournament screens draw
     * the tourManager view first. Every other case draws snow, then the current menu, then the
     * bar, and on the main menu the stats panel goes on top.
     */
    public final void paint(Graphics graphics) {
        if(dialogActive) {
            // The bar sits 30 pixels above the bottom of the clip. For example, a clip height of
            // 480 gives y = 480 - 28 - 2 = 450. The main menu never gets the bar.
            if(currentScreen != mainMenu)
                HudOverlay.paintBar(graphics, 0,
                    (graphics.getClipHeight() - 28) - 2);
            return;
        }
        if(currentScreen == tournamentMenu || currentScreen == accountScreen || currentScreen == confirmScreen) {
            // tourStep reaches 2 only after a successful fetchTourDetail or fetchInfo, or after
            // fetchInfo result 2, so from that step on the manager has a tour to draw.
            if(tourStep >= 2)
                tourManager.paint(graphics);
            HudOverlay.paintBar(graphics, 0, (graphics.getClipHeight() - 28) - 2);

            // Below step 3 the menu items are not drawn at all: at step 2 only the manager's track
            // view and the bar show. At step 3 painting goes on, so the tournament menu's items
            // are drawn over that view.
            if(tourStep < 3) {
                return;
            }
        }
        // Snow is drawn before the menu so that the menu items stay on top of the flakes.
        snowEffect.paintMirrored(graphics);

        // Fitted to width 0 here so the screen lays itself out before being drawn this frame.
        currentScreen.fitToWidth(0);

        // After a game has been started from the menus, menu painting stops until returnToMenu
        // clears resultShown.
        if(!resultShown) {
            // The menu is painted at the origin; each screen container positions its own items.
            currentScreen.paint(graphics, 0, 0);
            if(currentScreen != mainMenu)
                HudOverlay.paintBar(graphics, 0,
                    (graphics.getClipHeight() - 28) - 2);
        }
        // The stats panel slides with panelX, which setScreen parks at -247 and update moves back
        // to 0. Rows sit 30 pixels apart, from y 207 down to 297, under an image at y 190. The
        // best level is shown one-based, so a stored 0 reads as 1.
        if(currentScreen == mainMenu) {
            graphics.drawImage(infoImage, (int)panelX, 190, Graphics.TOP | Graphics.LEFT);
            Display2.font.drawString(graphics, "highscore: " + GameState.highScore, (int)panelX + 10, 207);
            Display2.font.drawString(graphics, "best level: " + (GameState.bestLevel + 1), (int)panelX + 10, 237);
            Display2.font.drawString(graphics, "trophies: " + GameState.countUnlockedAchievements() + '^' + 8, (int)panelX + 10, 267);
            // The best jump is scaled by ten and truncated, not rounded: 3.47 shows as 34FT.
            Display2.font.drawString(graphics, "best jump: " + (int)(GameState.bestJump * 10F) + "FT.", (int)panelX + 10, 297);
        }
    }

    public final void onKey(int keyCode) {
        super.onKey(keyCode);
    }

    /**
     * Each entry into mainMenu through here restarts the panel slide by parking panelX 247 pixels
     * to the left. update brings it back at 1000 pixels per second, which takes about a quarter
     * second. Places that assign currentScreen directly do not reset the panel.
     */
    protected final void setScreen(MenuContainer screen) {
        if(screen == mainMenu)
            panelX = -247F;
        super.showScreen(screen);
    }

    // Auswahl im Hauptmenue
    protected final void handleMainInput() {
        // Key action -11, as returned by translateKey, does nothing on the main menu except call
        // onKeyRelease(0); the screen stays the same.
        if(translateKey(inputState) == -11) {
            onKeyRelease(0);
            return;
        }

        // handleKey returns true when the key activated an item. Each branch below then finds the
        // selected item, calls onKeyRelease(0) and deselects the item before acting, the same
        // pattern every handler in this class follows once it has consumed a key.
        if(mainMenu.handleKey(inputState)) {
            if(quitItem.isSelected()) {
                onKeyRelease(0);
                quitItem.deselect();
                owner.stopGame();
            } else if(settingsItem.isSelected()) {
                onKeyRelease(0);
                settingsItem.deselect();
                setScreen(settingsMenu);
            } else if(playButton.isSelected()) {
                onKeyRelease(0);
                playButton.deselect();
                owner.startNewGame();
                return;
            }

            if(mapButton.isSelected()) {
                onKeyRelease(0);
                mapButton.deselect();
                owner.showLevelMap();
                return;
            }

            if(btButton.isSelected()) {
                onKeyRelease(0);
                btButton.deselect();
                setScreen(twoPhoneMenu);
                return;
            }

            // the tours; showTourList deselects toursItem
            if(toursItem.isSelected()) {
                onKeyRelease(0);
                showTourList();
                return;
            }

            // The trophy screen is rebuilt here only if it is null; buildMenus normally builds it
            // already.
            if(trophiesButton != null && trophiesButton.isSelected()) {
                onKeyRelease(0);
                trophiesButton.deselect();
                if(trophyScreen == null) {
                    buildTrophyScreen();
                }
                setScreen(trophyScreen);
            }
        }
    }

    /**
     * Shows the tours screen. It reuses the list when one has been built completely; otherwise it
     * rebuilds the screen, loads the tours, and either builds the list (tourStep 1) or opens a
     * dialog (tourStep 0). The branch for tournamentScreen in update resolves that dialog later.
     */
    private void showTourList() {
        if(tournamentScreen != null && tourListReady) {
            onKeyRelease(0);
            toursItem.deselect();
            setScreen(tournamentScreen);
            tourStep = 1;
            return;
        }
        // A new container replaces the old one on every rebuild, so a half-built list from an
        // earlier failed attempt is dropped.
        tournamentScreen =
            new MenuContainer(null, 0, 0, width,
                height, 15, true);
        // Stays false until buildTourList completes, so a failed load rebuilds the screen next
        // time.
        tourListReady = false;
        // The title goes in with flag 2 and a spacer follows; buildTourList appends the scroll
        // list after them, so the list becomes the screen's third item.
        tournamentScreen.addItem(new TextLabel(null, 0, 0, 232, Display2.font), (byte) 2);
        tournamentScreen.addItem(new SpacerItem(3), (byte) 0);
        try {
            // tourManager is created only once and is kept afterwards, so its selected tour, user
            // and data survive across visits to the tournament screens.
            if(tourManager == null) {
                tourManager = new TourManager();
            }
            // Three outcomes follow: tours loaded and none expired builds the list at once; tours
            // loaded with an expired one raises dialog code 20 and defers the list; a load failure
            // raises dialog code 19. In the last case listAfterDialog keeps its old value.
            if(tourManager.loadTours()) {
                // With tours loaded but one of them ended a message is shown first;
                // listAfterDialog makes the dismiss key build the list afterwards.
                if(!tourManager.noneExpired()) {
                    GameScreen2.setActive(true);
                    GameScreen2.pushCode(20);
                    GameScreen2.finishEntry(false);
                    listAfterDialog = true;
                    dialogActive = true;
                    tourStep = 0;
                } else {
                    buildTourList();
                    tourStep = 1;
                }
            } else {
                // After a load failure, tourStep 0 and dialogActive make update treat the next
                // select key as a retry through fetchTours, and treat -11 as going back to the
                // main menu.
                GameScreen2.setActive(true);
                GameScreen2.pushCode(19);
                GameScreen2.finishEntry(false);
                dialogActive = true;
                tourStep = 0;
            }
            // These steps run for all three outcomes, so the tournament screen is on show under
            // any dialog that was raised.
            onKeyRelease(0);
            toursItem.deselect();
            setScreen(tournamentScreen);
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Fills tournamentScreen with a 300x300 scroll list, one entry per tour from tourManager,
     * followed by an update button. It preselects the entry whose id matches
     * tourManager.getTourId(). With no match, entry 0 is selected; with several matches, the last
     * one wins because the loop keeps overwriting selected.
     */
    private void buildTourList() {
        ScrollMenu tourList = new ScrollMenu(tournamentScreen, 20, 20, 300, 300, 100, false);
        tournamentScreen.addItem(tourList, (byte) 0);
        int selected = 0;
        // Each pass both registers the label text through Display2.setOption and adds the entry,
        // so option slot i and list entry i always refer to the same tour.
        for(int i = 0; i < tourManager.getTourCount(); i++) {
            boolean current = tourManager.getTourId() == tourManager.getTour(i).getId();
            Display2.setOption(i, tourManager.getTourLabel(i));
            // Each entry gets text id Display2.optionTextBase + i, matching the option text
            // registered just before by setOption(i, ...).
            tourList.addItem(new EventListItem(tourList, 0, 0, Display2.optionTextBase + i, Display2.font, tourManager.getTour(i), tourManager), (byte) 0);
            if(current) {
                selected = i;
            }
        }

        // The update button is the last item in the list; in update, selecting it runs fetchTours
        // and rebuilds instead of opening a tour.
        updateButton = new UpdateButton(tourList, 0, 0, 0);
        tourList.addItem(updateButton, (byte) 2);
        tourList.setSelected(selected);
        // Set only after every entry has been added, so showTourList reuses a list only when it is
        // complete.
        tourListReady = true;
    }

    public final void onShow() {
    }

    /**
     * Per-frame update: animates the menu model and effects, then routes input to the handler for
     * currentScreen; delta is the frame time. Any exception is printed and the frame ends.
     */
    public final void update(float delta) {

        try {
            // swayPhase moves by swayDir units per second of frame time and bounces between 0 and
            // 5, so a full sweep one way takes about five seconds.
            swayPhase += swayDir * delta;
            // This test holds for every ordinary float, so on every frame modelScale moves by
            // bobDir * delta and is then clamped to the range 0..1. For example, 0.98 + 0.05
            // clamps to 1.0.
            if(modelScale > 0.0F || modelScale < 1.0F) {
                modelScale += bobDir * delta;
                if(modelScale > 1.0F) {
                    modelScale = 1.0F;
                } else if(modelScale < 0.0F) {
                    modelScale = 0.0F;
                }
            }
            // The bounce checks only after stepping, so swayPhase can overshoot slightly: 4.98 +
            // 0.04 = 5.02 flips the direction and the next frame moves back inside. Each flip also
            // nudges modelScale by 0.01 in the new direction.
            if(swayPhase > 5F || swayPhase < 0.0F) {
                swayDir = -swayDir;
                modelScale += swayDir * 0.01F;
            }
            // glowAmount follows bobDir at one sixth of the frame time and is clamped to 0..0.1;
            // like the test above, this test is true for every ordinary value.
            if(glowAmount > 0.0F || glowAmount < 0.1F) {
                glowAmount += bobDir * delta / 6F;
                if(glowAmount > 0.1F) {
                    glowAmount = 0.1F;
                } else if(glowAmount < 0.0F) {
                    glowAmount = 0.0F;
                }
            }
            // bobPhase runs between 0 and 0.5 at one sixth of a unit per second, so each half
            // cycle lasts about three seconds. Each flip nudges glowAmount by 0.01.
            bobPhase += bobDir * delta / 6F;
            if(bobPhase > 0.5F || bobPhase < 0.0F) {
                bobDir = -bobDir;
                glowAmount += bobDir * 0.01F;
            }
            // The background is a static field on RaceScreen, so it is checked for null before the
            // menu drives its frame step at six times the frame time.
            if(RaceScreen.background != null) {
                RaceScreen.background.setFrameStep(delta * 6F);
            }
            // Snow moves at a third of the frame time, which keeps the flakes slower than the
            // other menu animation.
            snowEffect.advanceWithRespawn(delta / 3F, 1.2F, 60F);
            elapsedTime += delta;
            // frameDelta takes the first frame's delta as its seed, so the average does not start
            // from zero.
            if(frameDelta == 0.0F) {
                frameDelta = delta;
            }
            // Each frame shorter than 0.2 s is averaged in with half weight: 0.05 followed by 0.03
            // gives 0.04. Longer frames are left out, so one stall does not throw the smoothed
            // value off.
            if(delta < 0.2F) {
                frameDelta = (frameDelta + delta) / 2.0F;
            }
            // backgroundDelay falls by 30 for each second of smoothed frame time, so from its
            // start value of 50 it reaches zero after about 1.7 seconds.
            backgroundDelay -= frameDelta * 30F;

            // The result panel is handled before the panel slide, the menu routing and
            // super.update, so none of those run while it is on show. Key -7 puts the main menu
            // back by direct assignment, and -6 starts a new game.
            if(currentScreen == resultPanel) {
                resultPanel.handleKey(inputState);
                if(Display2.keyAction(inputState) == -7) {
                    onKeyRelease(0);
                    currentScreen = mainMenu;
                    return;
                }
                if(Display2.keyAction(inputState) == -6) {
                    onKeyRelease(0);
                    owner.startNewGame();
                    return;
                }
                return;
            }
            // The slide also skips long frames, so the panel does not jump after a stall. At 1000
            // pixels per second, 0.1 s moves it from -247 to -147, and overshoot is clamped to 0.
            if(panelX < 0.0F && delta < 0.2F) {
                panelX += delta * 1000F;
                if(panelX > 0.0F) {
                    panelX = 0.0F;
                }
            }
            // Launching waits until the level info screen has finished the scroll that the select
            // key started there, so the scroll plays out before the game begins. awaitingResult is
            // cleared at once so that the launch runs only once.
            if(awaitingResult && currentScreen.isScrolledToEnd() && currentScreen == levelInfoScreen) {
                if(levelMode == 0) {
                    // Entries below unlockedCount are built-in levels and use their labels. Later
                    // entries index levelIds by their offset past the built-in ones: with
                    // unlockedCount 8, entry 10 uses levelIds[2].
                    if(levelList.getSelectedIndex() < unlockedCount) {
                        GameView.currentLevel =
                            levelList.getLabel(levelList.getSelectedIndex());
                    } else {
                        GameView.currentLevel =
                            levelPack.getLevelName(levelIds[getExtraLevelIndex()]);
                    }
                    // Stages are shown and passed one-based: list index 0, whose label is "1",
                    // gives loaded = 1.
                    GameView.loaded = moveList.getSelectedIndex() + 1;
                    // Subtracting 76 undoes the offset that refreshLevelOptions adds to each
                    // difficulty's text id, so option 78 gives variant 2.
                    GameView.variant =
                        difficultySelector.getOption(difficultySelector.getSelectedIndex()).getTextId() -
                        76;
                    // playerIndex is read from levelScores at the selected row; all eight entries
                    // of that array start at 0.
                    GameView.playerIndex =
                        levelScores[levelSelector.getSelectedIndex()];
                    owner.switchToGameScreen(true);
                    awaitingResult = false;
                    // resultShown stops menu painting until returnToMenu.
                    resultShown = true;
                    return;
                }
                // Mode 1 sets only the player index and passes false, so the level, stage and
                // variant fields in GameView are left as they are.
                if(levelMode == 1) {
                    GameView.playerIndex =
                        levelScores[levelSelector.getSelectedIndex()];
                    owner.switchToGameScreen(false);
                    awaitingResult = false;
                    resultShown = true;
                    return;
                }
                if(levelMode == 2) {
                    if(levelList.getSelectedIndex() < unlockedCount) {
                        GameView.currentLevel =
                            levelList.getLabel(levelList.getSelectedIndex());
                    } else {
                        GameView.currentLevel =
                            levelPack.getLevelName(levelIds[getExtraLevelIndex()]);
                    }
                    GameView.loaded = moveList.getSelectedIndex() + 1;
                    GameView.variant =
                        difficultySelector.getOption(difficultySelector.getSelectedIndex()).getTextId() -
                        76;
                    GameView.playerIndex =
                        levelScores[levelSelector.getSelectedIndex()];
                    // Mode 2 also passes the bonus and control choices by list position, with 0..3
                    // for both, and leaves through changeScreen instead of switchToGameScreen.
                    GameView.mode = bonusList.getSelectedIndex();
                    GameView.opponentCount = controlSelector.getSelectedIndex();
                    owner.changeScreen();
                    awaitingResult = false;
                    resultShown = true;
                    return;
                }
            }
            // On the tournament and level screens the tourManager view animates and spinAngle
            // turns; the other screens advance nothing here. tournamentMenu counts as one of them
            // only once tourStep is above 0.
            if(currentScreen != gameOptionsScreen &&
                    currentScreen != levelInfoScreen &&
                    (currentScreen != tournamentMenu || tourStep <= 0) &&
                    currentScreen != accountScreen && currentScreen != confirmScreen) {
                if(frameCounter >= 0) {
                }
            } else {
                if(tourManager != null) {
                    tourManager.animate(delta);
                }

                // spinAngle turns at 20 degrees per second and wraps past 360: 355 plus 20 * 0.5
                // gives 365, which becomes 5.
                spinAngle += 20F * delta;
                if(spinAngle > 360F) {
                    spinAngle -= 360F;
                }
            }
            // super.update runs on every frame except those ended early above by the result panel
            // or a launch.
            super.update(delta);
            // The left soft key is set up for the game options screen and removed on the ranking
            // and info screens; the other screens keep whatever was set last.
            if(currentScreen == gameOptionsScreen) {
                HudOverlay.getInstance().setLeftItem(
                    HudOverlay.leftSoftKey, -6);
            } else if(currentScreen == rankingScreen ||
                    currentScreen == infoScreen) {
                HudOverlay.getInstance().setLeftItem(null, -6);
            }
            // The per-screen input handling below runs only while the inherited repaintNeeded flag
            // is set.
            if(!repaintNeeded)
                return;
            // Leaving trophy info drops its text items and asks for a collection, so the text
            // block does not stay in memory while the trophy list is shown.
            if(currentScreen == trophyInfoScreen) {
                if(translateKey(inputState) == -11) {
                    onKeyRelease(0);
                    setScreen(trophyScreen);
                    trophyInfoView.setItems(null);
                    System.gc();
                    return;
                }
                trophyInfoScreen.handleKey(inputState);
                return;
            }
            // unusedScreen, spareScreen, emptyScreen, startMenu and reserveScreen are never built,
            // so their blocks below never match a shown screen.
            if(currentScreen == unusedScreen) {
                if(translateKey(inputState) == -11) {
                    onKeyRelease(0);
                    setScreen(mainMenu);
                    return;
                }
                if(unusedScreen.handleKey(inputState)) {
                    if(quitButton.isSelected()) {
                        onKeyRelease(0);
                        quitButton.deselect();
                        setScreen(mainMenu);
                        return;
                    }
                    if(resumeButton.isSelected()) {
                        onKeyRelease(0);
                        resumeButton.deselect();
                        owner.startNewGame();
                        return;
                    }
                    if(highScoreButton.isSelected()) {
                        onKeyRelease(0);
                        highScoreButton.deselect();
                        showTrophyInfo();
                        return;
                    }
                    if(profileButton.isSelected()) {
                        onKeyRelease(0);
                        profileButton.deselect();
                        showProfile();
                        return;
                    }
                }
                return;
            }
            // Word-pair profile entry. Step 0 loads the first list of words, step 1 takes the
            // first word and offers the words that follow from it, and step 2 takes the second
            // word and applies the pair.
            if(currentScreen == passwordScreen) {
                if(passwordStep == 0) {
                    // If the word source returns null, startPasswordEntry calls onShowMenu and
                    // leaves passwordStep at 0, so the attempt repeats on the next frame that
                    // reaches here.
                    startPasswordEntry();
                    passwordScreen.reset();
                }
                if(translateKey(inputState) == -11) {
                    onKeyRelease(0);
                    // -11 at step 1 stops the game; at step 2 it goes back to the first list of
                    // words, dropping the first choice.
                    if(passwordStep == 1) {
                        owner.stopGame();
                        return;
                    }
                    if(passwordStep == 2) {
                        startPasswordEntry();
                    }
                    return;
                }
                HudOverlay.getInstance().setLeftItem(HudOverlay.leftSoftKey, -6);
                passwordScreen.handleKey(inputState);
                // Only select keys (-5, -6 or game action FIRE) advance the entry.
                if(Display2.keyAction(inputState) != -5 && Display2.keyAction(inputState) != -6 && Display2.gameAction(inputState) != Canvas.FIRE) {
                    return;
                }
                // A null list of following words ends the entry through onShowMenu; otherwise the
                // field is refilled with those words under title 147 and the step moves on to 2.
                if(passwordStep == 1) {
                    lastPassword = wordTree.getWord(passwordField.getSelectedIndex());
                    String[] words;
                    if((words = wordTree.getChildren(passwordField.getSelectedIndex())) == null) {
                        owner.onShowMenu();
                        return;
                    }
                    passwordField.clear();
                    passwordField.setTitle(147);
                    for(int i = 0; i < words.length; i++) {
                        passwordField.add(words[i]);
                    }
                    passwordField.setSelectedIndex(0);
                    passwordStep = 2;
                    return;
                }
                if(passwordStep == 2) {
                    // The profile name is the two chosen words joined by one space: choosing A and
                    // then B saves "A B".
                    lastPassword = lastPassword + " " + wordTree.getWord(passwordField.getSelectedIndex());
                    if(wordTree.applyProfile(passwordField.getSelectedIndex())) {
                        GameState.setProfileName(lastPassword);
                        refreshAll();
                        owner.onResumeMenu();
                    } else {
                        // If the pair is rejected, lastPassword is cleared so that a later attempt
                        // starts from an empty name.
                        lastPassword = "";
                        owner.onShowMenu();
                    }
                    passwordField.clear();
                }
                return;
            }
            // When the code field is empty (cursor at 0), key action -11 or -7 leaves the flow.
            // Other keys are passed to the field first, and then -6 or -5 submits the typed text
            // to the owner.
            if(currentScreen == codeScreen) {
                if(codeInput.getCursorPosition() <= 0 && (Display2.keyAction(inputState) == -11 || Display2.keyAction(inputState) == -7)) {
                    onKeyRelease(0);
                    owner.endSmsFlow();
                    return;
                }
                codeScreen.handleKey(inputState);
                if(Display2.keyAction(inputState) != -6 && Display2.keyAction(inputState) != -5) {
                    codeInput.getText();
                    HudOverlay.getInstance().setLeftItem(HudOverlay.leftSoftKey, -6);
                    // While the field is being edited with text in it, the right soft key is left
                    // alone; it is restored once the cursor is back at 0 or the field is inactive.
                    if(codeInput.isActive() && codeInput.getCursorPosition() > 0) {
                        return;
                    }
                    HudOverlay.getInstance().setRightItem(HudOverlay.rightSoftKey, -7);
                    return;
                }
                codeInput.getText();
                onKeyRelease(0);
                owner.handleSmsCode(codeInput.getText());
                return;
            }
            if(currentScreen == spareScreen) {
                if(codeInput.getCursorPosition() <= 0 && (Display2.keyAction(inputState) == -11 || Display2.keyAction(inputState) == -7)) {
                    onKeyRelease(0);
                    owner.endSmsFlow();
                    return;
                }
                codeScreen.handleKey(inputState);
                if(Display2.keyAction(inputState) != -6 && Display2.keyAction(inputState) != -5) {
                    codeInput.getText();
                    HudOverlay.getInstance().setLeftItem(HudOverlay.leftSoftKey, -6);
                    if(codeInput.isActive() && codeInput.getCursorPosition() > 0) {
                        return;
                    }
                    HudOverlay.getInstance().setRightItem(HudOverlay.rightSoftKey, -7);
                    return;
                }
                codeInput.getText();
                onKeyRelease(0);
                owner.handleSmsCode(codeInput.getText());
                return;
            }
            if(currentScreen == emptyScreen) {
                if(translateKey(inputState) == -11) {
                    onKeyRelease(0);
                    owner.stopGame();
                    return;
                }
                if(emptyScreen.handleKey(inputState)) {
                    // Each button stores a different view range, 0, 1 or 2, and saves the state at
                    // once before the sound settings are synced.
                    if(extraButton.isSelected()) {
                        onKeyRelease(0);
                        extraButton.deselect();
                        GameState.setViewRange(0);
                        GameState.saveState();
                        syncSoundSettings();
                        return;
                    }
                    if(reserveButton.isSelected()) {
                        onKeyRelease(0);
                        reserveButton.deselect();
                        GameState.setViewRange(1);
                        GameState.saveState();
                        syncSoundSettings();
                        return;
                    }
                    if(spareButton.isSelected()) {
                        onKeyRelease(0);
                        spareButton.deselect();
                        GameState.setViewRange(2);
                        GameState.saveState();
                        syncSoundSettings();
                        return;
                    }
                }
                return;
            }
            if(currentScreen == startMenu) {
                if(translateKey(inputState) == -11) {
                    onKeyRelease(0);
                    setScreen(optionsScreen);
                    return;
                }
                if(startMenu.handleKey(inputState)) {
                    if(optionsMenuButton.isSelected()) {
                        onKeyRelease(0);
                        optionsMenuButton.deselect();
                        setScreen(settingsMenu);
                        if(lastAction != 0 && lastAction == 1) {
                            levelPack.reload();
                            return;
                        }
                        return;
                    }
                    if(backButton.isSelected()) {
                        onKeyRelease(0);
                        backButton.deselect();
                        setScreen(optionsScreen);
                        return;
                    }
                }
                return;
            }
            // Leaving info goes to the main menu and releases the text items, as trophy info does.
            if(currentScreen == infoScreen) {
                if(translateKey(inputState) == -11) {
                    onKeyRelease(0);
                    setScreen(mainMenu);
                    infoView.setItems(null);
                    System.gc();
                    return;
                }
                infoScreen.handleKey(inputState);
                return;
            }
            if(currentScreen == trophyScreen) {
                // The order of calls matters: consumeBackPressed is called only when the key is
                // not -11, and consumeHighScorePressed only when no back press was taken, so each
                // press is used at most once per frame.
                if(translateKey(inputState) != -11 && !trophyScreen.consumeBackPressed()) {
                    if(trophyScreen.consumeHighScorePressed()) {
                        showTrophyInfo();
                        return;
                    }
                    trophyScreen.handleKey(inputState);
                    return;
                }
                onKeyRelease(0);
                setScreen(mainMenu);
                return;
            }
            if(currentScreen == twoPhoneMenu) {
                if(translateKey(inputState) == -11) {
                    onKeyRelease(0);
                    setScreen(mainMenu);
                    return;
                }
                if(twoPhoneMenu.handleKey(inputState)) {
                    if(closeButton.isSelected()) {
                        closeButton.deselect();
                        onKeyRelease(0);
                        setScreen(mainMenu);
                        return;
                    }
                    // Hosting fixes the race setup to the level sp00.map, stage 1, variant 2 and
                    // player index 2 before it switches with true.
                    if(hostButton.isSelected()) {
                        onKeyRelease(0);
                        hostButton.deselect();
                        GameView.currentLevel = "sp00.map";
                        GameView.loaded = 1;
                        GameView.variant = 2;
                        GameView.playerIndex = 2;
                        owner.switchToGameScreen(true);
                        return;
                    }
                    // Joining sets only the player index and switches with false, leaving the
                    // level fields unset here.
                    if(joinButton.isSelected()) {
                        onKeyRelease(0);
                        joinButton.deselect();
                        GameView.playerIndex = 2;
                        owner.switchToGameScreen(false);
                        return;
                    }
                }
                return;
            }
            if(currentScreen == gameOptionsScreen) {
                if(translateKey(inputState) == -11) {
                    onKeyRelease(0);
                    // -11 goes back to the two-phone menu in mode 0 and to the main menu in mode
                    // 2; in other modes it only calls onKeyRelease(0).
                    if(levelMode == 0) {
                        setScreen(twoPhoneMenu);
                        return;
                    }
                    if(levelMode == 2) {
                        setScreen(mainMenu);
                    }
                    return;
                }
                if(Display2.keyAction(inputState) != -5 && Display2.keyAction(inputState) != -6 && Display2.gameAction(inputState) != Canvas.FIRE) {
                    // The level position and the difficulty, both as index and as text id, are
                    // saved before handleKey so that a change can be detected after it.
                    int levelIndex = getExtraLevelIndex();
                    int difficultyIndex = difficultySelector.getSelectedIndex();
                    int difficultyId = difficultySelector.getOption(difficultyIndex).getTextId();
                    if(gameOptionsScreen.handleKey(inputState)) {
                        // A new level rebuilds the difficulty and stage lists. The old difficulty
                        // index is kept only if the same text id sits at that position: with
                        // 76,77,78 before and after, index 2 is kept, but with only 76,78 after,
                        // index 2 is out of range and the selection stays at 0.
                        if(levelIndex != getExtraLevelIndex()) {
                            refreshLevelOptions();
                            if(difficultyIndex < difficultySelector.getCount() && difficultySelector.getOption(difficultyIndex).getTextId() == difficultyId) {
                                difficultySelector.setSelectedIndex(difficultyIndex);
                            }
                            try {
                                loadTrackPreview();
                                return;
                            } catch(Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                        // Positions 0 and 1 both map to the tc.png preview when all five options
                        // are present, so a change between them does not reload it; any change
                        // that involves a higher position does.
                        if(difficultyIndex != difficultySelector.getSelectedIndex() && (difficultyIndex > 1 || difficultySelector.getSelectedIndex() > 1)) {
                            try {
                                loadTrackPreview();
                                return;
                            } catch(Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                    }
                    return;
                }
                // Select (-5, -6 or FIRE) moves on to level info; the game starts from there.
                onKeyRelease(0);
                setScreen(levelInfoScreen);
                return;
            }
            if(currentScreen == levelInfoScreen) {
                // -11 goes back to the game options in modes 0 and 2, and to the two-phone menu in
                // mode 1.
                if(translateKey(inputState) == -11) {
                    onKeyRelease(0);
                    if(levelMode != 0 && levelMode != 2) {
                        if(levelMode == 1) {
                            setScreen(twoPhoneMenu);
                        }
                        return;
                    }
                    setScreen(gameOptionsScreen);
                    return;
                }
                HudOverlay.getInstance().setLeftItem(HudOverlay.leftSoftKey, -6);
                // On every frame the four rating bars are refreshed from levelStats for the
                // levelScores entry at the selected row, so they follow that selection.
                starRating1.setStarCount(levelStats.getFirstRating(levelScores[levelSelector.getSelectedIndex()]));
                starRating2.setStarCount(levelStats.getSecondRating(levelScores[levelSelector.getSelectedIndex()]));
                starRating3.setStarCount(levelStats.getThirdRating(levelScores[levelSelector.getSelectedIndex()]));
                starRating4.setStarCount(levelStats.getFourthRating(levelScores[levelSelector.getSelectedIndex()]));
                if(Display2.keyAction(inputState) != -5 && Display2.keyAction(inputState) != -6 && Display2.gameAction(inputState) != Canvas.FIRE) {
                    levelInfoScreen.handleKey(inputState);
                    return;
                }
                // Select does not launch at once: it starts the screen's scroll and sets
                // awaitingResult, and the launch block near the top of update fires on a later
                // frame once isScrolledToEnd is true.
                onKeyRelease(0);
                currentScreen.startScroll();
                awaitingResult = true;
                return;
            }
            if(currentScreen == reserveScreen) {
                // The length is read before handleKey, so -7 leaves only if the field was already
                // empty before this key; a -7 that deletes the last character stays on the screen.
                int length = reserveInput.getText().length();
                reserveScreen.handleKey(inputState);
                if(Display2.keyAction(inputState) != -11 && (Display2.keyAction(inputState) != -7 || length != 0)) {
                    // -6 sends the report only when there is text; an empty field ignores it.
                    if(Display2.keyAction(inputState) == -6 && reserveInput.getText().length() > 0) {
                        onKeyRelease(0);
                        owner.sendSmsReport(reserveInput.getText());
                        setScreen(mainMenu);
                        return;
                    }
                    // The left soft key appears only while there is text. The right one is cleared
                    // while there is text and restored once the field is empty and not being
                    // edited.
                    if(reserveInput.getText().length() > 0) {
                        HudOverlay.getInstance().setLeftItem(HudOverlay.leftSoftKey, -6);
                    } else {
                        HudOverlay.getInstance().setLeftItem(null, -6);
                    }
                    if(reserveInput.isActive() && reserveInput.getCursorPosition() > 0) {
                        return;
                    }
                    if(reserveInput.getText().length() > 0) {
                        HudOverlay.getInstance().setRightItem(null, -7);
                        return;
                    }
                    HudOverlay.getInstance().setRightItem(HudOverlay.rightSoftKey, -7);
                    return;
                }
                onKeyRelease(0);
                setScreen(mainMenu);
                return;
            }
            if(currentScreen == tournamentScreen) {
                try {
                    if(translateKey(inputState) == -11) {
                        // tourStep 0 means a dialog is up. If it was raised because a tour had
                        // ended, -11 builds the deferred list and shows it; otherwise -11 goes
                        // back to the main menu by direct assignment, which skips the panel reset.
                        if(tourStep == 0) {
                            onKeyRelease(0);
                            if(listAfterDialog) {
                                buildTourList();
                                tourStep = 1;
                                dialogActive = false;
                                listAfterDialog = false;
                            } else {
                                dialogActive = false;
                                currentScreen = mainMenu;
                            }
                            GameScreen2.setActive(false);
                            return;
                        }
                        if(tourStep == 1) {
                            onKeyRelease(0);
                            setScreen(mainMenu);
                            GameScreen2.setActive(false);
                            return;
                        }
                    }
                    // Select while a dialog is up retries with fetchTours. Result 0 builds the
                    // list, 1 goes to the main menu with code 9, and any other result only clears
                    // dialogActive, leaving tourStep at 0.
                    if(tourStep == 0 && (Display2.keyAction(inputState) == -5 || Display2.keyAction(inputState) == -6 || Display2.gameAction(inputState) == Canvas.FIRE)) {
                        onKeyRelease(0);
                        int result;
                        if((result = tourManager.fetchTours()) == 0) {
                            tourStep = 1;
                            GameScreen2.setActive(false);
                            buildTourList();
                        } else if(result == 1) {
                            setScreen(mainMenu);
                            GameScreen2.pushCode(9);
                            GameScreen2.setActive(false);
                        }
                        dialogActive = false;
                        return;
                    }
                    if(tourStep == 0) {
                        return;
                    }
                    HudOverlay.getInstance().setLeftItem(HudOverlay.leftSoftKey, -6);
                    // At step 1, only a key that handleKey accepts goes on to open a tour or
                    // refresh the list.
                    if(tourStep != 1 || !tournamentScreen.handleKey(inputState)) {
                        return;
                    }
                    if(!updateButton.isSelected()) {
                        MenuContainer tourList;
                        // The screen's selected item is the scroll list that buildTourList added,
                        // and its selected entry is tested to see whether it was activated.
                        if(((SelectableItem) (tourList = (MenuContainer) tournamentScreen.getSelectedItem()).getSelectedItem()).isSelected()) {
                            ((SelectableItem) tourList.getSelectedItem()).deselect();
                            int index = tourList.getSelectedIndex();
                            // The list position is used as the tour index, which matches because
                            // buildTourList adds the entries in tourManager order.
                            if(tourManager.fetchTourDetail(tourManager.getTour(index).getId()) == 0) {
                                tourStep = 2;
                                try {
                                    // The preview is built from the tour's data stream with the
                                    // ts2.png tiles. A failure is printed and does not stop the
                                    // move to the tournament menu.
                                    new QuadSprite(GameView.loadTiledImage(tourManager.openDataStream(), "/images/ts2.png", true));
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                                // The account and login buttons get text ids 216 and 217 for a
                                // negative userId, the same ids they start with in buildMenus, and
                                // 218 and 219 otherwise. The same test is repeated after each step
                                // that can change the user.
                                if(TourManager.userId < 0) {
                                    accountButton.setTextId(216);
                                    loginButton.setTextId(217);
                                } else {
                                    accountButton.setTextId(218);
                                    loginButton.setTextId(219);
                                }
                                onKeyRelease(0);
                                setScreen(tournamentMenu);
                                return;
                            }
                        }
                        return;
                    }
                    int result;
                    // Refresh through the update button: only result 0 resets the screen and
                    // builds the list again; any other result keeps the old list.
                    if((result = tourManager.fetchTours()) == 0) {
                        tourStep = 1;
                        GameScreen2.setActive(false);
                        tournamentScreen.reset();
                        buildTourList();
                    }
                    onKeyRelease(0);
                    updateButton.deselect();
                    return;
                } catch(Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            if(currentScreen == tournamentMenu) {
                if(translateKey(inputState) == -11) {
                    // -11 while a dialog is up returns to the track preview if a tour is selected,
                    // and otherwise goes to the main menu.
                    if(tourStep == 0) {
                        onKeyRelease(0);
                        if(tourManager.hasSelectedTour()) {
                            tourStep = 2;
                        } else {
                            setScreen(mainMenu);
                        }
                        GameScreen2.setActive(false);
                        return;
                    }
                    onKeyRelease(0);
                    // -11 toggles between the preview (step 2) and the menu (step 3). There is no
                    // return after the toggle, so the same key is still checked by the step blocks
                    // below in this frame.
                    if(tourStep == 2) {
                        tourStep = 3;
                        tournamentMenu.clearPressed(-1);
                    } else if(tourStep == 3) {
                        tourStep = 2;
                    }
                }
                if(tourStep == 2) {
                    if(Display2.keyAction(inputState) != -5 && Display2.keyAction(inputState) != -6 && Display2.gameAction(inputState) != Canvas.FIRE) {
                        // Game actions LEFT and RIGHT step to the previous or next track and reload
                        // the preview.
                        if(Display2.gameAction(inputState) == Canvas.LEFT || Display2.gameAction(inputState) == Canvas.RIGHT) {
                            if(Display2.gameAction(inputState) == Canvas.LEFT) {
                                tourManager.previousTrack();
                            } else if(Display2.gameAction(inputState) == Canvas.RIGHT) {
                                tourManager.nextTrack();
                            }
                            try {
                                System.gc();
                                new QuadSprite(GameView.loadTiledImage(tourManager.openDataStream(), "/images/ts2.png", true));
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Select on the preview hands the manager to HudScreen
                        // before starting the tournament game.
                        HudScreen.gameData = tourManager;
                        owner.switchToTourScreen();
                        awaitingResult = false;
                        resultShown = true;
                    }
                }
                // Select while a dialog is up retries with fetchInfo. Result 0 loads the preview
                // and raises code 22; 2 moves to the preview with code 21 without reloading it; 1
                // and 3 go to the main menu with codes 9 and 40. Any other result keeps the
                // dialog.
                if(tourStep == 0 && (Display2.keyAction(inputState) == -5 || Display2.keyAction(inputState) == -6 || Display2.gameAction(inputState) == Canvas.FIRE)) {
                    onKeyRelease(0);
                    int result;
                    if((result = tourManager.fetchInfo()) == 0) {
                        tourStep = 2;
                        try {
                            System.gc();
                            new QuadSprite(GameView.loadTiledImage(tourManager.openDataStream(), "/images/ts2.png", true));
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        GameScreen2.pushCode(22);
                        GameScreen2.setActive(false);
                        if(TourManager.userId < 0) {
                            accountButton.setTextId(216);
                            loginButton.setTextId(217);
                        } else {
                            accountButton.setTextId(218);
                            loginButton.setTextId(219);
                        }
                    } else if(result == 1) {
                        setScreen(mainMenu);
                        GameScreen2.pushCode(9);
                        GameScreen2.setActive(false);
                    } else if(result == 2) {
                        tourStep = 2;
                        GameScreen2.pushCode(21);
                        GameScreen2.setActive(false);
                    } else if(result == 3) {
                        setScreen(mainMenu);
                        GameScreen2.pushCode(40);
                        GameScreen2.setActive(false);
                    }
                }
                if(tourStep == 3 && tournamentMenu.handleKey(inputState)) {
                    if(backToMenuButton.isSelected()) {
                        onKeyRelease(0);
                        backToMenuButton.deselect();
                        setScreen(mainMenu);
                        tourStep = 2;
                        return;
                    }
                    if(rankButton.isSelected()) {
                        onKeyRelease(0);
                        rankButton.deselect();
                        // The score table is built on the first visit and reused; sign-in, login
                        // and logout build a new one and clear the view so that fresh data is
                        // shown.
                        rankingScreen.setTitle(166);
                        if(ranking == null) {
                            ranking = new ScoreTable(Display2.screenWidth - 15, tourManager);
                        }
                        rankingView.setSourceFiltered(ranking, true);
                        setScreen(rankingScreen);
                        return;
                    }
                    if(onlineButton.isSelected()) {
                        onKeyRelease(0);
                        onlineButton.deselect();
                        rankingScreen.setTitle(52);
                        // Online help reuses the ranking screen with title 52 and a text block
                        // read from /ui/online.txt, 15 pixels narrower than the screen.
                        rankingView.setItems(new TextBlock("/ui/online.txt", Display2.screenWidth - 15));
                        setScreen(rankingScreen);
                        return;
                    }
                    if(signInButton.isSelected()) {
                        onKeyRelease(0);
                        signInButton.deselect();
                        int result;
                        // submitProgress result 0 refreshes the ranking and relabels the buttons;
                        // 3 and 2 raise codes 24 and 25, and any other result raises 9.
                        if((result = tourManager.submitProgress()) == 0) {
                            ranking = new ScoreTable(Display2.screenWidth - 15, tourManager);
                            rankingView.setItems(null);
                            System.gc();
                            GameScreen2.pushCode(23);
                            GameScreen2.setActive(false);
                            if(TourManager.userId < 0) {
                                accountButton.setTextId(216);
                                loginButton.setTextId(217);
                                return;
                            }
                            accountButton.setTextId(218);
                            loginButton.setTextId(219);
                            return;
                        }
                        if(result == 3) {
                            GameScreen2.pushCode(24);
                        } else if(result == 2) {
                            GameScreen2.pushCode(25);
                        } else {
                            GameScreen2.pushCode(9);
                        }
                        GameScreen2.setActive(false);
                        return;
                    }
                    if(tourButton.isSelected()) {
                        onKeyRelease(0);
                        tourButton.deselect();
                        showTourList();
                        return;
                    }
                    // The account form is rebuilt on each open, so earlier typed text is dropped.
                    // With no user it is a registration form with name, password and confirm
                    // fields (mode 0); with a user it is a change-password form with the name
                    // filled in (mode 2). Each input uses its label's text id.
                    if(accountButton.isSelected()) {
                        accountButton.deselect();
                        if(TourManager.userId < 0) {
                            accountScreen = new MenuContainer(null, 0, 0, width, height, 9, true);
                            accountScreen.addItem(new TextLabel(null, 0, 0, 216, Display2.font), (byte) 2);
                            accountScreen.addItem(new SpacerItem(3), (byte) 0);
                            accountScreen.addItem(new TextLabel(null, 0, 0, 220, Display2.font), (byte) 0);
                            nameInput = new TouchInput(accountScreen, 0, 0, 300, 30, 220);
                            accountScreen.addItem(nameInput, (byte) 0);
                            accountScreen.addItem(new TextLabel(null, 0, 0, 221, Display2.font), (byte) 0);
                            passwordInput = new TouchInput(accountScreen, 0, 0, 300, 30, 221);
                            accountScreen.addItem(passwordInput, (byte) 0);
                            accountScreen.addItem(new TextLabel(null, 0, 0, 222, Display2.font), (byte) 0);
                            confirmInput = new TouchInput(accountScreen, 0, 0, 300, 30, 222);
                            accountScreen.addItem(confirmInput, (byte) 0);
                            accountMode = 0;
                        } else {
                            accountScreen = new MenuContainer(null, 0, 0, width, height, 9, true);
                            accountScreen.addItem(new TextLabel(null, 0, 0, 218, Display2.font), (byte) 2);
                            accountScreen.addItem(new SpacerItem(3), (byte) 0);
                            accountScreen.addItem(new TextLabel(null, 0, 0, 220, Display2.font), (byte) 0);
                            nameInput = new TouchInput(accountScreen, 0, 0, 300, 30, 220);
                            accountScreen.addItem(nameInput, (byte) 0);
                            accountScreen.addItem(new TextLabel(null, 0, 0, 221, Display2.font), (byte) 0);
                            passwordInput = new TouchInput(accountScreen, 0, 0, 300, 30, 221);
                            accountScreen.addItem(passwordInput, (byte) 0);
                            nameInput.setText(TourManager.userName);
                            accountMode = 2;
                        }
                        setScreen(accountScreen);
                        return;
                    }
                    // With no user this opens a login form (mode 1). With a user it opens the
                    // logout confirmation, which is built once and reused afterwards.
                    if(loginButton.isSelected()) {
                        loginButton.deselect();
                        if(TourManager.userId < 0) {
                            accountScreen = new MenuContainer(null, 0, 0, width, height, 9, true);
                            accountScreen.addItem(new TextLabel(null, 0, 0, 217, Display2.font), (byte) 2);
                            accountScreen.addItem(new SpacerItem(3), (byte) 0);
                            accountScreen.addItem(new TextLabel(null, 0, 0, 220, Display2.font), (byte) 0);
                            nameInput = new TouchInput(accountScreen, 0, 0, 300, 30, 220);
                            accountScreen.addItem(nameInput, (byte) 0);
                            accountScreen.addItem(new TextLabel(null, 0, 0, 221, Display2.font), (byte) 0);
                            passwordInput = new TouchInput(accountScreen, 0, 0, 300, 30, 221);
                            accountScreen.addItem(passwordInput, (byte) 0);
                            setScreen(accountScreen);
                            accountMode = 1;
                            return;
                        }
                        if(confirmScreen == null) {
                            confirmScreen = new MenuContainer(null, 0, 0, width, height, 9, true);
                            confirmScreen.addItem(new TextLabel(null, 0, 0, 219, Display2.font), (byte) 2);
                            confirmScreen.addItem(new SpacerItem(3), (byte) 0);
                            confirmScreen.addItem(new TextLabel(null, 0, 0, 105, Display2.font), (byte) 0);
                            confirmButton = new SelectableItem(confirmScreen, 0, 0, 103, Display2.font);
                            confirmScreen.addItem(confirmButton, (byte) 0);
                            cancelButton = new SelectableItem(confirmScreen, 0, 0, 104, Display2.font);
                            confirmScreen.addItem(cancelButton, (byte) 0);
                        }
                        setScreen(confirmScreen);
                        return;
                    }
                }
                return;
            }
            if(currentScreen == optionsScreen) {
                // On leaving, the difficulty is stored as (index + 2) % 3, the inverse of (stored
                // + 1) % 3 in buildMenus: a stored value of 2 shows as index 0 and is saved back
                // as 2.
                if(translateKey(inputState) == -11) {
                    onKeyRelease(0);
                    setScreen(settingsMenu);
                    GameState.setDifficulty((difficultyOption.getSelectedIndex() + 2) % 3);
                    GameState.saveState();
                    return;
                }
                if(optionsScreen.handleKey(inputState)) {
                    if(playPackButton.isSelected()) {
                        onKeyRelease(0);
                        playPackButton.deselect();
                        lastAction = 0;
                        // startMenu is never built, so this path cannot complete.
                        setScreen(startMenu);
                        return;
                    }
                    // Browsing is left to the level pack, and the options screen stays on show.
                    if(browsePackButton.isSelected()) {
                        onKeyRelease(0);
                        browsePackButton.deselect();
                        levelPack.browse();
                        return;
                    }
                    // lastAction 1 tells the startMenu branch to reload the level pack after
                    // moving on to settings.
                    if(reloadPackButton.isSelected()) {
                        onKeyRelease(0);
                        reloadPackButton.deselect();
                        lastAction = 1;
                        setScreen(startMenu);
                        return;
                    }
                }
                return;
            }
            if(currentScreen == rankingScreen) {
                // Going back from the ranking screen assigns the tournament menu directly, selects
                // item 0 and then item 7, and drops the ranking items.
                if(translateKey(inputState) == -11) {
                    onKeyRelease(0);
                    currentScreen = tournamentMenu;
                    tournamentMenu.setSelected(0);
                    tournamentMenu.setSelected(7);
                    rankingView.setItems(null);
                    return;
                }
                rankingScreen.handleKey(inputState);
                return;
            }
            if(currentScreen == accountScreen) {
                // Keys other than -11 and -7 go to the form. Modes 1 and 2 share the submit block
                // further down, while mode 0 registers here.
                if(Display2.keyAction(inputState) != -11 && Display2.keyAction(inputState) != -7) {
                    accountScreen.handleKey(inputState);
                    if(accountMode != 1 && accountMode != 2) {
                        if(accountMode == 0) {
                            // Registering needs a non-empty name and password and a confirm field
                            // with the same text (compareTo returns 0 only for equal strings).
                            if((Display2.keyAction(inputState) == -6 || Display2.keyAction(inputState) == -5) && nameInput.getText().length() > 0
                                    && passwordInput.getText().length() > 0 && passwordInput.getText().compareTo(confirmInput.getText()) == 0) {
                                onKeyRelease(0);
                                int result;
                                // Result 1 raises code 61 and stays on the form so the user can
                                // correct it; 2, 0 and any other result raise codes 55, 62 and 9
                                // and return to the tournament menu.
                                if((result = tourManager.register(nameInput.getText(), passwordInput.getText())) == 1) {
                                    GameScreen2.pushCode(61);
                                    return;
                                }
                                if(result == 2) {
                                    GameScreen2.pushCode(55);
                                } else if(result == 0) {
                                    GameScreen2.pushCode(62);
                                } else {
                                    GameScreen2.pushCode(9);
                                }
                                // The buttons are relabeled only for a positive userId, so a
                                // userId of exactly 0 keeps the old labels.
                                if(TourManager.userId > 0) {
                                    accountButton.setTextId(218);
                                    loginButton.setTextId(219);
                                }
                                currentScreen = tournamentMenu;
                            }
                            // The left soft key is offered only while the form could be submitted;
                            // the same rule as the submit check above is tested again on each
                            // frame.
                            if(nameInput.getText().length() > 0 && passwordInput.getText().length() > 0
                                    && passwordInput.getText().compareTo(confirmInput.getText()) == 0) {
                                HudOverlay.getInstance().setLeftItem(HudOverlay.leftSoftKey, -6);
                            } else {
                                HudOverlay.getInstance().setLeftItem(null, -6);
                            }
                            HudOverlay.getInstance().setRightItem(HudOverlay.rightSoftKey, -7);
                        }
                        return;
                    }
                    if((Display2.keyAction(inputState) == -6 || Display2.keyAction(inputState) == -5) && nameInput.getText().length() > 0
                            && passwordInput.getText().length() > 0) {
                        onKeyRelease(0);
                        if(accountMode == 1) {
                            int result;
                            // Login results 1, 2 and 3 raise codes 57, 58 and 55. Result 0 submits
                            // progress, rebuilds the score table and raises 59, and any other
                            // result raises 9.
                            if((result = tourManager.logIn(nameInput.getText(), passwordInput.getText())) == 1) {
                                GameScreen2.pushCode(57);
                            } else if(result == 2) {
                                GameScreen2.pushCode(58);
                            } else if(result == 3) {
                                GameScreen2.pushCode(55);
                            } else if(result == 0) {
                                tourManager.submitProgress();
                                ranking = new ScoreTable(Display2.screenWidth - 15, tourManager);
                                rankingView.setItems(null);
                                System.gc();
                                GameScreen2.pushCode(59);
                            } else {
                                GameScreen2.pushCode(9);
                            }
                            if(TourManager.userId > 0) {
                                accountButton.setTextId(218);
                                loginButton.setTextId(219);
                            }
                        } else if(accountMode == 2) {
                            int result;
                            // Change-password result 2 raises code 58, 0 raises 60, and any other
                            // result raises 9.
                            if((result = tourManager.changePassword(nameInput.getText(), passwordInput.getText())) == 2) {
                                GameScreen2.pushCode(58);
                            } else if(result == 0) {
                                GameScreen2.pushCode(60);
                            } else {
                                GameScreen2.pushCode(9);
                            }
                        }
                        // Both modes return to the tournament menu by direct assignment after any
                        // attempt, whether it succeeded or failed.
                        currentScreen = tournamentMenu;
                    }
                    if(nameInput.getText().length() > 0 && passwordInput.getText().length() > 0) {
                        HudOverlay.getInstance().setLeftItem(HudOverlay.leftSoftKey, -6);
                    } else {
                        HudOverlay.getInstance().setLeftItem(null, -6);
                    }
                    HudOverlay.getInstance().setRightItem(HudOverlay.rightSoftKey, -7);
                    return;
                }
                // -11 or -7 discards the form and returns to the tournament menu.
                onKeyRelease(0);
                setScreen(tournamentMenu);
                return;
            }
            // The confirm screen is the last one handled; any other screen ends the frame's input
            // handling here.
            if(currentScreen != confirmScreen)
                return;
            if(translateKey(inputState) == -11) {
                onKeyRelease(0);
                currentScreen = tournamentMenu;
                rankingView.setItems(null);
                return;
            }
            if(confirmScreen.handleKey(inputState)) {
                if(confirmButton.isSelected()) {
                    onKeyRelease(0);
                    confirmButton.deselect();
                    setScreen(tournamentMenu);
                    // After a successful logout, a positive userId means another user is still
                    // signed in, so progress is resubmitted and code 56 is raised. Otherwise code
                    // 54 is raised and the buttons get the no-user labels back. A failed logout
                    // raises code 9.
                    if(tourManager.logOut() == 0) {
                        if(TourManager.userId > 0) {
                            tourManager.submitProgress();
                            ranking = new ScoreTable(Display2.screenWidth - 15, tourManager);
                            rankingView.setItems(null);
                            System.gc();
                            GameScreen2.pushCode(56);
                            return;
                        }
                        GameScreen2.pushCode(54);
                        accountButton.setTextId(216);
                        loginButton.setTextId(217);
                        return;
                    }
                    GameScreen2.pushCode(9);
                    return;
                }
                if(cancelButton.isSelected()) {
                    onKeyRelease(0);
                    cancelButton.deselect();
                    setScreen(tournamentMenu);
                }
            }
            return;

        }  catch(Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * The trophy info screen is built the first time it is needed. Each open installs a fresh text
     * block 80 pixels narrower than the screen, which the -11 branch in update releases again.
     */
    private void showTrophyInfo() {
        if(trophyInfoScreen == null) {
            trophyInfoScreen = new ScorePanel(null, 0, 0, width, height, 9, true);
            trophyInfoScreen.addItem(new TextLabel(null, 0, 0, 52, Display2.font), (byte) 0);
            trophyInfoScreen.addItem(new SpacerItem(3), (byte) 0);
            trophyInfoView = new TotalsPanel(trophyInfoScreen, 0, 0, Display2.screenWidth, Display2.screenHeight);
            trophyInfoScreen.setScale(1.0F);
            trophyInfoScreen.addItem(trophyInfoView, (byte) 0);
            trophyInfoScreen.looping = true;
        }
        trophyInfoView.setItems(new LocalizedTextBlock(Display2.screenWidth - 80));
        setScreen(trophyInfoScreen);
    }

    /**
     * The profile screen is built on first use, and the player id is reloaded on every open so
     * that the field shows the stored value.
     */
    private void showProfile() {
        if(profileScreen == null) {
            buildProfileScreen();
        }
        loadPlayerId();
        setScreen(profileScreen);
    }

    /**
     * -7 deletes a character; -6 or -11 saves a non-empty name and leaves, to the main menu if
     * opened via requestExit, otherwise to settings.
     */
    protected final void handleProfileInput() {
        if(Display2.keyAction(inputState) != -6 && Display2.keyAction(inputState) != -11) {
            if(Display2.keyAction(inputState) == -7) {
                onKeyRelease(0);
                playerIdInput.deleteChar();
                return;
            }
            profileScreen.handleKey(inputState);
            return;
        }
        onKeyRelease(0);
        // An empty name is not saved, but the key still leaves the screen.
        if(playerIdInput.getText().length() > 0) {
            savePlayerId();
        }
        // A profile opened through requestExit goes back to the main menu and then submits the
        // score; the flag is cleared first, so a later visit returns to settings.
        if(exitRequested) {
            exitRequested = false;
            setScreen(mainMenu);
            owner.submitScore();
            return;
        }
        setScreen(settingsMenu);
    }

    /**
     * Creates every fixed menu; button fields must be set here before update and the
     * settings handler use them.
     */
    protected final void buildMenus() {
        // The main menu lists its entries with flag 1 under a title with text id 0. The play,
        // trophies and quit entries are icon widgets with images, and the map, two-phone and tours
        // entries are plain Widget3 items.
        mainMenu = new ScorePanel(null, 0, 0, width, height, 11, true);
        mainMenu.setAnchor((byte) 1);
        mainMenu.addItem(new TextLabel(null, 0, 0, 0, Display2.font), (byte) 0);
        mainMenu.addItem(new SpacerItem(3), (byte) 1);
        playButton = new IconWidget(null, 0, 0, 68, Display2.font, "/images/play.png", false);
        mainMenu.addItem(playButton, (byte) 1);
        trophiesButton = new IconWidget(null, 0, 0, 106, Display2.font, "/images/trophies.png", true);
        mainMenu.addItem(trophiesButton, (byte) 1);
        settingsItem = new IconWidget(null, 0, 0, 2, Display2.font, "/images/settings.png", false);
        mainMenu.addItem(settingsItem, (byte) 1);
        mapButton = new Widget3(null, 0, 0, 70, Display2.font);
        mainMenu.addItem(mapButton, (byte) 1);
        // the entry to the two-phone race menu (twoPhoneMenu, whose title 106 the trophies share)
        btButton = new Widget3(null, 0, 0, 249, Display2.font);
        mainMenu.addItem(btButton, (byte) 1);
        toursItem = new Widget3(null, 0, 0, 167, Display2.font);
        mainMenu.addItem(toursItem, (byte) 1);
        quitItem = new IconWidget(null, 0, 0, 3, Display2.font, "/images/exit.png", true);
        mainMenu.addItem(quitItem, (byte) 1);
        // The trophy and settings menus are built here as well, so their fields are ready before
        // the first frame reaches update.
        buildTrophyScreen();
        buildSettingsMenu();

        infoScreen = new ScorePanel(null, 0, 0, width, height, 9, true);
        infoScreen.addItem(new TextLabel(null, 0, 0, 52, Display2.font), (byte) 0);
        infoScreen.addItem(new SpacerItem(3), (byte) 0);
        infoView = new ScrollList(infoScreen, 0, 0, Display2.screenWidth, Display2.screenHeight);
        infoScreen.setScale(1.0F);
        infoScreen.addItem(infoView, (byte) 0);
        infoScreen.looping = true;

        twoPhoneMenu = new ScorePanel(null, 0, 0, width, height, 9, true);
        twoPhoneMenu.addItem(new TextLabel(null, 0, 0, 106, Display2.font), (byte) 2);
        twoPhoneMenu.addItem(new SpacerItem(30), (byte) 0);
        hostButton = new Widget3(twoPhoneMenu, 0, 0, 107, Display2.font);
        twoPhoneMenu.addItem(hostButton, (byte) 0);
        joinButton = new Widget3(twoPhoneMenu, 0, 0, 108, Display2.font);
        twoPhoneMenu.addItem(joinButton, (byte) 0);
        closeButton = new Widget3(twoPhoneMenu, 0, 0, 76, Display2.font);
        twoPhoneMenu.addItem(closeButton, (byte) 0);

        gameOptionsScreen = new MenuContainer(null, 0, 0, width, height, 9, true);
        gameOptionsScreen.setScale(0.56666666F);
        gameOptionsScreen.addItem(new TextLabel(null, 0, 0, 113, Display2.font), (byte) 0);
        gameOptionsScreen.addItem(new SpacerItem(3), (byte) 0);
        // levelList is cyclic and holds the built-in levels first, then the extra ones, with
        // unlockedCount marking where the two parts meet.
        levelList = new TextItem(gameOptionsScreen, 100, 60, 119);
        levelList.setCyclic(true);
        gameOptionsScreen.addItem(levelList, (byte) 1);
        // levelIds holds the ids of up to 100 extra levels. In this class it is read only through
        // getExtraLevelIndex offsets, and levelCount is reset to 0 here.
        levelIds = new int[100];
        levelCount = 0;
        moveList = new TextItem(gameOptionsScreen, 10, 60, 120);
        moveList.setCyclic(true);
        gameOptionsScreen.addItem(moveList, (byte) 1);
        difficultySelector = new OptionSelector(gameOptionsScreen, 10, 121);
        difficultySelector.setCyclic(true);
        gameOptionsScreen.addItem(difficultySelector, (byte) 1);
        // The bonus choices 0..3 are passed to GameView.mode by list position, so position and
        // label match.
        bonusList = new TextItem(gameOptionsScreen, 10, 60, 133);
        bonusList.add("0");
        bonusList.add("1");
        bonusList.add("2");
        bonusList.add("3");
        bonusList.setCyclic(true);
        gameOptionsScreen.addItem(bonusList, (byte) 1);
        // The four control options are passed to GameView.opponentCount by position, 0..3, and
        // start at 0.
        controlSelector = new OptionSelector(gameOptionsScreen, 10, 138);
        controlSelector.addOption(134);
        controlSelector.addOption(135);
        controlSelector.addOption(136);
        controlSelector.addOption(137);
        controlSelector.setCyclic(true);
        controlSelector.setSelectedIndex(0);
        gameOptionsScreen.addItem(controlSelector, (byte) 1);

        levelStats = new LevelStats();
        levelInfoScreen = new MenuContainer(null, 0, 0, width, height, 9, true);
        levelInfoScreen.addItem(new TextLabel(null, 0, 0, 125, Display2.font), (byte) 0);
        levelInfoScreen.addItem(new SpacerItem(3), (byte) 0);
        // levelSelector's row picks the levelScores entry that the rating bars and every launch
        // use.
        levelSelector = new TextItem(levelInfoScreen, 10, 60, -125);
        levelSelector.setCyclic(true);
        levelInfoScreen.addItem(levelSelector, (byte) 1);
        starRating1 = new RatingBar(levelInfoScreen, 127);
        levelInfoScreen.addItem(starRating1, (byte) 1);
        starRating2 = new RatingBar(levelInfoScreen, 128);
        levelInfoScreen.addItem(starRating2, (byte) 1);
        starRating3 = new RatingBar(levelInfoScreen, 129);
        levelInfoScreen.addItem(starRating3, (byte) 1);
        starRating4 = new RatingBar(levelInfoScreen, 130);
        levelInfoScreen.addItem(starRating4, (byte) 1);

        // Only the title and spacer are added here; startPasswordEntry adds the word field on
        // first use.
        passwordScreen = new MenuContainer(null, 0, 0, width, height, 9, true);
        passwordScreen.addItem(new TextLabel(null, 0, 0, 145, Display2.font), (byte) 0);
        passwordScreen.addItem(new SpacerItem(3), (byte) 0);

        tournamentMenu = new MenuContainer(null, 0, 0, width, height, 9, true);
        tournamentMenu.addItem(new TextLabel(null, 0, 0, 157, Display2.font), (byte) 2);
        tournamentMenu.addItem(new SpacerItem(3), (byte) 0);
        // The sign-in, account, login, tour, back, rank and online buttons are handled by the
        // tourStep 3 block in update.
        signInButton = new SelectableItem(tournamentMenu, 0, 0, 158, Display2.font);
        tournamentMenu.addItem(signInButton, (byte) 0);
        accountButton = new SelectableItem(tournamentMenu, 0, 0, 216, Display2.font);
        tournamentMenu.addItem(accountButton, (byte) 0);
        loginButton = new SelectableItem(tournamentMenu, 0, 0, 217, Display2.font);
        tournamentMenu.addItem(loginButton, (byte) 0);
        tourButton = new SelectableItem(tournamentMenu, 0, 0, 167, Display2.font);
        tournamentMenu.addItem(tourButton, (byte) 0);
        backToMenuButton = new SelectableItem(tournamentMenu, 0, 0, 159, Display2.font);
        tournamentMenu.addItem(backToMenuButton, (byte) 0);
        rankButton = new SelectableItem(tournamentMenu, 0, 0, 166, Display2.font);
        tournamentMenu.addItem(rankButton, (byte) 0);
        onlineButton = new SelectableItem(tournamentMenu, 0, 0, 52, Display2.font);
        tournamentMenu.addItem(onlineButton, (byte) 0);
        rankingScreen = new MenuContainer(null, 0, 0, width, height, 3, true);
        rankingScreen.addItem(new TextLabel(null, 0, 0, 166, Display2.font), (byte) 0);
        rankingScreen.addItem(new SpacerItem(3), (byte) 0);
        // The ranking view is 20 pixels shorter than the screen; the ranking, online and confirm
        // flows all fill it or clear it.
        rankingView = new TotalsPanel(rankingScreen, 0, 0, Display2.screenWidth, Display2.screenHeight - 20);
        rankingScreen.looping = true;
        rankingScreen.addItem(rankingView, (byte) 0);
        rankingScreen.setScale(1.0F);

        optionsScreen = new MenuContainer(null, 0, 0, width, height, 9, true);
        optionsScreen.addItem(new TextLabel(null, 0, 0, 54, Display2.font), (byte) 2);
        optionsScreen.addItem(new SpacerItem(3), (byte) 0);
        browsePackButton = new SelectableItem(optionsScreen, 0, 0, 186, Display2.font);
        reloadPackButton = new SelectableItem(optionsScreen, 0, 0, 187, Display2.font);
        optionsScreen.addItem(browsePackButton, (byte) 0);
        optionsScreen.addItem(reloadPackButton, (byte) 0);
        playPackButton = new SelectableItem(optionsScreen, 0, 0, 99, Display2.font);
        optionsScreen.addItem(playPackButton, (byte) 0);
        optionsScreen.addItem(new SpacerItem(3), (byte) 0);
        difficultyOption = new OptionList(optionsScreen, 0, 0, 199);
        difficultyOption.addItem(134);
        difficultyOption.addItem(135);
        difficultyOption.addItem(136);
        optionsScreen.addItem(difficultyOption, (byte) 0);
        // The stored difficulty is shown as (stored + 1) % 3, so a stored 2 selects index 0.
        // Leaving the options screen maps it back.
        difficultyOption.setSelectedIndex((GameState.getDifficulty() + 1) % 3);
        // The result panel is created here but is shown only through showResultPanel, which
        // assigns it directly.
        resultPanel = new ResultPanel(null);
    }

    /**
     * Rebuilds the difficulty and stage choices for the selected level. Built-in levels get all
     * five difficulties (text ids 76..80) and 8 stages; extra levels get only the difficulties and
     * stage count that the pack reports. The difficulty selection always resets to position 0.
     */
    private void refreshLevelOptions() {
        difficultySelector.clear();
        for(int i = 0; i < 5; i++) {
            // The || stops before the pack is asked when the level is built-in, so a negative
            // extra index never reaches levelIds. For an extra level with difficulties 0 and 2,
            // the options are 76 and 78.
            if(levelList.getSelectedIndex() < unlockedCount || levelPack.hasDifficulty(levelIds[getExtraLevelIndex()], i)) {
                difficultySelector.addOption(i + 76);
            }
        }
        difficultySelector.setSelectedIndex(0);
        int stageCount;
        // The stage list is rebuilt only when the count changes, so the chosen stage survives a
        // switch between two levels with the same number of stages.
        if((stageCount = levelList.getSelectedIndex() < unlockedCount ? 8 : levelPack.getStageCount(levelIds[getExtraLevelIndex()])) != moveList.getCount()) {
            moveList.clear();
            for(int i = 1; i <= stageCount; i++) {
                moveList.add("" + i);
            }
            moveList.setSelectedIndex(0);
        }
    }

    // Index innerhalb der zusaetzlichen Level
    private int getExtraLevelIndex() {
        // The result is negative for built-in levels: with unlockedCount 8, row 3 gives -5.
        // Callers use it as an index only after checking that the row is at or past unlockedCount.
        return levelList.getSelectedIndex() - unlockedCount;
    }

    /**
     * Frees the level statistics and asks for a collection; the rating bars read levelStats again
     * when level info is next shown.
     */
    public final void releaseLevelStats() {
        levelStats.release();
        System.gc();
    }

    /**
     * One trophy item per entry in GameState.achievementUnlocked, keeping item order equal to trophy index.
     */
    private void buildTrophyScreen() {
        trophyScreen = new MainMenu(null, 0, 0, width, height, 10, true);
        trophyScreen.addItem(new TextLabel(null, 0, 0, 106, Display2.font), (byte) 2);
        trophyScreen.addItem(new SpacerItem(30), (byte) 0);
        // An empty achievement array leaves only the title and spacer on the screen.
        for(int i = 0; i < GameState.achievementUnlocked.length; i++) {
            LevelButton item = new LevelButton(trophyScreen, i);
            trophyScreen.addItem(item, (byte) 0);
        }
    }

    protected final void buildSettingsMenu() {
        // Replaces the settings menu and its item fields on each call, and handleSettingsInput
        // tests those fields. The menu shows sound, controls, profile and back entries.
        settingsMenu = new ScorePanel(null, 0, 0, width, height, 10, true);
        settingsMenu.addItem(new TextLabel(null, 0, 0, 2, Display2.font), (byte) 0);
        settingsMenu.addItem(new SpacerItem(30), (byte) 0);
        graphicsItem = new Widget3(null, 0, 0, 4, Display2.font);
        soundItem = new Widget3(null, 0, 0, 51, Display2.font);
        settingsMenu.addItem(soundItem, (byte) 0);
        controlsItem = new Widget3(null, 0, 0, 24, Display2.font);
        settingsMenu.addItem(controlsItem, (byte) 0);
        profileButton = new Widget3(null, 0, 0, 70, Display2.font);
        settingsMenu.addItem(profileButton, (byte) 1);
        settingsBackItem = new Widget3(null, 0, 0, 76, Display2.font);
        settingsMenu.addItem(settingsBackItem, (byte) 1);
        new SelectableItem(null, 0, 0, 100, Display2.font);
        new SelectableItem(null, 0, 0, 54, Display2.font);
        new SelectableItem(null, 0, 0, 227, Display2.font);
        new SelectableItem(null, 0, 0, 154, Display2.font);
    }

    protected final void handleSettingsInput() {
        if(translateKey(inputState) == -11) {
            onKeyRelease(0);
            setScreen(mainMenu);
            return;
        }
        if(settingsMenu.handleKey(inputState)) {
            if(settingsBackItem.isSelected()) {
                onKeyRelease(0);
                settingsBackItem.deselect();
                setScreen(mainMenu);
                return;
            }
            // The sound and controls screens are rebuilt on each open, so their build methods sync
            // them with the current settings before they are shown.
            if(soundItem.isSelected()) {
                onKeyRelease(0);
                soundItem.deselect();
                buildSoundMenu();
                setScreen(soundScreen);
                return;
            }
            if(controlsItem.isSelected()) {
                onKeyRelease(0);
                controlsItem.deselect();
                buildControlsMenu();
                // updateSlotValues runs once inside buildControlsMenu and again here after the
                // build.
                updateSlotValues();
                setScreen(controlsScreen);
                return;
            }
            if(profileButton.isSelected()) {
                onKeyRelease(0);
                profileButton.deselect();
                showProfile();
            }
        }
    }

    /**
     * Loads the track preview for the chosen level and difficulty. Variants 0 and 1 use tc.png,
     * while 2, 3 and 4 use tsn.png, td.png and tf.png; any other value keeps tc.png. An
     * IOException goes up to the caller, which prints it.
     */
    private void loadTrackPreview() throws IOException {
        // The collection before loading frees memory for the new tiled image.
        System.gc();
        String image = "/images/tc.png";
        int variant;
        if((variant = difficultySelector.getOption(difficultySelector.getSelectedIndex()).getTextId() - 76) != 0 && variant != 1) {
            if(variant == 2) {
                image = "/images/tsn.png";
            } else if(variant == 3) {
                image = "/images/td.png";
            } else if(variant == 4) {
                image = "/images/tf.png";
            }
        } else {
            image = "/images/tc.png";
        }
        // The path is /levels/ followed by the level name, taken the same way as at launch: the
        // label for a built-in row, the pack name for an extra one.
        new QuadSprite(GameView.loadTiledImage("/levels/"
            + (levelList.getSelectedIndex() < unlockedCount ? levelList.getLabel(levelList.getSelectedIndex()) : levelPack.getLevelName(levelIds[getExtraLevelIndex()])), image, true));
    }

    /**
     * Builds a new code-entry screen on each call and makes it current by direct assignment, then
     * resets it; the code branch in update handles it from there.
     */
    public final void showStartScreen() {
        codeScreen = new MenuContainer(null, 0, 0, width, height, 9, true);
        codeScreen.addItem(new TextLabel(null, 0, 0, 228, Display2.font), (byte) 2);
        codeScreen.addItem(new SpacerItem(3), (byte) 0);
        codeScreen.addItem(new TextLabel(null, 5, 0, 229, Display2.font, false), (byte) 0);
        codeInput = new TouchInput(codeScreen, 0, 0, 300, 30, 229);
        codeScreen.addItem(codeInput, (byte) 0);
        currentScreen = codeScreen;
        codeScreen.reset();
    }

    /**
     * Clears awaitingResult before the main menu is shown and clears resultShown last, so menu
     * painting resumes only once the menu is current.
     */
    public final void returnToMenu() {
        awaitingResult = false;
        setScreen(mainMenu);
        resultShown = false;
    }

    /**
     * The word field and its word source are created together on the first call, so the null test
     * on wordTree covers both. If there are no words, control goes to onShowMenu and passwordStep
     * stays unchanged; otherwise the field holds the first list of words and the step becomes 1.
     */
    private void startPasswordEntry() {
        if(wordTree == null) {
            passwordField = new TextItem(passwordScreen, 100, 60, 146);
            passwordField.setCyclic(true);
            passwordScreen.addItem(passwordField, (byte) 1);
            wordTree = new ScoreClient();
        }
        String[] words;
        if((words = wordTree.getRootWords()) == null) {
            owner.onShowMenu();
            return;
        }
        passwordField.clear();
        passwordField.setTitle(146);
        for(int i = 0; i < words.length; i++) {
            passwordField.add(words[i]);
        }
        passwordField.setSelectedIndex(0);
        passwordStep = 1;
    }

    public final boolean isMenuScreen() {
        return true;
    }

    /**
     * Turns drags in fixed screen regions into key codes -202 and -203 for the result panel and
     * profile screens, handles tab drags on trophy info, and sends other screens to the base
     * class.
     */
    public final void onPointerDragged(int x, int y) {
        if(currentScreen == resultPanel) {
            // && binds tighter than ||. Without promoReady, the top-right 100x100 corner sends
            // -203 (x > 540 and y < 100 on a screen 640 wide). With promoReady and the countdown
            // finished, the bottom-left 150x100 area sends -202.
            if(!GameState.promoReady && x > Display2.screenWidth - 100 && y < 100 || GameState.promoReady && GameState.skipCountdown <= 0.0F && x < 150 && y > Display2.screenHeight - 100) {
                DR.buzz();
                if(GameState.promoReady) {
                    super.onKey(-202);
                    return;
                }
                super.onKey(-203);
                return;
            }
            // With promoReady, the 200-pixel-high band in the middle of the screen (excluding 100
            // pixels at each side) or the bottom-right corner opens the promo link and then sends
            // -202.
            if(GameState.promoReady && (x > 100 && x < Display2.screenWidth - 100 && y > Display2.screenHeight / 2 - 100 && y < Display2.screenHeight / 2 + 100
                    || x > Display2.screenWidth - 150 && y > Display2.screenHeight - 100)) {
                GameState.openPromoUrl();
                super.onKey(-202);
            }
            return;
        }
        if(currentScreen == profileScreen) {
            // The profile screen has two drag targets, a box from 5 to 69 across and 5 to 65 down
            // at the top left, and a box 94 wide at the top right.
            if(x >= 5 && y >= 5 && x <= 69 && y <= 65) {
                DR.buzz();
                super.onKey(-202);
                return;
            }
            if(x >= Display2.screenWidth - 5 - 94 && y >= 5 && x <= Display2.screenWidth - 5 && y <= 65) {
                DR.buzz();
                super.onKey(-203);
                return;
            }
        }
        // Any drag on info returns to settings, even though its -11 key route goes to the main
        // menu.
        if(currentScreen == infoScreen) {
            setScreen(settingsMenu);
            return;
        }
        if(currentScreen == trophyInfoScreen) {
            // Reiter oben links bzw. oben rechts
            if(x < 320 && y < 70) {
                ScoreClient.statusMessage = GameState.overallRanking;
                ((TotalsPanel) trophyInfoView).setShowOverall(true);
                return;
            }
            // x exactly 320 matches neither tab and falls through to leaving for the trophy
            // screen, as does any drag below y 70.
            if(x > 320 && y < 70) {
                ScoreClient.statusMessage = GameState.dailyRanking;
                ((TotalsPanel) trophyInfoView).setShowOverall(false);
                return;
            }
            setScreen(trophyScreen);
            return;
        }
        super.onPointerDragged(x, y);
    }

    /**
     * dialogActive stops the model and hills from being drawn and reduces paint to the bar until a
     * tournament branch clears it.
     */
    public final void pause() {
        dialogActive = true;
    }

    /**
     * Shows the result panel after a score upload. It is set directly, as it has no items to
     * select.
     */
    public final void showResultPanel() {
        currentScreen = resultPanel;
    }

    /**
     * Rebuilds the controls screen on each open: steering choices, a done entry, five key layouts
     * and five key-binding slots numbered 0..4. It ends by loading the slot values and syncing the
     * control settings.
     */
    protected final void buildControlsMenu() {
        controlsScreen = new ScorePanel(null, 0, 0, width, height, 10, true);
        controlsScreen.addItem(new TextLabel(null, 0, 0, 24, Display2.font), (byte) 2);
        controlsScreen.addItem(new SpacerItem(10), (byte) 0);
        steeringSelector = new OptionList(controlsScreen, 0, 0, 44);
        steeringSelector.addItem(237);
        steeringSelector.addItem(238);
        controlsScreen.addItem(steeringSelector, (byte) 0);
        controlsDoneItem = new Widget3(null, 0, 0, 77, Display2.font);
        controlsScreen.addItem(controlsDoneItem, (byte) 1);
        keyLayoutSelector = new OptionSelector(controlsScreen, 5, 25);
        keyLayoutSelector.addOption(212);
        keyLayoutSelector.addOption(26);
        keyLayoutSelector.addOption(27);
        keyLayoutSelector.addOption(28);
        keyLayoutSelector.addOption(29);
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
        updateSlotValues();
        syncControlSettings();
    }

    /**
     * Rebuilds the sound screen with toggles as wide as the owner's canvas and a three-step volume
     * selector, then syncs them with the stored settings.
     */
    protected final void buildSoundMenu() {
        soundScreen = new ScorePanel(null, 0, 0, width, height, 9, true);
        soundScreen.addItem(new TextLabel(null, 0, 0, 51, Display2.font), (byte) 2);
        soundScreen.addItem(new SpacerItem(30), (byte) 0);
        soundToggle = new ToggleItem(soundScreen, 0, 0, owner.getWidth(), 50);
        soundScreen.addItem(soundToggle, (byte) 0);
        volumeSelector = new OptionSelector(soundScreen, 3, 123);
        volumeSelector.addOption(197);
        volumeSelector.addOption(47);
        volumeSelector.addOption(46);
        soundScreen.addItem(volumeSelector, (byte) 0);
        vibrationToggle = new ToggleItem(soundScreen, 0, 0, owner.getWidth(), 239);
        soundScreen.addItem(vibrationToggle, (byte) 0);
        soundDoneItem = new Widget3(null, 0, 0, 77, Display2.font);
        soundScreen.addItem(soundDoneItem, (byte) 1);
        syncSoundSettings();
    }

    public final void openTrophyInfo() {
        showTrophyInfo();
    }

    /**
     * Sets the flag so leaving the profile returns to the main menu and notifies the owner.
     */
    public final void requestExit() {
        // The flag must be set before showProfile so that handleProfileInput takes the main-menu
        // route when the profile is left.
        exitRequested = true;
        showProfile();
    }

    private float glowPhase = 0.0F;

    private int frameCounter = 0;

    public static Transform sharedTransform = new Transform();

    private boolean paused = false;

    private int speedLevel = 1;

    private float panelWidth = 15F;

    /**
     * Horizontal offset of the main menu stats panel: -247 when parked, 0 at rest.
     */
    private float panelX = 0.0F;

    private SelectableItem playButton = null;
    private SelectableItem btButton = null;
    private SelectableItem mapButton = null;

    private SelectableItem settingsBackItem = null;

    private SelectableItem resumeButton = null;

    private SelectableItem trophiesButton = null;

    private SelectableItem quitButton = null;

    private MenuContainer startMenu = null;

    private SelectableItem optionsMenuButton = null;

    private SelectableItem backButton = null;

    private MenuContainer infoScreen = null;

    private ScrollList infoView = null;

    private MenuContainer trophyInfoScreen = null;

    private ScrollList trophyInfoView = null;

    private MenuContainer twoPhoneMenu = null;

    private SelectableItem hostButton = null;

    private SelectableItem joinButton = null;

    private MenuContainer optionsScreen = null;

    private SelectableItem playPackButton = null;

    private SelectableItem browsePackButton = null;

    private SelectableItem reloadPackButton = null;

    private MenuContainer unusedScreen = null;

    private SelectableItem highScoreButton = null;

    private SelectableItem shareButton = null;

    private SelectableItem profileButton = null;

    private MenuContainer gameOptionsScreen = null;

    private TextItem levelList = null;

    private TextItem moveList = null;

    private OptionSelector difficultySelector = null;

    private TextItem bonusList = null;

    private OptionSelector controlSelector = null;

    private ResultPanel resultPanel = null;

    private MenuContainer tournamentScreen = null;

    private MenuContainer tournamentMenu = null;

    private SelectableItem signInButton = null;

    private SelectableItem accountButton = null;

    private SelectableItem loginButton = null;

    private SelectableItem tourButton = null;

    private SelectableItem rankButton = null;

    private SelectableItem onlineButton = null;

    private SelectableItem backToMenuButton = null;

    private OptionList difficultyOption = null;

    private MenuContainer levelInfoScreen = null;

    private TextItem levelSelector = null;

    private RatingBar starRating1 = null;

    private RatingBar starRating2 = null;

    private RatingBar starRating3 = null;

    private RatingBar starRating4 = null;

    /**
     * Set by select on level info and cleared when a launch fires or the menu returns.
     */
    private boolean awaitingResult = false;

    private float spinAngle = 60F;

    /**
     * While true, paint skips the menu and its bar; returnToMenu clears it.
     */
    private boolean resultShown = false;

    private int unusedFlag = 0;

    private boolean unusedFlag2 = false;

    public static LevelStats levelStats = null;

    /**
     * Selects the launch and back routes used by the game options and level info screens (0, 1 or
     * 2); it starts at 0.
     */
    private int levelMode = 0;

    private int levelIds[] = null;

    private int levelCount = 0;

    private LevelPack levelPack = new LevelPack();

    private MenuContainer reserveScreen = null;

    private TouchInput reserveInput = null;

    private MenuContainer codeScreen = null;

    private TouchInput codeInput = null;

    private MenuContainer spareScreen = null;

    private MenuContainer emptyScreen = null;

    private SelectableItem extraButton = null;

    private SelectableItem reserveButton = null;

    private SelectableItem spareButton = null;

    private MenuContainer passwordScreen = null;

    private TextItem passwordField = null;

    /**
     * 0 before any words are loaded, 1 while the first word is being chosen, 2 while the second is
     * being chosen.
     */
    private int passwordStep = 0;

    private int unusedCount = 0;

    private ScoreClient wordTree = null;

    private boolean dataLoaded = false;

    private boolean exitRequested = false;

    private TourManager tourManager = null;

    /**
     * -1 before the tours are first opened; 0 while a dialog is up, 1 on the tour list, 2 on the
     * track preview, 3 on the tournament menu.
     */
    private int tourStep = -1;

    private MenuContainer accountScreen = null;

    private TouchInput nameInput = null;

    private TouchInput passwordInput = null;

    private TouchInput confirmInput = null;

    private MenuContainer confirmScreen = null;

    private SelectableItem confirmButton = null;

    private SelectableItem cancelButton = null;

    private MenuContainer rankingScreen = null;

    private TotalsPanel rankingView = null;

    private ScoreTable ranking = null;

    private int lastAction = 0;

    /**
     * One entry per level-info row, passed as GameView.playerIndex and used to look up ratings.
     */
    private int levelScores[] = {
        0, 0, 0, 0, 0, 0, 0, 0
    };

    private String lastPassword = "";

    private float backgroundDelay = 50F;

    private float frameDelta = 0.0F;

    /**
     * Set while a dialog covers the menus; renderModel, paintBackground and paint test it.
     */
    private boolean dialogActive = false;

    /**
     * -1 before any form is opened; 0 registration, 1 login, 2 change password.
     */
    private int accountMode = -1;

    /**
     * Number of built-in entries at the start of levelList; rows from this index on are extra
     * levels.
     */
    private int unlockedCount = 0;

    private float elapsedTime = 0.0F;

    /**
     * Set when an ended tour's dialog defers the list; the dismiss key builds the list and clears
     * the flag.
     */
    private boolean listAfterDialog = false;

    private UpdateButton updateButton = null;

    /**
     * True only after buildTourList has finished, which lets showTourList reuse tournamentScreen.
     */
    private boolean tourListReady = false;

    private static TrackMesh vintageModel = null;

    private ParticleField snowEffect = null;

    private float swayPhase = 0.0F;

    private float bobPhase = 0.0F;

    /**
     * Signs of the sway and bob motion, each +1 or -1, flipped when their phase leaves its range.
     */
    private int swayDir = 1;

    private int bobDir = 1;

    /**
     * Kept in 0..1 by update and used in the model's tilt.
     */
    private float modelScale = 1.0F;

    /**
     * Kept in 0..0.1 by update and used in the model's x position.
     */
    private float glowAmount = 0.1F;

    private MainMenu trophyScreen = null;

    private static Image infoImage = null;
}
