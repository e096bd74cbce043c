/*
 * Runs one level of a side-scrolling platform game on a full-screen canvas. The constructor loads
 * sounds and sprite sheets and starts a game thread. startLevel or nextLevel then reads a binary
 * level resource into int-array tables, and run() ticks a state machine every 20 ms. Each playing
 * tick moves enemies, snowflakes and the player, checks items and the level end, and repaints.
 * paintGame turns world coordinates, where Y grows upward, into screen positions offset by cameraX
 * and cameraY, while key callbacks set held-key flags, start jumps and throws, and switch the
 * pause and quit states that run() reads.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import com.talbevan.euroman.GameMidlet;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run() executes on gameThread while keyPressed, keyReleased and paint are called by the display,
 * and both sides read and write the same fields with no locking.
 */
public class LevelCanvas extends FullCanvas implements Runnable {

    /**
     * Each sound plays only while GameMidlet.menu.options[0] is true. One try block covers all
     * five loads, so a failing load leaves that sound and every one loaded after it null.
     */
    private Sound sndLevelEnd;
    private Sound sndCollect;
    private Sound sndDeath;
    private Sound sndSnowball;
    private Sound sndGameOver;

    /**
     * Read once in the constructor; layout, camera clamping and the snowball flight window are all
     * derived from these values.
     */
    public int screenWidth;
    public int screenHeight;

    /**
     * Sheets are cut into fixed grids in the constructor: sprites 6 columns by 3 rows, enemies 3
     * by 4, fire 3 frames, digits 10 cells and stuff 6 by 6.
     */
    private Image spritesImage;
    private Image messageImage;
    private Image bottomImage;
    private Image topImage;
    private Image bridgeImage;
    /**
     * Ten stair images side by side, rebuilt for each level and repeated to fill the middle of
     * bridges.
     */
    private Image stairRowImage;
    private Image stairVImage;
    private Image digitsImage;
    private Image grassImage;
    /**
     * Prerendered by buildLevelTiles from grass and ground images and repeated along every
     * platform; it is allocated only once, so later levels reuse its first size.
     */
    private Image groundTileImage;
    private Image backgroundImage;
    private Image palmImage;
    private Image stuffImage;
    private Image fireImage;
    private Image[] enemyImages;
    /**
     * Started at the end of the constructor; its loop never exits.
     */
    private Thread gameThread;

    /**
     * Values held in gameState. run() moves on from 2, 3, 4, 7 and 8 when timer runs out, the key
     * handlers set 5 and 6, and in 0 run() does nothing but count and sleep.
     */
    private final int stateStopped = 0;
    private final int statePlaying = 1;
    private final int stateLifeLost = 2;
    private final int stateGameOver = 3;
    private final int stateLevelCompleted = 4;
    private final int stateQuitQuestion = 5;
    private final int statePaused = 6;
    private final int stateLevelIntro = 7;
    private final int stateGameCompleted = 8;
    /**
     * Upward pixel offsets applied one per tick during a jump: 10, 9, ..., 1 raise the player 55
     * px over ten ticks before gravity takes over.
     */
    private final int[] jumpSteps = new int[]{10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
    /**
     * Next jumpSteps position; a value equal to jumpSteps.length means no jump is running, and
     * keyPressed sets 0 to start one.
     */
    private int jumpIndex;
    /**
     * Downward speed of the current fall in pixels per tick. It grows by one each airborne tick
     * and resets to 0 on landing, so a fall covers 0, 1, 2, ... px per tick.
     */
    private int fallFrames = 0;
    private int levelIndex = 0;
    private int gameState = stateStopped;
    /**
     * State restored when leaving pause or the quit prompt.
     */
    private int savedState = 0;
    private boolean speedHeld = false;
    private boolean attackHeld = false;
    /**
     * LEFT and RIGHT actions set these; keys 1 and 3 set key1Held and key3Held, which updatePlayer
     * treats as left and right.
     */
    private boolean leftHeld = false;
    private boolean rightHeld = false;
    private boolean key1Held = false;
    private boolean key3Held = false;
    private boolean painting = false;
    /**
     * True while updateGround finds no surface below the player; it blocks starting a jump.
     */
    private boolean falling = false;
    /**
     * Recomputed each tick by updateEnemies: true only when playerX lies outside every live
     * enemy's patrol range, and only then does a landing move the checkpoint.
     */
    private boolean onSafeSpot = false;
    private Random random = new Random();
    private int score;
    private int lives;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private final String[] messages = new String[]{"Oops!", "Game Over", "Level Completed!", "Pause", "Are you sure?", "Game Completed!"};
    /**
     * Message countdown. run() subtracts 100 per loop pass, so messageTime 1500 lasts 15 passes of
     * roughly 20 ms each plus the tick's work.
     */
    private int timer = 0;
    /**
     * Index into messages, drawn while timer is above 0.
     */
    private int messageIndex = 0;
    private final int messageTime = 1500;
    private final int startLives = 3;
    private final int spriteFrames = 3;
    private final int maxSnow = 5;
    /**
     * 0 faces right and 1 faces left; the frame formulas multiply it by the row or column offset
     * of the left-facing frames.
     */
    private int facing = 0;
    private int animTick;
    /**
     * Cell of spritesImage numbered row by row, six cells per row.
     */
    private int frameIndex = 0;
    /**
     * Counts playing ticks modulo 1,000,000; it drives the enemy patrol phase and the three-frame
     * fire animation.
     */
    private int frameCounter = 0;
    /**
     * Level widths in world pixels indexed by levelIndex. The count of entries is also the number
     * of levels, and passing a width by half a sprite completes that level.
     */
    private int[] levelLengths = new int[]{2400, 2700, 3000, 3300, 3600, 3900, 4200, 4500, 4800, 5100};
    /**
     * Filled by loadLevel with one row per object: platforms {x, top, width}, palms {x, y},
     * bridges {x, underside, width}, stairs {x, base, height}, items {x, y, state, type, contents
     * for type 0}, and enemies with the nine slots listed in loadLevel.
     */
    private int[][] platforms = new int[0][];
    private int[][] palms = new int[0][];
    private int[][] bridges = new int[0][];
    private int[][] stairs = new int[0][];
    private int[][] items = new int[0][];
    private int[][] enemies = new int[0][];
    /**
     * World x of the sprite's horizontal centre.
     */
    private int playerX;
    /**
     * World height of the sprite's bottom edge, with Y growing upward; falling below -spriteHeight
     * costs a life.
     */
    private int playerY;
    /**
     * Respawn point used by loseLife, moved by updateGround on landings away from enemy patrols.
     */
    private int checkpointY;
    private int checkpointX;
    /**
     * World x at the left edge of the screen, kept within 0 and the level width minus screenWidth.
     */
    private int cameraX;
    /**
     * Vertical camera offset: world height y is drawn at screen row cameraY + levelBottom + 1 - y.
     */
    private int cameraY;
    /**
     * Screen row of world height 0 when cameraY is 0; the constructor sets it to screenHeight.
     */
    private int levelBottom;
    private int tileWidth;
    private int tileHeight;
    private int grassWidth;
    private int grassHeight;
    private int palmWidth;
    private int palmHeight;
    private int enemyWidth;
    private int enemyHeight;
    /**
     * Both hold half the bridge image width: the image's left half is a bridge's start cap and its
     * right half the end cap.
     */
    private int bridgeHalfWidth;
    private int bridgeEndOffset;
    private int bridgeTileHeight;
    private int bridgeTileHeightAlt;
    private int stairWidth;
    private int stairHeight;
    private int stairRowWidth;
    private int palmCount;
    private int stuffFrameWidth;
    private int stuffFrameHeight;
    private int fireFrameWidth;
    private int fireHeight;
    private int stairVWidth;
    private int stairVHeight;
    private int bufferedStairHeight;
    private int digitWidth;
    private int digitHeight;
    /**
     * World point the snowball was thrown from; its drawn position adds snowballOffset to
     * snowballX.
     */
    private int snowballX;
    private int snowballY;
    /**
     * Distance the snowball has travelled, signed by direction. It counts as in flight only while
     * within plus or minus screenWidth/2, and setting it to screenWidth retires it.
     */
    private int snowballOffset;
    /**
     * Horizontal pixels per tick, from -6 to 6 under player control.
     */
    private int moveSpeed;
    /**
     * -1 during normal control; 0 or more counts the ticks of the hit bounce that run() animates
     * instead of updatePlayer.
     */
    private int bounceState;
    private int snowWidth;
    private int snowHeight;
    /**
     * maxSnow rows of {x, y, dx, dy} in world coordinates, moved by updateSnow.
     */
    private int[][] snowflakes;
    private final int maxHits = 5;
    private Image snowImage;
    /**
     * Open only during loadLevel; readShort reads from it.
     */
    private InputStream levelStream;

    /**
     * Loads every resource, derives frame sizes from image dimensions and starts gameThread.
     * gameState is still stateStopped, so run() idles until startLevel is called.
     */
    public LevelCanvas() {
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.platforms = new int[0][0];
        this.palms = new int[0][0];
        this.bridges = new int[0][0];
        this.stairs = new int[0][0];
        this.items = new int[0][0];
        this.enemies = new int[0][0];

        try {
            this.sndLevelEnd = this.loadSound("/ott/f.ott");
            this.sndCollect = this.loadSound("/ott/c.ott");
            this.sndDeath = this.loadSound("/ott/m.ott");
            this.sndSnowball = this.loadSound("/ott/s.ott");
            this.sndGameOver = this.loadSound("/ott/g.ott");
        } catch (Exception e) {
        }

        this.enemyImages = new Image[3];

        // The size reads below call methods on these images, so every one of them has to load.
        try {
            this.messageImage = Image.createImage("/img/message.png");
            this.spritesImage = Image.createImage("/img/sprites.png");
            this.bottomImage = Image.createImage("/img/bottom.png");
            this.digitsImage = Image.createImage("/img/digits.png");
            this.topImage = Image.createImage("/img/top.png");
            this.stairVImage = Image.createImage("/img/stairv.png");
            this.palmImage = Image.createImage("/img/palm.png");
            this.stuffImage = Image.createImage("/img/stuff.png");
            this.fireImage = Image.createImage("/img/fire.png");
            this.enemyImages[0] = Image.createImage("/img/a0.png");
            this.enemyImages[1] = Image.createImage("/img/a1.png");
            this.enemyImages[2] = Image.createImage("/img/a2.png");
            this.bridgeImage = Image.createImage("/img/slr.png");
            this.snowImage = Image.createImage("/img/snow.png");
        } catch (Exception e) {
        }

        this.snowWidth = this.snowImage.getWidth();
        this.snowHeight = this.snowImage.getHeight();
        this.snowflakes = new int[maxSnow][4];
        this.bridgeHalfWidth = this.bridgeImage.getWidth() / 2;
        this.bridgeEndOffset = this.bridgeImage.getWidth() / 2;
        this.bridgeTileHeight = this.bridgeImage.getHeight();
        this.bridgeTileHeightAlt = this.bridgeImage.getHeight();
        // Six sprite columns. The three rows share the height minus 4 px, because rows 1 and 2 are
        // each 2 px taller to hold the jump and fall frames that drawPlayer treats specially.
        this.spriteWidth = this.spritesImage.getWidth() / 6;
        this.spriteHeight = (this.spritesImage.getHeight() - 4) / 3;
        // Enemy sheet with 3 columns and 4 rows: paintGame takes walk frames from rows 0–1 and
        // dying frames from rows 2–3.
        this.enemyWidth = this.enemyImages[0].getWidth() / 3;
        this.enemyHeight = this.enemyImages[0].getHeight() / 4;
        this.fireFrameWidth = this.fireImage.getWidth() / 3;
        this.fireHeight = this.fireImage.getHeight();
        this.palmWidth = this.palmImage.getWidth();
        this.palmHeight = this.palmImage.getHeight();
        // Ten digit cells; paintGame shows digit d by shifting the sheet left by d * digitWidth
        // inside a one-cell clip.
        this.digitWidth = this.digitsImage.getWidth() / 10;
        this.digitHeight = this.digitsImage.getHeight();
        // A 6 by 6 grid: an item's type or contents selects the row and its animation state
        // selects the column.
        this.stuffFrameWidth = this.stuffImage.getWidth() / 6;
        this.stuffFrameHeight = this.stuffImage.getHeight() / 6;
        this.stairVWidth = this.stairVImage.getWidth();
        this.stairVHeight = this.stairVImage.getHeight();
        // World height 0 sits on the bottom screen row while cameraY is 0.
        this.levelBottom = this.screenHeight;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    private int spriteWidth;
    private int spriteHeight;

    /**
     * Builds a Sound by opening the resource twice: the byte count returned by the first read
     * sizes the array that the second read fills. If that first read returns -1, the array
     * allocation throws and the constructor's catch absorbs it.
     */
    public Sound loadSound(String resourcePath) throws Exception {
        // the first read only measures the resource length (at most 100 bytes)
        byte[] probe = new byte[100];
        int length = this.getClass().getResourceAsStream(resourcePath).read(probe);
        probe = null;
        byte[] soundBytes = new byte[length];
        this.getClass().getResourceAsStream(resourcePath).read(soundBytes);
        return new Sound(soundBytes, 1);
    }

    /**
     * Sends every flake that has drifted out of a band around the view back to just past the right
     * edge with a new random height and velocity, then moves every flake by its velocity. For
     * example, with cameraX 300 and screenWidth 128 the flake respawns at x 438. dx is -2 minus
     * 0..3, so it moves 2 to 5 px left per tick, and a dy of 0 to -2 makes it sink because world Y
     * points up.
     */
    public void updateSnow() {
        for (int index = 0; index < maxSnow; ++index) {
            if (this.snowflakes[index][0] < this.cameraX - 5 || this.snowflakes[index][0] > this.cameraX + this.screenWidth + 20
                    || this.snowflakes[index][1] < this.cameraY - 50) {
                this.snowflakes[index][0] = this.cameraX + this.screenWidth + 10;
                // New heights run from a quarter of a screen above cameraY up to about one and a
                // quarter screens above it, so some flakes start above the view.
                this.snowflakes[index][1] = this.cameraY + this.screenHeight / 4 + this.randomInt(this.screenHeight);
                this.snowflakes[index][2] = -2 - this.randomInt(4);
                this.snowflakes[index][3] = -this.randomInt(3);
            }

            this.snowflakes[index][0] += this.snowflakes[index][2];
            this.snowflakes[index][1] += this.snowflakes[index][3];
        }
    }

    /**
     * Reads the resource "/l/l" plus levelIndex. Sections come in the order platforms, palms,
     * bridges, stairs, items, enemies, each a readShort count followed by that many records. Any
     * exception stops the parse silently and keeps whatever the tables held at that point.
     */
    public void loadLevel() {
        // An x of -10 is left of cameraX - 5 once cameraX is 0, so the first updateSnow call
        // respawns every flake.
        for (int index = 0; index < maxSnow; ++index) {
            this.snowflakes[index][0] = -10;
        }

        // The first pass empties platforms, which ends the loop. The body therefore runs once when
        // the previous level left platforms, and not at all otherwise.
        for (int index = 0; index < this.platforms.length; ++index) {
            this.platforms = new int[0][0];
            this.palms = new int[0][0];
            this.bridges = new int[0][0];
            this.stairs = new int[0][0];
            this.items = new int[0][0];
            this.enemies = new int[0][0];
        }

        try {
            this.levelStream = this.getClass().getResourceAsStream("/l/l" + this.levelIndex);
            int platformCount = this.readShort();
            this.platforms = new int[platformCount][3];

            for (int index = 0; index < platformCount; ++index) {
                this.platforms[index][0] = this.readShort();
                this.platforms[index][1] = this.readShort();
                this.platforms[index][2] = this.readShort();
            }

            int palmTotal = this.readShort();
            this.palms = new int[palmTotal][2];

            for (int index = 0; index < palmTotal; ++index) {
                this.palms[index][0] = this.readShort();
                this.palms[index][1] = this.readShort();
            }

            int bridgeCount = this.readShort();
            this.bridges = new int[bridgeCount][3];

            for (int index = 0; index < bridgeCount; ++index) {
                this.bridges[index][0] = this.readShort();
                this.bridges[index][1] = this.readShort();
                this.bridges[index][2] = this.readShort();
            }

            int stairCount = this.readShort();
            this.stairs = new int[stairCount][3];

            for (int index = 0; index < stairCount; ++index) {
                this.stairs[index][0] = this.readShort();
                this.stairs[index][1] = this.readShort();
                this.stairs[index][2] = this.readShort();
            }

            int itemCount = this.readShort();
            this.items = new int[itemCount][];

            for (int index = 0; index < itemCount; ++index) {
                int itemX = this.readShort();
                int itemY = this.readShort();
                int flags = this.levelStream.read();

                // The low nibble of the flag byte is the item type, and type 0 items get a fifth
                // slot holding the high nibble as their contents. For example, byte 35 gives type
                // 3, and byte 32 gives type 0 with contents 2.
                if (flags % 16 == 0) {
                    this.items[index] = new int[5];
                } else {
                    this.items[index] = new int[4];
                }

                this.items[index][0] = itemX;
                this.items[index][1] = itemY;
                // Slot 2 is the animation state: 0 untouched, positive while animating, -1 once
                // gone.
                this.items[index][2] = 0;
                this.items[index][3] = flags % 16;

                if (flags % 16 == 0) {
                    this.items[index][4] = flags / 16;
                }
            }

            int enemyCount = this.readShort();
            this.enemies = new int[enemyCount][9];

            for (int index = 0; index < enemyCount; ++index) {
                // Enemy slots: [0] current x, [1] y, [2] patrol start x, [3] patrol length, [4]
                // random sheet 0–2, [5] life state, [6] phase offset byte, [7] step from the high
                // nibble, [8] frame from the low nibble. The frame is used until updateEnemies
                // first moves the enemy.
                this.enemies[index][0] = this.readShort();
                this.enemies[index][1] = this.readShort();
                this.enemies[index][2] = this.readShort();
                this.enemies[index][3] = this.readShort();
                int flags = this.levelStream.read();
                this.enemies[index][4] = this.randomInt(3);
                // The stored low nibble is overwritten with 0, meaning alive, once parsing ends.
                this.enemies[index][5] = flags % 16;
                this.enemies[index][6] = this.levelStream.read();
                int bits = this.levelStream.read();
                this.enemies[index][7] = bits / 16;
                this.enemies[index][8] = bits % 16;
            }

            this.levelStream.close();
        } catch (Exception e) {
        }

        // These resets also run after a failed parse, over whatever rows exist.
        for (int index = 0; index < this.items.length; ++index) {
            this.items[index][2] = 0;
        }

        for (int index = 0; index < this.enemies.length; ++index) {
            this.enemies[index][5] = 0;
        }
    }

    /**
     * Joins two unsigned bytes, high byte first: bytes 1 and 44 give 1 * 256 + 44 = 300. At the
     * end of the stream each missing byte enters the sum as -1.
     */
    public int readShort() throws Exception {
        return this.levelStream.read() * 256 + this.levelStream.read();
    }

    /**
     * Prerenders two images for the level. groundTileImage is four ground images wide, with a
     * grass strip on top and ground below down to tileHeight, and stairRowImage is ten stair
     * images in a row. It also sets stairWidth and stairHeight, and the latter is the thickness
     * used for bridges.
     */
    public void buildLevelTiles() {
        Image groundImage = null;

        try {
            groundImage = Image.createImage("/img/ground.png");
            this.grassImage = Image.createImage("/img/green.png");
        } catch (Exception e) {
        }

        this.grassWidth = this.grassImage.getWidth();
        this.grassHeight = this.grassImage.getHeight();
        this.tileWidth = groundImage.getWidth() * 4;
        this.tileHeight = this.levelBottom + 1 + this.grassHeight;
        if (this.groundTileImage == null) {
            this.groundTileImage = Image.createImage(this.tileWidth, this.tileHeight);
        }

        Graphics graphics = this.groundTileImage.getGraphics();

        int index;
        for (index = 0; index < 4; ++index) {
            graphics.drawImage(this.grassImage, index * this.grassWidth, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Ground rows are half the ground image high, and each cell is clipped to one half. Odd
        // levels shift the image up by that half, so even levels show its top half and odd levels
        // its bottom half. With a 32 px ground image, rows fall every 16 px and level 3 draws 16
        // px higher. The extra row fills the last partial strip.
        for (index = 0; index < this.tileHeight / (groundImage.getHeight() / 2) + 1; ++index) {
            for (int col = 0; col < 4; ++col) {
                graphics.setClip(col * groundImage.getWidth(), this.grassHeight + index * (groundImage.getHeight() / 2),
                        groundImage.getWidth(), groundImage.getHeight() / 2);
                graphics.drawImage(groundImage, col * groundImage.getWidth(),
                        this.grassHeight + index * (groundImage.getHeight() / 2) - this.levelIndex % 2 * (groundImage.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
            }
        }

        // Releases the source images; grassWidth and grassHeight stay set.
        groundImage = null;
        this.grassImage = null;
        Image stairImage = null;

        try {
            stairImage = Image.createImage("/img/stair.png");
        } catch (Exception e) {
        }

        this.stairWidth = stairImage.getWidth();
        this.stairHeight = stairImage.getHeight();
        this.stairRowWidth = this.stairWidth * 10;
        // Allocated on every call, unlike groundTileImage.
        this.stairRowImage = Image.createImage(this.stairRowWidth, this.stairHeight);
        graphics = this.stairRowImage.getGraphics();

        for (index = 0; index < 10; ++index) {
            graphics.drawImage(stairImage, index * this.stairWidth, 0, Graphics.TOP | Graphics.LEFT);
        }

        stairImage = null;
    }

    /**
     * Copies stairVHeight into bufferedStairHeight.
     */
    public void cacheStairHeight() {
        this.bufferedStairHeight = this.stairVHeight;
    }

    /**
     * Starts a new game at the given level with score 0 and startLives lives. It loads the tables
     * and places the player at x 10 on the top of the first platform, so the level file needs at
     * least one platform. It then shows the level intro for messageTime.
     */
    public void startLevel(int level) {
        this.score = 0;
        this.lives = startLives;
        this.levelIndex = level;
        this.loadLevel();
        this.loadBackground();
        this.moveSpeed = 0;
        this.key3Held = false;
        this.key1Held = false;
        this.rightHeld = false;
        this.leftHeld = false;
        this.attackHeld = false;
        this.speedHeld = false;
        this.frameIndex = 0;
        this.falling = false;
        this.timer = 0;
        this.jumpIndex = this.jumpSteps.length;
        this.cameraX = 0;
        this.playerX = 10;
        this.checkpointX = this.playerX;
        this.checkpointY = this.playerY = this.platforms[0][1];
        // cameraY stays 0 until the player rises above half the level height minus a sprite, and
        // after that it follows the player. With levelBottom 208 and spriteHeight 30 the threshold
        // is 74, and playerY 100 gives cameraY 100 - 104 + 30 = 26.
        if (this.playerY < this.levelBottom / 2 - this.spriteHeight) {
            this.cameraY = 0;
        } else {
            this.cameraY = this.playerY - this.levelBottom / 2 + this.spriteHeight;
        }

        // Starts the snowball outside its flight window, so none is drawn and FIRE may throw.
        this.snowballOffset = this.screenWidth;
        this.palmCount = this.palms.length;
        // Runs after the level data is read because the ground pattern depends on levelIndex.
        this.buildLevelTiles();
        this.bounceState = -1;
        this.gameState = stateLevelIntro;
        this.timer = messageTime;
    }

    /**
     * Called by run() once the completion message expires. On the last index of levelLengths it
     * enters stateGameCompleted; otherwise it advances and repeats startLevel's setup while
     * keeping score and lives.
     */
    public void nextLevel() {
        if (this.levelIndex == this.levelLengths.length - 1) {
            this.gameState = stateGameCompleted;
            // Message 5, and its timer gives run() time before it saves and returns to the menu.
            this.messageIndex = 5;
            this.timer = messageTime;
            this.repaint();
            this.serviceRepaints();
        } else {
            ++this.levelIndex;
            this.loadLevel();
            this.loadBackground();
            this.moveSpeed = 0;
            this.key3Held = false;
            this.key1Held = false;
            this.rightHeld = false;
            this.leftHeld = false;
            this.attackHeld = false;
            this.speedHeld = false;
            this.frameIndex = 0;
            this.falling = false;
            this.timer = 0;
            this.jumpIndex = this.jumpSteps.length;
            this.cameraX = 0;
            this.playerX = 10;
            this.checkpointX = this.playerX;
            this.checkpointY = this.playerY = this.platforms[0][1];
            if (this.playerY < this.levelBottom / 2 - this.spriteHeight) {
                this.cameraY = 0;
            } else {
                this.cameraY = this.playerY - this.levelBottom / 2 + this.spriteHeight;
            }

            this.snowballOffset = this.screenWidth;
            this.palmCount = this.palms.length;
            this.buildLevelTiles();
            this.bounceState = -1;
            this.gameState = stateLevelIntro;
            this.timer = messageTime;
        }
    }

    /**
     * Three background images cycle by levelIndex. On failure backgroundImage stays null and
     * paintGame skips it.
     */
    private void loadBackground() {
        this.backgroundImage = null;

        try {
            this.backgroundImage = Image.createImage("/img/back" + this.levelIndex % 3 + ".png");
        } catch (Exception e) {
        }
    }

    /**
     * Each pass handles the current state, counts the timer down by 100 and sleeps 20 ms. Any
     * exception is printed and the inner loop restarts, so the thread never ends.
     */
    public void run() {
        while (true) {
            try {
                while (true) {
                    // Timed states advance only after timer reaches 0. Paused and quit states
                    // match no branch, so the game freezes while the timer keeps counting.
                    if (this.gameState == stateLevelCompleted && this.timer <= 0) {
                        this.nextLevel();
                    } else if (this.gameState == stateGameCompleted && this.timer <= 0) {
                        this.gameState = stateStopped;
                        // Both game-ending states hand score and levelIndex to GameMidlet.menu and
                        // show it.
                        GameMidlet.menu.saveProgress(this.score, this.levelIndex);
                        GameMidlet.menu.show();
                    } else if (this.gameState == stateGameOver && this.timer <= 0) {
                        this.gameState = stateStopped;
                        GameMidlet.menu.saveProgress(this.score, this.levelIndex);
                        GameMidlet.menu.show();
                    } else if (this.gameState == stateLifeLost && this.timer <= 0) {
                        this.loseLife();
                    } else if (this.gameState == stateLevelIntro) {
                        if (this.timer <= 0) {
                            this.gameState = statePlaying;
                        } else {
                            this.repaint();
                            this.serviceRepaints();
                        }
                    } else if (this.gameState == statePlaying) {
                        // frameCounter wraps before it can overflow; enemy patrol phases are taken
                        // from it.
                        this.frameCounter = (this.frameCounter + 1) % 1000000;
                        // Below -spriteHeight the whole sprite is under world height 0. The rest
                        // of this tick still runs.
                        if (this.playerY < -this.spriteHeight) {
                            this.gameState = stateLifeLost;
                            this.messageIndex = 0;
                            this.timer = messageTime;

                            try {
                                if (GameMidlet.menu.options[0]) {
                                    this.sndDeath.play(1);
                                }

                                if (GameMidlet.menu.options[1]) {
                                    // Vibration happens only when options[1] is set, and
                                    // exceptions from the sound or the vibration are ignored.
                                    DeviceControl.startVibra(50, 700L);
                                }
                            } catch (Exception e) {
                            }
                        }

                        this.updateEnemies();
                        this.updateSnow();
                        // During the hit bounce there is no input and no ground collision. playerY
                        // changes by 6 - bounceState, so the player rises 6, 5, ..., 1, pauses,
                        // then falls faster each tick until it passes -spriteHeight and a life is
                        // lost.
                        if (this.bounceState == -1) {
                            this.updatePlayer();
                        } else {
                            this.playerY += 6 - this.bounceState;
                            // Bounce frames: states 0–1 show the standing frame, states 2–7 show
                            // frames 6–8 (12–14 facing left) for two ticks each, and later states
                            // show frame 9 (15).
                            if (this.bounceState / 2 == 0) {
                                this.frameIndex = this.facing * 3;
                            } else if (this.bounceState / 2 < 4) {
                                this.frameIndex = 6 + this.facing * 6 + this.bounceState / 2 - 1;
                            } else {
                                this.frameIndex = 6 + this.facing * 6 + 3;
                            }

                            ++this.bounceState;
                            if (this.playerY < this.levelBottom / 2 - this.spriteHeight) {
                                this.cameraY = 0;
                            } else {
                                this.cameraY = this.playerY - this.levelBottom / 2 + this.spriteHeight;
                            }
                        }

                        this.updateItems();
                        // The level ends once the player's centre passes the level width by half a
                        // sprite; on level 0 with spriteWidth 20 that needs playerX of at least
                        // 2410. updatePlayer's forced walk near the end carries the player there.
                        if (this.playerX >= this.levelLengths[this.levelIndex] + this.spriteWidth / 2) {
                            this.timer = messageTime;
                            this.messageIndex = 2;
                            this.gameState = stateLevelCompleted;

                            try {
                                if (GameMidlet.menu.options[0]) {
                                    this.sndLevelEnd.play(1);
                                }
                            } catch (Exception e) {
                            }
                        }

                        this.repaint();
                        this.serviceRepaints();
                    }

                    // Counts down in every state, including pause and the quit prompt.
                    if (this.timer > 0) {
                        this.timer -= 100;
                    }

                    Thread.sleep(20L);
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    /**
     * Takes the absolute value of nextInt modulo bound, so bound must be positive.
     */
    public int randomInt(int bound) {
        return Math.abs(this.random.nextInt()) % bound;
    }

    /**
     * With lives left, the player respawns at the checkpoint with input and speed cleared, and
     * play resumes at once. On the last life it shows message 1 for 4500, that is 45 passes,
     * before run() returns to the menu.
     */
    public void loseLife() {
        --this.lives;
        if (this.lives > 0) {
            this.falling = false;
            this.timer = 0;
            this.playerY = this.checkpointY;
            this.playerX = this.checkpointX;
            this.rightHeld = false;
            this.leftHeld = false;
            this.attackHeld = false;
            this.speedHeld = false;
            this.key1Held = false;
            this.key3Held = false;
            this.moveSpeed = 0;
            this.bounceState = -1;
            this.gameState = statePlaying;
        } else {
            this.messageIndex = 1;
            this.timer = 4500;
            this.gameState = stateGameOver;
            this.repaint();
            this.serviceRepaints();

            try {
                if (GameMidlet.menu.options[0]) {
                    this.sndGameOver.play(1);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws messageImage centred and the text centred over it in black. During the intro the text
     * is "Level" with the 1-based level number instead of messages[messageId].
     */
    public void drawMessage(Graphics graphics, int messageId) {
        graphics.drawImage(this.messageImage, (this.screenWidth - this.messageImage.getWidth()) / 2,
                (this.screenHeight - this.messageImage.getHeight()) / 2, 0);
        graphics.setFont(this.font);
        graphics.setColor(0);
        if (this.gameState == stateLevelIntro) {
            String text = "Level " + Integer.toString(this.levelIndex + 1);
            graphics.drawString(text, (this.screenWidth - this.font.stringWidth(text)) / 2,
                    (this.screenHeight - this.font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString(this.messages[messageId], (this.screenWidth - this.font.stringWidth(this.messages[messageId])) / 2,
                    (this.screenHeight - this.font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Clips to the sprite's screen rectangle and shifts the whole sheet so the wanted cell lands
     * in it: column frameIndex % 6, row frameIndex / 6. Screen x subtracts half a sprite because
     * playerX is the centre, and the screen top is cameraY + levelBottom + 1 - playerY -
     * spriteHeight.
     */
    public void drawPlayer(Graphics graphics) {
        // Frames 10, 11, 16 and 17 are 2 px taller, so the clip grows 2 px upward, and frames
        // 16–17 on the third row shift 2 px more for the taller row above them. For frame 16
        // (column 4, row 2) the sheet moves left 4 * spriteWidth and up 2 * spriteHeight + 2.
        if (this.frameIndex != 10 && this.frameIndex != 11 && this.frameIndex != 16 && this.frameIndex != 17) {
            graphics.setClip(this.playerX - this.cameraX - this.spriteWidth / 2,
                    this.cameraY + this.levelBottom + 1 - this.playerY - this.spriteHeight, this.spriteWidth, this.spriteHeight);
            graphics.drawImage(this.spritesImage, this.playerX - this.cameraX - this.spriteWidth / 2 - this.spriteWidth * (this.frameIndex % 6),
                    this.cameraY + this.levelBottom + 1 - this.playerY - this.spriteHeight - this.spriteHeight * (this.frameIndex / 6), 0);
        } else {
            graphics.setClip(this.playerX - this.cameraX - this.spriteWidth / 2,
                    this.cameraY + this.levelBottom + 1 - this.playerY - this.spriteHeight - 2, this.spriteWidth, this.spriteHeight + 2);
            graphics.drawImage(this.spritesImage, this.playerX - this.cameraX - this.spriteWidth / 2 - this.spriteWidth * (this.frameIndex % 6),
                    this.cameraY + this.levelBottom + 1 - this.playerY - this.spriteHeight - 2 - this.spriteHeight * (this.frameIndex / 6) - 2 * (this.frameIndex / 12), 0);
        }

        // Restores the full-screen clip for the HUD drawn afterwards.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Moves the player up by dy unless the head row would pass a bridge underside. The scan stops
     * at the first bridge whose x reaches the sprite's right half, so bridges must be stored by
     * ascending x. On contact the head is snapped to the underside, and jumpIndex is set so
     * updatePlayer's increment ends the jump. For example, with a bridge at 100, spriteHeight 30,
     * playerY 65 (head 94) and dy 8, 102 reaches 100, so playerY becomes 71.
     */
    public void moveVertically(int dy) {
        for (int index = 0; index < this.bridges.length && this.bridges[index][0] < this.playerX + this.spriteWidth / 2; ++index) {
            if (this.bridges[index][0] + this.bridges[index][2] > this.playerX && this.bridges[index][0] <= this.playerX
                    && this.playerY + this.spriteHeight - 1 < this.bridges[index][1]
                    && this.playerY + this.spriteHeight - 1 + dy >= this.bridges[index][1]) {
                this.playerY = this.bridges[index][1] - this.spriteHeight + 1;
                this.jumpIndex = this.jumpSteps.length - 1;
                return;
            }
        }

        this.playerY += dy;
    }

    /**
     * Finds the highest surface the feet cross this tick. A surface s counts when playerX lies
     * within its span, playerY >= s and playerY - fallFrames <= s. Bridges stand stairHeight above
     * their underside, stairs reach base plus height and accept playerX up to spriteWidth/3 past
     * either side, and platforms use their top.
     */
    public void updateGround() {
        int groundY = -1;

        int index;
        for (index = 0; index < this.bridges.length && this.bridges[index][0] < this.playerX + this.spriteWidth / 2; ++index) {
            if (this.bridges[index][0] + this.bridges[index][2] > this.playerX && this.bridges[index][0] <= this.playerX
                    && this.playerY >= this.bridges[index][1] + this.stairHeight && this.playerY - this.fallFrames <= this.bridges[index][1] + this.stairHeight
                    && groundY < this.bridges[index][1] + this.stairHeight) {
                groundY = this.bridges[index][1] + this.stairHeight;
            }
        }

        for (index = 0; index < this.stairs.length && this.stairs[index][0] < this.playerX + this.spriteWidth / 2; ++index) {
            if (this.stairs[index][0] + this.stairVWidth + this.spriteWidth / 3 > this.playerX
                    && this.stairs[index][0] - this.spriteWidth / 3 <= this.playerX && this.playerY >= this.stairs[index][1] + this.stairs[index][2]
                    && this.playerY - this.fallFrames <= this.stairs[index][1] + this.stairs[index][2] && groundY < this.stairs[index][1] + this.stairs[index][2]) {
                groundY = this.stairs[index][1] + this.stairs[index][2];
            }
        }

        for (index = 0; index < this.platforms.length && this.platforms[index][0] < this.playerX + this.spriteWidth / 2; ++index) {
            if (this.platforms[index][0] + this.platforms[index][2] > this.playerX && this.platforms[index][0] <= this.playerX
                    && this.playerY >= this.platforms[index][1] && this.playerY - this.fallFrames <= this.platforms[index][1]
                    && groundY < this.platforms[index][1]) {
                groundY = this.platforms[index][1];
            }
        }

        // While a jump is running the player neither falls nor lands. For example, with playerY
        // 50, fallFrames 4 and a platform top at 47, 50 >= 47 and 46 <= 47, so the player lands at
        // 47.
        if (this.jumpIndex >= this.jumpSteps.length) {
            // groundY starts at -1, so only surfaces above height -1 can be chosen.
            if (groundY == -1) {
                this.playerY -= this.fallFrames;
                this.falling = true;
                ++this.fallFrames;
            } else {
                this.playerY = groundY;
                // onSafeSpot was set by updateEnemies earlier in the same tick.
                if (this.onSafeSpot) {
                    this.checkpointY = groundY;
                    this.checkpointX = this.playerX;
                }

                this.falling = false;
                this.fallFrames = 0;
            }
        }
    }

    /**
     * For each live enemy this clears onSafeSpot when the player is inside its patrol range, tests
     * snowball and player overlap, then sets its position and walk frame from frameCounter.
     * Enemies with [5] from 1 to 6 step through the dying animation, then become -1 and are
     * skipped.
     */
    public void updateEnemies() {
        this.onSafeSpot = true;

        for (int index = 0; index < this.enemies.length; ++index) {
            if (this.enemies[index][5] != -1) {
                if (this.enemies[index][5] == 0) {
                    if (this.enemies[index][2] <= this.playerX && this.playerX <= this.enemies[index][2] + this.enemies[index][3]) {
                        this.onSafeSpot = false;
                    }

                    // A snowball in flight that overlaps the enemy kills it for 10 points and is
                    // retired by moving its offset out of the window, so one throw kills at most
                    // one enemy.
                    if (this.snowballOffset > -this.screenWidth / 2 && this.snowballOffset < this.screenWidth / 2
                            && this.snowballX + this.snowballOffset < this.enemies[index][0] + this.enemyWidth
                            && this.snowballX + this.snowballOffset + this.fireFrameWidth > this.enemies[index][0]
                            && this.snowballY < this.enemies[index][1] + this.enemyHeight && this.snowballY + this.fireHeight > this.enemies[index][1]) {
                        this.enemies[index][5] = 1;
                        this.score += 10;
                        this.snowballOffset = this.screenWidth;
                    } else if (this.bounceState == -1 && this.playerX - this.spriteWidth / 2 < this.enemies[index][0] + this.enemyWidth
                            && this.playerX + this.spriteWidth / 2 > this.enemies[index][0] && this.playerY < this.enemies[index][1] + this.enemyHeight
                            && this.playerY + this.spriteHeight > this.enemies[index][1]) {
                        this.bounceState = 0;
                    }

                    // With n = [3] / [7], phase runs from 0 to 4n. While phase/2 <= n the enemy
                    // walks right from [2] by one step per two phases with frames 3, 4, 5, 4;
                    // after that it walks back with frames 0, 1, 2, 1. For example, with [3] 40
                    // and [7] 4, n is 10; phase 30 gives 15 > 10, so x = [2] + 4 * (20 - 15) and
                    // the frame is 2. [7] must be non-zero.
                    int phase = (this.frameCounter + this.enemies[index][6]) % (4 * (this.enemies[index][3] / this.enemies[index][7]) + 1);
                    if (phase / 2 <= this.enemies[index][3] / this.enemies[index][7]) {
                        this.enemies[index][0] = this.enemies[index][2] + this.enemies[index][7] * (phase / 2);
                        this.enemies[index][8] = 3 + (phase % 4 != 3 ? phase % 4 : 1);
                    } else {
                        this.enemies[index][0] = this.enemies[index][2] + this.enemies[index][7] * (2 * (this.enemies[index][3] / this.enemies[index][7]) - phase / 2);
                        this.enemies[index][8] = phase % 4 != 3 ? phase % 4 : 1;
                    }
                } else if (this.enemies[index][5] < 6) {
                    ++this.enemies[index][5];
                } else {
                    this.enemies[index][5] = -1;
                }
            }
        }
    }

    /**
     * Advances each item's state in [2]. A collected effect code of 2 starts the hit bounce, 1
     * adds 11, anything above 2 adds 25, and 0 only plays the collect sound. The code is taken
     * from [4] for type 0 and from [3] for other types.
     */
    public void updateItems() {
        for (int index = 0; index < this.items.length; ++index) {
            if (this.items[index][2] != -1) {
                // A type 0 block waits until the player's head row equals its y with horizontal
                // overlap. States 1 to stuffFrameHeight then raise the contents one pixel per
                // tick, and at stuffFrameHeight the contents wait on top to be touched. Three more
                // states animate them away, then the state becomes -1.
                if (this.items[index][3] == 0) {
                    if (this.items[index][2] == 0) {
                        if (this.playerY == this.items[index][1] - this.spriteHeight + 1 && this.playerX + this.spriteWidth / 2 >= this.items[index][0]
                                && this.items[index][0] + this.stuffFrameWidth >= this.playerX - this.spriteWidth / 2) {
                            this.items[index][2] = 1;
                        }
                    } else if (this.items[index][2] < this.stuffFrameHeight) {
                        ++this.items[index][2];
                    } else if (this.items[index][2] == this.stuffFrameHeight) {
                        // This vertical test covers the contents sitting from [1] +
                        // stuffFrameHeight to [1] + 2 * stuffFrameHeight.
                        if (this.playerY + this.spriteHeight >= this.items[index][1] + this.stuffFrameHeight
                                && this.items[index][1] + this.stuffFrameHeight * 2 >= this.playerY && this.playerX + this.spriteWidth / 2 >= this.items[index][0]
                                && this.items[index][0] + this.stuffFrameWidth >= this.playerX - this.spriteWidth / 2) {
                            if (this.items[index][4] == 2) {
                                this.bounceState = 0;
                            } else {
                                if (this.items[index][4] == 1) {
                                    this.score += 11;
                                } else if (this.items[index][4] > 2) {
                                    this.score += 25;
                                }

                                try {
                                    if (GameMidlet.menu.options[0]) {
                                        this.sndCollect.play(1);
                                    }
                                } catch (Exception e) {
                                }
                            }

                            this.items[index][2] = this.stuffFrameHeight + 1;
                        }
                    } else if (this.items[index][2] < this.stuffFrameHeight + 3) {
                        ++this.items[index][2];
                    } else {
                        this.items[index][2] = -1;
                    }
                } else if (this.items[index][2] == 0) {
                    if (this.playerY + this.spriteHeight >= this.items[index][1] && this.items[index][1] + this.stuffFrameHeight >= this.playerY
                            && this.playerX + this.spriteWidth / 2 >= this.items[index][0] && this.items[index][0] + this.stuffFrameWidth >= this.playerX - this.spriteWidth / 2) {
                        if (this.items[index][3] == 2) {
                            this.bounceState = 0;
                        } else {
                            if (this.items[index][3] == 1) {
                                this.score += 11;
                            } else if (this.items[index][3] > 2) {
                                this.score += 25;
                            }

                            try {
                                if (GameMidlet.menu.options[0]) {
                                    this.sndCollect.play(1);
                                }
                            } catch (Exception e) {
                            }
                        }

                        this.items[index][2] = 1;
                    }
                } else if (this.items[index][2] > 0) {
                    if (this.items[index][2] != 5) {
                        ++this.items[index][2];
                    } else {
                        this.items[index][2] = -1;
                    }
                }
            }
        }
    }

    /**
     * One tick of control: adjusts moveSpeed from held keys, moves horizontally unless a stair
     * wall blocks, recentres the camera, applies the next jump step, lands or falls through
     * updateGround, and picks the animation frame.
     */
    public void updatePlayer() {
        // While more than half a screen from the level end, right or key 3 adds 1 up to 6 and left
        // or key 1 subtracts 1 down to -6, so holding both cancels out. With neither held, speed
        // decays one step toward 0. Past that point input is ignored and speed rises while below
        // 5, so the player walks off the end.
        if (this.playerX < this.levelLengths[this.levelIndex] - this.screenWidth / 2) {
            if (!this.rightHeld && !this.key3Held) {
                if (this.moveSpeed > 0 && !this.leftHeld && !this.key1Held) {
                    --this.moveSpeed;
                }
            } else if (this.moveSpeed < 6) {
                ++this.moveSpeed;
            }

            if (!this.leftHeld && !this.key1Held) {
                if (this.moveSpeed < 0 && !this.rightHeld && !this.key3Held) {
                    ++this.moveSpeed;
                }
            } else if (this.moveSpeed > -6) {
                --this.moveSpeed;
            }
        } else if (this.moveSpeed < 5) {
            ++this.moveSpeed;
        }

        // facing keeps its value when speed is 0.
        if (this.moveSpeed < 0) {
            this.facing = 1;
        } else if (this.moveSpeed > 0) {
            this.facing = 0;
        }

        int blocked = 0;

        int index;
        // Stairs act as walls stairVWidth wide wherever they overlap the sprite vertically. Moving
        // right, the player stops flush against a wall's left x if its right edge would reach it
        // and is not past the wall's middle; moving left mirrors this. For example, with a wall at
        // 500, spriteWidth 20, playerX 485 and speed 6, 495 <= 500 + half the width and 500 <=
        // 501, so playerX becomes 490.
        for (index = 0; index < this.stairs.length && this.stairs[index][0] < this.playerX + this.moveSpeed + this.spriteWidth / 2; ++index) {
            if (this.playerY < this.stairs[index][1] + this.stairs[index][2] && this.stairs[index][1] < this.playerY + this.spriteHeight) {
                if (this.moveSpeed > 0) {
                    if (this.playerX + this.spriteWidth / 2 <= this.stairs[index][0] + this.stairVWidth / 2
                            && this.stairs[index][0] <= this.playerX + this.moveSpeed + this.spriteWidth / 2) {
                        blocked = 1;
                        this.playerX = this.stairs[index][0] - this.spriteWidth / 2;
                    }
                } else if (this.moveSpeed < 0 && this.playerX - this.spriteWidth / 2 >= this.stairs[index][0] + this.stairVWidth / 2
                        && this.stairs[index][0] + this.stairVWidth - 1 >= this.playerX + this.moveSpeed - this.spriteWidth / 2) {
                    blocked = 1;
                    this.playerX = this.stairs[index][0] + this.stairVWidth - 1 + this.spriteWidth / 2;
                }
            }
        }

        if (blocked == 0) {
            this.playerX += this.moveSpeed;
        }

        // The camera centres the player, clamped at 0 and at the level width minus screenWidth. On
        // level 0 (2400) with screenWidth 128, playerX 2350 gives 2286, which clamps to 2272.
        if (this.playerX < this.screenWidth / 2) {
            this.cameraX = 0;
        } else {
            this.cameraX = this.playerX - this.screenWidth / 2;
        }

        if (this.cameraX + this.screenWidth > this.levelLengths[this.levelIndex]) {
            this.cameraX = this.levelLengths[this.levelIndex] - this.screenWidth;
        }

        // updateGround skips landing and gravity until all ten steps are used.
        if (this.jumpIndex < this.jumpSteps.length) {
            this.moveVertically(this.jumpSteps[this.jumpIndex]);
            ++this.jumpIndex;
        }

        this.updateGround();
        if (this.playerY < this.levelBottom / 2 - this.spriteHeight) {
            this.cameraY = 0;
        } else {
            this.cameraY = this.playerY - this.levelBottom / 2 + this.spriteHeight;
        }

        // Walking cycles animTick through 1, 2, 3, 0, giving offsets 1, 0, 2, 0 on top of facing *
        // 3. A jump then uses frame 10 or 16 and a fall 11 or 17, replacing the walk frame.
        this.frameIndex = this.facing * 3;
        if (this.moveSpeed != 0) {
            this.animTick = (this.animTick + 1) % 4;
            if (this.animTick < 3) {
                this.frameIndex += this.animTick % 2;
            } else if (this.animTick == 3) {
                this.frameIndex += 2;
            }
        }

        if (this.jumpIndex < this.jumpSteps.length) {
            this.frameIndex = 10 + this.facing * 6;
        } else if (this.falling) {
            this.frameIndex = 11 + this.facing * 6;
        }
    }

    /**
     * Draws back to front: background, palms, platforms, snow, bridges, stairs, items, enemies,
     * snowball and player, then the HUD, messages and the soft-key bar. Each object is clipped to
     * its cell, with world height y placed at screen row cameraY + levelBottom + 1 - y.
     */
    private void paintGame(Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The background scrolls at half speed and is drawn twice side by side, so it wraps every
        // screenWidth. With cameraX 300 and screenWidth 128, 150 % 128 = 22, giving copies at -22
        // and 106.
        if (this.backgroundImage != null) {
            graphics.drawImage(this.backgroundImage, -(this.cameraX / 2 % this.screenWidth), 0, 0);
            graphics.drawImage(this.backgroundImage, this.screenWidth - this.cameraX / 2 % this.screenWidth, 0, 0);
        }

        int index;
        int tileX;
        // Palms scroll at two thirds of the camera speed on both axes. The loop stops at the first
        // palm that starts beyond the view, so palms must be sorted by x; palmCount is set from
        // palms.length for each level.
        for (index = 0; index < this.palmCount && this.palms[index][0] - this.palmWidth / 2 < 2 * this.cameraX / 3 + this.screenWidth; ++index) {
            if (this.palms[index][0] + this.palmWidth / 2 > 2 * this.cameraX / 3) {
                graphics.drawImage(this.palmImage, this.palms[index][0] - this.palmWidth / 2 - 2 * this.cameraX / 3,
                        2 * this.cameraY / 3 + this.levelBottom - this.palms[index][1] + 1, 0);
            }
        }

        // Platforms also stop at the first one beyond the view. Those wholly left of the view, or
        // whose top is not above cameraY, are skipped. The clip limits tiles to the platform's
        // width and is cut at screen x 0 when the platform starts left of the view.
        for (index = 0; index < this.platforms.length && this.platforms[index][0] < this.cameraX + this.screenWidth; ++index) {
            if (this.platforms[index][0] + this.platforms[index][2] > this.cameraX && this.platforms[index][1] > this.cameraY) {
                tileX = this.platforms[index][0];
                if (this.platforms[index][0] - this.cameraX < 0) {
                    graphics.setClip(0, this.cameraY + this.levelBottom - this.platforms[index][1] + 1,
                            this.platforms[index][2] + this.platforms[index][0] - this.cameraX, this.platforms[index][1]);
                } else {
                    graphics.setClip(this.platforms[index][0] - this.cameraX,
                            this.cameraY + this.levelBottom - this.platforms[index][1] + 1 - this.grassHeight, this.platforms[index][2], this.platforms[index][1]);
                }

                // Tiles repeat every tileWidth from the platform's x, skipping any that end left
                // of the view.
                while (tileX < this.platforms[index][0] + this.platforms[index][2] && tileX < this.cameraX + this.screenWidth) {
                    if (tileX + this.tileWidth > this.cameraX) {
                        graphics.drawImage(this.groundTileImage, tileX - this.cameraX,
                                this.cameraY + this.levelBottom - this.platforms[index][1] + 1, Graphics.TOP | Graphics.LEFT);
                    }

                    tileX += this.tileWidth;
                }

                // When one tile height does not reach the screen bottom, a second row goes below.
                // It is drawn grassHeight higher while the clip starts at the first tile's bottom,
                // so its grass strip is hidden and only ground shows.
                if (this.cameraY + this.levelBottom - this.platforms[index][1] + 1 + this.groundTileImage.getHeight() < this.screenHeight) {
                    tileX = this.platforms[index][0];
                    if (this.platforms[index][0] - this.cameraX < 0) {
                        graphics.setClip(0, this.cameraY + this.levelBottom - this.platforms[index][1] + 1 + this.groundTileImage.getHeight(),
                                this.platforms[index][2] + this.platforms[index][0] - this.cameraX, this.platforms[index][1]);
                    } else {
                        graphics.setClip(this.platforms[index][0] - this.cameraX,
                                this.cameraY + this.levelBottom - this.platforms[index][1] + 1 + this.groundTileImage.getHeight(), this.platforms[index][2], this.platforms[index][1]);
                    }

                    while (tileX < this.platforms[index][0] + this.platforms[index][2] && tileX < this.cameraX + this.screenWidth) {
                        if (tileX + this.tileWidth > this.cameraX) {
                            graphics.drawImage(this.groundTileImage, tileX - this.cameraX,
                                    this.cameraY + this.levelBottom - this.platforms[index][1] + 1 - this.grassHeight + this.groundTileImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                        }

                        tileX += this.tileWidth;
                    }
                }
            }
        }

        // Flakes partly left of the screen get a clip narrowed at x 0, as platforms do.
        for (index = 0; index < maxSnow; ++index) {
            if (this.snowflakes[index][0] + this.snowWidth > this.cameraX && this.snowflakes[index][0] < this.cameraX + this.screenWidth
                    && this.snowflakes[index][1] + this.snowHeight >= this.cameraY && this.snowflakes[index][1] < this.cameraY + this.screenHeight) {
                if (this.snowflakes[index][0] - this.cameraX < 0) {
                    graphics.setClip(0, this.cameraY + this.levelBottom - this.snowflakes[index][1] - this.snowHeight + 1,
                            this.snowWidth + this.snowflakes[index][0] - this.cameraX, this.snowHeight);
                } else {
                    graphics.setClip(this.snowflakes[index][0] - this.cameraX,
                            this.cameraY + this.levelBottom - this.snowflakes[index][1] - this.snowHeight + 1, this.snowWidth, this.snowHeight);
                }

                graphics.drawImage(this.snowImage, this.snowflakes[index][0] - this.cameraX,
                        this.cameraY + this.levelBottom - this.snowflakes[index][1] - this.snowHeight + 1, 0);
            }
        }

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

        int skip;
        // A bridge is drawn in three parts clipped to its thickness stairHeight. The left half of
        // bridgeImage is the start cap, stairRowImage repeats up to bridgeEndOffset before the
        // end, and bridgeImage is then placed so its right half ends at the bridge's end.
        for (index = 0; index < this.bridges.length && this.bridges[index][0] < this.cameraX + this.screenWidth; ++index) {
            if (this.bridges[index][0] + this.bridges[index][2] > this.cameraX
                    && this.bridges[index][1] + this.stairHeight - 1 >= this.cameraY
                    && this.bridges[index][1] <= this.cameraY + this.levelBottom) {
                int bridgeX = this.bridges[index][0];
                graphics.setClip(bridgeX - this.cameraX, this.cameraY + this.levelBottom - this.bridges[index][1] - this.stairHeight + 1,
                        this.bridgeHalfWidth, this.stairHeight);
                if (bridgeX + this.bridgeHalfWidth > this.cameraX) {
                    graphics.drawImage(this.bridgeImage, bridgeX - this.cameraX,
                            this.cameraY + this.levelBottom - this.bridges[index][1] - this.stairHeight + 1, 0);
                }

                graphics.setClip(bridgeX - this.cameraX, this.cameraY + this.levelBottom - this.bridges[index][1] - this.stairHeight + 1,
                        this.bridges[index][2] - this.bridgeEndOffset, this.stairHeight);

                for (skip = bridgeX + this.bridgeHalfWidth; skip < this.bridges[index][0] + this.bridges[index][2] - this.bridgeEndOffset
                        && skip < this.cameraX + this.screenWidth; skip += this.stairRowWidth) {
                    if (skip + this.stairRowWidth > this.cameraX) {
                        graphics.drawImage(this.stairRowImage, skip - this.cameraX,
                                this.cameraY + this.levelBottom - this.bridges[index][1] - this.stairHeight + 1, 0);
                    }
                }

                if (this.bridges[index][0] + this.bridges[index][2] - this.bridgeEndOffset - this.cameraX < this.screenWidth) {
                    graphics.setClip(this.bridges[index][0] - this.cameraX, this.cameraY + this.levelBottom - this.bridges[index][1] - this.stairHeight + 1,
                            this.bridges[index][2], this.stairHeight);
                    graphics.drawImage(this.bridgeImage, this.bridges[index][0] + this.bridges[index][2] - 2 * this.bridgeEndOffset - this.cameraX,
                            this.cameraY + this.levelBottom - this.bridges[index][1] - this.stairHeight + 1, 0);
                }
            }
        }

        // tileX is reused here as the stair index. stairVImage is clipped to the stair's height,
        // with its top at base plus height.
        for (tileX = 0; tileX < this.stairs.length && this.stairs[tileX][0] < this.cameraX + this.screenWidth; ++tileX) {
            if (this.stairs[tileX][0] + this.stairVWidth > this.cameraX && this.stairs[tileX][1] + this.stairs[tileX][2] - 1 >= this.cameraY
                    && this.stairs[tileX][1] <= this.cameraY + this.levelBottom) {
                graphics.setClip(this.stairs[tileX][0] - this.cameraX, this.cameraY + this.levelBottom - this.stairs[tileX][1] - this.stairs[tileX][2] + 1,
                        this.stairVWidth, this.stairs[tileX][2]);
                graphics.drawImage(this.stairVImage, this.stairs[tileX][0] - this.cameraX,
                        this.cameraY + this.levelBottom - this.stairs[tileX][1] - this.stairs[tileX][2] + 1, 0);
            }
        }

        // tileX is the item index here. Resting blocks use the sheet's first cell, and rising
        // blocks draw the block shifted down by the state with row [4] emerging above it; later
        // block states lift the contents 3 px per step. Other types rise 4 px per step, using the
        // state as column and the type as row.
        for (tileX = 0; tileX < this.items.length && this.items[tileX][0] < this.cameraX + this.screenWidth; ++tileX) {
            if (this.items[tileX][2] != -1 && this.items[tileX][0] + this.stuffFrameWidth > this.cameraX) {
                if (this.items[tileX][3] == 0) {
                    if (this.items[tileX][2] == 0) {
                        if (this.items[tileX][1] + this.stuffFrameHeight > this.cameraY && this.items[tileX][1] <= this.cameraY + this.levelBottom) {
                            graphics.setClip(this.items[tileX][0] - this.cameraX,
                                    this.cameraY + this.levelBottom - this.items[tileX][1] + 1 - this.stuffFrameHeight, this.stuffFrameWidth, this.stuffFrameHeight);
                            graphics.drawImage(this.stuffImage, this.items[tileX][0] - this.cameraX,
                                    this.cameraY + this.levelBottom - this.items[tileX][1] + 1 - this.stuffFrameHeight, 0);
                        }
                    } else if (this.items[tileX][2] < this.stuffFrameHeight) {
                        if (this.items[tileX][1] + this.stuffFrameHeight > this.cameraY && this.items[tileX][1] <= this.cameraY + this.levelBottom) {
                            graphics.setClip(this.items[tileX][0] - this.cameraX,
                                    this.cameraY + this.levelBottom - this.items[tileX][1] + 1 - this.stuffFrameHeight, this.stuffFrameWidth, this.stuffFrameHeight);
                            graphics.drawImage(this.stuffImage, this.items[tileX][0] - this.cameraX,
                                    this.cameraY + this.levelBottom - this.items[tileX][1] + 1 - this.stuffFrameHeight + this.items[tileX][2], 0);
                        }

                        if (this.items[tileX][1] + this.stuffFrameHeight * 2 > this.cameraY
                                && this.items[tileX][1] + this.stuffFrameHeight <= this.cameraY + this.levelBottom) {
                            graphics.setClip(this.items[tileX][0] - this.cameraX,
                                    this.cameraY + this.levelBottom - this.items[tileX][1] + 1 - this.stuffFrameHeight - this.items[tileX][2], this.stuffFrameWidth, this.items[tileX][2]);
                            graphics.drawImage(this.stuffImage, this.items[tileX][0] - this.cameraX,
                                    this.cameraY + this.levelBottom - this.items[tileX][1] + 1 - this.stuffFrameHeight - this.stuffFrameHeight * this.items[tileX][4] - this.items[tileX][2], 0);
                        }
                    } else if (this.items[tileX][1] + 3 * (this.items[tileX][2] - this.stuffFrameHeight) + this.stuffFrameHeight * 2 - 1 >= this.cameraY
                            && this.items[tileX][1] + 3 * (this.items[tileX][2] - this.stuffFrameHeight) + this.stuffFrameHeight <= this.cameraY + this.levelBottom + 1) {
                        graphics.setClip(this.items[tileX][0] - this.cameraX,
                                this.cameraY + this.levelBottom - this.items[tileX][1] + 1 - 3 * (this.items[tileX][2] - this.stuffFrameHeight) - this.stuffFrameHeight * 2,
                                this.stuffFrameWidth, this.stuffFrameHeight);
                        graphics.drawImage(this.stuffImage,
                                this.items[tileX][0] - this.cameraX - this.stuffFrameWidth * (this.items[tileX][2] - this.stuffFrameWidth),
                                this.cameraY + this.levelBottom - this.items[tileX][1] + 1 - 3 * (this.items[tileX][2] - this.stuffFrameHeight) - this.stuffFrameHeight * 2 - this.stuffFrameHeight * this.items[tileX][4], 0);
                    }
                } else if (this.items[tileX][1] + 4 * this.items[tileX][2] + this.stuffFrameHeight - 1 >= this.cameraY
                        && this.items[tileX][1] + 3 * this.items[tileX][2] <= this.cameraY + this.levelBottom + 1) {
                    graphics.setClip(this.items[tileX][0] - this.cameraX, this.cameraY + this.levelBottom - this.items[tileX][1] + 1 - 4 * this.items[tileX][2] - this.stuffFrameHeight,
                            this.stuffFrameWidth, this.stuffFrameHeight);
                    graphics.drawImage(this.stuffImage, this.items[tileX][0] - this.cameraX - this.stuffFrameWidth * this.items[tileX][2],
                            this.cameraY + this.levelBottom - this.items[tileX][1] + 1 - 4 * this.items[tileX][2] - this.stuffFrameHeight - this.stuffFrameHeight * this.items[tileX][3], 0);
                }
            }
        }

        // Enemies stop at the first patrol start beyond the view. Live frames take column [8] % 3
        // and row [8] / 3. Dying frames take column ([5] - 1) / 2 on rows 2–3, so states 1–6 show
        // columns 0, 0, 1, 1, 2, 2.
        for (tileX = 0; tileX < this.enemies.length && this.enemies[tileX][2] < this.cameraX + this.screenWidth; ++tileX) {
            if (this.enemies[tileX][5] != -1 && this.enemies[tileX][0] + this.enemyWidth > this.cameraX && this.enemies[tileX][1] + this.enemyHeight > this.cameraY && this.enemies[tileX][1] <= this.cameraY + this.levelBottom) {
                graphics.setClip(this.enemies[tileX][0] - this.cameraX, this.cameraY + this.levelBottom - this.enemies[tileX][1] - this.enemyHeight, this.enemyWidth, this.enemyHeight);
                if (this.enemies[tileX][5] == 0) {
                    graphics.drawImage(this.enemyImages[this.enemies[tileX][4]], this.enemies[tileX][0] - this.cameraX - this.enemyWidth * (this.enemies[tileX][8] % 3),
                            this.cameraY + this.levelBottom - this.enemies[tileX][1] - this.enemyHeight - this.enemyHeight * (this.enemies[tileX][8] / 3), Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(this.enemyImages[this.enemies[tileX][4]], this.enemies[tileX][0] - this.cameraX - this.enemyWidth * ((this.enemies[tileX][5] - 1) / 2),
                            this.cameraY + this.levelBottom - this.enemies[tileX][1] - this.enemyHeight - this.enemyHeight * 2 - this.enemyHeight * (this.enemies[tileX][8] / 3), Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // The snowball moves here: each paint adds 6 px in the direction of its offset's sign, so
        // its speed follows the repaint rate. With screenWidth 128, a throw starting at offset 10
        // leaves the 64 px window after 10 paints.
        if (this.snowballOffset >= -this.screenWidth / 2 && this.snowballOffset <= this.screenWidth / 2) {
            graphics.setClip(this.snowballX + this.snowballOffset - this.cameraX, this.levelBottom + this.cameraY - this.snowballY - this.fireHeight + 1, this.fireFrameWidth, this.fireHeight);
            graphics.drawImage(this.fireImage, this.snowballX + this.snowballOffset - this.cameraX - this.fireFrameWidth * (this.frameCounter % 3),
                    this.levelBottom + this.cameraY - this.snowballY - this.fireHeight + 1, 0);
            if (this.snowballOffset < 0) {
                this.snowballOffset -= 6;
            } else {
                this.snowballOffset += 6;
            }
        }

        this.drawPlayer(graphics);
        // Lives are shown as a single digit cell at x 25.
        graphics.drawImage(this.topImage, 10, 0, 0);
        graphics.setClip(25, 0, this.digitWidth, this.digitHeight);
        graphics.drawImage(this.digitsImage, 25 - this.lives * this.digitWidth, 0, 0);
        tileX = 58;

        // The score starts at x 58 with up to four digits. Leading zeros are skipped but the ones
        // digit is always drawn, and only the lowest four digits appear: 305 shows 3, 0, 5 and
        // 12345 shows 2345.
        for (skip = 1000; skip > 0; skip /= 10) {
            if (this.score >= skip || skip == 1) {
                graphics.setClip(tileX, 0, this.digitWidth, this.digitHeight);
                graphics.drawImage(this.digitsImage, tileX - this.score / skip % 10 * this.digitWidth, 0, 0);
                tileX += this.digitWidth;
            }
        }

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.timer > 0) {
            this.drawMessage(graphics, this.messageIndex);
        }

        // The quit prompt shows the top half of bottomImage; every other state shows its bottom
        // half, drawn half its height higher into the same clip.
        if (this.gameState == stateQuitQuestion) {
            this.drawMessage(graphics, 4);
            graphics.setClip(0, this.screenHeight - this.bottomImage.getHeight() / 2, this.screenWidth, this.bottomImage.getHeight() / 2);
            graphics.drawImage(this.bottomImage, 0, this.screenHeight - this.bottomImage.getHeight() / 2, 0);
        } else {
            if (this.gameState == statePaused) {
                this.drawMessage(graphics, 3);
            }

            graphics.setClip(0, this.screenHeight - this.bottomImage.getHeight() / 2, this.screenWidth, this.bottomImage.getHeight() / 2);
            graphics.drawImage(this.bottomImage, 0, this.screenHeight - this.bottomImage.getHeight(), 0);
        }
    }

    /**
     * painting reads false while paintGame runs and true after it returns.
     */
    public void paint(Graphics graphics) {
        this.painting = false;
        this.paintGame(graphics);
        this.painting = true;
    }

    /**
     * Bound to key code -7. It opens the quit prompt or cancels it back to savedState. Opening it
     * from pause keeps the state saved before the pause, so cancelling resumes that state instead
     * of the pause. In stateStopped it only repaints.
     */
    public void toggleQuitQuestion() {
        if (this.gameState == stateQuitQuestion) {
            this.gameState = this.savedState;
        } else if (this.gameState != stateStopped) {
            if (this.gameState != statePaused) {
                this.savedState = this.gameState;
            }

            this.gameState = stateQuitQuestion;
        }

        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Bound to key code -6. In the quit prompt it confirms quitting by stopping, saving progress
     * and showing the menu; otherwise it toggles between pause and the saved state.
     */
    public void togglePause() {
        if (this.gameState == stateQuitQuestion) {
            this.gameState = stateStopped;
            GameMidlet.menu.saveProgress(this.score, this.levelIndex);
            GameMidlet.menu.show();
        } else if (this.gameState == statePaused) {
            this.gameState = this.savedState;
        } else if (this.gameState != stateStopped) {
            this.savedState = this.gameState;
            this.gameState = statePaused;
        }

        this.repaint();
        this.serviceRepaints();
    }

    /**
     * While the intro shows, codes -6 and -7 skip the pause and quit toggles and go through
     * game-action handling instead.
     */
    public void keyPressed(int keyCode) {
        if (this.gameState != stateLevelIntro) {
            if (keyCode == -6) {
                this.togglePause();
                return;
            }

            if (keyCode == -7) {
                this.toggleQuitQuestion();
                return;
            }
        }

        // getGameAction may throw for unmapped codes. The number keys then override its result,
        // and keys 1 and 3 are forced to -1 so they reach the default branch.
        int action = -1;

        try {
            action = this.getGameAction(keyCode);
        } catch (Exception e) {
        }

        if (keyCode == KEY_NUM2) {
            action = UP;
        }

        if (keyCode == KEY_NUM4) {
            action = LEFT;
        }

        if (keyCode == KEY_NUM6) {
            action = RIGHT;
        }

        if (keyCode == KEY_NUM8) {
            action = DOWN;
        }

        if (keyCode == KEY_NUM5) {
            action = FIRE;
        }

        if (keyCode == KEY_NUM1 || keyCode == KEY_NUM3) {
            action = -1;
        }

        switch (action) {
            case UP:
                // A jump starts only during play, on the ground and with no jump running; setting
                // jumpIndex to 0 begins jumpSteps.
                if (this.gameState == statePlaying && !this.falling && this.jumpIndex == this.jumpSteps.length) {
                    this.jumpIndex = 0;
                }
                break;
            case LEFT:
                this.leftHeld = true;
                break;
            case RIGHT:
                this.rightHeld = true;
                break;
            case FIRE:
                // Only one snowball flies at a time: a throw happens only when the current one is
                // outside its window. It starts half a sprite in front of the player at the
                // sprite's mid-height.
                if (this.snowballOffset < -this.screenWidth / 2 || this.snowballOffset > this.screenWidth / 2) {
                    this.snowballX = this.playerX;
                    if (this.facing == 0) {
                        this.snowballOffset = this.spriteWidth / 2;
                    } else {
                        this.snowballOffset = -this.spriteWidth / 2;
                    }

                    this.snowballY = this.playerY + this.spriteHeight / 2 - this.fireHeight / 2;

                    try {
                        if (GameMidlet.menu.options[0]) {
                            this.sndSnowball.play(1);
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            default:
                switch (keyCode) {
                    // Keys 1 and 3 jump like UP and also hold left or right movement through
                    // key1Held and key3Held.
                    case KEY_NUM1:
                        if (this.gameState == statePlaying && !this.falling && this.jumpIndex == this.jumpSteps.length) {
                            this.jumpIndex = 0;
                        }

                        this.key1Held = true;
                        break;
                    case KEY_NUM3:
                        if (this.gameState == statePlaying && !this.falling && this.jumpIndex == this.jumpSteps.length) {
                            this.jumpIndex = 0;
                        }

                        this.key3Held = true;
                }
        }

    }

    /**
     * Clears the held flags that keyPressed set. UP, DOWN and FIRE set no held flag, so they need
     * nothing here.
     */
    public void keyReleased(int keyCode) {
        int action = -1;

        try {
            action = this.getGameAction(keyCode);
        } catch (Exception e) {
        }

        if (keyCode == KEY_NUM2) {
            action = UP;
        }

        if (keyCode == KEY_NUM4) {
            action = LEFT;
        }

        if (keyCode == KEY_NUM6) {
            action = RIGHT;
        }

        if (keyCode == KEY_NUM8) {
            action = DOWN;
        }

        if (keyCode == KEY_NUM5) {
            action = FIRE;
        }

        switch (action) {
            case LEFT:
                this.leftHeld = false;
                return;
            case RIGHT:
                this.rightHeld = false;
                return;
            default:
                switch (keyCode) {
                    case KEY_NUM1:
                        this.key1Held = false;
                        return;
                    case KEY_NUM3:
                        this.key3Held = false;
                        return;
                    default:
                }
        }
    }
}
