/*
 * Runs one round of a catapult flight game. The caller builds the scene, runs the numbered
 * loadAssets steps, then calls update(deltaMs) once per frame; update reads the key action,
 * advances the integer state machine in state, moves the camera and parallax scenery, tests
 * contact between the catapult and the current character, renders, and returns resultCode. Play
 * moves from state 13 (instructions) or 0 (power meter) through 1 (angle meter) and 2 (launch) to
 * 3 (flight), then through contact states 5 to 11 and ends in 4 (results). One shared timer field
 * drives every timed state and is zeroed on each state change. Three HUD reels lock over time and
 * grant bonuses when a locked reel matches the character that is hit.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CatapultScene
{

   
    /**
     * Owner that supplies graphics, canvas size, fonts, text strings, soft-key bar fields and
     * sound, and receives the final score and best height.
     */
    private Main game;

    
    /**
     * Source of the per-frame key action; update clears it with resetAction right after
     * handleInput has read it.
     */
    private GameCanvas input;

    
    /**
     * Small proportional font, set on the shared Graphics in the constructor.
     */
    private Font font;

    
    /**
     * Sky colour. bgColor is reset to it on every flight frame, while the boost sequence in state
     * 8 swaps bgColor to orange and white for a while.
     */
    public int backgroundColor;
    /**
     * First background section, drawn from world x 0; its map height also fixes groundOffset.
     */
    private TileMap catapultLayer;
    private TileMap mapLayerOne;
    private TileMap mapLayerTwo;
    /**
     * World x where mapLayerOne is drawn. It starts at widthA and moves to widthC once the camera
     * passes widthB, so the section shows up again after mapLayerTwo.
     */
    private int scrollA;
    /**
     * World x where mapLayerTwo is drawn; both step 16 and scrollCamera set it to widthB.
     */
    private int scrollB;
    /**
     * Running right edges of the three sections: widthA ends the catapult layer, widthB adds layer
     * one, and widthC adds layer two and marks where scrollCamera wraps the world.
     */
    private int widthA;
    private int widthB;
    private int widthC;

    
    /**
     * Screen y of the ground line. The monkey and plane sprites are stood on it.
     */
    public int groundY;

    
    /**
     * Height, in distance units, above which render switches to the sky-only view and the select
     * key starts a dive instead of firing.
     */
    public int threshold;

    
    /**
     * Horizontal pixels the catapult has covered in flight. The shown score is scoreRaw / 16, so
     * 1600 pixels read as 100.
     */
    public int scoreRaw;

    
    /**
     * Set on every unpaused frame; update calls render only while it is true.
     */
    public boolean needRedraw;

    
    /**
     * Height of the catapult's lower edge above the screen bottom, in fifteenths of the canvas
     * height, recomputed by render. maxDistance keeps the highest value for the result screen.
     */
    public int distance;
    public int maxDistance;

    
    /**
     * Counts character changes made while the shown score is above 5000; once it passes 25, the
     * next character is forced to index 6.
     */
    public int missedCount;
    /**
     * Two-frame cloud image, also reused for the hill scenery in the sky-only view.
     */
    private SpriteSheet cloudSprite;
    /**
     * Cloud positions: x in sixteenths of a pixel, y in pixels. cloudType is the frame drawn and
     * also picks the height band.
     */
    private int[] cloudX;
    private int[] cloudY;
    private int[] cloudType;
    /**
     * Hill positions in sixteenths of a pixel on both axes; hillType is the cloud frame used for
     * each hill.
     */
    private int[] hillX;
    private int[] hillY;
    private int[] hillType;
    /**
     * Multi-frame HUD image taken from game.portraitImage in loadAssets step 17. Its frames serve
     * as character icons, reel symbols and ammo slot.
     */
    private SpriteSheet hudDigits;
    /**
     * Blink phase, toggled every 80 ms in state 5. It drives the flashing of matching reels and of
     * the bonus line.
     */
    public boolean shaking;
    public int shakeTimer;
    /**
     * Drawn over the catapult during phase 1 of the boost sequence.
     */
    private SpriteSheet lightningSprite;

    
    /**
     * Shown at the left ground edge when character 5's bonus placement runs; advanceCharacter
     * hides it when the next character arrives.
     */
    public SpriteSheet monkeySprite;
    public boolean monkeyVisible;
    public int monkeyX;
    public int monkeyY;

    
    /**
     * Drawn at world position chocTargetX, chocTargetY, shifted by the camera, while chocFlying is
     * set.
     */
    public SpriteSheet chocSprite;
    public boolean chocFlying;

    
    public int chocTargetX;
    public int chocTargetY;

    
    /**
     * Drawn at world position wavesX, wavesY while wavesVisible is set; advanceCharacter clears
     * that flag.
     */
    public SpriteSheet wavesSprite;
    public boolean wavesVisible;
    public int wavesX;
    public int wavesY;
    /**
     * True while render shows the sky-only view above threshold.
     */
    private boolean inAlert;

    
    /**
     * Value that update returns. It is zeroed at the start of each frame and set to
     * Main.SCREEN_MAINMENU by the exit prompt or to Main.SCREEN_RESULTS by the result screen.
     */
    private int resultCode;

    
    /**
     * World x of the screen's left edge, kept 40 pixels behind the catapult by scrollCamera.
     * prevCameraX holds the previous value, so clouds and hills can move by the difference.
     */
    public int cameraX;
    private int prevCameraX;
    /**
     * Canvas height minus the catapult layer's map height. Maps are drawn this far down, and the
     * strip above them is filled with the sky colour.
     */
    private int groundOffset;

    
    /**
     * Fill colour for the full-screen clears in the sky view and in the boost sequence.
     */
    private int bgColor;

    
    /**
     * Launch-site catapult drawn near world x 1. scrollCamera drops it once the camera has moved
     * past its width, and sets popupDismissed at the same moment.
     */
    private SpriteSheet catapultSprite;

    
    /**
     * Frame of catapultSprite: 0 while choosing power, 1 after power is picked, 2 after launch.
     */
    private int hudMode;

    
    /**
     * Angle gauge background. drawAngleMeter reloads it and its light if they have been cleared.
     */
    private SpriteSheet anglemeterSprite;

    
    private SpriteSheet anglelightSprite;

    
    /**
     * Number of lit angle lights. It swings 1 to 8 and back, one step every 128 ms; startAiming
     * maps it to an angle and height pair.
     */
    private int angleIndex;

    
    /**
     * +1 or -1, flipped when angleIndex reaches 8 or 1.
     */
    private int angleDir;

    
    private SpriteSheet powermeterSprite;

    
    private SpriteSheet powerlightSprite;

    
    /**
     * Number of lit power lights. It swings between 2 and 15, one step every 128 ms; startAiming
     * scales it into the launch speed.
     */
    private int powerLevel;

    
    /**
     * +1 or -1, flipped when powerLevel reaches 15 or drops below 3.
     */
    private int powerDir;
    /**
     * Scene state read by update, handleInput and render; the values in use are 0 to 9, 11, 12 and
     * 13.
     */
    public int state;
    public Catapult catapult;
    /**
     * Seven characters, indexed 0 to 6. Only characters[currentChar] is shown, painted and tested
     * for contact.
     */
    public Character[] characters;

    
    /**
     * Holds -1 only until pickCharacters runs in the constructor.
     */
    public int currentChar;
    /**
     * Character that advanceCharacter hides when it brings in the next one.
     */
    private int prevChar;
    /**
     * Last value returned by randomCharacter, kept so that the next pick differs from it.
     */
    private int prevRandomChar;

    
    /**
     * Two-deep queue of upcoming characters; nextChar is drawn as the second HUD icon.
     */
    public int nextChar;
    public int afterNextChar;
    /**
     * World x where the newest character was placed, 600 pixels beyond the right screen edge.
     */
    public int targetX;
    /**
     * Set once the current character has acted on the catapult in state 7. It blocks the contact
     * test until advanceCharacter brings in a new character.
     */
    private boolean launched;

    
    /**
     * Burst drawn at effectX, effectY while showEffect is set. Its frame size also centres the
     * speech text.
     */
    public SpriteSheet starburstA;
    public boolean showEffect;
    public boolean showLightning;
    /**
     * Set when the player claims a reel match in state 5. It is passed to Character.advance and
     * applyAction, and cleared after the action.
     */
    private boolean fired;

    
    /**
     * Milliseconds spent in the current timed state or since the last meter step; each state
     * change zeroes it.
     */
    private int timer;

    
    /**
     * effectX and effectY are world coordinates; textX and textY are already screen coordinates,
     * computed after the camera has moved.
     */
    public int effectX;
    public int effectY;
    public int textX;
    public int textY;

    
    public SpriteSheet starburstB;

    
    /**
     * Loaded on demand in maybeSpawnPlane and dropped again once the sprite leaves the screen.
     */
    public SpriteSheet planeSprite;
    /**
     * Matching locked reels beyond the first, 0 to 2; it picks sound effect 5, 6 or 7 when the
     * match is claimed.
     */
    public int matchCount;

    
    /**
     * Milliseconds since the last frame, as passed to update; every ms timer adds it.
     */
    public int frameDelta;
    /**
     * True during the 1280 ms wait in state 7 after a character acts without an immediate return
     * to flight.
     */
    public boolean gameBusy;

    
    /**
     * Seeded from the clock, so character order and reel starts differ each round.
     */
    public Random random;

    
    /**
     * Freezes timers, scenery and meters. handleInput toggles it and runs the pause and exit
     * prompts.
     */
    public boolean paused;
    /**
     * Step 0 to 2 of the boost sequence in state 8.
     */
    public int phase;

    
    /**
     * Boosts left. It starts at 5 and tryFire spends one; three locked reels all on symbol 7 give
     * one back while ammo is below 3.
     */
    public int ammo;

    
    /**
     * Shows the launch banner for about 20 frames after startAiming.
     */
    public boolean showMessage;

    
    /**
     * Drawn centred in the burst effect when it is set and the state is not 8.
     */
    public String speechText;

    
    /**
     * Set once the launch catapult image has been dropped. Character sprites are loaded only after
     * this.
     */
    public boolean popupDismissed;
    /**
     * Padded HUD strings built by formatScore: height to three digits and score to six, each
     * ending in an apostrophe.
     */
    String heightText;
    String scoreText;
    /**
     * Vertical nudge for the character icons at the bottom of the HUD.
     */
    int hudOffsetY;
    /**
     * Pixel offset of each of the eight angle lights from the gauge origin; light i uses row i.
     */
    private int[][] angleOffsets;
    /**
     * Set by key 6 when Main.registered is true. drawHud then keeps ammo at 5, and tryFire stops
     * spending it.
     */
    public boolean cheatUnlimited;
    int lastState;
    /**
     * Symbol on each of the three HUD reels: 0 to 5 or 7. Values 0 to 5 match character indices,
     * and 6 is skipped.
     */
    int wheelFrames[];
    /**
     * Reels lock in order 0, 1, 2 and unlock in reverse; lockedCount is how many are locked.
     */
    boolean wheelLocked[];
    /**
     * Milliseconds since the last lock; the next reel locks once it passes 4096.
     */
    int spinTimer;
    /**
     * Scroll offset of the spinning reels, raised by 4 per frame. Each time it reaches a symbol
     * height, the unlocked reels step one symbol.
     */
    int spinAccum;
    int lockedCount;
    /**
     * While true, the sprite crosses the screen in screen coordinates, the contact test and
     * character painting are skipped, and no new character can arrive.
     */
    public boolean planeActive;
    public int planeFrame;
    public int planeX;
    public int planeY;
    public int planeAnim;
    /**
     * 0 while entering from the left, 1 while wandering, 2 while leaving to the left; planeTimer
     * counts the wandering frames.
     */
    public int planeState;
    public int planeTimer;


    /**
     * Frames the launch banner has been shown.
     */
    int messageTimer;

    /**
     * Rebuilds the soft-key bars. Outside demo mode the left bar shows the sound label with
     * offText while sound is on and onText while it is off; the right bar is set to the exit text.
     */
    private void refreshMenu()
    {
        if(!Main.demoMode)
        {
            game.leftBarVisible = true;
            game.leftBarText = (new StringBuffer()).append(Main.soundLabel).append(" ").append(Main.soundEffectsOn ? Main.offText : Main.onText).toString();
        }
        game.rightBarVisible = true;
        game.rightBarText = game.exitText;
    }

    /**
     * Sets up a fresh round before any assets load. groundOffset is still 0 here, because only
     * loadAssets step 0 sets it, so groundY ends up as canvasHeight - 10. The round starts in
     * state 13 when instructions are on, else in state 0.
     */
    public CatapultScene(Main game)
    {
        backgroundColor = 0x7affff;
        groundY = 118;
        threshold = 20;
        scoreRaw = 0;
        inAlert = false;
        gameBusy = false;
        hudOffsetY = -7;
        angleOffsets = (new int[][] {
            {
                38, 36
            }, {
                36, 29
            }, {
                33, 24
            }, {
                30, 19
            }, {
                25, 14
            }, {
                19, 10
            }, {
                13, 7
            }, {
                7, 5
            }
        });
        cheatUnlimited = false;
        lastState = -1;
        messageTimer = 0;
        this.game = game;
        input = game.gameCanvas;
        random = new Random(System.currentTimeMillis());
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Graphics g = game.graphics;
        g.setFont(font);
        hudMode = 0;
        if(game.instructionsOn)
            state = 13;
        else
            state = 0;
        powerLevel = 3;
        powerDir = 1;
        angleIndex = 1;
        angleDir = 1;
        timer = 0;
        popupDismissed = false;
        distance = 0;
        showMessage = false;
        groundY = game.canvasHeight - 10;
        catapult = new Catapult(game, this);
        groundY += groundOffset;
        missedCount = 0;
        characters = new Character[7];
        // initWheels draws random reel symbols, so it has to come after random is created above.
        initWheels();
        characters[0] = new Character(game, this);
        characters[1] = new Character(game, this);
        characters[2] = new Character(game, this);
        characters[3] = new Character(game, this);
        characters[4] = new Character(game, this);
        characters[5] = new Character(game, this);
        characters[6] = new Character(game, this);
        // All three trackers start at -1, so the first randomCharacter pick accepts any index.
        currentChar = -1;
        prevChar = -1;
        prevRandomChar = -1;
        bgColor = backgroundColor;
        pickCharacters();
        targetX = 300;
        // The first character stands 300 world pixels from the start of the map.
        characters[currentChar].posX = targetX;
        launched = false;
        fired = false;
        paused = false;
        showEffect = false;
        ammo = 5;
        game.leftBarVisible = false;
        game.rightBarVisible = true;
        game.rightBarText = game.exitText;
    }

    /**
     * Loads resources in steps, so the caller can spread the work over frames. Steps must run in
     * order: step 16 reads the maps from step 0 and the cloud sprite from step 4, and step 6 uses
     * the catapult built in the constructor. Step numbers without a branch load nothing.
     */
    public final void loadAssets(int step)
    {
        if(step == 0)
        {
            // All three background maps share this one tileset.
            SpriteSheet tiles = game.imageLoader.loadSpriteSheet((new StringBuffer()).append("/bkgnd/Midp2").append(Main.mediumSizeDir).append("/ingame_bgtileset.png").toString(), -16, -16, SpriteSheet.NORMAL);
            catapultLayer = new TileMap(input, game.imageLoader, tiles, (new StringBuffer()).append("/bkgnd/Midp2").append(Main.mediumSizeDir).append("/ingame_bg_catapult.MAP").toString());
            mapLayerOne = new TileMap(input, game.imageLoader, tiles, (new StringBuffer()).append("/bkgnd/Midp2").append(Main.mediumSizeDir).append("/ingame_bg_map1.MAP").toString());
            mapLayerTwo = new TileMap(input, game.imageLoader, tiles, (new StringBuffer()).append("/bkgnd/Midp2").append(Main.mediumSizeDir).append("/ingame_bg_map2.MAP").toString());
            // Maps are bottom-aligned: a 160 pixel canvas and a 140 pixel map give groundOffset
            // 20.
            groundOffset = game.canvasHeight - catapultLayer.mapHeight;
        } else
        if(step == 1)
            catapultSprite = game.imageLoader.loadSpriteSheet((new StringBuffer()).append("/spritesize/").append(Main.spriteSizeDir).append("/ingame_catapult.png").toString(), 3, 1, SpriteSheet.NORMAL);
        else
        if(step == 2)
        {
            anglemeterSprite = game.imageLoader.loadSpriteSheet((new StringBuffer()).append("/spritesize/").append(Main.spriteSizeDir).append("/ingame_anglemeter.png").toString(), 1, 1, SpriteSheet.NORMAL);
            anglelightSprite = game.imageLoader.loadSpriteSheet((new StringBuffer()).append("/spritesize/").append(Main.spriteSizeDir).append("/ingame_anglelight.png").toString(), 1, 1, SpriteSheet.NORMAL);
            powermeterSprite = game.imageLoader.loadSpriteSheet((new StringBuffer()).append("/spritesize/").append(Main.spriteSizeDir).append("/ingame_powermeter.png").toString(), 1, 1, SpriteSheet.NORMAL);
            powerlightSprite = game.imageLoader.loadSpriteSheet((new StringBuffer()).append("/spritesize/").append(Main.spriteSizeDir).append("/ingame_powerlight.png").toString(), 1, 1, SpriteSheet.NORMAL);
        } else
        if(step == 3)
        {
            starburstA = game.imageLoader.loadSpriteSheet((new StringBuffer()).append("/spritesize/").append(Main.spriteSizeDir).append("/ingame_starburst2.png").toString(), 1, 1, SpriteSheet.NORMAL);
            starburstB = game.imageLoader.loadSpriteSheet((new StringBuffer()).append("/spritesize/").append(Main.spriteSizeDir).append("/ingame_starburst1.png").toString(), 1, 1, SpriteSheet.NORMAL);
        } else
        if(step == 4)
        {
            cloudSprite = game.imageLoader.loadSpriteSheet((new StringBuffer()).append("/spritesize/").append(Main.spriteSizeDir).append("/ingame_cloud.png").toString(), 2, 1, SpriteSheet.NORMAL);
            lightningSprite = game.imageLoader.loadSpriteSheet((new StringBuffer()).append("/spritesize/").append(Main.spriteSizeDir).append("/ingame_lightning.png").toString(), 1, 1, SpriteSheet.NORMAL);
        } else
        if(step == 5)
            game.loadFont(Main.FONT_STARBURST);
        else
        if(step == 6)
            catapult.loadSprites();
        else
        if(step == 8)
            step = 15;
        else
        if(step == 15)
        {
            monkeySprite = game.imageLoader.loadSpriteSheet((new StringBuffer()).append("/spritesize/").append(Main.spriteSizeDir).append("/evil_monkey.png").toString(), 1, 1, SpriteSheet.NORMAL);
            chocSprite = game.imageLoader.loadSpriteSheet((new StringBuffer()).append("/spritesize/").append(Main.spriteSizeDir).append("/ingame_choc.png").toString(), 1, 1, SpriteSheet.NORMAL);
            wavesSprite = game.imageLoader.loadSpriteSheet((new StringBuffer()).append("/spritesize/").append(Main.spriteSizeDir).append("/meg_waves.png").toString(), 1, 1, SpriteSheet.NORMAL);
        } else
        if(step == 16)
        {
            // Lays the sections end to end. For example, widths 200, 300 and 300 give widthA 200,
            // widthB 500 and widthC 800.
            initClouds();
            initHills();
            widthA = catapultLayer.mapWidth;
            widthB = widthA + mapLayerOne.mapWidth;
            widthC = widthB + mapLayerTwo.mapWidth;
            scrollA = widthA;
            scrollB = widthB;
        }
        // hudDigits reuses an image that Main already holds instead of loading a file.
        if(step == 17)
            hudDigits = game.portraitImage;
    }

    /**
     * Drops sprite references, frees the two fonts and hides all seven characters. The scene needs
     * loadAssets again before it can draw.
     */
    public final void unloadAssets()
    {
        powermeterSprite = null;
        powerlightSprite = null;
        anglemeterSprite = null;
        anglelightSprite = null;
        game.freeFont(Main.FONT_STARBURST);
        game.freeFont(Main.FONT_DISPLAY);
        characters[0].hide();
        characters[2].hide();
        characters[3].hide();
        characters[1].hide();
        catapult.releaseSprites();
        starburstA = null;
        starburstB = null;
        catapultSprite = null;
        cloudSprite = null;
        hudDigits = null;
        lightningSprite = null;
        characters[5].hide();
        characters[4].hide();
        characters[6].hide();
        monkeySprite = null;
        chocSprite = null;
        planeSprite = null;
        wavesSprite = null;
    }

    /**
     * Runs one frame and returns 0 or a screen code for Main. The order is: input, flight
     * movement, contact and timed state steps, render, and finally the check that swaps in a new
     * character once the current one has scrolled off the left edge.
     */
    public final int update(int deltaMs)
    {
        frameDelta = deltaMs;
        resultCode = 0;
        handleInput();
        // Consumes the action on every way out of handleInput, so the same key press is not
        // handled again next frame.
        input.resetAction();
        // Flight physics and scenery move only in state 3 while the game is not paused.
        if(!paused && state == 3)
        {
            bgColor = backgroundColor;
            updateClouds();
            catapult.update();
            // Only horizontal progress scores; moving left subtracts from the score.
            scoreRaw += catapult.posX - catapult.prevX;
            scrollCamera();
            updatePlane();
            updateHills();
        }
        if(!paused && state == 3)
            updateWheels();
        if(state == 3 && !launched)
        {
            // The contact test starts only once the catapult's lower edge reaches the character's
            // top edge; launched and planeActive suppress it.
            if(catapult.posY + catapult.getHeight() >= characters[currentChar].posY)
            {
                if(!planeActive && catapult.hitsTarget(characters[currentChar], cameraX, false))
                {
                    // Centres the catapult on the character and re-centres the camera before the
                    // match test.
                    catapult.setX(characters[currentChar].posX - catapult.getWidth() / 2);
                    catapult.setY(characters[currentChar].posY - catapult.getHeight() / 2);
                    scrollCamera();
                    System.gc();
                    catapult.setDiving(false);
                    // A locked reel showing this character's index leads to the match state.
                    // Otherwise character 1 goes to the bonus starburst, and every other character
                    // goes to the hit banner with catch placement.
                    if(checkMatch(currentChar))
                        state = 5;
                    else
                    if(currentChar == 1)
                        startBonus();
                    else
                    {
                        state = 6;
                        positionCharacter(false);
                        timer = 0;
                    }
                }
            }
        } else
        if(state == 6 && !paused)
        {
            // The hit banner stays up for 5376 ms, then the character acts in state 7.
            timer += frameDelta;
            if(timer > 5376)
            {
                state = 7;
                timer = 0;
            }
        } else
        if(state == 8 && !paused)
        {
            // Boost sequence after tryFire: 768 ms orange, 256 ms white with lightning and burst,
            // 1280 ms orange, then flight resumes with boostPower. A finished phase zeroes timer,
            // so the next phase's check also runs in the same frame, starting from 0.
            timer += frameDelta;
            if(phase == 0)
            {
                bgColor = 0xffc30f;
                effectX = (catapult.posX - starburstA.frameWidth / 2) + 10;
                effectY = catapult.posY;
                catapult.facing = 1;
                if(timer > 768)
                {
                    phase++;
                    timer = 0;
                }
            }
            if(phase == 1)
            {
                showLightning = true;
                showEffect = true;
                bgColor = 0xffffff;
                if(timer > 256)
                {
                    phase++;
                    timer = 0;
                }
            }
            if(phase == 2)
            {
                bgColor = 0xffc30f;
                if(timer > 1280)
                {
                    state = 3;
                    catapult.boostPower();
                    showEffect = false;
                    showLightning = false;
                }
            }
        } else
        if(state == 7 && !paused)
        {
            // Polls Character.advance every 256 ms until it reports that the action is done.
            timer += frameDelta;
            if(gameBusy)
            {
                if(timer > 1280)
                {
                    state = 3;
                    gameBusy = false;
                    timer = 0;
                }
            } else
            if(timer > 256)
            {
                timer = 0;
                if(characters[currentChar].advance(fired, currentChar))
                {
                    // Characters 0, 2 and 3 return to flight at once after a claimed match. Every
                    // other case waits 1280 ms with gameBusy set.
                    if((currentChar == 2 || currentChar == 3 || currentChar == 0) && fired)
                    {
                        state = 3;
                        gameBusy = false;
                        timer = 0;
                    } else
                    {
                        gameBusy = true;
                    }
                    // Character 6 acts without the burst effect.
                    if(currentChar != 6)
                        showEffect = true;
                    launched = true;
                    catapult.applyAction(currentChar, fired);
                    // Claiming a match spends the locked reels; three unlocks free every reel that
                    // was locked.
                    if(fired)
                    {
                        unlockWheel();
                        unlockWheel();
                        unlockWheel();
                    }
                    game.playSoundEffect(4);
                    fired = false;
                }
            }
        } else
        if(state == 5 && !paused)
        {
            // Match celebration: the reels blink every 80 ms for up to 8192 ms. If the player does
            // not claim it with the select key in handleInput, the round goes on as an unmatched
            // hit.
            timer += frameDelta;
            shakeTimer += frameDelta;
            if(shakeTimer > 80)
            {
                shaking = !shaking;
                shakeTimer = 0;
            }
            if(timer > 8192)
            {
                shaking = false;
                if(currentChar == 1)
                    startBonus();
                else
                {
                    state = 6;
                    positionCharacter(false);
                    timer = 0;
                }
            }
        }
        if(!paused)
            needRedraw = true;
        if(needRedraw)
            render();
        // The character has scrolled off once its right edge is left of the camera. For example,
        // posX 100, width 30 and cameraX 140 give -10.
        if((characters[currentChar].posX + characters[currentChar].width) - cameraX < 0)
            advanceCharacter();
        return resultCode;
    }

    /**
     * Fills the current slot and the two-deep queue with three successive picks, so neighbouring
     * entries differ, then shows the first.
     */
    public final void pickCharacters()
    {
        currentChar = randomCharacter();
        nextChar = randomCharacter();
        afterNextChar = randomCharacter();
        characters[currentChar].show();
    }

    // Weighted random pick that never repeats the previous result
    public final int randomCharacter()
    {
        boolean done = false;
        int charIndex = -1;
        do
        {
            if(!done)
            {
                int number = random.nextInt();
                number = Math.abs(number);
                // Of the eleven remainders, characters 0, 2, 3, 4 and 5 get two each and character
                // 1 gets one, so character 1 comes up half as often. Character 6 never comes from
                // here.
                switch(number % 11)
                {
                case 0:
                case 1:
                    charIndex = 0;
                    break;

                case 2:
                case 3:
                    charIndex = 2;
                    break;

                case 4:
                case 5:
                    charIndex = 3;
                    break;

                case 6:
                case 7:
                    charIndex = 5;
                    break;

                case 8:
                case 9:
                    charIndex = 4;
                    break;

                case 10:
                    charIndex = 1;
                    break;
                }
                // A pick equal to the previous one is drawn again.
                if(charIndex != prevRandomChar)
                    done = true;
            }
        } while(!done);
        prevRandomChar = charIndex;
        return charIndex;
    }

    /**
     * Swaps in the next character ahead of the camera. It does nothing during the catapult's
     * message, falling or held modes or while the plane runs; update calls it again every frame
     * while the old character is off screen, so the swap happens once these clear.
     */
    public final void advanceCharacter()
    {
        if(catapult.messageMode)
            return;
        if(catapult.falling)
            return;
        if(catapult.held)
            return;
        if(planeActive)
            return;
        System.gc();
        // Past a shown score of 5000, each change counts; the 26th counted change forces character
        // 6 without taking from the queue.
        if(scoreRaw / 16 > 5000)
            missedCount++;
        prevChar = currentChar;
        if(missedCount > 25)
        {
            currentChar = 6;
            missedCount = 0;
        } else
        {
            currentChar = nextChar;
            nextChar = afterNextChar;
            afterNextChar = randomCharacter();
        }
        monkeyVisible = false;
        wavesVisible = false;
        if(prevChar != -1)
            characters[prevChar].hide();
        // In low flight with the launch image gone, the new character's sprite loads now;
        // otherwise render loads it once the catapult comes low again.
        if(distance <= threshold && popupDismissed)
            showCharacterLine();
        // Placed 600 pixels past the right screen edge, so the character scrolls into view.
        targetX = cameraX + game.canvasWidth + 600;
        characters[currentChar].show();
        characters[currentChar].posX = targetX;
        launched = false;
        showEffect = false;
    }

    /**
     * Loads the sprite set for the current index by name; the three numbers go straight to
     * Character.load. Any index outside 0 to 6 loads nothing.
     */
    public final void showCharacterLine()
    {
        if(currentChar == 0)
            characters[0].load("brian", 1, 2, 1);
        else
        if(currentChar == 1)
            characters[1].load("lois", 1, 1, 2);
        else
        if(currentChar == 2)
            characters[2].load("quagmire", 0, 3, 2);
        else
        if(currentChar == 3)
            characters[3].load("stewie", 0, 2, 2);
        else
        if(currentChar == 5)
            characters[5].load("chris", 1, 2, 3);
        else
        if(currentChar == 4)
            characters[4].load("meg", 1, 2, 1);
        else
        if(currentChar == 6)
            characters[6].load("giantchicken", 1, 2, 0);
    }

    /**
     * Keeps the camera 40 pixels behind the catapult while it is active, and recycles the
     * background sections so flight can go on without an end.
     */
    public final void scrollCamera()
    {
        if(!catapult.active)
            return;
        prevCameraX = cameraX;
        cameraX = catapult.posX - 40;
        // Once the camera has passed the launch image, that image is dropped for good and
        // character sprites may load.
        if(catapultSprite != null && cameraX > catapultSprite.frameWidth)
        {
            catapultSprite = null;
            popupDismissed = true;
        }
        // With layer two on screen, layer one moves to follow it at widthC.
        if(cameraX > widthB)
            scrollA = widthC;
        // Past the last map section: shift everything back so the scenery repeats
        if(cameraX >= widthC)
        {
            // Shifts everything back by widthC - widthA. With widthA 200 and widthC 800, cameraX
            // 810 becomes 210, showing the same scenery. prevCameraX moves too, so the camera
            // delta used by clouds and hills stays the same.
            scrollA = widthA;
            scrollB = widthB;
            cameraX = (cameraX - widthC) + widthA;
            prevCameraX = (prevCameraX - widthC) + widthA;
            catapult.setX((catapult.posX - widthC) + widthA);
            characters[currentChar].posX = (characters[currentChar].posX - widthC) + widthA;
        }
    }

    /**
     * Draws the frame in world coordinates minus cameraX. It also recomputes distance, rebuilds
     * the HUD strings, and runs per-state code such as the meters, startAiming and the banners,
     * whose timers advance here rather than in update.
     */
    private void render()
    {
        Graphics g = game.graphics;
        g.setColor(0);
        // With a 150 pixel canvas, unitHeight is 10. A catapult bottom at y -60 gives distance
        // (150 + 60) / 10 = 21, which is above the starting threshold of 20.
        int unitHeight = game.canvasHeight / 15;
        int screenY = catapult.posY + catapult.getHeight();
        distance = -(screenY - game.canvasHeight) / unitHeight;
        if(distance > maxDistance)
            maxDistance = distance;
        formatScore();
        // State 8 replaces the scene with a flash colour, except for character 3 after a claimed
        // match, where the map stays visible.
        if(state == 8)
        {
            if(currentChar == 3 && fired)
            {
                if(groundOffset > 0)
                {
                    g.setColor(backgroundColor);
                    g.fillRect(0, 0, game.canvasWidth, groundOffset);
                }
                catapultLayer.draw(-cameraX, groundOffset);
                mapLayerOne.draw(scrollA - cameraX, groundOffset);
                mapLayerTwo.draw(scrollB - cameraX, groundOffset);
            } else
            {
                g.setColor(bgColor);
                g.fillRect(0, 0, game.canvasWidth, game.canvasHeight);
            }
        } else
        if(distance > threshold)
        {
            // Above threshold no ground is in view: only sky colour, hills, the HUD and the
            // catapult drawn centred.
            if(!inAlert)
                inAlert = true;
            g.setColor(bgColor);
            g.fillRect(0, 0, game.canvasWidth, game.canvasHeight);
            drawHills(g);
            drawHud(g);
            catapult.paintCentered(g);
        } else
        {
            // Near the ground: the three map sections at their world offsets, plus clouds.
            inAlert = false;
            if(characters[currentChar].sprite == null && popupDismissed)
                showCharacterLine();
            if(groundOffset > 0)
            {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, game.canvasWidth, groundOffset);
            }
            catapultLayer.draw(-cameraX, groundOffset);
            mapLayerOne.draw(scrollA - cameraX, groundOffset);
            mapLayerTwo.draw(scrollB - cameraX, groundOffset);
            drawClouds(g);
        }
        // Above threshold, only the pause text is drawn on top.
        if(distance > threshold)
            drawBanner();
        else
        {
            switch(state)
            {
            case 9:
                drawStarburst();
                break;
            }
            if(showEffect && !paused)
                starburstA.paintAnchored(g, effectX - cameraX, effectY, 0, 0, 0);
            if(showLightning && !paused)
                lightningSprite.paintAnchored(g, catapult.posX - cameraX - 23, catapult.posY - 43, 0, 0, 0);
            // Characters are hidden during the boost flash, the catapult's message mode and the
            // plane sequence.
            if(currentChar != -1)
                if(state != 8 && !catapult.messageMode && !planeActive)
                    characters[currentChar].paint(g, cameraX);
            drawPlane(g);
            // After launch, the launch catapult is drawn here, beneath the flying catapult; in
            // states 0 and 1 it is drawn further down, on top of it.
            if(state != 0 && state != 1 && catapultSprite != null)
                catapultSprite.paintAnchored(g, (-cameraX) + 1, (game.canvasHeight - catapultSprite.frameHeight) - 21, hudMode, 0, 0);
            catapult.paint(g, cameraX);
            if(chocFlying)
                chocSprite.paintAnchored(g, chocTargetX - cameraX, chocTargetY, 0, 0, 0);
            if(wavesVisible)
                wavesSprite.paintAnchored(g, wavesX - cameraX, wavesY, 0, 0, 0);
            if(showEffect && !paused)
                if(state == 8)
                    game.drawText(game.dataText1, (effectX - 20) - cameraX, effectY + 10, Main.FONT_STARBURST, false);
                else
                if(speechText != null)
                    game.drawText(speechText, ((effectX + starburstA.frameWidth / 2) - game.measureText(speechText, Main.FONT_STARBURST) / 2) - cameraX, (effectY + starburstA.frameHeight / 2) - game.fontHeight(Main.FONT_STARBURST) / 2, Main.FONT_STARBURST, false);
            if(cameraX < 100 && state != 8)
                if((state == 0 || state == 1) && catapultSprite != null)
                    catapultSprite.paintAnchored(g, (-cameraX) + 1, (game.canvasHeight - catapultSprite.frameHeight) - 21, hudMode, 0, 0);
            drawBanner();
            switch(state)
            {
            case 0:
                drawPowerMeter(g);
                break;

            case 1:
                drawAngleMeter(g);
                break;

            // Reaching state 2 in render performs the launch and moves on to state 3.
            case 2:
                startAiming();
                break;

            case 3:
                drawIntroBanner();
                break;

            case 4:
                drawResultScreen();
                break;

            case 5:
                drawScoreBanner();
                break;

            case 6:
                drawNameBanner();
                break;

            case 11:
                drawReadyBanner();
                break;

            case 12:
                waitAndReset();
                break;

            case 13:
                paintOverlay(g);
                break;
            }
            // Before launch, height and score are held at 0.
            if(!catapult.active)
            {
                distance = 0;
                scoreRaw = 0;
            }
            drawHud(g);
            if(monkeyVisible)
                monkeySprite.paintAnchored(g, monkeyX - cameraX, monkeyY, 0, 0, 0);
        }
        if(!paused)
            needRedraw = true;
    }

    /**
     * Shows the pause text centred while the game is paused.
     */
    public final void drawBanner()
    {
        if(paused)
            game.drawText(game.dataText20, 20, game.canvasHeight / 2 - game.fontHeight(Main.FONT_STARBURST) / 2, Main.FONT_STARBURST, true);
    }

    /**
     * State 13 draws nothing itself. It marks the menu busy and shows only the left bar with the
     * play item until handleInput moves on to state 0.
     */
    public final void paintOverlay(Graphics g)
    {
        game.menuBusy = true;
        game.leftBarVisible = true;
        game.rightBarVisible = false;
        game.leftBarText = game.playMenuItem;
    }

    /**
     * Pads the height to three digits and the shown score to six, each with a trailing apostrophe:
     * distance 7 gives 007', and scoreRaw 800 gives 000050'.
     */
    public final void formatScore()
    {
        heightText = (new StringBuffer()).append(distance).append("'").toString();
        scoreText = (new StringBuffer()).append(scoreRaw / 16).append("'").toString();
        String distString = "";
        if(distance == 0)
            distString = "000'";
        else
        if(distance < 10)
            distString = (new StringBuffer()).append("00").append(heightText).toString();
        else
        if(distance < 100)
            distString = (new StringBuffer()).append("0").append(heightText).toString();
        else
        if(distance < 1000)
            distString = heightText;
        String scoreString;
        if(scoreRaw / 16 == 0)
            scoreString = "000000'";
        else
        if(scoreRaw / 16 > 0 && scoreRaw / 16 < 10)
            scoreString = (new StringBuffer()).append("00000").append(scoreText).toString();
        else
        if(scoreRaw / 16 >= 10 && scoreRaw / 16 < 100)
            scoreString = (new StringBuffer()).append("0000").append(scoreText).toString();
        else
        if(scoreRaw / 16 >= 100 && scoreRaw / 16 < 1000)
            scoreString = (new StringBuffer()).append("000").append(scoreText).toString();
        else
        if(scoreRaw / 16 >= 1000 && scoreRaw / 16 < 10000)
            scoreString = (new StringBuffer()).append("00").append(scoreText).toString();
        else
        if(scoreRaw / 16 >= 10000 && scoreRaw / 16 < 100000)
            scoreString = (new StringBuffer()).append("0").append(scoreText).toString();
        else
        if(scoreRaw / 16 >= 100000)
            scoreString = scoreText;
        else
            scoreString = scoreText;
        heightText = distString;
        scoreText = scoreString;
    }

    /**
     * Top line: the height on the left and the score right-aligned, with room reserved for 000000'
     * so the label stays put as digits change. Below that, until the round is over, come ammo,
     * reels, and the current and next character icons with the queue label.
     */
    public final void drawHud(Graphics g)
    {
        if(state == 0 || state == 1 || state == 13)
            return;
        g.setColor(0xff0000);
        game.drawText(game.hudHeightLabel, 2, 2, Main.FONT_SMALL, false);
        int x = (game.canvasWidth - 2 - game.measureText(game.hudScoreLabel, Main.FONT_SMALL)) - game.measureText("000000'", Main.FONT_NUM);
        game.drawText(game.hudScoreLabel, x, 2, Main.FONT_SMALL, false);
        game.drawText(heightText, 2 + game.measureText(game.hudHeightLabel, Main.FONT_SMALL), 2, Main.FONT_NUM, false);
        game.drawText(scoreText, x + game.measureText(game.hudScoreLabel, Main.FONT_SMALL), 2, Main.FONT_NUM, false);
        if(state != 4 && !catapult.finished)
        {
            int hudFrame = 0;
            // Unlimited mode tops ammo back up on every drawn frame.
            if(cheatUnlimited)
                ammo = 5;
            int slotFrame = 7;
            // Frame 4 marks that a select press would pass the height, camera and on-screen checks
            // in handleInput and tryFire; frame 7 is shown otherwise, or when ammo is 0.
            if(distance <= threshold && distance >= 6 && cameraX > GameCanvas.bufferWidth && !catapult.diving
                    && catapult.posX - cameraX >= 0 && catapult.posX + catapult.getWidth() - cameraX <= game.canvasWidth
                    && catapult.posY >= 0 && distance >= 6)
                slotFrame = 4;
            if(ammo == 0)
                slotFrame = 7;
            hudDigits.paintClipped(g, -2 + hudFrame * (hudDigits.frameWidth - 3), 10, slotFrame, 0, -1, -1, 0, true, false);
            game.drawText((new StringBuffer()).append("x").append(ammo).toString(), (-2 + hudFrame * (hudDigits.frameWidth - 3) + hudDigits.frameWidth) - 1, 15, Main.FONT_NUM, false);
            int wheelWidth = 1;
            int wheelHeight = 2 + game.fontHeight(Main.FONT_SMALL) + 1;
            drawWheels(g, wheelWidth, wheelHeight);
            // Character indices map to icon frames the same way reel symbols do: 4 to 5, 5 to 6, 6
            // to 8, while 0 to 3 stay.
            int charFrame = currentChar;
            if(charFrame == 4)
                charFrame = 5;
            else
            if(charFrame == 5)
                charFrame = 6;
            else
            if(charFrame == 6)
                charFrame = 8;
            int textWidth = game.measureText(game.queueLabel, Main.FONT_SMALL);
            int textPad;
            // textPad is the wider of the icon pair and the label, plus 2, and the icons sit
            // either side of its centre. For example, 16 pixel icons and a 40 pixel label give
            // textPad 42, with icons at x 5 and 21.
            if(textWidth < hudDigits.frameWidth << 1)
                textPad = (hudDigits.frameWidth << 1) + 2;
            else
                textPad = textWidth + 2;
            if(charFrame != -1)
                hudDigits.paintClipped(g, (textPad >> 1) - hudDigits.frameWidth, (game.canvasHeight - hudDigits.frameHeight) + hudOffsetY, charFrame, 0, -1, -1, 0, true, false);
            int nextFrame = nextChar;
            if(nextFrame == 4)
                nextFrame = 5;
            else
            if(nextFrame == 5)
                nextFrame = 6;
            else
            if(nextFrame == 6)
                nextFrame = 8;
            if(nextFrame != -1)
                hudDigits.paintClipped(g, textPad >> 1, (game.canvasHeight - hudDigits.frameHeight) + hudOffsetY, nextFrame, 0, -1, -1, 0, true, false);
            g.setColor(0xf2f1fb);
            // Light box behind the label, centred on textPad / 2 like the label; each shift
            // applies to the whole difference, because minus binds tighter.
            g.fillRect(textPad - (textWidth + 2) >> 1, ((game.canvasHeight - hudDigits.frameHeight) - 1 + hudOffsetY - game.fontHeight(Main.FONT_SMALL)) - 1, textWidth + 2, game.fontHeight(Main.FONT_SMALL) + 2);
            game.drawText(game.queueLabel, textPad - textWidth >> 1, (game.canvasHeight - hudDigits.frameHeight) - 1 + hudOffsetY - game.fontHeight(Main.FONT_SMALL), Main.FONT_SMALL, false);
        }
    }

    /**
     * Draws the gauge centred at the top, with powerLevel lights 5 pixels apart, and steps
     * powerLevel every 128 ms. Turning at 15 and below 3 keeps the level between 2 and 15, going
     * 3, 2, 3 at the low end, so startAiming never divides by zero.
     */
    private void drawPowerMeter(Graphics g)
    {
        int xOffset = game.canvasWidth / 2 - powermeterSprite.frameWidth / 2;
        int yOffset = 0;
        powermeterSprite.paintAnchored(g, xOffset, 1 + yOffset, 0, 0, 0);
        for(int i = 0; i < powerLevel; i++)
            powerlightSprite.paintAnchored(g, xOffset + 7 + i * 5, 12 + yOffset + 1, 0, 0, 0);

        if(!paused)
        {
            timer += frameDelta;
            if(timer > 128)
            {
                timer = 0;
                powerLevel += powerDir;
                if(powerLevel >= 15 || powerLevel < 3)
                    powerDir = -powerDir;
            }
        }
    }

    /**
     * Reloads the angle sprites if they were cleared, and drops the power meter sprites, which are
     * not drawn after state 0.
     */
    private void drawAngleMeter(Graphics g)
    {
        if(anglemeterSprite == null)
        {
            powerlightSprite = null;
            powermeterSprite = null;
            anglemeterSprite = game.imageLoader.loadSpriteSheet((new StringBuffer()).append("/spritesize/").append(Main.spriteSizeDir).append("/ingame_anglemeter.png").toString(), 1, 1, SpriteSheet.NORMAL);
            anglelightSprite = game.imageLoader.loadSpriteSheet((new StringBuffer()).append("/spritesize/").append(Main.spriteSizeDir).append("/ingame_anglelight.png").toString(), 1, 1, SpriteSheet.NORMAL);
        }
        int xOffset = game.canvasWidth / 2 - anglemeterSprite.frameWidth / 2;
        int yOffset = 0;
        anglemeterSprite.paintAnchored(g, xOffset, 6 + yOffset, 0, 0, 0);
        // Light i uses row i of angleOffsets, so angleIndex turning at 8 and 1 keeps the loop
        // inside the eight rows.
        for(int i = 0; i < angleIndex; i++)
            anglelightSprite.paintAnchored(g, xOffset + angleOffsets[i][0], 6 + yOffset + angleOffsets[i][1], 0, 0, 0);

        if(!paused)
        {
            timer += frameDelta;
            if(timer > 128)
            {
                timer = 0;
                angleIndex += angleDir;
                if(angleIndex >= 8 || angleIndex <= 1)
                    angleDir = -angleDir;
            }
        }
    }

    /**
     * Reads the action once per frame. While paused with the exit prompt up, 5, KEY_NUM5 or 6
     * leaves to the main menu and 7 returns to the pause bars; without the prompt, 5, KEY_NUM5 or
     * 7 resumes and 6 opens it. Unpaused, 7 or -1000 pauses except in state 13, 6 or -1001 toggles
     * sound, and anything else goes to the current state's handler.
     */
    private void handleInput()
    {
        if(paused)
        {
            if(game.menuBusy)
            {
                if(input.getAction() == 5 || input.getAction() == Canvas.KEY_NUM5 || input.getAction() == 6)
                {
                    resultCode = Main.SCREEN_MAINMENU;
                    game.menuBusy = false;
                    return;
                } else
                if(input.getAction() == 7)
                {
                    game.menuBusy = false;
                    game.leftBarVisible = true;
                    game.rightBarVisible = true;
                    game.leftBarText = game.pauseHint;
                    game.rightBarText = game.pauseText;
                }
            } else
            if(input.getAction() == 5 || input.getAction() == Canvas.KEY_NUM5 || input.getAction() == 7)
            {
                paused = false;
                game.leftBarVisible = false;
                game.rightBarVisible = true;
                game.rightBarText = game.exitText;
                refreshMenu();
                return;
            } else
            if(input.getAction() == 6)
            {
                game.menuBusy = true;
                game.leftBarVisible = true;
                game.rightBarVisible = true;
                game.leftBarText = game.leftHintText;
                game.rightBarText = game.rightHintText;
                return;
            }
        } else
        if((input.getAction() == 7 || input.getAction() == -1000) && state != 13)
        {
            paused = true;
            game.leftBarVisible = true;
            game.rightBarVisible = true;
            game.leftBarText = game.pauseHint;
            game.rightBarText = game.pauseText;
            return;
        } else
        if((input.getAction() == 6 || input.getAction() == -1001) && state != 4 && state != 12 && state != 13 && !Main.demoMode)
        {
            // The sound flag also switches music and hints.
            Main.soundEffectsOn = !Main.soundEffectsOn;
            if(Main.soundEffectsOn)
            {
                game.musicOn = true;
                game.hintsOn = true;
            } else
            {
                game.musicOn = false;
                game.hintsOn = false;
                System.out.println("---------------STOPPING----------");
            }
            refreshMenu();
            return;
        } else
        {
            if(lastState != state)
                lastState = state;
            switch(state)
            {
            // Power is chosen; timer restarts so the angle meter steps from 0.
            case 0:
                if(input.getAction() == 5 || input.getAction() == Canvas.KEY_NUM5)
                {
                    state = 1;
                    timer = 0;
                    hudMode = 1;
                }
                refreshMenu();
                break;

            case 1:
                if(input.getAction() == 5 || input.getAction() == Canvas.KEY_NUM5)
                    state = 2;
                break;

            // Select above threshold starts a dive. Between height 3 and threshold, once the
            // camera is past the buffer width, it tries to fire, and tryFire still refuses
            // anything below height 6.
            case 3:
                if(input.getAction() == 5 || input.getAction() == Canvas.KEY_NUM5)
                    if(distance > threshold)
                        releaseCatapult();
                    else
                    if(distance <= threshold && distance >= 3)
                        if(cameraX > GameCanvas.bufferWidth)
                            tryFire(false);
                // The 0 key resets the spin only when all three wheels are locked.
                if(input.getAction() == Canvas.KEY_NUM0 && lockedCount >= 3)
                {
                    spinTimer = 0;
                    unlockWheel();
                    unlockWheel();
                    unlockWheel();
                }
                // With Main.registered, keys 6, 3 and 9 turn on unlimited ammo, set
                // catapult.retry, and add 1000 to the shown score.
                if(Main.registered)
                {
                    if(input.getAction() == Canvas.KEY_NUM6)
                        cheatUnlimited = true;
                    if(input.getAction() == Canvas.KEY_NUM3)
                        catapult.retry = true;
                    if(input.getAction() == Canvas.KEY_NUM9)
                        scoreRaw += 1000 * 16;
                }
                break;

            // Claiming the match: character 1 goes to the ready banner, and the others go straight
            // to the hit banner with bonus placement. fired marks the claim for state 7.
            case 5:
                if(input.getAction() == 5 || input.getAction() == Canvas.KEY_NUM5)
                {
                    if(currentChar == 1)
                    {
                        state = 11;
                        timer = 0;
                    } else
                    {
                        state = 6;
                        positionCharacter(true);
                        timer = 0;
                    }
                    fired = true;
                    if(matchCount == 0)
                        game.playSoundEffect(5);
                    else
                    if(matchCount == 1)
                        game.playSoundEffect(6);
                    else
                    if(matchCount == 2)
                        game.playSoundEffect(7);
                }
                break;

            // Leaving the instructions saves that they were seen, so later rounds start in state
            // 0.
            case 13:
                if(input.getAction() == 5 || input.getAction() == Canvas.KEY_NUM5 || input.getAction() == 6 || input.getAction() == -1001)
                {
                    game.menuBusy = false;
                    game.leftBarVisible = false;
                    game.rightBarVisible = true;
                    game.rightBarText = game.exitText;
                    state = 0;
                    game.instructionsOn = false;
                    game.saveAllState();
                }
                break;
            }
        }
    }

    /**
     * Places three clouds at the left edge, the centre and the right edge. x is stored times 16,
     * while updateClouds moves it by whole camera pixels, so clouds scroll at 1/16 of camera
     * speed.
     */
    public final void initClouds()
    {
        cloudX = new int[3];
        cloudY = new int[3];
        cloudType = new int[3];
        cloudX[0] = -(cloudSprite.frameWidth / 2) * 16;
        cloudY[0] = 0x1e;
        cloudType[0] = 1;
        cloudX[1] = (game.canvasWidth / 2 - cloudSprite.frameWidth / 2) * 16;
        cloudY[1] = 5;
        cloudType[1] = 0;
        cloudX[2] = (game.canvasWidth - cloudSprite.frameWidth / 2) * 16;
        cloudY[2] = 0x1e;
        cloudType[2] = 1;
    }

    /**
     * A cloud fully past the left edge jumps 1.5 canvas widths to the right and swaps frame and
     * height band: frame 0 sits at y 5 and frame 1 at y 30. With a 176 pixel canvas the jump is
     * 264 pixels.
     */
    public final void updateClouds()
    {
        for(int i = 0; i < 3; i++)
        {
            cloudX[i] -= cameraX - prevCameraX;
            if(cloudType[i] == 0)
            {
                if(cloudX[i] < -cloudSprite.frameWidth * 16)
                {
                    cloudType[i] = 1;
                    cloudX[i] += (game.canvasWidth + game.canvasWidth / 2) * 16;
                    cloudY[i] = 0x1e;
                }
                continue;
            }
            if(cloudX[i] < -cloudSprite.frameWidth * 16)
            {
                cloudType[i] = 0;
                cloudX[i] += (game.canvasWidth + game.canvasWidth / 2) * 16;
                cloudY[i] = 5;
            }
        }

    }

    /**
     * Clouds are drawn 29 pixels above their stored y.
     */
    public final void drawClouds(Graphics g)
    {
        for(int i = 0; i < 3; i++)
            cloudSprite.paintAnchored(g, cloudX[i] / 16, cloudY[i] - 29, cloudType[i], 0, 0);

    }

    /**
     * Preset hill positions, in sixteenths of a pixel, are rescaled by canvas size over buffer
     * size in whole percent. For example, a canvas 128 wide and a buffer 176 wide give 72, so x
     * 672 becomes 483.
     */
    public final void initHills()
    {
        hillX = new int[7];
        hillY = new int[7];
        hillType = new int[7];
        hillX[0] = 672;
        hillY[0] = 80;
        hillType[0] = 0;
        hillX[1] = 1536;
        hillY[1] = 960;
        hillType[1] = 1;
        hillX[2] = 224;
        hillY[2] = 832;
        hillType[2] = 1;
        hillX[3] = 1216;
        hillY[3] = 1216;
        hillType[3] = 0;
        hillX[4] = 256;
        hillY[4] = 1616;
        hillType[4] = 0;
        hillX[5] = 2400;
        hillY[5] = 1616;
        hillType[5] = 1;
        hillX[6] = 2560;
        hillY[6] = 640;
        hillType[6] = 1;
        int widthScale = (game.canvasWidth * 100) / GameCanvas.bufferWidth;
        int heightScale = (game.canvasHeight * 100) / GameCanvas.bufferHeight;
        for(int i = 0; i < 6; i++)
        {
            hillX[i] *= widthScale;
            hillX[i] /= 100;
            hillY[i] *= heightScale;
            hillY[i] /= 100;
        }

    }

    /**
     * Hills move by the camera and catapult deltas in sixteenths, giving 1/16 parallax on both
     * axes; vertical movement happens only above threshold, where hills are drawn. A hill past the
     * left edge comes back at the right edge.
     */
    public final void updateHills()
    {
        for(int i = 0; i < 7; i++)
        {
            hillX[i] -= cameraX - prevCameraX;
            if(hillX[i] < -(cloudSprite.frameWidth << 4))
                hillX[i] = game.canvasWidth << 4;
            if(distance > threshold)
                hillY[i] -= catapult.posY - catapult.prevY;
        }

    }

    /**
     * Each hill is drawn as a cloud frame at its position divided by 16.
     */
    public final void drawHills(Graphics g)
    {
        for(int i = 0; i < 7; i++)
            cloudSprite.paintAnchored(g, hillX[i] / 16, hillY[i] / 16, hillType[i], 0, 0);

    }

    /**
     * Starts the boost sequence in state 8 and spends one ammo. force skips the ammo, top-edge and
     * height-6 checks, but not the dive check or the horizontal on-screen checks.
     */
    public final void tryFire(boolean force)
    {
        if(ammo == 0 && !force)
            return;
        if(catapult.diving)
            return;
        if(catapult.posX - cameraX < 0)
            return;
        // Because && binds tighter, this returns when the right edge is off screen, or when the
        // top is above the screen and fire is not forced.
        if(catapult.posX + catapult.getWidth() - cameraX > game.canvasWidth || catapult.posY < 0 && !force)
            return;
        if(distance < 6 && !force)
            return;
        if(!cheatUnlimited)
            ammo--;
        // A forced fire with no ammo would leave -1, so the count is clamped to 0.
        if(ammo < 0)
            ammo = 0;
        state = 8;
        timer = 0;
        bgColor = 0xffffff;
        phase = 0;
        catapult.facing = 1;
        catapult.setDiving(false);
        // No launch sound while a claimed match is pending.
        if(!fired)
            game.playSoundEffect(3);
    }

    /**
     * Select above threshold: starts the dive unless the catapult is already diving.
     */
    public final void releaseCatapult()
    {
        if(catapult.diving)
        {
            return;
        } else
        {
            catapult.setDiving(true);
            return;
        }
    }

    /**
     * Places the catapult against the current character for its action. bonus true, a claimed
     * match, calls prepareLaunch, and false calls prepareCatch, each with offsets per character.
     * textX is computed after scrollCamera, so the banner's screen position uses the updated
     * camera. Character 1 without bonus changes nothing.
     */
    public final void positionCharacter(boolean bonus)
    {
        switch(currentChar)
        {
        case 0:
            if(bonus)
            {
                characters[currentChar].prepareLaunch();
                int newX = characters[currentChar].posX - 38;
                int newY = characters[currentChar].posY - 20;
                catapult.setX(newX);
                catapult.setY(newY);
                catapult.facing = 0;
                scrollCamera();
                effectX = catapult.posX - starburstA.frameWidth / 4;
                effectY = (catapult.posY + catapult.getHeight()) - starburstA.frameHeight / 2 - 10;
                textX = (characters[currentChar].posX - cameraX) + characters[currentChar].width / 2 - starburstB.frameWidth / 2 - 24;
                textY = catapult.posY - 5;
            } else
            {
                characters[currentChar].prepareCatch();
                int newX = characters[currentChar].posX + 16;
                int newY = characters[currentChar].posY - 13;
                catapult.setX(newX);
                catapult.setY(newY);
                catapult.facing = 0;
                scrollCamera();
                effectX = catapult.posX - starburstA.frameWidth / 4;
                effectY = (catapult.posY + catapult.getHeight()) - starburstA.frameHeight / 2 - 10;
                textX = (characters[currentChar].posX - cameraX) + characters[currentChar].width / 2 - starburstB.frameWidth / 2;
                textY = catapult.posY - 2;
            }
            break;

        case 1:
            if(bonus)
            {
                characters[currentChar].prepareLaunch();
                int newX = characters[currentChar].posX + 28;
                int newY = characters[currentChar].posY - 20;
                catapult.setX(newX);
                catapult.setY(newY);
                catapult.facing = 0;
                scrollCamera();
                effectX = catapult.posX - starburstA.frameWidth / 4;
                effectY = (catapult.posY + catapult.getHeight()) - starburstA.frameHeight / 2 - 10;
                textX = (characters[currentChar].posX - cameraX) + characters[currentChar].width / 2 - starburstB.frameWidth / 2;
                textY = catapult.posY - 2;
            }
            break;

        case 2:
            if(bonus)
            {
                characters[currentChar].prepareLaunch();
                int newX = characters[currentChar].posX;
                int newY = characters[currentChar].posY + 6;
                catapult.setX(newX);
                catapult.setY(newY);
                catapult.facing = 0;
                scrollCamera();
                effectX = catapult.posX - starburstA.frameWidth / 4;
                effectY = (catapult.posY + catapult.getHeight()) - starburstA.frameHeight / 2 - 10;
                textX = (characters[currentChar].posX - cameraX) + characters[currentChar].width / 2 - starburstB.frameWidth / 2;
                textY = catapult.posY - 2;
            } else
            {
                characters[currentChar].prepareCatch();
                int newX = characters[currentChar].posX + 20;
                int newY = characters[currentChar].posY - 20;
                catapult.setX(newX);
                catapult.setY(newY);
                scrollCamera();
                catapult.facing = 0;
                effectX = catapult.posX - starburstA.frameWidth / 4;
                effectY = (catapult.posY + catapult.getHeight()) - starburstA.frameHeight / 2 - 10;
                textX = ((characters[currentChar].posX - cameraX) + characters[currentChar].width / 2 - starburstB.frameWidth / 2) + 10;
                textY = catapult.posY - 2;
            }
            break;

        case 3:
            if(bonus)
            {
                characters[currentChar].prepareLaunch();
                int newX = characters[currentChar].posX;
                int newY = characters[currentChar].posY - 10;
                catapult.setX(newX);
                catapult.setY(newY);
                scrollCamera();
                catapult.facing = 0;
                effectX = catapult.posX - starburstA.frameWidth / 4;
                effectY = (catapult.posY + catapult.getHeight()) - starburstA.frameHeight / 2 - 5;
                textX = (characters[currentChar].posX - cameraX) + characters[currentChar].width / 2 - starburstB.frameWidth / 2;
                textY = catapult.posY - 2;
                // held blocks advanceCharacter and maybeSpawnPlane while it stays set.
                catapult.held = true;
            } else
            {
                characters[currentChar].prepareCatch();
                int newX = characters[currentChar].posX + 20;
                int newY = characters[currentChar].posY - 20;
                catapult.setX(newX);
                catapult.setY(newY);
                scrollCamera();
                catapult.facing = 0;
                effectX = catapult.posX - starburstA.frameWidth / 4;
                effectY = (catapult.posY + catapult.getHeight()) - starburstA.frameHeight / 2 - 5;
                textX = (characters[currentChar].posX - cameraX) + characters[currentChar].width / 2 - starburstB.frameWidth / 2;
                textY = catapult.posY - 2;
            }
            break;

        case 4:
            {
                if(bonus)
                    characters[currentChar].prepareLaunch();
                else
                    characters[currentChar].prepareCatch();
                int newX = characters[currentChar].posX + 16;
                int newY = characters[currentChar].posY - 25;
                catapult.setX(newX);
                catapult.setY(newY);
                scrollCamera();
                catapult.facing = 0;
                effectX = catapult.posX - starburstA.frameWidth / 4;
                effectY = (catapult.posY + catapult.getHeight()) - starburstA.frameHeight / 2 - 10;
                textX = ((characters[currentChar].posX - cameraX) + characters[currentChar].width / 2 - starburstB.frameWidth / 2) + 10;
                textY = catapult.posY - 6;
            }
            break;

        case 5:
            if(bonus)
            {
                characters[currentChar].prepareLaunch();
                int newX = characters[currentChar].posX + 30;
                int newY = characters[currentChar].posY - 13;
                catapult.setX(newX);
                catapult.setY(newY);
                catapult.facing = 0;
                effectX = (catapult.posX - starburstA.frameWidth / 4) - 10;
                effectY = (catapult.posY + catapult.getHeight()) - starburstA.frameHeight / 2 - 10;
                textX = ((characters[currentChar].posX - cameraX) + characters[currentChar].width / 2 - starburstB.frameWidth / 2) + 14;
                textY = catapult.posY - 2;
                // The monkey stands on the ground just left of the view.
                monkeyVisible = true;
                monkeyX = cameraX - monkeySprite.frameWidth;
                monkeyY = groundY - monkeySprite.frameHeight;
            } else
            {
                characters[currentChar].prepareCatch();
                int newX = characters[currentChar].posX + 30;
                int newY = characters[currentChar].posY - 13;
                catapult.setX(newX);
                catapult.setY(newY);
                catapult.facing = 0;
                scrollCamera();
                effectX = (catapult.posX - starburstA.frameWidth / 4) - 10;
                effectY = (catapult.posY + catapult.getHeight()) - starburstA.frameHeight / 2 - 10;
                textX = ((characters[currentChar].posX - cameraX) + characters[currentChar].width / 2 - starburstB.frameWidth / 2) + 14;
                textY = catapult.posY - 2;
            }
            break;

        case 6:
            {
                characters[currentChar].prepareCatch();
                int newX = characters[currentChar].posX + 20;
                int newY = characters[currentChar].posY - 13;
                catapult.setX(newX);
                catapult.setY(newY);
                scrollCamera();
                catapult.facing = 0;
                effectX = catapult.posX - starburstA.frameWidth / 4;
                effectY = (catapult.posY + catapult.getHeight()) - starburstA.frameHeight / 2;
                textX = (characters[currentChar].posX - cameraX) + characters[currentChar].width / 2 - starburstB.frameWidth / 2;
                textY = catapult.posY - 2;
            }
            break;
        }
    }

    /**
     * Character 1 reached without a match: the catapult is set on it, and state 9 shows the
     * starburst for 8192 ms before the results.
     */
    public final void startBonus()
    {
        state = 9;
        game.rightBarVisible = false;
        timer = 0;
        characters[currentChar].prepareCatch();
        catapult.setX(characters[currentChar].posX);
        catapult.setY(characters[currentChar].posY + 5);
        catapult.facing = 0;
        game.playSoundEffect(8);
        scrollCamera();
    }

    /**
     * Changes state and restarts the shared timer for it.
     */
    public final void setState(int state)
    {
        this.state = state;
        timer = 0;
    }

    /**
     * Starts three spinning reels on random symbols, with no reel locked and both spin counters at
     * 0.
     */
    public final void initWheels()
    {
        wheelFrames = new int[3];
        wheelLocked = new boolean[3];
        wheelFrames[0] = randomWheelValue();
        wheelFrames[1] = randomWheelValue();
        wheelFrames[2] = randomWheelValue();
        wheelLocked[0] = false;
        wheelLocked[1] = false;
        wheelLocked[2] = false;
        lockedCount = 0;
        spinTimer = 0;
        spinAccum = 0;
    }

    /**
     * Returns a random symbol from 0 to 5, unless GameCanvas.prevAction is set, in which case it
     * returns that value.
     */
    public final int randomWheelValue()
    {
        if(GameCanvas.prevAction == -1)
        {
            int number = random.nextInt();
            number = Math.abs(number);
            return number % 6;
        } else
        {
            return GameCanvas.prevAction;
        }
    }

    /**
     * spinAccum grows per frame, not per millisecond, so reel speed follows the frame rate, while
     * locking follows milliseconds. Symbols cycle 0 to 5, then 7, then 0.
     */
    public final void updateWheels()
    {
        spinAccum += 4;
        spinTimer += frameDelta;
        if(spinTimer > 4096)
        {
            spinTimer = 0;
            lockWheel();
        }
        if(spinAccum >= hudDigits.frameHeight)
        {
            spinAccum -= hudDigits.frameHeight;
            for(int i = 0; i < 3; i++)
                if(!wheelLocked[i])
                {
                    wheelFrames[i]++;
                    // With Main.registered and an action held in GameCanvas.prevAction, spinning
                    // reels take that value.
                    if(GameCanvas.prevAction != -1 && Main.registered)
                        wheelFrames[i] = GameCanvas.prevAction;
                    if(wheelFrames[i] == 6)
                        wheelFrames[i]++;
                    if(wheelFrames[i] > 7)
                        wheelFrames[i] = 0;
                }

        }
    }

    /**
     * Locks the next reel in order. If all three are locked on symbol 7, they are released at
     * once, and one ammo comes back while ammo is below 3.
     */
    public final void lockWheel()
    {
        if(lockedCount >= 3)
            return;
        wheelLocked[lockedCount] = true;
        lockedCount++;
        boolean allLockedOnHeart = true;
        for(int i = 0; i < 3; i++)
        {
            if(wheelLocked[i])
            {
                if(wheelFrames[i] != 7)
                    allLockedOnHeart = false;
                continue;
            }
            allLockedOnHeart = false;
            break;
        }

        if(allLockedOnHeart)
        {
            unlockWheel();
            unlockWheel();
            unlockWheel();
            if(ammo < 3)
                ammo++;
        }
    }

    /**
     * Unlocks the most recently locked reel and does nothing at zero, so three calls free any
     * number of locked reels.
     */
    public final void unlockWheel()
    {
        if(lockedCount <= 0)
            return;
        lockedCount--;
        wheelLocked[lockedCount] = false;
    }

    /**
     * Frame colour: black while spinning, red when locked, and white during the state 5 blink for
     * locked reels showing the current character.
     */
    public final void drawWheelSlot(int x, int y, int index, Graphics g)
    {
        int width = hudDigits.frameWidth + 4;
        int height = hudDigits.frameHeight + 4;
        if(wheelLocked[index])
            if(state == 5)
                if(shaking)
                {
                    if(wheelFrames[index] == currentChar)
                        g.setColor(0xffffff);
                    else
                        g.setColor(0xff0000);
                } else
                {
                    g.setColor(0xff0000);
                }
            else
                g.setColor(0xff0000);
        else
            g.setColor(0);
        g.fillRect(x, y, width, height);
        // -1 gives white, because setColor uses only the low 24 bits.
        g.setColor(-1);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
    }

    /**
     * Draws three slots at the right edge, 4 pixels apart, then the symbols inside them.
     */
    public final void drawWheels(Graphics g, int baseX, int baseY)
    {
        drawWheelSlot((game.canvasWidth - baseX - hudDigits.frameWidth * 3) - 10, baseY, 0, g);
        drawWheelSlot((game.canvasWidth - baseX - hudDigits.frameWidth * 2) - 6, baseY, 1, g);
        drawWheelSlot((game.canvasWidth - baseX - hudDigits.frameWidth * 1) - 2, baseY, 2, g);
        for(int i = 0; i < 3; i++)
        {
            // spinAccum, which runs from 0 up to a symbol height, splits the cell between the
            // current and next symbol so the reel appears to roll; a locked reel passes 0.
            int topH = spinAccum;
            int botH = hudDigits.frameHeight - spinAccum;
            int offsetX = 8 - 4 * i;
            if(wheelLocked[i])
                topH = 0;
            // Symbol to image frame: 7 becomes 4, 4 becomes 5, and 5 becomes 6.
            int frame = wheelFrames[i];
            if(frame == 7)
                frame = 4;
            else
            if(frame == 4)
                frame = 5;
            else
            if(frame == 5)
                frame = 6;
            int imgX = (game.canvasWidth - offsetX - baseX) + hudDigits.frameWidth * (i - 3);
            hudDigits.paintClipped(g, imgX, baseY + 2, frame, 0, -1, topH, 0, true, false);
            if(!wheelLocked[i])
            {
                // Upcoming symbol scrolling in below the current one
                int nextFrame = wheelFrames[i] + 1;
                if(nextFrame == 6)
                    nextFrame = 7;
                if(nextFrame > 7)
                    nextFrame = 0;
                int mappedFrame = nextFrame;
                if(mappedFrame == 7)
                    mappedFrame = 4;
                else
                if(mappedFrame == 4)
                    mappedFrame = 5;
                else
                if(mappedFrame == 5)
                    mappedFrame = 6;
                hudDigits.paintClipped(g, imgX, (baseY + 2) + botH, mappedFrame, 0, -1, botH, 0, true, true);
            }
        }

    }

    /**
     * True when any locked reel shows charIndex; in that case it starts the blink and counts every
     * matching locked reel.
     */
    public final boolean checkMatch(int charIndex)
    {
        for(int i = 0; i < 3; i++)
        {
            if(wheelLocked[i] && wheelFrames[i] == charIndex)
            {
                shaking = true;
                shakeTimer = 0;
                matchCount = 0;
                if(wheelLocked[0] && wheelFrames[0] == charIndex)
                    matchCount++;
                if(wheelLocked[1] && wheelFrames[1] == charIndex)
                    matchCount++;
                if(wheelLocked[2] && wheelFrames[2] == charIndex)
                    matchCount++;
                // matchCount counts extra matching locked wheels, 0..2, selecting one of three
                // sound effects when the bonus is claimed.
                matchCount--;
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the same blocking conditions as advanceCharacter, plus a shown score of at least 2000
     * and a 1 in 3 roll. It starts the sprite just off the left edge on the ground line.
     */
    public final void maybeSpawnPlane()
    {
        if(catapult.messageMode)
            return;
        if(catapult.falling)
            return;
        if(catapult.held)
            return;
        if(planeActive)
            return;
        if(scoreRaw / 16 < 2000)
            return;
        int roll = random.nextInt();
        roll = Math.abs(roll);
        roll %= 3;
        if(roll != 1)
            return;
        planeActive = true;
        if(planeSprite == null)
            planeSprite = game.imageLoader.loadSpriteSheet((new StringBuffer()).append("/spritesize/").append(Main.spriteSizeDir).append("/greasedupdeafguy.png").toString(), 4, 1, SpriteSheet.MIRRORED);
        planeFrame = 1;
        planeX = -planeSprite.frameWidth;
        planeY = groundY - planeSprite.frameHeight;
        planeState = 0;
        showEffect = false;
    }

    /**
     * Moves 8 pixels per frame in screen coordinates: entering until past one sprite width, then
     * wandering, turning on a 1 in 11 roll and at screen edges. After more than 120 wandering
     * frames it leaves to the left, then deactivates and drops its sprite. planeAnim cycles 0 to
     * 3.
     */
    public final void updatePlane()
    {
        if(!planeActive)
            return;
        showEffect = false;
        switch(planeState)
        {
        case 0:
            planeFrame = 1;
            planeX += 8;
            if(planeX > planeSprite.frameWidth)
                planeState = 1;
            break;

        case 1:
            int roll = random.nextInt();
            roll = Math.abs(roll);
            roll %= 11;
            if(roll == 5)
                if(planeFrame == 1)
                    planeFrame = 0;
                else
                    planeFrame = 1;
            if(planeFrame == 1)
                planeX += 8;
            else
                planeX -= 8;
            if(planeX + planeSprite.frameWidth >= game.canvasWidth)
                planeFrame = 0;
            else
            if(planeX <= 0)
                planeFrame = 1;
            planeTimer++;
            if(planeTimer > 120)
                planeState = 2;
            break;

        case 2:
            planeFrame = 0;
            planeX -= 8;
            if(planeX < -planeSprite.frameWidth)
            {
                planeActive = false;
                planeSprite = null;
            }
            break;
        }
        planeAnim++;
        if(planeAnim >= 4)
            planeAnim = 0;
    }

    /**
     * planeX is in screen space, so no camera offset is applied.
     */
    public final void drawPlane(Graphics g)
    {
        if(!planeActive)
        {
            return;
        } else
        {
            planeSprite.paintAnchored(g, planeX, planeY, planeAnim, planeFrame, 0);
            return;
        }
    }

    public final void removeSoftkeys()
    {
        System.out.println("softkeys removed");
        game.leftBarVisible = false;
        game.rightBarVisible = false;
    }

    /**
     * State 9: the burst and text are drawn above the current character; after 8192 ms the scene
     * moves to the results with the soft keys hidden.
     */
    public final void drawStarburst()
    {
        Graphics g = game.graphics;
        if(!paused)
        {
            int msX = characters[currentChar].posX - cameraX + 4;
            int msY = characters[currentChar].posY - 12;
            starburstA.paintAnchored(g, msX, msY, 0, 0, 0);
            game.drawText(game.dataText16, (msX + starburstA.frameWidth / 2) - 24, msY - 12, Main.FONT_STARBURST, false);
            timer += frameDelta;
            if(timer > 8192)
            {
                state = 4;
                removeSoftkeys();
                timer = 0;
            }
        }
    }

    /**
     * State 5: the match text is centred, and during the blink-on half the bonus line with 5 is
     * drawn above it on a light box.
     */
    public final void drawScoreBanner()
    {
        Graphics g = game.graphics;
        if(!paused)
        {
            if(shaking)
            {
                int leftOffset = 0;
                int topOffset = 0;
                int normW = game.measureText((new StringBuffer()).append(game.dataText5).append(" ").toString(), Main.FONT_SMALL);
                int numW = game.measureText("5", Main.FONT_NUM);
                int totalW = normW + numW;
                int startX = game.canvasWidth / 2 - totalW / 2;
                g.setColor(0xf2f1fb);
                g.fillRect((startX + leftOffset) - 1, ((game.canvasHeight / 2 + topOffset) - game.fontHeight(Main.FONT_STARBURST) / 2 - game.fontHeight(Main.FONT_SMALL)) - 2 - 1, totalW + 2, game.fontHeight(Main.FONT_SMALL) + 2);
                game.drawText((new StringBuffer()).append(game.dataText5).append(" ").toString(), leftOffset + startX, (game.canvasHeight / 2 + topOffset) - game.fontHeight(Main.FONT_STARBURST) / 2 - game.fontHeight(Main.FONT_SMALL) - 2, Main.FONT_SMALL, false);
                game.drawText("5", leftOffset + startX + game.measureText((new StringBuffer()).append(game.dataText5).append(" ").toString(), Main.FONT_SMALL), (game.canvasHeight / 2 + topOffset) - game.fontHeight(Main.FONT_STARBURST) / 2 - game.fontHeight(Main.FONT_SMALL) - 2, Main.FONT_NUM, false);
            }
            game.drawText(game.matchText, 0, game.canvasHeight / 2 - game.fontHeight(Main.FONT_STARBURST) / 2, Main.FONT_STARBURST, true);
        }
    }

    /**
     * Launch banner near the world origin. messageTimer counts frames, so the banner is drawn for
     * 21 frames.
     */
    public final void drawIntroBanner()
    {
        Graphics g = game.graphics;
        if(showMessage)
        {
            messageTimer++;
            if(messageTimer > 20)
            {
                showMessage = false;
                messageTimer = 0;
            }
            int offsetX = 0;
            int offsetY = 0;
            int msgX = 20 - cameraX + offsetX;
            int msgY = 20 + offsetY;
            starburstB.paintAnchored(g, msgX, msgY, 0, 0, 0);
            game.drawText(game.launchText, (msgX + starburstB.frameWidth / 2) - game.measureText(game.launchText, Main.FONT_STARBURST) / 2, (msgY + starburstB.frameHeight / 2) - game.fontHeight(Main.FONT_STARBURST) / 2, Main.FONT_STARBURST, false);
        }
    }

    /**
     * State 4: title, subtitle and final score are centred. After 8192 ms it stores the score and
     * best height in Main and sets resultCode, so update returns Main.SCREEN_RESULTS on that frame
     * and every frame after.
     */
    public final void drawResultScreen()
    {
        Graphics g = game.graphics;
        if(!paused)
        {
            int midY = game.canvasHeight / 2;
            int blockH = game.fontHeight(Main.FONT_STARBURST) * 3 + 8;
            int topY = midY - blockH / 2;
            game.drawText(game.resultTitle, 0, topY, Main.FONT_STARBURST, true);
            game.drawText(game.resultSubtitle, 0, topY + game.fontHeight(Main.FONT_STARBURST) + 2, Main.FONT_STARBURST, true);
            int leftOffset = 0;
            int topOffset = 0;
            int normW = game.measureText((new StringBuffer()).append(game.displayScore).append(" 000000'").toString(), Main.FONT_SMALL);
            int startX = game.canvasWidth / 2 - normW / 2;
            g.setColor(0xf2f1fb);
            g.fillRect((startX + leftOffset) - 1, (topY + game.fontHeight(Main.FONT_STARBURST) * 2 + 10 + topOffset) - 1, normW + 2, game.fontHeight(Main.FONT_SMALL) + 2);
            game.drawText((new StringBuffer()).append(game.displayScore).append(" ").toString(), leftOffset + startX, topY + game.fontHeight(Main.FONT_STARBURST) * 2 + 10 + topOffset, Main.FONT_SMALL, false);
            game.drawText(scoreText, leftOffset + startX + game.measureText((new StringBuffer()).append(game.displayScore).append(" ").toString(), Main.FONT_SMALL), topY + game.fontHeight(Main.FONT_STARBURST) * 2 + 10 + topOffset, Main.FONT_NUM, false);
            timer += frameDelta;
            if(timer > 8192)
            {
                resultCode = Main.SCREEN_RESULTS;
                game.score = scoreRaw / 16;
                game.bestHeight = maxDistance;
            }
        }
    }

    /**
     * State 6 banner, drawn at the textX, textY that positionCharacter set.
     */
    public final void drawNameBanner()
    {
        Graphics g = game.graphics;
        if(!paused)
        {
            starburstB.paintAnchored(g, textX, textY, 0, 0, 0);
            game.drawText(game.hitText, (textX + starburstB.frameWidth / 2) - game.measureText(game.hitText, Main.FONT_STARBURST) / 2, (textY + starburstB.frameHeight / 2) - game.fontHeight(Main.FONT_STARBURST) / 2, Main.FONT_STARBURST, false);
        }
    }

    /**
     * State 12: after 4096 ms it moves to the results and starts the catapult swing.
     */
    public final void waitAndReset()
    {
        if(!paused)
        {
            timer += frameDelta;
            if(timer > 4096)
            {
                state = 4;
                catapult.startSwing();
                timer = 0;
            }
        }
    }

    /**
     * State 11: the ready banner is centred over character 1.
     */
    public final void drawReadyBanner()
    {
        Graphics g = game.graphics;
        if(!paused)
        {
            int msX = (characters[1].posX + characters[1].width / 2 - starburstB.frameWidth / 2) - cameraX;
            int msY = characters[1].posY;
            starburstB.paintAnchored(g, msX, msY, 0, 0, 0);
            game.drawText(game.readyText, (msX + starburstB.frameWidth / 2) - game.measureText(game.readyText, Main.FONT_STARBURST) / 2, (msY + starburstB.frameHeight / 2) - game.fontHeight(Main.FONT_STARBURST) / 2, Main.FONT_STARBURST, false);
            timer += frameDelta;
            // After 4096 ms the ready banner gives way to the hit banner with the bonus placement.
            if(timer > 4096)
            {
                state = 6;
                positionCharacter(true);
                timer = 0;
            }
        }
    }

    /**
     * Turns both meters into launch values and enters flight. realPower is (powerLevel * 10) / 15
     * * 2 in integer steps, so level 2 gives 2 and level 15 gives 20. angleIndex picks an angle
     * and height pair that trades 3 for 3, from (20, 0) to (0, 20).
     */
    public final void startAiming()
    {
        hudMode = 2;
        // active must be set before the first scrollCamera call, which otherwise does nothing.
        catapult.active = true;
        catapult.setX(100);
        catapult.setY(30);
        int angle = 0;
        int power = 0;
        int realPower = (powerLevel * 10) / 15 * 2;
        if(angleIndex == 1)
        {
            angle = 20;
            power = 0;
        }
        if(angleIndex == 2)
        {
            angle = 17;
            power = 2;
        }
        if(angleIndex == 3)
        {
            angle = 14;
            power = 5;
        }
        if(angleIndex == 4)
        {
            angle = 11;
            power = 8;
        }
        if(angleIndex == 5)
        {
            angle = 8;
            power = 11;
        }
        if(angleIndex == 6)
        {
            angle = 5;
            power = 14;
        }
        if(angleIndex == 7)
        {
            angle = 2;
            power = 17;
        }
        if(angleIndex == 8)
        {
            angle = 0;
            power = 20;
        }
        // Example: powerLevel 15 with angleIndex 4 gives interval 200 / 20 = 10, speed 110 / 10 =
        // 11 and height 80 / 10 = 8, so power is 110 and spin is 80. At powerLevel 2 the interval
        // is 100, and the same angle gives 10 and 0.
        int interval = 200 / realPower;
        int launchSpeed = (angle * 10) / interval;
        int launchHeight = (power * 10) / interval;
        catapult.power = launchSpeed * 10;
        catapult.spin = launchHeight * 10;
        catapult.syncVelocityFromPower();
        state = 3;
        game.playSoundEffect(0);
        showMessage = true;
    }
}
