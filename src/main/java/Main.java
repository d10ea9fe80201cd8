/*
 * Runs a menu-driven mobile game as a MIDlet. The canvas thread calls paint, which times each
 * frame and passes a scaled elapsed time to updateScreen. updateScreen applies any pending screen
 * switch, updates and draws the current screen, draws popups and soft-key bars, then handles one
 * input action through handleInput. Screens change only by writing nextScreen, which takes effect
 * at the start of the next update; SCREEN_LOADING and the game's own loading phase spread image
 * loads and language-text reads over many frames while drawing a progress bar. Text is drawn with
 * bitmap font sheets after wrapText has upper-cased it and inserted "/n" breaks, and settings plus
 * a five-entry high-score table persist as one byte-packed record.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Main game MIDlet class
public class Main extends MIDlet {
	// Resource folders
	public static String screenSizeDir = "128x128";
	/**
	 * These segments are spliced into resource paths: screenSizeDir picks full-screen images under
	 * /screensize/, spriteSizeDir picks sprite and font sheets under /spritesize/, and fatSizeDir
	 * picks the language text files under /text/.
	 */
	public static String spriteSizeDir = "MediumFat";
	public static String mediumSizeDir = "Medium";
	public static String fatSizeDir = "Fat";
	public int designWidth = 600;
	public int designHeight = 600;
	/**
	 * Passed with frameRate to the GameCanvas constructor in startApp.
	 */
	public static boolean doubleBuffered = true;
	/**
	 * Read only in startApp, where it decides the value of registered.
	 */
	boolean musicEnabled = false;
	/**
	 * When false, a first run with no saved record starts with sound effects, music and hints all
	 * off.
	 */
	boolean sfxEnabled = true;
	/**
	 * When false, the first paint turns sound off and sets demoMode, and the sound prompt keeps
	 * demoMode set; demo mode cuts Options down to the score reset and makes isSoundAllowed refuse
	 * every sound.
	 */
	boolean fullVersion = true;
	String supportEmail = "help@games.example";
	/**
	 * Selects which of the two splash images SCREEN_SPLASH shows: 0 for the first, 1 for the
	 * second. Nothing in this class sets it back to 0, so any later entry to SCREEN_SPLASH shows
	 * the second image.
	 */
	static int splashStep = 0;
	/**
	 * Passed to the GameCanvas constructor in startApp.
	 */
	public static int frameRate = 70;
	/**
	 * Upper bound, in milliseconds, on the frame time paint hands to updateScreen, so a long stall
	 * such as a resume after a pause advances timers by at most 150 ms in one frame.
	 */
	public static int maxFrameTime = 150;

	/**
	 * Static copies of the canvas buffer size, set once in startApp.
	 */
	public static int screenWidthCopy = 0;
	public static int screenHeightCopy = 0;

	// Game images
	private SpriteSheet menuBackground;
	private SpriteSheet splashImage;
	private SpriteSheet gameLogo;
	private SpriteSheet pointerSprite;
	public SpriteSheet popupSprite;
	private SpriteSheet operatorLogo;

	/**
	 * True while a popup question is open: drawCenterPopup draws only then, the main menu and
	 * language list skip drawMenuItems, and handleInput sends keys to the popup instead of the
	 * list.
	 */
	public boolean menuBusy;
	/**
	 * Time of the previous unpaused paint; the next paint subtracts it to get the frame time.
	 */
	private long lastTickTime;
	private long nowTime;
	/**
	 * Start of the current one-second window for the frame counter; fps keeps the count from the
	 * last full window and is drawn only when showFps is set.
	 */
	private long fpsWindowStart;
	private int framesCounted;
	private int fps;
	private boolean showFps = false;
	/**
	 * False until the first unpaused paint, which does one-time setup instead of a screen update.
	 */
	private boolean initialized;
	/**
	 * Both are reset to 0 on each screen switch; once per second paint increments secondsElapsed
	 * and adds the last window's frame count to totalSeconds.
	 */
	private int secondsElapsed;
	private int totalSeconds;
	/**
	 * Screen currently updated and drawn by updateScreen and the key handleInput switches on;
	 * change it only through nextScreen so that entry setup runs.
	 */
	public int screenId;
	/**
	 * A non-zero value requests a switch to that screen; updateScreen applies it at the start of
	 * its next call and clears it back to SCREEN_NONE.
	 */
	private int nextScreen;
	/**
	 * Screen that SCREEN_LOADING opens once its 29 steps are done.
	 */
	private int returnScreen;
	/**
	 * True while a loading bar is running, either the game's 18 asset steps or the frontend's 29
	 * loading steps; it changes what onVisibilityChanged shows and what the game's exit key does.
	 */
	private boolean loadingScreens;
	/**
	 * Copies of GameCanvas.bufferWidth and bufferHeight taken in startApp; all layout in this
	 * class is in these pixel units.
	 */
	public int canvasWidth;
	public int canvasHeight;
	/**
	 * Current game session; created on each entry to SCREEN_GAME and set to null when the game
	 * ends, is aborted, or the app is destroyed.
	 */
	public CatapultScene game;
	/**
	 * Scaled time accumulated on the splash and title screens; each moves on at 8192 units, which
	 * at 256 units per 100 ms is 3200 ms of real time.
	 */
	private long transitionTimer;
	/**
	 * While false, updateScreen's second pass skips the static screens and the overlay pass is
	 * skipped outside the game.
	 */
	public boolean needsRedraw = true;

	// Text
	String[] menuItems;
	/**
	 * Body text and title for text pages drawn by drawWrappedMenu; a non-null headerText makes
	 * drawWrappedMenu draw a title and move the text below it.
	 */
	public String subTitle;
	String headerText;
	/**
	 * Row count of menuItems on list screens; text screens overwrite it with the wrapped line
	 * count so handleInput can bound scrolling.
	 */
	private int menuCount;
	private int selectedIndex;
	/**
	 * Rows that fit in the text window, recomputed by every drawWrappedMenu call and read by
	 * handleInput when clamping scrollOffset.
	 */
	private int visibleRows;
	/**
	 * Row chosen on the characters list, 0 to 5.
	 */
	private int characterIndex;
	/**
	 * Y of the title line on the high-score page and text pages; set to 30 in startApp.
	 */
	private int baseY;
	/**
	 * MIDlet-Version property, or an empty string when absent, drawn on the title screen after a
	 * V.
	 */
	private String appVersion;

	/**
	 * portraitImage is a 9-frame sheet loaded in stage 3 of loadImages; characterImages holds one
	 * pose sheet for each row of the characters help list, in the same order.
	 */
	public SpriteSheet portraitImage;
	public SpriteSheet[] characterImages;

	// Bottom bar status info
	public boolean leftBarVisible;
	public boolean rightBarVisible;
	public String leftBarText;
	public String rightBarText;
	/**
	 * Five scores kept in descending order by insertScore and persisted with the settings by
	 * saveAllState.
	 */
	public int[] highScores;
	/**
	 * score and bestHeight are shown on SCREEN_RESULTS; rank is the table position returned by
	 * insertScore, or -1 when the score did not place.
	 */
	public int score;
	public int bestHeight;
	public int rank;
	/**
	 * Saved setting that gates every sound in isSoundAllowed and is the value the Options sound
	 * popup toggles.
	 */
	public static boolean soundEffectsOn;
	/**
	 * Saved setting; the first splash requests sound 9 only when this is on and demoMode is off.
	 */
	public boolean musicOn;
	public boolean hintsOn;
	/**
	 * Set from fullVersion; blocks all sounds and reduces Options to the single reset row.
	 */
	public static boolean demoMode;
	public boolean instructionsOn;
	/**
	 * Set in startApp from musicEnabled.
	 */
	public static boolean registered;
	private Object dialog;
	/**
	 * Language name used in resource paths; while it holds "EDFIEN", the background paths
	 * substitute "english".
	 */
	public String languageCode;
	public boolean started = false;
	public int animFrame;
	public int animFrameCount;
	public GameCanvas gameCanvas;
	/**
	 * Null until the first paint creates it, so no image or font may be loaded before then.
	 */
	public ResourceLoader imageLoader;
	/**
	 * Refreshed from gameCanvas.screenGraphics at the start of every paint; every drawing helper
	 * here draws to this object.
	 */
	public Graphics graphics;
	public static String recordName = "fg_v01"; // record store name
	/**
	 * Set by destroyApp; once set, updateScreen skips overlays and input and instead releases all
	 * images.
	 */
	public boolean destroyed = false;
	/**
	 * While true, paint returns before timing, updating or drawing anything.
	 */
	public boolean isPaused = false;
	int prevScreen = 0;
	/**
	 * Glyph sheets indexed by the FONT_ constants; a null entry makes drawText, measureText and
	 * fontHeight use FONT_SMALL instead.
	 */
	public SpriteSheet[] fontSprites;
	/**
	 * Outputs of mapCharToGlyph: frame, row and advance width of the character last looked up,
	 * read right after each call by drawText and measureText.
	 */
	public int glyphIndex = -10;
	public int glyphRow = -10;
	public int glyphWidth = -10;
	/**
	 * Page index for drawWrappedMenu: the first line drawn is (visibleRows - 1) * scrollOffset.
	 */
	public int scrollOffset;
	/**
	 * The scrollOffset at which drawWrappedMenu last drew the final line; scrolling past the end
	 * snaps back to it.
	 */
	public int lastScrollOffset;
	/**
	 * Output of drawCharCount: the characters of one line, without its "/n" break.
	 */
	public String currentLine;
	/**
	 * Holds a record's bytes between openRecord or openWriteBuffer and the matching close;
	 * bufferPos is the index of the next byte to read or write.
	 */
	private byte[] recordBuffer;
	private int bufferPos;

	/**
	 * Localized texts, each filled by loadTexts or readTextGroup after wrapText has upper-cased
	 * and expanded it and inserted "/n" breaks.
	 */
	public String hudScoreLabel;
	public String displayScore;
	public String hudHeightLabel;
	public String pauseText;
	public String pauseHint;
	public String playMenuItem;
	public String optionsMenuItem;
	public String highScoresMenuItem;
	public String helpMenuItem;
	public String aboutMenuItem;
	public String defaultLeftText;
	public String defaultRightText;
	public static String soundLabel;
	public String resetScoresItem;
	public String backText;
	public String helpItem1;
	public String helpItem2;
	public String helpItem3;
	public String helpItem4;
	public String characterName1;
	public String characterName2;
	public String characterName3;
	public String characterName4;
	public String characterName5;
	public String characterName6;
	public String aboutBody;
	public String playAgainText;
	public String mainMenuText;
	public String resultsHeading;
	public String rankTextLow;
	public String rankTextMid;
	public String rankTextHigh;
	public String rankTextTop;
	public String rankTextBest;
	public String scoreLabel;
	public String bestHeightLabel;
	public String rankLabel;
	public String gameQuitQuestion;
	public String exitText;
	public String rightHintText;
	public String leftHintText;
	public String toggleText;
	public String confirmResetText;
	public String quitQuestion;
	public static String onText;
	public static String offText;
	public String resetScoresQuestion;
	public String scoresResetText;
	public String dataText1, dataText2, dataText3, launchText, dataText5, hitText, dataText7, dataText8, dataText9, dataText10;
	public String dataText11, dataText12, dataText13, dataText14, matchText, dataText16, readyText, resultTitle, resultSubtitle, dataText20;
	public String loadingText;
	public String queueLabel;
	public String itemText2;
	public String helpBody1;
	public String helpBody2;
	public String characterBody4;
	public String characterBody5;
	public String characterBody1;
	public String characterBody6;
	public String characterBody3;
	public String characterBody2;
	public String helpBody4;
	public String instructionsText;
	public String langText1, langText2, langText3, langText4, langText5, langText6;
	public String hintText;
	public String endText1;
	public String endText2;
	public String endText3;
	public String soundQuestion;
	public String operatorText;
	public String backToOptionsText;

	/**
	 * The language file kept open from loading step 4 to step 28; dataStream wraps it and
	 * readTextGroup reads from it step by step.
	 */
	InputStream textStream;
	DataInputStream dataStream;
	/**
	 * When true, drawIntroOverlay paints the popup with loadingText on every frame that runs the
	 * overlay pass.
	 */
	public boolean introDrawn = false;

	// Sound-play flags
	public int soundCount = 19;
	/**
	 * One flag per sound id from 0 to soundCount - 1, all false after initSoundFlags; a true flag
	 * silences that id in playSoundEffect.
	 */
	public boolean[] soundMuted;

	/**
	 * Set to 1 when the Operator-Menu application property exists; the main menu then gains
	 * operatorMenuName at row 4 and About moves to row 5.
	 */
	static int operatorMenuFlag = 0;
	static String operatorMenuName;
	/**
	 * File name, under the screen-size folder, of the image shown on SCREEN_OPERATOR.
	 */
	static String operatorLogoName;

	// Screen identifiers
	public static final int SCREEN_NONE = 0;
	/**
	 * Values for screenId, nextScreen and returnScreen; SCREEN_NONE in nextScreen means no switch
	 * is pending.
	 */
	public static final int SCREEN_SPLASH = 2;
	public static final int SCREEN_TITLE = 3;
	public static final int SCREEN_MAINMENU = 4;
	public static final int SCREEN_GAME = 5;
	public static final int SCREEN_EXIT_SPLASH = 6;
	public static final int SCREEN_EXIT = 7;
	public static final int SCREEN_ABOUT = 8;
	public static final int SCREEN_OPTIONS = 9;
	public static final int SCREEN_HIGHSCORES = 10;
	public static final int SCREEN_HELP = 11;
	public static final int SCREEN_HELP_PAGE_1 = 12;
	public static final int SCREEN_HELP_PAGE_2 = 13;
	public static final int SCREEN_HELP_CHARACTERS = 14;
	public static final int SCREEN_HELP_PAGE_4 = 15;
	public static final int SCREEN_RESULTS = 16;
	public static final int SCREEN_CHARACTER_INFO = 17;
	public static final int SCREEN_SCORES_CLEARED = 18;
	public static final int SCREEN_LANGSELECT = 20;
	public static final int SCREEN_LOADING = 21;
	public static final int SCREEN_SOUND_PROMPT = 22;
	public static final int SCREEN_OPERATOR = 23;

	// Font indices
	public static final int FONT_STARBURST = 0;
	/**
	 * Indices into fontSprites, and the font argument of loadFont, mapCharToGlyph and the text
	 * helpers.
	 */
	public static final int FONT_LARGE = 1;
	public static final int FONT_POPUP = 2;
	public static final int FONT_SMALL = 3;
	public static final int FONT_NUM = 4;
	public static final int FONT_DISPLAY = 5;
	public static final int FONT_INGAME = 6;

	/**
	 * Only the font table exists after construction; the canvas, score table and settings are
	 * built in startApp, and the loader and fonts on the first paint.
	 */
	public Main() {
		fontSprites = new SpriteSheet[7];
	}

	/**
	 * Called by the platform at launch and on each resume; any exception is printed and swallowed,
	 * leaving setup wherever it stopped.
	 */
	public final void startApp() {
		try {
			// The started guard makes the set-up run only on the first call. Later calls, after a
			// pause, clear isPaused so that paint runs again, force a redraw and restart the canvas
			// thread.
			if (!started) {
				gameCanvas = new GameCanvas(this, frameRate, doubleBuffered);
				characterImages = new SpriteSheet[6];

				Display.getDisplay(this).setCurrent(gameCanvas);

				lastTickTime = System.currentTimeMillis();
				gameCanvas.startThread();

				// All layout in this class uses these copies of the canvas buffer size.
				canvasWidth = GameCanvas.bufferWidth;
				canvasHeight = GameCanvas.bufferHeight;

				screenWidthCopy = canvasWidth;
				screenHeightCopy = canvasHeight;

				menuBusy = false;
				// The score table must exist before loadScreenState fills it from the record or
				// with zeros.
				highScores = new int[5];
				loadScreenState();

				demoMode = false;
				registered = false;

				// Operator properties are read before any menu is built, because SCREEN_MAINMENU
				// reads operatorMenuFlag when it is entered.
				readOperatorProps();

				try {
					if (musicEnabled) {
						registered = true;
					} else {
						registered = false;
					}
				} catch (Exception e) {
				}

				baseY = 30;

				started = true;
				// playSoundEffect indexes this array, so no sound may be requested before this
				// point.
				initSoundFlags();
			}

			isPaused = false;
			needsRedraw = true;
			gameCanvas.startThread();
		} catch (Exception e) {
			System.out.println(" Exception in start app :" + e.toString());
		}
	}

	// Load all static counters and state from record store (or defaults if none)
	public final void loadScreenState() {
		// The read order, four booleans then five ints, must match the write order in
		// saveAllState, since the record carries no field tags or version.
		int i;

		// Attempt to load state data from a previously saved record
		if (openRecord(recordName)) {
			soundEffectsOn = readBoolean();
			musicOn = readBoolean();
			hintsOn = readBoolean();
			instructionsOn = readBoolean();

			for (i = 0; i < 5; i++) highScores[i] = readInt();

			// Releases the bytes that openRecord loaded.
			closeWriteBuffer();
		}
		// If state was not loaded, default to empty data
		else {
			// First run, or a store that could not be opened: everything on, unless sfxEnabled
			// turns sound, music and hints off.
			soundEffectsOn = true;
			musicOn = true;
			hintsOn = true;
			if (!sfxEnabled){soundEffectsOn = false; musicOn = false;hintsOn = false;}

			instructionsOn = true;

			for (i = 0; i < 5; i++) highScores[i] = 0;
			// Writing the defaults at once means the next launch finds a record and takes the
			// branch above.
			saveAllState();
		}
	}

	// Save all static counters and state to record store
	public final void saveAllState() {
		// Record layout: four one-byte booleans, then five little-endian four-byte scores, 24
		// bytes in all within the 256-byte buffer.
		int i;

		openWriteBuffer();

		writeBoolean(soundEffectsOn);
		writeBoolean(musicOn);
		writeBoolean(hintsOn);
		writeBoolean(instructionsOn);

		for (i = 0; i < 5; i++) writeInt(highScores[i]);

		// saveRecord stores only the bufferPos bytes written and then drops the buffer.
		saveRecord(recordName);
	}

	// Pause when hidden, otherwise resume
	public final void onVisibilityChanged(boolean hidden) {
		// While hidden, the canvas thread is stopped through pauseApp; on return a full redraw is
		// forced, because paint drew nothing while paused.
		if (hidden) {
			pauseApp();
			return;
		}
		needsRedraw = true;
		gameCanvas.startThread();
		isPaused = false;

		// Returning while in-game loading is still in progress shows only the right bar with the
		// back text.
		if (loadingScreens) {
			leftBarVisible = false;
			rightBarVisible = true;
			rightBarText = backText;
		}
	}

	// Called by application manager during phone events such as a call being received
	public final void pauseApp() {
		// Only a running game that is not already paused and not in state 13, the state in which
		// drawCenterPopup shows instructionsText, is paused itself with pause labels on both bars;
		// other screens simply stop.
		if ((game != null) && (screenId == SCREEN_GAME) && !game.paused && (game.state != 13)) {
			game.paused = true;
			leftBarVisible = true;
			rightBarVisible = true;
			rightBarText = pauseText;
			leftBarText = pauseHint;
		}
		// isPaused makes any later paint call return before drawing until a resume clears it.
		isPaused = true;
		gameCanvas.stopThread();
	}

	// Attempt to unload all resources before game exits
	public final void destroyApp(boolean unconditional) {
		// Unload game assets
		if (game != null) {
			game.unloadAssets();
			game = null;
		}

		// destroyed stops updateScreen from drawing overlays or reading input and makes it release
		// every image if another frame runs.
		destroyed = true;
		gameCanvas.stopThread();

		// Call garbage-collector to free up memory
		System.gc();
	}

	// Quit game entirely
	public final void exitApp() {
		// destroyApp runs first, so the game's assets are released and the thread stopped before
		// the platform is told the MIDlet is finished.
		destroyApp(false);
		notifyDestroyed();
	}

	// Toggle the loading-screen flag, loading the loading-screen images first if it was off; returns the previous flag
	public final boolean loadGameScreens() {
		// Only the off-to-on change loads images; turning the flag off loads nothing, so a caller
		// that needs the images must force the flag off first, as SCREEN_GAME does.
		if (!loadingScreens) {
			splashImage = null;
			gameLogo = null;

			// Both images are painted by drawLoadingBar behind the progress bar; they are reloaded
			// here even when already present.
			splashImage = imageLoader.loadSpriteSheet("/screensize/" + screenSizeDir + "/frontend_" + ((languageCode.equals("EDFIEN")) ? "english" : languageCode) + "_bgs.png", 1, 1, SpriteSheet.NORMAL);
			gameLogo = imageLoader.loadSpriteSheet("/screensize/" + screenSizeDir + "/frontend_gamesplashB.png", 1, 1, SpriteSheet.NORMAL);
			leftBarVisible = false;
			rightBarVisible = false;
		}

		// Returning the old value lets a caller tell whether this call switched loading on (false)
		// or off (true).
		boolean oldLoadingScreens = loadingScreens;
		loadingScreens = !loadingScreens;

		return oldLoadingScreens;
	}

	// Load menu images in stages
	public final void loadImages(int stage) {
		// SCREEN_LOADING calls this with its step counter, 0 to 28; only stages 0 to 4 load
		// anything, one group per frame, so the bar is redrawn between loads. The null checks
		// reuse sheets still held, such as popupSprite and portraitImage, which
		// releaseImages(false) keeps.
		if (stage == 0) {
			if (menuBackground == null) {
				menuBackground = imageLoader.loadSpriteSheet("/screensize/" + screenSizeDir + "/frontend_" + ((languageCode.equals("EDFIEN")) ? "english" : languageCode) + "_bgs.png", 1, 1, SpriteSheet.NORMAL);
			}
		}
		if (stage == 1) {
			if (pointerSprite == null) {
				pointerSprite = imageLoader.loadSpriteSheet("/spritesize/" + spriteSizeDir + "/frontend_pointers.png", 3, 1, SpriteSheet.NORMAL);
			}
		}

		// Load pop-up window
		if (stage == 2) {
			// popupSprite is loaded at stage 2, before text reading starts at step 4, because
			// wrapText measures popup texts against its frame width.
			if (popupSprite == null) {
				popupSprite = imageLoader.loadSpriteSheet("/spritesize/" + spriteSizeDir + "/frontend_popup.png", 1, 1, SpriteSheet.NORMAL);
			}
		}

		// Stage 3 loads the portrait sheet and the six character pose sheets drawn on the
		// character info page; the pose sheets are reloaded every time since releaseImages clears
		// all six.
		if (stage == 3) {
			if (portraitImage == null) {
				portraitImage = imageLoader.loadClippedSheet("/spritesize/" + spriteSizeDir + "/portrait.png", 9, 1, SpriteSheet.NORMAL, true);
			}

			// Each frame count must match the number of poses in that character's sheet. Index
			// order matches characterIndex on the characters help screen.
			characterImages[0] = imageLoader.loadSpriteSheet("/spritesize/" + spriteSizeDir + "/brian_set.png", 4, 1, SpriteSheet.NORMAL);
			characterImages[1] = imageLoader.loadSpriteSheet("/spritesize/" + spriteSizeDir + "/stewie_set.png", 4, 1, SpriteSheet.NORMAL);
			characterImages[2] = imageLoader.loadSpriteSheet("/spritesize/" + spriteSizeDir + "/quagmire_set.png", 5, 1, SpriteSheet.NORMAL);
			characterImages[3] = imageLoader.loadSpriteSheet("/spritesize/" + spriteSizeDir + "/lois_set.png", 4, 1, SpriteSheet.NORMAL);
			characterImages[4] = imageLoader.loadSpriteSheet("/spritesize/" + spriteSizeDir + "/chris_set.png", 6, 1, SpriteSheet.NORMAL);
			characterImages[5] = imageLoader.loadSpriteSheet("/spritesize/" + spriteSizeDir + "/meg_set.png", 4, 1, SpriteSheet.NORMAL);
		}

		if (stage == 4) {
			// Only the number font is loaded in a stage; FONT_LARGE, FONT_SMALL and FONT_POPUP are
			// loaded on the first paint and stay until releaseImages(true) frees them.
			loadFont(FONT_NUM);
		}
	}

	// Unload menu images
	public final void releaseImages(boolean releaseAll) {
		// With releaseAll false, popupSprite, portraitImage and the fonts survive, so popups and
		// text still draw; SCREEN_GAME and leaving the language list use this form, while the
		// destroyed path frees everything.
		menuBackground = null;
		pointerSprite = null;
		splashImage = null;
		for (int i = 0; i < 6; i++) characterImages[i] = null;
		// Release persistent images too...
		if (releaseAll) {
			popupSprite = null;
			portraitImage = null;

			freeFont(FONT_POPUP);
			freeFont(FONT_SMALL);
			freeFont(FONT_NUM);
			freeFont(FONT_LARGE);
		}
	}

	// Do a frame-based update and then render a frame to the display
	public final void paint() {
		// Runs once per canvas frame; an exception anywhere below is caught and printed here and
		// the rest of that frame is skipped.
		try {
			graphics = gameCanvas.screenGraphics;

			if (isPaused) return;

			// Get current time and calculate number of milliseconds that have elapsed since last update
			nowTime = System.currentTimeMillis();
			// Time since the previous paint; after a pause this includes the whole paused span,
			// which the clamp further down limits.
			long elapsedTime = System.currentTimeMillis() - lastTickTime;
			lastTickTime = nowTime;

			// Once a second, store the number of frames counted and restart the counter
			if ((nowTime - fpsWindowStart) >= 1000L) {
				fpsWindowStart = nowTime;
				fps = framesCounted;
				// The counter restarts at 1 because the current frame belongs to the new window.
				framesCounted = 1;
				secondsElapsed++;
				totalSeconds += fps;
			} else {
				framesCounted++;
			}

			// If game not yet initialized...
			if (!initialized) {
				// First frame only: the loader needs the canvas, and the three fonts loaded below
				// are the ones the frontend screens draw with from the start.
				imageLoader = new ResourceLoader(gameCanvas);

				new Random();

				initialized = true;

				// Load permanent fonts
				loadFont(FONT_LARGE);
				loadFont(FONT_SMALL);
				loadFont(FONT_POPUP);

				// Determine current language
				languageCode = "EDFIEN";
				if ((languageCode == null) || (languageCode.equals("ENG"))) languageCode = "english";

				// initStartScreen picks the first screen and reads the first texts; if it throws,
				// the English sound prompt becomes the first screen.
				try {
					if (!fullVersion) {
						soundEffectsOn = false;
						musicOn = false;
						hintsOn = false;
						demoMode = true;
						initStartScreen();
					} else {
						initStartScreen();
					}
				} catch (Exception exception) {
					languageCode = "english";
					nextScreen = SCREEN_SOUND_PROMPT;
				}
			} else {
				// Worked example: a 40 ms frame gives 40 * 256 / 100 = 102 units; a 400 ms stall
				// is clamped to 150 ms and gives 384. Screens compare these units against
				// thresholds such as 8192.
				int frameTime = (int) elapsedTime;
				if (frameTime > maxFrameTime) frameTime = maxFrameTime;
				updateScreen(frameTime * 256 / 100);
			}

			// If option to display frame rate is set, draw frame rate
			if (showFps) {
				graphics.setColor(0xffffff);
				String fpsStr = "" + fps;
				// Pads a one-digit rate with a space so the right-anchored label keeps a steady
				// width.
				if (fpsStr.length() < 2) fpsStr = " " + fpsStr;
				graphics.drawString("FPS: " + fpsStr, GameCanvas.bufferWidth, 0, Graphics.TOP | Graphics.RIGHT);
			}
		} catch (Exception e) {
			System.out.println(e.toString() + " qewqwe" + e.toString());
		}
	}

	// Initialise start sequence
	public final void initStartScreen() {
		// With languageCode holding this literal, the test below takes the language-select branch,
		// which loads the background, pointer and popup that the language list and its popup need.
		languageCode = "EDFIEN";

		// Kept for the title screen, which draws it after a V; null becomes an empty string so the
		// concatenation never shows "null".
		appVersion = getAppProperty("MIDlet-Version");
		if (appVersion == null) appVersion = "";

		if ((languageCode == null) || (languageCode.equals("ENG"))) languageCode = "english";

		if (languageCode.equals("EDFIEN")) {
			if (menuBackground == null) menuBackground = imageLoader.loadSpriteSheet("/screensize/" + screenSizeDir + "/frontend_" + ((languageCode.equals("EDFIEN")) ? "english" : languageCode) + "_bgs.png", 1, 1, SpriteSheet.NORMAL);
			if (pointerSprite == null) pointerSprite = imageLoader.loadSpriteSheet("/spritesize/" + spriteSizeDir + "/frontend_pointers.png", 3, 1, SpriteSheet.NORMAL);
			if (popupSprite == null) popupSprite = imageLoader.loadSpriteSheet("/spritesize/" + spriteSizeDir + "/frontend_popup.png", 1, 1, SpriteSheet.NORMAL);

			// Texts are first read in English so the language list and its bar labels have strings
			// before a language is chosen.
			languageCode = "english";
			// nextScreen takes effect on the next updateScreen call, so the list appears on the
			// following frame.
			nextScreen = SCREEN_LANGSELECT;

			loadTexts();
			return;
		}

		// Any other language goes straight to the sound prompt; popupSprite is loaded first
		// because loadTexts wraps soundQuestion to its width.
		if (popupSprite == null) popupSprite = imageLoader.loadSpriteSheet("/spritesize/" + spriteSizeDir + "/frontend_popup.png", 1, 1, SpriteSheet.NORMAL);
		nextScreen = SCREEN_SOUND_PROMPT;

		loadTexts();
	}

	// Update screen and handle user input
	public final void updateScreen(int elapsedTime) {
		// newScreen is true only on the first update after a switch; each case uses it for one-off
		// setup such as loading images and setting bar labels.
		boolean newScreen = false;
		if (nextScreen != SCREEN_NONE) {
			// Switch to the next screen
			newScreen = true;
			screenId = nextScreen;
			nextScreen = SCREEN_NONE;
			// Clearing the counters gives each screen its own time base.
			totalSeconds = 0;
			secondsElapsed = 0;

			// Force screen redraw since we've now switched to a new screen
			needsRedraw = true;
		}

		if (prevScreen != screenId) {
			prevScreen = screenId;
		}

		// This first pass covers screens that animate or load: they update and draw on every frame
		// and set needsRedraw so the overlay pass also runs.
		switch (screenId) {
			case SCREEN_SPLASH:
				if (newScreen) {
					// Two splash images are shown in turn: step 0 ends by re-entering
					// SCREEN_SPLASH with step 1, and step 1 ends on the title screen.
					if (splashStep == 0) {
						splashImage = imageLoader.loadSpriteSheet("/screensize/" + screenSizeDir + "/frontend_ab_isplash.png", 1, 1, SpriteSheet.NORMAL);
						transitionTimer = 0;

						if ((!demoMode) && (musicOn)) {
							playSoundEffect(9);
							if (dialog != null) {}
						}
					} else if (splashStep == 1) {
						splashImage = imageLoader.loadSpriteSheet("/screensize/" + screenSizeDir + "/PX.png", 1, 1, SpriteSheet.NORMAL);
						transitionTimer = 0;
					}
				}

				// White fill behind the centered image, in case the image is smaller than the
				// buffer.
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, GameCanvas.bufferWidth, GameCanvas.bufferHeight);

				// The >> operator binds more loosely than -, so x is (bufferWidth - imageWidth) /
				// 2; a 100-pixel image on a 128-pixel buffer lands at x = 14.
				splashImage.paintAnchored(graphics, GameCanvas.bufferWidth - splashImage.image.getWidth() >> 1, GameCanvas.bufferHeight - splashImage.image.getHeight() >> 1, 0, 0, 0);

				transitionTimer += elapsedTime;

				// 8192 scaled units is 3200 ms; handleInput can add 8192 to end the splash at
				// once.
				if (transitionTimer >= 8192L) {
					if (splashStep == 1) {
						splashImage = null;
						nextScreen = SCREEN_TITLE;
					} else if (splashStep == 0) {
						splashImage = null;
						nextScreen = SCREEN_SPLASH;
						splashStep = 1;
					}
				}

				// Set every frame so the overlay pass runs on each splash frame.
				needsRedraw = true;
				break;

			// Shows the language background, the centered logo, the version and the hint, then
			// moves to SCREEN_LOADING once the timer runs out or the player skips.
			case SCREEN_TITLE:
				if (newScreen) {
					rightBarVisible = true;
					rightBarText = defaultRightText;

					splashImage = imageLoader.loadSpriteSheet("/screensize/" + screenSizeDir + "/frontend_" + ((languageCode.equals("EDFIEN")) ? "english" : languageCode) + "_bgs.png", 1, 1, SpriteSheet.NORMAL);
					gameLogo = imageLoader.loadSpriteSheet("/screensize/" + screenSizeDir + "/frontend_gamesplashB.png", 1, 1, SpriteSheet.NORMAL);
					transitionTimer = 0;
				}

				splashImage.paintAnchored(graphics, 0, 0, 0, 0, 0);
				// Logo y: centered vertically, then moved 13 pixels down by the - 2 + 15.
				gameLogo.paintAnchored(graphics, this.canvasWidth / 2 - gameLogo.frameWidth / 2, (canvasHeight - gameLogo.frameHeight) / 2 - 2 + 15, 0, 0, 0);
				// Version at the bottom-left, 1 pixel from the edges; the hint is right-aligned 1
				// pixel from the right edge and 12 pixels higher.
				drawText("V" + appVersion, 1, canvasHeight - fontHeight(FONT_SMALL) - 1, FONT_SMALL, false);
				drawText(hintText, this.canvasWidth - 1 - measureText(hintText, FONT_SMALL), canvasHeight - fontHeight(FONT_SMALL) - 1 - 12, FONT_SMALL, true);
				transitionTimer += elapsedTime;
				if (transitionTimer >= 8192L) {
					nextScreen = SCREEN_LOADING;
				}

				// Set every frame so SCREEN_LOADING, entered from here, ends on the main menu.
				returnScreen = SCREEN_MAINMENU;
				needsRedraw = true;
				break;

			// Three phases: setup on entry, 18 loading frames that call game.loadAssets with steps
			// 0 to 17, then a call to game.update each frame until it returns a non-zero screen
			// id.
			case SCREEN_GAME:
				if (newScreen) {
					if ((!demoMode) && (musicOn) && (dialog != null)) {dialog = null;}

					leftBarVisible = false;
					rightBarVisible = true;
					rightBarText = exitText;
					// Menu images are freed before the game is created, keeping popupSprite,
					// portraitImage and the fonts for popups and text.
					releaseImages(false);
					System.gc();
					// Forcing the flag off makes loadGameScreens load the loading background and
					// logo and turn the flag on; the next line sets it on again explicitly.
					loadingScreens = false;
					loadGameScreens();
					loadingScreens = true;
					game = new CatapultScene(this);
					animFrame = 0;
					// The denominator drawLoadingBar uses for this 18-step load.
					animFrameCount = 18;
					nextScreen = SCREEN_NONE;
					rightBarVisible = true;
					rightBarText = backText;
					// The menu background is dropped here; the game's exit path runs through
					// SCREEN_LOADING, whose stage 0 loads it again.
					menuBackground = null;
				}

				if (loadingScreens) {
					// One asset step per frame, with the bar drawn after the increment: after step
					// 8 animFrame is 9 and the bar is half full.
					game.loadAssets(animFrame);
					animFrame++;
					drawLoadingBar(graphics, true);

					// Switch to running screen once loading is complete
					if (animFrame == 18) {
						gameLogo = null;
						System.gc();

						loadingScreens = false;

						// If the game was paused while loading, the right bar keeps showing the
						// pause label.
						if (game.paused) rightBarText = pauseText;
						else rightBarText = exitText;
						game.needRedraw = true;
					}
					break;
				}

				// Do in-game screen update
				if ((nextScreen = game.update(elapsedTime)) != SCREEN_NONE) {
					// The game returned the screen to open next; it is freed, and the request is
					// routed through SCREEN_LOADING, which reloads menu images and texts and then
					// opens that screen through returnScreen.
					game.unloadAssets();
					game = null;

					// Call garbage-collector to free up memory
					System.gc();

					// Return to correct menu after reloading
					returnScreen = nextScreen;
					nextScreen = SCREEN_LOADING;
				}
				break;

			// Shown before quitting; when its timer runs out, SCREEN_EXIT calls exitApp on its
			// first update.
			case SCREEN_EXIT_SPLASH:
				if (newScreen) {
					leftBarVisible = false;
					rightBarVisible = false;

					// Here the language name comes first in the file name, unlike the background
					// path, which puts it after frontend_.
					splashImage = imageLoader.loadSpriteSheet("/screensize/" + screenSizeDir + "/" + ((languageCode.equals("EDFIEN")) ? "english" : languageCode) + "_" + "frontend_ab_osplash.png", 1, 1, SpriteSheet.NORMAL);
					transitionTimer = 0;
				}

				splashImage.paintAnchored(graphics, 0, 0, 0, 0, 0);

				transitionTimer += elapsedTime;

				if (transitionTimer >= 8192L) {
					splashImage = null;
					nextScreen = SCREEN_EXIT;
				}

				needsRedraw = true;
				break;

			// 29 steps, one per frame: steps 0 to 4 run loadImages stages, and steps 4 to 28 also
			// read text groups 0 to 24, so group i is read on step i + 4.
			case SCREEN_LOADING:
				if (newScreen) {
					animFrame = 0;
					animFrameCount = 29;

					// Loads the loading background and logo if loading was off; the flag is set
					// back off when the last step finishes.
					loadGameScreens();
				}

				// The bar is drawn before the increment, so the first frame draws an empty bar and
				// the last loading frame draws 28 of 29 parts.
				loadImages(animFrame);
				drawLoadingBar(graphics, false);
				animFrame++;

				// Read the localized text in groups while loading
				if ((animFrame >= 4) && (animFrame <= 28)) {
					// The stream is opened on the first text step and closed on the last; the
					// groups must be read in order because readTextGroup reads the shared stream
					// sequentially.
					if (animFrame == 4) {openTextStream();}
					readTextGroup(animFrame - 4, dataStream);
					if (animFrame == 28) {closeTextStream();}
				}

				// Once loading is complete, go to the requested screen
				if (animFrame == 29) {
					// The loading background is freed and the requested screen opens on the next
					// update.
					splashImage = null;
					nextScreen = returnScreen;
					loadingScreens = false;
				}
				break;

			default:
				break;
		}

		// Update screen selectively
		if (needsRedraw) {
			// This second pass covers the static screens: they draw only while needsRedraw is set,
			// which a switch or a handled key sets, and their entry setup runs here because a
			// switch always sets needsRedraw.
			switch (screenId) {
				case SCREEN_MAINMENU:
					// Main-menu rows are Play, Options, High scores, Help, the optional operator
					// item, then About; extra moves About down one row when the operator item is
					// present.
					if (newScreen) {
						int extra;
						if (operatorMenuFlag == 1) {
							menuCount = 6;
							extra = 1;
						} else {
							menuCount = 5;
							extra = 0;
						}

						menuItems = null;
						menuItems = new String[menuCount];
						menuItems[0] = playMenuItem;
						menuItems[1] = optionsMenuItem;
						menuItems[2] = highScoresMenuItem;
						menuItems[3] = helpMenuItem;
						if (operatorMenuFlag == 1) { menuItems[4] = operatorMenuName; }
						menuItems[4 + extra] = aboutMenuItem;

						selectedIndex = 0;
						scrollOffset = 0;

						leftBarVisible = true;
						rightBarVisible = true;
						leftBarText = defaultLeftText;
						rightBarText = defaultRightText;
					}

					menuBackground.paintAnchored(graphics, 0, 0, 0, 0, 0);
					// While the quit popup is open, only the background is drawn beneath it;
					// drawCenterPopup draws the question.
					if (!menuBusy) drawMenuItems();
					break;

				case SCREEN_EXIT:
					if (newScreen) {
						// exitApp runs once, on the first update of this screen.
						exitApp();
					}
					break;

				case SCREEN_ABOUT:
					if (newScreen) {
						leftBarVisible = false;
						rightBarVisible = true;
						rightBarText = backText;
						selectedIndex = 0;
						scrollOffset = 0;
					}
					menuBackground.paintAnchored(graphics, 0, 0, 0, 0, 0);
					// clearMenuBackground paints the fixed panels the text is drawn on.
					clearMenuBackground();
					// The about text goes through drawWrappedMenu, which scrolls it by
					// scrollOffset and, for this screen, indents it 4 pixels and centers each
					// line.
					drawWrappedMenu(aboutBody, 0, 0, FONT_SMALL, false, true, true);
					break;

				case SCREEN_OPTIONS:
					if (newScreen) {
						if (demoMode) {
							menuCount = 1;
							menuItems = null;
							menuItems = new String[menuCount];
							menuItems[0] = resetScoresItem;
						} else {
							menuCount = 3;
							menuCount = 2;
							menuItems = null;
							menuItems = new String[menuCount];
							// Options rows are the sound toggle at 0 and the score reset at 1, as
							// handleInput and drawCenterPopup expect; demo mode has only the
							// reset, at row 0.
							menuItems[0] = soundLabel;
							menuItems[1] = resetScoresItem;
						}

						selectedIndex = 0;
						scrollOffset = 0;

						leftBarVisible = true;
						rightBarVisible = true;
						leftBarText = defaultLeftText;
						rightBarText = backText;
					}

					menuBackground.paintAnchored(graphics, 0, 0, 0, 0, 0);
					drawMenuItems();
					break;

				case SCREEN_HIGHSCORES: {
					if (newScreen) {
						leftBarVisible = false;
						rightBarVisible = true;
						rightBarText = backText;
					}
					menuBackground.paintAnchored(graphics, 0, 0, 0, 0, 0);
					clearMenuBackground();
					// High-score page: the title in FONT_LARGE at baseY, then five rows, each with
					// its position centered on canvasWidth / 4 + 5 and its score centered on
					// canvasWidth / 2 + 10.
					int offsetY = baseY;

					drawText(highScoresMenuItem, 0, offsetY, FONT_LARGE, true);
					// The first row starts one small-font line plus 1 pixel below the bottom of
					// the title.
					int currentY = offsetY + (fontHeight(FONT_LARGE) + 1 + fontHeight(FONT_SMALL));

					for (int i = 0; i < 5; i++) {
						// Row pitch is font height plus 5; the position number is drawn in
						// FONT_DISPLAY when that sheet is loaded and in FONT_SMALL otherwise, but
						// is always measured in FONT_SMALL.
						drawText("" + (i + 1) + ".", this.canvasWidth / 4 + 5 - measureText("" + (i + 1) + ".", FONT_SMALL) / 2, currentY + i * (fontHeight(FONT_SMALL) + 5), FONT_DISPLAY, false);
						// formatScore pads each score to seven digits plus a trailing apostrophe
						// glyph.
						drawText(formatScore(highScores[i]), this.canvasWidth / 2 + 10 - measureText(formatScore(highScores[i]), FONT_NUM) / 2, currentY + i * (fontHeight(FONT_NUM) + 5), FONT_NUM, false);
					}
					break;
				}

				case SCREEN_HELP:
					if (newScreen) {
						menuCount = 4;
						menuItems = null;
						menuItems = new String[menuCount];
						menuItems[0] = helpItem1;
						menuItems[1] = helpItem2;
						menuItems[2] = helpItem3;
						menuItems[3] = helpItem4;

						selectedIndex = 0;
						scrollOffset = 0;

						leftBarVisible = true;
						rightBarVisible = true;
						leftBarText = defaultLeftText;
						rightBarText = backText;
					}
					menuBackground.paintAnchored(graphics, 0, 0, 0, 0, 0);
					drawMenuItems();
					break;

				case SCREEN_HELP_PAGE_1:
				case SCREEN_HELP_PAGE_2:
				case SCREEN_HELP_PAGE_4:
				case SCREEN_CHARACTER_INFO:
					if (newScreen) {
						leftBarVisible = false;
						rightBarVisible = true;
						rightBarText = backText;
						selectedIndex = 0;
						scrollOffset = 0;
						headerText = null;
						subTitle = null;

						// The header and body are chosen once on entry and kept in headerText and
						// subTitle, which drawWrappedMenu reads on every redraw; leaving with the
						// back key clears both.
						if (screenId == SCREEN_HELP_PAGE_1) {
							headerText = helpItem1;
							subTitle = helpBody1;
						} else if (screenId == SCREEN_HELP_PAGE_2) {
							headerText = helpMenuItem;
							subTitle = helpBody2;
						} else if (screenId == SCREEN_HELP_PAGE_4) {
							headerText = helpItem4;
							subTitle = helpBody4;
						}

						// characterIndex is the character row chosen on the characters help screen, 0
						// to 5. It picks both the description here and the portrait in
						// drawWrappedMenu.
						if (screenId == SCREEN_CHARACTER_INFO) {
							headerText = helpItem3;
							if (characterIndex == 0) {subTitle = characterBody1;}
							if (characterIndex == 1) {subTitle = characterBody2;}
							if (characterIndex == 2) {subTitle = characterBody3;}
							if (characterIndex == 3) {subTitle = characterBody4;}
							if (characterIndex == 4) {subTitle = characterBody5;}
							if (characterIndex == 5) {subTitle = characterBody6;}
						}
					}
					menuBackground.paintAnchored(graphics, 0, 0, 0, 0, 0);
					clearMenuBackground();
					drawWrappedMenu(subTitle, 0, 0, FONT_SMALL, false, true, true);
					break;

				case SCREEN_HELP_CHARACTERS:
					if (newScreen) {
						// Selecting row i of this list stores i in characterIndex and opens
						// SCREEN_CHARACTER_INFO.
						menuCount = 6;
						menuItems = null;
						menuItems = new String[menuCount];
						menuItems[0] = characterName1;
						menuItems[1] = characterName2;
						menuItems[2] = characterName3;
						menuItems[3] = characterName4;
						menuItems[4] = characterName5;
						menuItems[5] = characterName6;

						selectedIndex = 0;
						scrollOffset = 0;

						leftBarVisible = true;
						rightBarVisible = true;
						leftBarText = defaultLeftText;
						rightBarText = backText;
					}
					menuBackground.paintAnchored(graphics, 0, 0, 0, 0, 0);
					drawMenuItems();
					break;

				case SCREEN_RESULTS: {
					if (newScreen) {
						leftBarVisible = true;
						rightBarVisible = true;
						leftBarText = playAgainText;
						rightBarText = mainMenuText;

						// insertScore runs once, on entry, so redraws and scrolling do not insert
						// the score again; it also saves the table when the score places.
						rank = insertScore();
						scrollOffset = 0;
						headerText = resultsHeading;
					}
					menuBackground.paintAnchored(graphics, 0, 0, 0, 0, 0);
					clearMenuBackground();
					String temp;
					// Rating text by score band: up to 500, up to 2000, up to 5000, up to 80000,
					// and above. A score of 2000 gets rankTextMid, while 2001 gets rankTextHigh.
					if (score <= 500) {
						temp = rankTextLow;
					} else if (score <= 2000) {
						temp = rankTextMid;
					} else if (score <= 5000) {
						temp = rankTextHigh;
					} else if (score <= 80000) {
						temp = rankTextTop;
					} else {
						temp = rankTextBest;
					}
					// "/n" marks line breaks for drawWrappedMenu; the rank line appears only when
					// the score placed, showing rank + 1, so a return of 0 reads as position 1.
					String outputString = temp + "/n/n" + scoreLabel + score;
					outputString = outputString + "/n" + bestHeightLabel + bestHeight;
					if (rank != -1) {outputString = outputString + "/n/n" + rankLabel + (rank + 1);}
					drawWrappedMenu(outputString, 0, 0, FONT_SMALL, true, true, true);
					break;
				}

				case SCREEN_SCORES_CLEARED:
					if (newScreen) {
						leftBarVisible = true;
						rightBarVisible = false;
						leftBarText = backToOptionsText;
						// The right bar is hidden; the popup message comes from drawCenterPopup
						// while menuBusy is set.
						rightBarText = null;
						menuBusy = true;
					}
					menuBackground.paintAnchored(graphics, 0, 0, 0, 0, 0);
					break;

				case SCREEN_LANGSELECT:
					if (newScreen) {
						// Six language rows, in the order handleInput maps to language names.
						menuCount = 6;
						menuItems = null;
						menuItems = new String[menuCount];
						menuItems[0] = langText1;
						menuItems[1] = langText2;
						menuItems[2] = langText3;
						menuItems[3] = langText4;
						menuItems[4] = langText5;
						menuItems[5] = langText6;

						selectedIndex = 0;
						scrollOffset = 0;

						leftBarVisible = true;
						rightBarVisible = true;
						leftBarText = defaultLeftText;
						rightBarText = defaultRightText;
					}
					menuBackground.paintAnchored(graphics, 0, 0, 0, 0, 0);
					if (!menuBusy) drawMenuItems();
					break;

				case SCREEN_SOUND_PROMPT:
					if (newScreen) {
						// The background may have just been reloaded for the chosen language; the
						// popup is loaded if missing because loadTexts wraps soundQuestion to its
						// width, and the texts are then read again in the chosen language.
						if (menuBackground == null) menuBackground = imageLoader.loadSpriteSheet("/screensize/" + screenSizeDir + "/frontend_" + ((languageCode.equals("EDFIEN")) ? "english" : languageCode) + "_bgs.png", 1, 1, SpriteSheet.NORMAL);
						if (popupSprite == null) popupSprite = imageLoader.loadSpriteSheet("/spritesize/" + spriteSizeDir + "/frontend_popup.png", 1, 1, SpriteSheet.NORMAL);
						loadTexts();
						menuBusy = true;
						leftBarVisible = true;
						rightBarVisible = true;
						leftBarText = leftHintText;
						rightBarText = rightHintText;
					}
					menuBackground.paintAnchored(graphics, 0, 0, 0, 0, 0);
					break;

				case SCREEN_OPERATOR:
					if (newScreen) {
						// The logo is loaded on the first entry and kept afterwards; it is painted
						// from the top-left corner on each redraw.
						if (operatorLogo == null) operatorLogo = imageLoader.loadSpriteSheet("/screensize/" + screenSizeDir + "/" + operatorLogoName, 1, 1, SpriteSheet.NORMAL);

						loadTexts();
						menuBusy = true;
						leftBarVisible = false;
						rightBarVisible = false;
						leftBarText = leftHintText;
						rightBarText = rightHintText;
					}
					operatorLogo.paintAnchored(graphics, 0, 0, 0, 0, 0);
					break;

				default:
					break;
			}
		}

		// After destroyApp, no overlays are drawn and no input is read; the method ends by
		// releasing all images.
		if (!destroyed) {
			// Draw persistent popup windows if required
			if (needsRedraw || (screenId == SCREEN_GAME)) {
				drawCenterPopup();
				drawBottomBars();
				drawIntroOverlay(graphics);
			}

			// needsRedraw is cleared after drawing but set again on a screen's first frame, so a
			// new screen is drawn on two frames in a row.
			needsRedraw = false;

			if (newScreen) needsRedraw = true;

			// Input is handled after drawing, so a key's effect shows on the next frame.
			handleInput();
			return;
		}

		// Unload images
		releaseImages(true);
	}

	// Insert current score into the high score table; returns its position or -1
	public final int insertScore() {
		// Finds the first entry lower than score, moves it and the entries below down one place,
		// dropping the last, and stores score there. Example: 900, 500, 300, 0, 0 with score 400
		// becomes 900, 500, 400, 300, 0 and returns 2. A score equal to an entry is placed below
		// it.
		int i, k;

		for (i = 0; i < 5; i++) {
			if (highScores[i] < score) {
				for (k = 4; k > i; k--) {
					highScores[k] = highScores[k - 1];
				}

				highScores[i] = score;
				// The table is persisted as soon as it changes.
				saveAllState();

				return i;
			}
		}
		return -1;
	}

	// Load the glyph sheet of a font if not yet loaded
	public final void loadFont(int id) {
		// Every sheet path uses the english folder, whatever languageCode holds.
		switch (id) {
			case FONT_STARBURST:
				// Each font sheet loads once and stays until freeFont or releaseImages(true).
				// Frame and row counts must match the layout that mapCharToGlyph indexes into.
				if (fontSprites[id] == null) {
					fontSprites[id] = imageLoader.loadClippedSheet("/spritesize/" + spriteSizeDir + "/english/font_starburst.png", 34, 1, SpriteSheet.NORMAL, true);
					return;
				}
				break;
			case FONT_LARGE:
				if (fontSprites[id] == null) {
					fontSprites[id] = imageLoader.loadClippedSheet("/spritesize/" + spriteSizeDir + "/english/frontend_font_large.png", 36, 1, SpriteSheet.NORMAL, true);
					return;
				}
				break;
			case FONT_POPUP:
				if ((fontSprites[id] == null) && (fontSprites[id] == null)) {
					fontSprites[id] = imageLoader.loadClippedSheet("/spritesize/" + spriteSizeDir + "/english/frontend_font_popup.png", 33, 1, SpriteSheet.NORMAL, true);
					return;
				}
				break;
			case FONT_SMALL:
				if (fontSprites[id] == null) {
					// This sheet has 26 frames in each of 4 rows, matching the glyphRow values 0
					// to 3 that mapCharToGlyph uses for FONT_SMALL.
					fontSprites[id] = imageLoader.loadClippedSheet("/spritesize/" + spriteSizeDir + "/english/frontend_font_small.png", 26, 4, SpriteSheet.NORMAL, true);
					return;
				}
				break;
			case FONT_NUM:
				if (fontSprites[id] == null) {
					fontSprites[id] = imageLoader.loadClippedSheet("/spritesize/" + spriteSizeDir + "/english/frontend_font_num.png", 13, 1, SpriteSheet.NORMAL, true);
					return;
				}
				break;
			case FONT_DISPLAY:
				if (fontSprites[id] == null) {
					fontSprites[id] = imageLoader.loadClippedSheet("/spritesize/" + spriteSizeDir + "/english/font_display.png", 12, 2, SpriteSheet.NORMAL, true);
					return;
				}
				break;
			case FONT_INGAME:
				if (fontSprites[id] == null) {
					fontSprites[id] = imageLoader.loadClippedSheet("/spritesize/" + spriteSizeDir + "/english/font_ingamenum.png", 13, 1, SpriteSheet.NORMAL, true);
				}
				break;
			default:
				break;
		}
	}

	// Release resources for a font
	public final void freeFont(int id) {
		// Later text calls with this id use FONT_SMALL until loadFont runs again; freeing
		// FONT_SMALL itself leaves no fallback, and fontHeight would then fail.
		fontSprites[id] = null;
	}

	// Look up the glyph frame, row and width of a character in the given font
	public final void mapCharToGlyph(int key, int type) {
		// Results go to glyphIndex, glyphRow and glyphWidth instead of a return value, so each
		// caller must read them before the next lookup. Letters match both cases, and numeric
		// codes above the ASCII range select extra glyphs, mostly in pairs sharing one glyph. Any
		// unlisted character gets frame 0, row 0 and width 0, so it only advances by the gap.
		switch (type) {
			case FONT_STARBURST:
				// Starburst widths vary from 4 to 13 pixels, for example 13 for O and 5 for I;
				// drawText and measureText drop the 1-pixel gap for this font, so its glyphs
				// touch.
				if ((key == 'a') || (key == 'A')) {glyphIndex = 0;glyphRow = 0;glyphWidth = 9;} else
				if ((key == 'b') || (key == 'B')) {glyphIndex = 1;glyphRow = 0;glyphWidth = 9;} else
				if ((key == 'c') || (key == 'C')) {glyphIndex = 2;glyphRow = 0;glyphWidth = 10;} else
				if ((key == 'd') || (key == 'D')) {glyphIndex = 3;glyphRow = 0;glyphWidth = 10;} else
				if ((key == 'e') || (key == 'E')) {glyphIndex = 4;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 'f') || (key == 'F')) {glyphIndex = 5;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 'g') || (key == 'G')) {glyphIndex = 6;glyphRow = 0;glyphWidth = 10;} else
				if ((key == 'h') || (key == 'H')) {glyphIndex = 7;glyphRow = 0;glyphWidth = 11;} else
				if ((key == 'i') || (key == 'I')) {glyphIndex = 8;glyphRow = 0;glyphWidth = 5;} else
				if ((key == 'j') || (key == 'J')) {glyphIndex = 9;glyphRow = 0;glyphWidth = 10;} else
				if ((key == 'k') || (key == 'K')) {glyphIndex = 10;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 'l') || (key == 'L')) {glyphIndex = 11;glyphRow = 0;glyphWidth = 7;} else
				if ((key == 'm') || (key == 'M')) {glyphIndex = 12;glyphRow = 0;glyphWidth = 10;} else
				if ((key == 'n') || (key == 'N')) {glyphIndex = 13;glyphRow = 0;glyphWidth = 11;} else
				if ((key == 'o') || (key == 'O')) {glyphIndex = 14;glyphRow = 0;glyphWidth = 13;} else
				if ((key == 'p') || (key == 'P')) {glyphIndex = 15;glyphRow = 0;glyphWidth = 10;} else
				if ((key == 'q') || (key == 'Q')) {glyphIndex = 16;glyphRow = 0;glyphWidth = 12;} else
				if ((key == 'r') || (key == 'R')) {glyphIndex = 17;glyphRow = 0;glyphWidth = 10;} else
				if ((key == 's') || (key == 'S')) {glyphIndex = 18;glyphRow = 0;glyphWidth = 9;} else
				if ((key == 't') || (key == 'T')) {glyphIndex = 19;glyphRow = 0;glyphWidth = 12;} else
				if ((key == 'u') || (key == 'U')) {glyphIndex = 20;glyphRow = 0;glyphWidth = 11;} else
				if ((key == 'v') || (key == 'V')) {glyphIndex = 21;glyphRow = 0;glyphWidth = 11;} else
				if ((key == 'w') || (key == 'W')) {glyphIndex = 22;glyphRow = 0;glyphWidth = 10;} else
				if ((key == 'x') || (key == 'X')) {glyphIndex = 23;glyphRow = 0;glyphWidth = 11;} else
				if ((key == 'y') || (key == 'Y')) {glyphIndex = 24;glyphRow = 0;glyphWidth = 10;} else
				if ((key == 'z') || (key == 'Z')) {glyphIndex = 25;glyphRow = 0;glyphWidth = 9;} else
				if (key == '!') {glyphIndex = 26;glyphRow = 0;glyphWidth = 5;} else
				if (key == 161) {glyphIndex = 27;glyphRow = 0;glyphWidth = 5;} else
				if ((key == 201) || (key == 233)) {glyphIndex = 28;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 204) || (key == 236)) {glyphIndex = 29;glyphRow = 0;glyphWidth = 5;} else
				if ((key == 199) || (key == 231)) {glyphIndex = 30;glyphRow = 0;glyphWidth = 10;} else
				if ((key == 195) || (key == 227)) {glyphIndex = 31;glyphRow = 0;glyphWidth = 9;} else
				if ((key == 209) || (key == 241)) {glyphIndex = 32;glyphRow = 0;glyphWidth = 10;} else
				if (key == '.') {glyphIndex = 33;glyphRow = 0;glyphWidth = 4;} else
				{glyphIndex = 0;glyphRow = 0;glyphWidth = 0;}
				return;

			case FONT_LARGE:
				// Letters in frames 0 to 25 and extra glyphs in frames 26 to 35, all in row 0.
				if ((key == 'a') || (key == 'A')) {glyphIndex = 0;glyphRow = 0;glyphWidth = 7;} else
				if ((key == 'b') || (key == 'B')) {glyphIndex = 1;glyphRow = 0;glyphWidth = 7;} else
				if ((key == 'c') || (key == 'C')) {glyphIndex = 2;glyphRow = 0;glyphWidth = 7;} else
				if ((key == 'd') || (key == 'D')) {glyphIndex = 3;glyphRow = 0;glyphWidth = 7;} else
				if ((key == 'e') || (key == 'E')) {glyphIndex = 4;glyphRow = 0;glyphWidth = 7;} else
				if ((key == 'f') || (key == 'F')) {glyphIndex = 5;glyphRow = 0;glyphWidth = 6;} else
				if ((key == 'g') || (key == 'G')) {glyphIndex = 6;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 'h') || (key == 'H')) {glyphIndex = 7;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 'i') || (key == 'I')) {glyphIndex = 8;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 'j') || (key == 'J')) {glyphIndex = 9;glyphRow = 0;glyphWidth = 6;} else
				if ((key == 'k') || (key == 'K')) {glyphIndex = 10;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 'l') || (key == 'L')) {glyphIndex = 11;glyphRow = 0;glyphWidth = 7;} else
				if ((key == 'm') || (key == 'M')) {glyphIndex = 12;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 'n') || (key == 'N')) {glyphIndex = 13;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 'o') || (key == 'O')) {glyphIndex = 14;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 'p') || (key == 'P')) {glyphIndex = 15;glyphRow = 0;glyphWidth = 7;} else
				if ((key == 'q') || (key == 'Q')) {glyphIndex = 16;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 'r') || (key == 'R')) {glyphIndex = 17;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 's') || (key == 'S')) {glyphIndex = 18;glyphRow = 0;glyphWidth = 7;} else
				if ((key == 't') || (key == 'T')) {glyphIndex = 19;glyphRow = 0;glyphWidth = 7;} else
				if ((key == 'u') || (key == 'U')) {glyphIndex = 20;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 'v') || (key == 'V')) {glyphIndex = 21;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 'w') || (key == 'W')) {glyphIndex = 22;glyphRow = 0;glyphWidth = 9;} else
				if ((key == 'x') || (key == 'X')) {glyphIndex = 23;glyphRow = 0;glyphWidth = 7;} else
				if ((key == 'y') || (key == 'Y')) {glyphIndex = 24;glyphRow = 0;glyphWidth = 7;} else
				if ((key == 'z') || (key == 'Z')) {glyphIndex = 25;glyphRow = 0;glyphWidth = 7;} else
				if ((key == 199) || (key == 231)) {glyphIndex = 26;glyphRow = 0;glyphWidth = 7;} else
				if ((key == 209) || (key == 241)) {glyphIndex = 27;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 202) || (key == 234)) {glyphIndex = 28;glyphRow = 0;glyphWidth = 7;} else
				if ((key == 213) || (key == 245)) {glyphIndex = 29;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 211) || (key == 243)) {glyphIndex = 30;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 201) || (key == 233)) {glyphIndex = 31;glyphRow = 0;glyphWidth = 7;} else
				if ((key == 220) || (key == 252)) {glyphIndex = 32;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 204) || (key == 236)) {glyphIndex = 33;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 205) || (key == 237)) {glyphIndex = 34;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 195) || (key == 227)) {glyphIndex = 35;glyphRow = 0;glyphWidth = 7;} else
				{glyphIndex = 0;glyphRow = 0;glyphWidth = 0;}
				return;

			case FONT_POPUP:
				// Letters, then question mark, colon, extra glyphs, hyphen and apostrophe, all in
				// row 0.
				if ((key == 'a') || (key == 'A')) {glyphIndex = 0;glyphRow = 0;glyphWidth = 5;} else
				if ((key == 'b') || (key == 'B')) {glyphIndex = 1;glyphRow = 0;glyphWidth = 5;} else
				if ((key == 'c') || (key == 'C')) {glyphIndex = 2;glyphRow = 0;glyphWidth = 5;} else
				if ((key == 'd') || (key == 'D')) {glyphIndex = 3;glyphRow = 0;glyphWidth = 5;} else
				if ((key == 'e') || (key == 'E')) {glyphIndex = 4;glyphRow = 0;glyphWidth = 5;} else
				if ((key == 'f') || (key == 'F')) {glyphIndex = 5;glyphRow = 0;glyphWidth = 5;} else
				if ((key == 'g') || (key == 'G')) {glyphIndex = 6;glyphRow = 0;glyphWidth = 6;} else
				if ((key == 'h') || (key == 'H')) {glyphIndex = 7;glyphRow = 0;glyphWidth = 5;} else
				if ((key == 'i') || (key == 'I')) {glyphIndex = 8;glyphRow = 0;glyphWidth = 2;} else
				if ((key == 'j') || (key == 'J')) {glyphIndex = 9;glyphRow = 0;glyphWidth = 3;} else
				if ((key == 'k') || (key == 'K')) {glyphIndex = 10;glyphRow = 0;glyphWidth = 6;} else
				if ((key == 'l') || (key == 'L')) {glyphIndex = 11;glyphRow = 0;glyphWidth = 5;} else
				if ((key == 'm') || (key == 'M')) {glyphIndex = 12;glyphRow = 0;glyphWidth = 6;} else
				if ((key == 'n') || (key == 'N')) {glyphIndex = 13;glyphRow = 0;glyphWidth = 6;} else
				if ((key == 'o') || (key == 'O')) {glyphIndex = 14;glyphRow = 0;glyphWidth = 5;} else
				if ((key == 'p') || (key == 'P')) {glyphIndex = 15;glyphRow = 0;glyphWidth = 5;} else
				if ((key == 'q') || (key == 'Q')) {glyphIndex = 16;glyphRow = 0;glyphWidth = 5;} else
				if ((key == 'r') || (key == 'R')) {glyphIndex = 17;glyphRow = 0;glyphWidth = 6;} else
				if ((key == 's') || (key == 'S')) {glyphIndex = 18;glyphRow = 0;glyphWidth = 6;} else
				if ((key == 't') || (key == 'T')) {glyphIndex = 19;glyphRow = 0;glyphWidth = 5;} else
				if ((key == 'u') || (key == 'U')) {glyphIndex = 20;glyphRow = 0;glyphWidth = 6;} else
				if ((key == 'v') || (key == 'V')) {glyphIndex = 21;glyphRow = 0;glyphWidth = 6;} else
				if ((key == 'w') || (key == 'W')) {glyphIndex = 22;glyphRow = 0;glyphWidth = 7;} else
				if ((key == 'x') || (key == 'X')) {glyphIndex = 23;glyphRow = 0;glyphWidth = 6;} else
				if ((key == 'y') || (key == 'Y')) {glyphIndex = 24;glyphRow = 0;glyphWidth = 6;} else
				if ((key == 'z') || (key == 'Z')) {glyphIndex = 25;glyphRow = 0;glyphWidth = 6;} else
				if (key == '?') {glyphIndex = 26;glyphRow = 0;glyphWidth = 5;} else
				if (key == ':') {glyphIndex = 27;glyphRow = 0;glyphWidth = 2;} else
				if (key == 191) {glyphIndex = 28;glyphRow = 0;glyphWidth = 5;} else
				if ((key == 214) || (key == 246)) {glyphIndex = 29;glyphRow = 0;glyphWidth = 5;} else
				if ((key == 220) || (key == 252)) {glyphIndex = 30;glyphRow = 0;glyphWidth = 6;} else
				if ((key == 201) || (key == 233)) {glyphIndex = 31;glyphRow = 0;glyphWidth = 5;} else
				if ((key == 200) || (key == 232)) {glyphIndex = 32;glyphRow = 0;glyphWidth = 5;} else
				if (key == '-') {glyphIndex = 33;glyphRow = 0;glyphWidth = 4;} else
				if (key == '\'') {glyphIndex = 34;glyphRow = 0;glyphWidth = 1;} else
				{glyphIndex = 0;glyphRow = 0;glyphWidth = 0;}
				return;

			case FONT_SMALL:
				// Row 0 holds the letters, with M and W 6 pixels wide; row 1 holds digits,
				// punctuation and extra glyphs; row 2 holds further extra glyphs and quote marks;
				// row 3 holds a single glyph.
				if ((key == 'a') || (key == 'A')) {glyphIndex = 0;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 'b') || (key == 'B')) {glyphIndex = 1;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 'c') || (key == 'C')) {glyphIndex = 2;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 'd') || (key == 'D')) {glyphIndex = 3;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 'e') || (key == 'E')) {glyphIndex = 4;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 'f') || (key == 'F')) {glyphIndex = 5;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 'g') || (key == 'G')) {glyphIndex = 6;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 'h') || (key == 'H')) {glyphIndex = 7;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 'i') || (key == 'I')) {glyphIndex = 8;glyphRow = 0;glyphWidth = 3;} else
				if ((key == 'j') || (key == 'J')) {glyphIndex = 9;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 'k') || (key == 'K')) {glyphIndex = 10;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 'l') || (key == 'L')) {glyphIndex = 11;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 'm') || (key == 'M')) {glyphIndex = 12;glyphRow = 0;glyphWidth = 6;} else
				if ((key == 'n') || (key == 'N')) {glyphIndex = 13;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 'o') || (key == 'O')) {glyphIndex = 14;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 'p') || (key == 'P')) {glyphIndex = 15;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 'q') || (key == 'Q')) {glyphIndex = 16;glyphRow = 0;glyphWidth = 5;} else
				if ((key == 'r') || (key == 'R')) {glyphIndex = 17;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 's') || (key == 'S')) {glyphIndex = 18;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 't') || (key == 'T')) {glyphIndex = 19;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 'u') || (key == 'U')) {glyphIndex = 20;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 'v') || (key == 'V')) {glyphIndex = 21;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 'w') || (key == 'W')) {glyphIndex = 22;glyphRow = 0;glyphWidth = 6;} else
				if ((key == 'x') || (key == 'X')) {glyphIndex = 23;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 'y') || (key == 'Y')) {glyphIndex = 24;glyphRow = 0;glyphWidth = 4;} else
				if ((key == 'z') || (key == 'Z')) {glyphIndex = 25;glyphRow = 0;glyphWidth = 4;} else
				if (key == '0') {glyphIndex = 0;glyphRow = 1;glyphWidth = 4;} else
				if (key == '1') {glyphIndex = 1;glyphRow = 1;glyphWidth = 3;} else
				if (key == '2') {glyphIndex = 2;glyphRow = 1;glyphWidth = 4;} else
				if (key == '3') {glyphIndex = 3;glyphRow = 1;glyphWidth = 4;} else
				if (key == '4') {glyphIndex = 4;glyphRow = 1;glyphWidth = 4;} else
				if (key == '5') {glyphIndex = 5;glyphRow = 1;glyphWidth = 4;} else
				if (key == '6') {glyphIndex = 6;glyphRow = 1;glyphWidth = 4;} else
				if (key == '7') {glyphIndex = 7;glyphRow = 1;glyphWidth = 4;} else
				if (key == '8') {glyphIndex = 8;glyphRow = 1;glyphWidth = 4;} else
				if (key == '9') {glyphIndex = 9;glyphRow = 1;glyphWidth = 4;} else
				if (key == '.') {glyphIndex = 10;glyphRow = 1;glyphWidth = 2;} else
				if (key == ',') {glyphIndex = 11;glyphRow = 1;glyphWidth = 2;} else
				if (key == '-') {glyphIndex = 12;glyphRow = 1;glyphWidth = 3;} else
				if (key == ':') {glyphIndex = 13;glyphRow = 1;glyphWidth = 2;} else
				if (key == '!') {glyphIndex = 14;glyphRow = 1;glyphWidth = 2;} else
				if (key == '?') {glyphIndex = 15;glyphRow = 1;glyphWidth = 4;} else
				if (key == '(') {glyphIndex = 16;glyphRow = 1;glyphWidth = 2;} else
				if (key == ')') {glyphIndex = 17;glyphRow = 1;glyphWidth = 2;} else
				if (key == '&') {glyphIndex = 18;glyphRow = 1;glyphWidth = 6;} else
				if (key == '%') {glyphIndex = 19;glyphRow = 1;glyphWidth = 4;} else
				if (key == '@') {glyphIndex = 20;glyphRow = 1;glyphWidth = 6;} else
				if (key == 174) {glyphIndex = 21;glyphRow = 1;glyphWidth = 5;} else
				if ((key == 224) || (key == 192)) {glyphIndex = 22;glyphRow = 1;glyphWidth = 4;} else
				if ((key == 226) || (key == 194)) {glyphIndex = 23;glyphRow = 1;glyphWidth = 4;} else
				if ((key == 228) || (key == 196)) {glyphIndex = 24;glyphRow = 1;glyphWidth = 4;} else
				if ((key == 225) || (key == 193)) {glyphIndex = 25;glyphRow = 1;glyphWidth = 4;} else
				if ((key == 232) || (key == 200)) {glyphIndex = 0;glyphRow = 2;glyphWidth = 4;} else
				if ((key == 234) || (key == 202)) {glyphIndex = 1;glyphRow = 2;glyphWidth = 4;} else
				if ((key == 235) || (key == 203)) {glyphIndex = 2;glyphRow = 2;glyphWidth = 4;} else
				if ((key == 233) || (key == 201)) {glyphIndex = 3;glyphRow = 2;glyphWidth = 4;} else
				if ((key == 236) || (key == 204)) {glyphIndex = 4;glyphRow = 2;glyphWidth = 3;} else
				if ((key == 238) || (key == 206)) {glyphIndex = 5;glyphRow = 2;glyphWidth = 4;} else
				if ((key == 239) || (key == 207)) {glyphIndex = 6;glyphRow = 2;glyphWidth = 4;} else
				if ((key == 237) || (key == 205)) {glyphIndex = 7;glyphRow = 2;glyphWidth = 3;} else
				if ((key == 241) || (key == 209)) {glyphIndex = 8;glyphRow = 2;glyphWidth = 4;} else
				if ((key == 242) || (key == 210)) {glyphIndex = 9;glyphRow = 2;glyphWidth = 4;} else
				if ((key == 244) || (key == 212)) {glyphIndex = 10;glyphRow = 2;glyphWidth = 4;} else
				if ((key == 246) || (key == 214)) {glyphIndex = 11;glyphRow = 2;glyphWidth = 4;} else
				if ((key == 243) || (key == 211)) {glyphIndex = 12;glyphRow = 2;glyphWidth = 4;} else
				if ((key == 339) || (key == 338)) {glyphIndex = 13;glyphRow = 2;glyphWidth = 6;} else
				if ((key == 249) || (key == 217)) {glyphIndex = 14;glyphRow = 2;glyphWidth = 4;} else
				if ((key == 251) || (key == 219)) {glyphIndex = 15;glyphRow = 2;glyphWidth = 4;} else
				if ((key == 252) || (key == 220)) {glyphIndex = 16;glyphRow = 2;glyphWidth = 4;} else
				if ((key == 250) || (key == 218)) {glyphIndex = 17;glyphRow = 2;glyphWidth = 4;} else
				if ((key == 255) || (key == 376)) {glyphIndex = 18;glyphRow = 2;glyphWidth = 4;} else
				if (key == 223) {glyphIndex = 19;glyphRow = 2;glyphWidth = 4;} else
				if ((key == 195) || (key == 227)) {glyphIndex = 0;glyphRow = 3;glyphWidth = 4;} else
				if (key == '"') {glyphIndex = 20;glyphRow = 2;glyphWidth = 3;} else
				if (key == '\'') {glyphIndex = 21;glyphRow = 2;glyphWidth = 1;} else
				if (key == 186) {glyphIndex = 22;glyphRow = 2;glyphWidth = 3;} else
				if (key == 161) {glyphIndex = 23;glyphRow = 2;glyphWidth = 2;} else
				if (key == 191) {glyphIndex = 24;glyphRow = 2;glyphWidth = 4;} else
				if (key == 199) {glyphIndex = 25;glyphRow = 2;glyphWidth = 4;} else
				{glyphIndex = 0;glyphRow = 0;glyphWidth = 0;}
				return;

			case FONT_NUM:
				// Digits, lower-case m, apostrophe and x only; formatScore's trailing apostrophe
				// uses frame 11, 1 pixel wide. Other letters get width 0.
				if (key == '0') {glyphIndex = 0;glyphRow = 0;glyphWidth = 4;} else
				if (key == '1') {glyphIndex = 1;glyphRow = 0;glyphWidth = 2;} else
				if (key == '2') {glyphIndex = 2;glyphRow = 0;glyphWidth = 4;} else
				if (key == '3') {glyphIndex = 3;glyphRow = 0;glyphWidth = 4;} else
				if (key == '4') {glyphIndex = 4;glyphRow = 0;glyphWidth = 4;} else
				if (key == '5') {glyphIndex = 5;glyphRow = 0;glyphWidth = 4;} else
				if (key == '6') {glyphIndex = 6;glyphRow = 0;glyphWidth = 4;} else
				if (key == '7') {glyphIndex = 7;glyphRow = 0;glyphWidth = 4;} else
				if (key == '8') {glyphIndex = 8;glyphRow = 0;glyphWidth = 4;} else
				if (key == '9') {glyphIndex = 9;glyphRow = 0;glyphWidth = 4;} else
				if (key == 'm') {glyphIndex = 10;glyphRow = 0;glyphWidth = 5;} else
				if (key == '\'') {glyphIndex = 11;glyphRow = 0;glyphWidth = 1;} else
				if ((key == 'x') || (key == 'X')) {glyphIndex = 12;glyphRow = 0;glyphWidth = 3;} else
				{glyphIndex = 0;glyphRow = 0;glyphWidth = 0;}
				return;

			case FONT_DISPLAY:
				// Only the listed letters exist in row 0; row 1 holds digits, the apostrophe and
				// lower-case m.
				if ((key == 'a') || (key == 'A')) {glyphIndex = 0;glyphRow = 0;glyphWidth = 7;} else
				if ((key == 'c') || (key == 'C')) {glyphIndex = 1;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 'd') || (key == 'D')) {glyphIndex = 2;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 'e') || (key == 'E')) {glyphIndex = 3;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 'i') || (key == 'I')) {glyphIndex = 4;glyphRow = 0;glyphWidth = 5;} else
				if ((key == 'l') || (key == 'L')) {glyphIndex = 5;glyphRow = 0;glyphWidth = 7;} else
				if ((key == 'n') || (key == 'N')) {glyphIndex = 6;glyphRow = 0;glyphWidth = 9;} else
				if ((key == 'p') || (key == 'P')) {glyphIndex = 7;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 'r') || (key == 'R')) {glyphIndex = 8;glyphRow = 0;glyphWidth = 9;} else
				if ((key == 's') || (key == 'S')) {glyphIndex = 9;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 't') || (key == 'T')) {glyphIndex = 10;glyphRow = 0;glyphWidth = 8;} else
				if ((key == 'x') || (key == 'X')) {glyphIndex = 11;glyphRow = 0;glyphWidth = 9;} else
				if (key == '0') {glyphIndex = 0;glyphRow = 1;glyphWidth = 7;} else
				if (key == '1') {glyphIndex = 1;glyphRow = 1;glyphWidth = 7;} else
				if (key == '2') {glyphIndex = 2;glyphRow = 1;glyphWidth = 7;} else
				if (key == '3') {glyphIndex = 3;glyphRow = 1;glyphWidth = 7;} else
				if (key == '4') {glyphIndex = 4;glyphRow = 1;glyphWidth = 8;} else
				if (key == '5') {glyphIndex = 5;glyphRow = 1;glyphWidth = 7;} else
				if (key == '6') {glyphIndex = 6;glyphRow = 1;glyphWidth = 7;} else
				if (key == '7') {glyphIndex = 7;glyphRow = 1;glyphWidth = 7;} else
				if (key == '8') {glyphIndex = 8;glyphRow = 1;glyphWidth = 7;} else
				if (key == '9') {glyphIndex = 9;glyphRow = 1;glyphWidth = 7;} else
				if (key == '\'') {glyphIndex = 10;glyphRow = 1;glyphWidth = 4;} else
				if (key == 'm') {glyphIndex = 11;glyphRow = 1;glyphWidth = 8;} else
				{glyphIndex = 0;glyphRow = 0;glyphWidth = 0;}
				return;

			case FONT_INGAME:
				// Same glyph set as FONT_NUM, with all digits 7 pixels wide.
				if (key == '0') {glyphIndex = 0;glyphRow = 0;glyphWidth = 7;} else
				if (key == '1') {glyphIndex = 1;glyphRow = 0;glyphWidth = 7;} else
				if (key == '2') {glyphIndex = 2;glyphRow = 0;glyphWidth = 7;} else
				if (key == '3') {glyphIndex = 3;glyphRow = 0;glyphWidth = 7;} else
				if (key == '4') {glyphIndex = 4;glyphRow = 0;glyphWidth = 7;} else
				if (key == '5') {glyphIndex = 5;glyphRow = 0;glyphWidth = 7;} else
				if (key == '6') {glyphIndex = 6;glyphRow = 0;glyphWidth = 7;} else
				if (key == '7') {glyphIndex = 7;glyphRow = 0;glyphWidth = 7;} else
				if (key == '8') {glyphIndex = 8;glyphRow = 0;glyphWidth = 7;} else
				if (key == '9') {glyphIndex = 9;glyphRow = 0;glyphWidth = 7;} else
				if (key == 'm') {glyphIndex = 10;glyphRow = 0;glyphWidth = 7;} else
				if (key == '\'') {glyphIndex = 11;glyphRow = 0;glyphWidth = 1;} else
				if ((key == 'x') || (key == 'X')) {glyphIndex = 12;glyphRow = 0;glyphWidth = 4;} else
				{glyphIndex = 0;glyphRow = 0;glyphWidth = 0;}
				break;

			default:
				break;
		}
	}

	// Draw a string with a bitmap font; "/n" starts a new line. Returns the x after the last glyph
	public final int drawText(String text, int x, int y, int fontId, boolean centered) {
		// Advances x by glyph width plus a 1-pixel gap (no gap for FONT_STARBURST) and by 2 for a
		// space; "/n" moves y down by font height plus 2 and sends x back to the x passed in.
		// Example: "AB" in FONT_LARGE at x 10 draws A at 10 and B at 18 and returns 26.
		int currentGlyph;

		if (fontSprites[fontId] == null) fontId = FONT_SMALL;

		int homeX = x;
		countLines(text, fontId);

		if (centered) {
			// Centering uses the width of the whole string, and after a "/n" x returns to the x
			// passed in, not the centered x.
			x = this.canvasWidth / 2 - measureText(text, fontId) / 2;
		}

		for (currentGlyph = 0; currentGlyph < text.length(); currentGlyph++) {
			if (text.charAt(currentGlyph) == '/') {
				if (text.charAt(currentGlyph + 1) == 'n') {
					currentGlyph++;
					y += fontHeight(fontId) + 2;
					x = homeX;
				}
			} else if (text.charAt(currentGlyph) != ' ') {
				mapCharToGlyph(text.charAt(currentGlyph), fontId);

				fontSprites[fontId].paintClipped(graphics, x, y + 0, glyphIndex, glyphRow, glyphWidth, -1, 0, true, false);

				x += glyphWidth + 1;

				if (fontId == FONT_STARBURST) x--;
			} else {
				x += 2;
			}
		}

		return x;
	}

	// Display a scrollable block of wrapped text, optionally below a title and character portrait
	public final void drawWrappedMenu(String text, int x, int y, int fontId, boolean centered, boolean forceTop, boolean usePointer) {
		// Draws text already broken by "/n" as a window of visibleRows lines starting at line
		// (visibleRows - 1) * scrollOffset, so each scroll step moves by a page less one line. It
		// writes visibleRows, and menuCount when usePointer is set, which handleInput then reads
		// to bound scrolling.
		int lineCount = countLines(text, fontId);

		if (usePointer) {
			menuCount = lineCount;
		}

		// Region available for the text block
		int regionTop = 34;
		// Both sizes grow with the difference between buffer height and width; on a 128 by 128
		// buffer rowArea is 61, giving 61 / 8 + 1 = 8 rows.
		int rowArea = 61 + (canvasHeight - GameCanvas.bufferWidth);
		int regionHeight = 91 + (canvasHeight - GameCanvas.bufferWidth);

		visibleRows = rowArea / 8;
		visibleRows++;

		// The in-game popup text is given 12 rows.
		if (screenId == SCREEN_GAME) {
			visibleRows = 12;
		}

		// Account for title above wrapped text
		if (headerText != null) {
			// With a header, the title is drawn centered at baseY - 3 and the text moves below it;
			// usePointer and forceTop are turned off so that y alone sets the top of the text.
			int titleY = baseY;
			drawText(headerText, 0, titleY - 3, FONT_LARGE, true);
			regionTop = titleY + fontHeight(FONT_LARGE) + 2;
			regionHeight -= fontHeight(FONT_LARGE) - 6;
			visibleRows--;
			int iconY = titleY + (fontHeight(FONT_LARGE) + 6);

			usePointer = false;
			forceTop = false;
			y = regionTop;

			// Scrollable text and the results page start 10 pixels lower; the scroll arrow above
			// the text is drawn 15 pixels above its first line.
			if ((lineCount > visibleRows) || (screenId == SCREEN_RESULTS)) y += 10;

			// Character portrait between title and text
			if (screenId == SCREEN_CHARACTER_INFO) {
				// Per-character values set how far the portrait is raised and which pose frame is
				// shown; visibleRows then drops by 4 to make room for it.
				int character = characterIndex;
				int iconOffset = 0;
				if (character == 3) iconOffset = 6;
				if (character == 1) iconOffset = 14;
				if (character == 2) iconOffset = 4;
				if (character == 4) iconOffset = 4;
				if (character == 5) iconOffset = 4;

				int frame = 0;
				if (character == 1) frame = 2;
				if (character == 2) frame = 1;

				int iconTop = iconY - iconOffset;
				characterImages[character].paintAnchored(graphics, this.canvasWidth / 2 - characterImages[character].frameWidth / 2, iconTop - 5, frame, 0, 0);
				visibleRows -= 2;
				visibleRows -= 2;
				// Text that fits starts 4 pixels below the portrait; scrolling text starts 13
				// pixels below it.
				if (lineCount <= visibleRows) {
					regionTop = iconTop + characterImages[character].frameHeight + 4;
					forceTop = false;
					y = regionTop;
				} else {
					regionTop = iconTop + characterImages[character].frameHeight + 13;
					regionHeight -= characterImages[character].frameHeight - 13;
					y = regionTop;
					forceTop = false;
				}
			}
		}

		// Short texts use only as many rows as they have lines, which keeps the centering below
		// exact.
		if (lineCount < visibleRows) visibleRows = lineCount;

		int charPos = 0;
		// The default top centers the block on the screen: an 8-pixel font with 5 rows on a
		// 128-pixel canvas gives 64 - 10 * 5 / 2 = 39.
		int currentY = canvasHeight / 2 - (fontHeight(fontId) + 2) * visibleRows / 2;
		if (!forceTop) currentY = y;
		if (usePointer) currentY = regionTop + regionHeight / 2 - (fontHeight(fontId) + 2) * visibleRows / 2;

		int linesDisplayed = 0;

		// Drop a row if the text block runs past bottom of screen
		if (currentY + visibleRows * (fontHeight(fontId) + 2) >= canvasHeight - 12) {
			visibleRows--;
		}

		int scroll = this.scrollOffset;
		boolean lastLineDrawn = false;
		int firstLine;
		if ((firstLine = (visibleRows - 1) * scroll) >= lineCount - 1) {
			this.scrollOffset = lastScrollOffset;
			scroll = this.scrollOffset;
			firstLine = (visibleRows - 1) * scroll;
		}

		// Special case for in-game screen
		if (screenId == SCREEN_GAME) {
			firstLine = 0;
			visibleRows = 12;
		}

		int startingX = 0;
		if (screenId == SCREEN_ABOUT) {
			startingX = 4;
			centered = true;
		}

		// Every line is extracted from the start so charPos stays in step, but only lines inside
		// the window are drawn; the offset whose window holds the final line is remembered in
		// lastScrollOffset.
		for (int line = 0; line < lineCount; line++) {
			charPos += drawCharCount(text, line, charPos, fontId);

			if ((line >= firstLine) && (line < firstLine + visibleRows)) {
				// Lines are drawn 3 pixels above currentY, one font height plus 2 apart.
				drawText(currentLine, 1 + startingX, currentY - 3 + linesDisplayed * (fontHeight(fontId) + 2), fontId, centered);
				linesDisplayed++;

				if (line == lineCount - 1) {
					lastLineDrawn = true;
					lastScrollOffset = scroll;
				}
			}
		}

		// Scroll arrows
		if ((scroll > 0) && (pointerSprite != null))
			pointerSprite.paintAnchored(graphics, this.canvasWidth / 2 - pointerSprite.frameWidth / 2, currentY - 10 - 2 - 3, 1, 0, 0);

		// Pointer frame 1 is drawn above the text when scrolled past the top, and frame 2 near the
		// bottom edge whenever the final line lies outside the window.
		if ((!lastLineDrawn) && (pointerSprite != null))
			pointerSprite.paintAnchored(graphics, this.canvasWidth / 2 - pointerSprite.frameWidth / 2, canvasHeight - 10, 2, 0, 0);
	}

	/**
	 * Paints three fixed rectangles in colour 65535 over the background: from x 117, y 21 to the
	 * right and bottom edges; 21 pixels wide at x 96 from y 27; and 42 pixels wide at the left
	 * edge from y 77. Only their far edges follow the canvas size.
	 */
	public final void clearMenuBackground() {
		graphics.setColor(65535);
		graphics.fillRect(117, 21, this.canvasWidth - 117, canvasHeight - 21);
		graphics.fillRect(96, 27, 21, canvasHeight - 27);
		graphics.fillRect(0, 77, 42, canvasHeight - 77);
	}

	// Extract the line starting at fromChar into currentLine, expanding tokens; returns number of characters consumed
	public final int drawCharCount(String text, int line, int fromChar, int fontId) {
		// Copies characters from fromChar up to the next '/' into currentLine and returns how far
		// to advance: the characters taken plus 2 for the "/n" pair. Example: in "AB/nCD" a call
		// at 0 sets currentLine to "AB" and returns 4, so the next call starts at C; the last line
		// returns just its own length.
		currentLine = "";
		int count = 0;
		String dateStr;

		for (int j = fromChar; j < text.length(); j++) {
			if (text.charAt(j) == '/') {
				count += 2;
				return count;
			}
			// Pad text with version and date strings if standard tokens are encountered
			if (text.charAt(j) == '$') {
				count++;
				dateStr = "";
				if (getAppProperty("Date") != null) dateStr = ", " + getAppProperty("Date");
				currentLine += getAppProperty("MIDlet-Version") + dateStr;
			} else if (text.charAt(j) == '*') {
				count++;
				currentLine += supportEmail;
			}
			currentLine = currentLine + text.charAt(j);
			count++;
		}

		return count;
	}

	// Expand placeholder tokens and filter multi-byte character sequences
	public final String expandPlaceholders(String text) {
		String expandedText = "";
		int currentChar;
		String dateStr;

		for (currentChar = 0; currentChar < text.length(); currentChar++) {
			if (text.charAt(currentChar) == '$') {
				dateStr = "";
				if (getAppProperty("Date") != null) dateStr = ", " + getAppProperty("Date");
				expandedText += getAppProperty("MIDlet-Version") + dateStr;
			} else if (text.charAt(currentChar) == '*') {
				expandedText += supportEmail;
			} else if (text.charAt(currentChar) == '\uffe2') {
				currentChar++;
				if (text.charAt(currentChar) == '\uff80') {
					currentChar++;
					expandedText += "'";
				}
			} else if (text.charAt(currentChar) == '\uffc2') {
				currentChar++;
				expandedText += "";
			} else if (text.charAt(currentChar) == '\uffc3') {
				currentChar++;
				if (text.charAt(currentChar) == '\uff80') {expandedText += "";}
				if (text.charAt(currentChar) == '\uff81') {expandedText += "";}
				if (text.charAt(currentChar) == '\uff82') {expandedText += "";}
				if (text.charAt(currentChar) == '\uff84') {expandedText += "";}
				if (text.charAt(currentChar) == '\uff88') {expandedText += "";}
				if (text.charAt(currentChar) == '\uff89') {expandedText += "";}
				if (text.charAt(currentChar) == '\uff8a') {expandedText += "";}
				if (text.charAt(currentChar) == '\uff8b') {expandedText += "";}
				if (text.charAt(currentChar) == '\uff8c') {expandedText += "";}
				if (text.charAt(currentChar) == '\uff8d') {expandedText += "";}
				if (text.charAt(currentChar) == '\uff8e') {expandedText += "";}
				if (text.charAt(currentChar) == '\uff8f') {expandedText += "";}
				if (text.charAt(currentChar) == '\uff91') {expandedText += "";}
				if (text.charAt(currentChar) == '\uff92') {expandedText += "";}
				if (text.charAt(currentChar) == '\uff93') {expandedText += "";}
				if (text.charAt(currentChar) == '\uff96') {expandedText += "";}
				if (text.charAt(currentChar) == '\uff94') {expandedText += "";}
				if (text.charAt(currentChar) == '\uff99') {expandedText += "";}
				if (text.charAt(currentChar) == '\uff9a') {expandedText += "";}
				if (text.charAt(currentChar) == '\uff9b') {expandedText += "";}
				if (text.charAt(currentChar) == '\uff9c') {expandedText += "";}
				if (text.charAt(currentChar) == '\uff9f') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffa0') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffa2') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffa4') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffa1') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffa8') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffa9') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffaa') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffab') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffac') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffae') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffaf') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffad') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffb1') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffb4') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffb2') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffb3') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffb6') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffb9') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffbb') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffbc') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffba') {expandedText += "";}
				if (text.charAt(currentChar) == '\uffbf') {expandedText += "";}
			} else if (text.charAt(currentChar) == '\uffc5') {
				currentChar++;
				if (text.charAt(currentChar) == '\uffb8') {expandedText += "";}
				else if (text.charAt(currentChar) == '\uff92') {expandedText += "";}
				else if (text.charAt(currentChar) == '\uff93') {expandedText += "";}
			} else {
				expandedText += text.charAt(currentChar);
			}
		}

		return expandedText;
	}

	// Upper-case the text, expand tokens and add "/n" line breaks so lines fit the screen or the popup
	public final String wrapText(String originalText, int fontId, boolean onPopup) {
		// Upper-casing comes first, so every stored text is upper case; placeholders are expanded
		// before measuring, so the inserted text counts toward line width.
		String text = originalText.toUpperCase();
		String outputString = "", lineToWrap = "";
		int testX = 0;
		// Lines may be 2 pixels narrower than the canvas, or 15 narrower than the popup frame for
		// popup texts; popupSprite must already be loaded whenever onPopup is true.
		int maxLineWidth = this.canvasWidth - 2;

		if (onPopup) {
			maxLineWidth = popupSprite.frameWidth - 15;
		}

		text = expandPlaceholders(text);

		for (int i = 0; i < text.length(); i++) {
			// A '/' in the source is taken as a "/n" break: the pending line is emitted with "/n"
			// and the character after the slash is skipped.
			if (text.charAt(i) == '/') {
				String line = lineToWrap + "/n";
				outputString += line;

				lineToWrap = "";
				i++;
				testX = 0;
			} else {
				lineToWrap += text.charAt(i);
				testX++;

				// When the line gets too wide, the scan walks back from the newest character to
				// the nearest space, moving i back in step. At a space, the text before it becomes
				// a line, the space is dropped and the loop resumes at the word after it. With no
				// space, i is restored and "/n" is added after the overflowing character, breaking
				// the word there.
				if (measureText(lineToWrap, fontId) > maxLineWidth) {
					boolean foundWrap = false;
					int wrapPos = testX - 1;
					int savedPos = i;
					i--;
					do {
						if (lineToWrap.charAt(wrapPos) == ' ') {
							String temp2 = lineToWrap;
							String head = "";
							for (int l = 0; l < wrapPos; l++) {
								head += temp2.charAt(l);
							}
							foundWrap = true;

							String line = head + "/n";
							outputString += line;

							lineToWrap = "";
							i++;
						} else {
							wrapPos--;
							i--;
							if (wrapPos < 0) {
								foundWrap = true;
								i = savedPos;
								lineToWrap += "/n";
							}
						}
					} while (!foundWrap);

					testX = 0;
				}
			}
		}

		// Append any remaining characters from the line to wrap
		return outputString + lineToWrap;
	}

	// Count the "/n"-separated lines of the specified text
	public final int countLines(String text, int fontId) {
		// Counts "/n" pairs plus one, so text with no break is one line and "A/nB/nC" is three.
		int lines = 1;

		for (int i = 0; i < text.length(); i++) {
			if ((text.charAt(i) == '/') && (text.charAt(i + 1) == 'n')) {
				lines++;
			}
		}

		return lines;
	}

	// Return pixel width of the specified text
	public final int measureText(String text, int fontId) {
		// Uses the same advance rules as drawText; a '/' restarts the count, and the trailing gap
		// is removed for every font but FONT_STARBURST. Example: "AB" in FONT_LARGE is 8 + 8 - 1 =
		// 15 pixels, and "A B" is 8 + 2 + 8 - 1 = 17.
		int currentGlyph;
		int currentX = 0;

		if (fontSprites[fontId] == null) fontId = FONT_SMALL;

		for (currentGlyph = 0; currentGlyph < text.length(); currentGlyph++) {
			if (text.charAt(currentGlyph) == '/') {
				currentX = 0;
			} else if (text.charAt(currentGlyph) != ' ') {
				mapCharToGlyph(text.charAt(currentGlyph), fontId);
				currentX += (glyphWidth + 1);

				if (fontId == FONT_STARBURST) currentX -= 1;
			} else {
				currentX += 2;
			}
		}

		if (fontId != FONT_STARBURST) currentX -= 1;

		return currentX;
	}

	// Get pixel height of font glyphs
	public final int fontHeight(int fontId) {
		// Height is the sheet's frame height; FONT_SMALL must be loaded for the fallback to work.
		if (fontSprites[fontId] == null) fontId = FONT_SMALL;
		return fontSprites[fontId].frameHeight;
	}

	private void handleInput() {
		// getAction returns the pending action code, and resetAction at the end clears it, so each
		// action is handled once. Across screens, action 2 moves a list selection or text page
		// forward, 1 moves it back, 5 and Canvas.KEY_NUM5 (and on most screens 6) confirm, and 7
		// goes back.
		int action = gameCanvas.getAction();

		switch (screenId) {
			case SCREEN_SPLASH:
			case SCREEN_EXIT_SPLASH:
				if ((action != 5) && (action != Canvas.KEY_NUM5)) {
					break;
				}
				// Skip to the end of the splash
				transitionTimer += 8192L;
				break;

			case SCREEN_TITLE:
				if ((action == 5) || (action == Canvas.KEY_NUM5)) {
					transitionTimer += 8192L;
				}
				// Action 7 on the title quits straight through SCREEN_EXIT, without the exit
				// splash.
				if (action == 7) {
					nextScreen = SCREEN_EXIT;
				}
				break;

			case SCREEN_MAINMENU:
				if (!menuBusy) {
					// List selection wraps: moving down from the last row goes to row 0, and up
					// from row 0 goes to the last row; scrollOffset is adjusted alongside.
					if (action == 2) {
						needsRedraw = true;
						selectedIndex++;
						if (selectedIndex >= menuCount) {
							selectedIndex = 0;
							scrollOffset = 0;
						}
						if (selectedIndex > 1) {
							scrollOffset++;
						}
						break;
					}
					if (action == 1) {
						needsRedraw = true;
						selectedIndex--;
						if (selectedIndex < 0) {
							selectedIndex = menuCount - 1;
							scrollOffset = menuCount - 1;
						}
						if (selectedIndex >= 1) {
							scrollOffset--;
						}
						break;
					}
					if ((action != 5) && (action != Canvas.KEY_NUM5) && (action != 6)) {
						if (action == 7) {
							// Ask whether to quit
							needsRedraw = true;
							menuBusy = true;
							leftBarText = leftHintText;
							rightBarText = rightHintText;
						}
						break;
					}
					// This row-to-screen mapping must match the row order built in updateScreen:
					// with the operator item, row 4 opens SCREEN_OPERATOR and row 5 opens About,
					// otherwise row 4 opens About.
					if (selectedIndex == 0) {nextScreen = SCREEN_GAME;}
					if (selectedIndex == 1) {nextScreen = SCREEN_OPTIONS;}
					if (selectedIndex == 2) {nextScreen = SCREEN_HIGHSCORES;}
					if (selectedIndex == 3) {nextScreen = SCREEN_HELP;}

					int offset = 0;
					if (operatorMenuFlag == 1) {
						offset = 1;
						if (selectedIndex == 4) {nextScreen = SCREEN_OPERATOR;}
					}
					if (selectedIndex == 4 + offset) {nextScreen = SCREEN_ABOUT;}
					break;
				}

				// Quit popup is visible
				if ((action == 5) || (action == Canvas.KEY_NUM5) || (action == 7)) {
					needsRedraw = true;
					menuBusy = false;
					leftBarText = defaultLeftText;
					rightBarText = defaultRightText;
					selectedIndex = 0;
					scrollOffset = 0;
				}
				// Action 6 confirms quitting and goes through the exit splash before SCREEN_EXIT;
				// the keys above close the popup and reset the selection.
				if (action == 6) {
					needsRedraw = true;
					nextScreen = SCREEN_EXIT_SPLASH;
					menuBusy = false;
				}
				break;

			case SCREEN_GAME:
				// Only actions 7 and -1000 are checked here, and they act only while the game is
				// loading: they free the game and return through SCREEN_LOADING to the main menu.
				if ((action != 7) && (action != -1000)) {
					break;
				}
				needsRedraw = true;

				// Abort while the game is still loading
				if (loadingScreens) {
					game.unloadAssets();
					game = null;
					System.gc();
					nextScreen = SCREEN_LOADING;
					returnScreen = SCREEN_MAINMENU;
					loadingScreens = false;
				}
				break;

			case SCREEN_ABOUT:
			case SCREEN_HIGHSCORES:
				if (action == 2) {
					needsRedraw = true;
					scrollOffset++;
					// Scrolling is bounded by menuCount - visibleRows, both written by
					// drawWrappedMenu on the last redraw.
					if (scrollOffset >= menuCount - visibleRows) {
						scrollOffset = menuCount - visibleRows;
					}
				} else if (action == 1) {
					needsRedraw = true;
					scrollOffset--;
					if (scrollOffset < 0) {
						scrollOffset = 0;
					}
				}
				if (action == 7) {
					nextScreen = SCREEN_MAINMENU;
				}
				break;

			case SCREEN_OPTIONS:
				// With no popup open, the keys move through the rows or open the popup for the
				// selected row; with the popup open, 7 closes it and a confirm key applies the
				// selected row.
				if (!menuBusy) {
					if (action == 2) {
						needsRedraw = true;
						selectedIndex++;
						if (selectedIndex >= menuCount) {
							selectedIndex = 0;
							scrollOffset = 0;
						}
						if (selectedIndex > 1) {
							scrollOffset++;
						}
						break;
					}
					if (action == 1) {
						needsRedraw = true;
						selectedIndex--;
						if (selectedIndex < 0) {
							selectedIndex = menuCount - 1;
							scrollOffset = menuCount - 1;
						}
						if (selectedIndex >= 1) {
							scrollOffset--;
						}
						break;
					}
					if (action == 7) {
						nextScreen = SCREEN_MAINMENU;
						break;
					}
					if ((action != 5) && (action != Canvas.KEY_NUM5) && (action != 6)) {
						break;
					}
					// In demo mode the only row is the score reset, so any confirm opens the reset
					// question.
					needsRedraw = true;
					if (demoMode) {
						menuBusy = true;
						leftBarText = confirmResetText;
						rightBarText = backText;
						break;
					}
					if (selectedIndex == 0) {
						menuBusy = true;
						leftBarText = toggleText;
						rightBarText = backText;
					}
					if (selectedIndex == 1) {
						menuBusy = true;
						leftBarText = confirmResetText;
						rightBarText = backText;
					}
					break;
				}

				// Option popup is visible
				if (action == 7) {
					if ((selectedIndex != 0) && (selectedIndex != 1) && (selectedIndex != 2) && (selectedIndex != 3)) {
						break;
					}
					needsRedraw = true;
					menuBusy = false;
					leftBarText = defaultLeftText;
					rightBarText = backText;
					break;
				}
				if ((action != 5) && (action != Canvas.KEY_NUM5) && (action != 6)) {
					break;
				}
				needsRedraw = true;
				if (demoMode) {
					if (selectedIndex == 0) {
						nextScreen = SCREEN_SCORES_CLEARED;
						for (int i = 0; i < 5; i++) {highScores[i] = 0;}
						saveAllState();
					}
					break;
				}
				// Toggling keeps the popup open, so drawCenterPopup shows the new on or off word,
				// and saves the settings at once.
				if (selectedIndex == 0) {
					soundEffectsOn = !soundEffectsOn;
					saveAllState();
				}
				if (selectedIndex == 1) {
					// The reset clears all five scores, saves, and moves to a confirmation popup
					// that returns to Options when confirmed.
					nextScreen = SCREEN_SCORES_CLEARED;
					for (int i = 0; i < 5; i++) {highScores[i] = 0;}
					saveAllState();
				}
				break;

			case SCREEN_HELP:
				if (action == 2) {
					needsRedraw = true;
					selectedIndex++;
					if (selectedIndex >= menuCount) {
						selectedIndex = 0;
						scrollOffset = 0;
					}
					if (selectedIndex > 1) {
						scrollOffset++;
					}
					break;
				}
				if (action == 1) {
					needsRedraw = true;
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = menuCount - 1;
						scrollOffset = menuCount - 1;
					}
					if (selectedIndex >= 1) {
						scrollOffset--;
					}
					break;
				}
				if ((action != 5) && (action != Canvas.KEY_NUM5) && (action != 6)) {
					if (action == 7) {
						nextScreen = SCREEN_MAINMENU;
					}
					break;
				}
				// Row order matches the helpItem rows built for this screen; row 2 opens the
				// character list rather than a text page.
				if (selectedIndex == 0) {nextScreen = SCREEN_HELP_PAGE_1;}
				if (selectedIndex == 1) {nextScreen = SCREEN_HELP_PAGE_2;}
				if (selectedIndex == 2) {nextScreen = SCREEN_HELP_CHARACTERS;}
				if (selectedIndex == 3) {nextScreen = SCREEN_HELP_PAGE_4;}
				break;

			case SCREEN_HELP_PAGE_1:
			case SCREEN_HELP_PAGE_2:
			case SCREEN_HELP_PAGE_4:
			case SCREEN_CHARACTER_INFO:
				if (action == 2) {
					needsRedraw = true;
					scrollOffset++;
					if (scrollOffset >= menuCount - visibleRows) {
						scrollOffset = menuCount - visibleRows;
					}
					break;
				}
				if (action == 1) {
					needsRedraw = true;
					scrollOffset--;
					if (scrollOffset < 0) {
						scrollOffset = 0;
					}
					break;
				}
				if (action == 7) {
					// Back from a character page returns to the character list, and from other
					// pages to the help list; clearing the header stops a later text page without
					// one from drawing the old title.
					if (screenId == SCREEN_CHARACTER_INFO) {
						nextScreen = SCREEN_HELP_CHARACTERS;
					} else {
						nextScreen = SCREEN_HELP;
					}
					headerText = null;
					subTitle = null;
				}
				break;

			case SCREEN_HELP_CHARACTERS:
				if (action == 2) {
					needsRedraw = true;
					selectedIndex++;
					if (selectedIndex >= menuCount) {
						selectedIndex = 0;
						scrollOffset = 0;
					}
					if (selectedIndex > 1) {
						scrollOffset++;
					}
					break;
				}
				if (action == 1) {
					needsRedraw = true;
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = menuCount - 1;
						scrollOffset = menuCount - 1;
					}
					if (selectedIndex >= 1) {
						scrollOffset--;
					}
					break;
				}
				if ((action != 5) && (action != Canvas.KEY_NUM5) && (action != 6)) {
					if (action == 7) {
						nextScreen = SCREEN_HELP;
					}
					break;
				}
				// The chosen row becomes characterIndex, so the list order must match
				// characterImages and characterBody1 to characterBody6.
				characterIndex = selectedIndex;
				nextScreen = SCREEN_CHARACTER_INFO;
				break;

			case SCREEN_RESULTS:
				if ((action != 5) && (action != Canvas.KEY_NUM5) && (action != 6)) {
					if (action == 2) {
						needsRedraw = true;
						scrollOffset++;
						if (scrollOffset >= menuCount - visibleRows) {
							scrollOffset = menuCount - visibleRows;
						}
						break;
					}
					if (action == 1) {
						needsRedraw = true;
						scrollOffset--;
						if (scrollOffset < 0) {
							scrollOffset = 0;
						}
						break;
					}
					if (action == 7) {
						nextScreen = SCREEN_MAINMENU;
						headerText = null;
					}
					break;
				}
				// Play again
				nextScreen = SCREEN_GAME;
				// The menu background and pointer are dropped before the game starts, and the
				// header is cleared so a later text page does not reuse the results title.
				menuBackground = null;
				pointerSprite = null;
				headerText = null;
				break;

			case SCREEN_SCORES_CLEARED:
				if ((action != 5) && (action != Canvas.KEY_NUM5) && (action != 6)) {
					break;
				}
				// Confirming clears menuBusy and returns to Options.
				menuBusy = false;
				nextScreen = SCREEN_OPTIONS;
				break;

			case SCREEN_LANGSELECT:
				if (action == 2) {
					needsRedraw = true;
					selectedIndex++;
					if (selectedIndex >= menuCount) {
						selectedIndex = 0;
						scrollOffset = 0;
					}
					if (selectedIndex > 1) {
						scrollOffset++;
					}
					break;
				}
				if (action == 1) {
					needsRedraw = true;
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = menuCount - 1;
						scrollOffset = menuCount - 1;
					}
					if (selectedIndex >= 1) {
						scrollOffset--;
					}
					break;
				}
				if ((action != 5) && (action != Canvas.KEY_NUM5) && (action != 6)) {
					if (action == 7) {
						needsRedraw = true;
						nextScreen = SCREEN_EXIT_SPLASH;
						menuBusy = false;
						releaseImages(false);
					}
					break;
				}
				// Row order must match the langText rows built for this screen; the chosen name
				// selects both the background image and the language text file.
				if (selectedIndex == 0) languageCode = "english";
				if (selectedIndex == 1) languageCode = "french";
				if (selectedIndex == 2) languageCode = "italian";
				if (selectedIndex == 3) languageCode = "german";
				if (selectedIndex == 4) languageCode = "spanish";
				if (selectedIndex == 5) languageCode = "portugese";
				menuBackground = null;
				menuBackground = imageLoader.loadSpriteSheet("/screensize/" + screenSizeDir + "/frontend_" + ((languageCode.equals("EDFIEN")) ? "english" : languageCode) + "_bgs.png", 1, 1, SpriteSheet.NORMAL);
				// The sound prompt reads the texts again in the chosen language on entry.
				nextScreen = SCREEN_SOUND_PROMPT;
				leftBarVisible = false;
				rightBarVisible = false;
				break;

			case SCREEN_SOUND_PROMPT: {
				// demoMode is set again from fullVersion on every frame of this screen.
				String full = fullVersion ? "true" : "false";
				if (full.equals("false")) {
					demoMode = true;
				} else {
					demoMode = false;
				}

				// Action 6 turns sound, music and hints on; 5, KEY_NUM5, 7 and -1001 below turn
				// them all off; both paths go to the splash sequence.
				if (action == 6) {
					soundEffectsOn = true;
					musicOn = true;
					hintsOn = true;
					needsRedraw = true;
					menuBusy = false;
					leftBarVisible = false;
					rightBarVisible = false;
					nextScreen = SCREEN_SPLASH;
					break;
				}
				if ((action != 5) && (action != Canvas.KEY_NUM5) && (action != 7) && (action != -1001)) {
					break;
				}
				soundEffectsOn = false;
				musicOn = false;
				hintsOn = false;
				needsRedraw = true;
				menuBusy = false;
				leftBarVisible = false;
				rightBarVisible = false;
				nextScreen = SCREEN_SPLASH;
				break;
			}

			case SCREEN_OPERATOR:
				// Any of 5, KEY_NUM5 or 7 returns to the main menu.
				if ((action != 5) && (action != Canvas.KEY_NUM5) && (action != 7)) {
					break;
				}
				needsRedraw = true;
				menuBusy = false;
				leftBarVisible = false;
				rightBarVisible = false;
				nextScreen = SCREEN_MAINMENU;
				break;

			default:
				break;
		}
		// Clearing the action here means a key is consumed even by screens that ignore it.
		gameCanvas.resetAction();
	}

	public final void drawBottomBars() {
		// Each bar is a 52-pixel-wide yellow box with a black line along its top and inner side,
		// and its label is centered at x 26 on the left or canvasWidth - 26 on the right. With an
		// 8-pixel font the bar is 11 pixels tall and text sits 2 pixels below its top line. A
		// visible bar needs non-null text, because measureText reads it.
		int width, barHeight = fontHeight(FONT_SMALL) + 3;

		// Left bottom bar
		if (leftBarVisible) {
			graphics.setColor(0x000000);
			graphics.drawLine(0, canvasHeight - barHeight, 52, canvasHeight - barHeight);
			graphics.drawLine(52, canvasHeight - barHeight, 52, canvasHeight);

			graphics.setColor(0xFFD400);
			graphics.fillRect(0, canvasHeight - barHeight + 1, 52, barHeight - 1);

			width = measureText(leftBarText, FONT_SMALL);
			drawText(leftBarText, 26 - width / 2, canvasHeight - barHeight + 2, FONT_SMALL, false);
		}

		// Right side
		if (rightBarVisible) {
			graphics.setColor(0x000000);
			graphics.drawLine(this.canvasWidth - 52, canvasHeight - barHeight, this.canvasWidth, canvasHeight - barHeight);
			graphics.drawLine(this.canvasWidth - 52, canvasHeight - barHeight, this.canvasWidth - 52, canvasHeight);
			graphics.setColor(0xFFD400);
			graphics.fillRect(this.canvasWidth - 52 + 1, canvasHeight - barHeight + 1, 51, barHeight - 1);

			width = measureText(rightBarText, FONT_SMALL);
			drawText(rightBarText, this.canvasWidth - 26 - width / 2, canvasHeight - barHeight + 2, FONT_SMALL, false);
		}
	}

	// Draw the popup box and its message for the current screen
	public final void drawCenterPopup() {
		// Draws only while menuBusy is set: the popup frame is centered on the canvas, then the
		// message is chosen by screen.
		if (!menuBusy) return;

		if (popupSprite != null) {
			int x = this.canvasWidth / 2 - popupSprite.frameWidth / 2;
			int y = canvasHeight / 2 - popupSprite.frameHeight / 2;
			popupSprite.paintAnchored(graphics, x, y, 0, 0, 0);
		} else {
			graphics.setColor(0xffffff);
		}

		switch (screenId) {
			case SCREEN_MAINMENU:
				scrollOffset = 0;
				drawWrappedMenu(quitQuestion, 0, 0, FONT_POPUP, true, true, false);
				return;

			case SCREEN_GAME:
				// Game state 13 shows instructionsText in FONT_SMALL instead of the quit question.
				if (game.state == 13) {
					scrollOffset = 0;
					drawWrappedMenu(instructionsText, 0, 0, FONT_SMALL, true, true, false);
					return;
				}
				scrollOffset = 0;
				drawWrappedMenu(gameQuitQuestion, 0, 0, FONT_POPUP, true, true, false);
				break;

			case SCREEN_OPTIONS:
				if (!demoMode) {
					if (selectedIndex == 0) {
						String onOffText = Main.onText;
						if (!soundEffectsOn) onOffText = offText;
						int labelWidth;
						// The sound label plus two spaces is drawn in FONT_POPUP and the on or off
						// word follows at the x drawText returns, in FONT_LARGE; the pair is
						// centered as one unit by their combined width.
						int totalWidth = (labelWidth = measureText(soundLabel + "  ", FONT_POPUP)) + measureText(onOffText, FONT_LARGE);
						int x = this.canvasWidth / 2 - totalWidth / 2;
						drawText(onOffText, drawText(soundLabel + "  ", x, canvasHeight / 2 - fontHeight(FONT_POPUP) / 2, FONT_POPUP, false), canvasHeight / 2 - fontHeight(FONT_LARGE) / 2, FONT_LARGE, false);
						return;
					}
					if (selectedIndex == 1) {
						scrollOffset = 0;
						drawWrappedMenu(resetScoresQuestion, 0, 0, FONT_POPUP, true, true, false);
						return;
					}
					break;
				}
				if (demoMode) {
					scrollOffset = 0;
					drawWrappedMenu(resetScoresQuestion, 0, 0, FONT_POPUP, true, true, false);
					return;
				}
				break;

			case SCREEN_SCORES_CLEARED:
				scrollOffset = 0;
				drawWrappedMenu(scoresResetText, 0, 0, FONT_POPUP, true, true, false);
				return;

			case SCREEN_SOUND_PROMPT:
				scrollOffset = 0;
				drawWrappedMenu(soundQuestion, 0, 0, FONT_POPUP, true, true, false);
				return;

			case SCREEN_OPERATOR:
				scrollOffset = 0;
				drawWrappedMenu(operatorText, 0, 0, FONT_POPUP, true, true, false);
				return;

			default:
				break;
		}
	}

	// Format score as a zero-padded string
	public final String formatScore(int score) {
		// Pads to seven digits and appends an apostrophe, drawn by the number fonts as glyph 11.
		// Examples: 0 gives 0000000', 4213 gives 0004213', 1234567 gives 1234567'; a negative
		// score takes the last branch, so -5 gives -5'.
		String text;
		if (score == 0) { text = "0000000'"; } else
		if ((score > 0) && (score < 10)) { text = "000000" + score + "'"; } else
		if ((score >= 10) && (score < 100)) { text = "00000" + score + "'"; } else
		if ((score >= 100) && (score < 1000)) { text = "0000" + score + "'"; } else
		if ((score >= 1000) && (score < 10000)) { text = "000" + score + "'"; } else
		if ((score >= 10000) && (score < 100000)) { text = "00" + score + "'"; } else
		if ((score >= 100000) && (score < 1000000)) { text = "0" + score + "'"; } else
		if (score >= 1000000) { text = "" + score + "'"; } else
		{ text = score + "'"; }

		return text;
	}

	// Draw the centered menu list with the pointer at the selected item
	public final void drawMenuItems() {
		// Centers the list: menuHeight is n rows of FONT_LARGE height plus n - 1 gaps. Example:
		// five main-menu rows, a 10-pixel font and a 128-pixel canvas give 5 * 10 + 4 * 2 = 58 and
		// a top y of 64 - 29 = 35. Options adds one extra row to the height, which raises its list
		// by about half a row.
		int spacing = 2;
		if (screenId == SCREEN_OPTIONS) spacing = 6;

		int maxWidth = 0;
		if (screenId == SCREEN_MAINMENU) maxWidth = 10;

		int menuHeight = (menuCount - 1) * spacing + menuCount * fontHeight(FONT_LARGE);
		if (screenId == SCREEN_OPTIONS) menuHeight += spacing + fontHeight(FONT_LARGE);

		int y;
		// The pointer is centered on the first row and raised 2 pixels, then moved down by
		// selectedIndex rows of font height plus spacing; pointerSprite must be loaded for any
		// list screen to draw.
		int pointerY = (y = canvasHeight / 2 - menuHeight / 2) + fontHeight(FONT_LARGE) / 2 - pointerSprite.frameHeight / 2;
		pointerY -= 2;

		for (int i = 0; i < menuCount; i++) {
			int menuWidth = measureText(menuItems[i], FONT_LARGE);
			if (maxWidth < menuWidth) {
				maxWidth = menuWidth;
			}
		}
		// x is based on the widest item; the main menu and options reduce that width by 20, which
		// moves the list and pointer 10 pixels right.
		if ((screenId == SCREEN_MAINMENU) || (screenId == SCREEN_OPTIONS)) maxWidth -= 20;

		int x;
		int pointerX = (x = this.canvasWidth / 2 - maxWidth / 2) - pointerSprite.frameWidth - 2;
		int spaceY = fontHeight(FONT_LARGE) + spacing;

		// Draw list of menu items
		for (int i = 0; i < menuCount; i++) {
			// Items and pointer are both drawn 4 pixels left of the computed positions.
			drawText(menuItems[i], x - 4, y + i * fontHeight(FONT_LARGE) + spacing * i, FONT_LARGE, false);
		}

		pointerSprite.paintAnchored(graphics, pointerX - 4, pointerY + selectedIndex * spaceY, 0, 0, 0);
	}

	// Write byte value to record buffer
	public final void writeByte(int value) {
		// Writes at bufferPos and advances it; openWriteBuffer must have allocated the buffer, and
		// its 256 bytes bound what one record can hold.
		recordBuffer[bufferPos++] = (byte) value;
	}

	public final void writeShort(int value) {
		// Little-endian: low byte first; writeByte keeps only the low 8 bits of value >> 8.
		writeByte(value & 0xff);
		writeByte(value >> 8);
	}

	public final void writeInt(int value) {
		// Example: 1000 is written as the bytes 0xE8, 0x03, 0x00, 0x00.
		writeShort(value & 0xffff);
		writeShort(value >> 16);
	}

	public final void writeBoolean(boolean value) {
		writeByte((value) ? 1 : 0);
	}

	// Read unsigned byte from record buffer
	public final int readUnsignedByte() {
		byte input;
		// Java bytes are signed, so the stored 0xE8 reads as -24 and adding 256 gives 232.
		if ((input = recordBuffer[bufferPos++]) >= 0) {
			return input;
		}
		return input + 256;
	}

	public final int readUnsignedShort() {
		// Operands are evaluated left to right, so the first byte read becomes the low one,
		// matching writeShort.
		return readUnsignedByte() | readUnsignedByte() << 8;
	}

	public final int readInt() {
		// The second short fills the top 16 bits, so a written -1, four 0xFF bytes, reads back as
		// -1.
		return readUnsignedShort() | readUnsignedShort() << 16;
	}

	public final boolean readBoolean() {
		// Only a byte of exactly 1 reads as true, which is what writeBoolean writes.
		if (readUnsignedByte() == 1) return true;
		return false;
	}

	/**
	 * Returns the id of the first record the enumeration yields, which is the saved state since
	 * saveRecord keeps one record per store; on a RecordStoreException it returns -1.
	 */
	private final int readFirstRecordId(RecordStore store) {
		RecordEnumeration re = null;
		try {
			int id = (re = store.enumerateRecords(null, null, false)).nextRecordId();
			re.destroy();
			return id;
		} catch (RecordStoreException e) {
			re.destroy();
			return -1;
		}
	}

	// Read record from record store into buffer
	public final boolean openRecord(String recordStoreName) {
		try {
			// Opened without creation, so a missing store throws and the method returns false,
			// sending loadScreenState to its defaults; bufferPos restarts at 0 for the reads that
			// follow.
			RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, false);
			recordBuffer = recordStore.getRecord(readFirstRecordId(recordStore));
			recordStore.closeRecordStore();
			bufferPos = 0;
			return true;
		} catch (RecordStoreException e) {
			System.out.println("Exceptio nin record sotre opening :" + e.toString());
			return false;
		}
	}

	// Release the record buffer
	public final void closeWriteBuffer() {
		recordBuffer = null;
		bufferPos = 0;
	}

	public final void openWriteBuffer() {
		// 256 bytes is more than the 24 that saveAllState writes.
		recordBuffer = new byte[256];
		bufferPos = 0;
	}

	// Write record data back to record store
	public final void saveRecord(String recordStoreName) {
		try {
			RecordStore recordStore;
			// The store is created if missing; the first save adds a record and later saves
			// overwrite the first record in place, writing only the first bufferPos bytes.
			if ((recordStore = RecordStore.openRecordStore(recordStoreName, true)).getNumRecords() == 0) {
				recordStore.addRecord(recordBuffer, 0, bufferPos);
			} else {
				recordStore.setRecord(readFirstRecordId(recordStore), recordBuffer, 0, bufferPos);
			}

			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}

		// Close buffer afterwards
		recordBuffer = null;
		bufferPos = 0;
	}

	// Load the first group of texts from the language file
	public final void loadTexts() {
		try {
			// Reads the first 13 strings of the language file with readUTF, in the fixed order the
			// file stores them; readTextGroup case 0 skips exactly these 13 when the rest of the
			// file is read.
			InputStream resourceAsStream = getClass().getResourceAsStream("/text/" + fatSizeDir + "/" + languageCode + ".bin");
			DataInputStream stream = new DataInputStream(resourceAsStream);

			langText1 = wrapText(stream.readUTF(), FONT_SMALL, false);
			langText2 = wrapText(stream.readUTF(), FONT_SMALL, false);
			langText3 = wrapText(stream.readUTF(), FONT_SMALL, false);
			langText4 = wrapText(stream.readUTF(), FONT_SMALL, false);
			langText5 = wrapText(stream.readUTF(), FONT_SMALL, false);
			langText6 = wrapText(stream.readUTF(), FONT_SMALL, false);
			defaultLeftText = wrapText(stream.readUTF(), FONT_SMALL, false);
			defaultRightText = wrapText(stream.readUTF(), FONT_SMALL, false);
			loadingText = wrapText(stream.readUTF(), FONT_SMALL, false);
			hintText = wrapText(stream.readUTF(), FONT_SMALL, false);
			rightHintText = wrapText(stream.readUTF(), FONT_SMALL, false);
			leftHintText = wrapText(stream.readUTF(), FONT_SMALL, false);
			// soundQuestion is shown inside the popup, so it is wrapped to the popup width, and
			// popupSprite must be loaded before this runs.
			soundQuestion = wrapText(stream.readUTF(), FONT_POPUP, true);

			// If reading fails partway, the fields already read keep their new values and the rest
			// keep their old ones.
			resourceAsStream.close();
		} catch (IOException e) {
			System.out.println(" exception erhe can be catched yo" + e);
		}
	}

	public final void openTextStream() {
		// Opens a second stream on the same file for SCREEN_LOADING, which reads it over 25 frames
		// through readTextGroup.
		textStream = getClass().getResourceAsStream("/text/" + fatSizeDir + "/" + languageCode + ".bin");
		dataStream = new DataInputStream(textStream);
	}

	public final void closeTextStream() {
		try {
			textStream.close();
		} catch (IOException e) {
			System.out.println("" + e);
		}
	}

	// Read one group of texts from the open language file
	public final void readTextGroup(int group, DataInputStream dataStream) {
		try {
			// group is the loading step minus 4, from 0 to 24; each case reads a fixed number of
			// strings, so the cases must run in order on one stream and their counts must match
			// the file. Strings that are not kept must still be read to keep the stream position.
			switch (group) {
				case 0:
					// Skip the texts already read by loadTexts
					dataStream.readUTF();
					dataStream.readUTF();
					dataStream.readUTF();
					dataStream.readUTF();
					dataStream.readUTF();
					dataStream.readUTF();
					dataStream.readUTF();
					dataStream.readUTF();
					dataStream.readUTF();
					dataStream.readUTF();
					dataStream.readUTF();
					dataStream.readUTF();
					dataStream.readUTF();
					break;
				case 1:
					hudScoreLabel = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					hudHeightLabel = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					pauseText = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					pauseHint = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					playMenuItem = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				case 2:
					optionsMenuItem = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					highScoresMenuItem = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					helpMenuItem = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					aboutMenuItem = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					soundLabel = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				case 3:
					// The first two strings of this group are read and discarded.
					wrapText(dataStream.readUTF(), FONT_SMALL, false);
					wrapText(dataStream.readUTF(), FONT_SMALL, false);
					resetScoresItem = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					backText = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					helpItem1 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				case 4:
					helpItem2 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					helpItem3 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					helpItem4 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					characterName1 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					characterName2 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				case 5:
					characterName3 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					characterName4 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					characterName5 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					characterName6 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					aboutBody = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				case 6:
					playAgainText = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					mainMenuText = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					resultsHeading = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					rankTextLow = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					rankTextMid = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				case 7:
					rankTextHigh = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					rankTextTop = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					rankTextBest = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					scoreLabel = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					bestHeightLabel = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				case 8:
					rankLabel = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					// Popup texts such as gameQuitQuestion, quitQuestion, resetScoresQuestion and
					// scoresResetText are wrapped to the popup width, which relies on popupSprite,
					// loaded at step 2.
					gameQuitQuestion = wrapText(dataStream.readUTF(), FONT_POPUP, true);
					exitText = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					toggleText = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					confirmResetText = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				case 9:
					quitQuestion = wrapText(dataStream.readUTF(), FONT_POPUP, true);
					// onText and offText are static and read by the sound toggle in
					// drawCenterPopup.
					onText = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					offText = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					resetScoresQuestion = wrapText(dataStream.readUTF(), FONT_POPUP, true);
					scoresResetText = wrapText(dataStream.readUTF(), FONT_POPUP, true);
					break;
				case 10:
					dataText1 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					dataText2 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					dataText3 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					launchText = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					dataText5 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				case 11:
					hitText = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					dataText7 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					dataText8 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					dataText9 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					dataText10 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				case 12:
					dataText11 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					dataText12 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					dataText13 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					dataText14 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					matchText = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				case 13:
					dataText16 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					readyText = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					resultTitle = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					resultSubtitle = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					dataText20 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				case 14:
					queueLabel = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					itemText2 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					helpBody1 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				case 15:
					// From this group on, one long body text is read per loading step.
					helpBody2 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				case 16:
					characterBody4 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				case 17:
					characterBody5 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				case 18:
					characterBody1 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				case 19:
					characterBody6 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				case 20:
					characterBody3 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				case 21:
					characterBody2 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				case 22:
					helpBody4 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				case 23:
					// instructionsText is wrapped to the popup width, since drawCenterPopup shows
					// it inside the popup during game state 13.
					instructionsText = wrapText(dataStream.readUTF(), FONT_SMALL, true);
					break;
				case 24:
					endText1 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					endText2 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					endText3 = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					displayScore = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					backToOptionsText = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					wrapText(dataStream.readUTF(), FONT_SMALL, false);
					operatorText = wrapText(dataStream.readUTF(), FONT_SMALL, false);
					break;
				default:
					break;
			}
		} catch (IOException e) {
			System.out.println("" + e);
		}
	}

	// Draw intro overlay
	public final void drawIntroOverlay(Graphics g) {
		// Draws the centered popup with loadingText in FONT_POPUP; popupSprite must be loaded
		// whenever introDrawn is set.
		if (!introDrawn) return;

		int x = this.canvasWidth / 2 - popupSprite.frameWidth / 2;
		int y = canvasHeight / 2 - popupSprite.frameHeight / 2;
		popupSprite.paintAnchored(graphics, x, y, 0, 0, 0);

		drawText(loadingText, 0, canvasHeight / 2 - fontHeight(FONT_POPUP) / 2, FONT_POPUP, true);
	}

	// Draw loading progress bar for the current loading step
	public final void drawLoadingBar(Graphics g, boolean reset) {
		// Background and logo are drawn when present, then loadingText 35 pixels above the bottom
		// and a bar whose top is 24 pixels above it.
		if (splashImage != null) splashImage.paintAnchored(graphics, 0, 0, 0, 0, 0);

		if (gameLogo != null) gameLogo.paintAnchored(graphics, this.canvasWidth / 2 - gameLogo.frameWidth / 2, (canvasHeight - gameLogo.frameHeight) / 2 - 2 + 15, 0, 0, 0);
		drawText(loadingText, 0, canvasHeight - 35, FONT_POPUP, true);
		int width = this.canvasWidth - 60;
		// Fill width in 16.16 fixed point, width * animFrame / animFrameCount + 1. Example: a
		// 128-pixel canvas gives width 68; at step 10 of 29, (68 << 16) / 29 = 153670, times 10
		// and shifted down by 16 gives 23, so barWidth is 24 and the fill inside the 1-pixel
		// border is 22 pixels.
		int barWidth = ((width << 16) / animFrameCount * animFrame >> 16) + 1;

		graphics.setColor(0x000000);
		graphics.fillRect(this.canvasWidth / 2 - width / 2, canvasHeight - 10 - 14, width, 10);
		graphics.setColor(0xFEA104);
		graphics.fillRect(this.canvasWidth / 2 - width / 2 + 1, canvasHeight - 10 - 14 + 1, width - 2, 8);
		graphics.setColor(0xFF4903);
		graphics.fillRect(this.canvasWidth / 2 - width / 2 + 1, canvasHeight - 10 - 14 + 1, barWidth - 2, 8);
		// With reset, splashImage is released after being painted once, so later calls draw no
		// background image.
		if (reset) splashImage = null;
	}

	public final void initSoundFlags() {
		// Java initialises the array to false, so no sound starts muted.
		soundMuted = new boolean[soundCount];
	}

	public final void playSoundEffect(int soundId) {
		// Bypass sound if disabled by the settings
		if (!isSoundAllowed(soundId)) return;

		// soundMuted must already be allocated, which startApp does, and soundId must be below
		// soundCount.
		if (soundMuted[soundId]) return;

		// Request sound from sound player
		SoundPlayer.requestTrack(soundId);
	}

	public final boolean isSoundAllowed(int trackId) {
		// Ids 0 to 8 need soundEffectsOn, ids 9 to 16 need both soundEffectsOn and hintsOn, and
		// other ids pass unless demoMode is set. Example: id 9, requested by the first splash,
		// plays only with effects and hints both on.
		if (demoMode) return false;

		if ((trackId >= 0) && (trackId <= 8) && !soundEffectsOn) {
			return false;
		}
		if ((trackId >= 9) && (trackId <= 16)) {
			if (!soundEffectsOn) return false;
			if (!hintsOn) return false;
		}

		return true;
	}

	// Read the operator menu and logo from the application properties
	final void readOperatorProps() {
		// Operator-Menu supplies the text of the extra main-menu row and turns it on;
		// Operator-Logo names the image that SCREEN_OPERATOR shows.
		getAppProperty("Operator-Url");
		operatorMenuName = getAppProperty("Operator-Menu");
		operatorLogoName = getAppProperty("Operator-Logo");
		if (operatorMenuName != null) {
			operatorMenuFlag = 1;
		}
	}
}
