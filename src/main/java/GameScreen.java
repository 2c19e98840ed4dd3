import java.util.Vector;

/**
 * GameScreen -- Screen flow controller: menus, info pages, the five game
 * modes and the high score screens, all driven by integer state codes.
 *
 * Rendering is delegated to the active Level scene graph and input is read
 * from MainCanvas.
 *
 * The five game modes are handled inline:
 *   Mode 1: catch falling targets with a bouncing ball
 *   Mode 2: type the number shown on a falling target
 *   Mode 3: hit the 3x3 cell that lights up with the number keys
 *   Mode 4: shoot cars crossing the road
 *   Mode 5: 3x3 toggle puzzle
 */
public final class GameScreen {

    // =========================================================================
    // Reference to the Main Canvas
    // =========================================================================
    // Central hub providing: sound, data pack I/O, input polling, text rendering.

    private MainCanvas canvas;                            // Reference to the central MainCanvas

    // =========================================================================
    // Active Scene Management
    // =========================================================================

    private Level currentScene;                           // Currently active Level scene graph

    // =========================================================================
    // FSM Internal State Variables
    // =========================================================================

    private int state;                                         // Current state code
    private int stateTimer;                                    // Frame counter used by the current state
    private int[] lastRows;                                 // Last chosen menu row per state
    private int phase;                                         // Sub-phase of the current state

    // =========================================================================
    // Menu Selectable Sprite Buttons
    // =========================================================================

    private Sprite buttonFirst;                                  // First menu item sprite
    private Sprite buttonSecond;                                 // Second menu item sprite
    private Sprite buttonThird;                                  // Third menu item sprite
    private Sprite buttonFourth;                                 // Fourth menu item sprite
    private Sprite buttonFifth;                                  // Fifth menu item sprite
    private Sprite buttonSixth;                                  // Sixth menu item sprite
    private Sprite cursor;                                   // Cursor that glides to the chosen item
    private Sprite currentChoice;                                 // Currently highlighted item
    private Sprite labelSprite;                                   // Title/label text sprite
    private Sprite pageIndicator;                                 // Page scroll arrows sprite

    // =========================================================================
    // Selection & Menu State
    // =========================================================================

    private int selectedMode;                                 // Chosen game mode (1-5)
    private String[] pageLabels;                                   // Text lines for info pages
    private int pageOffset;                                    // Scroll offset for info pages
    private int returnState;                                   // State to switch to when the current one ends
    private int selectionCount;                                // Number of selectable items / text rows
    private int playType;                                 // Play type: 0 timed, 1 survival

    // =========================================================================
    // Lives System (3 heart sprites)
    // =========================================================================

    private Sprite livesSprite1;                                 // First life heart
    private Sprite livesSprite2;                                 // Second life heart
    private Sprite livesSprite3;                                 // Third life heart

    // =========================================================================
    // Score State
    // =========================================================================

    private Sprite timeBar;                                   // Time bar sprite
    private int timeBarWidth;                                     // Full width of the time bar
    private int lives;                                         // Remaining lives count

    // =========================================================================
    // Game Objects
    // =========================================================================

    private Sprite player;                                  // Player-controlled sprite
    private Sprite ball;                                     // Bouncing ball (mode 1)
    private Sprite ballShadow;                                     // Shadow following the ball (mode 1)
    private Sprite bulletTemplate;                                 // Template for target shadows / markers
    private Sprite missileTemplate;                                     // Template for targets
    private Sprite playfield;                              // Playfield sprite
    private Sprite obstacleA;                                 // Obstacle A / debris template
    private Sprite obstacleB;                                 // Obstacle B / debris template
    private Sprite obstacleC;                               // Obstacle C
    private Sprite barrier;                               // Bottom boundary
    private Sprite scoreDisplay;                                   // Score number display
    private int score;                                     // Actual game score
    private Sprite popupTemplate;                                 // Score popup template
    private Sprite hitTemplate;                               // Hit effect template
    private Sprite sparkTemplate;                                // Second hit effect template
    private Sprite levelDisplay;                                 // Typed number display / right-side car template
    private Sprite timerDisplay;                                 // Number / counter display

    // =========================================================================
    // Movement & Spawn Parameters
    // =========================================================================

    private int ballStartX;                                   // Ball's starting X
    private int ballStartY;                                   // Ball's starting Y
    private int leftBound;                                   // Spawn area left boundary
    private int rightBound;                                   // Spawn area right boundary
    private int topBound;                                   // Spawn area top boundary
    private int bottomBound;                                   // Spawn area bottom boundary
    private int spawnGap;                                     // Minimum gap between spawned targets
    private int spawnRange;                                  // Maximum random gap between spawned targets
    private int offsetX;                                     // Target-to-shadow offset X
    private int offsetY;                                     // Target-to-shadow offset Y
    private int playerStartX;                                   // Player starting X

    // =========================================================================
    // Combo & Scoring System
    // =========================================================================

    private int typedNumber;                                   // Typed number buffer
    private int comboLevel;                                  // Current combo level (0=no combo)
    private int numberLimit = 9;                                   // Upper bound for numbers shown on targets

    // =========================================================================
    // Target System
    // =========================================================================

    private Vector activeSprites;                                   // Active targets
    private boolean dropStrayTargets;                                   // Set after a miss: drop targets that left the playfield
    private int spawnCountdown;                             // Spawn countdown

    // =========================================================================
    // Spawn Timing
    // =========================================================================

    private int lastTemplateY;                               // Last seen template Y, used to advance the countdown
    private int spawnInterval;                                   // Spawn interval (shrinks over time)

    private Sprite[] cellSprites;                                   // 3x3 grid cells

    // =========================================================================
    // Grid Modes
    // =========================================================================

    private int litCell;                                     // Currently lit cell, -1 if none

    private Sprite flashSprite;                           // Miss flash template / sprite
    private int gridLevel;                               // Puzzle level

    private int levelClears;                             // Puzzles solved at the current level
    private int movesLeft;                                    // Moves left in the puzzle

    private int subState;

    // =========================================================================
    // Puzzle Message Sprites
    // =========================================================================

    private Sprite messageBackdrop;                           // Message background
    private Sprite solvedPartA;                            // "solved" message part
    private Sprite levelUpPartB;                            // "level up" message part
    private Sprite failedPartB;                            // "failed" message part
    private int messageFrames;                              // Frames left for the message

    private Sprite solvedPartB;                            // "solved" message part
    private Sprite failedPartA;                            // "failed" message part
    private Sprite levelUpPartA;                            // "level up" message part

    // =========================================================================
    // Combo & Get-Ready State
    // =========================================================================

    private int comboTimer;                           // Frames left in the combo window

    private int maxCombo;                                  // Best combo of the round
    private int readyTimer;                                 // Frames left for the get-ready intro
    private Sprite readyBanner;                       // First sprite of the get-ready scene

    // =========================================================================
    // Round Scoring
    // =========================================================================

    private int hits;                           // Number of hits in the round

    // =========================================================================
    // Scene Management (inter-state)
    // =========================================================================

    private Level pendingScene;                                 // Game scene kept while the pause menu is shown
    private boolean scoreSaved;                                   // Score already saved
    private Level readyScene;                              // Get-ready intro scene
    private Level gameOverScene;                              // Game over scene
    private boolean requestStarted;                                      // Score submission started
    private boolean uploadChosen;                                    // Submission type: upload (true) or check (false)


    /**
     * Constructor.
     * Stores the canvas reference.
     */
    public GameScreen(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * init() -- Set initial remembered menu rows, then start at state 38.
     */
    public final void init() {
        this.lastRows = new int[40];

        // The main and pause menus start on their second item; the others on the first.
        this.lastRows[12] = 2;
        this.lastRows[15] = 2;

        setState(38);
    }

    /**
     * update() -- Main dispatch. Each state calls its handler.
     */
    public final void update() {
        if (state == 2) { runLevelBody(1); return; }
        if (state == 3) { runLevelBody(2); return; }
        if (state == 4) { runLevelBody(3); return; }
        if (state == 5) { runLevelBody(4); return; }
        if (state == 6) { runLevelBody(5); return; }
        if (state == 1)   { currentScene.advanceAll(); runMenu(); return; }
        if (state == 12)  { currentScene.advanceAll(); runMenu(); return; }
        if (state == 0) { currentScene.advanceAll(); tickCountdown(); return; }
        if (state == 38)   { currentScene.advanceAll(); tickCountdown(); return; }
        if (state == 39) { currentScene.advanceAll(); tickCountdown(); return; }
        if (state == 7) { currentScene.advanceAll(); runPage(); return; }
        if (state == 8) { currentScene.advanceAll(); runPage(); return; }
        if (state == 9) { currentScene.advanceAll(); runPage(); return; }
        if (state == 10)      { currentScene.advanceAll(); runPage(); return; }
        if (state == 11) { currentScene.advanceAll(); runPage(); return; }
        if (state == 13)     { currentScene.advanceAll(); runMenu(); return; }
        if (state == 14)  { currentScene.advanceAll(); runMenu(); return; }
        if (state == 15)  { currentScene.advanceAll(); runMenu(); return; }
        if (state == 16)       { currentScene.advanceAll(); runPage(); return; }
        if (state == 17)   { currentScene.advanceAll(); runPage(); return; }
        if (state == 18)      { currentScene.advanceAll(); runPage(); return; }
        if (state == 19)     { currentScene.advanceAll(); runPage(); return; }
        if (state == 20)     { currentScene.advanceAll(); runPage(); return; }
        if (state == 21)     { currentScene.advanceAll(); runMenu(); return; }
        if (state == 22)  { currentScene.advanceAll(); runPage(); return; }
        if (state == 23)  { currentScene.advanceAll(); runPage(); return; }
        if (state == 24)  { currentScene.advanceAll(); runMenu(); return; }
        if (state == 25)  { currentScene.advanceAll(); runMenu(); return; }
        if (state == 26)  { currentScene.advanceAll(); runMenu(); return; }
        if (state == 27)         { currentScene.advanceAll(); runPage(); return; }
        if (state == 29)    { currentScene.advanceAll(); runMenu(); return; }
        if (state == 30)    { runNameEntry(); return; }
        if (state == 31)   { currentScene.advanceAll(); runMenu(); return; }
        if (state == 32) { currentScene.advanceAll(); runMenu(); return; }
        if (state == 33)   { currentScene.advanceAll(); runMenu(); return; }
        if (state == 34)      { currentScene.advanceAll(); runMenu(); return; }
        if (state == 35)     { currentScene.advanceAll(); runUpload(); return; }
        if (state == 36) { currentScene.advanceAll(); runPage(); return; }
        if (state == 37)      { currentScene.advanceAll(); runPage(); return; }
        if (state == 40) { currentScene.advanceAll(); runPage(); return; }
        if (state == 41)      { currentScene.advanceAll(); runPage(); return; }

    }

    /**
     * paint() -- Render based on current phase.
     * Forwards rendering to the active Level scene and its overlays, or
     * draws the end-of-game text screens.
     */
    public final void paint(GraphicsHelper g) {
        if (phase == 1 && currentScene != null) {
            currentScene.renderAll(g);
            return;
        } else if (phase == 5) {
            // Get-ready intro shown over the game scene.
            currentScene.renderAll(g);
            paintReadyScene(g);
            return;
        } else if (phase == 6) {
            // Game over scene shown over the game scene.
            currentScene.renderAll(g);
            paintGameOverScene(g);
            return;
        } else if (phase == 7) {
            paintOutOfLives(g);
            return;
        } else if (phase == 8) {
            paintTimeUp(g);
            return;
        }

        canvas.drawCenteredMessage(g);
    }

    /**
     * setState() -- Transition to a new state.
     * Loads the corresponding scene and resets the phase.
     */
    private final void setState(int newState) {
        // Held keys are cleared so a press does not carry into the new state.
        canvas.clearKeys(0);

        switch (newState) {
            case 0:  loadScene(0);  phase = 0; break;
            case 1:  phase = 0; loadScene(1); break;
            case 2:  phase = 0; break;
            case 3:  phase = 0; break;
            case 4:  phase = 0; break;
            case 5:  phase = 0; break;
            case 6:  phase = 0; break;
            case 7:  loadScene(8);  phase = 0; break;
            case 8:   loadScene(9); phase = 0; break;
            case 9:     loadScene(10);phase = 0; break;
            case 10:    loadScene(11);phase = 0; break;
            case 11: loadScene(12);phase = 0; break;
            case 12:   phase = 0; loadScene(2); break;
            case 13:  phase = 0; loadScene(13); break;
            case 14:phase = 0; loadScene(14); break;
            case 15:   phase = 0;
                // Pause menu: the previous scene is kept, not released.
                MainCanvas.loadPack(0);
                currentScene = Level.load(canvas, 15);
                MainCanvas.closeResources();
                break;
            case 16:     loadScene(8); phase = 0; break;
            case 17:  loadScene(9); phase = 0; break;
            case 18:     loadScene(10); phase = 0; break;
            case 19:    loadScene(11); phase = 0; break;
            case 20:loadScene(12); phase = 0; break;
            case 21:loadScene(16); phase = 0; break;
            case 22:loadScene(17); phase = 0; break;
            case 23: loadScene(17); phase = 0; break;
            case 24: loadScene(18); phase = 0; break;
            case 25:    loadScene(14); phase = 0; break;
            case 26:       loadScene(1);  phase = 0; break;
            case 27: loadScene(17);  phase = 0; break;
            case 29:   loadScene(19);  phase = 0; break;
            case 30:  currentScene = null; phase = 0; break;
            case 31: loadScene(14); phase = 0; break;
            case 32:    loadScene(1);  phase = 0; break;
            case 33:   loadScene(14); phase = 0; break;
            case 34:   loadScene(1);  phase = 0; break;
            case 35:    loadScene(20);phase = 0; break;
            case 36:loadScene(17);  phase = 0; break;
            case 37:  loadScene(17);   phase = 0; break;
            case 38:   loadScene(22);  phase = 0; break;
            case 39:loadScene(21); phase = 0; break;
            case 40: loadScene(17);  phase = 0; break;
            case 41: loadScene(17);  phase = 0; break;
            default: break;
        }
        this.state = newState;
    }

    /**
     * loadScene() -- Release the current scene and load a new one.
     */
    private final void loadScene(int i) {
        if (currentScene != null) {
            currentScene.clear();
            currentScene = null;
        }
        MainCanvas.loadPack(0);
        Level level = Level.load(canvas, i);
        MainCanvas.closeResources();
        currentScene = level;
    }


    /**
     * tickCountdown() -- Auto-advancing screens.
     * phase 0: start countdown (stateTimer=0)
     * phase 1: increment countdown; when >= 50, route based on state:
     *   38 -> 39
     *   39 -> 0
     *   anything else -> 12
     * phase 2: transition to returnState.
     */
    private final void tickCountdown() {
        if (phase == 0) {
            phase = 1;
            stateTimer = 0;
        } else if (phase == 1) {
            stateTimer++;
            // 50 frames, then the screen moves on.
            if (stateTimer >= 50) {
                if (state == 38) { setReturnState(39); }
                else if (state == 39) { setReturnState(0); }
                else { setReturnState(12); }
            }
        } else if (phase == 2) {
            setState(returnState);
        }
    }

    /**
     * handleKeys() -- State-specific keys of the info pages.
     * Returns true if the current state handles its own keys.
     */
    private final boolean handleKeys() {
        switch (state) {
            case 7: case 8: case 9: case 10: case 11: {
                if (canvas.isKeyHeld(2097152)) {
                    canvas.clearKeys(0);
                    setReturnState(14);
                } else if (canvas.isKeyHeld(1048576) || canvas.isKeyHeld(16)) {
                    // Start the game mode described on this page.
                    if (state == 7) setReturnState(2);
                    else if (state == 8) setReturnState(3);
                    else if (state == 9) setReturnState(4);
                    else if (state == 10) setReturnState(5);
                    else if (state == 11) setReturnState(6);
                }
                return true;
            }
            case 16: case 17: case 18: case 19: case 20: {
                if (canvas.isKeyHeld(1048576) || canvas.isKeyHeld(2097152) || canvas.isKeyHeld(16)) {
                    setReturnState(15);
                }
                return true;
            }
            case 40:
                if (canvas.isKeyHeld(1048576) || canvas.isKeyHeld(16)) {
                    setReturnState(1);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * updateArrows() -- Show the page scroll arrows for the current offset.
     */
    private final void updateArrows() {
        // Arrows appear only when the text has more lines than rows: 1 at the top, 2 at the
        // bottom, 0 between.
        if (selectionCount < pageLabels.length) {
            pageIndicator.visible = true;
            if (pageOffset == 0) {
                pageIndicator.setAction(1);
            } else if (pageOffset == pageLabels.length - selectionCount) {
                pageIndicator.setAction(2);
            } else {
                pageIndicator.setAction(0);
            }
        } else {
            pageIndicator.visible = false;
        }
    }

    /**
     * runPage() -- Scrollable text pages (instructions, credits,
     * score tables, messages).
     */
    private final void runPage() {
        if (phase == 0) {
            // Insert background sprite and load UI sprite references.
            Sprite bg;
            (bg = currentScene.getObject(0))
                .insertAfter(new Sprite(bg, canvas.toFixed(16)));
            buttonFirst   = currentScene.getObject(2);
            buttonSecond  = currentScene.getObject(3);
            buttonThird = currentScene.getObject(4);
            buttonFourth  = currentScene.getObject(5);
            buttonFifth   = currentScene.getObject(6);
            buttonSixth   = currentScene.getObject(7);
            labelSprite   = currentScene.getObject(1);
            pageIndicator  = currentScene.getObject(8);
            countRows();

            // Wrap the page text to the screen width.
            pageOffset = 0;
            int font = buttonFirst.fontIndex;
            int w = canvas.pixelWidth() - 8;

            if (state == 22) {
                labelSprite.setText(MainMidlet.getText(33));
                pageLabels = GraphicsHelper.wrapText(canvas.getVersionText(), w, font);
            } else if (state == 23) {
                labelSprite.setText(MainMidlet.getText(31));
                pageLabels = GraphicsHelper.wrapText(MainMidlet.getText(54), w, font);
            } else if (state == 27 || state == 40) {
                labelSprite.setText(MainMidlet.getText(29));
                pageLabels = GraphicsHelper.wrapText(canvas.getScoreTable(selectedMode, playType), w, font);
            } else if (state == 7 || state == 16) {
                pageLabels = GraphicsHelper.wrapText(MainMidlet.getText(47), w, font);
            } else if (state == 8 || state == 17) {
                pageLabels = GraphicsHelper.wrapText(MainMidlet.getText(48), w, font);
            } else if (state == 9 || state == 18) {
                pageLabels = GraphicsHelper.wrapText(MainMidlet.getText(49), w, font);
            } else if (state == 10 || state == 19) {
                pageLabels = GraphicsHelper.wrapText(MainMidlet.getText(50), w, font);
            } else if (state == 11 || state == 20) {
                pageLabels = GraphicsHelper.wrapText(MainMidlet.getText(canvas.is3650 ? 52 : 51), w, font);
            } else if (state == 36) {
                labelSprite.setText(MainMidlet.getText(44));
                pageLabels = GraphicsHelper.wrapText(MainMidlet.getText(45), w, font);
            } else if (state == 37) {
                labelSprite.setText(MainMidlet.getText(41));
                pageLabels = GraphicsHelper.wrapText(canvas.onlineScoreText, w, font);
            } else if (state == 41) {
                labelSprite.setText(MainMidlet.getText(44));
                pageLabels = GraphicsHelper.wrapText(MainMidlet.getText(46), w, font);
            }

            updateArrows();

            // Adjust soft key label visibility based on key mapping.
            if (state == 16 || state == 17 || state == 18 || state == 19 || state == 20) {
                if (canvas.swapKeys) currentScene.lastObject.visible = false;
                else currentScene.lastObject.prev.visible = false;
            }
            if (state == 40) {
                if (canvas.swapKeys) {
                    currentScene.lastObject.visible = true;
                    currentScene.lastObject.prev.visible = false;
                } else {
                    currentScene.lastObject.prev.visible = true;
                    currentScene.lastObject.visible = false;
                }
            }
            phase = 1;
        } else if (phase == 1) {
            // Scroll through the text.
            if (selectionCount < pageLabels.length) {
                if (canvas.isKeyHeld(2)) {
                    canvas.clearKeys(2);
                    // The offset stays in 0 to lines minus rows, so the last page is always full.
                    pageOffset = Math.min(pageOffset + 1, pageLabels.length - selectionCount);
                }
                if (canvas.isKeyHeld(1)) {
                    canvas.clearKeys(1);
                    pageOffset = Math.max(pageOffset - 1, 0);
                }
            }
            updateArrows();

            // Handle back navigation.
            if (!handleKeys()) {
                if (canvas.isKeyHeld(2097152)) {
                    canvas.clearKeys(0);
                    if (state == 27) setReturnState(25);
                    else if (state == 41) setReturnState(31);
                    else if (state == 36) setReturnState(24);
                    else if (state == 37) setReturnState(33);
                    else if (state == 23 || state == 22) setReturnState(12);
                    else setReturnState(14);
                }
            }

            // Show the visible lines.
            if (pageLabels.length > pageOffset)     buttonFirst.setText(pageLabels[pageOffset]);
            if (pageLabels.length > pageOffset + 1) buttonSecond.setText(pageLabels[pageOffset + 1]);
            if (pageLabels.length > pageOffset + 2) buttonThird.setText(pageLabels[pageOffset + 2]);
            if (pageLabels.length > pageOffset + 3) buttonFourth.setText(pageLabels[pageOffset + 3]);
            if (pageLabels.length > pageOffset + 4) buttonFifth.setText(pageLabels[pageOffset + 4]);
            if (pageLabels.length > pageOffset + 5) buttonSixth.setText(pageLabels[pageOffset + 5]);
        } else if (phase == 2) {
            // Exit -- release UI references and switch state.
            buttonFirst = null;
            buttonSecond = null;
            buttonThird = null;
            buttonFourth = null;
            buttonFifth = null;
            buttonSixth = null;
            pageIndicator = null;
            labelSprite = null;
            pageLabels = null;
            setState(returnState);
        }
    }

    /**
     * countRows() -- Count the visible text rows.
     */
    private final void countRows() {
        // The last visible row sets the count, so rows must be visible in order.
        if (buttonFirst.visible)   selectionCount = 1;
        if (buttonSecond.visible)       selectionCount = 2;
        if (buttonThird.visible)  selectionCount = 3;
        if (buttonFourth.visible)  selectionCount = 4;
        if (buttonFifth.visible)   selectionCount = 5;
        if (buttonSixth.visible)   selectionCount = 6;
    }

    /**
     * runMenu() -- All selection menus. The state picks which
     * buttons and labels are used.
     */
    private final void runMenu() {
        if (phase == 0) {
            // Initialize menu -- pick the sprites used in this state.
            Sprite2.selectTrack(-1);
            Sprite bgRef = null;

            if (state == 1 || state == 26 || state == 32 || state == 34) {
                // Five game mode buttons
                buttonFirst   = currentScene.getObject(2);
                buttonSecond  = currentScene.getObject(3);
                buttonThird = currentScene.getObject(4);
                buttonFourth  = currentScene.getObject(5);
                buttonFifth   = currentScene.getObject(6);
                labelSprite   = currentScene.getObject(1);
                cursor  = currentScene.getObject(7);
                bgRef         = currentScene.getObject(0);
            } else if (state == 12) {
                // Main menu: six buttons, the third one shows the sound state
                buttonFirst   = currentScene.getObject(2);
                buttonSecond  = currentScene.getObject(3);
                buttonThird = currentScene.getObject(4);
                buttonFourth  = currentScene.getObject(5);
                buttonFifth   = currentScene.getObject(6);
                buttonSixth   = currentScene.getObject(7);
                labelSprite   = currentScene.getObject(1);
                cursor  = currentScene.getObject(8);
                // The third main menu button shows only while sound is off.
                buttonThird.visible = !MainCanvas.isSoundEnabled();
                bgRef         = currentScene.getObject(0);
            } else if (state == 13) {
                bgRef = currentScene.getObject(0);
            } else if (state == 14 || state == 25 || state == 31 || state == 33) {
                // Two buttons
                buttonFirst   = currentScene.getObject(2);
                buttonSecond  = currentScene.getObject(3);
                labelSprite   = currentScene.getObject(1);
                cursor  = currentScene.getObject(5);
                bgRef         = currentScene.getObject(0);
            } else if (state == 15) {
                buttonFirst = currentScene.getObject(2);
                buttonSecond = currentScene.getObject(3);
                buttonThird   = currentScene.getObject(4);
                labelSprite   = currentScene.getObject(1);
                cursor  = currentScene.getObject(5);
                buttonSecond.visible = !MainCanvas.isSoundEnabled();
                bgRef         = currentScene.getObject(0);
            } else if (state == 21) {
                bgRef = currentScene.getObject(0);
            } else if (state == 24) {
                // Three buttons
                buttonFirst   = currentScene.getObject(2);
                buttonSecond  = currentScene.getObject(3);
                buttonThird = currentScene.getObject(4);
                labelSprite   = currentScene.getObject(1);
                cursor  = currentScene.getObject(5);
                bgRef         = currentScene.getObject(0);
            } else if (state == 29) {
                bgRef = currentScene.getObject(0);
            }

            // Count the buttons and restore the last chosen one.
            countButtons();
            // Rows count from 1; an unset entry of 0 starts on the first button.
            currentChoice = selectRow(Math.max(lastRows[state], 1));

            // Insert background sprite.
            if (bgRef != null) {
                bgRef.insertAfter(new Sprite(bgRef, canvas.toFixed(16)));
            }
            phase = 1;

        } else if (phase == 1) {
            // Update logic per frame.

            if (state == 13) {
                if (canvas.isKeyHeld(1048576) || canvas.isKeyHeld(16)) {
                    canvas.exit();
                }
            } else if (state == 29) {
                if (canvas.isKeyHeld(1048576) || canvas.isKeyHeld(16)) {
                    setReturnState(30);
                }
            } else if (state == 21) {
                // Confirm quitting the game: back returns to the pause menu.
                if (canvas.isKeyHeld(2097152)) {
                    canvas.clearKeys(0);
                    setReturnState(15);
                }
                if (canvas.isKeyHeld(1048576) || canvas.isKeyHeld(16)) {
                    canvas.clearKeys(0);
                    releasePendingScene();
                    setReturnState(12);
                }
            } else {
                // Directional navigation and selection.
                if (canvas.isKeyHeld(1)) {
                    canvas.clearKeys(1);
                    currentChoice = rowAbove(currentChoice);
                } else if (canvas.isKeyHeld(2)) {
                    canvas.clearKeys(2);
                    currentChoice = rowBelow(currentChoice);
                } else if (canvas.isKeyHeld(4)) {
                    canvas.clearKeys(4);
                    currentChoice = shiftLeft(currentChoice);
                } else if (canvas.isKeyHeld(8)) {
                    canvas.clearKeys(8);
                    currentChoice = shiftRight(currentChoice);
                } else if (canvas.isKeyHeld(16)) {
                    canvas.clearKeys(16);
                    onSelected(currentChoice);
                } else if (canvas.isKeyHeld(1048576)) {
                    canvas.clearKeys(1048576);
                    onSelected(currentChoice);
                }

                // Glide the cursor toward the choice and update the label.
                cursor.velX = (currentChoice.posX - cursor.posX) >> 2;
                cursor.velY = (currentChoice.posY - cursor.posY) >> 2;
                labelSprite.setText(labelFor(currentChoice));
            }

            if (state == 12) {
                buttonThird.visible = !MainCanvas.isSoundEnabled();
            } else if (state == 15) {
                buttonSecond.visible = !MainCanvas.isSoundEnabled();
                if (canvas.isKeyHeld(2097152)) {
                    // Back to the paused game.
                    canvas.clearKeys(0);
                    // Phase 4 with the game state resumes the kept game scene without calling
                    // setState.
                    phase = 4;
                    // selectedMode outside 1-5 leaves the pause menu state unchanged, with phase
                    // 4 unhandled by runMenu.
                    switch (selectedMode) {
                        case 1: state = 2; break;
                        case 2: state = 3; break;
                        case 3: state = 4; break;
                        case 4: state = 5; break;
                        case 5: state = 6; break;
                        default: break;
                    }
                }
            } else if (state == 25) {
                if (canvas.isKeyHeld(2097152)) setReturnState(26);
            } else if (state == 26) {
                if (canvas.isKeyHeld(2097152)) {
                    if (canvas.highscoreUploadEnabled) setReturnState(24);
                    else setReturnState(12);
                }
            } else if (state == 32 || state == 34) {
                if (canvas.isKeyHeld(2097152)) setReturnState(24);
            } else if (state == 31) {
                if (canvas.isKeyHeld(2097152)) setReturnState(32);
            } else if (state == 33) {
                if (canvas.isKeyHeld(2097152)) setReturnState(34);
            } else {
                if (canvas.isKeyHeld(2097152)) {
                    if (state == 14) setReturnState(1);
                    else if (state != 29) setReturnState(12);
                }
            }
        } else if (phase == 2) {
            // Exit menu.
            cursor  = null;
            buttonFirst   = null;
            buttonSecond  = null;
            buttonThird = null;
            buttonFourth  = null;
            buttonFifth   = null;
            buttonSixth   = null;

            // Save settings when leaving the main menu or the pause menu.
            if (state == 12 || state == 15) {
                // Leaving the main or pause menu saves, so a sound change persists.
                canvas.saveScores();
            }
            setState(returnState);
        }
    }

    /**
     * setReturnState() -- Set the next state and end the current one.
     */
    private final void setReturnState(int target) {
        this.returnState = target;
        this.phase = 2;
    }

    /**
     * labelFor() -- Map a button sprite to its label string.
     */
    private final String labelFor(Sprite sprite) {
        if (state == 1 || state == 26 || state == 32 || state == 34) {
            if (sprite == buttonFirst)  return MainMidlet.getText(20);
            if (sprite == buttonSecond)      return MainMidlet.getText(21);
            if (sprite == buttonThird) return MainMidlet.getText(22);
            if (sprite == buttonFourth)  return MainMidlet.getText(23);
            if (sprite == buttonFifth)   return MainMidlet.getText(24);
        } else if (state == 12) {
            if (sprite == buttonFirst)  return MainMidlet.getText(29);
            if (sprite == buttonSecond)      return MainMidlet.getText(25);
            if (sprite == buttonThird) return MainMidlet.getText(30);
            if (sprite == buttonFourth)  return MainMidlet.getText(31);
            if (sprite == buttonFifth)   return MainMidlet.getText(33);
            if (sprite == buttonSixth)   return MainMidlet.getText(34);
        } else if (state == 14 || state == 25 || state == 31 || state == 33) {
            if (sprite == buttonFirst)  return MainMidlet.getText(36);
            if (sprite == buttonSecond)      return MainMidlet.getText(37);
        } else if (state == 15) {
            if (sprite == buttonFirst)  return MainMidlet.getText(31);
            if (sprite == buttonSecond)  return MainMidlet.getText(30);
            if (sprite == buttonThird) return MainMidlet.getText(38);
        } else if (state == 24) {
            if (sprite == buttonFirst)  return MainMidlet.getText(40);
            if (sprite == buttonSecond)      return MainMidlet.getText(42);
            if (sprite == buttonThird) return MainMidlet.getText(41);
        }
        return "";
    }

    /**
     * indexOf() -- Return the index (1-6) of a button sprite.
     * Returns 0 if sprite not found.
     */
    private final int indexOf(Sprite sprite) {
        if (sprite == buttonFirst)  return 1;
        if (sprite == buttonSecond)      return 2;
        if (sprite == buttonThird) return 3;
        if (sprite == buttonFourth)  return 4;
        if (sprite == buttonFifth)   return 5;
        if (sprite == buttonSixth)   return 6;
        return 0;
    }

    /**
     * selectRow() -- Get the sprite at a given row number (1-6).
     */
    private final Sprite selectRow(int row) {
        if (row == 1) return buttonFirst;
        if (row == 2) return buttonSecond;
        if (row == 3) return buttonThird;
        if (row == 4) return buttonFourth;
        if (row == 5) return buttonFifth;
        if (row == 6) return buttonSixth;
        return null;
    }

    /**
     * onSelected() -- Handle a menu item selection for the current state.
     */
    private final void onSelected(Sprite sprite) {
        // Remember the chosen row for this state.
        lastRows[state] = indexOf(sprite);

        // Route based on current state.
        if (state == 1) {
            // Game mode chosen
            if (sprite == buttonFirst)  { setReturnState(14); selectedMode = 1; return; }
            if (sprite == buttonSecond)      { setReturnState(14); selectedMode = 2; return; }
            if (sprite == buttonThird) { setReturnState(14); selectedMode = 3; return; }
            if (sprite == buttonFourth)  { setReturnState(14); selectedMode = 4; return; }
            if (sprite == buttonFifth)   { setReturnState(14); selectedMode = 5; return; }
        } else if (state == 12) {
            // Main menu
            if (sprite == buttonFirst) {
                if (canvas.highscoreUploadEnabled) setReturnState(24);
                else setReturnState(26);
            } else if (sprite == buttonSecond) {
                setReturnState(1);
            } else if (sprite == buttonThird) {
                MainCanvas.setSoundEnabled(!MainCanvas.isSoundEnabled());  // Toggle sound
            } else if (sprite == buttonFourth) {
                setReturnState(23);
            } else if (sprite == buttonFifth) {
                setReturnState(22);
            } else if (sprite == buttonSixth) {
                setReturnState(13);
            }
        } else if (state == 14) {
            // Second choice, then the info page of the chosen mode
            if (sprite == buttonFirst) {
                playType = 0;
                switch (selectedMode) {
                    case 1: setReturnState(7);  break;
                    case 2: setReturnState(8); break;
                    case 3: setReturnState(9);     break;
                    case 4: setReturnState(10);  break;
                    case 5: setReturnState(11); break;
                    default: break;
                }
            } else if (sprite == buttonSecond) {
                playType = 1;
                switch (selectedMode) {
                    case 1: setReturnState(7); break;
                    case 2: setReturnState(8); break;
                    case 3: setReturnState(9);    break;
                    case 4: setReturnState(10); break;
                    case 5: setReturnState(11);break;
                    default: break;
                }
            }
        } else if (state == 15) {
            // Pause menu
            if (sprite == buttonFirst) {
                setReturnState(helpStateFor(selectedMode));
            } else if (sprite == buttonSecond) {
                MainCanvas.setSoundEnabled(!MainCanvas.isSoundEnabled());
            } else if (sprite == buttonThird) {
                setReturnState(21);
            }
        } else if (state == 24) {
            if (sprite == buttonFirst) {
                setReturnState(32);
            } else if (sprite == buttonSecond) {
                setReturnState(26);
            } else if (sprite == buttonThird) {
                setReturnState(34);
            }
        } else if (state == 25) {
            if (sprite == buttonFirst) { playType = 0; setReturnState(27); }
            else if (sprite == buttonSecond) { playType = 1; setReturnState(27); }
        } else if (state == 26) {
            if (sprite == buttonFirst)  { setReturnState(25); selectedMode = 1; return; }
            if (sprite == buttonSecond)      { setReturnState(25); selectedMode = 2; return; }
            if (sprite == buttonThird) { setReturnState(25); selectedMode = 3; return; }
            if (sprite == buttonFourth)  { setReturnState(25); selectedMode = 4; return; }
            if (sprite == buttonFifth)   { setReturnState(25); selectedMode = 5; return; }
        } else if (state == 31) {
            // Upload a score, if there is one to upload
            if (sprite == buttonFirst) {
                playType = 0;
                if (canvas.isUploadable(playType, selectedMode)) setReturnState(35);
                else setReturnState(41);
            } else if (sprite == buttonSecond) {
                playType = 1;
                if (canvas.isUploadable(playType, selectedMode)) setReturnState(35);
                else setReturnState(41);
            }
            uploadChosen = true;
        } else if (state == 33) {
            if (sprite == buttonFirst) { playType = 0; setReturnState(35); }
            else if (sprite == buttonSecond) { playType = 1; setReturnState(35); }
            uploadChosen = false;
        } else if (state == 32) {
            if (sprite == buttonFirst)  { setReturnState(31); selectedMode = 1; return; }
            if (sprite == buttonSecond)      { setReturnState(31); selectedMode = 2; return; }
            if (sprite == buttonThird) { setReturnState(31); selectedMode = 3; return; }
            if (sprite == buttonFourth)  { setReturnState(31); selectedMode = 4; return; }
            if (sprite == buttonFifth)   { setReturnState(31); selectedMode = 5; return; }
        } else if (state == 34) {
            if (sprite == buttonFirst)  { setReturnState(33); selectedMode = 1; return; }
            if (sprite == buttonSecond)      { setReturnState(33); selectedMode = 2; return; }
            if (sprite == buttonThird) { setReturnState(33); selectedMode = 3; return; }
            if (sprite == buttonFourth)  { setReturnState(33); selectedMode = 4; return; }
            if (sprite == buttonFifth)   { setReturnState(33); selectedMode = 5; return; }
        }
    }

    /**
     * helpStateFor() -- Info page state of a game mode (1-5),
     * opened from the pause menu; -1 for anything else.
     */
    private final int helpStateFor(int mode) {
        switch (mode) {
            case 1: return 16;
            case 2: return 17;
            case 3: return 18;
            case 4: return 19;
            case 5: return 20;
            default: return -1;
        }
    }

    /**
     * countButtons() -- Count how many buttons are present.
     */
    private final void countButtons() {
        // Counts up to the last non-null button; buttons are set in order so this equals the
        // count.
        if (buttonFirst  != null) selectionCount = 1;
        if (buttonSecond       != null)    selectionCount = 2;
        if (buttonThird  != null) selectionCount = 3;
        if (buttonFourth   != null)    selectionCount = 4;
        if (buttonFifth    != null)    selectionCount = 5;
        if (buttonSixth    != null)    selectionCount = 6;
    }

    /**
     * rowAbove() -- Move up one row in the button layout.
     * For 5 buttons: 4->1, 5->3. For 6 buttons: 4->1, 5->2, 6->3.
     */
    private final Sprite rowAbove(Sprite sprite) {
        if (selectionCount == 2 || selectionCount == 3) {
            return sprite;
        } else if (selectionCount == 5) {
            if (sprite == buttonFourth) return buttonFirst;
            if (sprite == buttonFifth)  return buttonThird;
        } else if (selectionCount == 6) {
            if (sprite == buttonFourth) return buttonFirst;
            if (sprite == buttonFifth)  return buttonSecond;
            if (sprite == buttonSixth)  return buttonThird;
        }
        return sprite;
    }

    /**
     * rowBelow() -- Move down one row in the button layout.
     */
    private final Sprite rowBelow(Sprite sprite) {
        if (selectionCount == 2 || selectionCount == 3) {
            return sprite;
        } else if (selectionCount == 5) {
            // Five buttons sit as three over two; the third button drops to the fifth.
            if (sprite == buttonFirst)  return buttonFourth;
            if (sprite == buttonSecond)      return buttonFifth;
            if (sprite == buttonThird) return buttonFifth;
        } else if (selectionCount == 6) {
            if (sprite == buttonFirst)  return buttonFourth;
            if (sprite == buttonSecond)      return buttonFifth;
            if (sprite == buttonThird) return buttonSixth;
        }
        return sprite;
    }

    /**
     * shiftLeft() -- Move one button to the left.
     */
    private final Sprite shiftLeft(Sprite sprite) {
        if (selectionCount == 2) {
            // Two buttons stop at the ends instead of wrapping.
            if (sprite == buttonFirst) return buttonFirst;
            if (sprite == buttonSecond)     return buttonFirst;
        } else if (selectionCount == 3) {
            if (sprite == buttonSecond)        return buttonFirst;
            if (sprite == buttonThird)   return buttonSecond;
        } else if (selectionCount == 5) {
            if (sprite == buttonSecond)        return buttonFirst;
            if (sprite == buttonThird)   return buttonSecond;
            if (sprite == buttonFifth)     return buttonFourth;
        } else if (selectionCount == 6) {
            if (sprite == buttonSecond)        return buttonFirst;
            if (sprite == buttonThird)   return buttonSecond;
            if (sprite == buttonFifth)     return buttonFourth;
            if (sprite == buttonSixth)     return buttonFifth;
        }
        return sprite;
    }

    /**
     * shiftRight() -- Move one button to the right.
     */
    private final Sprite shiftRight(Sprite sprite) {
        if (selectionCount == 2) {
            if (sprite == buttonFirst) return buttonSecond;
            if (sprite == buttonSecond)     return buttonSecond;
        } else if (selectionCount == 3) {
            if (sprite == buttonFirst)  return buttonSecond;
            if (sprite == buttonSecond)      return buttonThird;
        } else if (selectionCount == 5) {
            if (sprite == buttonFirst)  return buttonSecond;
            if (sprite == buttonSecond)      return buttonThird;
            if (sprite == buttonFourth)  return buttonFifth;
        } else if (selectionCount == 6) {
            if (sprite == buttonFirst)  return buttonSecond;
            if (sprite == buttonSecond)      return buttonThird;
            if (sprite == buttonFourth)  return buttonFifth;
            if (sprite == buttonFifth)   return buttonSixth;
        }
        return sprite;
    }

    // =========================================================================
    // LEVEL INIT METHODS
    //
    // Each mode has its own init that picks up its scene objects.
    // =========================================================================

    // ---------------------------------------------------------------------
    // initBallMode() -- Initialize mode 1.
    // ---------------------------------------------------------------------

    private final void initBallMode() {
        player = currentScene.getObject(11);
        playerStartX = player.posX;
        scoreDisplay = currentScene.getObject(17);
        popupTemplate = currentScene.getObject(18);
        hitTemplate = currentScene.getObject(9);
        sparkTemplate = currentScene.getObject(10);
        failedPartB = currentScene.getObject(12);
        bulletTemplate = currentScene.getObject(8);
        missileTemplate = currentScene.getObject(7);
        activeSprites = new Vector();
        playfield = currentScene.getObject(5);
        computeBounds();
        livesSprite1 = currentScene.getObject(14);
        livesSprite2 = currentScene.getObject(15);
        livesSprite3 = currentScene.getObject(16);
        resetLives();
        timeBar = currentScene.getObject(13);
        timeBarWidth = timeBar.width;
        ballShadow = currentScene.getObject(4);
        ball = currentScene.getObject(3);
        ballStartX = ball.posX;
        ballStartY = ball.posY;
        obstacleA = currentScene.getObject(1);
        obstacleB = currentScene.getObject(2);
        obstacleC = currentScene.getObject(0);
        barrier = currentScene.getObject(6);

        // Fill the playfield with targets.
        fillPlayfield();

        // Reset the ball.
        resetRound();
    }

    // ---------------------------------------------------------------------
    // runBallMode() -- Mode 1 main loop.
    // ---------------------------------------------------------------------

    private final void runBallMode() {
        // Move the player.
        if (canvas.isKeyHeld(4)) {
            player.posX = Math.max(player.posX - 2400, barrier.getHitX());
        } else if (canvas.isKeyHeld(8)) {
            player.posX = Math.min(player.posX + 2400, barrier.getHitX() + barrier.hitWidth);
        } else {
            player.velX = 0;
        }

        // Spawn new targets.
        spawnWhenDue();

        // Target collisions.
        int targetCount = activeSprites.size();
        for (int i = 0; i < targetCount; i++) {
            Sprite sprite = (Sprite) activeSprites.elementAt(i);
            Sprite marker = sprite.next;

            // A falling target knocks down the targets it touches.
            if (marker.currentAction == 2) {
                // Walks backwards so knocking targets over does not disturb the outer index.
                for (int m = activeSprites.size() - 1; m >= 0; m--) {
                    Sprite other = (Sprite) activeSprites.elementAt(m);
                    Sprite otherMarker = other.next;
                    if (other.currentAction == 2) continue;
                    if (other == sprite) continue;
                    if (other.overlaps(sprite)) {
                        other.setAction(2);
                        otherMarker.setAction(2);
                        other.advance();
                        otherMarker.advance();
                        sprite.setAction(0);
                        marker.setAction(0);
                    }
                }
            }

            // Ball hits a target.
            if (ball.overlaps(sprite)) {
                ball.resolveCollision(sprite);
                marker.setAction(1);
                sprite.setAction(1);
                // Points double per combo step: combo 0 gives 200, combo 3 gives 1600.
                int pts = 200 << comboLevel;
                spawnExplosion(marker, pts);
                // Score is capped at 99999999, the most the display shows.
                score = Math.min(99999999, score + pts);
                scoreDisplay.setNumber(score);
                bumpCombo();
                addHits(1);
                // Removing shifts later targets down one slot, so the index and count step back to
                // visit the next one.
                activeSprites.removeElementAt(i);
                i--; targetCount--;
                continue;
            }

            // Target lands on the player.
            if (sprite.overlaps(player)) {
                marker.setAction(2);
                sprite.setAction(2);
                player.setAction(1);
                continue;
            }

            // Target reaches the bottom.
            if (sprite.overlaps(barrier)) {
                marker.setAction(3);
                loseLife();
                getReady();
                activeSprites.removeElementAt(i);
                i--; targetCount--;
            }
        }

        // Ball bounces off the obstacles.
        ball.resolveCollision(obstacleA);
        ball.resolveCollision(obstacleB);
        ball.resolveCollision(obstacleC);

        // Ball falling onto the player bounces back up; the angle
        // depends on where it hits the player.
        if (ball.overlaps(player) && ball.velY > 0) {
            // Catching the ball on the player ends the current combo.
            comboLevel = 0;
            // Maps the hit offset from the player's centre to an angle: the edge offset of half
            // the width becomes 112640 >> 11, so the ball leaves steeper the further off centre it
            // lands.
            int angle = MainCanvas.mulFixed(canvas.divFixed(112640, player.hitWidth),
                    ball.posX - (player.getHitX() + (player.hitWidth >> 1))) >> 10;
            ball.velX = MainCanvas.mulFixed(canvas.sin(angle), 2500);
            // The vertical speed is forced negative so the ball always leaves upward, whatever the
            // cosine's sign.
            ball.velY = -Math.abs(MainCanvas.mulFixed(canvas.cos(angle), 2500));
            player.setAction(1);
            Sprite bonus;
            (bonus = new Sprite(sparkTemplate)).visible = true;
            bonus.posX = ballShadow.posX;
            bonus.posY = ballShadow.posY;
            bonus.setAction(2);
            bonus.velX = ballShadow.velX >> 1;
            bonus.velY = ballShadow.velY >> 1;
            ballShadow.insertAfter(bonus);
        } else if (ball.overlaps(barrier)) {
            loseLife();
            getReady();
            resetRound();
        }

        // Depth-ordering for the ball shadow.
        ballShadow.posX = ball.posX;
        ballShadow.posY = ball.posY;
        ballShadow.updateSize();
        Sprite scan = playfield;
        ballShadow.unlink();
        // Re-inserts the shadow after the last blocker whose Y is not below the ball, so it is
        // drawn behind sprites lower on screen; the barrier ends the scan so the loop always
        // inserts.
        while (ballShadow.next == null) {
            if (nextBlocker(scan).posY <= ball.posY && scan != barrier) {
                scan = nextBlocker(scan);
                continue;
            }
            scan.insertAfter(ballShadow);
        }
    }

    /**
     * nextBlocker() -- Next sprite in the list with slot 8, or the barrier.
     */
    private final Sprite nextBlocker(Sprite sprite) {
        Sprite nxt;
        // Assumes a sprite with slot 8 or the barrier follows in the list; otherwise the walk runs
        // off the end.
        for (nxt = sprite.next; nxt.slot != 8 && nxt != barrier; nxt = nxt.next) {}
        return nxt;
    }

    /**
     * spawnTarget() -- Create a target at the given position.
     */
    private final void spawnTarget(int x, int y) {
        Sprite target;
        // Create the target sprite.
        (target = new Sprite(missileTemplate)).posX = x;
        target.posY = y;
        target.visible = true;

        // Create its shadow sprite (offset from the target).
        Sprite shadow;
        (shadow = new Sprite(bulletTemplate)).posX = x - offsetX;
        shadow.posY = y - offsetY;
        shadow.visible = true;

        // Randomly choose a frame.
        int frame = Math.abs(canvas.randomInt(shadow.getFrameCount()));
        target.setFrame(frame);
        shadow.setFrame(frame);

        // Add to managed lists.
        activeSprites.addElement(target);
        playfield.insertAfter(target);
        target.insertAfter(shadow);

        // Mode 2 only: attach a random number to type.
        if (state == 3) {
            Sprite number;
            (number = new Sprite(timerDisplay)).setFrame(frame);
            number.visible = true;
            number.posX = x;
            number.posY = y;
            // The number shown lies from 0 up to the current bound; the bound grows by 800 per
            // spawn up to 9999, so numbers get longer as play goes on.
            number.setNumber(Math.abs(canvas.randomInt(numberLimit)));
            numberLimit = Math.min(9999, numberLimit + 800);
            shadow.insertAfter(number);
        }
    }

    /**
     * loseLife() -- Remove a heart.
     */
    private final void loseLife() {
        resetCombo();
        lives--;
        if (lives == 2) {
            livesSprite3.setAction(2);
        } else if (lives == 1) {
            livesSprite2.setAction(2);
        } else if (lives == 0) {
            livesSprite1.setAction(2);
        }
    }

    /**
     * resetRound() -- Reset ball, player and combo level.
     */
    private final void resetRound() {
        // Return the ball to its start position and velocity.
        ball.posX = ballStartX;
        ball.posY = ballStartY;
        ball.velX = 0;
        ball.velY = 2500;
        player.posX = playerStartX;
        // Reset combo.
        comboLevel = 0;
    }

    // ---------------------------------------------------------------------
    // initNumberMode() -- Initialize mode 2.
    // ---------------------------------------------------------------------

    private final void initNumberMode() {
        typedNumber = 0;
        livesSprite1 = currentScene.getObject(13);
        livesSprite2 = currentScene.getObject(14);
        livesSprite3 = currentScene.getObject(15);
        scoreDisplay = currentScene.getObject(16);
        popupTemplate = currentScene.getObject(17);
        resetLives();
        resetCombo();
        hitTemplate = currentScene.getObject(4);
        sparkTemplate = currentScene.getObject(5);
        timeBar = currentScene.getObject(12);
        timeBarWidth = timeBar.width;
        bulletTemplate = currentScene.getObject(3);
        missileTemplate = currentScene.getObject(2);
        activeSprites = new Vector();
        playfield = currentScene.getObject(0);
        computeBounds();
        barrier = currentScene.getObject(1);
        levelDisplay = currentScene.getObject(11);
        timerDisplay = currentScene.getObject(18);
        player = currentScene.getObject(10);
        flashSprite = currentScene.getObject(6);
        numberLimit = 9;
        fillPlayfield();
    }

    // ---------------------------------------------------------------------
    // runNumberMode() -- Mode 2 update loop.
    // ---------------------------------------------------------------------

    private final void runNumberMode() {
        tickCombo();
        spawnWhenDue();

        // After a miss, drop the targets that left the playfield.
        if (dropStrayTargets) {
            dropStrayTargets = false;
            int count = activeSprites.size();
            for (int i = 0; i < count; i++) {
                Sprite sprite;
                if (!(sprite = (Sprite) activeSprites.elementAt(i)).overlaps(playfield)) {
                    // Each mode 2 target is followed by its shadow and its number sprite; all
                    // three are unlinked together.
                    sprite.next.next.unlink();
                    sprite.next.unlink();
                    sprite.unlink();
                    activeSprites.removeElementAt(i);
                    i--;
                    count--;
                }
            }
        }

        // A target whose number was typed is shot; one that lands costs a life.
        int count = activeSprites.size();
        for (int i = 0; i < count; i++) {
            Sprite sprite;
            Sprite shadow;
            // A typed value matching the number attached after the shadow shoots that target;
            // typedNumber starts at 0, so a target showing 0 is hit without typing.
            if ((shadow = (sprite = (Sprite) activeSprites.elementAt(i)).next).next.number == typedNumber) {
                shadow.next.unlink();
                shadow.setAction(1);
                sprite.setAction(1);
                // Here points grow linearly with combo: combo 2 gives 600.
                int pts = 200 * (comboLevel + 1);
                bumpCombo();
                addHits(1);
                spawnExplosion(shadow, pts);
                Sprite beam = new Sprite(player.getHitX(), player.getHitY(), sprite.posX, sprite.posY, 8);
                player.insertAfter(beam);
                Sprite hit;
                (hit = new Sprite(hitTemplate)).visible = true;
                hit.posX = player.getHitX();
                hit.posY = player.getHitY() + (hitTemplate.height >> 1);
                hit.setAction(0);
                player.insertAfter(hit);
                Sprite spark;
                (spark = new Sprite(sparkTemplate)).visible = true;
                spark.posX = player.getHitX() + canvas.toFixed(15);
                spark.posY = player.getHitY() + canvas.toFixed(8);
                spark.setAction(0);
                player.insertAfter(spark);
                // Clears the typed number so it cannot match a second target.
                typeDigit(-1);
                score = Math.min(99999999, score + pts);
                scoreDisplay.setNumber(score);
                activeSprites.removeElementAt(i);
                i--;
                count--;
            } else if (sprite.overlaps(barrier)) {
                flashSprite.setAction(1);
                loseLife();
                getReady();
                shadow.next.unlink();
                shadow.setAction(1);
                sprite.setAction(1);
                activeSprites.removeElementAt(i);
                i--;
                count--;
                // Asks the next frame to also drop any targets already outside the playfield.
                dropStrayTargets = true;
            }
        }

        // Number keys 0-9.
        if (canvas.isKeyHeld(256)) {
            canvas.clearKeys(256);
            typeDigit(0);
            return;
        }
        if (canvas.isKeyHeld(512)) {
            canvas.clearKeys(512);
            typeDigit(1);
            return;
        }
        if (canvas.isKeyHeld(1024)) {
            canvas.clearKeys(1024);
            typeDigit(2);
            return;
        }
        if (canvas.isKeyHeld(2048)) {
            canvas.clearKeys(2048);
            typeDigit(3);
            return;
        }
        if (canvas.isKeyHeld(4096)) {
            canvas.clearKeys(4096);
            typeDigit(4);
            return;
        }
        if (canvas.isKeyHeld(8192)) {
            canvas.clearKeys(8192);
            typeDigit(5);
            return;
        }
        if (canvas.isKeyHeld(16384)) {
            canvas.clearKeys(16384);
            typeDigit(6);
            return;
        }
        if (canvas.isKeyHeld(32768)) {
            canvas.clearKeys(32768);
            typeDigit(7);
            return;
        }
        if (canvas.isKeyHeld(65536)) {
            canvas.clearKeys(65536);
            typeDigit(8);
            return;
        }
        if (canvas.isKeyHeld(131072)) {
            canvas.clearKeys(131072);
            typeDigit(9);
        }
    }

    /**
     * typeDigit() -- Append a digit to the typed number; a negative
     * digit clears it. The number restarts when it passes 9999.
     */
    private final void typeDigit(int digit) {
        if (digit < 0) {
            this.typedNumber = 0;
            levelDisplay.setNumber(-1);
            return;
        }
        this.typedNumber = this.typedNumber * 10 + digit;
        // Keeps at most four digits: typing 5 after 1234 would give 12345, so the buffer restarts
        // at 5.
        if (this.typedNumber > 9999) {
            this.typedNumber = digit;
        }
        levelDisplay.setNumber(this.typedNumber);
    }

    /**
     * Fills the playfield from the bottom up with targets spaced by at least spawnGap, stopping
     * four gaps below the top so new targets have room to enter; then primes the countdown for the
     * next spawn.
     */
    private final void fillPlayfield() {
        int y = bottomBound;
        while (y > (topBound + spawnGap * 4)) {
            y -= Math.max(spawnGap, Math.abs(canvas.randomInt(spawnRange)));
            spawnTarget(Math.abs(canvas.randomInt(rightBound - leftBound)) + leftBound, y);
        }
        // lastTemplateY is set one more random gap above the last target so the first
        // spawnWhenDue call sees a jump and starts counting from there.
        spawnCountdown = Math.max(spawnGap, Math.abs(canvas.randomInt(spawnRange)));
        lastTemplateY = y - Math.max(spawnGap, Math.abs(canvas.randomInt(spawnRange)));
    }

    /**
     * Spawns a target at the top once the template has travelled far enough; the distance is
     * measured by how far bulletTemplate moved since the last frame, not in frames.
     */
    private final void spawnWhenDue() {
        if (spawnCountdown <= 0) {
            spawnTarget(
                Math.abs(canvas.randomInt(rightBound - leftBound)) + leftBound,
                topBound
            );
            spawnCountdown = Math.max(spawnGap, Math.abs(canvas.randomInt(spawnRange)));
            // Each spawn narrows the random gap range by 50 until it reaches spawnGap, so targets
            // come closer together as play goes on.
            spawnRange = Math.max(spawnGap, spawnRange - 50);
            return;
        }
        int g1 = bulletTemplate.posY;
        // A template that moves down shrinks the countdown by the distance covered; one that
        // stands still leaves it unchanged.
        spawnCountdown -= g1 - lastTemplateY;
        lastTemplateY = g1;
    }

    // ---------------------------------------------------------------------
    // computeBounds() -- Calculate playfield boundaries.
    // ---------------------------------------------------------------------

    private final void computeBounds() {
        leftBound = playfield.getHitX();
        rightBound = leftBound + playfield.width;
        topBound = playfield.getHitY();
        bottomBound = topBound + playfield.height;
        offsetX = missileTemplate.posX - bulletTemplate.posX;
        offsetY = missileTemplate.posY - bulletTemplate.posY;
        // Minimum gap is one and a half target heights, e.g. a height of 20 gives 30; the random
        // range starts at three heights, 60.
        spawnGap = missileTemplate.height + (missileTemplate.height >> 1);
        spawnRange = missileTemplate.height * 3;
    }

    // ---------------------------------------------------------------------
    // resetLives() -- Set lives to 3, reset hearts and score.
    // ---------------------------------------------------------------------

    private final void resetLives() {
        lives = 3;
        livesSprite1.setAction(0);
        livesSprite2.setAction(0);
        livesSprite3.setAction(0);
        score = 0;
        scoreDisplay.setNumber(score);
    }

    // ---------------------------------------------------------------------
    // releaseResources() -- Drop all game object references.
    // ---------------------------------------------------------------------

    private final void releaseResources() {
        livesSprite1   = null;
        livesSprite2   = null;
        livesSprite3   = null;
        timeBar     = null;
        player        = null;
        ball          = null;
        ballShadow    = null;
        bulletTemplate = null;
        missileTemplate = null;
        playfield     = null;
        obstacleA       = null;
        obstacleB       = null;
        obstacleC       = null;
        barrier       = null;
        scoreDisplay   = null;
        popupTemplate = null;
        hitTemplate   = null;
        sparkTemplate = null;
        levelDisplay   = null;
        timerDisplay   = null;
        buttonFirst    = null;
        buttonSecond   = null;
        buttonThird = null;
        buttonFourth   = null;
        buttonFifth    = null;
        buttonSixth    = null;
        cursor     = null;
        currentChoice = null;
        labelSprite   = null;
        pageIndicator  = null;
        messageBackdrop   = null;
        solvedPartA      = null;
        levelUpPartB          = null;
        failedPartB        = null;
        solvedPartB  = null;
        failedPartA        = null;
        levelUpPartA   = null;
        readyBanner = null;
        activeSprites     = null;
        cellSprites    = null;
        flashSprite    = null;
        System.gc();
        System.gc();
    }

    // ---------------------------------------------------------------------
    // spawnExplosion() -- Create hit effects and a score popup.
    // ---------------------------------------------------------------------

    private final void spawnExplosion(Sprite sprite, int points) {
        // Hit effect.
        Sprite hit;
        (hit = new Sprite(hitTemplate)).visible = true;
        hit.posX = sprite.posX;
        hit.posY = sprite.posY;
        hit.setAction(0);
        sprite.insertAfter(hit);

        // Second hit effect.
        Sprite spark;
        (spark = new Sprite(sparkTemplate)).visible = true;
        spark.posX = sprite.posX;
        spark.posY = sprite.posY;
        spark.setAction(0);
        sprite.insertAfter(spark);

        // Score popup showing the point total.
        Sprite score;
        (score = new Sprite(popupTemplate)).setNumber(points);
        score.visible = true;
        score.posX = sprite.posX;
        score.posY = sprite.posY;
        score.setAction(1);
        sprite.insertAfter(score);
    }

    // ---------------------------------------------------------------------
    // initCarMode() -- Initialize mode 4.
    // ---------------------------------------------------------------------

    private final void initCarMode() {
        livesSprite1 = currentScene.getObject(14);
        livesSprite2 = currentScene.getObject(15);
        livesSprite3 = currentScene.getObject(16);
        scoreDisplay = currentScene.getObject(17);
        popupTemplate = currentScene.getObject(18);
        resetLives();
        resetCombo();
        hitTemplate = currentScene.getObject(9);
        sparkTemplate = currentScene.getObject(11);
        timeBar = currentScene.getObject(13);
        timeBarWidth = timeBar.width;
        player = currentScene.getObject(12);
        missileTemplate = currentScene.getObject(8);
        bulletTemplate = currentScene.getObject(6);
        levelDisplay = currentScene.getObject(7);
        timerDisplay = currentScene.getObject(4);
        obstacleB = currentScene.getObject(10);
        barrier = currentScene.getObject(5);
        playfield = currentScene.getObject(0);
        topBound = playfield.getHitY();
        // Car spawn Y uses the hit height here, while modes 1 and 2 use the full height.
        bottomBound = topBound + playfield.hitHeight;
        // Cars start just outside the screen on either side, one car width off the edge.
        leftBound = 0 - bulletTemplate.hitWidth;
        rightBound = canvas.scaledWidth + bulletTemplate.hitWidth;
        spawnCountdown = 0;
        activeSprites = new Vector();
        subState = 0;
        spawnInterval = 40;
    }

    // ---------------------------------------------------------------------
    // runCarMode() -- Mode 4 update loop.
    //
    // subState 0: player aims and shoots, cars are spawned.
    // subState 1: a heart is breaking; all cars are removed.
    // ---------------------------------------------------------------------

    private final void runCarMode() {
        tickCombo();

        if (subState == 0) {
            // Arrow keys pick the aiming direction.
            if (canvas.isKeyHeld(4)) {
                canvas.clearKeys(4);
                player.setAction(1);
            } else if (canvas.isKeyHeld(8)) {
                canvas.clearKeys(8);
                player.setAction(0);
            } else if (canvas.isKeyHeld(1)) {
                canvas.clearKeys(1);
                player.setAction(2);
            }

            // Spawn new cars at random intervals.
            if (!isHeartBreaking()) {
                spawnCountdown--;
                if (spawnCountdown < 0) {
                    // Next car comes after 6 frames plus a random delay; the delay range shrinks
                    // by one per car shot, down to 6.
                    spawnCountdown = Math.abs(canvas.randomInt(spawnInterval)) + 6;
                    Sprite shadow = new Sprite(missileTemplate);
                    Sprite car;

                    // Left side unless the random value is 0 or less.
                    if (canvas.randomInt(10) > 0) {
                        // Spawn from left side.
                        (car = new Sprite(bulletTemplate)).posX = leftBound;
                        shadow.posX = leftBound;
                    } else {
                        // Spawn from right side.
                        (car = new Sprite(levelDisplay)).posX = rightBound;
                        shadow.posX = rightBound;
                    }

                    // The shadow takes the car's speed so it moves with the car.
                    shadow.velX = car.velX;
                    shadow.visible = true;
                    car.visible = true;

                    if (canvas.randomInt(10) > -5) car.posY = bottomBound;
                    else car.posY = topBound;

                    playfield.insertAfter(car);
                    activeSprites.addElement(car);
                    playfield.insertAfter(shadow);
                }
            }

            // Update existing cars -- gravity, clipping, collision.
            Sprite carHit = aimedShot();
            // Backwards loop, so removing a car does not skip the next one.
            for (int i = activeSprites.size() - 1; i >= 0; i--) {
                Sprite car = (Sprite) activeSprites.elementAt(i);
                car.velY += 140;  // Gravity

                // Landing on the road.
                if (car.overlaps(barrier)) {
                    car.resolveCollision(barrier);
                    car.setAction(1);
                }

                // The shadow frame depends on the height above the road.
                int clipped = Math.min(barrier.getHitY(), barrier.getHitY() - car.posY);
                int clipAmount = clipped >> 12;
                if (clipAmount > 4) {
                    car.prev.visible = false;
                } else {
                    car.prev.visible = true;
                    car.prev.setFrame(clipAmount);
                }

                // Remove cars that drive off screen.
                if (car.posX > rightBound) {
                    if (car.velX > 0) {
                        car.prev.unlink();
                        car.unlink();
                        activeSprites.removeElementAt(i);
                    }
                } else if (car.posX < leftBound && car.velX < 0) {
                    car.prev.unlink();
                    car.unlink();
                    activeSprites.removeElementAt(i);
                }

                // Car hits the player -> lose life.
                if (car.overlaps(timerDisplay)) {
                    resetCombo();
                    loseLife();
                    spawnDebris(car);
                    car.prev.setAction(1);
                    car.unlink();
                    activeSprites.removeElementAt(i);
                    continue;
                }

                // Shot hits a car -> points.
                if (carHit != null && car.overlaps(carHit)) {
                    // Each car shot makes cars come a little sooner.
                    spawnInterval = Math.max(spawnInterval - 1, 6);
                    int carPts = 200 * (comboLevel + 1);
                    bumpCombo();
                    addHits(1);
                    score = Math.min(99999999, score + carPts);
                    scoreDisplay.setNumber(score);
                    spawnDebris(car);
                    spawnExplosion(car, carPts);
                    car.prev.setAction(1);
                    car.unlink();
                    activeSprites.removeElementAt(i);
                }
            }

            // A heart started breaking -- show the hit effect on the player.
            if (isHeartBreaking()) {
                Sprite shot;
                (shot = new Sprite(currentScene.getObject(20))).posX = player.posX;
                shot.posY = player.posY;
                shot.visible = true;
                shot.setAction(0);
                player.insertAfter(shot);
                subState = 1;
            }

        } else if (subState == 1) {
            // Clear all cars.
            for (int i = activeSprites.size() - 1; i >= 0; i--) {
                Sprite car = (Sprite) activeSprites.elementAt(i);
                car.prev.setAction(1);
                car.unlink();
                activeSprites.removeElementAt(i);
            }

            player.setAction(4);

            // When the heart animation ends, resume play.
            if (!isHeartBreaking()) {
                player.setAction(3);
                subState = 0;
                getReady();
            }
        }
    }

    /**
     * aimedShot() -- Shot sprite for the current aiming direction.
     */
    private final Sprite aimedShot() {
        // Only the three aiming actions have a shot; other actions give null and nothing can be
        // hit.
        switch (player.currentAction) {
            case 0: return currentScene.getObject(3);
            case 1: return currentScene.getObject(1);
            case 2: return currentScene.getObject(2);
            default: return null;
        }
    }

    /**
     * spawnDebris() -- 4 randomly scattered debris sprites.
     */
    private final void spawnDebris(Sprite source) {
        for (int i = 0; i < 4; i++) {
            Sprite debris;
            (debris = new Sprite(obstacleB)).posX = source.posX;
            debris.posY = source.posY;
            debris.visible = true;
            debris.setAction(Math.abs(canvas.randomInt(2)) + 1);
            // Debris speeds come straight from randomInt(5) converted to fixed point.
            debris.velX = canvas.toFixed(canvas.randomInt(5));
            debris.velY = canvas.toFixed(canvas.randomInt(5));
            source.insertAfter(debris);
        }
    }

    // ---------------------------------------------------------------------
    // initGridMode() -- Initialize mode 3.
    // ---------------------------------------------------------------------

    private final void initGridMode() {
        livesSprite1 = currentScene.getObject(13);
        livesSprite2 = currentScene.getObject(14);
        livesSprite3 = currentScene.getObject(15);
        scoreDisplay = currentScene.getObject(16);
        popupTemplate = currentScene.getObject(17);
        resetLives();
        resetCombo();
        bulletTemplate = currentScene.getObject(0);
        hitTemplate = currentScene.getObject(10);
        sparkTemplate = currentScene.getObject(11);
        flashSprite = currentScene.getObject(18);
        timeBar = currentScene.getObject(12);
        timeBarWidth = timeBar.width;

        // Build 9-cell grid (3x3).
        cellSprites = new Sprite[9];
        cellSprites[0] = currentScene.getObject(1);
        cellSprites[1] = currentScene.getObject(2);
        cellSprites[2] = currentScene.getObject(3);
        cellSprites[3] = currentScene.getObject(4);
        cellSprites[4] = currentScene.getObject(5);
        cellSprites[5] = currentScene.getObject(6);
        cellSprites[6] = currentScene.getObject(7);
        cellSprites[7] = currentScene.getObject(8);
        cellSprites[8] = currentScene.getObject(9);

        spawnCountdown = 2;
        litCell = -1;
        spawnInterval = 18432;
    }

    // ---------------------------------------------------------------------
    // flashCellAt() -- Wrong key: lose a life and flash the cell.
    // ---------------------------------------------------------------------

    private final void flashCellAt(int index) {
        loseLife();
        getReady();
        Sprite cell = cellSprites[index];
        Sprite flash;
        (flash = new Sprite(flashSprite)).posX = cell.posX;
        flash.posY = cell.posY;
        flash.visible = true;
        flash.setAction(1);
        cell.insertAfter(flash);
    }

    // ---------------------------------------------------------------------
    // runGridMode() -- Mode 3 update loop.
    //
    // A random cell lights up for a while; pressing its number key scores,
    // pressing the key of an unlit cell loses a life.
    // ---------------------------------------------------------------------

    private final void runGridMode() {
        // Update the combo timer.
        tickCombo();

        // Decrement spawn timer.
        spawnCountdown--;
        if (spawnCountdown < 0) {
            // Reset timer. The interval shrinks over time.
            spawnCountdown = spawnInterval >> 10;
            spawnInterval = Math.max(6144, spawnInterval - 48);

            // Ticks alternate: one lights a cell, the next switches it off if it was not hit.
            if (litCell == -1) {
                // Light up a random cell.
                int idx = Math.abs(canvas.randomInt(9));
                lightCell(cellSprites[idx]);
                litCell = idx;
            } else {
                // Turn off the lit cell if it was not hit.
                if (isLit(cellSprites[litCell])) {
                    releaseCell(cellSprites[litCell]);
                }
                litCell = -1;
            }
        }

        // Visual feedback -- show which keys are currently held.
        cellSprites[0].visible = canvas.isKeyHeld(512);
        cellSprites[1].visible = canvas.isKeyHeld(1024);
        cellSprites[2].visible = canvas.isKeyHeld(2048);
        cellSprites[3].visible = canvas.isKeyHeld(4096);
        cellSprites[4].visible = canvas.isKeyHeld(8192);
        cellSprites[5].visible = canvas.isKeyHeld(16384);
        cellSprites[6].visible = canvas.isKeyHeld(32768);
        cellSprites[7].visible = canvas.isKeyHeld(65536);
        cellSprites[8].visible = canvas.isKeyHeld(131072);

        // Number keys 1-9 map to the cells.
        if (canvas.isKeyHeld(512)) {
            canvas.clearKeys(512);
            // A lit cell scores; any other press costs a life.
            if (isLit(cellSprites[0])) hitCell(cellSprites[0]);
            else flashCellAt(0);
        } else if (canvas.isKeyHeld(1024)) {
            canvas.clearKeys(1024);
            if (isLit(cellSprites[1])) hitCell(cellSprites[1]);
            else flashCellAt(1);
        } else if (canvas.isKeyHeld(2048)) {
            canvas.clearKeys(2048);
            if (isLit(cellSprites[2])) hitCell(cellSprites[2]);
            else flashCellAt(2);
        } else if (canvas.isKeyHeld(4096)) {
            canvas.clearKeys(4096);
            if (isLit(cellSprites[3])) hitCell(cellSprites[3]);
            else flashCellAt(3);
        } else if (canvas.isKeyHeld(8192)) {
            canvas.clearKeys(8192);
            if (isLit(cellSprites[4])) hitCell(cellSprites[4]);
            else flashCellAt(4);
        } else if (canvas.isKeyHeld(16384)) {
            canvas.clearKeys(16384);
            if (isLit(cellSprites[5])) hitCell(cellSprites[5]);
            else flashCellAt(5);
        } else if (canvas.isKeyHeld(32768)) {
            canvas.clearKeys(32768);
            if (isLit(cellSprites[6])) hitCell(cellSprites[6]);
            else flashCellAt(6);
        } else if (canvas.isKeyHeld(65536)) {
            canvas.clearKeys(65536);
            if (isLit(cellSprites[7])) hitCell(cellSprites[7]);
            else flashCellAt(7);
        } else if (canvas.isKeyHeld(131072)) {
            canvas.clearKeys(131072);
            if (isLit(cellSprites[8])) hitCell(cellSprites[8]);
            else flashCellAt(8);
        }
    }

    // =========================================================================
    // runPuzzleMode() -- Mode 5 (toggle puzzle) loop.
    //
    // Sub-states: 0 = awaiting input, 1 = toggle animation playing.
    // =========================================================================

    private final void runPuzzleMode() {
        tickMessage();
        // State 2 counts down again, so messages close at double speed there.
        switch (subState) {
            case 0:  // Player input.
                if (canvas.is3650) movePuzzleCursor();
                else readPuzzleKeys();
                return;
            case 1:  // Wait for the animation, then check the puzzle.
                checkPuzzle();
                return;
            case 2:
                tickMessage();
                break;
            default:
                break;
        }
    }

    /**
     * toggleCell() -- Toggle a cell (1-9) and its orthogonal neighbors.
     */
    private final void toggleCell(int cellNum) {
        int idx = cellNum - 1;  // Convert 1-based to 0-based
        flipCell(idx);
        // Stops the left neighbour wrapping to the row above, e.g. cell 3 (left column) would
        // reach 2.
        if (idx != 3 && idx != 6) flipCell(idx - 1);  // Left neighbor
        // Stops the right neighbour wrapping to the next row, e.g. cell 2 would reach 3.
        if (idx != 2 && idx != 5) flipCell(idx + 1);  // Right neighbor
        // Rows above and below need no check; flipCell ignores indices outside 0-8.
        flipCell(idx - 3);  // Top neighbor
        flipCell(idx + 3);  // Bottom neighbor
        // Every toggle costs one move, including the random ones buildPuzzle applies before it
        // resets the count.
        movesLeft--;
        // Input waits for the toggle animation before the puzzle is checked.
        subState = 1;
    }

    /**
     * flipCell() -- Start the toggle animation of a cell.
     */
    private final void flipCell(int index) {
        if (index < 0 || index >= 9) return;
        Sprite a = cellSprites[index].next.next;
        // Actions 0 and 3 are off, 1 and 2 on; an off cell starts the animation to on (2), an on
        // cell to off (3).
        if (a.currentAction == 0 || a.currentAction == 3) a.setAction(2);
        else a.setAction(3);
    }

    /**
     * buildPuzzle() -- Build a puzzle by applying random toggles;
     * retries while the result is already solved.
     */
    private final void buildPuzzle(int count) {
        // Random toggles can cancel out, so the puzzle is rebuilt until at least one cell is on.
        do {
            // Reset all cells
            for (int i = 0; i < cellSprites.length; i++) {
                cellSprites[i].next.next.setAction(0);
            }
            // Apply random toggles
            for (int i = 0; i < count; i++) {
                // Cells are 1-based for toggleCell, so 1 is added.
                int cell = Math.abs(canvas.randomInt(9)) + 1;
                toggleCell(cell);
            }
            // The player gets as many moves as random toggles were applied, which is always enough
            // to undo them.
            movesLeft = count;
            currentChoice = cellSprites[4]; // Start cursor at center
        } while (allCellsOff());
    }

    /** allCellsOff() -- Check if all cells are switched off. */
    private final boolean allCellsOff() {
        for (int i = 0; i < cellSprites.length; i++) {
            Sprite a = cellSprites[i].next.next;
            if (a.currentAction != 0 && a.currentAction != 3) return false;
        }
        return true;
    }

    // =========================================================================
    // Sprite helpers for grid mode.
    // =========================================================================

    /**
     * lightCell() -- Light up a cell unless it already is.
     */
    private final void lightCell(Sprite cell) {
        // hasLight true means a light already sits after the cell, so none is added twice.
        if (hasLight(cell)) return;
        Sprite light;
        (light = new Sprite(bulletTemplate)).posX = cell.posX;
        light.posY = cell.posY;
        light.visible = true;
        light.setAction(1);
        cell.insertAfter(light);
    }

    /**
     * hasLight() -- Check if the sprite after the cell has slot 0.
     */
    private final boolean hasLight(Sprite sprite) {
        // Relies on the sprite inserted after a cell; a lit cell's light is what has slot 0.
        if (sprite.next.slot == 0) return true;
        return false;
    }

    /**
     * isLit() -- Same test as hasLight.
     */
    private final boolean isLit(Sprite sprite) {
        return hasLight(sprite);
    }

    // =========================================================================
    // initPuzzleMode() -- Mode 5 init.
    // =========================================================================

    private final void initPuzzleMode() {
        livesSprite1 = currentScene.getObject(15);
        livesSprite2 = currentScene.getObject(16);
        livesSprite3 = currentScene.getObject(17);
        messageBackdrop = currentScene.getObject(13);
        solvedPartA = currentScene.getObject(18);
        levelUpPartB = currentScene.getObject(22);
        failedPartB = currentScene.getObject(23);
        solvedPartB = currentScene.getObject(19);
        levelUpPartA = currentScene.getObject(21);
        failedPartA = currentScene.getObject(20);
        scoreDisplay = currentScene.getObject(24);
        timerDisplay = currentScene.getObject(26);
        resetLives();
        sparkTemplate = currentScene.getObject(11);
        timeBar = currentScene.getObject(14);
        timeBarWidth = timeBar.width;

        // Build 3x3 grid.
        cellSprites = new Sprite[9];
        cellSprites[0] = currentScene.getObject(0);
        cellSprites[1] = currentScene.getObject(3);
        cellSprites[2] = currentScene.getObject(4);
        cellSprites[3] = currentScene.getObject(5);
        cellSprites[4] = currentScene.getObject(6);
        cellSprites[5] = currentScene.getObject(7);
        cellSprites[6] = currentScene.getObject(8);
        cellSprites[7] = currentScene.getObject(9);
        cellSprites[8] = currentScene.getObject(10);
        bulletTemplate = currentScene.getObject(1);
        hitTemplate = currentScene.getObject(2);
        cursor = currentScene.getObject(12);
        cursor.visible = canvas.is3650;
        currentChoice = cellSprites[4];  // Start cursor at center

        // Attach the cell sprites to cells 1-8; cell 0 already has them.
        for (int i = 1; i < cellSprites.length; i++) {
            Sprite cell = cellSprites[i];
            Sprite hit;
            Sprite shadow;
            (shadow = new Sprite(bulletTemplate)).posX = cell.posX;
            shadow.posY = cell.posY;
            shadow.setFrame(Math.abs(canvas.randomInt(shadow.getFrameCount())));
            cell.insertAfter(shadow);

            (hit = new Sprite(hitTemplate)).posX = cell.posX
                    + (hitTemplate.posX - cellSprites[0].posX);
            hit.posY = cell.posY
                    + (hitTemplate.posY - cellSprites[0].posY);
            shadow.insertAfter(hit);
        }

        gridLevel = 1;
        levelClears = 0;

        buildPuzzle(gridLevel);
    }

    // =========================================================================
    // readPuzzleKeys() -- Mode 5 input with number keys 1-9.
    // =========================================================================

    private final void readPuzzleKeys() {
        if (messageBackdrop.visible) return;  // Message showing
        if (canvas.isKeyHeld(512)) {
            canvas.clearKeys(512);
            toggleCell(1);
        } else if (canvas.isKeyHeld(1024)) {
            canvas.clearKeys(1024);
            toggleCell(2);
        } else if (canvas.isKeyHeld(2048)) {
            canvas.clearKeys(2048);
            toggleCell(3);
        } else if (canvas.isKeyHeld(4096)) {
            canvas.clearKeys(4096);
            toggleCell(4);
        } else if (canvas.isKeyHeld(8192)) {
            canvas.clearKeys(8192);
            toggleCell(5);
        } else if (canvas.isKeyHeld(16384)) {
            canvas.clearKeys(16384);
            toggleCell(6);
        } else if (canvas.isKeyHeld(32768)) {
            canvas.clearKeys(32768);
            toggleCell(7);
        } else if (canvas.isKeyHeld(65536)) {
            canvas.clearKeys(65536);
            toggleCell(8);
        } else if (canvas.isKeyHeld(131072)) {
            canvas.clearKeys(131072);
            toggleCell(9);
        }
        timerDisplay.setNumber(movesLeft);
    }

    // =========================================================================
    // movePuzzleCursor() -- Mode 5 input with a cursor: arrows move
    // it, fire toggles the cell under it.
    // =========================================================================

    private final void movePuzzleCursor() {
        if (messageBackdrop.visible) return; // message showing

        // Up key -- move cursor up one row.
        if (canvas.isKeyHeld(1)) {
            canvas.clearKeys(1);
            if      (currentChoice == cellSprites[3]) currentChoice = cellSprites[0];
            else if (currentChoice == cellSprites[4]) currentChoice = cellSprites[1];
            else if (currentChoice == cellSprites[5]) currentChoice = cellSprites[2];
            else if (currentChoice == cellSprites[6]) currentChoice = cellSprites[3];
            else if (currentChoice == cellSprites[7]) currentChoice = cellSprites[4];
            else if (currentChoice == cellSprites[8]) currentChoice = cellSprites[5];
        }
        // Down key -- move cursor down one row.
        if (canvas.isKeyHeld(2)) {
            canvas.clearKeys(2);
            if      (currentChoice == cellSprites[0]) currentChoice = cellSprites[3];
            else if (currentChoice == cellSprites[1]) currentChoice = cellSprites[4];
            else if (currentChoice == cellSprites[2]) currentChoice = cellSprites[5];
            else if (currentChoice == cellSprites[3]) currentChoice = cellSprites[6];
            else if (currentChoice == cellSprites[4]) currentChoice = cellSprites[7];
            else if (currentChoice == cellSprites[5]) currentChoice = cellSprites[8];
        }
        // Left key -- move cursor left one column.
        if (canvas.isKeyHeld(4)) {
            canvas.clearKeys(4);
            if      (currentChoice == cellSprites[1]) currentChoice = cellSprites[0];
            else if (currentChoice == cellSprites[2]) currentChoice = cellSprites[1];
            else if (currentChoice == cellSprites[4]) currentChoice = cellSprites[3];
            else if (currentChoice == cellSprites[5]) currentChoice = cellSprites[4];
            else if (currentChoice == cellSprites[7]) currentChoice = cellSprites[6];
            else if (currentChoice == cellSprites[8]) currentChoice = cellSprites[7];
        }
        // Right key -- move cursor right one column.
        if (canvas.isKeyHeld(8)) {
            canvas.clearKeys(8);
            if      (currentChoice == cellSprites[0]) currentChoice = cellSprites[1];
            else if (currentChoice == cellSprites[1]) currentChoice = cellSprites[2];
            else if (currentChoice == cellSprites[3]) currentChoice = cellSprites[4];
            else if (currentChoice == cellSprites[4]) currentChoice = cellSprites[5];
            else if (currentChoice == cellSprites[6]) currentChoice = cellSprites[7];
            else if (currentChoice == cellSprites[7]) currentChoice = cellSprites[8];
        }
        // Fire -- toggle the cell under the cursor.
        if (canvas.isKeyHeld(16)) {
            canvas.clearKeys(16);
            for (int i = 0; i < cellSprites.length; i++) {
                if (currentChoice == cellSprites[i]) {
                    toggleCell(i + 1);
                }
            }
        }
        // Glide the cursor sprite toward the chosen cell.
        cursor.velX = (currentChoice.posX - cursor.posX) >> 2;
        cursor.velY = (currentChoice.posY - cursor.posY) >> 2;
        timerDisplay.setNumber(movesLeft);
    }

    // =========================================================================
    // checkPuzzle() -- Mode 5: finish the toggle animation and
    // check the puzzle.
    // =========================================================================

    private final void checkPuzzle() {
        // The cells settle only after every toggle animation reached its last frame.
        if (hasMovingCell()) return;  // Animation still playing

        // Settle the toggled cells.
        for (int i = 0; i < cellSprites.length; i++) {
            Sprite a = cellSprites[i].next.next;
            if (a.currentAction == 2) a.setAction(1);
            else if (a.currentAction == 3) a.setAction(0);
        }
        subState = 0;  // Back to awaiting input

        // Nothing more while a message is showing.
        if (messageBackdrop.visible) return;

        // Solved -- score and build the next puzzle.
        if (allCellsOff()) {
            // Unused moves and level both raise the bonus: 2 moves left at level 3 gives 200*3*3 =
            // 1800.
            int bonus = 200 * ((movesLeft + 1) * gridLevel);
            score = Math.min(99999999, score + bonus);
            addHits(1);
            scoreDisplay.setNumber(score);
            showMessage(2);

            // Level up every 8 solved puzzles.
            levelClears++;
            // Eight solved puzzles raise the level, which is capped at 9; the level is also the
            // toggle count of the next puzzle.
            if (levelClears >= 8) {
                levelClears = 0;
                if (gridLevel < 9) {
                    // The solved message just shown is replaced by the level up one.
                    showMessage(0);
                    gridLevel++;
                }
            }
            buildPuzzle(gridLevel);
        }
        // Out of moves -- failed, build a new puzzle.
        else if (movesLeft <= 0) {
            showMessage(1);
            buildPuzzle(gridLevel);
        }
    }

    // =========================================================================
    // hasMovingCell() -- Check if any cell is still animating.
    // =========================================================================

    private final boolean hasMovingCell() {
        for (int i = 0; i < cellSprites.length; i++) {
            Sprite a = cellSprites[i].next.next;
            if (a.currentAction == 2 || a.currentAction == 3) {
                if (a.frameIndex < a.getFrameCount() - 1) return true;
            }
        }
        return false;
    }

    // =========================================================================
    // showMessage() -- Show a puzzle message for 15 frames.
    //
    // Types:
    //   0 = level up
    //   1 = failed (costs a life when it closes)
    //   2 = solved
    // =========================================================================

    private final void showMessage(int messageType) {
        // Clear the previous message, then set the timer.
        clearMessage();
        messageFrames = 15;
        messageBackdrop.visible = true;  // Always show the background

        // Show the parts of the chosen message.
        switch (messageType) {
            case 0:
                levelUpPartB.visible = true;
                levelUpPartA.visible = true;
                return;
            case 1:
                failedPartB.visible = true;
                failedPartA.visible = true;
                break;
            case 2:
                solvedPartA.visible = true;
                solvedPartB.visible = true;
                return;
            default:
                break;
        }
    }

    // =========================================================================
    // tickMessage() -- Count down the puzzle message.
    // =========================================================================

    private final void tickMessage() {
        messageFrames--;
        if (messageFrames > 0) return;
        clearMessage();
    }

    // =========================================================================
    // clearMessage() -- Hide the puzzle message.
    // =========================================================================

    private final void clearMessage() {
        if (messageBackdrop.visible) {
            canvas.clearKeys(0);  // Consume any held keys
        }
        // The failed message costs its life only when it closes, by timeout or by being replaced.
        if (failedPartB.visible) {
            loseLife();  // A failed puzzle costs a life
        }

        messageBackdrop.visible = false;
        levelUpPartB.visible = false;
        failedPartB.visible = false;
        solvedPartA.visible = false;
        solvedPartB.visible = false;
        failedPartA.visible = false;
        levelUpPartA.visible = false;
    }

    // =========================================================================
    // hitCell() -- Score a hit on a lit cell.
    // =========================================================================

    private final void hitCell(Sprite cell) {
        // Switch the cell off.
        Sprite target = cell.next;
        target.setAction(2);

        // Spawn hit effects at the cell position.
        Sprite hit;
        (hit = new Sprite(hitTemplate)).posX = cell.posX;
        hit.posY = cell.posY;
        hit.setAction(0);
        hit.visible = true;
        target.insertAfter(hit);

        Sprite spark;
        (spark = new Sprite(sparkTemplate)).posX = cell.posX;
        spark.posY = cell.posY;
        spark.setAction(0);
        spark.visible = true;
        target.insertAfter(spark);

        // Points with combo multiplier.
        int pts = 200 * (comboLevel + 1);

        bumpCombo();
        addHits(1);

        score = Math.min(99999999, score + pts);

        Sprite popup;
        (popup = new Sprite(popupTemplate)).setNumber(pts);
        popup.posX = cell.posX;
        popup.posY = cell.posY;
        popup.setAction(1);
        popup.visible = true;
        target.insertAfter(popup);

        scoreDisplay.setNumber(score);
    }

    // =========================================================================
    // releaseCell() -- Switch off a cell that was not hit.
    // =========================================================================

    private final void releaseCell(Sprite cell) {
        Sprite a = cell.next;
        a.setAction(2);
    }

    // =========================================================================
    // Combo system.
    // =========================================================================

    private final void resetCombo() {
        comboTimer = 0;
        comboLevel = 0;
    }

    private final void bumpCombo() {
        comboLevel++;
        // A new hit within 40 frames keeps the combo going.
        comboTimer = 40;  // 40 frame combo window
        maxCombo = Math.max(maxCombo, comboLevel);
    }

    private final void tickCombo() {
        // A negative timer means no combo window; from 40 it counts to 0 and then ends the combo.
        if (comboTimer < 0) return;
        comboTimer--;
        if (comboTimer > 0) return;
        resetCombo();
    }

    // =========================================================================
    // isHeartBreaking() -- Check if any heart is in action 2 (breaking).
    // =========================================================================

    private final boolean isHeartBreaking() {
        // True while any heart plays its breaking action; loseLife sets action 2 on the heart
        // lost.
        if (livesSprite1.currentAction == 2 || livesSprite2.currentAction == 2
                || livesSprite3.currentAction == 2) return true;
        return false;
    }

    // =========================================================================
    // getReady() -- End the game when out of lives, otherwise
    // show the get-ready intro.
    // =========================================================================

    private final void getReady() {
        // Lives run 3 down to 0; the game ends only on the hit that takes it below 0.
        if (lives < 0) {
            finishGame(false);
            return;
        }

        phase = 5;
        readyTimer = 30;
        // readyBanner comes from the get-ready scene loaded in phase 0, so this must not run before
        // it.
        readyBanner.setAction(0);
    }

    // =========================================================================
    // runLevelBody() -- Shared loop for the five game modes.
    //
    // Phases:
    //   0 = load
    //   1 = run
    //   2 = leave (high score check)
    //   3 = open the pause menu
    //   4 = resume from the pause menu
    //   5 = get-ready intro
    //   6 = game over scene
    //   7 = out of lives text
    //   8 = time up text
    // =========================================================================

    private final void runLevelBody(int levelNum) {
        // Phase 0 = load.
        if (phase == 0) {
            // A game scene kept for a paused menu is dropped before a new one is built.
            releasePendingScene();
            readyScene = Level.load(canvas, 23);
            readyBanner = readyScene.getObject(0);
            gameOverScene = Level.load(canvas, 24);

            // Load the scene of the mode and initialize it.
            loadLevelBody(levelNum);
            maxCombo = 0;
            hits = 0;
            Sprite2.selectTrack(trackFor(selectedMode));
            canvas.clearKeys(0);
            phase = 1;
            // Run one frame right away; mode 5 starts without the get-ready intro.
            runLevelBody(levelNum);
            if (levelNum != 5) getReady();
            return;
        }
        // Phase 5 = get-ready intro.
        if (phase == 5) {
            currentScene.lastObject.visible = false;
            // The game scene is not updated during the get-ready intro; it stays still behind it.
            readyScene.advanceAll();
            readyTimer--;
            if (readyTimer <= 0) {
                currentScene.lastObject.visible = true;
                phase = 1;
                canvas.clearKeys(0);
            }
            return;
        }
        // Phase 1 = main game loop.
        if (phase == 1) {
            currentScene.advanceAll();

            // Timed play: the time bar shrinks over 3000 frames.
            if (playType == 0) {
                stateTimer++;
                // Past 3000 frames finishGame switches phase to 8, so this branch is not entered
                // on later frames.
                if (stateTimer > 3000) finishGame(true);
                // The division is done first, so the bar width moves in steps of timeBarWidth /
                // 3000; a width narrower than 3000 gives width 0 for the whole round.
                timeBar.setWidth(timeBarWidth / 3000 * (3000 - stateTimer));
            }

            // Dispatch to the mode's update.
            switch (levelNum) {
                case 1: runBallMode(); break;
                case 2: runNumberMode(); break;
                case 3: runGridMode(); break;
                case 4: runCarMode(); break;
                case 5: runPuzzleMode(); break;
                default: break;
            }

            // Check game over condition.
            if (lives < 0) finishGame(false);

            // Open the pause menu.
            if (canvas.isKeyHeld(1048576)) {
                canvas.clearKeys(0);
                phase = 3;
            }
            return;
        }
        // Phase 7/8 -- end text, then the game over scene.
        if (phase == 7 || phase == 8) {
            stateTimer++;
            if (stateTimer > 50) phase = 6;
            return;
        }
        // Phase 6 = game over scene.
        if (phase == 6) {
            gameOverScene.advanceAll();
            // Any held key leaves the game over scene.
            if (canvas.isKeyHeld(0)) {
                canvas.clearKeys(0);
                phase = 2;
            }
            return;
        }
        // Phase 2 = leave, then name entry if the score qualifies.
        if (phase == 2) {
            releasePendingScene();
            exitLevel(levelNum);

            // Name entry only when the score qualifies for the table of this mode and play type.
            if (canvas.qualifies(selectedMode, playType, score)) setState(29);
            else setState(1);
            return;
        }
        // Phase 3 = open the pause menu.
        if (phase == 3) {
            pauseWith(levelNum);
            return;
        }
        // Phase 4 = resume from the pause menu.
        if (phase == 4) {
            resumeLevel(levelNum);
            // The mode's music restarts after the pause menu.
            Sprite2.selectTrack(trackFor(selectedMode));
        }
    }

    // =========================================================================
    // finishGame() -- End the game and fill the game over scene.
    // =========================================================================

    private final void finishGame(boolean timeUp) {
        // Choose the end text.
        if (timeUp)
            phase = 8;  // Time ran out
        else
            phase = 7;  // Out of lives

        stateTimer = 0;
        canvas.clearKeys(0);

        // Set score values on the game over scene.
        gameOverScene.getObject(0).setNumber(score);
        if (selectedMode != 5) {
            gameOverScene.getObject(1).setNumber(hits);
            gameOverScene.getObject(2).setNumber(maxCombo);
        } else {
            // Mode 5: hide hit count and combo display.
            Sprite p;
            (p = gameOverScene.getObject(1)).visible = false;
            p.prev.visible = false;
            Sprite q;
            (q = gameOverScene.getObject(2)).visible = false;
            q.prev.visible = false;
        }
    }

    // =========================================================================
    // addHits() -- Add to the hit count of the round.
    // =========================================================================

    private final void addHits(int points) {
        hits += points;
    }

    // =========================================================================
    // trackFor() -- Music track for a game mode.
    // =========================================================================

    private final int trackFor(int levelSel) {
        switch (levelSel) {
            case 1: return 0;
            case 2: return 1;
            case 3: return 2;
            case 4: return 3;
            case 5: return 4;
            default: return 0;
        }
    }

    // =========================================================================
    // loadLevelBody() -- Load the scene of a mode and init it.
    // =========================================================================

    private final void loadLevelBody(int levelNum) {
        switch (levelNum) {
            case 1:
                loadScene(3);
                initBallMode();
                break;
            case 2:
                loadScene(4);
                initNumberMode();
                break;
            case 3:
                loadScene(6);
                initGridMode();
                break;
            case 4:
                loadScene(5);
                initCarMode();
                break;
            case 5:
                loadScene(7);
                initPuzzleMode();
                break;
            default:
                break;
        }
        stateTimer = 0;
    }

    // =========================================================================
    // pauseWith() -- Keep the game scene and open the pause menu.
    // =========================================================================

    private final void pauseWith(int levelNum) {
        // The game scene is kept and paused, not cleared, so the pause menu can return to it.
        pendingScene = currentScene;
        pendingScene.pauseAll();
        setState(15);
    }

    // =========================================================================
    // resumeLevel() -- Return to the kept game scene.
    // =========================================================================

    private final void resumeLevel(int levelNum) {
        canvas.clearKeys(0);

        // The pause menu scene is dropped without clear, leaving its release to the garbage
        // collector.
        currentScene = null;
        pendingScene.resumeAll();
        currentScene = pendingScene;
        pendingScene = null;
        phase = 1;

        // Mode 5 restores the cursor.
        if (selectedMode == 5) {
            // The cursor and the centre cell are picked again after the pause.
            cursor = currentScene.getObject(12);
            currentChoice = cellSprites[4];
        }
    }

    // =========================================================================
    // exitLevel() -- Clean up and go to the mode menu.
    // =========================================================================

    private final void exitLevel(int levelNum) {
        releaseResources();
        // State changes to 1 here; the caller may then set it again after the score check.
        setState(1);
        if (readyScene != null) {
            readyScene.clear();
            readyScene = null;
        }
        if (gameOverScene != null) {
            gameOverScene.clear();
            gameOverScene = null;
        }
        System.gc();
    }

    // =========================================================================
    // releasePendingScene() -- Clean up a kept game scene.
    // =========================================================================

    private final void releasePendingScene() {
        if (pendingScene != null) {
            pendingScene.clear();
            pendingScene = null;
            releaseResources();
            System.gc();
        }
    }

    // =========================================================================
    // runNameEntry() -- Name entry (state 30).
    //
    // phase 0: show name input
    // phase 1: wait for the name
    // phase 2: save the score and show the score table
    // =========================================================================

    private final void runNameEntry() {
        if (phase == 0) {
            canvas.showNameInput();
            scoreSaved = false;
            phase = 1;
            return;
        }
        if (phase == 1) {
            if (canvas.nameEntered) {
                MainMidlet.showCanvas();
                phase = 2;
            }
            return;
        }
        if (phase == 2) {
            // The score is added only once even if this phase runs again.
            if (!scoreSaved) {
                scoreSaved = true;
                canvas.addScore(selectedMode, playType, score, canvas.getEnteredName());
            }
            canvas.hideNameInput();
            setState(40);
        }
    }

    // =========================================================================
    // paintReadyScene() -- Get-ready intro rendering.
    // =========================================================================

    private final void paintReadyScene(GraphicsHelper g) {
        if (readyScene != null) {
            readyScene.renderAll(g);
        }
    }

    // =========================================================================
    // paintGameOverScene() -- Game over scene rendering.
    // =========================================================================

    private final void paintGameOverScene(GraphicsHelper g) {
        if (gameOverScene != null) {
            gameOverScene.renderAll(g);
        }
    }

    // =========================================================================
    // paintTimeUp() -- Time up text.
    // =========================================================================

    private final void paintTimeUp(GraphicsHelper g) {
        drawCenteredText(g, MainMidlet.getText(27));
    }

    // =========================================================================
    // paintOutOfLives() -- Out of lives text.
    // =========================================================================

    private final void paintOutOfLives(GraphicsHelper g) {
        drawCenteredText(g, MainMidlet.getText(26));
    }

    // =========================================================================
    // drawCenteredText() -- Shared text drawing helper.
    // Fills black background, draws white text centered.
    // =========================================================================

    private final void drawCenteredText(GraphicsHelper g, String text) {
        // Black background.
        g.setColor(0xFF000000);
        g.fillRect(0, 0, canvas.pixelWidth(), canvas.pixelHeight());

        // White text centered.
        g.setColor(0xFFFFFFFF);
        g.setFont(18);
        int textWidth = GraphicsHelper.measureWidth(text, 18);
        g.drawText(text, (canvas.pixelWidth() - textWidth) >> 1, canvas.pixelHeight() >> 1);
    }

    // =========================================================================
    // runUpload() -- Score upload / check (state 35).
    // =========================================================================

    private final void runUpload() {
        // Phase 0 = set up the background.
        if (phase == 0) {
            Sprite bg;
            (bg = currentScene.getObject(0))
                .insertAfter(new Sprite(bg, canvas.toFixed(16)));
            requestStarted = false;
            phase = 1;
            return;
        }
        // Phase 1 = start the request once, then wait for it.
        if (phase == 1) {
            if (!requestStarted) {
                requestStarted = true;
                // uploadChosen true sends type 1, false sends type 2.
                if (uploadChosen)
                    canvas.submitScore(1, playType, selectedMode);
                else
                    canvas.submitScore(2, playType, selectedMode);
                return;
            }
            // Moves on once the request failed or stopped running.
            if (canvas.uploadFailed || !canvas.uploading) phase = 2;
            return;
        }
        // Phase 2 = show the error or the result.
        if (phase == 2) {
            if (canvas.uploadFailed) setState(36);
            else setState(37);
        }
    }
}
