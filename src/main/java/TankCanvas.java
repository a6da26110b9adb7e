/*
 * Runs a tank game on a MIDP Canvas. start() launches a thread that loops in run() and, on each
 * pass, acts on the static screenState: it loads or frees image groups, advances play by one paced
 * frame, or runs the score tally, then repaints. paint() draws whichever screen that state
 * selects. Key and soft-key callbacks on the event thread only set direction flags, move the menu
 * cursor or change screenState, and the loop acts on that change on its next pass. Play takes
 * place on a 300-pixel square world of 30-pixel tiles held in the static map and scrolled by
 * mapOffsetX/Y. It uses a pool of nine enemy tanks, each tied by index to one bullet and one bonus
 * object, and public methods such as recordKill, releaseEnemySlot, markSpawnPointBlocked and
 * onBonusPicked feed the counters that spawnEnemy and the score screen read.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.gemmyplanet.bj.midp.util.WrappedText;

public final class TankCanvas extends Canvas implements Runnable, CommandListener {

    // 0 title, 1 stage intro, 2 playing, 3 paused, 4 score, 5 instructions, 6 ranking,
    // 10 enter title, 11 start new game, 12 enter score screen
    static byte screenState = -1;
    /**
     * Captured once in the constructor and used for full-screen clips, centring text, the closing
     * bars and the lower clamp of the scroll offsets.
     */
    private static short screenWidth;
    private static short screenHeight;

    /**
     * Set by the constructor, so it refers to the most recently built canvas.
     */
    static TankCanvas instance;
    Random random = new Random();
    /**
     * Used only in the stage-intro branch of run to read the current stage's map file into map.
     */
    MapLoader mapLoader = new MapLoader();

    /**
     * Rebuilt by initGame and repositioned by spawnPlayer at each stage start and respawn.
     */
    Tank playerTank;
    Bullet playerBullet;
    /**
     * enemyTanks, enemyBullets and enemyBonuses are parallel arrays of equal length; initGame
     * binds tank i to bullet i and bonus i, and the game loop and paintPlay walk them with one
     * shared index.
     */
    Tank[] enemyTanks;
    Bullet[] enemyBullets;
    Enemy[] enemyBonuses;
    /**
     * Draws the digit images on the score screen, reading numberImage through getNumberImage, so
     * it draws nothing useful until image group 4 is loaded.
     */
    private NumberPainter numberPainter = new NumberPainter();

    Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    String[][] rankings;

    /**
     * First wrapped line shown on the instructions screen; pressUp stops it at 0 and pressDown
     * stops it at instructionLineCount - 9.
     */
    protected int scrollIndex = 0;
    int instructionLineCount = 0;
    StringBuffer instructionBuffer;
    WrappedText textScroller;
    /**
     * Passed unchanged to the wrapped-text helper in loadInstructionText each time the
     * instructions screen opens.
     */
    private String instructionText = "1.數字鍵２,８,４,６表示坦克前後左右前進方向，按５或＃鍵可發射子彈。\\n2.雷達可顯示敵方坦克位置，紅色欄位表示我方坦克位置，黃色欄位表示敵方坦克位置和數量。\\n\\n本遊戲為範例工作室提供。\\n客服電話：02-5550-0100 (週一～週五上午10點到下午六點 例假日除外)\\n更多好玩遊戲請上：www.games.example";
    /**
     * Static, so the choice made on the title menu carries over to every later music call on this
     * canvas.
     */
    public static boolean musicOn = false;
    MidiPlayer musicPlayer = new MidiPlayer();
    /**
     * Each soft key is replaced rather than relabelled by setCommandLabel; commandAction compares
     * by identity against whichever object is current, and null means the key is absent.
     */
    protected Command softLeftCommand;
    protected Command softRightCommand;

    /**
     * Loop condition of run; set by start, cleared when the player picks exit or when the score
     * screen hands control back to the midlet.
     */
    boolean running = false;
    /**
     * The four direction flags are set in pressUp/Down/Left/Right and cleared on key release or by
     * spawnPlayer; updatePlayerControl acts on only one per frame, in the order up, down, left,
     * right.
     */
    boolean upPressed = false;
    boolean downPressed = false;
    boolean rightPressed = false;
    boolean leftPressed = false;
    /**
     * Set when a new game is chosen from the title, so the next stage intro rebuilds the object
     * pool through initGame once and then clears it.
     */
    boolean needsInit = true;
    /**
     * Flipped once per play frame; paintMap overlays home tiles 17 and 18 only on frames where it
     * is false, so those tiles alternate every other frame.
     */
    boolean frameFlip = true;
    /**
     * Once true, the play loop keeps running but also scrolls the end text up, then closes the
     * black bars and moves to the score setup state.
     */
    boolean gameOver = false;
    /**
     * Score-screen cursor: at most one entry is true, marking the kill category currently being
     * counted, and all false means the tally is finished.
     */
    boolean[] enemyWaveFlags = new boolean[4];
    /**
     * True while updateScoreCount still has categories to count; once false, the score branch of
     * run waits 2 s and then leaves.
     */
    private boolean scoreShowing = true;
    /**
     * Set in score setup so the first tally pass only clears it, which leaves the screen showing
     * the starting zeros for one 500 ms pass.
     */
    private boolean skipFrame;
    private boolean waveCleared;
    /**
     * Index 0 is the 20 s blinking effect from bonus 1, index 1 the 50 s steel cells from bonus 2,
     * index 2 the 15 s enemy freeze from bonus 3; updateBonusTimers ends each one.
     */
    public boolean[] bonusActive;
    /**
     * paintPlay draws the player tank only while this is true, which is how both the spawn
     * blinking and the bonus-1 blinking work.
     */
    public boolean playerVisible;
    /**
     * Current phase of the blinking steel cells in updateBonusTimers; true means the cells hold
     * -11.
     */
    private boolean steelTrapToggle;
    private boolean hitTarget;
    /**
     * Set by each spawn and cleared 5 s later in updateInvincibility; in this class it only drives
     * the blinking.
     */
    private boolean invincible;
    /**
     * True means the end tune has not yet been played for this stage; resetLevel sets it and the
     * game-over branch clears it after starting the tune once.
     */
    private boolean endMusicPlayed;
    private boolean noMoreEnemies;
    /**
     * While true, paintStageIntro limits its colour fill to the band from clipForFadeIn, so the
     * stage screen opens from the centre as blackBarHeight grows.
     */
    private boolean fadeIn;
    /**
     * While true, paintBlackBars covers the top and bottom of the play screen with bars
     * blackBarHeight tall.
     */
    private boolean blackBarsOn;
    private boolean hasHighScore = false;
    /**
     * Set to 5 for a new game and raised by bonus 4; spawnPlayer sets gameOver instead of
     * respawning once it is 0 or less.
     */
    static byte lives;
    /**
     * Chooses the fire mode: 0 to 3 gives mode 0, 4 to 6 mode 1, above 6 mode 3; bonus 0 raises it
     * and every respawn resets it.
     */
    static byte upgradeLevel;
    /**
     * The long fields below come in start/elapsed pairs measured in milliseconds from
     * System.currentTimeMillis.
     */
    private long frameStartTime;
    private long frameElapsed;
    private long lastSpawnTime;
    private long spawnElapsed;
    private long clearStartTime;
    private long clearElapsed;
    private long shieldStartTime;
    private long shieldElapsed;
    private long steelStartTime;
    private long steelElapsed;
    private long freezeStartTime;
    private long freezeElapsed;
    private long startTime;
    private long invincibleElapsed;
    /**
     * Title menu cursor, 0 to 4, wrapping at both ends; 0 start, 1 instructions, 2 rankings, 3
     * music toggle, 4 exit, as handleFire reads it.
     */
    private byte menuIndex;
    /**
     * Zero-based stage index; it must stay within 0..24 because it indexes the 25-row spawn
     * tables, and the screens show it plus one.
     */
    static short level;
    /**
     * Counts HUD paints; the radar frame advances on every sixth one during play.
     */
    private int animTick;
    /**
     * One counter shared by spawn blinking, bonus-1 blinking, steel blinking and the game-over
     * delay. If two of these run at once, the counter advances once per user per frame, which
     * changes each one's blink rate.
     */
    private int timerTick;
    /**
     * Indexed map[row][column] by paintMap and the steel cells: non-negative values are cells of
     * the tile sheet, negative values select special images.
     */
    public static int[][] map;
    /**
     * Screen position of the world's top-left corner; it stays between 0 and screen size minus
     * 300, so it is 0 or negative.
     */
    private static short mapOffsetX;
    private static short mapOffsetY;
    /**
     * Snapshot taken before each player move so a blocked move can be undone exactly, scroll
     * offsets included.
     */
    private short savedPlayerX;
    private short savedPlayerY;
    private short savedMapX;
    private short savedMapY;
    private byte navFrame;
    /**
     * Number of spawn points on the stage, taken from the length of the stage's spawn-table row.
     */
    private byte enemyTotal;
    /**
     * Starts at enemyTotal and drops by one per markSpawnPointBlocked call; at 0 with no tanks on
     * the field the stage counts as cleared, and the score screen pays 500 per point lost.
     */
    private byte enemyRemaining;
    /**
     * One flag per spawn point of the stage; spawnEnemy skips closed points when choosing where to
     * place a tank.
     */
    private boolean[] spawnPointOpen;
    /**
     * Round-robin cursor into the stage's spawn points, kept in 0..enemyTotal-1 by the modulo in
     * spawnEnemy.
     */
    private byte spawnIndex;
    /**
     * Cap on tanks on the field: 5 + level / 5 with integer division, so 5 at stages 0-4 and 9 at
     * stages 20-24, which equals the pool size.
     */
    private byte maxOnField;
    /**
     * Tanks currently on the field; spawnEnemy raises it and releaseEnemySlot lowers it, never
     * below 0.
     */
    private byte spawnedCount;
    /**
     * Kills by tank kind, filled by recordKill: [0] kinds 5-6 (300 each), [1] kinds 3-4 (200
     * each), [2] kinds 1-2 (100 each).
     */
    private byte[] killCounts;
    /**
     * Each limit/count pair gates how often rarer enemy kinds are accepted in spawnEnemy;
     * resetLevel lowers the limits as the stage number rises.
     */
    private byte stepLimitA;
    private byte stepCountA;
    private byte stepLimitB;
    private byte stepCountB;
    private byte stepLimitC;
    private byte stepCountC;
    /**
     * Position of the end text: horizontally centred, starting at the bottom edge and rising 3 px
     * per frame to mid-screen.
     */
    private short gameOverX;
    private short gameOverY;
    /**
     * Running count of the category being tallied on the score screen; it returns to 0 when the
     * tally moves to the next category.
     */
    private byte waveKills;
    private int score;
    /**
     * Taken from the first ranking row when the title loads, and raised to score when the score
     * screen is set up.
     */
    private int highScore;
    private byte totalKills;
    /**
     * Shared by the stage-intro band and the black bars; both grow it by 3 px per step and stop
     * once it reaches half the screen height.
     */
    private short blackBarHeight;
    /**
     * Images are loaded in groups by loadImages and set to null by releaseImages, so each one is
     * null outside the screens of its group.
     */
    private Image[] titleImages = new Image[2];
    private Image startImage;
    private Image instructionImage;
    private Image recordImage;
    private Image musicOnImage;
    private Image musicOffImage;
    private Image exitImage;
    private Image selectImage;
    private Image mapImage;
    private Image[] brickTiles = new Image[3];
    private Image groundTile;
    private Image[] itemImages = new Image[3];
    private Image[] navImages = new Image[2];
    static Image[] bulletImages = new Image[2];
    static Image playerTankImage;
    private Image houseImage;
    private Image[] homeImages = new Image[4];
    private Image steelImage;
    private Image gemImage;
    private Image scoreImage;
    private Image numberImage;
    /**
     * One row per stage (25 rows) of world x positions in pixels, each a multiple of 30; paired by
     * index with the row of spawnPointY for the same stage.
     */
    private short[][] spawnPointX = {
            {0, 270},
            {0, 270},
            {0, 270},
            {0, 270, 0},
            {0, 180, 0},
            {0, 270, 120},
            {0, 210, 0},
            {0, 270},
            {0, 270, 120},
            {0, 150, 270},
            {0, 60, 150},
            {0, 0, 120},
            {0, 270, 0, 270},
            {0, 270, 0, 270},
            {0, 120, 270},
            {0, 120, 270, 120},
            {0, 120, 270, 210},
            {0, 0, 270},
            {0, 120, 270},
            {0, 270, 0},
            {0, 90, 120, 150},
            {0, 270, 0},
            {60, 270, 0, 270},
            {0, 270, 0, 0},
            {0, 270, 120, 0, 270}};
    /**
     * World y positions paired by index with spawnPointX; for example stage 3, point 2 is at (0,
     * 180).
     */
    private short[][] spawnPointY = {
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0, 180},
            {0, 0, 270},
            {0, 0, 120},
            {0, 0, 90},
            {0, 0},
            {0, 0, 90},
            {0, 0, 0},
            {0, 0, 90},
            {90, 270, 0},
            {0, 0, 30, 30},
            {0, 0, 270, 120},
            {0, 0, 0},
            {0, 0, 0, 150},
            {0, 0, 0, 120},
            {0, 60, 60},
            {0, 0, 150},
            {0, 60, 270},
            {0, 0, 60, 150},
            {90, 0, 180},
            {0, 0, 270, 210},
            {0, 0, 150, 270},
            {0, 0, 60, 120, 120}};
    /**
     * Static scratch value that getGroundType fills and returns.
     */
    private static byte tileType = 0;


    /**
     * Only records the screen size and queues the title setup state; nothing runs until start()
     * launches the loop thread.
     */
    public TankCanvas() {
        instance = this;
        setCommandListener(this);
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        screenState = 10;
    }


    /**
     * The flag is set before the thread starts so the loop's first test sees true; each call
     * starts one more thread on the same canvas.
     */
    public final void start() {
        try {
            this.running = true;
            new Thread(this).start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static short getScreenWidth() {
        return screenWidth;
    }

    public static short getScreenHeight() {
        return screenHeight;
    }

    /**
     * Builds the pool once per new game: all enemy tanks, bullets and bonuses start inactive, each
     * enemy is bound to its own bullet and bonus, and tanks are 30x30 moving 3 px while bullets
     * are 6x6 moving 5 px.
     */
    private void initGame() {
        noMoreEnemies = false;
        killCounts = new byte[3];
        score = 0;
        upgradeLevel = 0;
        bonusActive = new boolean[3];
        playerBullet = new Bullet();
        playerBullet.active = false;
        playerBullet.boxWidth = 6;
        playerBullet.boxHeight = 6;
        playerBullet.speed = 5;
        // bulletImages and playerTankImage are read here, so image group 2 must be loaded first;
        // run calls loadImages(2) just before this method.
        playerBullet.setImages(bulletImages);
        playerTank = new Tank();
        playerTank.frame = 0;
        playerTank.state = 0;
        playerTank.active = true;
        playerTank.canMove = true;
        playerTank.boxWidth = 30;
        playerTank.boxHeight = 30;
        playerTank.speed = 3;
        playerTank.image = playerTankImage;
        playerTank.setBullet(playerBullet);
        // Pool size 9 is the upper bound that spawnEnemy checks maxOnField against.
        enemyTanks = new Tank[9];
        enemyBullets = new Bullet[enemyTanks.length];
        enemyBonuses = new Enemy[enemyTanks.length];

        for (byte i = 0; i < enemyTanks.length; ++i) {
            enemyBullets[i] = new Bullet();
            enemyBullets[i].active = false;
            enemyBullets[i].boxWidth = 6;
            enemyBullets[i].boxHeight = 6;
            enemyBullets[i].speed = 5;
            enemyBullets[i].setImages(bulletImages);
            enemyBonuses[i] = new Enemy();
            enemyBonuses[i].active = false;
            enemyBonuses[i].image = gemImage;
            enemyTanks[i] = new Tank();
            enemyTanks[i].state = 0;
            enemyTanks[i].active = false;
            enemyTanks[i].canMove = true;
            enemyTanks[i].boxWidth = 30;
            enemyTanks[i].boxHeight = 30;
            enemyTanks[i].direction = 1;
            enemyTanks[i].speed = 3;
            enemyTanks[i].image = playerTankImage;
            enemyTanks[i].setBullet(enemyBullets[i]);
            enemyTanks[i].setAttachment(enemyBonuses[i]);
        }

    }

    /**
     * Resets per-stage state at each stage intro: counters, spawn points, enemy pool flags,
     * bonuses and the ground tile, then places the player.
     */
    private void resetLevel() {
        waveCleared = false;
        blackBarsOn = false;
        animTick = 0;
        navFrame = 0;
        endMusicPlayed = true;
        gameOver = false;
        // The end text starts centred at the bottom edge; the game-over branch of run moves it up.
        gameOverX = (short) (getScreenWidth() / 2);
        gameOverY = getScreenHeight();
        spawnIndex = 0;
        // level must be 0..24, because spawnPointX and spawnPointY have 25 rows. Each stage's
        // spawn points equal the length of its row, and every point starts open.
        enemyRemaining = enemyTotal = (byte) spawnPointX[level].length;
        spawnPointOpen = new boolean[enemyTotal];

        byte i;
        for (i = 0; i < spawnPointOpen.length; ++i) {
            spawnPointOpen[i] = true;
        }

        // Worked values: level 12 gives 5 + 2 = 7 tanks; level 24 gives 9.
        maxOnField = (byte) (5 + level / 5);
        spawnedCount = 0;
        // Level 0 gives limits 10, 6 and 4; level 24 gives 6, 2 and 0, so rarer kinds pass their
        // gates more often at later stages.
        stepLimitA = (byte) (10 - level / 5);
        stepCountA = 0;
        stepLimitB = (byte) (6 - level / 5);
        stepCountB = 0;
        stepLimitC = (byte) (4 - level / 5);
        stepCountC = 0;
        killCounts[2] = killCounts[1] = killCounts[0] = 0;
        enemyWaveFlags[3] = enemyWaveFlags[2] = enemyWaveFlags[1] = enemyWaveFlags[0] = false;
        totalKills = 0;

        // enemyBonuses has the same length as enemyTanks and enemyBullets, so one index clears all
        // three pools.
        for (i = 0; i < enemyBonuses.length; ++i) {
            enemyTanks[i].active = false;
            enemyBullets[i].active = false;
            enemyBonuses[i].active = false;
        }

        bonusActive[2] = bonusActive[1] = bonusActive[0] = false;
        playerVisible = true;
        // getTerrainType returns 0, 1 or 2, which matches the three cropped brick tiles.
        groundTile = brickTiles[getTerrainType(level)];
        spawnPlayer();
    }


    /**
     * Soft keys are matched by object identity, so only the Command currently stored in each field
     * is handled.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == softLeftCommand) {
            handleLeftCommand();
        } else if (command == softRightCommand) {
            handleRightCommand();
        }

    }

    /**
     * Setup states 10, 11 and 12 fall through with nothing drawn; state 3 draws only the pause
     * letter, without a background.
     */
    protected final void paint(Graphics graphics) {
        if (screenState == 0) {
            paintTitle(graphics);
        } else if (screenState == 5) {
            paintInstructions(graphics);
        } else if (screenState == 1) {
            paintStageIntro(graphics);
        } else if (screenState == 2) {
            paintPlay(graphics);
        } else if (screenState == 3) {
            paintPauseLabel(graphics);
        } else if (screenState == 4) {
            paintScore(graphics);
        } else if (screenState == 6) {
            paintRanking(graphics);
        }

    }

    /**
     * Coordinates are fixed pixel positions, not scaled to the screen size; only the image for the
     * current menu entry is drawn, and for entry 3 it depends on musicOn.
     */
    private void paintTitle(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(titleImages[0], 0, 0, 0);
        graphics.drawImage(titleImages[1], 9, 89, 0);
        if (menuIndex == 0) {
            graphics.drawImage(startImage, 89, 237, 0);
        } else if (menuIndex == 1) {
            graphics.drawImage(instructionImage, 89, 237, 0);
        } else if (menuIndex == 2) {
            graphics.drawImage(recordImage, 89, 237, 0);
        } else if (menuIndex == 3 && musicOn) {
            graphics.drawImage(musicOnImage, 89, 237, 0);
        } else if (menuIndex == 3 && !musicOn) {
            graphics.drawImage(musicOffImage, 89, 237, 0);
        } else if (menuIndex == 4) {
            graphics.drawImage(exitImage, 89, 237, 0);
        }

        graphics.drawImage(selectImage, 159, 240, 0);
        // Transform 2 is the MIDP mirror transform, so the left arrow is the right arrow's image
        // flipped horizontally.
        graphics.drawRegion(selectImage, 0, 0, selectImage.getWidth(), selectImage.getHeight(), 2, 74, 240, 0);
    }

    private void paintInstructions(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(4342338);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setFont(titleFont);
        // The title is centred at the top using the large font; the clip that follows restricts
        // the scrolling text to the area below it with 20 px side margins.
        drawOutlinedText(graphics, "遊戲說明", getWidth() / 2, 4, 255, 189, 0, 231, 57, 0);
        graphics.setClip(20, 10 + titleFont.getHeight(), screenWidth - 40, screenHeight - 10 - titleFont.getHeight());
        paintInstructionText(graphics, 21, 12 + titleFont.getHeight());
    }

    /**
     * Rebuilt on each visit to the instructions screen; the line count it stores caps downward
     * scrolling in pressDown.
     */
    private void loadInstructionText() {
        instructionBuffer = new StringBuffer(instructionText);
        textScroller = new WrappedText(40, instructionBuffer, smallFont, 16777215);
        textScroller.setWidth(200);
        instructionLineCount = textScroller.getLineCount();
    }

    private void paintInstructionText(Graphics graphics, int x, int y) {
        textScroller.draw(graphics, x, y, 200, scrollIndex, 20, 2, 0);
    }

    /**
     * The screen is filled black first, then the band that clipForFadeIn allows is filled with the
     * stage colour.
     */
    private void paintStageIntro(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        clipForFadeIn(graphics);
        graphics.setColor(4342338);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setFont(titleFont);
        // Level is zero-based, so stage index 0 is shown as STAGE 1, drawn centred both ways.
        drawOutlinedText(graphics, new StringBuffer().append("STAGE    ").append(level + 1).toString(), this.getWidth() / 2, (this.getHeight() - titleFont.getHeight()) / 2, 231, 57, 0, 255, 189, 0);
    }

    /**
     * Draw order sets overlap: ground, tiles, then per slot the bonus, tank and bullet, then the
     * player and its bullet, the end text, the HUD and finally the black bars on top.
     */
    private void paintPlay(Graphics graphics) {
        paintGround(graphics);
        paintMap(graphics);

        for (byte i = 0; i < enemyTanks.length; ++i) {
            if (enemyBonuses[i].active) {
                enemyBonuses[i].draw(graphics);
            }

            if (enemyTanks[i].active) {
                enemyTanks[i].render(graphics);
            }

            if (enemyBullets[i].active) {
                enemyBullets[i].render(graphics);
            }
        }

        if (playerVisible) {
            playerTank.render(graphics);
        }

        playerBullet.render(graphics);
        if (gameOver) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawOutlinedText(graphics, "GAME  OVER", gameOverX, gameOverY, 231, 57, 0, 255, 189, 0);
        }

        paintHud(graphics);
        paintBlackBars(graphics);
    }

    /**
     * Every cell gets the ground tile first, including cells that paintMap then covers with walls
     * or items.
     */
    private void paintGround(Graphics graphics) {
        for (int i = 0; i < map.length; ++i) {
            for (int j = 0; j < map[0].length; ++j) {
                if (groundTile != null) {
                    graphics.drawImage(groundTile, mapOffsetX + i * 30, mapOffsetY + j * 30, 0);
                } else {
                    System.out.println("IMG_ground is null");
                }
            }
        }

    }

    /**
     * Cells whose value equals the stage's ground value are skipped because paintGround already
     * covered them.
     */
    private void paintMap(Graphics graphics) {
        for (int i = 0; i < map.length; ++i) {
            for (int j = 0; j < map[0].length; ++j) {
                if (map[j][i] != getGroundType() && map[j][i] >= 0) {
                    // Each cell is clipped to its own 30x30 square so only one cell of a larger
                    // image shows. With a sheet 150 px wide (5 cells per row), value 7 selects
                    // column 2 and row 1, so the sheet is drawn 60 px left and 30 px up.
                    graphics.setClip(mapOffsetX + i * 30, mapOffsetY + j * 30, 30, 30);
                    // Stage indices 12 and 17 (shown as stages 13 and 18) first paint brick tile 0
                    // under sheet cells in the lower right, or lower area, of the map; on index 17
                    // values 2, 3, 9 and 16 are left out.
                    if (level == 12 && i > 8 && j > 4 || level == 17 && i > 1 && j > 4 && map[j][i] != 2 && map[j][i] != 3 && map[j][i] != 9 && map[j][i] != 16) {
                        graphics.drawImage(brickTiles[0], mapOffsetX + i * 30, mapOffsetY + j * 30, 0);
                    }

                    // the tile sheet is a grid of 30x30 cells indexed by the map value
                    graphics.drawImage(mapImage, mapOffsetX + i * 30 - map[j][i] % (mapImage.getWidth() / 30) * 30, mapOffsetY + j * 30 - map[j][i] / (mapImage.getWidth() / 30) * 30, 0);
                    // frameFlip alternates each frame, so these home overlays appear on every
                    // second frame.
                    if (map[j][i] == 17 && !frameFlip) {
                        graphics.setClip(mapOffsetX + i * 30, mapOffsetY + j * 30, 30, 30);
                        graphics.drawImage(homeImages[0], mapOffsetX + i * 30, mapOffsetY + j * 30, 0);
                    } else if (map[j][i] == 18 && !frameFlip) {
                        graphics.setClip(mapOffsetX + i * 30, mapOffsetY + j * 30, 30, 30);
                        graphics.drawImage(homeImages[2], mapOffsetX + i * 30, mapOffsetY + j * 30, 0);
                    }
                } else if (map[j][i] == -1) {
                    graphics.setClip(mapOffsetX + i * 30, mapOffsetY + j * 30, 30, 30);
                    graphics.drawImage(itemImages[0], mapOffsetX + i * 30, mapOffsetY + j * 30, 0);
                } else if (map[j][i] == -3) {
                    graphics.setClip(mapOffsetX + i * 30, mapOffsetY + j * 30, 30, 30);
                    graphics.drawImage(itemImages[1], mapOffsetX + i * 30, mapOffsetY + j * 30, 0);
                } else if (map[j][i] == -2) {
                    graphics.setClip(mapOffsetX + i * 30, mapOffsetY + j * 30, 30, 30);
                    graphics.drawImage(itemImages[2], mapOffsetX + i * 30, mapOffsetY + j * 30, 0);
                } else if (map[j][i] == -4) {
                    graphics.setClip(mapOffsetX + i * 30, mapOffsetY + j * 30, 30, 30);
                    graphics.drawImage(houseImage, mapOffsetX + i * 30, mapOffsetY + j * 30, 0);
                } else if (map[j][i] == -7) {
                    graphics.setClip(mapOffsetX + i * 30, mapOffsetY + j * 30, 30, 30);
                    graphics.drawImage(homeImages[1], mapOffsetX + i * 30, mapOffsetY + j * 30, 0);
                } else if (map[j][i] == -8) {
                    graphics.setClip(mapOffsetX + i * 30, mapOffsetY + j * 30, 30, 30);
                    graphics.drawImage(homeImages[3], mapOffsetX + i * 30, mapOffsetY + j * 30, 0);
                } else if (map[j][i] == -11) {
                    graphics.setClip(mapOffsetX + i * 30, mapOffsetY + j * 30, 30, 30);
                    graphics.drawImage(steelImage, mapOffsetX + i * 30, mapOffsetY + j * 30, 0);
                }
            }
        }

    }

    /**
     * Draws the radar at (1, 102): a 12-pixel map where a world position p becomes p * 12 / 300
     * pixels, so posX 150 lands at x 9 + 6 = 15.
     */
    private void paintHud(Graphics graphics) {
        ++animTick;
        graphics.setClip(1, 102, navImages[0].getWidth(), navImages[0].getHeight());
        graphics.drawImage(navImages[0], 1, 102, 0);
        // The 7x7 clip selects one radar quadrant, stepping bottom-left, top-left, top-right,
        // bottom-right as navFrame goes 0 to 3, so tank dots show only in the swept quadrant.
        if (navFrame % 4 == 0) {
            graphics.setClip(9, 118, 7, 7);
        } else if (navFrame % 4 == 1) {
            graphics.setClip(9, 111, 7, 7);
        } else if (navFrame % 4 == 2) {
            graphics.setClip(16, 111, 7, 7);
        } else if (navFrame % 4 == 3) {
            graphics.setClip(16, 118, 7, 7);
        }

        if (playerTank.active) {
            graphics.setColor(16711680);
            // The player is a red 2x2 box and enemies are yellow; posY 270 maps to 111 + 10 = 121.
            graphics.drawRect(9 + playerTank.posX * 12 / 300, 111 + playerTank.posY * 12 / 300, 1, 1);
        }

        graphics.setColor(16776960);

        for (byte i = 0; i < enemyTanks.length; ++i) {
            if (enemyTanks[i].active) {
                graphics.drawRect(9 + enemyTanks[i].posX * 12 / 300, 111 + enemyTanks[i].posY * 12 / 300, 1, 1);
            }
        }

        graphics.setClip(1, 102, navImages[0].getWidth(), navImages[0].getHeight());
        // navImages[1] is a horizontal strip of frames the width of navImages[0]; shifting it left
        // by navFrame widths shows one frame through the clip.
        graphics.drawImage(navImages[1], 1 - navFrame * navImages[0].getWidth(), 102, 0);
        // The sweep advances only in play state, every sixth HUD paint.
        if (screenState == 2 && animTick % 6 == 0) {
            navFrame = (byte) (++navFrame % 4);
        }

    }

    /**
     * Drawn over the radar corner only, without clearing the screen.
     */
    private void paintPauseLabel(Graphics graphics) {
        drawOutlinedText(graphics, "P", 17, 106, 231, 57, 0, 255, 189, 0);
    }

    /**
     * One row per kill category from top to bottom: 300, 200, 100 and 500 points. While a category
     * is being counted its row shows the running waveKills, rows above show final counts, and rows
     * below stay blank.
     */
    private void paintScore(Graphics graphics) {
        int numberX;
        int numberY;
        int numberValue;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(scoreImage, 0, 0, 0);
        this.numberPainter.drawNumber(graphics, this.highScore, 130, 20);
        this.numberPainter.drawNumber(graphics, this.level + 1, 130, 38);
        this.numberPainter.drawNumber(graphics, this.score, 130, 55);
        this.numberPainter.drawNumber(graphics, this.totalKills, 130, 222);
        // Example: killCounts[0] = 3 and category 1 counting with waveKills 2 gives a first row of
        // 3 and 900, and a second row of 2 and 400.
        if (this.enemyWaveFlags[0]) {
            this.numberPainter.drawNumber(graphics, this.waveKills, 130, 80);
            numberX = 42;
            numberY = 80;
            numberValue = this.waveKills * 300;
        } else {
            this.numberPainter.drawNumber(graphics, this.killCounts[0], 130, 80);
            this.numberPainter.drawNumber(graphics, this.killCounts[0] * 300, 42, 80);
            if (this.enemyWaveFlags[1]) {
                this.numberPainter.drawNumber(graphics, this.waveKills, 130, 114);
                numberX = 42;
                numberY = 114;
                numberValue = this.waveKills * 200;
            } else {
                this.numberPainter.drawNumber(graphics, this.killCounts[1], 130, 114);
                this.numberPainter.drawNumber(graphics, this.killCounts[1] * 200, 42, 114);
                if (this.enemyWaveFlags[2]) {
                    this.numberPainter.drawNumber(graphics, this.waveKills, 130, 147);
                    numberX = 42;
                    numberY = 147;
                    numberValue = this.waveKills * 100;
                } else {
                    this.numberPainter.drawNumber(graphics, this.killCounts[2], 130, 147);
                    this.numberPainter.drawNumber(graphics, this.killCounts[2] * 100, 42, 147);
                    if (this.enemyWaveFlags[3]) {
                        this.numberPainter.drawNumber(graphics, this.waveKills, 130, 180);
                        numberX = 42;
                        numberY = 180;
                        numberValue = this.waveKills * 500;
                    } else {
                        // With every flag false the tally is done, and the last row shows the
                        // final spawn-point count and its 500-point total.
                        this.numberPainter.drawNumber(graphics, this.enemyTotal - this.enemyRemaining, 130, 180);
                        numberX = 42;
                        numberY = 180;
                        numberValue = (this.enemyTotal - this.enemyRemaining) * 500;
                    }
                }
            }
        }

        // Draws the point total of the row chosen above; the category count for that row was
        // already drawn.
        this.numberPainter.drawNumber(graphics, numberValue, numberX, numberY);
    }

    /**
     * Each ranking row is [name, score]: the name is left-aligned at x 21 and the score
     * right-aligned at x 230, 25 px per row.
     */
    private void paintRanking(Graphics graphics) {
        graphics.setColor(4342338);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setFont(this.titleFont);
        drawOutlinedText(graphics, "坦克高手賽", this.getWidth() / 2, 4, 231, 57, 0, 255, 189, 0);
        graphics.setFont(this.smallFont);

        for (int i = 0; i < this.rankings.length; ++i) {
            graphics.setColor(16777215);
            graphics.drawString((new StringBuffer()).append("No.").append(i + 1).append(":").append(this.rankings[i][0]).toString(), 21, 35 + i * 25, 0);
            graphics.setColor(16760064);
            // Anchor 24 is RIGHT | TOP, so scores of any width end at the same edge.
            graphics.drawString((new StringBuffer()).append(this.rankings[i][1]).append(" SC").toString(), 230, 35 + i * 25, 24);
        }

    }

    /**
     * Draws the text once at each of the eight one-pixel neighbour offsets in the outline colour,
     * then once in the fill colour on top. Anchor 17 is HCENTER | TOP, so x is the centre of the
     * text, and the font is whatever the Graphics holds.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineR, int outlineG, int outlineB, int fillR, int fillG, int fillB) {
        graphics.setColor(outlineR, outlineG, outlineB);
        graphics.drawString(text, x - 1, y, 17);
        graphics.drawString(text, x + 1, y, 17);
        graphics.drawString(text, x - 1, y - 1, 17);
        graphics.drawString(text, x, y - 1, 17);
        graphics.drawString(text, x + 1, y - 1, 17);
        graphics.drawString(text, x - 1, y + 1, 17);
        graphics.drawString(text, x, y + 1, 17);
        graphics.drawString(text, x + 1, y + 1, 17);
        graphics.setColor(fillR, fillG, fillB);
        graphics.drawString(text, x, y, 17);
    }

    /**
     * Two bars of blackBarHeight grow from the top and bottom edges; they meet when the height
     * reaches half the screen.
     */
    private void paintBlackBars(Graphics graphics) {
        if (blackBarsOn) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, blackBarHeight);
            graphics.fillRect(0, screenHeight - blackBarHeight, screenWidth, blackBarHeight);
        }

    }

    /**
     * Band centred vertically and 2 * blackBarHeight tall; with a 320 px screen and height 60 it
     * covers y 100 to 220.
     */
    private void clipForFadeIn(Graphics graphics) {
        if (fadeIn) {
            graphics.setClip(0, screenHeight / 2 - blackBarHeight, screenWidth, 2 * blackBarHeight);
        }

    }

    /**
     * One pass per state. Sleeps pace each state: 30 ms per intro step, 50 ms per play frame, 500
     * ms per tally step, 200 ms on menus. Any exception ends the loop and the thread after
     * printing.
     */
    public final void run() {
        try {
            while (running) {
                // Title setup: starts the looping title tune, reloads rankings, loads the title
                // images, then shows the menu.
                if (screenState == 10) {
                    if (musicOn) {
                        musicPlayer.play("/res/music/title.mid", -1);
                    }

                    hasHighScore = false;
                    menuIndex = 0;
                    rankings = GameMidlet.instance.scores.loadScores();

                    for (int i = 0; i < rankings.length; ++i) {
                        // Each pass reads the first row, so highScore becomes that row's parsed
                        // score whenever there is at least one row.
                        highScore = Integer.parseInt(rankings[0][1]);
                    }

                    // Title images live only until a new game is chosen, when state 11 releases
                    // group 0.
                    loadImages((byte) 0);
                    setSoftKeyLabels("確定", "");
                    screenState = 0;
                } else if (screenState == 1) {
                    // Intro opening: each pass widens the band by 3 px and sleeps 30 ms, so a 320
                    // px screen takes about 54 passes before setup.
                    frameStartTime = System.currentTimeMillis();
                    if (blackBarHeight < screenHeight / 2) {
                        blackBarHeight = (short) (blackBarHeight + 3);
                        Thread.sleep(30L);
                    } else {
                        fadeIn = false;
                        blackBarHeight = 0;
                        // Score images from a previous score screen are dropped before the play
                        // images load.
                        releaseImages((byte) 4);
                        // Must precede initGame and resetLevel, which copy bullet, tank and brick
                        // images into the pool and groundTile.
                        loadImages((byte) 2);
                        if (needsInit) {
                            needsInit = false;
                            initGame();
                        }

                        resetLevel();
                        // File names use two digits: level 0 reads m01.map and level 9 reads
                        // m10.map.
                        if (level < 9) {
                            map = mapLoader.loadMap((new StringBuffer()).append("/res/map/m0").append(level + 1).append(".map").toString());
                        } else {
                            map = mapLoader.loadMap((new StringBuffer()).append("/res/map/m").append(level + 1).append(".map").toString());
                        }

                        setSoftKeyLabels("暫停", "退出");
                        // Elapsed time includes all the setup above, so the intro screen from the
                        // last pass stays up for at least 2 s in total.
                        frameElapsed = System.currentTimeMillis() - frameStartTime;
                        if (frameElapsed < 2000L) {
                            Thread.sleep(2000L - frameElapsed);
                        }

                        screenState = 2;
                    }

                    repaint();
                    serviceRepaints();
                } else if (screenState == 11) {
                    releaseImages((byte) 0);
                    fadeIn = true;
                    blackBarHeight = 0;
                    level = 0;
                    lives = 5;
                    screenState = 1;
                    if (musicOn) {
                        musicPlayer.play("/res/music/background.mid", -1);
                    }
                } else if (screenState == 12) {
                    totalKills = 0;
                    waveKills = 0;
                    enemyWaveFlags[0] = true;
                    skipFrame = true;
                    scoreShowing = true;
                    releaseImages((byte) 2);
                    loadImages((byte) 4);
                    // This compares the score before the tally adds the stage's points.
                    if (score > highScore) {
                        highScore = score;
                    }

                    setSoftKeyLabels("", "");
                    screenState = 4;
                } else if (screenState == 2) {
                    frameStartTime = System.currentTimeMillis();
                    if (gameOver) {
                        // Plays the end tune once per stage, with no looping.
                        if (endMusicPlayed && musicOn) {
                            endMusicPlayed = false;
                            musicPlayer.play("/res/music/end.mid", 1);
                        }

                        // Rising 3 px per frame, the text needs about 54 frames (about 2.7 s) to
                        // reach the middle of a 320 px screen.
                        if (gameOverY > screenHeight / 2) {
                            gameOverY = (short) (gameOverY - 3);
                            timerTick = 0;
                        } else {
                            // Once the text is centred, the shared tick counts frames before the
                            // closing bars start; when the bars meet, the score setup state
                            // follows.
                            ++timerTick;
                            // The blinking may step the shared tick past 10, so any value from 10
                            // on starts the bars, once.
                            if (timerTick >= 10 && !blackBarsOn) {
                                blackBarsOn = true;
                                blackBarHeight = 0;
                            } else if (blackBarHeight < screenHeight / 2) {
                                blackBarHeight = (short) (blackBarHeight + 3);
                            } else if (blackBarHeight >= screenHeight / 2) {
                                blackBarsOn = false;
                                screenState = 12;
                            }
                        }
                    }

                    // Also handles stage clear: after the last enemy it waits 3 s, closes the bars
                    // and moves to score setup.
                    spawnEnemy();

                    int j;
                    // Enemies update in pool order: each active tank moves, animates and checks
                    // the player, and each active bullet moves, tests the player and the player's
                    // bullet, then checks expiry.
                    for (j = 0; j < enemyTanks.length; ++j) {
                        if (enemyTanks[j].active) {
                            enemyTanks[j].move();
                            enemyTanks[j].animate();
                            enemyTanks[j].resolveCollision(playerTank);
                        }

                        if (enemyBullets[j].active) {
                            enemyBullets[j].move();
                            enemyBullets[j].hitTank(playerTank);
                            enemyBullets[j].hitBullet(playerBullet);
                            enemyBullets[j].expire();
                        }

                        if (enemyBonuses[j].active) {
                            enemyBonuses[j].update();
                            enemyBonuses[j].checkHit(playerTank);
                        }
                    }

                    // An extra repaint is issued when enemy work alone took over 30 ms, so slow
                    // frames still show progress before the player update.
                    if (System.currentTimeMillis() - frameStartTime > 30L) {
                        repaint();
                        serviceRepaints();
                    }

                    // Once the bullet becomes hidden after a hit, the scan stops, so one bullet
                    // hits at most one tank per frame.
                    playerBullet.move();
                    if (!playerBullet.hidden) {
                        for (j = 0; j < enemyTanks.length; ++j) {
                            if (enemyTanks[j].active) {
                                playerBullet.hitTank(enemyTanks[j]);
                            }

                            if (playerBullet.hidden) {
                                break;
                            }
                        }
                    }

                    playerBullet.expire();
                    // Input is applied after collisions, so a move made this frame is first tested
                    // against enemies inside updatePlayerControl.
                    this.updateInvincibility();
                    this.updatePlayerControl();
                    this.frameFlip = !this.frameFlip;
                    this.updateBonusTimers();
                    this.repaint();
                    this.serviceRepaints();
                    this.frameElapsed = System.currentTimeMillis() - this.frameStartTime;
                    // Pads each frame to 50 ms, which caps play at about 20 frames per second;
                    // slower frames get no sleep.
                    if (this.frameElapsed < 50L) {
                        Thread.sleep(50L - this.frameElapsed);
                    }
                } else if (this.screenState == 4) {
                    if (this.scoreShowing) {
                        this.updateScoreCount();
                        this.repaint();
                        this.serviceRepaints();
                    } else {
                        this.frameElapsed = System.currentTimeMillis() - this.frameStartTime;
                        if (this.frameElapsed > 2000L) {
                            GameMidlet.instance.showTrialMenu();
                            this.running = false;
                        }
                    }

                    Thread.sleep(500L);
                } else if (this.screenState == 0 || this.screenState == 5 || this.screenState == 6 || this.screenState == 9 || this.screenState == 3) {
                    this.repaint();
                    this.serviceRepaints();
                    Thread.sleep(200L);
                }
            }
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("tank canvas run error...").append(e).toString());
        }

    }

    /**
     * With lives left: places the player facing up on the bottom row (x 120, or 90 on stage index
     * 24), copies the scroll offsets from Collision, clears held keys and the upgrade, and starts
     * 5 s of blinking. Without lives it sets gameOver. It does not change lives.
     */
    public final void spawnPlayer() {
        if (lives > 0) {
            mapOffsetX = Collision.offsetX;
            mapOffsetY = Collision.offsetY;
            this.playerTank.state = 0;
            this.playerTank.active = true;
            this.playerTank.canMove = true;
            this.playerTank.hidden = false;
            this.playerTank.direction = 0;
            this.playerTank.posX = (short) (level == 24 ? 90 : 120);
            this.playerTank.posY = 270;
            upgradeLevel = 0;
            this.rightPressed = false;
            this.leftPressed = false;
            this.downPressed = false;
            this.upPressed = false;
            // startTime and the shared tick restart here, so a respawn during an active bonus also
            // resets the bonus blink phase.
            this.invincible = true;
            this.hitTarget = false;
            this.timerTick = 0;
            this.startTime = System.currentTimeMillis();
        } else if (!this.gameOver) {
            this.gameOver = true;
        }

    }

    /**
     * Blinks by toggling visibility every third tick, so at 50 ms frames the tank switches every
     * 150 ms; after 5000 ms it ends visible.
     */
    private void updateInvincibility() {
        if (this.invincible) {
            ++this.timerTick;
            if (this.timerTick % 3 == 0) {
                this.playerVisible = !this.playerVisible;
            }

            this.invincibleElapsed = System.currentTimeMillis() - this.startTime;
            if (this.invincibleElapsed > 5000L) {
                this.invincible = false;
                this.playerVisible = true;
            }
        }

    }

    /**
     * Moves the player one step per frame. A held key first turns the tank; once facing that way
     * each frame moves 3 px and scrolls the map when the tank passes the screen centre. Blocked
     * moves are undone from the snapshot.
     */
    private void updatePlayerControl() {
        if (screenState == 2 && this.playerTank.active && !this.gameOver) {
            this.savedPlayerX = this.playerTank.posX;
            this.savedPlayerY = this.playerTank.posY;
            this.savedMapX = mapOffsetX;
            this.savedMapY = mapOffsetY;
            if (!this.playerTank.hidden) {
                // Only the first held direction in the order up, down, left, right is handled, so
                // diagonal input is not possible.
                if (this.upPressed) {
                    // Pressing a new direction only turns the tank to it (direction 0 up, 1 down, 2
                    // toward smaller x, 3 toward larger x). Movement starts on the next frame.
                    if (this.playerTank.direction != 0) {
                        this.playerTank.direction = 0;
                    } else {
                        // screenHeight / 2 - mapOffsetY is the world y at the screen centre. With
                        // a 320 px screen and offset -20 that is 180, so a tank at y 170 scrolls
                        // the offset to -17, never above 0.
                        if (this.playerTank.posY < screenHeight / 2 - mapOffsetY && mapOffsetY != 0) {
                            if (mapOffsetY < 0) {
                                mapOffsetY = (short) (mapOffsetY + 3);
                            }

                            if (mapOffsetY >= 0) {
                                mapOffsetY = 0;
                            }
                        }

                        // Positions stay in 0..270 so a 30 px tank stays inside the 300 px world.
                        if (this.playerTank.posY > 0) {
                            this.playerTank.posY = (short) (this.playerTank.posY - 3);
                        } else {
                            this.playerTank.posY = 0;
                        }
                    }
                } else if (this.downPressed) {
                    if (this.playerTank.direction != 1) {
                        this.playerTank.direction = 1;
                    } else {
                        // The lowest offset is screenHeight - 300; a 240 px screen stops scrolling
                        // at -60, showing the world's bottom edge.
                        if (this.playerTank.posY > screenHeight / 2 - mapOffsetY && mapOffsetY != screenHeight - 300) {
                            if (mapOffsetY > screenHeight - 300) {
                                mapOffsetY = (short) (mapOffsetY - 3);
                            }

                            if (mapOffsetY <= screenHeight - 300) {
                                mapOffsetY = (short) (screenHeight - 300);
                            }
                        }

                        // Same 0..270 clamp as the upward move.
                        if (this.playerTank.posY < 270) {
                            this.playerTank.posY = (short) (this.playerTank.posY + 3);
                        } else {
                            this.playerTank.posY = 270;
                        }
                    }
                } else if (this.leftPressed) {
                    if (this.playerTank.direction != 2) {
                        this.playerTank.direction = 2;
                    } else {
                        // Same centre test as the vertical case, using screenWidth and mapOffsetX;
                        // the offset is clamped at 0.
                        if (this.playerTank.posX < screenWidth / 2 - mapOffsetX && mapOffsetX != 0) {
                            if (mapOffsetX < 0) {
                                mapOffsetX = (short) (mapOffsetX + 3);
                            }

                            if (mapOffsetX >= 0) {
                                mapOffsetX = 0;
                            }
                        }

                        if (this.playerTank.posX > 0) {
                            this.playerTank.posX = (short) (this.playerTank.posX - 3);
                        } else {
                            this.playerTank.posX = 0;
                        }
                    }
                } else if (this.rightPressed) {
                    if (this.playerTank.direction != 3) {
                        this.playerTank.direction = 3;
                    } else {
                        // Mirror of the left move; the offset stops at screenWidth - 300.
                        if (this.playerTank.posX >= screenWidth / 2 - mapOffsetX && mapOffsetX != screenWidth - 300) {
                            if (mapOffsetX > screenWidth - 300) {
                                mapOffsetX = (short) (mapOffsetX - 3);
                            }

                            if (mapOffsetX <= screenWidth - 300) {
                                mapOffsetX = (short) (screenWidth - 300);
                            }
                        }

                        if (this.playerTank.posX < 270) {
                            this.playerTank.posX = (short) (this.playerTank.posX + 3);
                        } else {
                            this.playerTank.posX = 270;
                        }
                    }
                }

                this.playerTank.computeTiles();

                // Stops at the first enemy whose collision check returns true, leaving hitTarget
                // set for the undo below.
                for (byte i = 0; i < enemyTanks.length; ++i) {
                    this.hitTarget = this.playerTank.resolveCollision(enemyTanks[i]);
                    if (this.hitTarget) {
                        break;
                    }
                }
            }

            // undo the move when blocked by the map or another tank
            if (this.playerTank.hidden || this.hitTarget) {
                // Clearing hidden matters because the move block above is skipped while hidden is
                // true, so leaving it set would freeze the player.
                this.hitTarget = false;
                this.playerTank.hidden = false;
                this.playerTank.posX = this.savedPlayerX;
                this.playerTank.posY = this.savedPlayerY;
                mapOffsetX = this.savedMapX;
                mapOffsetY = this.savedMapY;
            }
        }

    }

    /**
     * Advances the tally by one kill per call, in category order 300, 200, 100, then 500 per lost
     * spawn point, adding points to score. With all categories done, it marks the tally finished
     * and records the time the 2 s wait starts from.
     */
    private void updateScoreCount() {
        if (!this.skipFrame) {
            if (this.enemyWaveFlags[0]) {
                if (this.waveKills < this.killCounts[0]) {
                    ++this.waveKills;
                    ++this.totalKills;
                    this.score += 300;
                } else {
                    // Moving to the next category costs one extra call with no points, so each
                    // category shows its final count for one 500 ms step.
                    this.waveKills = 0;
                    this.enemyWaveFlags[0] = false;
                    this.enemyWaveFlags[1] = true;
                }
            } else if (this.enemyWaveFlags[1]) {
                if (this.waveKills < this.killCounts[1]) {
                    ++this.waveKills;
                    ++this.totalKills;
                    this.score += 200;
                } else {
                    this.enemyWaveFlags[0] = false;
                    this.enemyWaveFlags[1] = false;
                    this.enemyWaveFlags[2] = true;
                    this.waveKills = 0;
                }
            } else if (this.enemyWaveFlags[2]) {
                if (this.waveKills < this.killCounts[2]) {
                    ++this.waveKills;
                    ++this.totalKills;
                    this.score += 100;
                } else {
                    this.enemyWaveFlags[0] = false;
                    this.enemyWaveFlags[1] = false;
                    this.enemyWaveFlags[2] = false;
                    this.enemyWaveFlags[3] = true;
                    this.waveKills = 0;
                }
            } else if (this.enemyWaveFlags[3]) {
                // The last category counts enemyTotal - enemyRemaining, the spawn points lost this
                // stage; waveKills keeps its final value afterwards.
                if (this.waveKills < this.enemyTotal - this.enemyRemaining) {
                    ++this.waveKills;
                    ++this.totalKills;
                    this.score += 500;
                } else {
                    this.enemyWaveFlags[0] = false;
                    this.enemyWaveFlags[1] = false;
                    this.enemyWaveFlags[2] = false;
                    this.enemyWaveFlags[3] = false;
                }
            } else {
                // Runs on the call after the last category finishes, because that call clears
                // every flag.
                this.scoreShowing = false;
                this.frameStartTime = System.currentTimeMillis();
            }
        } else {
            this.skipFrame = false;
        }

    }

    /**
     * Called once per play frame. Before the stage is cleared it either ends the stage or places
     * at most one new enemy; after the clear it runs the 3 s wait and the closing bars.
     */
    private void spawnEnemy() {
        // With maxOnField at most 9 for levels 0..24 this check does not trigger; it protects the
        // slot search below from a cap above the pool size.
        if (this.maxOnField > this.enemyTanks.length) {
            System.out.println("enemy max > enemy length");
            return;
        }

        byte slot;
        if (!this.waveCleared) {
            // Twenty kills across all kinds end the stage, whatever spawn points remain.
            if (this.killCounts[0] + this.killCounts[1] + this.killCounts[2] == 20) {
                this.clearStartTime = System.currentTimeMillis();
                this.waveCleared = true;
                return;
            }

            // Example: with 15 kills and 4 tanks out the total is 19, so exactly one more tank may
            // appear; spawned plus killed never exceeds 20.
            if (this.enemyRemaining > 0 && this.spawnedCount < this.maxOnField && this.spawnedCount + this.killCounts[0] + this.killCounts[1] + this.killCounts[2] < 20) {
                this.spawnElapsed = System.currentTimeMillis() - this.lastSpawnTime;
                // At least 5 s between spawns; lastSpawnTime is not reset between stages, and its
                // starting value of 0 lets the first check of the game pass at once.
                if (this.spawnElapsed > 5000L) {
                    // Takes the first inactive slot; if all nine are active, nothing spawns this
                    // frame and the timer is not reset.
                    for (slot = 0; slot < this.enemyTanks.length; ++slot) {
                        if (!this.enemyTanks[slot].active) {
                            this.lastSpawnTime = System.currentTimeMillis();

                            // kind 1 is taken at once; other kinds only pass once their step counters run out
                            byte kind;
                            // A roll of 1 is kept at once. Rolls of 3 and 5 are kept only when
                            // counter B or C reaches its limit, and a roll of 2 when counter A
                            // does. Rolls of 4 and 6 must first pass counter A and then B or C.
                            while (true) {
                                kind = this.rollRandom((byte) 1);
                                if (this.noMoreEnemies || kind % 2 != 0 && kind < 3) {
                                    break;
                                }

                                // Even rolls share counter A. At level 0, with limit 10, every
                                // tenth even roll passes gate A, and then a 2 is kept, while a 4
                                // or 6 only advances B or C.
                                if (kind % 2 == 0) {
                                    ++this.stepCountA;
                                    if (this.stepCountA >= this.stepLimitA) {
                                        this.stepCountA = 0;
                                        if (kind == 4) {
                                            ++this.stepCountB;
                                            if (this.stepCountB >= this.stepLimitB) {
                                                this.stepCountB = 0;
                                                break;
                                            }
                                        } else if (kind == 6) {
                                            ++this.stepCountC;
                                            if (this.stepCountC >= this.stepLimitC) {
                                                this.stepCountC = 0;
                                                break;
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                } else if (kind == 3) {
                                    ++this.stepCountB;
                                    if (this.stepCountB >= this.stepLimitB) {
                                        this.stepCountB = 0;
                                        break;
                                    }
                                } else if (kind == 5) {
                                    // At level 24 limit C is 0, so any 5 is kept on its first
                                    // roll; at level 0 only every fourth 5 is.
                                    ++this.stepCountC;
                                    if (this.stepCountC >= this.stepLimitC) {
                                        this.stepCountC = 0;
                                        break;
                                    }
                                }
                            }

                            // Skips closed spawn points, wrapping round the stage's point list.
                            while (!this.spawnPointOpen[this.spawnIndex]) {
                                this.spawnIndex = (byte) (++this.spawnIndex % this.enemyTotal);
                            }

                            // The kind (1 to 6) serves as both the drawing frame and the tank
                            // type, and recordKill later sorts kills by the same number.
                            this.enemyTanks[slot].frame = kind;
                            this.enemyTanks[slot].setKind(kind);
                            this.enemyTanks[slot].active = true;
                            // A tank spawned while the freeze bonus is active starts with canMove
                            // false, like the tanks frozen in freezeEnemies.
                            this.enemyTanks[slot].canMove = !this.bonusActive[2];
                            // Spawn coordinates are world pixels from the tables for the current
                            // stage, indexed by the chosen spawn point.
                            this.enemyTanks[slot].posX = this.spawnPointX[level][this.spawnIndex];
                            this.enemyTanks[slot].posY = this.spawnPointY[level][this.spawnIndex];
                            // Advancing past the used point spreads successive spawns over the
                            // open points in turn.
                            this.spawnIndex = (byte) (++this.spawnIndex % this.enemyTotal);
                            ++this.spawnedCount;
                            return;
                        }
                    }
                }
            } else if (this.enemyRemaining == 0 && this.spawnedCount == 0) {
                this.clearStartTime = System.currentTimeMillis();
                this.waveCleared = true;
                return;
            }
        } else {
            // After a clear, play continues for 3 s; then the bars close 3 px per frame, and
            // fadeIn is set so the next intro opens from the centre.
            this.clearElapsed = System.currentTimeMillis() - this.clearStartTime;
            if (this.clearElapsed > 3000L) {
                if (this.blackBarHeight < screenHeight / 2) {
                    this.blackBarsOn = true;
                    this.blackBarHeight = (short) (this.blackBarHeight + 3);
                } else {
                    this.blackBarsOn = false;
                    this.fadeIn = true;
                    this.blackBarHeight = 0;
                    screenState = 12;
                }
            }
        }

    }

    /**
     * Sorts a kill into killCounts by tank kind: kind 4, for example, adds to killCounts[1] and is
     * worth 200 on the score screen. Kinds outside 1..6 are not counted.
     */
    public final void recordKill(byte kind) {
        switch (kind) {
            case 1:
            case 2:
                ++this.killCounts[2];
                break;
            case 3:
            case 4:
                ++this.killCounts[1];
                break;
            case 5:
            case 6:
                ++this.killCounts[0];
        }

    }

    /**
     * Floors at 0, so extra calls cannot make the on-field count negative.
     */
    public final void releaseEnemySlot() {
        if (this.spawnedCount > 0) {
            --this.spawnedCount;
        }

    }

    /**
     * Lowers enemyRemaining on every call, then closes the first spawn point at pixel (column *
     * 30, row * 30); on stage 0, column 9 and row 0 give (270, 0), which is point 1. A position
     * with no match lowers the count without closing a point.
     */
    public final void markSpawnPointBlocked(byte column, byte row) {
        --this.enemyRemaining;

        for (byte i = 0; i < this.spawnPointX[level].length; ++i) {
            // Tile coordinates are compared in pixels because the spawn tables hold pixel
            // positions.
            if (column * 30 == this.spawnPointX[level][i] && row * 30 == this.spawnPointY[level][i]) {
                this.spawnPointOpen[i] = false;
                break;
            }
        }

    }

    /**
     * Runs the three bonus timers on their own each frame; each starts in onBonusPicked and ends
     * here by elapsed time, not by frame count.
     */
    private void updateBonusTimers() {
        // Uses the same every-third-tick blink as the spawn blinking, for up to 20 s.
        if (this.bonusActive[0]) {
            ++this.timerTick;
            if (this.timerTick % 3 == 0) {
                this.playerVisible = !this.playerVisible;
            }

            this.shieldElapsed = System.currentTimeMillis() - this.shieldStartTime;
            if (this.shieldElapsed > 20000L) {
                this.bonusActive[0] = false;
                this.playerVisible = true;
            }
        }

        if (this.bonusActive[1]) {
            this.steelElapsed = System.currentTimeMillis() - this.steelStartTime;
            // the steel wall around the base blinks shortly before it runs out
            if (this.steelElapsed > 45000L) {
                ++this.timerTick;
                // With 50 ms frames, every ninth tick switches the cells about every 0.45 s
                // between steel -11 and value 16, during the last 5 s.
                if (this.timerTick % 9 == 0) {
                    this.steelTrapToggle = !this.steelTrapToggle;
                    if (this.steelTrapToggle) {
                        // Cells [8][5..7], [9][5] and [9][7] are the row above and the two sides
                        // of cell [9][6].
                        map[8][5] = map[8][6] = map[8][7] = map[9][5] = map[9][7] = -11;
                    } else {
                        map[8][5] = map[8][6] = map[8][7] = map[9][5] = map[9][7] = 16;
                    }
                }
            }

            // At 50 s the cells return to value 16 whatever phase the blink was in.
            if (this.steelElapsed > 50000L) {
                this.bonusActive[1] = false;
                map[8][5] = map[8][6] = map[8][7] = map[9][5] = map[9][7] = 16;
            }
        }

        if (this.bonusActive[2]) {
            this.freezeElapsed = System.currentTimeMillis() - this.freezeStartTime;
            // After 15 s the freeze ends and every active tank gets canMove back.
            if (this.freezeElapsed > 15000L) {
                this.bonusActive[2] = false;

                for (byte i = 0; i < this.enemyTanks.length; ++i) {
                    if (this.enemyTanks[i].active) {
                        this.enemyTanks[i].canMove = true;
                    }
                }
            }
        }

    }

    /**
     * Every pickup is worth 100 points. Codes: 0 raises the upgrade, 1 starts 20 s of blinking, 2
     * sets the steel cells, 3 freezes enemies, 4 adds a life. Other codes give only the points.
     */
    public final void onBonusPicked(byte bonus) {
        this.score += 100;
        switch (bonus) {
            case 0:
                ++upgradeLevel;
                break;
            case 1:
                this.bonusActive[0] = true;
                this.timerTick = 0;
                this.shieldStartTime = System.currentTimeMillis();
                break;
            case 2:
                this.activateSteelTrap();
                break;
            case 3:
                this.freezeEnemies();
                break;
            case 4:
                ++lives;
        }

    }

    /**
     * Picking this again restarts the 50 s timer and the blink phase.
     */
    private void activateSteelTrap() {
        this.steelStartTime = System.currentTimeMillis();
        this.bonusActive[1] = true;
        this.timerTick = 0;
        this.steelTrapToggle = true;
        // -11 is drawn with steelImage by paintMap, and the same five cells are restored to 16
        // when the timer ends.
        map[8][5] = map[8][6] = map[8][7] = map[9][5] = map[9][7] = -11;
    }

    /**
     * Stops only tanks active now; tanks spawned later pick up the freeze in spawnEnemy. A second
     * pickup restarts the 15 s timer.
     */
    private void freezeEnemies() {
        this.freezeStartTime = System.currentTimeMillis();
        this.bonusActive[2] = true;

        for (byte i = 0; i < this.enemyTanks.length; ++i) {
            if (this.enemyTanks[i].active) {
                this.enemyTanks[i].canMove = false;
            }
        }

    }

    public final void setGameOver() {
        if (!this.gameOver) {
            this.gameOver = true;
        }

    }

    /**
     * Ranges by mode: 1 gives 1..6, 2 gives 0..127, 3 gives 0..4, 4 gives 0..3, 5 gives 0..99, 6
     * gives 0..1; any other mode returns 0.
     */
    public final byte rollRandom(byte mode) {
        byte result = 0;
        if (mode == 1) {
            result = (byte) (Math.abs(this.random.nextInt()) % 6 + 1);
        } else if (mode == 2) {
            result = (byte) (Math.abs(this.random.nextInt()) % 128);
        } else if (mode == 3) {
            result = (byte) (Math.abs(this.random.nextInt()) % 5);
        } else if (mode == 4) {
            result = (byte) (Math.abs(this.random.nextInt()) % 4);
        } else if (mode == 5) {
            result = (byte) (Math.abs(this.random.nextInt()) % 100);
        } else if (mode == 6) {
            result = (byte) (Math.abs(this.random.nextInt()) % 2);
        }

        return result;
    }

    /**
     * Groups stage indices into three terrain types; for example stage 5 is in neither list and
     * gets 2.
     */
    public static byte getTerrainType(short stage) {
        return (byte) (stage == 0 || stage == 3 || stage == 4 || stage == 11 || stage == 13 || stage == 16 || stage == 19 || stage == 23 ? 0 : (stage == 1 || stage == 8 || stage == 9 || stage == 10 || stage == 14 || stage == 20 || stage == 21 || stage == 24 ? 1 : 2));
    }

    /**
     * Converts the stage's terrain type into the map value that counts as plain ground (2, 1 or
     * 11), which paintMap skips.
     */
    private byte getGroundType() {
        switch (getTerrainType(level)) {
            case 0:
                tileType = 2;
                break;
            case 1:
                tileType = 1;
                break;
            case 2:
                tileType = 11;
        }

        return tileType;
    }

    /**
     * Codes -5 or 5 fire or select; -1/2, -2/8, -3/4 and -4/6 map to up, down, left and right; #
     * fires only during play with the player active.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode != -5 && keyCode != Canvas.KEY_NUM5) {
            if (keyCode != -1 && keyCode != Canvas.KEY_NUM2) {
                if (keyCode != -2 && keyCode != Canvas.KEY_NUM8) {
                    if (keyCode != -3 && keyCode != Canvas.KEY_NUM4) {
                        if (keyCode != -4 && keyCode != Canvas.KEY_NUM6) {
                            if (keyCode == Canvas.KEY_POUND && screenState == 2 && this.playerTank.active) {
                                // Same tiering as handleFire: upgrade 0-3 fires mode 0, 4-6 mode
                                // 1, 7 and above mode 3.
                                if (upgradeLevel > 6) {
                                    this.playerTank.fire((byte) 3);
                                } else if (upgradeLevel > 3) {
                                    this.playerTank.fire((byte) 1);
                                } else {
                                    this.playerTank.fire((byte) 0);
                                }
                            }

                        } else {
                            this.pressRight();
                        }
                    } else {
                        this.pressLeft();
                    }
                } else {
                    this.pressDown();
                }
            } else {
                this.pressUp();
            }
        } else {
            this.handleFire();
        }
    }

    /**
     * On the title it acts like fire. During play it pauses and stops the music; when paused it
     * resumes and restarts the background tune if music is on.
     */
    private void handleLeftCommand() {
        if (screenState == 0) {
            handleFire();
        } else {
            byte nextState;
            if (screenState == 2) {
                setSoftKeyLabels("繼續", "退出");
                musicPlayer.stopPlayback();
                nextState = 3;
            } else {
                if (screenState != 3) {
                    return;
                }

                setSoftKeyLabels("暫停", "退出");
                if (musicOn) {
                    musicPlayer.play("/res/music/background.mid", -1);
                }

                nextState = 2;
            }

            screenState = nextState;
        }
    }

    /**
     * Leaves the instructions or ranking screen for the title. During play or pause it drops the
     * play images, zeroes the score and goes to title setup.
     */
    private void handleRightCommand() {
        byte nextState;
        if (screenState == 5) {
            setSoftKeyLabels("確定", "");
            nextState = 0;
        } else if (screenState == 6) {
            setSoftKeyLabels("確定", "");
            if (this.hasHighScore) {
                nextState = 10;
            } else {
                nextState = 0;
            }
        } else {
            if (screenState != 2 && screenState != 3) {
                return;
            }

            // Play images must be released here because title setup loads only group 0.
            this.releaseImages((byte) 2);
            score = 0;
            nextState = 10;
        }

        screenState = nextState;
    }

    /**
     * On the title it acts on menuIndex; during play it fires; when paused it resumes. Other
     * states ignore it.
     */
    private void handleFire() {
        byte nextState;
        if (screenState == 0) {
            if (this.menuIndex == 0) {
                needsInit = true;
                nextState = 11;
            } else if (this.menuIndex == 1) {
                setSoftKeyLabels("", "返回");
                this.scrollIndex = 0;
                this.loadInstructionText();
                nextState = 5;
            } else {
                // The music toggle and exit entries return without changing screenState; only exit
                // stops the loop.
                if (this.menuIndex != 2) {
                    if (this.menuIndex == 3) {
                        musicOn = !musicOn;
                        this.musicPlayer.stopPlayback();
                        if (musicOn) {
                            this.musicPlayer.play("/res/music/title.mid", -1);
                        }
                    } else if (this.menuIndex == 4) {
                        // Stopping the loop thread and music comes before handing the display back
                        // to the midlet.
                        this.musicPlayer.stopPlayback();
                        this.running = false;
                        GameMidlet.instance.showMoreGames();
                        return;
                    }

                    return;
                }

                // Rankings are reloaded on every visit, so scores saved since the title loaded
                // appear.
                this.rankings = GameMidlet.instance.scores.loadScores();
                setSoftKeyLabels("", "返回");
                nextState = 6;
            }
        } else if (screenState == 2) {
            if (this.playerTank.active) {
                if (upgradeLevel > 6) {
                    this.playerTank.fire((byte) 3);
                } else if (upgradeLevel > 3) {
                    this.playerTank.fire((byte) 1);
                } else {
                    this.playerTank.fire((byte) 0);
                }
            }

            return;
        } else {
            if (screenState != 3) {
                return;
            }

            setSoftKeyLabels("暫停", "退出");
            if (musicOn) {
                musicPlayer.play("/res/music/background.mid", -1);
            }

            nextState = 2;
        }

        screenState = nextState;
    }

    /**
     * Left and right move the title cursor with wrap-around (0 to 4 and back); during play they
     * hold a direction.
     */
    private void pressLeft() {
        if (screenState == 0) {
            --this.menuIndex;
            if (this.menuIndex < 0) {
                this.menuIndex = 4;
            }
        } else if (screenState == 2 && this.playerTank.active) {
            this.leftPressed = true;
        }

    }

    private void pressRight() {
        if (screenState == 0) {
            ++this.menuIndex;
            if (this.menuIndex > 4) {
                this.menuIndex = 0;
            }
        } else if (screenState == 2 && this.playerTank.active) {
            this.rightPressed = true;
        }

    }

    private void pressUp() {
        if (screenState == 5) {
            if (this.scrollIndex > 0) {
                --this.scrollIndex;
            }
        } else if (screenState == 2 && this.playerTank.active) {
            this.upPressed = true;
        }

    }

    /**
     * Nine lines stay in view: with 12 wrapped lines scrolling stops at index 3.
     */
    private void pressDown() {
        if (screenState == 5) {
            if (this.scrollIndex < this.instructionLineCount - 9) {
                ++this.scrollIndex;
            }
        } else if (screenState == 2 && this.playerTank.active) {
            this.downPressed = true;
        }

    }


    /**
     * The numeric and listed negative codes are matched first; any other code is mapped with
     * getGameAction so an arrow key still clears its flag.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode != Canvas.KEY_NUM2 && keyCode != -1) {
            if (keyCode != Canvas.KEY_NUM8 && keyCode != -2) {
                if (keyCode != Canvas.KEY_NUM4 && keyCode != -3) {
                    if (keyCode != Canvas.KEY_NUM6 && keyCode != -4) {
                        int gameAction = this.getGameAction(keyCode);
                        if (gameAction == Canvas.UP) {
                            this.releaseUp();
                        } else if (gameAction == Canvas.DOWN) {
                            this.releaseDown();
                        } else if (gameAction == Canvas.LEFT) {
                            this.releaseLeft();
                        } else if (gameAction == Canvas.RIGHT) {
                            this.releaseRight();
                        }

                    } else {
                        this.releaseRight();
                    }
                } else {
                    this.releaseLeft();
                }
            } else {
                this.releaseDown();
            }
        } else {
            this.releaseUp();
        }
    }

    /**
     * Each release method clears its flag only during play with the tank active; a flag left set
     * otherwise stays until spawnPlayer clears all four.
     */
    private void releaseUp() {
        if (screenState == 2 && this.playerTank.active) {
            this.upPressed = false;
        }

    }

    private void releaseDown() {
        if (screenState == 2 && this.playerTank.active) {
            this.downPressed = false;
        }

    }

    private void releaseLeft() {
        if (screenState == 2 && this.playerTank.active) {
            this.leftPressed = false;
        }

    }

    private void releaseRight() {
        if (screenState == 2 && this.playerTank.active) {
            this.rightPressed = false;
        }

    }

    /**
     * Group 0 holds title images, group 2 play images, group 4 score images; groups 1 and 3 load
     * nothing.
     */
    private void loadImages(byte group) {
        switch (group) {
            case 0:
                this.titleImages[0] = loadImage("/res/title/title0.png");
                this.titleImages[1] = loadImage("/res/title/title1.png");
                this.selectImage = loadImage("/res/title/select_title.png");
                this.startImage = loadImage("/res/title/start.png");
                this.instructionImage = loadImage("/res/title/instruction.png");
                this.recordImage = loadImage("/res/title/record.png");
                this.musicOnImage = loadImage("/res/title/music_on.png");
                this.musicOffImage = loadImage("/res/title/music_off.png");
                this.exitImage = loadImage("/res/title/exit.png");
                break;
            case 1:
            case 3:
            default:
                break;
            case 2:
                this.mapImage = loadImage("/res/map/map.png");
                // Brick tiles are 30x30 cells cropped from the map sheet; their indices match the
                // terrain types from getTerrainType.
                this.brickTiles[0] = cropImage(this.mapImage, 60, 0, 30, 30);
                this.brickTiles[1] = cropImage(this.mapImage, 30, 0, 30, 30);
                this.brickTiles[2] = cropImage(this.mapImage, 0, 30, 30, 30);
                this.itemImages[0] = cropImage(this.mapImage, 120, 0, 30, 30);
                this.itemImages[1] = cropImage(this.mapImage, 60, 30, 30, 30);
                this.itemImages[2] = loadImage("/res/play/ground.png");
                this.steelImage = loadImage("/res/play/steel.png");
                this.navImages[0] = loadImage("/res/play/navigation0.png");
                this.navImages[1] = loadImage("/res/play/navigation1.png");
                bulletImages[0] = loadImage("/res/play/bullet.png");
                bulletImages[1] = loadImage("/res/play/effect.png");
                this.gemImage = loadImage("/res/play/gem.png");
                playerTankImage = loadImage("/res/play/tank.png");
                this.homeImages[0] = loadImage("/res/play/home0.png");
                this.homeImages[1] = loadImage("/res/play/home1.png");
                this.homeImages[2] = loadImage("/res/play/home2.png");
                this.homeImages[3] = loadImage("/res/play/home3.png");
                this.houseImage = loadImage("/res/play/house.png");
                break;
            case 4:
                this.scoreImage = loadImage("/res/score/score.png");
                this.numberImage = loadImage("/res/score/number.png");
        }

    }

    /**
     * Returns null when the image cannot be created, logging the path, so a missing resource shows
     * up later as a null image.
     */
    private static Image loadImage(String path) {
        Image image = null;

        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("load error...").append(path).toString());
        }

        return image;
    }

    /**
     * Creates a blank image of the requested size and draws the source shifted by (-x, -y) into
     * it, so the chosen rectangle lands at the origin. An out-of-range rectangle only prints a
     * warning and still produces the image.
     */
    private static Image cropImage(Image source, int x, int y, int width, int height) {
        Image cropped = Image.createImage(width, height);
        if (x + width > source.getWidth() || y + height > source.getHeight()) {
            System.out.println((new StringBuffer()).append("Warning: attempting extract using (").append(x).append(",").append(y).append(",").append(width).append(",").append(height).append(") when image is ").append("(").append(source.getWidth()).append(",").append(source.getHeight()).append(")").toString());
        }

        cropped.getGraphics().drawImage(source, -x, -y, 0);
        return cropped;
    }

    /**
     * Clears the image references of one group and then asks for garbage collection, so memory is
     * freed before the next group loads.
     */
    private void releaseImages(byte group) {
        switch (group) {
            case 0:
                this.titleImages[0] = null;
                this.titleImages[1] = null;
                this.selectImage = null;
                this.startImage = null;
                this.instructionImage = null;
                this.recordImage = null;
                this.musicOnImage = null;
                this.musicOffImage = null;
                this.exitImage = null;
                break;
            case 1:
            case 3:
            default:
                break;
            case 2:
                this.mapImage = null;
                this.brickTiles[0] = null;
                this.brickTiles[1] = null;
                this.brickTiles[2] = null;
                this.itemImages[0] = null;
                this.itemImages[1] = null;
                this.itemImages[2] = null;
                this.navImages[0] = null;
                this.navImages[1] = null;
                bulletImages[0] = null;
                bulletImages[1] = null;
                this.gemImage = null;
                playerTankImage = null;
                this.homeImages[0] = null;
                this.homeImages[1] = null;
                this.homeImages[2] = null;
                this.homeImages[3] = null;
                this.houseImage = null;
                // groundTile points at one of the brick tiles, so it is cleared with them.
                this.groundTile = null;
                break;
            case 4:
                this.scoreImage = null;
                this.numberImage = null;
        }

        // Runs for every group value, including the ones that clear nothing.
        System.gc();
    }

    public static short getMapOffsetY() {
        return mapOffsetY;
    }

    public static short getMapOffsetX() {
        return mapOffsetX;
    }

    /**
     * An empty or null label removes that soft key altogether.
     */
    private void setSoftKeyLabels(String leftLabel, String rightLabel) {
        this.setCommandLabel(0, leftLabel);
        this.setCommandLabel(1, rightLabel);
    }

    /**
     * Slot 0 is an OK command at priority 1 and slot 1 a BACK command at priority 2. A new label
     * replaces the Command; an equal label returns early, so the existing object stays in place
     * for commandAction.
     */
    private void setCommandLabel(int slot, String label) {
        if (slot == 0) {
            if (label == null || label.equals("")) {
                if (this.softLeftCommand != null) {
                    this.removeCommand(this.softLeftCommand);
                }

                this.softLeftCommand = null;
                return;
            }

            if (this.softLeftCommand == null) {
                this.softLeftCommand = new Command(label, Command.OK, 1);
                this.addCommand(this.softLeftCommand);
            } else {
                // Keeping the same object avoids a remove-and-add when the label has not changed.
                if (this.softLeftCommand.getLabel().equals(label)) {
                    return;
                }

                this.removeCommand(this.softLeftCommand);
                this.softLeftCommand = new Command(label, Command.OK, 1);
                this.addCommand(this.softLeftCommand);
            }
        } else {
            if (slot != 1) {
                return;
            }

            if (label == null || label.equals("")) {
                if (this.softRightCommand != null) {
                    this.removeCommand(this.softRightCommand);
                }

                this.softRightCommand = null;
                return;
            }

            if (this.softRightCommand == null) {
                // Slot 1 uses the BACK type, so the platform may place it on a different key than
                // slot 0.
                this.softRightCommand = new Command(label, Command.BACK, 2);
                this.addCommand(this.softRightCommand);
            } else {
                if (this.softRightCommand.getLabel().equals(label)) {
                    return;
                }

                this.removeCommand(this.softRightCommand);
                this.softRightCommand = new Command(label, Command.BACK, 2);
                this.addCommand(this.softRightCommand);
            }
        }

    }

    /**
     * If play is running when the canvas is shown, it pauses with fresh soft keys and stops the
     * music; other states just repaint.
     */
    public final void showNotify() {
        if (screenState == 2) {
            if (musicOn) {
                musicPlayer.stopPlayback();
            }

            this.setCommandLabel(0, "繼續");
            this.setCommandLabel(1, "選單");
            screenState = 3;
        }

        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Same pause as showNotify, so play stops when the canvas goes out of view and stays paused
     * until the player resumes.
     */
    public final void hideNotify() {
        if (screenState == 2) {
            if (musicOn) {
                musicPlayer.stopPlayback();
            }

            this.setCommandLabel(0, "繼續");
            this.setCommandLabel(1, "選單");
            screenState = 3;
        }

        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Accessor for the score-screen digit image; it is null unless image group 4 is loaded.
     */
    static Image getNumberImage(TankCanvas canvas) {
        return canvas.numberImage;
    }

    static short getCanvasWidth() {
        return screenWidth;
    }

    static short getCanvasHeight() {
        return screenHeight;
    }

    /**
     * Draws a non-negative int as digits cut from a horizontal strip of 9x9 digit images, left to
     * right starting at (x, y), without leading zeros.
     */
    private final class NumberPainter {
        /**
         * Holds the ten decimal digits of the value, most significant first, refilled on each
         * call.
         */
        private byte[] digits = new byte[10];
        private int cellWidth = 9;
        private int cellHeight = 9;
        private int firstDigit;
        private final TankCanvas owner;

        {
            this.owner = TankCanvas.this;

            for (int i = 0; i < 10; ++i) {
                this.digits[i] = 0;
            }

        }

        /**
         * Example: 305 fills digits[7..9] with 3, 0, 5 and firstDigit becomes 7, so three cells
         * are drawn at x, x + 9 and x + 18; the 5 is shown by shifting the strip 45 px left.
         */
        public final void drawNumber(Graphics graphics, int value, int x, int y) {
            this.digits[0] = (byte) (value / 1000000000 % 10);
            this.digits[1] = (byte) (value / 100000000 % 10);
            this.digits[2] = (byte) (value / 10000000 % 10);
            this.digits[3] = (byte) (value / 1000000 % 10);
            this.digits[4] = (byte) (value / 100000 % 10);
            this.digits[5] = (byte) (value / 10000 % 10);
            this.digits[6] = (byte) (value / 1000 % 10);
            this.digits[7] = (byte) (value / 100 % 10);
            this.digits[8] = (byte) (value / 10 % 10);
            this.digits[9] = (byte) (value % 10);

            // skip leading zeros, but always draw the last digit
            int i;
            // If every digit is 0, index 9 is used, so the value 0 still draws a single 0.
            for (i = 0; i < 10; ++i) {
                if (this.digits[i] != 0) {
                    this.firstDigit = i;
                    break;
                }

                if (i == 9) {
                    this.firstDigit = i;
                }
            }

            for (i = this.firstDigit; i < 10; ++i) {
                // Each digit is clipped to one 9x9 cell so only one glyph of the strip shows.
                graphics.setClip(x + (i - this.firstDigit) * this.cellWidth, y, this.cellWidth, this.cellHeight);
                // The strip is shifted left by digit * 9, which puts the wanted glyph under the
                // clip.
                graphics.drawImage(TankCanvas.getNumberImage(owner), x + (i - this.firstDigit) * this.cellWidth - this.digits[i] * this.cellWidth, y, 0);
                // The clip is reset after each digit, so drawing that follows is not limited to
                // the last cell.
                graphics.setClip(0, 0, TankCanvas.getCanvasWidth(), TankCanvas.getCanvasHeight());
            }

        }
    }
}
