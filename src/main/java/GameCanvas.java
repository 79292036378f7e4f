/*
 * Runs a penguin-launching physics puzzle on a 320x240 MIDP canvas. The integer GameState.state
 * chooses what paint draws and how keyPressed and handleSoftKey react. A background loop in run
 * steps the physics world while a level is in play and asks for a repaint every 30 ms. The
 * constructor loads all sprites, fonts, images and store settings up front. loadLevel rebuilds the
 * tile layer and physics world for one level, and drawGame draws that world and applies the
 * per-level rules that end it as a win or a loss. The results screen records the level in
 * ScoreStore and sends scores or feedback through HttpRequest, using forms checked by
 * commandAction.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Number of frames in one quarter turn of the penguin rotation strip. drawRotatingImage splits
     * each quadrant into this many steps and reuses the same frames, mirrored or rotated, for the
     * other three quadrants. It must therefore not exceed the ten columns the strip images are cut
     * into.
     */
    private static int frameTicks = 10;

    /**
     * Static, so every canvas instance shares it. The constructor loads it only while it is still
     * null, so a second canvas reuses the sheet and its frame sizes.
     */
    private static AnimFile teleportSheet;
    /**
     * World the running level is simulated in. loadLevel replaces it, run calls solve on it while
     * the state is 4, and drawGame and the state-4 key handler walk its bones.
     */
    private Skeleton physics;
    private DataReader levelReader;
    private MIDlet midlet;
    /**
     * True from the winning frame until elapsedTicks reaches 40. While it is set, drawGame
     * advances elapsedTicks, which times the scoring step and the switch to the results or ending
     * screen.
     */
    private boolean victoryActive = false;
    /**
     * True once the last penguin is out and the level is not won. While it is set, drawGame
     * advances loseTicks, and the level ends as a loss when loseTicks reaches 50.
     */
    private boolean timerActive = false;
    /**
     * Set by the goal-cube hit test in drawGame. It freezes the cube into its breaking animation
     * and drives the scoring path, and only resetGame clears it.
     */
    private boolean levelWon = false;
    /**
     * Counts frames after a win. At 5 the level is scored and stored; at 40 the game leaves for
     * the results screen, or for the ending screen on level 30.
     */
    private int elapsedTicks;
    private int loseTicks;
    /**
     * Accumulator shared by the victory and loss counters in drawGame. The loss path adds 3 per
     * frame and resets it once it reaches 10, which gives one loseTick every four frames. The
     * victory path adds 4 and does not reset it, so once it reaches 10, elapsedTicks rises on
     * every frame.
     */
    private int tickAccum;
    private int collectedCount;
    /**
     * Frames the achievement banner has been on screen. At 30 the banner is marked as shown in
     * ScoreStore and this counter returns to 0.
     */
    private int bannerTicks = 0;
    /**
     * Horizontal pixel position the resting penguin is steered to. It starts at 55, moves 8 px per
     * frame while leftHeld or rightHeld is set, and resetGame puts it back to 55.
     */
    private int launcherX = 55;
    /**
     * The level's penguins plus any extra actors, in launch order. loadLevel sizes it from
     * LevelData. Only the actor at currentActor is added to the physics world, plus the last actor
     * on levels 8 and 9.
     */
    private Actor[] actors;
    /**
     * Index into actors of the penguin now on the launcher. It advances by one per launch only
     * while penguinsRemaining stays at 0 or above.
     */
    private int currentActor = 0;
    private int hitCount = 0;
    /**
     * One-based number of the level being played or last played. It is 0 before any level has been
     * chosen, which keeps run from stepping physics.
     */
    private int levelNumber = 0;
    /**
     * Screen position of each of the nine main-menu buttons, written while the menu is painted.
     */
    private int[][] menuPositions;
    private int[][] buttonBounds;
    private boolean[] pauseSelected;
    /**
     * Height of frame 10 of the menu button sheet. Together with 16 it spaces the stop positions
     * of the sliding main-menu and pause-menu buttons.
     */
    private int menuGap;
    private int menuItemHeight;
    private int menuItemWidth;
    /**
     * Set while the level-select pages slide back to page 1. Paint subtracts 40 from slideOffset
     * each frame and clears the flag once slideOffset reaches 0.
     */
    private boolean slideLeft;
    /**
     * Set while the level-select pages slide to page 2. Paint adds 40 to slideOffset each frame
     * and clears the flag once slideOffset reaches 320.
     */
    private boolean slideRight;
    /**
     * Help-screen counterpart of slideRight, with scrollLeft as the mirror case. While it is set,
     * applyScroll moves scrollPos by 40, and drawHelp clears it when scrollPos lands on 320 or
     * 640.
     */
    private boolean scrollRight;
    private boolean scrollLeft;
    /**
     * Controls the level 30 hint panel. While true, drawGame shows the hint and holds the
     * countdown, and the first right soft key in that level clears this flag instead of opening
     * the pause menu.
     */
    private boolean firstPlay;
    /**
     * One flag per tutorial screen, all set to true at start. Indices 0 to 5 belong to levels 1,
     * 2, 5, 19, 16 and 26, and each flag is cleared when its tutorial is dismissed, so each
     * tutorial shows once per canvas.
     */
    private boolean[] helpPending;
    private HttpRequest httpRequest;
    private AnimFile logoSprite;
    private AnimSprite logoAnim;
    private AnimSprite breakingCubeAnim;
    private AnimFile splashSprite;
    private AnimFile levelSelectSprite;
    private AnimFile backgroundSprite;
    private BitmapFont smallFont;
    private AnimFile winLostSprite;
    private AnimFile menuBgSprite;
    private AnimFile pauseSprite;
    private AnimFile menuButtonSprite;
    private AnimSprite[] penguinAnims;
    private AnimSprite[] fireAnims;
    private AnimFile congratSprite;
    private Image facebookImage;
    private AnimFile globleSprite;
    private AnimFile aboutSprite;
    private AnimFile achievementSprite;
    private BitmapFont bigFont;
    private AnimFile breakingSlabSprite;
    private AnimFile breakingCubeSprite;
    private AnimFile help1Sprite;
    private AnimFile help2Sprite;
    private AnimFile help3Sprite;
    private AnimFile help4Sprite;
    private AnimFile help6Sprite;
    private AnimFile help5Sprite;
    private AnimFile help7Sprite;
    private AnimFile bunnySprite;
    private AnimSprite teleportAnimA;
    private AnimSprite teleportAnimB;
    private AnimSprite teleportAnimC;
    private AnimSprite teleportAnimD;
    private AnimFile bannerSprite;
    /**
     * Top-left corner of every level cell on both level-select pages, rewritten on each paint of
     * state 3. The two pages fill 30 entries, so GameState.levelCount must be at least 30.
     */
    private int[][] levelCellPositions = new int[GameState.levelCount][2];
    /**
     * Highlight flag per level cell. Paint sets the flag at levelCursor every frame, and the key
     * handlers clear the old cell before they move the cursor.
     */
    private boolean[] levelSelected = new boolean[GameState.levelCount];
    /**
     * Level world as read from the level's physics file; loadLevel copies its bones into physics.
     */
    private Skeleton levelWorld;
    private boolean[] mainMenuSelected;
    private LayerManager layerManager = null;
    private TiledLayer tileLayer = null;
    /**
     * Tiles are 10x10 pixels, so the 320x240 screen holds 32 columns and 24 rows; loadLevel
     * recomputes the two counts from these sizes.
     */
    private int tileWidth = 10;
    private int tileHeight = 10;
    private int rowsCount = 24;
    private int colsCount = 32;
    private Image tilesetImage;
    private Image penguinImage1;
    private Image penguinImage2;
    private Image blackPenguinImage;
    /**
     * Whole text of the newArr level table. loadLevel looks up each tile row in it by a key of the
     * form level<n>:<row>: and reads up to the next '#'.
     */
    private String levelData;
    /**
     * Scratch result of indexOf, used only by splitString.
     */
    private int searchIndex;
    private boolean onHazard;
    private boolean initialised;
    private static AnimFile switchSprite;
    private AnimFile arrowSprite;
    /**
     * Horizontal shift of the level-select pages. 0 shows page 1 and 320 shows page 2; the values
     * in between, in steps of 40, occur only while a slide is running.
     */
    private int slideOffset;
    /**
     * Horizontal shift of the three help pages: 0, 320 or 640 at rest, and a multiple of 40 while
     * scrolling.
     */
    private int scrollPos;
    private int baseX;
    private int baseY;
    /**
     * Clock time of the last countdown step; paint in state 4 compares the current time against
     * it.
     */
    private long lastTickMillis;
    /**
     * Countdown shown as the score during play. It starts at 1000 and drops by one whenever more
     * than 150 ms have passed since the last step. On a win it becomes levelScore, and when it
     * hits 0 the level ends.
     */
    private long timeLeft = 1000L;
    private int levelScore = 0;
    private ScoreStore scoreStore;
    /**
     * One-based rank of the first row in the downloaded rank list, so row i reads array index
     * rankPage + i - 1.
     */
    private int rankPage = 1;
    /**
     * Index of the first of the three achievements on screen. It is kept between 0 and 7, so the
     * last window shows entries 7 to 9 of achievementsEarned.
     */
    private int achievementOffset = 0;
    /**
     * Ten achievement flags. Entry i becomes true once the first 3 * (i + 1) levels all hold three
     * stars; for example, entry 1 needs levels 1 to 6.
     */
    private boolean[] achievementsEarned;
    /**
     * While true, a slab whose kind id was changed to 17 plays its breaking frames. slabBreakFrame
     * counts them from 0 to 5, and then the slab becomes id 23.
     */
    private boolean slabBreaking;
    private int slabBreakFrame;
    private AnimSprite teleportAnimE;
    private AnimSprite teleportAnimF;
    private AnimSprite teleportAnimG;
    /**
     * Width and height of teleport sheet frame 48; the next two fields hold those of frame 49.
     * drawTeleportPair uses them as the sizes of the portal boxes.
     */
    private int teleportMinX = 0;
    private int teleportMinY = 0;
    private int teleportMaxX = 0;
    private int teleportMaxY = 0;
    private AnimFile multifireSprite;
    private String playerName;
    private String feedbackName;
    private String platformName;
    private String platformModel;
    private int slashIndex;
    /**
     * Set by LEFT during play and cleared on release, on pausing or on restarting; while it is
     * set, drawGame moves launcherX left. rightHeld is the mirror case.
     */
    private boolean leftHeld;
    private boolean rightHeld;
    /**
     * Frames of the intro. The logo shows before frame 70, the splash from 71 to 169, and at 170
     * the main menu takes over.
     */
    private int introTicks = 0;
    private int menuBottomGap;
    private int menuSpacing;
    private int menuItemX;
    private int menuItemY;
    /**
     * Sprite frame per main-menu item. Entries 0 to 3 serve the sliding column, entry 4 the
     * bottom-left button on the globle sheet, and entries 5 to 7 the bottom row. The ninth item
     * uses frame 3 directly.
     */
    private int[] menuFrameIndex = {4, 5, 6, 7, 0, 0, 1, 2, 3};
    private int menuAnimIndex = 0;
    private int menuColumnX;
    /**
     * Y where the button now sliding stops. It starts at 30 and grows by menuGap + 16 for each
     * following button, so the four stops are 30, 46 + menuGap, 62 + 2 * menuGap and 78 + 3 *
     * menuGap.
     */
    private int menuStopY = 30;
    /**
     * Current y of the four sliding main-menu buttons, starting above the screen at -50.
     */
    private int[] menuItemYs = {-50, -50, -50, -50};
    private boolean toggleOn1;
    private boolean toggleOn2;
    /**
     * toggleOn1 gives the pressed look to the button drawn from globle frame 3, and toggleOn3 to
     * the one drawn from frame 2, on the level-select, help, score, achievement and results
     * screens.
     */
    private boolean toggleOn3;
    /**
     * One-based page shown by the level-select or help screen. The slide and scroll code updates
     * it when an animation lands.
     */
    private int page = 1;
    /**
     * Zero-based index of the highlighted level cell: 0 to 14 on page 1 and 15 to 29 on page 2.
     */
    private int levelCursor = 0;
    private int pageBaseX;
    private int pageBaseY;
    private int pageLeftX;
    private int pageTopY;
    private int pageCenterX;
    private int pageCenterY;
    private int cellHeight;
    private int cellWidth;
    /**
     * Set when the pause menu opens. Keys are ignored until drawMenu has slid all four buttons
     * into place and cleared it.
     */
    private boolean animatingMenu;
    private int[] pauseIconIds = {0, 1, 2, 3};
    /**
     * Current y of the four pause buttons. They start at -50 and slide down one at a time, each
     * stopping at pauseStopY.
     */
    private int[] pauseItemY = {-50, -50, -50, -50};
    private int pauseX;
    private int pauseStopY = 50;
    private int pauseAnimIndex = 0;
    private boolean leftArrowOn = false;
    private boolean rightArrowOn = false;
    private boolean upArrowOn = false;
    private boolean downArrowOn = false;
    /**
     * Pressed-look flags for the five banner buttons on the results screen.
     */
    private boolean[] optionSelected = new boolean[5];
    /**
     * Field initialisers run before the constructor body, so these positions come from the static
     * scaling helpers alone: scaleX(73) is 233 and scaleYValue(10) is 24.
     */
    private int bannerX = scaleX(73);
    private int bannerY = scaleYValue(10);
    private int panelX = scaleX(23);
    /**
     * Y of the results panel, starting 300 px above the screen. drawLevelComplete moves it down by
     * 20 until it reaches 0, then by 10 while it is under 21, so it rests at 30. That value equals
     * scaleYValue(13) - 1, which reveals the panel's contents.
     */
    private int panelY = -300;
    /**
     * Y of the new-record badge, raised by 30 per frame while it is under 28. From the initial
     * -300 it rests at 30; from the -200 set by resetGame it rests at 40.
     */
    private int recordY = -300;
    private int panelW = scaleX(50);
    private int panelH = scaleX(50);
    private int starRowX;
    private int starRowY;
    private int starW;
    private int starH;
    private int spacingX;
    private int spacingY;
    private int overallX;
    private int overallY;
    private int levelIconX;
    private int levelIconY;
    private int buttonRowX;
    private int buttonRowY;
    private boolean starAnimActive;
    private int totalScore;
    private int bonusScore;
    private int earnedStars;
    /**
     * Screen positions of the three star slots on the results panel, recomputed each frame as the
     * panel moves.
     */
    private int[][] starSlots = new int[3][2];
    private int dialogX = scaleX(26);
    private int dialogY = scaleYValue(29);
    private int dialogW = scaleX(46);
    private int dialogH = scaleYValue(41);
    private int scoreTextX;
    private int scoreLineX;
    private int scoreLineW;
    private boolean connecting;
    private int starAnimIndex = 0;
    /**
     * Where each earned star is drawn. The stars stay off screen until the star animation pins
     * them to their slots, and resetGame moves the x values back to -500.
     */
    private int[] starHitX = {500, 500, 500};
    private int[] starHitY = {-100, -100, -100};
    private int searchStart;
    private int searchEnd;
    private String storeText;
    private Form nameForm;
    private Form feedbackForm;
    private TextField nameField;
    private TextField feedbackNameField;
    private TextField feedbackTextField;
    private Command okCommand;
    /**
     * Chooses which form commandAction validates: false for the name form used to submit a score,
     * true for the feedback form.
     */
    private boolean feedbackMode;
    /**
     * True when the feedback form was opened with the stored player name, so commandAction skips
     * the name checks.
     */
    private boolean feedbackNameSet;
    private boolean hintShown;
    /**
     * Scratch values used by loadLevel to build each actor. The default is (55, 12), inactive and
     * still. The last actor of levels 8 and 9 gets its own position and is active and moving.
     */
    private int bossX = 55;
    private int bossY = 12;
    private boolean bossActive = false;
    private boolean bossMoves = false;
    /**
     * Number of entries in actors; every per-actor loop in drawGame, drawTeleportPair and
     * drawSpriteAndBounce runs to this bound.
     */
    private int actorCount = 0;
    private int backX = scaleX(88);
    private int backY = scaleYValue(0);
    private int panelWidth2 = scaleX(70);
    private int panelHeight2 = scaleYValue(85);
    private int dialogLeft;
    private int dialogTop;
    private int backButtonX;
    private int backButtonY;
    private int upButtonX;
    private int upButtonY;
    private int downButtonX;
    private int downButtonY;
    private boolean leftKeyHeld;
    private boolean rightKeyHeld;
    private String[] headerLabels = {
        "RANK", "NAME", "SCORE", "COUNTRY"
    };
    /**
     * Fixed five-row table drawn by drawScores while GameState.hasScores is true and nothing is
     * loading. When hasScores is false, the rows come from the GameState rank arrays instead.
     */
    private String[] playerNames = {
        "ELLIS", "FRANKIE", "DANA", "FOX", "HUGO"
    };
    private int[] highScores = { 15200, 12898, 10099, 6000, 4500 };
    private String[] countries = { "IND", "IND", "IND", "IND", "IND" };
    private int centerX;
    private int centerY;
    /**
     * Height used to centre the achievement list vertically around centerY.
     */
    private int listHeight = 220;
    /**
     * Running star total inside updateAchievements, reset to 0 after each achievement is checked.
     */
    private int sumStars = 0;
    private int likeX;
    private int likeY;
    /**
     * Position and size of the ending panel. endPanelY drops in from -300 the same way panelY
     * does, and the text appears once it passes 10.
     */
    private int endPanelX = scaleX(15);
    private int endPanelY = -300;
    private int endPanelW = scaleX(64);
    private int endPanelH = scaleX(64);
    private int creditsX = scaleX(50);
    /**
     * Random id from randomLong, stored together with the player name whenever commandAction
     * accepts a name.
     */
    private static long playerUid;
    /**
     * Gates the countdown in paint, the launcher steering and the FIRE launch. loadLevel sets it,
     * a win clears it, and the level 30 hint holds it false until the hint is dismissed.
     */
    private boolean timerRunning = false;
    /**
     * Set during scoring when the level completes an achievement group. It enables the banner in
     * drawGame until the banner has shown for 30 frames.
     */
    private boolean bonusShown;
    /**
     * Left x and centre y of the two floor switches, set each frame by drawGame from the level
     * number.
     */
    private int switch1X = 0;
    private int switch2X = 0;
    private int switch1Y = 0;
    private int switch2Y = 0;
    /**
     * Latches set by the hit tests. Once true they stay true until resetGame, so a switch stays
     * pressed after the penguin leaves it.
     */
    private boolean switch1Hit = false;
    private boolean switch2Hit = false;
    private boolean switch1Pressed = false;
    private boolean switch2Pressed = false;
    /**
     * Slab and switch positions recorded on every key press during play. While switchesSynced is
     * true, drawGame targets the bones back to them: the slab's x on level 27 and the y values
     * elsewhere.
     */
    private int switchY1;
    private int switchY2;
    private int switchX;
    private boolean switchesSynced = false;
    /**
     * Frame counter for the destruction animation of a penguin that touched a hazard tile. One
     * counter serves every destroyed bone, and the hazard test resets it to 0.
     */
    private int fireballTicks = 0;
    /**
     * Radius in pixels of the circle bone being drawn, taken from its kind value shifted right by
     * 12.
     */
    private int ballRadius;
    /**
     * Set together with levelWon on reaching the goal. The results screen reads it to choose
     * between the win layout with nine choices and the loss layout with seven.
     */
    private boolean levelComplete = false;
    private boolean inRange = false;
    /**
     * One-based selections on the main menu (1 to 9), the pause menu (1 to 4) and the results
     * screen (1 to 9 after a win, 1 to 7 after a loss). Each returns to 1 after FIRE.
     */
    private int mainMenuChoice = 1;
    private int pauseChoice = 1;
    private int resultChoice = 1;
    /**
     * Set when the main menu is entered from the intro. Arrow and FIRE keys on the menu are
     * ignored until the four column buttons finish sliding in.
     */
    private boolean menuAnimating;
    /**
     * Sum of the stored scores of every level. It is recomputed at scoring time, shown as the
     * overall score and sent by submitScore.
     */
    private int finalScore;

    /**
     * Loads every resource once and sets up persistent state. Later steps read earlier ones: the
     * menu sizes read the button sheet, and the frame offset tables read the penguin images, so
     * the order must be kept.
     */
    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        logoSprite = this.loadSprite("/logo.AF");
        // The animation gets its own AnimFile loaded from the same file, separate from logoSprite,
        // which the intro releases when it ends. The breaking cube below is set up the same way.
        logoAnim = new AnimSprite(this.loadSprite("/logo.AF"), 0);
        splashSprite = this.loadSprite("/splash.AF");
        menuBgSprite = this.loadSprite("/menubg.AF");
        menuButtonSprite = this.loadSprite("/menubtn.AF");
        backgroundSprite = this.loadSprite("/bg.AF");
        breakingCubeSprite = this.loadSprite("/breaking-cube.AF");
        breakingCubeAnim = new AnimSprite(this.loadSprite("/breaking-cube.AF"), 0);
        pauseSprite = this.loadSprite("/pause screen.AF");
        congratSprite = this.loadSprite("/congratulation.AF");
        switchSprite = this.loadSprite("/switch.AF");
        arrowSprite = this.loadSprite("/direction_arrow.AF");
        levelSelectSprite = this.loadSprite("/levelscreen.AF");
        winLostSprite = this.loadSprite("/win&lost.AF");
        help1Sprite = this.loadSprite("/help1.AF");
        help2Sprite = this.loadSprite("/help2.AF");
        help7Sprite = this.loadSprite("/help7.AF");
        help5Sprite = this.loadSprite("/help5.AF");
        help3Sprite = this.loadSprite("/help3.AF");
        help6Sprite = this.loadSprite("/help6.AF");
        help4Sprite = this.loadSprite("/help4.AF");
        achievementSprite = this.loadSprite("/achievement.AF");
        globleSprite = this.loadSprite("/globle.AF");
        aboutSprite = this.loadSprite("/aboutus.AF");
        breakingSlabSprite = this.loadSprite("/breaking slab.AF");
        multifireSprite = this.loadSprite("/multifire.AF");
        bunnySprite = this.loadSprite("/bunnyblast.AF");
        bannerSprite = this.loadSprite("/banner.AF");

        // The teleport sheet is static, so it is read only on the first construction and shared
        // afterwards.
        if (teleportSheet == null) {
            teleportSheet = new AnimFile();
            teleportSheet.load(AnimFile.readResource(
                    "/teleport.AF"), true);
        }

        if (teleportSheet != null) {
            // Animations 8 to 14 of the teleport sheet become the seven portal sprites that
            // drawTeleportPair pairs level by level.
            teleportAnimA = new AnimSprite(teleportSheet, 8);
            teleportAnimB = new AnimSprite(teleportSheet, 10);
            teleportAnimC = new AnimSprite(teleportSheet, 11);
            teleportAnimD = new AnimSprite(teleportSheet, 9);

            teleportAnimF = new AnimSprite(teleportSheet, 13);

            teleportAnimE = new AnimSprite(teleportSheet, 12);
            teleportAnimG = new AnimSprite(teleportSheet, 14);

            // The sizes of frames 48 and 49 serve as portal boxes: teleportMinX and teleportMinY
            // hold one size, teleportMaxX and teleportMaxY the other.
            teleportMinX = teleportSheet.frameWidth(48);
            teleportMinY = teleportSheet.frameHeight(48);
            teleportMaxX = teleportSheet.frameWidth(49);
            teleportMaxY = teleportSheet.frameHeight(49);
        }
        // Full-screen mode gives the canvas the whole display; all drawing assumes a 320x240 area,
        // and paint clips to it.
        setFullScreenMode(true);

        initialised = false;
        menuPositions = new int[9][2];
        achievementsEarned = new boolean[10];
        buttonBounds = new int[4][2];
        pauseSelected = new boolean[4];
        mainMenuSelected = new boolean[9];
        baseX = 20;
        baseY = 33;
        // Button size taken from frame 0 of the button sheet; it sets spacing and button positions
        // on every screen.
        menuItemWidth = menuButtonSprite.frameWidth(0);
        menuItemHeight = menuButtonSprite.frameHeight(0);
        slideRight = false;
        slideLeft = false;
        menuGap = menuButtonSprite.frameHeight(10);
        helpPending = new boolean[7];
        scoreStore = new ScoreStore();
        // Level index 0 is unlocked on every start, so a new player always has a level to choose.
        ScoreStore.unlockLevel(0, true);
        // Restores the achievement flags from the stars already stored.
        updateAchievements();

        // Platform string kept for the score URL. Names matching the first two checks are kept
        // whole; any other name is cut at its first slash, so "ABC/1.2" becomes "ABC".
        platformName = System.getProperty("microedition.platform");

        if (platformName.indexOf("Sony") != -1) {
            platformModel = platformName;
        }

        else if (platformName.indexOf("Samsung") != -1) {
            platformModel = platformName;
        }

        else {
            slashIndex = platformName.indexOf("/");
            platformModel = slashIndex != -1 ? platformName.substring(0, slashIndex) : platformName;
        }
        firstPlay = true;

        // All tutorials start pending; the flags are not stored, so a new canvas shows them again.
        for (int i = 0; i < 7; i++) {
            helpPending[i] = true;
        }
        // Must run before any link or score request is made, since it fills GameState's store code
        // and link fields.
        loadStoreConfig();
        // Both fonts come from the same strip with the same character list. The list order must
        // match the glyph order in the strip: digits and symbols first, then lower-case and
        // upper-case letters.
        smallFont = new BitmapFont(AnimFile.readResource(
                "/fontstrip.AF"),
                "0123456789!@$%&(),:.+=-" + "abcdefghijklmnopqrstuvwxyz"
                        + "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
                true);
        bigFont = new BitmapFont(AnimFile.readResource(
                "/fontstrip.AF"),
                "0123456789!@$%&(),:.+=-" + "abcdefghijklmnopqrstuvwxyz"
                        + "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
                true);
        // Three copies of winLostSprite animation 1, one per star, so each star keeps its own
        // frame position while it animates.
        fireAnims = new AnimSprite[3];
        for (int i = 0; i < 3; i++) {
            fireAnims[i] = new AnimSprite(winLostSprite, 1);
        }
        penguinAnims = new AnimSprite[5];
        for (int i = 0; i < 5; i++) {
            penguinAnims[i] = new AnimSprite(null, i);
        }
        // A failed image load only prints the stack trace and leaves the field null; loadLevel
        // checks tilesetImage before it builds the tile layer.
        try {
            tilesetImage = Image.createImage("/tileset.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            penguinImage1 = Image.createImage("/penguin-rotation1.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            penguinImage2 = Image.createImage("/penguin-rotation2.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            blackPenguinImage = Image.createImage("/black-penguin.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            facebookImage = Image.createImage("/fblike.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The level table is read here and read again by each loadLevel.
        levelData = readTextResource("newArr");
        // Start offsets of ten equal columns of a rotation strip; for example, a width of 300
        // gives 0, 30, 60, and so on up to 270.
        GameState.frameOffsets = new int[][] {{
                0,
                1 * penguinImage1.getWidth() / 10,
                2 * penguinImage1.getWidth() / 10,
                3 * penguinImage1.getWidth() / 10,
                4 * penguinImage1.getWidth() / 10,
                5 * penguinImage1.getWidth() / 10,
                6 * penguinImage1.getWidth() / 10,
                7 * penguinImage1.getWidth() / 10,
                8 * penguinImage1.getWidth() / 10,
                9 * penguinImage1.getWidth() / 10
        }};
        // This table replaces the one above, so the offsets that remain are those of
        // penguinImage2; drawRotatingImage uses them for both penguin images.
        GameState.frameOffsets = new int[][] {{
                0,
                1 * penguinImage2.getWidth() / 10,
                2 * penguinImage2.getWidth() / 10,
                3 * penguinImage2.getWidth() / 10,
                4 * penguinImage2.getWidth() / 10,
                5 * penguinImage2.getWidth() / 10,
                6 * penguinImage2.getWidth() / 10,
                7 * penguinImage2.getWidth() / 10,
                8 * penguinImage2.getWidth() / 10,
                9 * penguinImage2.getWidth() / 10
        }};
    }

    /**
     * Draws frame 0 of a sheet with fixed position arguments; every full-screen background goes
     * through it.
     */
    private static void drawSprite(AnimFile sprite, Graphics g) {
        sprite.drawFrame(g, 0, 100, 0, 0);
    }

    /**
     * Each call builds a new AnimFile, so two loads of the same file give independent sheets.
     */
    private AnimFile loadSprite(String fileName) {
        AnimFile animFile = new AnimFile();
        animFile.load(AnimFile.readResource(fileName), true);
        return animFile;
    }

    /**
     * Converts a percentage of the 320 px width to pixels, with integer division rounding down:
     * scaleX(50) is 160 and scaleX(88) is 281.
     */
    private static int scaleX(int value) {
        return value * 320 / 100;
    }

    /**
     * Converts a percentage of the 240 px height to pixels, rounding down: scaleYValue(13) is 31
     * and scaleYValue(9) is 21.
     */
    private static int scaleYValue(int value) {
        return value * 240 / 100;
    }

    /**
     * Puts the level-select screen back on page 1 with the cursor on level 1, and rebuilds the
     * page origin from baseX and baseY.
     */
    private void resetLayout() {
        slideOffset = 0;
        pageBaseX = baseX;
        pageBaseY = baseY;
        pageLeftX = pageBaseX + 37;
        pageTopY = pageBaseY + 5;
        pageCenterX = pageLeftX + cellHeight / 2;
        pageCenterY = pageTopY + cellHeight / 3;
        levelCursor = 0;
        page = 1;
    }

    /**
     * Called by the platform when the canvas is shown. If a level was in play, the game switches
     * to the pause menu with its slide animation and stops both end-of-level counters.
     */
    public final void showNotify() {
        if (GameState.state == 4) {
            animatingMenu = true;
            GameState.state = 12;
            victoryActive = false;
            timerActive = false;
        }
    }

    /**
     * Same pause as showNotify, so leaving the screen in the middle of a level also lands on the
     * pause menu.
     */
    public final void hideNotify() {
        if (GameState.state == 4) {
            animatingMenu = true;
            GameState.state = 12;
            victoryActive = false;
            timerActive = false;
        }
    }

    /**
     * Moves the pause buttons back above the screen and restores the first stop, so the next pause
     * replays the slide from the start.
     */
    private void resetBars() {
        pauseItemY[0] = -50;
        pauseItemY[1] = -50;
        pauseItemY[2] = -50;
        pauseItemY[3] = -50;
        pauseAnimIndex = 0;
        pauseStopY = 50;
    }

    /**
     * Draws the pause menu over the background and, while animatingMenu is set, advances its
     * slide-in animation by one step.
     */
    private void drawMenu(Graphics g) {
        drawSprite(backgroundSprite, g);
        // The current choice is marked on every frame; the key handler clears the old mark before
        // it changes pauseChoice.
        pauseSelected[pauseChoice - 1] = true;
        pauseX = scaleX(50) - pauseSprite.frameWidth(2) / 2;
        // Buttons are drawn from last to first; the lower two, indices 2 and 3, sit 10 px further
        // left. Their positions are recorded in buttonBounds.
        for (int i = 3; i >= 0; i--) {
            if (i > 1) {
                pauseSprite.paintFrame(g, pauseIconIds[i], pauseSelected[i] ?
                        1 : 0, pauseX - 10, pauseItemY[i], 0);
                buttonBounds[i][0] = pauseX - 10;
                buttonBounds[i][1] = pauseItemY[i];
            }
            else {
                pauseSprite.paintFrame(g, pauseIconIds[i], pauseSelected[i] ?
                        1 : 0, pauseX, pauseItemY[i], 0);
                buttonBounds[i][0] = pauseX;
                buttonBounds[i][1] = pauseItemY[i];
            }
        }

        // Slide the pause buttons down one after another
        if (animatingMenu) {
            // Only one button moves at a time. It drops 10 px per frame, and when it reaches
            // pauseStopY the next button starts from the same y and aims menuGap + 16 lower. The
            // stop test is an equality, so every distance must be a multiple of 10; the first
            // button goes from -50 to 50 in 10 frames.
            if (pauseAnimIndex < 4) {
                pauseItemY[pauseAnimIndex] += 10;
                if (pauseItemY[pauseAnimIndex] == pauseStopY) {
                    pauseAnimIndex++;
                    if (pauseAnimIndex < 4) {
                        pauseItemY[pauseAnimIndex] = pauseItemY[
                                pauseAnimIndex - 1];
                        pauseStopY = pauseStopY + menuGap + 16;
                    }
                }
            }

            else {
                animatingMenu = false;
            }
        }
    }

    /**
     * Draws the results screen for both outcomes. Layout values are recomputed from panelY on
     * every frame, so everything moves with the dropping panel. The scores, banners and dialogs
     * appear only once the panel has settled.
     */
    private void drawLevelComplete(Graphics g) {
        spacingX = 15;
        spacingY = 5;
        starRowX = panelX + scaleX(4);
        starRowY = panelY + scaleYValue(4);
        starW = winLostSprite.frameWidth(0);
        starH = winLostSprite.frameHeight(0);
        overallX = scaleX(65);
        overallY = scaleYValue(89);
        levelIconX = scaleX(2);
        levelIconY = scaleYValue(89);
        buttonRowX = panelX - scaleX(2);
        buttonRowY = panelY + scaleYValue(60);

        // Drop-in trace: from -300 the panel moves 20 px per frame to 0, then 10 px per frame
        // through 10 and 20 to 30. At 30 it is no longer under scaleYValue(9), which is 21, so it
        // stops.
        if (panelY < scaleYValue(0)) {
            panelY += 20;
        }

        if (panelY >= scaleYValue(0) && panelY < scaleYValue(9)) {
            panelY += 10;
        }
        drawSprite(backgroundSprite, g);
        drawPanelBase(panelX, panelY, panelW, panelH, g);
        // After a win, choice 1 is the left-arrow button, so its pressed look is forced while
        // resultChoice is 1.
        if (levelComplete && resultChoice == 1) {
            leftArrowOn = true;
            rightArrowOn = false;
        }

        if (levelComplete) {
            winLostSprite.paintFrame(g, 0, 0, starRowX, starRowY, 0);
            starSlots[0][0] = starRowX;
            starSlots[0][1] = starRowY;
            // The middle slot is raised 30 px. The shift binds more loosely than the addition, so
            // the third slot sits (starW + spacingX) << 1 to the right; with starW at 30 that is
            // 90 px right of the first slot.
            winLostSprite.paintFrame(g, 0, 0, starRowX +
                    (starW + spacingX), starRowY - 30, 0);
            starSlots[1][0] = starRowX + (starW + spacingX);
            starSlots[1][1] = starRowY - 30;
            winLostSprite.paintFrame(g, 0, 0, starRowX +
                    (starW + spacingX << 1), starRowY, 0);
            starSlots[2][0] = starRowX + (starW + spacingX << 1);
            starSlots[2][1] = starRowY;
        }
        // Buttons below the panel: right arrow and the button lit by toggleOn3. A win adds the
        // left arrow and the button lit by toggleOn1, 35 px higher.
        globleSprite.paintFrame(g, 1, rightArrowOn ? 1 : 0, buttonRowX +
                menuItemWidth, buttonRowY, 0);

        globleSprite.paintFrame(g, 2, toggleOn3 ? 1 : 0, buttonRowX +
                (menuItemWidth << 1) + globleSprite.frameWidth(3) / 2,
                buttonRowY, 0);

        if (levelComplete) {
            globleSprite.paintFrame(g, 0, leftArrowOn ? 1 : 0, buttonRowX,
                    buttonRowY - 35, 0);

            globleSprite.paintFrame(g, 3, toggleOn1 ? 1 : 0, buttonRowX +
                    menuItemWidth * 3 + globleSprite.frameWidth(3) / 2,
                    buttonRowY - 35, 0);
        }

        // Content shows only once panelY has come to rest at 30, which equals scaleYValue(13) - 1.
        if (panelY == scaleYValue(13) - 1) {
            winLostSprite.paintFrame(g, levelComplete ? 3 : 2,
                    0, scaleX(38), scaleYValue(25), 0);
            // Four banner links stacked by the banner frame height, plus a fifth at the top left;
            // optionSelected gives each one its pressed look.
            for (int i = 0; i < 4; i++) {
                bannerSprite.paintFrame(g, i, optionSelected[i] ? 1 : 0,
                        bannerX, bannerY +
                                bannerSprite.frameHeight(1) * i, 0);
            }

            bannerSprite.paintFrame(g, 4, optionSelected[4] ? 1 : 0,
                    scaleX(3), scaleYValue(5), 0);

            if (!levelComplete) {
                smallFont.drawString(g, "Don't give up Bravo!",
                        scaleX(48), scaleYValue(40), 1);
                smallFont.drawString(g, "You can do it.....",
                        scaleX(48), scaleYValue(50), 1);
            }

            if (levelComplete) {
                if (recordY < scaleYValue(12)) {
                    recordY += 30;
                }

                // A new record adds the badge and moves the score text and underline to fit beside
                // it.
                if (GameState.newRecord) {
                    winLostSprite.paintFrame(g, 6, 0, scaleX(0),
                            recordY, 0);
                    scoreTextX = scaleX(52);
                    scoreLineX = scaleX(35);
                    scoreLineW = 110;
                }

                else {
                    scoreTextX = scaleX(49);
                    scoreLineX = scaleX(28);
                    scoreLineW = 130;
                }

                if (levelComplete) {
                    // Star slots fill one by one as each star animation finishes
                    if (starAnimActive) {
                        // tick() reporting the end of a star's animation pins that star to its
                        // slot. The next star only starts while more stars remain, so
                        // starAnimIndex never goes past earnedStars - 1; the last one ends the
                        // animation.
                        if (fireAnims[starAnimIndex].tick()) {
                            starHitX[starAnimIndex] =
                                    starSlots[starAnimIndex][0];
                            starHitY[starAnimIndex] =
                                    starSlots[starAnimIndex][1];
                            collectedCount++;

                            if (starAnimIndex < earnedStars - 1) {
                                starAnimIndex++;
                            } else {
                                starAnimActive = false;
                            }
                        }

                        else if (starAnimIndex == earnedStars) {
                            starAnimActive = false;
                        }
                        // The star animation now running is painted at its slot until tick reports
                        // its end.
                        fireAnims[starAnimIndex].paintFrame(g,
                                starSlots[starAnimIndex][0],
                                starSlots[starAnimIndex][1], 0, false);
                    }
                    // Earned stars are painted at starHitX and starHitY on every frame; a star not
                    // yet pinned is still at its off-screen start.
                    for (int i = 0; i < earnedStars; i++) {
                        winLostSprite.paintFrame(g, 1, 2,
                                starHitX[i], starHitY[i], 0);
                    }
                }
                // Best score for this level. levelNumber is one-based, while ScoreStore indexes
                // levels from 0.
                smallFont.drawString(g, "Best Score  " +
                        ScoreStore.getBestScore(
                                levelNumber - 1),
                        scoreTextX, scaleYValue(30) +
                                smallFont.getHeight(), 1);

                smallFont.drawString(g, "Level Score " + levelScore,
                        scoreTextX, scaleYValue(31) + (smallFont.getHeight() << 1), 1);

                smallFont.drawString(g, "Bonus Score " + bonusScore,
                        scoreTextX, scaleYValue(31) + smallFont.getHeight() * 3, 1);

                smallFont.drawString(g, "Total Score " + totalScore,
                        scoreTextX, scaleYValue(33) + (smallFont.getHeight() << 2), 1);

                smallFont.drawString(g, "Overall Score ", overallX,
                        overallY - (smallFont.getHeight() << 1), 0);

                smallFont.drawString(g, "" + finalScore,
                        overallX + winLostSprite.frameWidth(6) / 2,
                        overallY - smallFont.getHeight(), 1);
                // White underline beneath the score lines; its x and width follow the record or
                // non-record layout chosen above.
                g.setColor(255, 255, 255);
                g.fillRect(scoreLineX, scaleYValue(25) +
                        smallFont.getHeight() * 5 + 5, scoreLineW, 2);

                // Network dialogs: a missing data connection takes precedence over the connecting
                // message.
                if (GameState.dataUnavailable) {
                    drawPanel(g, dialogX, dialogY, dialogW, dialogH,
                            true);

                    smallFont.drawString(g,
                            "  Data connection  ", scaleX(50), scaleYValue(40), 1);

                    smallFont.drawString(g, "  not available.",
                            scaleX(50), scaleYValue(50), 1);
                }

                else if (GameState.loading) {
                    connecting = true;
                    if (connecting) {
                        drawPanel(g, dialogX, dialogY, dialogW, dialogH,
                                true);

                        bigFont.drawString(g, "Connecting.....",
                                dialogX + dialogW / 2 -
                                        smallFont.stringWidth("Connecting.....") / 2,
                                dialogY + dialogH / 2 -
                                        smallFont.stringHeight("LOADING....."),
                                0);
                    }
                }
                // The success dialog needs state 5, a finished and successful submission, and
                // hasScores cleared. Either soft key in state 5 clears these flags and so
                // dismisses it.
                if (GameState.state == 5 && GameState.submitDone
                        && GameState.submitOk && !GameState.hasScores) {
                    drawPanel(g, dialogX, dialogY, dialogW, dialogH,
                            true);

                    smallFont.drawString(g, "SCORE SUBMITTED",
                            dialogX + dialogW / 2 -
                                    smallFont.stringWidth("SCORE SUBMITTED") / 2,
                            dialogY + dialogH / 2 - (smallFont.stringHeight(
                                    "SCORE SUBMITTED") << 1),
                            0);

                    smallFont.drawString(g, "SUCCESSFULLY",
                            dialogX + dialogW / 2 -
                                    smallFont.stringWidth("SUCCESSFULLY") / 2,
                            dialogY + dialogH / 2 - smallFont.stringHeight(
                                    "SUCCESSFULLY") + spacingY, 0);
                }
                // Same dialog for a feedback submission, keyed on feedbackOk instead of submitOk.
                if (GameState.state == 5 && GameState.submitDone
                        && GameState.feedbackOk && !GameState.hasScores) {
                    drawPanel(g, dialogX, dialogY, dialogW, dialogH,
                            true);

                    smallFont.drawString(g, "FEEDBACK SUBMITTED",
                            dialogX + dialogW / 2 - smallFont.stringWidth(
                                    "FEEDBACK SUBMITTED") / 2,
                            dialogY + dialogH / 2 - (smallFont.stringHeight(
                                    "SCORE SUBMITTED") << 1),
                            0);

                    smallFont.drawString(g, "SUCCESSFULLY",
                            dialogX + dialogW / 2 - smallFont.stringWidth(
                                    "SUCCESSFULLY") / 2,
                            dialogY + dialogH / 2 -
                                    smallFont.stringHeight("SUCCESSFULLY") + spacingY,
                            0);
                }
            }
            // The overall-score and level icons are drawn last on a win, above the text.
            if (levelComplete) {
                winLostSprite.paintFrame(g, 5, 0, overallX, overallY, 0);
                winLostSprite.paintFrame(g, 4, 0, levelIconX, levelIconY, 0);
            }
        }
    }

    /**
     * Draws two concentric filled ellipses, the inner one inset by 2 px, which leaves a dark 2 px
     * rim around the light panel.
     */
    private static void drawPanelBase(int x, int y, int w, int h, Graphics g) {
        g.setColor(3, 69, 121);
        g.fillArc(x, y, w, h, 0, 360);
        g.setColor(7, 170, 251);
        g.fillArc(x + 2, y + 2, w - 4, h - 4, 0, 360);
    }

    /**
     * Sends the overall score once GameState.hasScores is set. The query carries the encoded
     * stored name, finalScore, the name followed by the uid digits as the id (name abc with uid 42
     * gives abc42), the store code, a fixed resolution and the platform model. The store is opened
     * only around these reads.
     */
    private void submitScore() {
        if (GameState.hasScores) {
            ScoreStore.open();
            String onlineUrl =
                    "http://scores.example/scorecenter2/index.php?gamename=FrozenPenguin&&player="
                    + urlEncode(ScoreStore.getPlayerName())
                    + "&&score="
                    + finalScore
                    + "&&data=submit&&uid="
                    + urlEncode(ScoreStore.getPlayerName()
                    + ""
                    + ScoreStore.getPlayerUid())
                    + "&&store="
                    + GameState.storeCode
                    + "&&res="
                    + 240
                    + "x"
                    + 320
                    + "Model"
                    + platformModel;
            // Starts the request with mode 1, the same mode the feedback request uses; the
            // score-list requests use mode 0.
            httpRequest = new HttpRequest(onlineUrl, false);
            httpRequest.start(1);
            ScoreStore.close();
        }
    }

    /**
     * Reads /store.txt and copies the value of each KEY- entry into GameState: the value runs from
     * just after the key to the next '#', so STORE-12# yields 12. Every key must appear in the
     * file with a '#' after its value.
     */
    private void loadStoreConfig() {
        InputStream resourceStream =
                this.getClass().getResourceAsStream("/store.txt");
        int ch;
        StringBuffer buffer = new StringBuffer();
        try {
            // Each byte becomes one char, so only single-byte text is read as written.
            while ((ch = resourceStream.read()) != -1) {
                buffer.append((char) ch);
            }
            storeText = buffer.toString();
            resourceStream.close();
        } catch (Exception e) {
        }
        searchStart = storeText.indexOf("STORE-");
        searchStart += "STORE-".length();
        searchEnd = storeText.indexOf("#", searchStart);
        GameState.storeCode = storeText.substring(searchStart, searchEnd);

        searchStart = storeText.indexOf("FACEBOOK-");
        searchStart += "FACEBOOK-".length();
        searchEnd = storeText.indexOf("#", searchStart);
        GameState.facebookUrl = storeText.substring(searchStart, searchEnd);

        searchStart = storeText.indexOf("LEADER-");
        searchStart += "LEADER-".length();
        searchEnd = storeText.indexOf("#", searchStart);
        storeText.substring(searchStart, searchEnd);

        searchStart = storeText.indexOf("MOREGAMES-");
        searchStart += "MOREGAMES-".length();
        searchEnd = storeText.indexOf("#", searchStart);
        GameState.moreGamesUrl = storeText.substring(searchStart, searchEnd);

        searchStart = storeText.indexOf("SPARKY-");
        searchStart += "SPARKY-".length();
        searchEnd = storeText.indexOf("#", searchStart);
        GameState.sparkyUrl = storeText.substring(searchStart, searchEnd);

        searchStart = storeText.indexOf("GREEDY-");
        searchStart += "GREEDY-".length();
        searchEnd = storeText.indexOf("#", searchStart);
        GameState.greedyUrl = storeText.substring(searchStart, searchEnd);

        // Keys are matched case by case, so GREEDY- and GReedy- are two separate entries with two
        // separate links.
        searchStart = storeText.indexOf("GReedy-");
        searchStart += "GReedy-".length();
        searchEnd = storeText.indexOf("#", searchStart);
        GameState.greedyAltUrl = storeText.substring(searchStart, searchEnd);

        searchStart = storeText.indexOf("FLUMMOX-");
        searchStart += "FLUMMOX-".length();
        searchEnd = storeText.indexOf("#", searchStart);
        GameState.flummoxUrl = storeText.substring(searchStart, searchEnd);

        searchStart = storeText.indexOf("SNAP-");
        searchStart += "SNAP-".length();
        searchEnd = storeText.indexOf("#", searchStart);
        GameState.snapUrl = storeText.substring(searchStart, searchEnd);

    }

    /**
     * Clears every pressed-look flag so the next screen starts with no stale highlights; paint and
     * the key handlers then mark the current choice again.
     */
    private void resetFlags() {
        for (int i = 0; i < GameState.levelCount; i++) {
            levelSelected[i] = false;
        }
        for (int i = 0; i < 8; i++) {
            mainMenuSelected[i] = false;
        }
        toggleOn1 = false;
        toggleOn2 = false;
        toggleOn3 = false;
        leftArrowOn = false;
        downArrowOn = false;
        rightArrowOn = false;
        upArrowOn = false;
        hintShown = false;
        for (int i = 0; i < 5; i++) {
            optionSelected[i] = false;
        }
    }

    /**
     * Draws the three help pages side by side, shifted left by scrollPos. When a scroll lands on
     * 0, 320 or 640, it records the new page number and stops the scroll.
     */
    private void drawHelp(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 640, 360);
        pageBaseX = baseX;
        pageBaseY = baseY - 5;
        pageLeftX = pageBaseX + 37;
        pageTopY = pageBaseY + scaleYValue(2);
        pageBaseX -= scrollPos;
        drawSprite(backgroundSprite, g);
        // A scroll ends only on an exact match, so the 40 px steps of applyScroll must divide 320;
        // moving one page takes 8 steps.
        if (scrollPos == 320 && scrollRight) {
            scrollRight = false;
            page = 2;
        }

        if (scrollPos == 640 && scrollRight) {
            scrollRight = false;
            page = 3;
        }

        if (scrollPos == 0 && scrollLeft) {
            scrollLeft = false;
            page = 1;
        }

        if (scrollPos == 320 && scrollLeft) {
            scrollLeft = false;
            page = 2;
        }

        // Each page is drawn 320 px right of the one before, so scrollPos decides which page is on
        // screen.
        for (int i = 0; i < 3; i++) {
            // Page 1 shows the back button, frame 2; the other pages show frame 4 in that corner.
            globleSprite.paintFrame(g, (i == 0) ? 2 : 4, (i == 0) ?
                    (toggleOn3 ? 1 : 0) : 0, pageBaseX -
                    scaleX(6), 120 - menuItemHeight / 2, 0);

            // The forward button is drawn only while page is 1 or 2, because page 3 is the last.
            if (page == 1) {
                globleSprite.paintFrame(g, 3, toggleOn1 ? 1 : 0, 320 -
                        (pageBaseX + scaleX(6)),
                        120 - menuItemHeight / 2,
                        0);
            }
            if (page == 2) {
                globleSprite.paintFrame(g, 3, toggleOn1 ? 1 : 0,
                        320 - (pageBaseX + scaleX(6)),
                        120 - menuItemHeight / 2, 0);
            }
            drawPanel(g, pageBaseX + scaleX(9), pageBaseY, panelWidth2,
                    panelHeight2, false);
            if (i == 0) {
                help1Sprite.paintFrame(g, 0, 0, pageBaseX +
                        scaleX(10), pageBaseY + scaleYValue(2),
                        0);

                help1Sprite.paintFrame(g, 1, 0,
                        pageBaseX + scaleX(50), pageBaseY +
                        scaleYValue(6),
                        0);
                menuButtonSprite.paintFrame(g, 6, 0, scaleX(30) +
                        pageBaseX, scaleYValue(2), 0);
                help2Sprite.drawFrame(g, 0, pageBaseX +
                        scaleX(10), pageBaseY +
                        scaleYValue(21) + help1Sprite.frameWidth(0),
                        0);
            }
            if (i == 1) {
                help3Sprite.drawFrame(g, 0, pageBaseX +
                        scaleX(10), pageBaseY +
                        scaleYValue(2), 0);
                help7Sprite.drawFrame(g, 0, pageBaseX +
                        scaleX(16) + help3Sprite.frameWidth(0),
                        pageBaseY + scaleYValue(1), 0);
                help5Sprite.drawFrame(g, 0, pageBaseX +
                        scaleX(25), pageBaseY +
                        scaleYValue(4) + help3Sprite.frameWidth(0), 0);
                menuButtonSprite.paintFrame(g, 6, 0, scaleX(30) +
                        pageBaseX, scaleYValue(2), 0);
            }
            if (i == 2) {
                help6Sprite.drawFrame(g, 0, pageBaseX +
                        scaleX(24), pageBaseY +
                        scaleYValue(4), 0);
                help4Sprite.drawFrame(g, 0, pageBaseX +
                        scaleX(8), pageBaseY +
                        help5Sprite.frameHeight(0) + scaleYValue(16),
                        0);
                menuButtonSprite.paintFrame(g, 6, 0, scaleX(30) +
                        pageBaseX, scaleYValue(2), 0);
            }
            // Moves the origin to the next page for the next pass of the loop.
            pageBaseX += 320;
            pageLeftX += 320;
        }
    }

    /**
     * Moves the help pages 40 px in the active direction. Paint calls it once per frame while a
     * scroll runs, and the key handler adds one extra step when it starts some scrolls.
     */
    private void applyScroll() {
        if (scrollRight) {
            scrollPos += 40;
        }

        if (scrollLeft) {
            scrollPos -= 40;
        }
    }

    /**
     * Draws a rounded panel with a 3 px dark border and can add globle frame 8. As a side effect
     * it resets spacing and recomputes backX, dialogLeft and dialogTop, which later drawing reads.
     */
    private void drawPanel(Graphics g, int x,
            int y, int w, int h, boolean showIcon) {
        spacingY = 5;
        spacingX = 5;
        // The back button hugs the right edge with a 5 px margin; until the first drawPanel call,
        // backX keeps its initial value of scaleX(88), which is 281.
        backX = 320 - menuItemWidth - spacingX;
        // The icon is centred on the screen; with a panel width of 147 and a button width of 40 it
        // lands at x 160 - 73 - 20 = 67.
        dialogLeft = 160 - w / 2 - menuItemWidth / 2;
        dialogTop = 120 - h / 2 - menuItemHeight / 2;
        g.setColor(3, 69, 121);
        g.fillRoundRect(x - 3, y - 3, w + 6, h + 6, 20, 20);
        g.setColor(7, 170, 251);
        g.fillRoundRect(x, y, w, h, 20, 20);
        if (showIcon) {
            globleSprite.paintFrame(g, 8, 0, dialogLeft, dialogTop, 0);
        }
    }

    /**
     * Draws the score screen in two modes. While hasScores is set and nothing is loading, it shows
     * the fixed table; when hasScores is false, it shows the downloaded ranks from rankPage
     * onward. The up and down buttons light while their keys are held.
     */
    private void drawScores(Graphics g) {
        centerX = 160;
        centerY = 120;
        spacingY = 5;
        spacingX = 5;
        backButtonX = scaleX(0);
        backButtonY = centerY - menuItemHeight / 2;
        upButtonX = scaleX(89);
        upButtonY = scaleYValue(20);
        downButtonX = scaleX(89);
        downButtonY = scaleYValue(70);
        drawSprite(backgroundSprite, g);
        drawPanel(g, scaleX(13), scaleYValue(10), scaleX(70) + 15,
                scaleYValue(85), false);
        menuButtonSprite.drawFrame(g, 9, centerX -
                menuButtonSprite.frameWidth(11) / 2, scaleYValue(3), 0);
        globleSprite.paintFrame(g, 2, toggleOn3 ? 1 : 0, backButtonX, backButtonY,
                0);

        if (GameState.hasScores && !GameState.loading) {
            bigFont.drawString(g, "" + headerLabels[0] + "   " +
                    headerLabels[1] + "   " + headerLabels[2] +
                    "   " + headerLabels[3],
                    scaleX(13), upButtonY + spacingY, 0);
            // Five rows spaced spacingY * 6, that is 30 px apart, below the header.
            for (int i = 0; i < 5; i++) {
                bigFont.drawString(g, "" + (i + 1),
                        scaleX(18), upButtonY + menuItemHeight * 3 / 4
                        + spacingY * 6 * i,
                        1);

                bigFont.drawString(g, playerNames[i],
                        scaleX(29), upButtonY + menuItemHeight * 3 / 4
                        + spacingY * 6 * i, 0);

                bigFont.drawString(g, "" + highScores[i],
                        scaleX(54), upButtonY + menuItemHeight * 3 / 4
                        + spacingY * 6 * i,
                        1);

                bigFont.drawString(g, countries[i],
                        scaleX(73) + spacingX * 3,
                        upButtonY + menuItemHeight * 3 / 4
                        + spacingY * 6 * i, 1);
            }
            // Drawing the fixed table clears any earlier data-unavailable flag.
            GameState.dataUnavailable = false;
        }

        else if (GameState.loading) {
            bigFont.drawString(g, "LOADING.....",
                    centerX - smallFont.stringWidth("LOADING.....") / 2,
                    centerY - smallFont.stringHeight("LOADING....."),
                    0);
        }
        if (!GameState.hasScores) {
            bigFont.drawString(g, "" + headerLabels[0] +
                    "   " + headerLabels[1] + "   " + headerLabels[2]
                    + "  " + headerLabels[3],
                    scaleX(14), upButtonY + spacingY, 0);
            for (int i = 0; i < 5; i++) {
                // Rows past the number of downloaded ranks are skipped. With rankPage at 3, the
                // rows show ranks 3 to 7 from indices 2 to 6.
                if (i < GameState.rankCount) {
                    bigFont.drawString(g, (rankPage + i) + "",
                            scaleX(18), upButtonY + menuItemHeight * 3 / 4
                            + spacingY * 6 * i,
                            1);

                    bigFont.drawString(g, GameState.rankNames[
                            rankPage + i - 1],
                            scaleX(31), upButtonY + menuItemHeight * 3 / 4
                            + spacingY * 6 * i, 0);

                    bigFont.drawString(g, GameState.rankScores[
                            rankPage + i - 1],
                            scaleX(56), upButtonY + menuItemHeight * 3 / 4
                            + spacingY * 6 * i,
                            1);

                    bigFont.drawString(g, GameState.rankCountries[
                            rankPage + i - 1],
                            scaleX(71) + spacingX * 3,
                            upButtonY + menuItemHeight * 3 / 4
                            + spacingY * 6 * i, 1);
                }
            }

            // "Your Rank" appears only when a rank has arrived and the store holds a player
            // record; otherwise the line invites a submission.
            try {
                if (GameState.rank != null &&
                        ScoreStore.recordStore.getNumRecords() != 0) {
                    bigFont.drawString(g,
                            "Your Rank : " + GameState.rank,
                            scaleX(13), scaleYValue(14), 0);
                }

                else {
                    bigFont.drawString(g,
                            "Submit your score",
                            scaleX(13), scaleYValue(14), 0);
                }
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            }
        }

        globleSprite.paintFrame(g, 7, leftKeyHeld ? 1 : 0,
                upButtonX, upButtonY, 0);
        globleSprite.paintFrame(g, 6, rightKeyHeld ? 1 : 0,
                downButtonX, downButtonY, 0);
    }

    /**
     * Draws a window of three achievements starting at achievementOffset. Entries not yet earned
     * get the cover frame 10 on top of their icon.
     */
    private void drawAchievements(Graphics g) {
        centerX = 160;
        centerY = 120;
        spacingX = 5;
        spacingY = 55;
        backButtonX = scaleX(1);
        backButtonY = centerY - menuItemHeight / 2;
        upButtonX = scaleX(88);
        upButtonY = scaleYValue(20);
        downButtonX = scaleX(88);
        downButtonY = scaleYValue(70);
        drawSprite(backgroundSprite, g);
        drawPanel(g, scaleX(15), scaleYValue(10), panelWidth2,
                panelHeight2, false);
        menuButtonSprite.drawFrame(g, 11, centerX -
                menuButtonSprite.frameWidth(11) / 2, scaleYValue(3), 0);
        globleSprite.paintFrame(g, 2, toggleOn3 ? 1 : 0, backButtonX, backButtonY,
                0);

        globleSprite.paintFrame(g, 7, leftKeyHeld ? 1 : 0,
                upButtonX, upButtonY, 0);
        globleSprite.paintFrame(g, 6, rightKeyHeld ? 1 : 0,
                downButtonX, downButtonY, 0);
        for (int i = 0; i < 3; i++) {
            achievementSprite.drawFrame(g, achievementOffset + i,
                    scaleX(18), centerY - listHeight / 2 +
                            (spacingY << 3) +
                            (achievementSprite.frameHeight(3) + (spacingY << 2)) * i,
                    0);

            if (!achievementsEarned[achievementOffset + i]) {
                achievementSprite.drawFrame(g, 10, scaleX(18),
                        centerY - listHeight / 2 + (
                                achievementSprite.frameHeight(3) - achievementSprite.frameHeight(1))
                                + (spacingY << 3)
                                + (achievementSprite.frameHeight(3) + (spacingY << 2)) * i,
                        0);
            }

            if (achievementsEarned[achievementOffset + i]) {
                // Each step asks for 9 more stars, so entry 2 reads 27. This matches
                // updateAchievements, which needs three stars on each of 3 * (i + 1) levels.
                bigFont.drawString(g, "Collected " + 9 *
                        (achievementOffset + i + 1) + " Stars ",
                        scaleX(24) +
                                achievementSprite.frameWidth(0),
                        scaleYValue(24) + (15 + (achievementSprite.frameHeight(0) +
                                spacingY)) * i, 0);

                bigFont.drawString(g, "Consecutively",
                        scaleX(24) +
                                achievementSprite.frameWidth(0),
                        scaleYValue(29) +
                                (15 + (achievementSprite.frameHeight(0) + spacingY)) * i,
                        0);

            }

            else {
                bigFont.drawString(g, "Collect " + 9 *
                        (achievementOffset + i + 1) + " Stars",
                        scaleX(24) +
                                achievementSprite.frameWidth(0),
                        scaleYValue(24) + (15 + (achievementSprite.frameHeight(0) +
                                spacingY)) * i, 0);

                bigFont.drawString(g, "Consecutively",
                        scaleX(24) +
                                achievementSprite.frameWidth(0),
                        scaleYValue(29) +
                                (15 + (achievementSprite.frameHeight(0) + spacingY)) * i,
                        0);

            }
        }
    }

    /**
     * Sets achievement i when the stars of levels 0 to 3 * i + 2 add up to 9 * (i + 1). Since
     * setStars stores 1 to 3, that total means every one of those levels has three stars. Flags
     * are only ever set here, never cleared; achievement 9 covers levels 0 to 29.
     */
    private void updateAchievements() {
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < (i + 1) * 3; j++) {
                sumStars += ScoreStore.getStars(j);
            }
            // For i = 1 the six levels must total 18; five three-star levels and one two-star
            // level give 17 and leave the flag as it was.
            if (sumStars == 9 * (i + 1)) {
                achievementsEarned[i] = true;
            }
            sumStars = 0;
        }
    }

    /**
     * Seeds a new generator with the current time and scales nextDouble, which lies in [0, 1), to
     * 0 to 999999; adding 1 gives a value from 1 to 1000000. Two calls in the same millisecond
     * return the same value.
     */
    private static long randomLong(int lower, int upper) {
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        long value = (long) (1E06 * random.nextDouble());
        return value + 1L;
    }

    /**
     * Reads /name.txt into a String, one char per byte. On a read error it returns null, and the
     * finally block closes the stream either way.
     */
    private String readTextResource(String name) {
        InputStream inputStream = this.getClass()
                .getResourceAsStream("/" + name + ".txt");
        int character;
        StringBuffer buffer = new StringBuffer();
        try {
            while ((character = inputStream.read()) != -1) {
                buffer.append((char) character);
            }
            return buffer.toString();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the text after each occurrence of the pattern, up to the next occurrence. The first
     * pass counts occurrences to size the array; the second fills it. Text before the first
     * pattern is dropped, so ",3,0,12" gives {"3","0","12"}, while "3,0,12" gives only {"0","12"}.
     * Adjacent separators give empty strings.
     */
    private String[] splitString(String input, String pattern) {
        String[] parts;
        String remaining = input;
        int count = 0;
        while ((searchIndex = remaining.indexOf(pattern)) !=
                -1) {
            remaining =
                    remaining.substring(searchIndex + pattern.length());
            count++;
        }
        parts = new String[count];
        remaining = input;
        int index = 0;
        int firstIndex, nextIndex;
        while ((firstIndex = remaining.indexOf(pattern)) !=
                -1) {
            if ((nextIndex =
                    remaining.indexOf(pattern, firstIndex + 1)) != -1) {
                parts[index++] = remaining.substring(
                        firstIndex + pattern.length(), nextIndex);
                remaining = remaining.substring(nextIndex);
            }

            else {
                // The last field runs to the end of the input; skipping one character past the
                // separator leaves no further match for a one-character pattern.
                parts[index++] =
                        remaining.substring(firstIndex + pattern.length());
                remaining =
                        remaining.substring(firstIndex + 1);
            }
        }
        return parts;
    }

    // The rotation is a fixed-point angle where 105414356 is a full turn;
    // each quarter turn reuses the same strip of frames with a mirror/rotate transform.
    private static void drawRotatingImage(Graphics g, Image image,
            int drawX, int drawY, int rotation) {
        // Adds half a frame step, 52707178 / 40, so each frame covers the angles centred on it.
        // Rotation 0 becomes 1317679 and still picks frame 0.
        int adjustedRotation = rotation + 52707178 / (4 * frameTicks);
        // This keeps the shifted angle inside one turn. A value exactly equal to Bone.TURN is not
        // reduced and gives quadrant 4, which falls to the default case and is drawn
        // untransformed.
        if (adjustedRotation > Bone.TURN) {
            adjustedRotation -= Bone.TURN;
        }
        // 26353589 is a quarter of the full turn and 52707178 / 20 is one frame step. Example:
        // rotation 30000000 becomes 31317679, which is quadrant 1 with remainder 4964090 and step
        // 1.
        int quadrantIndex = adjustedRotation / 26353589;
        int step = (adjustedRotation - quadrantIndex * 26353589)
                / (52707178 / (2 * frameTicks));
        int frameIndex = step;
        int transformType = 0;

        // These numbers are the standard game Sprite transforms: 1 mirrors and rotates by 180
        // degrees, 3 rotates by 180 degrees and 2 mirrors. Quadrants 1 and 3 also run the frames
        // backwards; in the example above, step 1 in quadrant 1 draws frame 8.
        switch (quadrantIndex) {
            case 1:
                transformType = 1;
                frameIndex = frameTicks - 1 - step;
                break;

            case 2:
                frameIndex = step;
                transformType = 3;
                break;

            case 3:
                frameIndex = frameTicks - 1 - step;
                transformType = 2;
                break;

            default:
                break;
        }
        // Cuts one tenth of the strip at the chosen column and draws it centred on the bone's
        // position with the chosen transform.
        g.drawRegion(image,
                GameState.frameOffsets[0][frameIndex], 0,
                image.getWidth() / 10, image.getHeight(), transformType,
                drawX, drawY, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Treats the entity as a 24 px square centred on its position. It hits when its left edge,
     * right edge or centre lies strictly inside the switch's x range and the same holds on y. The
     * x range starts at switchX; the y range is centred on switchY. For a switch at x 294 with
     * width 20, an entity at x 290 hits because its right edge, 302, lies inside. A hit latches
     * switch1Hit.
     */
    private boolean hitCheckSwitch1(int entityX, int entityY, int switchX,
            int switchY, int switchWidth, int switchHeight) {
        if ((entityX - 12 > switchX && entityX - 12 < switchX + switchWidth
                || entityX + 12 > switchX && entityX + 12 < switchX + switchWidth
                || entityX > switchX && entityX < switchX + switchWidth)
                && (entityY - 12 > switchY - switchHeight / 2 && entityY - 12 < switchY + switchHeight / 2
                || entityY + 12 > switchY - switchHeight / 2 && entityY + 12 < switchY + switchHeight / 2
                || entityY > switchY - switchHeight / 2 && entityY < switchY + switchHeight / 2)) {
            switch1Hit = true;
        }
        return switch1Hit;
    }

    /**
     * Same test as hitCheckSwitch1 for the second switch, latching switch2Hit.
     */
    private boolean hitCheckSwitch2(int entityX, int entityY, int switchX,
            int switchY, int switchWidth, int switchHeight) {
        if ((entityX - 12 > switchX && entityX - 12 < switchX + switchWidth
                || entityX + 12 > switchX && entityX + 12 < switchX + switchWidth
                || entityX > switchX && entityX < switchX + switchWidth)
                && (entityY - 12 > switchY - switchHeight / 2 && entityY - 12 < switchY + switchHeight / 2
                || entityY + 12 > switchY - switchHeight / 2 && entityY + 12 < switchY + switchHeight / 2
                || entityY > switchY - switchHeight / 2 && entityY < switchY + switchHeight / 2)) {
            switch2Hit = true;
        }
        return switch2Hit;
    }

    /**
     * Updates and applies the first switch. On level 30 it is pressed by bones of kind 8; on other
     * levels, by the actors. Arrows drawn on every bone of switchKindId show the direction
     * frameIndex, and once the switch is pressed those bones are released in that direction.
     */
    private void drawSwitch1Hazards(Graphics g, int frameId,
            int switchKindId, int frameIndex) {
        Bone[] boneArray = physics.getBones();
        int boneCount = physics.getBoneCount();
        if (levelNumber == 30) {
            for (int i = 0; i < boneCount; i++) {
                if (boneArray[i].getKind().getId() == 8) {
                    switch1Pressed = hitCheckSwitch1(boneArray[i].getPosition().getX(),
                            boneArray[i].getPosition().getY(), switch1X,
                            switch1Y, switchSprite.frameWidth(frameId),
                            switchSprite.frameHeight(frameId));
                }
            }
        }

        else if (levelNumber != 30) {
            // switch1Pressed holds the result for the last actor only, but hitCheckSwitch1 never
            // clears switch1Hit. Once any actor has pressed the switch it stays reported as pressed
            // until resetGame.
            for (int i = 0; i < actorCount; i++) {
                switch1Pressed = hitCheckSwitch1(
                        actors[i].bone.getPosition().getX(),
                        actors[i].bone.getPosition().getY(), switch1X,
                        switch1Y, switchSprite.frameWidth(frameId),
                        switchSprite.frameHeight(frameId));
            }
        }
        // The arrow is centred on the bone, and its frame is the push direction.
        for (int i = 0; i < boneCount; i++) {
            if (boneArray[i].getKind().getId() == switchKindId) {
                arrowSprite.drawFrame(g, frameIndex,
                        boneArray[i].getPosition().getX() -
                                arrowSprite.frameWidth(frameIndex) / 2,
                        boneArray[i].getPosition().getY() -
                                arrowSprite.frameHeight(frameIndex) / 2,
                        0);
            }
        }
        // Pressed bones become movable and hidden, and their velocity is set on every frame: frame
        // 0 gives 90 left, 1 up, 2 right, 3 down.
        if (switch1Pressed) {
            for (int i = 0; i < boneCount; i++) {
                if (boneArray[i].getKind().getId() == switchKindId) {
                    boneArray[i].setMovable(true);
                    boneArray[i].setVisible(false);
                    switch (frameIndex) {
                        case 0:
                            boneArray[i].getVelocity().set(Fixed.create(-90, 0));
                            break;

                        case 1:
                            boneArray[i].getVelocity().set(Fixed.create(0, -90));
                            break;

                        case 2:
                            boneArray[i].getVelocity().set(Fixed.create(90, 0));
                            break;

                        case 3:
                            boneArray[i].getVelocity().set(Fixed.create(0, 90));
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Second-switch version of drawSwitch1Hazards, using switch2X and switch2Y and latching
     * switch2Pressed.
     */
    private void drawSwitch2Hazards(Graphics g, int frameId,
            int switchKindId, int frameIndex) {
        Bone[] boneArray = physics.getBones();
        int boneCount = physics.getBoneCount();
        if (levelNumber == 30) {
            for (int i = 0; i < boneCount; i++) {
                // On level 30 the second switch counts only after the first is pressed, so the two
                // must be hit in order.
                if (boneArray[i].getKind().getId() == 8 && switch1Pressed) {
                    switch2Pressed = hitCheckSwitch2(
                            boneArray[i].getPosition().getX(),
                            boneArray[i].getPosition().getY(), switch2X,
                            switch2Y, switchSprite.frameWidth(frameId),
                            switchSprite.frameHeight(frameId));
                }
            }
        }

        else if (levelNumber != 30) {
            for (int i = 0; i < actorCount; i++) {
                switch2Pressed = hitCheckSwitch2(
                        actors[i].bone.getPosition().getX(),
                        actors[i].bone.getPosition().getY(), switch2X,
                        switch2Y, switchSprite.frameWidth(frameId),
                        switchSprite.frameHeight(frameId));
            }
        }
        for (int i = 0; i < boneCount; i++) {
            if (boneArray[i].getKind().getId() == switchKindId) {
                // Unlike the first switch, the arrow is centred only horizontally; its top sits at
                // the bone's y.
                arrowSprite.drawFrame(g, frameIndex,
                        boneArray[i].getPosition().getX() -
                                arrowSprite.frameWidth(frameIndex) / 2,
                        boneArray[i].getPosition().getY(), 0);
            }
        }
        if (switch2Pressed) {
            for (int i = 0; i < boneCount; i++) {
                if (boneArray[i].getKind().getId() == switchKindId) {
                    boneArray[i].setMovable(true);
                    boneArray[i].setVisible(false);
                    switch (frameIndex) {
                        case 0:
                            boneArray[i].getVelocity().set(Fixed.create(-90, 0));
                            break;

                        case 1:
                            boneArray[i].getVelocity().set(Fixed.create(0, -90));
                            break;

                        case 2:
                            boneArray[i].getVelocity().set(Fixed.create(90, 0));
                            break;

                        case 3:
                            boneArray[i].getVelocity().set(Fixed.create(0, 90));
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Draws one frame of play and applies the game rules in the same pass: level-specific pushes,
     * slab breaking, hazard tiles, the goal test, scoring, switches, portals, bouncers and the win
     * or loss transition. Many rules run inside the per-actor, per-bone loop, so their order
     * within that loop matters.
     */
    private void drawGame(Graphics g) {
        drawSprite(backgroundSprite, g);
        // append removes a layer already present before adding it again, so re-appending the tile
        // layer each frame keeps a single copy.
        layerManager.paint(g, 0, 0);
        int boneCount = physics.getBoneCount();
        Bone[] boneArray = physics.getBones();
        layerManager.setViewWindow(0, 0, 320, 240);
        layerManager.append(tileLayer);
        // Fixed buttons in the top corners of the play screen.
        globleSprite.paintFrame(g, 5, 0, scaleX(88),
                scaleYValue(0), 0);
        globleSprite.paintFrame(g, 1, 0, scaleX(1),
                scaleYValue(0), 0);

        // Outer loop over actors from last to first, inner loop over all bones. Every bone drawing
        // and per-bone rule below therefore runs actorCount times per frame; with three actors,
        // each bone is drawn three times.
        for (int actorOffset = actorCount - 1; actorOffset >= 0; actorOffset--) {
            Bone actorBone = actors[actorOffset].bone;
            // Actors are drawn from the rotation strips: the first penguin kind from
            // penguinImage1, the other two kinds from penguinImage2.
            if (actorBone.getKind().getId() == GameState.penguinKind) {
                drawRotatingImage(g, penguinImage1, actorBone.getPosition().getX(),
                        actorBone.getPosition().getY(), actorBone.getRotation());
            }
            if (actorBone.getKind().getId() == GameState.penguinKindAlt ||
                    actorBone.getKind().getId() == GameState.blackPenguinKind) {
                drawRotatingImage(g, penguinImage2, actorBone.getPosition().getX(),
                        actorBone.getPosition().getY(),
                        actorBone.getRotation());
            }
            for (int boneIndex = 0; boneIndex < boneCount; boneIndex++) {
                Bone bone = boneArray[boneIndex];
                Fixed[] fixeds = bone.getFixeds();
                // Bones with a single fixed point are circles; the penguin kinds among them are
                // drawn as images.
                if (fixeds.length == 1 && bone.getKind().getId() ==
                        GameState.penguinKind) {
                    drawRotatingImage(g, penguinImage1, bone.getPosition().getX(),
                            bone.getPosition().getY(),
                            bone.getRotation());
                }
                // && binds before ||, so bones of blackPenguinKind are drawn here whatever their
                // number of fixed points.
                if (fixeds.length == 1 && bone.getKind().getId() ==
                        GameState.penguinKindAlt ||
                        bone.getKind().getId() ==
                                GameState.blackPenguinKind) {
                    drawRotatingImage(g, penguinImage2, bone.getPosition().getX(),
                            bone.getPosition().getY(),
                            bone.getRotation());
                }
                // For the same reason, kinds 3, 6 and 24 are drawn as circles whatever their
                // number of fixed points; only kind 25 needs exactly one.
                if (fixeds.length == 1 && bone.getKind().getId() ==
                        25
                        || bone.getKind().getId() == 3 ||
                        bone.getKind().getId() == 6 ||
                        bone.getKind().getId() == 24) {
                    // The kind value shifted right by 12 is the radius in pixels; a value of 49152
                    // gives 12.
                    ballRadius = bone.getKind().getValue() >> 12;
                    g.setColor(200, 224, 242);
                    g.fillArc(bone.getPosition().getX() -
                            ballRadius, bone.getPosition().getY() -
                            ballRadius, ballRadius << 1, ballRadius << 1, 0,
                            360);
                }
                // The goal cube is drawn 12 px up and left of its centre. Once the level is won it
                // stops moving and plays its breaking animation.
                if (fixeds.length == 1 && bone.getKind().getId() ==
                        GameState.ballKind) {
                    if (levelWon) {
                        bone.setMovable(false);
                        breakingCubeAnim.paintFrame(g, bone.getPosition().getX() - 12, bone.getPosition().getY() - 12, 0, false);
                    }

                    else {
                        breakingCubeSprite.paintFrame(g, 0, 0, bone.getPosition().getX() - 12, bone.getPosition().getY() - 12, 0);
                    }
                }
                // Fills a polygon as a fan of triangles from each edge to the last point. Points
                // p0 to p3 give (p0, p1, p3), (p1, p2, p3) and a flat (p2, p3, p3), which covers a
                // convex shape.
                if (fixeds.length > 0 &&
                        (bone.getKind().getId() == GameState.cubeKind ||
                        bone.getKind().getId() == GameState.spikeKind ||
                        bone.getKind().getId() == 8 ||
                        bone.getKind().getId() == 2)) {
                    for (int i = 0; i < fixeds.length - 1; i++) {
                        g.setColor(135, 192, 237);
                        g.fillTriangle(fixeds[i].getX(),
                                fixeds[i].getY(), fixeds[i + 1].getX(),
                                fixeds[i + 1].getY(),
                                fixeds[fixeds.length - 1].getX(),
                                fixeds[fixeds.length - 1].getY());
                    }
                }
                // Only kind 40 needs a fixed point before it is filled; the other listed kinds are
                // filled as their fixed points allow.
                if (fixeds.length > 0 &&
                        bone.getKind().getId() == 40
                        || bone.getKind().getId() ==
                                GameState.fireKind ||
                        bone.getKind().getId() ==
                                GameState.brickKind ||
                        bone.getKind().getId() ==
                                GameState.starKind ||
                        bone.getKind().getId() ==
                                GameState.bunnyKind ||
                        bone.getKind().getId() ==
                                GameState.slabKind ||
                        bone.getKind().getId() == GameState.switchKind) {
                    for (int i = 0; i < fixeds.length - 1; i++) {
                        g.setColor(200, 224, 242);
                        g.fillTriangle(fixeds[i].getX(),
                                fixeds[i].getY(), fixeds[i + 1].getX(),
                                fixeds[i + 1].getY(),
                                fixeds[fixeds.length - 1].getX(),
                                fixeds[fixeds.length - 1].getY());
                    }
                }
                // Each band sets a horizontal velocity while the bone is strictly inside it. A
                // slab entering the left band is pushed right and one entering the right band is
                // pushed left, so it shuttles between them: on level 7, 64 to 92 pushes right at
                // 65 and 211 to 249 pushes left.
                if (levelNumber == 7 && bone.getKind().getId() == GameState.slabKind) {
                    pushActorRight(bone, scaleX(20), scaleX(29), 65);
                    pushActorLeft(bone, scaleX(66), scaleX(78), 65);
                }
                if (levelNumber == 25) {
                    if (bone.getKind().getId() == GameState.slabKind) {
                        pushActorRight(bone, scaleX(15), scaleX(24), 65);
                        pushActorLeft(bone, scaleX(53), scaleX(63), 65);
                    }
                    if (bone.getKind().getId() == GameState.switchKind) {
                        pushActorLeft(bone, scaleX(53), scaleX(63), 65);
                        pushActorRight(bone, scaleX(15), scaleX(24), 65);
                    }
                }
                if (levelNumber == 26 && bone.getKind().getId() == GameState.slabKind) {
                    pushActorRight(bone, scaleX(40), scaleX(49), 90);
                    pushActorLeft(bone, scaleX(66), scaleX(75), 90);
                }
                // Level 27 does the same vertically: y 76 to 100 pushes down at 90 and 182 to 211
                // pushes up.
                if (levelNumber == 27 && bone.getKind().getId() == GameState.slabKind) {
                    int top, bottom;
                    top = scaleYValue(32);
                    bottom = scaleYValue(42);
                    if (bone.getPosition().getY() > top &&
                            bone.getPosition().getY() <
                                    top + (bottom - top)) {
                        bone.getVelocity().set(Fixed.create(0, 90));
                    }
                    top = scaleYValue(76);
                    bottom = scaleYValue(88);
                    if (bone.getPosition().getY() > top &&
                            bone.getPosition().getY() <
                                    top + (bottom - top)) {
                        bone.getVelocity().set(Fixed.create(0, -90));
                    }
                }
                if (levelNumber == 29 && bone.getKind().getId() == GameState.slabKind) {
                    pushActorRight(bone, scaleX(0), scaleX(12), 90);
                    pushActorLeft(bone, scaleX(87), scaleX(96), 90);
                }
                if (levelNumber == 14) {
                    if (bone.getKind().getId() == GameState.slabKind) {
                        pushActorLeft(bone, scaleX(33), scaleX(40), 90);
                        pushActorRight(bone, scaleX(0), scaleX(12), 90);
                    }
                    if (bone.getKind().getId() == GameState.switchKind) {
                        pushActorRight(bone, scaleX(0), scaleX(12), 90);
                        pushActorLeft(bone, scaleX(33), scaleX(40), 90);
                    }
                }
                // Kinds 50 to 52 are breakable slabs. A penguin whose left or right edge lies
                // within 36 px of the slab's x, with its bottom edge within 8 px of the slab's y,
                // deactivates the slab and changes its kind id to 17, which starts the breaking
                // animation.
                if (boneArray[boneIndex].getKind().getId() == 50 ||
                        boneArray[boneIndex].getKind().getId() == 51 ||
                        boneArray[boneIndex].getKind().getId() == 52) {
                    Bone ab = actors[actorOffset].bone;
                    int bx = boneArray[boneIndex].getPosition().getX();
                    int by = boneArray[boneIndex].getPosition().getY();
                    if ((ab.getKind().getId() == GameState.penguinKind
                            || ab.getKind().getId() == GameState.penguinKindAlt)
                            && (ab.getPosition().getX() + 12 >= bx - 36
                                    && ab.getPosition().getX() + 12 <= bx + 36
                                    || ab.getPosition().getX() - 12 >= bx - 36
                                    && ab.getPosition().getX() - 12 <= bx + 36)
                            && ab.getPosition().getY() + 12 >= by - 8
                            && ab.getPosition().getY() + 12 <= by + 8) {
                        hitCount++;
                        bone.setActive(false);
                        bone.getKind().setId(17);
                        slabBreaking = true;
                        slabBreakFrame = 0;
                    }
                    if (bone.getKind().getId() == 50 ||
                            bone.getKind().getId() == 51
                            || bone.getKind().getId() == 52) {
                        breakingSlabSprite.paintFrame(g, 0, 0, bx - 36,
                                by - 8, 0);
                    }

                }
                // The breaking slab shows frames 0 to 4, one per pass, then becomes id 23, which
                // no rule here handles further.
                if (boneArray[boneIndex].getKind().getId() == 17
                        || boneArray[boneIndex].getKind().getId() == 16) {
                    int bx = boneArray[boneIndex].getPosition().getX();
                    int by = boneArray[boneIndex].getPosition().getY();
                    if (bone.getKind().getId() == 17 && slabBreaking) {
                        if (slabBreakFrame < 5) {
                            breakingSlabSprite.paintFrame(g, 0,
                                    slabBreakFrame, bx - 36,
                                    by - 8, 0);

                            slabBreakFrame++;
                        }

                        else {
                            slabBreakFrame = 0;
                            slabBreaking = false;
                            hitCount = 0;
                            bone.getKind().setId(23);
                        }

                    }
                }
                // After the first key press of a level, slab and switch bones are targeted on
                // every pass back to the positions recorded at the latest key press: x for the
                // slab on level 27, y elsewhere.
                if (switchesSynced) {
                    Bone ab = actors[actorOffset].bone;
                    if (levelNumber != 27) {
                        if ((ab.getKind().getId() == GameState.penguinKind
                                || ab.getKind().getId() == GameState.penguinKindAlt)
                                && bone.getKind().getId() == GameState.slabKind
                                && bone.getPosition().getY() != switchY1) {
                            bone.setTarget(Fixed.create(
                                    bone.getPosition().getX(),
                                    switchY1));
                        }
                    }

                    else if (levelNumber == 27
                            && (ab.getKind().getId() == GameState.penguinKind
                            || ab.getKind().getId() == GameState.penguinKindAlt)
                            && bone.getKind().getId() == GameState.slabKind
                            && bone.getPosition().getX() != switchX) {
                        bone.setTarget(Fixed.create(
                                switchX,
                                bone.getPosition().getY()));
                    }

                    if ((ab.getKind().getId() == GameState.penguinKind
                            || ab.getKind().getId() == GameState.penguinKindAlt)
                            && bone.getKind().getId() == GameState.switchKind
                            && bone.getPosition().getY() != switchY2) {
                        bone.setTarget(Fixed.create(bone.getPosition().getX(), switchY2));
                    }
                }

                // Hazard test for a penguin inside the screen. The strict bounds keep the tile
                // column at 0 to 31 and the row at 0 to 23.
                Actor actor = actors[actorOffset];
                if ((actor.bone.getKind().getId() ==
                        GameState.penguinKind ||
                        actor.bone.getKind().getId() ==
                                GameState.penguinKindAlt)
                        && actor.bone.getPosition().getX() > 0
                        && actor.bone.getPosition().getX() < 320
                        && actor.bone.getPosition().getY() > 0
                        && actor.bone.getPosition().getY() < 240) {
                    // Tile under the penguin's centre; for example, (155, 87) is column 15, row 8.
                    int tileRow = actor.bone.getPosition().getY() / tileHeight;
                    int tileColumn = actor.bone.getPosition().getX() / tileWidth;
                    // Tiles that destroy a penguin touching them
                    if (tileLayer.getCell(tileColumn, tileRow) == 54 ||
                            tileLayer.getCell(tileColumn, tileRow) == 55 ||
                            tileLayer.getCell(tileColumn, tileRow) == 56 ||
                            tileLayer.getCell(tileColumn, tileRow) == 57 ||
                            tileLayer.getCell(tileColumn, tileRow) == 58 ||
                            tileLayer.getCell(tileColumn, tileRow) == 59 ||
                            tileLayer.getCell(tileColumn, tileRow) == 60 ||
                            tileLayer.getCell(tileColumn, tileRow) == 61

                            || tileLayer.getCell(tileColumn, tileRow) == 62 ||
                            tileLayer.getCell(tileColumn, tileRow) == 63
                            || tileLayer.getCell(tileColumn, tileRow) == 18 ||
                            tileLayer.getCell(tileColumn, tileRow) == 19
                            || tileLayer.getCell(tileColumn, tileRow) == 20 ||
                            tileLayer.getCell(tileColumn, tileRow) == 21 ||
                            tileLayer.getCell(tileColumn, tileRow) == 75 ||
                            tileLayer.getCell(tileColumn, tileRow) == 76 ||
                            tileLayer.getCell(tileColumn, tileRow) == 77 ||
                            tileLayer.getCell(tileColumn, tileRow) == 78 ||
                            tileLayer.getCell(tileColumn, tileRow) == 79 ||
                            tileLayer.getCell(tileColumn, tileRow) == 80 ||
                            tileLayer.getCell(tileColumn, tileRow) == 81 ||
                            tileLayer.getCell(tileColumn, tileRow) == 82
                            || tileLayer.getCell(tileColumn, tileRow) == 83
                            || tileLayer.getCell(tileColumn, tileRow) == 84 ||
                            tileLayer.getCell(tileColumn, tileRow) == 39 ||
                            tileLayer.getCell(tileColumn, tileRow) == 40 ||
                            tileLayer.getCell(tileColumn, tileRow) == 41 ||
                            tileLayer.getCell(tileColumn, tileRow) == 42 ||
                            tileLayer.getCell(tileColumn, tileRow) == 96 ||
                            tileLayer.getCell(tileColumn, tileRow) == 97 ||
                            tileLayer.getCell(tileColumn, tileRow) == 98 ||
                            tileLayer.getCell(tileColumn, tileRow) == 99 ||
                            tileLayer.getCell(tileColumn, tileRow) == 100 ||
                            tileLayer.getCell(tileColumn, tileRow) == 101 ||
                            tileLayer.getCell(tileColumn, tileRow) == 102 ||
                            tileLayer.getCell(tileColumn, tileRow) == 103 ||
                            tileLayer.getCell(tileColumn, tileRow) == 104 ||
                            tileLayer.getCell(tileColumn, tileRow) == 105 ||
                            tileLayer.getCell(tileColumn, tileRow) == 120 ||
                            tileLayer.getCell(tileColumn, tileRow) == 121 ||
                            tileLayer.getCell(tileColumn, tileRow) == 122 ||
                            tileLayer.getCell(tileColumn, tileRow) == 123 ||
                            tileLayer.getCell(tileColumn, tileRow) == 124 ||
                            tileLayer.getCell(tileColumn, tileRow) == 125 ||
                            tileLayer.getCell(tileColumn, tileRow) == 126)

                    {
                        onHazard = true;
                    }

                    else {
                        onHazard = false;
                    }

                    // A penguin on a hazard is frozen and given kind id 111, which starts the
                    // destruction animation below; fireballTicks restarts at 0.
                    if (onHazard) {
                        fireballTicks = 0;
                        actor.bone.setActive(false);
                        actor.bone.setMovable(false);
                        actor.bone.getKind().setId(111);
                    }

                }
                // Kind 111 counts fireballTicks from 1 to 20 and shows frames 0 to 6
                // (fireballTicks / 3); at 21 the bone becomes id 112 and is no longer drawn.
                if (boneArray[boneIndex].getKind().getId() == 111) {
                    if (++fireballTicks < 21) {
                        bunnySprite.drawFrame(g, fireballTicks / 3, bone.getPosition().getX(), bone.getPosition().getY(), 0);
                    }

                    else {
                        bone.getKind().setId(112);
                    }

                }

                // Goal test: the penguin's 24 px box and the cube's 30 px box touch when one of
                // the penguin's left or right edges and one of its top or bottom edges fall inside
                // the cube's ranges. The score is the countdown value at that moment.
                Bone ab = actors[actorOffset].bone;
                if ((ab.getKind().getId() == GameState.penguinKind
                        || ab.getKind().getId() == GameState.penguinKindAlt
                        || ab.getKind().getId() == GameState.blackPenguinKind)
                        && bone.getKind().getId() == GameState.ballKind) {
                    if ((ab.getPosition().getX() - 12 >= bone.getPosition().getX() - 15
                            && ab.getPosition().getX() - 12 <= bone.getPosition().getX() + 15
                            || ab.getPosition().getX() + 12 >= bone.getPosition().getX() - 15
                            && ab.getPosition().getX() + 12 <= bone.getPosition().getX() + 15)
                            && (ab.getPosition().getY() - 12 >= bone.getPosition().getY() - 15
                            && ab.getPosition().getY() - 12 <= bone.getPosition().getY() + 15
                            || ab.getPosition().getY() + 12 >= bone.getPosition().getY() - 15
                            && ab.getPosition().getY() + 12 <= bone.getPosition().getY() + 15)) {
                        levelWon = true;
                        levelComplete = true;
                        levelScore = (int) timeLeft;
                    }
                    // Runs on every pass once the level is won; elapsedTicks picks the one frame
                    // for scoring and the one for leaving.
                    if (levelWon) {
                        timerActive = false;
                        timerRunning = false;
                        starAnimActive = true;
                        victoryActive = true;
                        // elapsedTicks rises by at most one per frame, so this scoring block runs
                        // only during the frame where it equals 5.
                        if (elapsedTicks == 5) {
                            // Unlocks the next level; index levelNumber is the following level
                            // counted from 0, and the last level unlocks nothing.
                            if (levelNumber < GameState.levelCount) {
                                ScoreStore.unlockLevel(levelNumber, true);
                            }
                            finalScore = 0;
                            // Stars from the threshold for this level: with a threshold of 700, a
                            // score of 710 earns 3 stars, 690 or 680 earns 2, and 679 earns 1.
                            if (levelScore >= GameState.starThresholds[
                                    levelNumber - 1]) {
                                earnedStars = 3;
                                ScoreStore.setStars(3, levelNumber - 1);
                            }

                            else if (levelScore < GameState.starThresholds[
                                    levelNumber - 1] &&
                                    levelScore >= GameState.starThresholds[
                                            levelNumber - 1] - 20) {
                                earnedStars = 2;
                                ScoreStore.setStars(2, levelNumber - 1);
                            }

                            else {
                                earnedStars = 1;
                                ScoreStore.setStars(1, levelNumber - 1);
                            }

                            // penguinsRemaining + 1 is the number of penguins not yet launched.
                            // Each one is worth 500, so one unused penguin gives 500.
                            bonusScore = (GameState.penguinsRemaining + 1) * 500;

                            // Both the stored score and the displayed total include the
                            // unused-penguin bonus.
                            totalScore = levelScore + bonusScore;

                            ScoreStore.saveScore(levelNumber - 1,
                                    totalScore);

                            // The overall score adds the stored scores of every level, so
                            // replaying a level changes it only through that level's stored score.
                            for (int i = 0; i < GameState.levelCount; i++) {
                                finalScore += ScoreStore.levelScores[i];
                            }

                            updateAchievements();
                            // Every third level completes an achievement group. Level 9 checks
                            // achievementsEarned[2], for example.
                            if (levelNumber % 3 == 0 && achievementsEarned[
                                    levelNumber / 3 - 1]) {
                                bonusShown = true;
                            }
                        }

                        else if (elapsedTicks == 40) {
                            victoryActive = false;
                            timerActive = false;
                            if (levelNumber == 30) {
                                GameState.state = 13;
                            }

                            else {
                                GameState.state = 5;
                            }
                        }
                    }
                }
            }
        }

        // HUD: level number, the countdown as the score, and the penguins left counting the one on
        // the launcher, never shown below zero.
        bigFont.drawString(g, "Level : " + levelNumber, scaleX(40),
                5, 0);
        smallFont.drawString(g, "score:" + timeLeft, scaleX(70), scaleYValue(93),
                0);
        g.drawImage(blackPenguinImage, scaleX(80), 5, 0);
        if (levelNumber > 0) {
            if (GameState.penguinsRemaining >= -1) {
                bigFont.drawString(g, "X" + (GameState.penguinsRemaining + 1),
                        scaleX(85), 5, 0);

            }

            else {
                bigFont.drawString(g, "X0", scaleX(85), 5, 0);

            }
        }

        // The level 30 hint holds the countdown and the launch until the right soft key dismisses
        // it.
        if (levelNumber == 30 && firstPlay) {
            timerRunning = false;
            if (levelNumber == 30) {
                drawPanel(g, scaleX(18), scaleYValue(30), scaleX(70), scaleYValue(42), false);
                globleSprite.drawFrame(g, 16, scaleX(85), scaleYValue(25), 0);
                smallFont.drawString(g, "Use Slab to Press Switches", scaleX(51), scaleYValue(45), 1);
            }
        }

        // The victory counter adds 4 without a reset, so once the accumulator reaches 10,
        // elapsedTicks rises on every frame.
        if (victoryActive) {
            tickAccum += 4;
            if (tickAccum >= 10) {
                elapsedTicks++;
            }
        }

        // The loss counter adds 3 and resets at 10 or more: 3, 6, 9, 12 gives one loseTick every
        // four frames, so 50 loseTicks take 200 frames.
        if (timerActive) {
            tickAccum += 3;
            if (tickAccum >= 10) {
                loseTicks++;
                tickAccum = 0;
            }
        }

        // Per-level switches. Each level fixes the switch position, its idle frame, the bone kind
        // it releases and the push direction (0 left, 1 up, 2 right, 3 down).
        if (levelNumber == 5) {
            switch1X = scaleX(92);
            switch1Y = scaleYValue(65);
            drawSwitch(g, switch1X, switch1Y, 0, switch1Pressed);
            drawSwitch1Hazards(g, 0, GameState.fireKind, 3);
        }

        if (levelNumber == 6) {
            switch1X = scaleX(92);
            switch1Y = scaleYValue(67);
            drawSwitch(g, switch1X, switch1Y, 0, switch1Pressed);
            drawSwitch1Hazards(g, 0, GameState.bunnyKind, 1);
        }

        if (levelNumber == 7) {
            switch1X = scaleX(43);
            switch1Y = scaleYValue(85);
            drawSwitch(g, switch1X, switch1Y, 4, switch1Pressed);
            drawSwitch1Hazards(g, 4, GameState.fireKind, 3);
        }
        if (levelNumber == 8) {
            switch1X = scaleX(31);
            switch1Y = scaleYValue(40);
            switch2X = scaleX(15);
            switch2Y = scaleYValue(70);
            drawSwitch(g, switch1X, switch1Y, 4, switch1Pressed);
            drawSwitch(g, switch2X, switch2Y, 2, switch2Pressed);
            drawSwitch1Hazards(g, 4, GameState.starKind, 2);
            drawSwitch2Hazards(g, 2, GameState.brickKind, 0);
        }
        if (levelNumber == 9) {
            switch1X = scaleX(4);
            switch1Y = scaleYValue(40);
            drawSwitch(g, switch1X, switch1Y, 2, switch1Pressed);
            drawSwitch1Hazards(g, 2, GameState.starKind, 2);
        }

        if (levelNumber == 10) {
            switch1X = scaleX(92);
            switch1Y = scaleYValue(40);
            drawSwitch(g, switch1X, switch1Y, 0, switch1Pressed);
            drawSwitch1Hazards(g, 0, GameState.fireKind, 3);
        }

        if (levelNumber == 11) {
            switch1X = scaleX(94);
            switch1Y = scaleYValue(77);
            drawSwitch(g, switch1X, switch1Y, 4, switch1Pressed);
            drawSwitch1Hazards(g, 4, GameState.starKind, 0);
        }

        if (levelNumber == 12) {
            switch1X = scaleX(83);
            switch1Y = scaleYValue(28);
            drawSwitch(g, switch1X, switch1Y, 6, switch1Pressed);
            drawSwitch1Hazards(g, 6, GameState.brickKind, 0);
        }

        if (levelNumber == 13) {
            switch1X = scaleX(92);
            switch1Y = scaleYValue(41);
            switch2X = scaleX(4);
            switch2Y = scaleYValue(41);
            drawSwitch(g, switch1X, switch1Y, 0, switch1Pressed);
            drawSwitch(g, switch2X, switch2Y, 2, switch2Pressed);
            drawSwitch1Hazards(g, 0, GameState.starKind, 1);
            drawSwitch2Hazards(g, 2, GameState.bunnyKind, 1);
        }
        if (levelNumber == 14) {
            switch1X = scaleX(10);
            switch1Y = scaleYValue(86);
            switch2X = scaleX(33);
            switch2Y = scaleYValue(86);
            drawSwitch(g, switch1X, switch1Y, 4, switch1Pressed);
            drawSwitch(g, switch2X, switch2Y, 4, switch2Pressed);
            drawSwitch1Hazards(g, 4, GameState.bunnyKind, 1);
            drawSwitch2Hazards(g, 4, GameState.fireKind, 3);
        }
        if (levelNumber == 15) {
            switch1X = scaleX(3);
            switch1Y = scaleYValue(71);
            switch2X = scaleX(92);
            switch2Y = scaleYValue(71);
            drawSwitch(g, switch1X, switch1Y, 2, switch1Pressed);
            drawSwitch(g, switch2X, switch2Y, 0, switch2Pressed);
            drawSwitch1Hazards(g, 2, GameState.starKind, 2);
            drawSwitch2Hazards(g, 0, GameState.brickKind, 0);
        }
        if (levelNumber == 17) {
            switch1X = scaleX(2);
            switch1Y = scaleYValue(41);
            drawSwitch(g, switch1X, switch1Y, 2, switch1Pressed);
            drawSwitch1Hazards(g, 2, GameState.fireKind, 3);
        }
        if (levelNumber == 18) {
            switch1X = scaleX(14);
            switch1Y = scaleYValue(81);
            drawSwitch(g, switch1X, switch1Y, 0, switch1Pressed);
            drawSwitch1Hazards(g, 0, GameState.starKind, 2);
        }
        if (levelNumber == 23) {
            switch1X = scaleX(69);
            switch1Y = scaleYValue(76);
            drawSwitch(g, switch1X, switch1Y, 0, switch1Pressed);
            drawSwitch1Hazards(g, 0, GameState.starKind, 2);
        }
        if (levelNumber == 25) {
            switch1X = scaleX(2);
            switch1Y = scaleYValue(45);
            drawSwitch(g, switch1X, switch1Y, 2, switch1Pressed);
            drawSwitch1Hazards(g, 2, GameState.bunnyKind, 1);
        }
        if (levelNumber == 26) {
            switch1X = scaleX(87);
            switch1Y = scaleYValue(33);
            drawSwitch(g, switch1X, switch1Y, 6, switch1Pressed);
            drawSwitch1Hazards(g, 6, GameState.brickKind, 0);
        }
        if (levelNumber == 27) {
            switch1X = scaleX(3);
            switch1Y = scaleYValue(38);
            drawSwitch(g, switch1X, switch1Y, 2, switch1Pressed);
            drawSwitch1Hazards(g, 2, GameState.starKind, 2);
        }
        if (levelNumber == 28) {
            switch1X = scaleX(6);
            switch1Y = scaleYValue(44);
            drawSwitch(g, switch1X, switch1Y, 4, switch1Pressed);
            drawSwitch1Hazards(g, 4, GameState.fireKind, 3);
            switch2X = scaleX(6);
            switch2Y = scaleYValue(55);
            drawSwitch(g, switch2X, switch2Y, 6, switch2Pressed);
            drawSwitch2Hazards(g, 6, GameState.starKind, 2);
        }
        if (levelNumber == 29) {
            switch1X = scaleX(40);
            switch1Y = scaleYValue(75);
            drawSwitch(g, switch1X, switch1Y, 0, switch1Pressed);
            drawSwitch1Hazards(g, 0, GameState.starKind, 2);
        }

        if (levelNumber == 30) {
            switch1X = scaleX(80);
            switch1Y = scaleYValue(77);
            switch2X = scaleX(50);
            switch2Y = scaleYValue(77);
            drawSwitch(g, switch1X, switch1Y, 4, switch1Pressed);
            drawSwitch(g, switch2X, switch2Y, 4, switch2Pressed);
            drawSwitch1Hazards(g, 4, GameState.bunnyKind, 1);
            drawSwitch2Hazards(g, 4, GameState.fireKind, 3);
        }
        // Per-level portal pairs: entry sprite and position, exit sprite and position, exit mode,
        // and the two box sizes.
        if (levelNumber == 16) {
            drawTeleportPair(g, teleportAnimA, scaleX(63), scaleYValue(38),
                    teleportAnimE, scaleX(80), scaleYValue(40), 1,
                    teleportMinX, teleportMinY, teleportMaxX, teleportMaxY);

        }
        if (levelNumber == 20) {
            drawTeleportPair(g, teleportAnimA, scaleX(65), scaleYValue(55),
                    teleportAnimD, scaleX(80), scaleYValue(55),
                    1, teleportMinX, teleportMinY, teleportMinX, teleportMinY);

        }

        if (levelNumber == 17) {
            drawTeleportPair(g, teleportAnimC, scaleX(5), scaleYValue(56),
                    teleportAnimE, scaleX(80), scaleYValue(60), 2,
                    teleportMinX, teleportMinY, teleportMaxX, teleportMaxY);

        }
        if (levelNumber == 18) {
            drawTeleportPair(g, teleportAnimA, scaleX(91), scaleYValue(70),
                    teleportAnimD, scaleX(5), scaleYValue(70), 1,
                    teleportMinX, teleportMinY, teleportMinX, teleportMinY);

        }
        if (levelNumber == 21) {
            drawTeleportPair(g, teleportAnimC, scaleX(10), scaleYValue(58),
                    teleportAnimD, scaleX(48), scaleYValue(75), 1,
                    teleportMinX, teleportMinY, teleportMinX, teleportMinY);

        }
        if (levelNumber == 22) {
            drawTeleportPair(g, teleportAnimA, scaleX(88), scaleYValue(55),
                    teleportAnimE, scaleX(6), scaleYValue(50), 1,
                    teleportMinX, teleportMinY, teleportMaxX, teleportMaxY);

        }
        if (levelNumber == 23) {
            drawTeleportPair(g, teleportAnimF, scaleX(80), scaleYValue(80),
                    teleportAnimE, scaleX(6), scaleYValue(45), 1,
                    teleportMaxX, teleportMaxY, teleportMaxX, teleportMaxY);

        }
        if (levelNumber == 24) {
            drawTeleportPair(g, teleportAnimC, scaleX(10), scaleYValue(68),
                    teleportAnimB, scaleX(15), scaleYValue(30), 0,
                    teleportMinX, teleportMinY, teleportMinX, teleportMinY);

        }
        if (levelNumber == 25) {
            drawTeleportPair(g, teleportAnimA, scaleX(85), scaleYValue(20),
                    teleportAnimE, scaleX(75), scaleYValue(55), 1,
                    teleportMinX, teleportMinY, teleportMaxX, teleportMaxY);

        }
        if (levelNumber == 27) {
            drawTeleportPair(g, teleportAnimC, scaleX(10), scaleYValue(62),
                    teleportAnimG, scaleX(80), scaleYValue(80), 4,
                    teleportMinX, teleportMinY, teleportMaxX, teleportMaxY);

        }
        if (levelNumber == 28) {
            drawTeleportPair(g, teleportAnimA, scaleX(65), scaleYValue(30),
                    teleportAnimB, scaleX(45), scaleYValue(70), 0,
                    teleportMinX, teleportMinY, teleportMinX, teleportMinY);

        }
        if (levelNumber == 29) {
            drawTeleportPair(g, teleportAnimF, scaleX(50), scaleYValue(60),
                    teleportAnimE, scaleX(78), scaleYValue(60), 1,
                    teleportMaxX, teleportMaxY, teleportMaxX, teleportMaxY);

        }
        // Per-level bouncers that push a nearby penguin 400 px per step in the given direction.
        if (levelNumber == 26) {
            drawSpriteAndBounce(g, multifireSprite, scaleX(70), scaleYValue(80), 2);
            drawSpriteAndBounce(g, multifireSprite, scaleX(45), scaleYValue(78), 3);
            drawSpriteAndBounce(g, multifireSprite, scaleX(25), scaleYValue(78), 0);
            drawSpriteAndBounce(g, multifireSprite, scaleX(25), scaleYValue(35), 3);
            drawSpriteAndBounce(g, multifireSprite, scaleX(90), scaleYValue(80), 0);
        }

        if (levelNumber == 27) {
            drawSpriteAndBounce(g, multifireSprite, scaleX(50), scaleYValue(78), 3);
            drawSpriteAndBounce(g, multifireSprite, scaleX(40), scaleYValue(43), 3);
            drawSpriteAndBounce(g, multifireSprite, scaleX(90), scaleYValue(40), 3);
        }
        if (levelNumber == 28) {
            drawSpriteAndBounce(g, multifireSprite, scaleX(6), scaleYValue(85), 0);
            drawSpriteAndBounce(g, multifireSprite, scaleX(90), scaleYValue(85), 3);
        }

        if (levelNumber == 29) {
            drawSpriteAndBounce(g, multifireSprite, scaleX(13), scaleYValue(78), 2);
        }
        // penguinsRemaining drops below 0 only after the last penguin is launched. The loss then
        // waits for 50 loseTicks so the last shot can still win.
        if (GameState.penguinsRemaining < 0 && !levelWon) {
            timerActive = true;
            if (loseTicks == 50) {
                GameState.state = 5;
                timerActive = false;
            }
        }
        else if (timeLeft == 0L) {
            GameState.state = 5;
            timerActive = false;
        }

        // The achievement banner shows only on every third level, after the group was earned in
        // this scoring and had not been shown before. Marking it shown in ScoreStore keeps it from
        // appearing again.
        if (levelComplete && levelNumber % 3 == 0 && bonusShown &&
                achievementsEarned[levelNumber / 3 - 1] &&
                !ScoreStore.isAchievementShown(levelNumber / 3 - 1)) {
            bannerTicks++;
            drawPanel(g, 0, 0, 320, scaleYValue(20), false);
            achievementSprite.paintFrame(g, levelNumber / 3 - 1,
                    0, scaleX(3), scaleYValue(3), 0);

            // levelNumber * 3 equals 9 * (levelNumber / 3) on these levels: level 9 announces 27
            // stars, matching achievement 2.
            smallFont.drawString(g,
                    "Collected " + levelNumber * 3 +
                            " Stars Consecutively",
                    scaleX(20), scaleYValue(8), 0);

            if (bannerTicks == 30) {
                bonusShown = false;
                ScoreStore.setAchievementShown(levelNumber / 3 - 1, true);
                bannerTicks = 0;
            }
        }

        // The launcher moves 8 px per frame and stops once it is at or beyond 12 or 308; from 55
        // the left stops are 47, 39, and so on down to 15 and then 7.
        if (launcherX > 12 && leftHeld) {
            launcherX -= 8;
        }

        if (launcherX < 308 && rightHeld) {
            launcherX += 8;
        }

        // The star animations are rewound on every frame of play, so the results screen always
        // starts them from their first frame.
        for (int i = 0; i < 3; i++) {
            fireAnims[i].reset();
        }
    }

    /**
     * Draws the idle frame, or the next frame when the switch is pressed; callers pass even idle
     * indices so that each pair stays together.
     */
    private static void drawSwitch(Graphics g, int x, int y,
            int idleIndex, boolean isActive) {
        if (!isActive) {
            switchSprite.drawFrame(g, idleIndex, x, y, 0);
            return;
        }
        switchSprite.drawFrame(g, idleIndex + 1, x, y, 0);
    }

    /**
     * Sets a leftward velocity on any bone strictly inside (minX, maxX); minX + (maxX - minX) is
     * simply maxX.
     */
    private static void pushActorLeft(Bone bone, int minX,
            int maxX, int speed) {
        if (bone.getPosition().getX() > minX && bone.getPosition().getX()
                < minX + (maxX - minX)) {
            bone.getVelocity().set(Fixed.create(-speed, 0));
        }
    }

    /**
     * Mirror of pushActorLeft, setting a rightward velocity.
     */
    private static void pushActorRight(Bone bone, int minX,
            int maxX, int speed) {
        if (bone.getPosition().getX() > minX && bone.getPosition().getX()
                < minX + (maxX - minX)) {
            bone.getVelocity().set(Fixed.create(speed, 0));
        }

    }

    // Moves a penguin entering the first portal to the centre of the second one;
    // the mode decides the velocity it leaves with.
    private void drawTeleportPair(Graphics g, AnimSprite anim1, int x1,
            int y1, AnimSprite anim2, int x2, int y2, int mode,
            int width1, int height1, int width2, int height2) {
        anim1.paintFrame(g, x1, y1, 0, true);
        anim2.paintFrame(g, x2, y2, 0, true);

        // Only penguin actors teleport; the entry box is the first portal's box widened by 10 px
        // on each side.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].bone.getKind().getId() ==
                    GameState.penguinKind ||
                    actors[i].bone.getKind().getId() ==
                            GameState.penguinKindAlt) {
                if (actors[i].bone.getPosition().getX() > x1 - 10
                        && actors[i].bone.getPosition().getX() < x1 + width1 + 10
                        && actors[i].bone.getPosition().getY() > y1 - 10
                        && actors[i].bone.getPosition().getY() < y1 + height1 + 10) {
                    inRange = true;
                }
                else {
                    inRange = false;
                }
                if (inRange) {
                    switch (mode) {
                        case 0:
                            actors[i].bone.getPosition().set(Fixed.create(
                                    x2 + width2 / 2, y2 + height2 / 2));

                            actors[i].bone.getVelocity().set(Fixed.create(-100, 0));
                            break;

                        case 1:
                            actors[i].bone.getPosition().set(Fixed.create(
                                    x2 + width2 / 2, y2 + height2 / 2));

                            // Mode 1 sends the penguin down at 200, except on levels 18, 20 and
                            // 21, where it leaves to the right. That branch returns, so actors
                            // after it are not checked until the next frame.
                            if (levelNumber != 20 && levelNumber != 21
                                    && levelNumber != 18) {
                                actors[i].bone.getVelocity().set(Fixed.create(0, 200));
                                break;
                            }
                            actors[i].bone.getVelocity().set(Fixed.create(200, 0));
                            return;

                        case 2:
                            actors[i].bone.getPosition().set(Fixed.create(x2 + width2 / 2, y2 + height2 / 2));

                            // Mode 2 reverses and doubles the vertical speed: a penguin entering
                            // at 150 leaves at -300.
                            actors[i].bone.getVelocity().set(Fixed.create(0,
                                    -2 * actors[i].bone.getVelocity().getY()));

                            break;

                        case 3:
                            actors[i].bone.getPosition().set(Fixed.create(x2 + width2 / 2, y2 + height2 / 2));

                            actors[i].bone.getVelocity().set(Fixed.create(0, 200));

                            break;

                        case 4:
                            actors[i].bone.getPosition().set(Fixed.create(x2 + width2 / 2, y2 + height2 / 2));

                            actors[i].bone.getVelocity().set(Fixed.create(0, -500));

                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A penguin within 20 px of (x, y) on both axes gets 400 units of speed. The direction
     * selects both the sprite frame and the push: 0 up, 1 down, 2 right, 3 left.
     */
    private void drawSpriteAndBounce(Graphics g, AnimFile sprite, int x, int y, int direction) {
        sprite.drawFrame(g, direction, x, y, 0);
        // The push is applied again on every frame the penguin stays within 20 px of the bouncer.
        for (int i = 0; i < actorCount; i++) {
            if ((actors[i].bone.getKind().getId() == GameState.penguinKind
                    || actors[i].bone.getKind().getId() == GameState.penguinKindAlt)
                    && actors[i].bone.getPosition().getX() > x - 20
                    && actors[i].bone.getPosition().getX() < x + 20
                    && actors[i].bone.getPosition().getY() > y - 20
                    && actors[i].bone.getPosition().getY() < y + 20) {
                switch (direction) {
                    case 0:
                        actors[i].bone.getVelocity().set(Fixed.create(0, -400));
                        break;
                    case 1:
                        actors[i].bone.getVelocity().set(Fixed.create(0, 400));
                        break;
                    case 2:
                        actors[i].bone.getVelocity().set(Fixed.create(400, 0));
                        break;
                    case 3:
                        actors[i].bone.getVelocity().set(Fixed.create(-400, 0));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Restores the per-level state to its starting values, detaching the tile layer from the
     * current layer manager and rewinding the star animations. The physics world itself is left to
     * loadLevel.
     */
    private void resetGame() {
        timeLeft = 1000L;
        levelWon = false;
        switchesSynced = false;
        levelComplete = false;
        victoryActive = false;
        timerActive = false;
        launcherX = 55;
        elapsedTicks = 0;
        loseTicks = 0;
        starHitX[0] = -500;
        starHitX[1] = -500;
        starHitX[2] = -500;
        starAnimIndex = 0;
        currentActor = 0;
        GameState.penguinsRemaining = 0;
        panelY = -300;
        recordY = -200;
        switch1Hit = false;
        switch2Hit = false;
        switch1Pressed = false;
        switch2Pressed = false;
        // The tile layer is removed before loadLevel replaces the layer manager, so the old
        // manager drops its reference to it.
        if (tileLayer != null) {
            layerManager.remove(tileLayer);
        }
        for (int i = 0; i < 3; i++) {
            fireAnims[i].reset();
        }
    }

    /**
     * Builds a level from scratch: reset, counts and actors from LevelData, the tile layer from
     * the text table, and the physics world from the level's .phy file. It then starts the
     * countdown and enters state 4. It relies on levelNumber being 1 or more.
     */
    private void loadLevel() {
        // resetGame must come first: it detaches the tile layer from the layer manager that is
        // about to be replaced.
        resetGame();
        physics = new Skeleton();
        GameState.newRecord = false;
        actorCount = LevelData.penguinCounts[levelNumber - 1] + LevelData.extraActorCounts[levelNumber - 1];
        actors = new Actor[actorCount];
        layerManager = new LayerManager();
        // 240 / 10 gives 24 rows and 320 / 10 gives 32 columns.
        rowsCount = 240 / tileHeight;
        colsCount = 320 / tileWidth;

        levelData = readTextResource("newArr");
        if (tilesetImage != null) {
            tileLayer = new TiledLayer(
                    colsCount, rowsCount, tilesetImage, tileWidth, tileHeight);

            // Each row comes from the entry after its key up to the next '#': for example, level
            // 4, row 2 reads the text after level4:2:. Because splitString drops anything before
            // the first comma, each row's values must start with a comma. A cell value of 0 leaves
            // a tile empty.
            for (int rowIdx = 0; rowIdx < rowsCount; rowIdx++) {
                String levelKey =
                        "level" + levelNumber + ":" + rowIdx + ":";
                int dataStart =
                        levelData.indexOf(levelKey) + levelKey.length();
                String rowData =
                        levelData.substring(dataStart,
                                levelData.indexOf("#", dataStart));

                String[] tileValues =
                        splitString(rowData, ",");
                for (int colIdx = 0; colIdx < tileValues.length; colIdx++) {
                    tileLayer.setCell(colIdx, rowIdx,
                            Integer.parseInt(tileValues[colIdx]));
                }
            }

            tileLayer.setPosition(0, 0);
            layerManager.setViewWindow(0, 0, 320, 240);
            layerManager.append(tileLayer);
        }
        levelReader = new DataReader("/Level_" + levelNumber + ".phy");
        levelWorld = Skeleton.readFrom(levelReader);
        // The world gets a budget of 350 before the level's bones are copied in from the file's
        // world.
        physics.resetBudget(350);
        physics.copyBones(levelWorld);
        // penguinsRemaining counts the penguins that remain after the one now on the launcher.
        GameState.penguinsRemaining = LevelData.penguinCounts[levelNumber - 1] - 1;
        // Every actor starts at (55, 12), inactive and still, except the last actor on levels 8
        // and 9, which starts at its own place, active and moving.
        for (int i = 0; i < actorCount; i++) {
            if (i == actorCount - 1 && levelNumber == 8) {
                bossX = scaleX(70);
                bossY = scaleYValue(80);
                bossActive = true;
                bossMoves = true;
            }

            else if (i == actorCount - 1 && levelNumber == 9) {
                bossX = scaleX(65);
                bossY = scaleYValue(83);
                bossActive = true;
                bossMoves = true;
            }

            else {
                bossX = 55;
                bossY = 12;
                bossActive = false;
                bossMoves = false;
            }
            actors[i] = new Actor(bossX, bossY,
                    LevelData.actorKinds[levelNumber - 1][i], bossActive,
                    bossMoves);
        }
        // Only the first penguin enters the world now; each launch adds the next. On levels 8 and
        // 9 the last actor is added as well.
        physics.addBone(actors[currentActor].bone);
        if (levelNumber == 8 || levelNumber == 9) {

            physics.addBone(actors[actorCount - 1].bone);
        }

        // The countdown restarts from now, so time spent on menus or tutorials does not count.
        lastTickMillis = System.currentTimeMillis();
        timerRunning = true;
        GameState.state = 4;
    }

    /**
     * Draws the screen for the current state, clipped to 320x240. Several states also advance
     * their animations here, so the animation speed follows the repaint rate that run drives.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 320, 240);
        switch (GameState.state) {
            case 1: {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 320, 240);
                introTicks++;

                // Intro: the logo animates for frames 1 to 69, frame 70 shows only white, and the
                // splash shows from 71 to 169.
                if (introTicks < 70) {
                    logoAnim.paintFrame(g, (320 - logoSprite.frameWidth(0)) / 5,
                            (240 - logoSprite.frameHeight(0)) / 2, 0, false);

                }
                if (introTicks > 70 && introTicks < 170) {
                    splashSprite.paintFrame(g, 0, 0, 0, 0, 0);
                }
                // At frame 170 both intro sheets are released and the main menu starts its
                // slide-in.
                if (introTicks == 170) {
                    introTicks = 0;
                    logoSprite.release();
                    splashSprite.release();

                    GameState.state = 2;

                    menuAnimating = true;

                }
                return;
            }

            case 2: {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 320, 240);
                g.setColor(0, 0, 0);
                menuBgSprite.drawFrame(g, 0, 100, 0, 0);
                menuBottomGap = 10;
                menuSpacing = 15;
                menuItemX = 12;
                // The bottom row sits half the 10 px gap above the lower screen edge.
                menuItemY = 240 - (menuButtonSprite.frameHeight(0) +
                        menuBottomGap / 2);

                mainMenuSelected[mainMenuChoice - 1] = true;
                // Column buttons alternate between x 214 and 208 (67 and 65 percent of the width).
                // The same one-at-a-time slide as the pause menu brings them down to menuStopY.
                for (int i = 3; i >= 0; i--) {
                    if (i % 2 == 0) {
                        menuColumnX = scaleX(67);
                    }
                    else {
                        menuColumnX = scaleX(65);
                    }
                    menuButtonSprite.paintFrame(g, menuFrameIndex[i],
                            mainMenuSelected[i] ? 1 : 0, menuColumnX, menuItemYs[i], 0);

                    menuPositions[i][0] = menuColumnX;
                    menuPositions[i][1] = menuItemYs[i];
                }
                // Slide the main menu buttons down one after another
                if (menuAnimating) {
                    if (menuAnimIndex < 4) {
                        menuItemYs[menuAnimIndex] += 10;
                        if (menuItemYs[menuAnimIndex] ==
                                menuStopY) {
                            menuAnimIndex++;
                            if (menuAnimIndex < 4) {
                                menuItemYs[menuAnimIndex] =
                                        menuItemYs[menuAnimIndex - 1];

                                menuStopY = menuStopY + menuGap + 16;
                            }
                        }
                    }

                    else {
                        menuAnimating = false;
                    }
                }

                // Bottom row: the globle button at x 12, then three buttons each menuItemWidth +
                // 15 further right, and the ninth item right-aligned using frame 3.
                for (int i = 0; i < 5; i++) {
                    if (i == 0) {
                        globleSprite.paintFrame(g, menuFrameIndex[4],
                                mainMenuSelected[4] ? 1 : 0, menuItemX, menuItemY, 0);
                        menuPositions[4][0] = menuItemX;
                        menuPositions[4][1] = menuItemY;
                        menuItemX = menuItemX + menuItemWidth + menuSpacing;
                    }

                    if (i > 0 && i < 4) {
                        menuButtonSprite.paintFrame(g, menuFrameIndex[i + 4],
                                mainMenuSelected[i + 4] ? 1 : 0, menuItemX, menuItemY, 0);
                        menuPositions[i + 4][0] = menuItemX;
                        menuPositions[i + 4][1] = menuItemY;
                        menuItemX = menuItemX + menuItemWidth + menuSpacing;
                    }

                    if (i == 4) {
                        menuButtonSprite.paintFrame(g, 3,
                                mainMenuSelected[8] ? 1 : 0, 320 - (menuButtonSprite.frameWidth(0) + 15), menuItemY, 0);
                        menuPositions[i + 4][0] = 320 - (menuButtonSprite.frameWidth(0) + 2);
                        menuPositions[i + 4][1] = menuItemY;
                    }
                }
                return;
            }

            case 3: {
                // A running slide moves the pages 40 px per frame before they are drawn.
                if (slideRight || slideLeft) {
                    if (slideRight) {
                        slideOffset += 40;
                    }
                    if (slideLeft) {
                        slideOffset -= 40;
                    }
                }
                drawSprite(backgroundSprite, g);
                pageBaseX = baseX;
                pageBaseY = baseY;
                pageLeftX = pageBaseX + 4;
                pageTopY = pageBaseY - 10;
                cellHeight = levelSelectSprite.frameHeight(0);
                cellWidth = levelSelectSprite.frameWidth(0);
                pageCenterX = pageLeftX + cellHeight / 2;
                pageCenterY = pageTopY + cellHeight / 3;
                int levelIndex = 0;
                pageBaseX -= slideOffset;
                pageLeftX -= slideOffset;
                pageCenterX -= slideOffset;
                // Reaching 320 or 0 ends the slide and sets the page.
                if (slideOffset == 320 && slideRight) {
                    slideRight = false;
                    page = 2;
                }
                if (slideOffset == 0 && slideLeft) {
                    slideLeft = false;
                    page = 1;
                }
                // Also covers entering with slideOffset already at 320, as the pause menu does for
                // levels 16 to 30, so the screen opens on page 2.
                if (slideOffset == 320) {
                    slideLeft = false;
                    page = 2;
                }
                // levelSelected marks the cell under the cursor for highlighting. Each key handler
                // clears the old cell before moving.
                levelSelected[levelCursor] = true;
                for (int screen = 0; screen < 2; screen++) {
                    if (screen == 0) {
                        globleSprite.paintFrame(g, 2, toggleOn3 ? 1 : 0, pageBaseX - scaleX(4), 240 - menuItemHeight, 0);
                        globleSprite.paintFrame(g, 3, toggleOn1 ? 1 : 0, 320 - (pageBaseX + scaleX(6)), 240 - menuItemHeight, 0);
                    }
                    if (screen == 1) {
                        globleSprite.paintFrame(g, 4, 0, pageBaseX - scaleX(4), 240 - menuItemHeight, 0);
                    }
                    // Each page is a 3x5 grid and levelIndex runs from 1 to 30 across both pages.
                    // Cell (col, row) sits at pageLeftX + (cellWidth + 20) * col and pageTopY +
                    // (cellHeight + 10) * row; with 40 px cells, column 2 of row 1 is 120 px right
                    // and 50 px down.
                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 5; col++) {
                            levelIndex++;
                            // Locked levels show frame 1 only. Unlocked ones show the
                            // highlightable cell, three frames of animation 3, one star frame per
                            // stored star and the level number.
                            if (!ScoreStore.isUnlocked(levelIndex - 1)) {
                                levelCellPositions[levelIndex - 1][0] = pageLeftX + (cellWidth + 20) * col;
                                levelCellPositions[levelIndex - 1][1] = pageTopY + (cellHeight + 10) * row;
                                levelSelectSprite.paintFrame(g, 1, 0, pageLeftX + (cellWidth + 20) * col,
                                        pageTopY + (cellHeight + 10) * row, 0);
                            } else {
                                levelCellPositions[levelIndex - 1][0] = pageLeftX + (cellWidth + 20) * col;
                                levelCellPositions[levelIndex - 1][1] = pageTopY + (cellHeight + 10) * row;
                                levelSelectSprite.paintFrame(g, 0, levelSelected[levelIndex - 1] ? 1 : 0,
                                        pageLeftX + (cellWidth + 20) * col, pageTopY + (cellHeight + 10) * row, 0);
                                levelSelectSprite.paintFrame(g, 3, 0, pageLeftX + (cellWidth + 20) * col,
                                        pageTopY + (cellHeight + 10) * row, 0);
                                levelSelectSprite.paintFrame(g, 3, 1, pageLeftX + (cellWidth + 20) * col,
                                        pageTopY + (cellHeight + 10) * row, 0);
                                levelSelectSprite.paintFrame(g, 3, 2, pageLeftX + (cellWidth + 20) * col,
                                        pageTopY + (cellHeight + 10) * row, 0);
                                for (int star = 0; star < ScoreStore.getStars(levelIndex - 1); star++) {
                                    levelSelectSprite.paintFrame(g, 2, star, pageLeftX + (cellWidth + 20) * col,
                                            pageTopY + (cellHeight + 10) * row, 0);
                                }
                                smallFont.drawString(g, "" + levelIndex,
                                        pageCenterX - 5 + (cellWidth + 20) * col,
                                        pageCenterY + 3 + (cellHeight + 10) * row, 1);
                            }
                        }
                    }
                    pageBaseX += 320;
                    pageLeftX += 320;
                    pageCenterX += 320;
                }
                return;
            }

            case 4: {
                long currentTimeMillis;
                // Takes one point per paint once more than 150 ms have passed, so each point lasts
                // at least 151 ms and 1000 points take at least 151 seconds.
                if ((currentTimeMillis = System.currentTimeMillis()) - lastTickMillis > 150L && timerRunning) {
                    if (timeLeft > 0L) {
                        timeLeft -= 1L;
                    }
                    lastTickMillis = currentTimeMillis;
                }
                drawGame(g);
                Fixed[] fixeds = actors[currentActor].bone.getFixeds();
                int radius = actors[currentActor].bone.getKind().getValue() >> 12;
                // A resting penguin follows the launcher position
                if (fixeds.length == 1 && actors[currentActor].bone.getPosition().getY() - radius == 0
                        && timerRunning) {
                    actors[currentActor].bone.setTarget(Fixed.create(launcherX,
                            actors[currentActor].bone.getPosition().getY()));
                }
                return;
            }

            case 5:
                drawLevelComplete(g);
                return;

            case 6:
                drawHelp(g);
                // Without a scroll running, break leaves the switch and paint ends just as a
                // return would.
                if (!scrollRight && !scrollLeft) {
                    break;
                }
                applyScroll();
                return;

            case 7:
                drawScores(g);
                return;

            case 8:
                drawAchievements(g);
                return;

            case 9:
                spacingY = 5;
                spacingX = 5;
                drawSprite(backgroundSprite, g);
                aboutSprite.drawFrame(g, 0, scaleX(40), scaleYValue(35), 0);
                globleSprite.paintFrame(g, 2, 0, backX, backY, 0);
                return;

            case 10:
                spacingY = 5;
                spacingX = 5;
                drawSprite(backgroundSprite, g);
                bigFont.drawString(g, "CONCEPT BY:", creditsX, scaleYValue(10), 1);
                bigFont.drawString(g, "ACME GAMES CO.", creditsX, scaleYValue(13) + smallFont.getHeight() + spacingY, 1);
                bigFont.drawString(g, "ART & DESIGN BY:", scaleX(25), scaleYValue(40), 1);
                bigFont.drawString(g, "ALEX MORGAN", scaleX(25), scaleYValue(43) + smallFont.getHeight() + spacingY, 1);
                bigFont.drawString(g, "BLAIR QUINN", scaleX(25), scaleYValue(43) + (smallFont.getHeight() + spacingY << 1), 1);
                bigFont.drawString(g, "DEVELOPED BY:", scaleX(75), scaleYValue(40), 1);
                bigFont.drawString(g, "CASEY REED", scaleX(75), scaleYValue(43) + (smallFont.getHeight() + spacingY), 1);
                bigFont.drawString(g, "DANA FOX", scaleX(75), scaleYValue(43) + (smallFont.getHeight() + spacingY) * 3, 1);
                bigFont.drawString(g, "FRANKIE GRAY", scaleX(75), scaleYValue(43) + (smallFont.getHeight() + spacingY << 2), 1);
                bigFont.drawString(g, "ELLIS GRAY", scaleX(75), scaleYValue(43) + (smallFont.getHeight() + spacingY << 1), 1);
                globleSprite.paintFrame(g, 2, 0, backX, backY, 0);
                return;

            case 12:
                timerActive = false;
                victoryActive = false;
                drawMenu(g);
                return;

            case 13:
                likeX = scaleX(36);
                likeY = scaleYValue(85);
                drawSprite(backgroundSprite, g);
                drawPanelBase(endPanelX, endPanelY, endPanelW, endPanelH, g);
                congratSprite.drawFrame(g, 0, endPanelX + 6, endPanelY + 2, 0);
                congratSprite.drawFrame(g, 1, endPanelX + endPanelW - congratSprite.frameWidth(1) / 4,
                        endPanelY + congratSprite.frameHeight(0), 0);
                // The ending panel drops in like the results panel, and its text shows once it has
                // passed 10.
                if (endPanelY < scaleYValue(0)) {
                    endPanelY += 20;
                }
                if (endPanelY >= scaleYValue(0) && endPanelY < scaleYValue(9)) {
                    endPanelY += 10;
                }
                if (endPanelY > 10) {
                    smallFont.drawString(g, "MISSION ", scaleX(46), scaleYValue(24), 1);
                    smallFont.drawString(g, "ACCOMPLISHED.", scaleX(46), scaleYValue(30), 1);
                    smallFont.drawWrapped(g,
                            "That was a mammoth effort. This mission would not have been possible without the shear genius & superhero like you.",
                            scaleX(21), scaleYValue(39), scaleX(47), scaleYValue(42), 1);
                    smallFont.drawString(g, "Like us", scaleX(46), scaleYValue(78), 1);
                    g.drawImage(facebookImage, likeX, likeY, 0);
                    globleSprite.paintFrame(g, 8, 0, backX, backY, 0);
                }
                return;

            // Tutorial shown before levels 1, 2, 5, 16, 19 and 26 while its helpPending flag is
            // set; keyPressed state 14 dismisses it and loads the level.
            case 14:
                drawSprite(backgroundSprite, g);
                if (levelNumber == 1) {
                    drawPanel(g, scaleX(14), scaleYValue(12), panelWidth2, panelHeight2 - 16, false);
                    help1Sprite.paintFrame(g, 0, 0, scaleX(14), pageBaseY, 0);
                    help1Sprite.paintFrame(g, 1, 0, scaleX(45), pageBaseY, 0);
                    globleSprite.drawFrame(g, 16, backX, backY, 0);
                }
                if (levelNumber == 2) {
                    drawPanel(g, scaleX(14), scaleYValue(12), panelWidth2, panelHeight2 - 16, false);
                    help2Sprite.drawFrame(g, 0, scaleX(14), scaleYValue(35), 0);
                    help3Sprite.drawFrame(g, 0, scaleX(50), scaleYValue(36) + 5, 0);
                    globleSprite.drawFrame(g, 16, backX, backY, 0);
                }
                if (levelNumber == 5) {
                    drawPanel(g, scaleX(35), scaleYValue(30), panelWidth2 / 2, panelHeight2 / 2, false);
                    help7Sprite.drawFrame(g, 0, scaleX(39), scaleYValue(32), 0);
                    globleSprite.drawFrame(g, 16, backX, backY, 0);
                }
                if (levelNumber == 19) {
                    drawPanel(g, scaleX(15), scaleYValue(30), panelWidth2, panelHeight2 / 2, false);
                    help5Sprite.drawFrame(g, 0, scaleX(30), scaleYValue(40), 0);
                    globleSprite.drawFrame(g, 16, backX, backY, 0);
                }
                if (levelNumber == 16) {
                    drawPanel(g, scaleX(15), scaleYValue(30), panelWidth2, panelHeight2 / 2, false);
                    help4Sprite.drawFrame(g, 0, scaleX(30), scaleYValue(31), 0);
                    globleSprite.drawFrame(g, 16, backX, backY, 0);
                }
                if (levelNumber == 26) {
                    drawPanel(g, scaleX(15), scaleYValue(30), panelWidth2, panelHeight2 / 2, false);
                    help6Sprite.drawFrame(g, 0, scaleX(30), scaleYValue(31), 0);
                    globleSprite.drawFrame(g, 16, backX, backY, 0);
                }
                break;

            default:
                break;
        }

    }

    public final void keyRepeated(int keyCode) {
    }

    /**
     * Routes a key press by state, using getGameAction for the arrow and FIRE keys and
     * SoftKeyFinder for the soft keys. States 7 and 8 fall through the switch to the achievement
     * paging code at the end.
     */
    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        switch (GameState.state) {
            case 2:
                // The right soft key leaves the application straight away, even while the menu is
                // still sliding in.
                if (keyCode == SoftKeyFinder.findRightSoftKey(this)) {
                    midlet.notifyDestroyed();
                }
                // UP and LEFT step back, and RIGHT and DOWN step forward, through choices 1 to 9
                // with wrap-around; the highlight moves with the choice.
                if (!menuAnimating) {
                    switch (action) {
                        case UP:
                            mainMenuSelected[mainMenuChoice - 1] = false;
                            mainMenuChoice--;
                            if (mainMenuChoice == 0) {
                                mainMenuChoice = 9;
                            }
                            mainMenuSelected[mainMenuChoice - 1] = true;
                            return;

                        case LEFT:
                            mainMenuSelected[mainMenuChoice - 1] = false;
                            mainMenuChoice--;
                            if (mainMenuChoice == 0) {
                                mainMenuChoice = 9;
                            }
                            mainMenuSelected[mainMenuChoice - 1] = true;
                            return;

                        case RIGHT:
                            mainMenuSelected[mainMenuChoice - 1] = false;
                            mainMenuChoice++;
                            if (mainMenuChoice == 10) {
                                mainMenuChoice = 1;
                            }
                            mainMenuSelected[mainMenuChoice - 1] = true;
                            return;

                        case DOWN:
                            mainMenuSelected[mainMenuChoice - 1] = false;
                            mainMenuChoice++;
                            if (mainMenuChoice == 10) {
                                mainMenuChoice = 1;
                            }
                            mainMenuSelected[mainMenuChoice - 1] = true;
                            return;

                        // FIRE acts on the choice and then returns it to 1.
                        case FIRE:
                            handleSoftKey(mainMenuChoice);
                            mainMenuChoice = 1;
                            break;

                        default:
                            break;
                    }
                }
                return;

            case 3:
                // Keys are ignored while the pages slide.
                if (!slideRight && !slideLeft) {
                    // The right soft key on page 1 jumps the cursor to level 16 and slides to page
                    // 2. The left soft key returns to the menu from page 1, or slides back to
                    // level 1 from page 2.
                    if (keyCode == SoftKeyFinder.findRightSoftKey(this) && page == 1) {
                        levelSelected[levelCursor] = false;
                        levelCursor = 15;
                        slideRight = true;
                    }
                    if (keyCode == SoftKeyFinder.findLeftSoftKey(this)) {
                        if (page == 1) {
                            levelSelected[levelCursor] = false;
                            levelCursor = 0;
                            GameState.state = 2;
                        }

                        else if (page == 2) {
                            levelSelected[levelCursor] = false;
                            levelCursor = 0;
                            slideLeft = true;
                        }
                    }
                    switch (action) {
                        // Arrow moves stay inside the current page and land only on unlocked
                        // levels. UP needs the cursor below the top row (more than 4 on page 1),
                        // so cursor 7 goes to 2.
                        case UP:
                            if (levelCursor > (page == 1 ? 4 : 19) &&
                                    ScoreStore.isUnlocked(levelCursor - 5)) {
                                levelSelected[levelCursor] = false;
                                levelCursor -= 5;
                                return;
                            }
                            break;

                        // LEFT and RIGHT move in reading order, so LEFT from the first cell of a
                        // row lands on the last cell of the row above.
                        case LEFT:
                            if (levelCursor > (page == 1 ? 0 : 15) &&
                                    ScoreStore.isUnlocked(levelCursor - 1)) {
                                levelSelected[levelCursor] = false;
                                levelCursor--;
                                return;
                            }
                            break;

                        case RIGHT:
                            if (levelCursor < (page == 1 ? 14 : 29) &&
                                    ScoreStore.isUnlocked(levelCursor + 1)) {
                                levelSelected[levelCursor] = false;
                                levelCursor++;
                                return;
                            }
                            break;

                        case DOWN:
                            if (levelCursor < (page == 1 ? 10 : 25) &&
                                    ScoreStore.isUnlocked(levelCursor + 5)) {
                                levelSelected[levelCursor] = false;
                                levelCursor += 5;
                                return;
                            }
                            break;

                        // FIRE starts an unlocked level, showing its tutorial first if one is
                        // pending.
                        case FIRE:
                            if (ScoreStore.isUnlocked(levelCursor)) {
                                levelSelected[levelCursor] = false;
                                levelNumber = levelCursor + 1;
                                if (levelNumber <= GameState.levelCount && ScoreStore.isUnlocked(levelNumber - 1)) {
                                    if (levelNumber == 1 && helpPending[0] ||
                                            levelNumber == 2 && helpPending[1] ||
                                            levelNumber == 5 && helpPending[2] ||
                                            levelNumber == 19 && helpPending[3] ||
                                            levelNumber == 16 && helpPending[4] ||
                                            levelNumber == 26 && helpPending[5]) {
                                        GameState.state = 14;
                                        return;
                                    }
                                    loadLevel();
                                    resetFlags();
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }
                return;

            case 4: {
                // Any key during play records the current slab and switch positions and turns on
                // the hold in drawGame.
                int boneCount = physics.getBoneCount();
                Bone[] bones = physics.getBones();
                if (levelNumber != 27) {
                    for (int i = 0; i < boneCount; i++) {
                        if (bones[i].getKind().getId() == GameState.slabKind) {
                            switchY1 = bones[i].getPosition().getY();
                        }
                    }

                    for (int i = 0; i < boneCount; i++) {
                        if (bones[i].getKind().getId() ==
                                GameState.switchKind) {
                            switchY2 = bones[i].getPosition().getY();
                        }
                    }
                }
                else if (levelNumber == 27) {
                    for (int i = 0; i < boneCount; i++) {
                        if (bones[i].getKind().getId() == GameState.slabKind) {
                            switchX = bones[i].getPosition().getX();
                        }
                    }
                }

                switchesSynced = true;

                // The right soft key pauses, except that on level 30 the first press dismisses the
                // hint and starts the countdown.
                if (keyCode == SoftKeyFinder.findRightSoftKey(this)) {
                    if (levelNumber == 30) {
                        if (firstPlay) {
                            firstPlay = false;
                            timerRunning = true;
                        }
                        else {
                            animatingMenu = true;
                            rightHeld = false;
                            leftHeld = false;
                            GameState.state = 12;
                        }
                    }

                    else {
                        animatingMenu = true;
                        rightHeld = false;
                        leftHeld = false;
                        GameState.state = 12;
                    }
                }
                // The left soft key restarts the level; loadLevel already sets state 4.
                if (keyCode == SoftKeyFinder.findLeftSoftKey(this)) {
                    loadLevel();
                    resetBars();
                    rightHeld = false;
                    leftHeld = false;
                    GameState.state = 4;
                }
                switch (action) {
                    case UP:
                    case DOWN:
                        return;

                    case LEFT:
                        leftHeld = true;
                        rightHeld = false;
                        return;

                    case RIGHT:
                        rightHeld = true;
                        leftHeld = false;
                        return;

                    case FIRE: {
                        int bh = actors[currentActor].bone.getKind().getValue() >> 12;
                        Fixed[] fixeds = actors[currentActor].bone.getFixeds();
                        // Launch only a penguin resting on the launcher
                        if (actors[currentActor].bone.getPosition().getY() -
                                bh == 0 && fixeds.length == 1 && timerRunning) {
                            actors[currentActor].bone.setMovable(true);
                            actors[currentActor].bone.setVisible(true);
                            actors[currentActor].bone.setActive(true);
                            // The launched penguin leaves downward at 200.
                            actors[currentActor].bone.getVelocity().set(Fixed.create(0, 200));
                            // currentActor moves to the next actor only while penguinsRemaining
                            // stays at 0 or above, so it never passes the last actor.
                            if (--GameState.penguinsRemaining >= 0) {
                                currentActor++;
                                physics.addBone(actors[currentActor].bone);
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }
                return;
            }

            case 5:
                // Choices are handled only while no network dialog is up.
                if (!GameState.dataUnavailable && !GameState.submitOk
                        && !GameState.feedbackOk && !GameState.loading) {
                    // All highlights are cleared first, and the switch at the end marks the
                    // current choice again.
                    resetFlags();
                    // The right soft key submits the score. With an empty store, a name form is
                    // shown first; its field takes 9 characters, but commandAction accepts at most
                    // 7.
                    if (keyCode == SoftKeyFinder.findRightSoftKey(this) && levelComplete && GameState.hasScores) {
                        try {
                            if (ScoreStore.recordStore.getNumRecords() == 0) {
                                nameForm = new Form("Please enter atleast three Words");
                                nameField = new TextField("Your Name:", "", 9, TextField.ANY);
                                okCommand = new Command("OK", Command.OK, 1);
                                feedbackMode = false;
                                nameForm.append(nameField);
                                nameForm.addCommand(okCommand);
                                nameForm.setCommandListener(this);
                                Display.getDisplay(midlet).setCurrent(nameForm);
                            }
                            else {
                                playerName = ScoreStore.getPlayerName();
                                submitScore();
                            }
                        } catch (RecordStoreNotOpenException e) {
                            e.printStackTrace();
                        }
                    }
                    // The left soft key opens the feedback form. With an empty store it asks for a
                    // name and allows 150 characters of feedback; otherwise it reuses the stored
                    // name and allows 16.
                    if (keyCode == SoftKeyFinder.findLeftSoftKey(this) && levelComplete && GameState.hasScores) {
                        ScoreStore.open();
                        try {
                            if (ScoreStore.recordStore.getNumRecords() == 0) {
                                feedbackMode = true;
                                feedbackForm = new Form("Please Fill The Details");
                                feedbackNameField = new TextField("Your Name:", "", 16, TextField.ANY);
                                feedbackTextField = new TextField("FEEDBACK:", "", 150, TextField.ANY);
                                okCommand = new Command("OK", Command.OK, 1);
                                feedbackForm.append(feedbackNameField);
                                feedbackForm.append(feedbackTextField);
                                feedbackForm.addCommand(okCommand);
                                feedbackForm.setCommandListener(this);
                                Display.getDisplay(midlet).setCurrent(feedbackForm);
                            }
                            else {
                                feedbackName = ScoreStore.getPlayerName();
                                feedbackNameSet = true;
                                feedbackMode = true;
                                feedbackForm = new Form("Please Fill The Details");
                                feedbackTextField = new TextField("FEEDBACK:", "", 16, TextField.ANY);
                                okCommand = new Command("OK", Command.OK, 1);
                                feedbackForm.append(feedbackTextField);
                                feedbackForm.addCommand(okCommand);
                                feedbackForm.setCommandListener(this);
                                Display.getDisplay(midlet).setCurrent(feedbackForm);
                            }
                        } catch (RecordStoreNotOpenException e) {
                            e.printStackTrace();
                        }
                    }
                    // Arrows cycle resultChoice through 1 to 9 after a win and 1 to 7 after a
                    // loss, with wrap-around.
                    switch (action) {
                        case UP:
                            resultChoice--;
                            if (resultChoice == 0) {
                                resultChoice = levelComplete ?
                                        9 : 7;
                            }
                            break;

                        case LEFT:
                            resultChoice--;
                            if (resultChoice == 0) {
                                resultChoice = levelComplete ?
                                        9 : 7;
                            }
                            break;

                        case RIGHT:
                            resultChoice++;
                            if (resultChoice == (levelComplete ?
                                    10 : 8)) {
                                resultChoice = 1;
                            }
                            break;

                        case DOWN:
                            resultChoice++;
                            if (resultChoice == (levelComplete ?
                                    10 : 8)) {
                                resultChoice = 1;
                            }
                            break;

                        case FIRE:
                            handleSoftKey(resultChoice);
                            resultChoice = 1;
                            break;

                        default:
                            break;
                    }
                }
                else if (keyCode == SoftKeyFinder.findLeftSoftKey(this) || keyCode == SoftKeyFinder.findRightSoftKey(this)) {
                    // While a dialog is up, either soft key clears every network flag, which
                    // dismisses it.
                    GameState.hasScores = true;
                    GameState.submitDone = false;
                    GameState.loading = false;
                    GameState.submitOk = false;
                    GameState.feedbackOk = false;
                    GameState.dataUnavailable = false;
                    connecting = false;
                }
                // Choice to button: after a win, 1 is the left arrow, 2 the right arrow, 3 and 4
                // the globle frame 2 and 3 buttons, and 5 to 9 the banners 3, 2, 1, 0, 4. After a
                // loss, 1 is the right arrow, 2 the frame 2 button, and 3 to 7 the same banners;
                // handleSoftKey opens the same link for a banner in both layouts.
                switch (resultChoice) {
                    case 1:
                        if (levelComplete) {
                            leftArrowOn = true;
                        }
                        else {
                            rightArrowOn = true;
                        }
                        break;

                    case 2:
                        if (levelComplete) {
                            rightArrowOn = true;
                        }
                        else {
                            toggleOn3 = true;
                        }
                        break;

                    case 3:
                        if (levelComplete) {
                            toggleOn3 = true;
                        }
                        else {
                            optionSelected[3] = true;
                        }
                        break;

                    case 4:
                        if (levelComplete) {
                            toggleOn1 = true;
                            rightHeld = false;
                            leftHeld = false;
                        }
                        else {
                            optionSelected[2] = true;
                        }
                        break;

                    case 5:
                        if (levelComplete) {
                            optionSelected[3] = true;
                        }
                        else {
                            optionSelected[1] = true;
                        }
                        break;

                    case 6:
                        if (levelComplete) {
                            optionSelected[2] = true;
                        }
                        else {
                            optionSelected[0] = true;
                        }
                        break;

                    case 7:
                        if (levelComplete) {
                            optionSelected[1] = true;
                        }
                        else {
                            optionSelected[4] = true;
                        }
                        break;

                    case 8:
                        if (levelComplete) {
                            optionSelected[0] = true;
                        }
                        break;

                    case 9:
                        if (levelComplete) {
                            optionSelected[4] = true;
                        }
                        break;

                    default:
                        break;
                }
                return;

            case 6:
                // Help keys are ignored while a scroll runs. The right soft key starts a forward
                // scroll from page 1 or 2; the left soft key leaves from page 1 or scrolls back
                // from page 2 or 3.
                if (!scrollRight && !scrollLeft) {
                    if (keyCode == SoftKeyFinder.findRightSoftKey(this)) {
                        if (page == 1) {
                            scrollRight = true;
                        }

                        if (page == 2) {
                            scrollRight = true;
                            applyScroll();
                        }
                    }

                    if (keyCode == SoftKeyFinder.findLeftSoftKey(this)) {
                        if (page == 1) {
                            GameState.state = 2;
                        }

                        if (page == 2) {
                            scrollLeft = true;
                            applyScroll();
                        }

                        if (page == 3) {
                            scrollLeft = true;
                            applyScroll();
                        }
                    }
                }
                return;

            case 7:
                // The left soft key leaves the score list and restores the fixed-table mode.
                if (keyCode == SoftKeyFinder.findLeftSoftKey(this)) {
                    GameState.hasScores = true;
                    GameState.loading = false;
                    rankPage = 1;
                    GameState.state = 2;
                }
                // UP and DOWN light their buttons and page the rank list by one. DOWN stops while
                // rankPage + 4 would reach rankCount or rankPage is past 15, so the five rows stay
                // within the downloaded ranks.
                switch (action) {
                    case UP:
                        leftKeyHeld = true;
                        if (rankPage != 1) {
                            rankPage--;
                        }
                        break;

                    case DOWN:
                        rightKeyHeld = true;
                        if (rankPage + 4 <
                                GameState.rankCount &&
                                rankPage <= 15) {
                            rankPage++;
                        }
                        break;

                    default:
                        break;
                }
                // break, unlike return, lets state 7 continue into the achievement paging code
                // below.
                break;

            case 8:
                break;

            case 9:
                if (keyCode == SoftKeyFinder.findRightSoftKey(this)) {
                    GameState.state = 2;
                }
                return;

            case 10:
                if (keyCode == SoftKeyFinder.findRightSoftKey(this)) {
                    GameState.state = 2;
                }
                return;

            case 12:
                // Pause-menu keys wait for the slide-in to finish; UP and DOWN cycle through 1 to
                // 4 with wrap-around.
                if (!animatingMenu) {
                    switch (action) {
                        case UP:
                            pauseSelected[pauseChoice - 1] = false;
                            pauseChoice--;
                            if (pauseChoice == 0) {
                                pauseChoice = 4;
                            }
                            pauseSelected[pauseChoice - 1] = true;
                            return;

                        case DOWN:
                            pauseSelected[pauseChoice - 1] = false;
                            pauseChoice++;
                            if (pauseChoice == 5) {
                                pauseChoice = 1;
                            }
                            pauseSelected[pauseChoice - 1] = true;
                            return;

                        case FIRE:
                            handleSoftKey(pauseChoice);
                            pauseChoice = 1;
                            break;

                        default:
                            break;
                    }
                }
                return;

            case 13:
                // On the ending screen, the right soft key moves on to the results, and FIRE opens
                // a fixed web page through the platform.
                if (keyCode == SoftKeyFinder.findRightSoftKey(this)) {
                    GameState.state = 5;
                }
                switch (action) {
                    case FIRE:
                        try {
                            midlet.platformRequest(
                                    "https://www.facebook.com/AcmeGames");
                            return;
                        } catch (ConnectionNotFoundException e) {
                            break;
                        }

                    default:
                        break;
                }
                return;

            case 14:
                // The right soft key dismisses the tutorial for the current level, marks it as
                // seen and loads the level.
                if (keyCode == SoftKeyFinder.findRightSoftKey(this)) {
                    if (levelNumber == 1) {
                        helpPending[0] = false;
                        loadLevel();
                        resetFlags();
                    }
                    if (levelNumber == 2) {
                        helpPending[1] = false;
                        loadLevel();
                        resetFlags();
                    }
                    if (levelNumber == 5) {
                        helpPending[2] = false;
                        loadLevel();
                        resetFlags();
                    }
                    if (levelNumber == 19) {
                        helpPending[3] = false;
                        loadLevel();
                        resetFlags();
                    }
                    if (levelNumber == 16) {
                        helpPending[4] = false;
                        loadLevel();
                        resetFlags();
                    }
                    if (levelNumber == 26) {
                        helpPending[5] = false;
                        loadLevel();
                        resetFlags();
                    }
                }
                return;

            default:
                return;
        }
        // Achievements screen keys (also reached from the score list)
        if (keyCode == SoftKeyFinder.findLeftSoftKey(this)) {
            achievementOffset = 0;
            GameState.state = 2;
        }
        // Achievement paging: UP and DOWN light their buttons and move the window of three entries
        // between offsets 0 and 7.
        switch (action) {
            case UP:
                leftKeyHeld = true;
                if (achievementOffset > 0) {
                    achievementOffset--;
                    return;
                }
                break;

            case DOWN:
                rightKeyHeld = true;
                if (achievementOffset < 7) {
                    achievementOffset++;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Any release turns off the highlight of the up and down buttons. During play, releasing LEFT
     * or RIGHT stops the launcher.
     */
    public final void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);
        leftKeyHeld = false;
        rightKeyHeld = false;
        switch (GameState.state) {
            case 4:
                switch (action) {
                    case UP:
                        return;

                    case LEFT:
                        leftHeld = false;
                        return;

                    case RIGHT:
                        rightHeld = false;
                        return;

                    case DOWN:
                        return;

                    default:
                        return;
                }

            default:
                break;
        }
    }

    /**
     * Carries out a confirmed choice for the current state: main-menu items, results-screen
     * buttons and links, or pause-menu items. The selection is one-based, as in the key handlers.
     */
    private void handleSoftKey(int selection) {
        switch (GameState.state) {
            case 2:
                switch (selection) {
                    // Main menu: 1 level select, 2 scores, 3 help, 4 achievements, 5 and 6
                    // external links, 7 about, 8 credits, 9 exit.
                    case 1:
                        resetLayout();
                        resetFlags();
                        GameState.state = 3;
                        break;

                    // The score screen opens at once. With an empty store, the list is requested
                    // with fixed query values; otherwise the query carries the encoded stored name
                    // and the name followed by the uid.
                    case 2:
                        resetFlags();
                        GameState.state = 7;
                        if (GameState.hasScores) {
                            try {
                                if (ScoreStore.recordStore.getNumRecords() == 0) {
                                    httpRequest = new HttpRequest(
                                            "http://scores.example/scorecenter2/index.php?gamename=FrozenPenguin&&player=demo&&score=1250&&data=show&&uid=1587122",
                                            false);

                                    httpRequest.start(0);
                                    GameState.state = 7;
                                    break;
                                }
                                String encodedId = ScoreStore.getPlayerName().concat("" + ScoreStore.getPlayerUid());
                                String onlineUrl =
                                        "http://scores.example/scorecenter2/shownew.php?gamename=FrozenPenguin&&player="
                                        + urlEncode(ScoreStore.getPlayerName())
                                        + "&&score=1250&&data=show&&uid="
                                        + urlEncode(encodedId);
                                httpRequest = new HttpRequest(onlineUrl, false);
                                httpRequest.start(0);
                                GameState.state = 7;
                            } catch (RecordStoreNotOpenException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case 3:
                        resetFlags();
                        GameState.state = 6;
                        break;

                    case 4:
                        resetFlags();
                        GameState.state = 8;
                        break;

                    case 5:
                        resetFlags();
                        try {
                            midlet.platformRequest(
                                    GameState.facebookUrl);
                        } catch (ConnectionNotFoundException e) {
                        }
                        break;

                    case 6:
                        resetFlags();
                        try {
                            midlet.platformRequest(
                                    GameState.moreGamesUrl);
                        } catch (ConnectionNotFoundException e) {
                        }
                        break;

                    case 7:
                        resetFlags();
                        GameState.state = 9;
                        break;

                    case 8:
                        resetFlags();
                        GameState.state = 10;
                        break;

                    case 9:
                        resetFlags();
                        midlet.notifyDestroyed();
                        break;

                    default:
                        break;
                }
                return;

            case 4:
                return;

            // Results screen. After a win: 1 link, 2 replay, 3 main menu, 4 next level, 5 to 9
            // links. After a loss: 1 retry, 2 main menu, 3 to 7 links.
            case 5:
                resetFlags();
                switch (selection) {
                    case 1:
                        if (levelComplete) {
                            try {
                                midlet.platformRequest(GameState.facebookUrl);
                            } catch (ConnectionNotFoundException e) {
                            }
                        }
                        else {
                            loadLevel();
                        }
                        break;

                    case 2:
                        if (levelComplete) {
                            loadLevel();
                        }
                        else {
                            resetLayout();
                            resetGame();
                            GameState.state = 2;
                        }
                        break;

                    case 3:
                        if (levelComplete) {
                            resetLayout();
                            resetGame();
                            GameState.state = 2;
                        }
                        else {
                            try {
                                midlet.platformRequest(
                                        GameState.greedyAltUrl);
                            } catch (ConnectionNotFoundException e) {
                            }
                        }
                        break;

                    // The next level goes through its pending tutorial if it has one. After the
                    // last level the game returns to the menu and clears levelComplete.
                    case 4:
                        if (levelComplete) {
                            if (levelNumber < GameState.levelCount) {
                                levelNumber++;
                                if (levelNumber == 1 && helpPending[0] ||
                                        levelNumber == 2 && helpPending[1] ||
                                        levelNumber == 5 && helpPending[2] ||
                                        levelNumber == 19 && helpPending[3] ||
                                        levelNumber == 16 && helpPending[4] ||
                                        levelNumber == 26 && helpPending[5]) {
                                    GameState.state = 14;
                                }
                                else {
                                    loadLevel();
                                }
                            }
                            else {
                                GameState.state = 2;
                                levelComplete = false;
                            }
                        }
                        else {
                            try {
                                midlet.platformRequest(
                                        GameState.greedyUrl);
                            } catch (ConnectionNotFoundException e) {
                            }
                        }
                        break;

                    case 5:
                        if (levelComplete) {
                            try {
                                midlet.platformRequest(
                                        GameState.greedyAltUrl);
                            } catch (Exception e) {
                            }
                        }
                        else {
                            try {
                                midlet.platformRequest(
                                        GameState.sparkyUrl);
                            } catch (ConnectionNotFoundException e) {
                            }
                        }
                        break;

                    case 6:
                        if (levelComplete) {
                            try {
                                midlet.platformRequest(
                                        GameState.greedyUrl);
                            } catch (ConnectionNotFoundException e) {
                            }
                        }
                        else {
                            try {
                                midlet.platformRequest(
                                        GameState.flummoxUrl);
                            } catch (ConnectionNotFoundException e) {
                            }
                        }
                        break;

                    case 7:
                        if (levelComplete) {
                            try {
                                midlet.platformRequest(
                                        GameState.sparkyUrl);
                            } catch (ConnectionNotFoundException e) {
                            }
                        }
                        else {
                            try {
                                midlet.platformRequest(
                                        GameState.snapUrl);
                            } catch (ConnectionNotFoundException e) {
                            }
                        }
                        break;

                    case 8:
                        try {
                            midlet.platformRequest(GameState.flummoxUrl);
                        } catch (ConnectionNotFoundException e) {
                        }
                        break;

                    case 9:
                        try {
                            midlet.platformRequest(GameState.snapUrl);
                        } catch (ConnectionNotFoundException e) {
                        }
                        break;

                    default:
                        break;
                }
                return;

            // Pause menu: 1 resume, 2 restart, 3 main menu, 4 level select.
            case 12:
                switch (selection) {
                    case 1:
                        pauseSelected[0] = false;
                        resetBars();
                        GameState.state = 4;
                        return;

                    case 2:
                        pauseSelected[1] = false;
                        loadLevel();
                        resetBars();
                        return;

                    case 3:
                        pauseSelected[2] = false;
                        resetGame();
                        resetBars();
                        resetLayout();
                        GameState.state = 2;
                        return;

                    case 4:
                        pauseSelected[3] = false;
                        resetGame();
                        resetFlags();
                        resetBars();
                        // Level select reopens on the page holding the current level: levels 16 to
                        // 30 preset slideOffset to 320, which paint turns into page 2.
                        if (levelNumber > 15 && levelNumber <= GameState.levelCount) {
                            slideOffset = 320;
                        }
                        else {
                            slideOffset = 0;
                        }
                        GameState.state = 3;
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Game loop thread: steps the physics world while a level is in play, sleeps 30 ms and asks
     * for a repaint. An interrupt only prints its trace, and the loop goes on.
     */
    public final void run() {
        while (true) {
            try {
                if (GameState.state == 4 && levelNumber != 0) {
                    physics.solve();
                }
                Thread.sleep(30L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            repaint();
        }
    }

    /**
     * Validates the form that is showing. A name must be 3 to 7 characters: an empty name gets its
     * own alert, and 1 or 2 characters or more than 7 get theirs, each shown over the form. An
     * accepted name stores a new uid with the name and, for the score form, submits the score and
     * returns to the canvas.
     */
    public final void commandAction(Command c, Displayable d) {
        if (!feedbackMode) {
            Alert alertEmpty = new Alert("INFO", "  PLEASE ENTER YOUR NAME  ",
                    null, AlertType.INFO);

            Alert alertMax = new Alert("INFO",
                    "  CHARACTER LIMIT EXCEEDED MAX 7 CHARACTERS ALLOWED  ",
                    null, AlertType.INFO);

            Alert alertMin = new Alert("INFO",
                    "  PLEASE ENTER ATLEAST 3  CHARACTERS ", null,
                    AlertType.INFO);

            // For a 5-character name, both length checks pass, so the OK command stores it and
            // submits; 2 or 8 characters return to the form with an alert.
            playerName = nameField.getString();

            if (playerName.length() < 3 &&
                    playerName.length() != 0) {
                Display.getDisplay(midlet).setCurrent(alertMin,
                        nameForm);
                alertMin.setTimeout(Alert.FOREVER);
            }

            else if (playerName.length() > 7) {
                Display.getDisplay(midlet).setCurrent(alertMax,
                        nameForm);
                alertMax.setTimeout(Alert.FOREVER);
            }

            else {
                if (playerName.length() != 0) {
                    if (playerName.length() != 0 && c.getLabel().equals("OK")) {
                        playerName = nameField.getString();
                        if (!playerName.equals("")) {
                            playerUid = randomLong(1, 1000000);
                            ScoreStore.setPlayerName(playerName);
                            ScoreStore.setPlayerUid(playerUid);
                            submitScore();
                            Display.getDisplay(midlet).setCurrent(this);
                        }
                    }
                    return;
                }
                Display.getDisplay(midlet).setCurrent(alertEmpty,
                        nameForm);
                alertEmpty.setTimeout(Alert.FOREVER);
            }
        }
        else {
            Alert alertEmpty = new Alert("INFO",
                    " PLEASE ENTER YOUR NAME ",
                    null, AlertType.INFO);

            Alert alertMin = new Alert("INFO",
                    " PLEASE ENTER ATLEAST 3 CHARACTERS  ", null,
                    AlertType.INFO);

            Alert alertMax = new Alert("INFO",
                    " CHARACTER LIMIT EXCEEDED MAX 7 CHARACTERS ALLOWED ",
                    null, AlertType.INFO);

            Alert feedbackEmpty = new Alert("INFO",
                    " YOU CANT LEAVE FEEDBACK  FIELD EMPTY  ", null,
                    AlertType.INFO);

            Alert feedbackMax = new Alert("INFO",
                    " CHARACTER LIMIT EXCEEDED MAX 150  CHARACTERS ALLOWED ",
                    null, AlertType.INFO);

            // The name checks run only when the form asked for a name; a reused stored name skips
            // them.
            if (!feedbackNameSet) {
                feedbackName = feedbackNameField.getString();
                if (feedbackName.length() < 3 &&
                        feedbackName.length() != 0) {
                    Display.getDisplay(midlet).setCurrent(alertMin,
                            feedbackForm);
                    alertMin.setTimeout(Alert.FOREVER);
                    return;
                }

                if (feedbackName.length() > 7) {
                    Display.getDisplay(midlet).setCurrent(alertMax,
                            feedbackForm);
                    alertMax.setTimeout(Alert.FOREVER);
                    return;
                }

                if (feedbackName.length() == 0) {
                    Display.getDisplay(midlet).setCurrent(alertEmpty,
                            feedbackForm);
                    alertEmpty.setTimeout(Alert.FOREVER);
                    return;
                }
            }
                    // Feedback text must not be empty and must not exceed 150 characters.
                    if (feedbackTextField.getString().length() == 0) {
                        Display.getDisplay(midlet).setCurrent(
                                feedbackEmpty, feedbackForm);
                        feedbackEmpty.setTimeout(Alert.FOREVER);
                        return;
                    }

                    if (feedbackTextField.getString().length() > 150) {
                        Display.getDisplay(midlet).setCurrent(feedbackMax,
                                feedbackForm);
                        feedbackMax.setTimeout(Alert.FOREVER);
                        return;
                    }

                    // A new uid is stored with the name before the feedback is sent. The request,
                    // and the flag that shows the feedback dialog, happen only while hasScores is
                    // set; the canvas comes back either way.
                    if (feedbackName.length() != 0 && c.getLabel().equals("OK")
                            && !feedbackName.equals("")) {
                        playerUid = randomLong(1, 1000000);
                        ScoreStore.setPlayerName(feedbackName);
                        ScoreStore.setPlayerUid(playerUid);
                        String feedback = urlEncode(feedbackTextField.getString());
                        String email = "feedback@mail.example";
                        if (email.length() > 0 && feedback.length() > 0 &&
                                GameState.hasScores) {
                            httpRequest = new HttpRequest(
                                    "http://scores.example/scorecenter2/index.php?gamename=FrozenPenguin&&player="
                                    + urlEncode(ScoreStore.getPlayerName())
                                    + "&&msg="
                                    + feedback
                                    + "&&email="
                                    + email + "&&data=feed",
                                    false);
                            httpRequest.start(1);
                            GameState.feedbackOk = true;
                            feedbackMode = false;
                        }
                        Display.getDisplay(midlet).setCurrent(this);
                    }
        }
    }

    /**
     * Replaces each occurrence of search from left to right, without overlaps: "a b c" with " "
     * replaced by "%20" gives "a%20b%20c". search must not be empty, since indexOf always finds an
     * empty string at 0.
     */
    private static String replaceAll(String source, String search,
            String replacement) {
        StringBuffer buffer = new StringBuffer();
        int index;
        while ((index = source.indexOf(search)) != -1) {
            buffer.append(source.substring(0, index) + replacement);
            source = source.substring(index + search.length());
        }
        buffer.append(source);
        return buffer.toString();
    }

    /**
     * Percent-encodes the UTF-8 bytes of a string, falling back to the default encoding if UTF-8
     * is not supported. Letters, digits and - _ . * pass through; every other byte becomes %XX in
     * upper-case hex, so "a b" gives "a%20b" and "é" gives "%C3%A9".
     */
    private static String urlEncode(String value) {
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }
        String hex = "0123456789ABCDEF";
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns the signed byte into 0 to 255, so c >> 4 and c & 0x0F each
            // pick one hex digit.
            int c = bytes[i] & 0xFF;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z'
                    || c >= '0' && c <= '9' || c == '-' || c == '_'
                    || c == '.' || c == '*') {
                buffer.append((char) c);
            } else {
                buffer.append('%');
                buffer.append(hex.charAt(c >> 4));
                buffer.append(hex.charAt(c & 0x0F));
            }
        }
        return buffer.toString();
    }

}
