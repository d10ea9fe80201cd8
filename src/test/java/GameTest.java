/*
 * Plays real games frame by frame and checks loading, launch, flight, hits, reels, strikes, dives,
 * the plane, pausing, results and sound. Each test builds its own phone. toPowerMeter and launch
 * repeat the key sequence every flight test needs, and arrangeHit stages a collision by moving a
 * character and the flyer into place before frames run. runWhile steps frames while a state lasts,
 * so tests wait on state changes instead of fixed frame counts. The expected numbers follow the
 * same fixed-point rules that GameRulesTest checks one call at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * The in-game jobs, each started from the main menu by key presses in MicroEmulator and then run
 * frame by frame (the canvas thread stopped, 70 ms frames) through Main, CatapultScene, Catapult,
 * Character, TileMap and SpriteSheet as Main joins them.
 */
public class GameTest
{
	/**
	 * Set by each test; stop() uses phone, so every test must start one.
	 */
	private Phone phone;
	private Object scene;
	private Object flyer;

	@After
	public void stop() throws Exception
	{
		phone.stop();
	}

	/** Main menu, Play, loading, the first-game instructions dismissed: the power meter, frozen. */
	private void toPowerMeter() throws Exception
	{
		phone = Phone.start(false).toMainMenu(0, false);
		phone.freeze();
		// SELECT on Play, 19 frames of loading, then SELECT dismisses the first-game instructions
		// and leaves the power meter running.
		phone.tap(Phone.SELECT);
		phone.frames(19);
		scene = phone.get("game");
		flyer = Phone.get(scene, "catapult");
		phone.tap(Phone.SELECT);
	}

	/** Fixes the power after powerFrames frames and the angle after angleFrames: the launch. */
	private void launch(int powerFrames, int angleFrames) throws Exception
	{
		phone.frames(powerFrames);
		phone.tap(Phone.SELECT);
		phone.frames(angleFrames);
		phone.tap(Phone.SELECT);
	}

	private int scene(String field) throws Exception
	{
		return (Integer) Phone.get(scene, field);
	}

	private int flyer(String field) throws Exception
	{
		return (Integer) Phone.get(flyer, field);
	}

	private Object character(int index) throws Exception
	{
		// characters is read through Array.get because its element type is not known here.
		return Array.get(Phone.get(scene, "characters"), index);
	}

	/** Puts character c on screen as the current one, the flyer falling onto it on frames the host's hit test handles. */
	private void arrangeHit(int c) throws Exception
	{
		// currentChar is set before showCharacterLine so the scene uses c; the target stands 60
		// pixels past the camera and the flyer 15 pixels above it with no speed, so the next
		// frames bring the contact.
		Phone.set(scene, "currentChar", c);
		Phone.call(scene, "showCharacterLine");
		Object target = character(c);
		Phone.call(target, "show");
		Phone.set(target, "posX", scene("cameraX") + 60);
		Phone.call(flyer, "setX", scene("cameraX") + 60);
		Phone.call(flyer, "setY", (Integer) Phone.get(target, "posY") - 15);
		Phone.set(flyer, "velX", 0);
		Phone.set(flyer, "velY", 0);
		Phone.set(flyer, "frame", 0);
		Phone.set(scene, "launched", false);
	}

	/** Runs frames until the scene leaves the state or the count runs out. */
	private void runWhile(int state, int most) throws Exception
	{
		// most bounds the wait, so a state that never ends makes the later asserts fail instead of
		// hanging the test.
		for (int n = 0; n < most && scene("state") == state; n++)
			phone.frames(1);
	}

	@Test
	public void startingAGameLoadsInEighteenStepsShowsTheInstructionsOnceAndLaunchesAsChosen() throws Exception
	{
		phone = Phone.start(false).toMainMenu(0, false);
		phone.freeze();
		phone.tap(Phone.SELECT);
		// Three frames in, the loader reports 18 steps; the right soft key cancels, and 31 frames
		// return to the menu with no game kept.
		phone.frames(3);
		assertEquals(18, phone.get("animFrameCount"));
		phone.tap(Phone.SOFT_RIGHT);
		phone.frames(31);
		assertEquals(Phone.MAINMENU, phone.get("screenId"));
		assertNull(phone.get("game"));

		phone.tap(Phone.SELECT);
		// After 17 frames loading is still going; 2 more frames finish it.
		phone.frames(17);
		assertEquals(true, phone.get("loadingScreens"));
		phone.frames(2);
		assertEquals(false, phone.get("loadingScreens"));
		scene = phone.get("game");
		flyer = Phone.get(scene, "catapult");
		// State 13 shows the instructions with the bar up; SOFT_LEFT starts play in state 0 and
		// saves the flag, byte 3 of the record, as 0.
		assertEquals(13, scene("state"));
		assertEquals(true, phone.get("menuBusy"));
		assertEquals(phone.get("playMenuItem"), phone.get("leftBarText"));
		phone.tap(Phone.SOFT_LEFT);
		assertEquals(0, scene("state"));
		assertEquals(false, phone.get("instructionsOn"));
		assertEquals(0, FrontEndTest.record()[3]);

		// Six frames on the power meter, three on the angle.
		launch(6, 3);
		int powerLevel = scene("powerLevel");
		int angleIndex = scene("angleIndex");
		assertEquals(3, scene("state"));
		// Power and spin units for each angle index, counted from 1. For example, power level 15
		// gives 15 * 10 / 15 * 2 = 20 and an interval of 10; angle 4 takes {11, 8}, so power is 11
		// * 10 / 10 * 10 = 110, spin is 80, and velX is 724 * (11 << 7) = 1019392.
		int[][] table = { { 20, 0 }, { 17, 2 }, { 14, 5 }, { 11, 8 }, { 8, 11 }, { 5, 14 }, { 2, 17 }, { 0, 20 } };
		int interval = 200 / (powerLevel * 10 / 15 * 2);
		int power = table[angleIndex - 1][0] * 10 / interval * 10;
		int spin = table[angleIndex - 1][1] * 10 / interval * 10;
		assertEquals(power, flyer("power"));
		assertEquals(spin, flyer("spin"));
		assertEquals(724 * (power / 10 << 7), flyer("velX"));
		assertEquals(-724 * (spin / 10 << 7), flyer("velY"));
		// Five frames later power and angle have not changed, and the flyer has moved past x 100.
		phone.frames(5);
		assertEquals(powerLevel, scene("powerLevel"));
		assertEquals(angleIndex, scene("angleIndex"));
		assertTrue(flyer("posX") > 100);
	}

	@Test
	public void flightFallsBouncesScrollsAndShowsItsReadoutsAndTheHighView() throws Exception
	{
		toPowerMeter();
		launch(12, 4);
		int velX = flyer("velX");
		int velY = flyer("velY");
		// One frame: friction takes 3000 from velX and gravity adds 57000 to velY; the camera
		// trails the flyer by 40 pixels.
		phone.frames(1);
		assertEquals(velX - 3000, flyer("velX"));
		assertEquals(velY + 57000, flyer("velY"));
		assertEquals(flyer("posX") - 40, scene("cameraX"));

		// Hills follow the camera in the same frame, clouds (drawn at a sixteenth) a frame later.
		int hill = ((int[]) Phone.get(scene, "hillX"))[0];
		int camera = scene("cameraX");
		phone.frames(1);
		int moved = scene("cameraX") - camera;
		assertEquals(hill - moved, ((int[]) Phone.get(scene, "hillX"))[0]);
		int cloud = ((int[]) Phone.get(scene, "cloudX"))[1];
		phone.frames(1);
		assertEquals(cloud - moved, ((int[]) Phone.get(scene, "cloudX"))[1]);

		// The next ground contact keeps 60 % of the fall and turns it upward.
		while (flyer("velY") <= 0)
		{
			Phone.set(scene, "launched", true);
			phone.frames(1);
		}
		// The first loop runs until the flyer falls; the second keeps the last downward speed
		// before contact. Gravity adds 57000 in the contact frame, and falling - 10 * falling / 25
		// keeps 60 %, so 1000000 turns into -600000.
		int before = flyer("velY");
		while (flyer("velY") > 0)
		{
			before = flyer("velY");
			Phone.set(scene, "launched", true);
			phone.frames(1);
		}
		int falling = before + 57000;
		assertEquals(-(falling - 10 * falling / 25), flyer("velY"));

		int distance = scene("distance");
		// distance counts 8-pixel steps above 128 - 20: posY 40 gives (128 - 60) / 8 = 8, shown as
		// "008'".
		assertEquals(-(flyer("posY") + 20 - 128) / 8, distance);
		assertEquals((distance < 10 ? "00" : "0") + distance + "'", Phone.get(scene, "heightText"));
		// The score shows scoreRaw / 16 padded to six digits.
		assertEquals(String.format("%06d'", scene("scoreRaw") / 16), Phone.get(scene, "scoreText"));

		// Past the third map section the scenery starts again after the first.
		int widthA = scene("widthA");
		int widthC = scene("widthC");
		// Placing the flyer 45 pixels past widthC makes the camera wrap back near the first
		// section while it still trails by 40.
		Phone.call(flyer, "setX", widthC + 45);
		Phone.set(scene, "launched", true);
		phone.frames(1);
		assertTrue(scene("cameraX") < widthA + 100);
		assertEquals(flyer("posX") - 40, scene("cameraX"));

		// Above the screen the flyer is drawn at the centre.
		Phone.call(flyer, "setY", -200);
		Phone.set(flyer, "velY", -400000);
		phone.frames(1);
		assertTrue(scene("distance") > 20);
		// Pixel (64,64) of the screen buffer is compared with pixel (0,0) of the image of the
		// flyer's current sprite.
		Image screen = (Image) phone.get("gameCanvas.buffer");
		Image sheet = (Image) Phone.get(Phone.get(flyer, "current"), "image");
		int[] pixel = new int[2];
		screen.getRGB(pixel, 0, 1, 64, 64, 1, 1);
		sheet.getRGB(pixel, 1, 1, 0, 0, 1, 1);
		assertEquals(pixel[1], pixel[0]);
	}

	@Test
	public void aHitPlacesTheFlyerOnTheCharacterRunsItsReactionAndTheQueueMovesOn() throws Exception
	{
		toPowerMeter();
		launch(12, 4);
		phone.frames(2);
		// Two frames into the flight, character 0 is staged under the flyer.
		arrangeHit(0);
		int spin = flyer("spin");
		runWhile(3, 3);
		// State 6 follows the hit, with the flyer placed 16 pixels right of and 13 pixels above
		// the character's position.
		assertEquals(6, scene("state"));
		Object brian = character(0);
		assertEquals((Integer) Phone.get(brian, "posX") + 16, flyer("posX"));
		assertEquals((Integer) Phone.get(brian, "posY") - 13, flyer("posY"));
		// The reaction runs through states 6 and 7 and back to the flight state 3.
		runWhile(6, 40);
		runWhile(7, 40);
		assertEquals(3, scene("state"));
		// addPower(10) at the design width of 600: 10 x 100 / scaleX (10).
		assertEquals(100, flyer("power"));
		assertEquals(spin + 100, flyer("spin"));
		assertEquals(phone.get("dataText2"), Phone.get(scene, "speechText"));

		int next = scene("nextChar");
		int afterNext = scene("afterNextChar");
		// One pixel left of the camera's view the character leaves; in the next frame the queue
		// moves on, and the new current character is placed at targetX.
		Phone.set(brian, "posX", scene("cameraX") - (Integer) Phone.get(brian, "width") - 1);
		phone.frames(1);
		assertEquals(next, scene("currentChar"));
		assertEquals(afterNext, scene("nextChar"));
		assertEquals(scene("targetX"), Phone.get(character(next), "posX"));

		// Character 1's hit leads to state 9 and then to 4 instead of back to flight.
		arrangeHit(1);
		runWhile(3, 3);
		assertEquals(9, scene("state"));
		runWhile(9, 60);
		assertEquals(4, scene("state"));
	}

	@Test
	public void reelsSpinLockOneByOneAndAMatchGivesTheBonus() throws Exception
	{
		toPowerMeter();
		launch(12, 4);
		// A copy, because the live array changes as the reels spin; three frames change every
		// reel.
		int[] reels = ((int[]) Phone.get(scene, "wheelFrames")).clone();
		phone.frames(3);
		for (int i = 0; i < 3; i++)
			assertNotEquals(reels[i], ((int[]) Phone.get(scene, "wheelFrames"))[i]);
		int frames = 0;
		// From spinTimer 0 the first lock arrives on frame 4096 / 179 + 1 = 23: 22 steps of 179
		// make 3938, still below 4096, and the 23rd makes 4117.
		Phone.set(scene, "spinTimer", 0);
		while (scene("lockedCount") == 0)
		{
			Phone.set(scene, "launched", true);
			phone.frames(1);
			frames++;
		}
		assertEquals(4096 / 179 + 1, frames);
		assertTrue(((boolean[]) Phone.get(scene, "wheelLocked"))[0]);
		// Once locked, reel 0 keeps its symbol through six more frames.
		int locked = ((int[]) Phone.get(scene, "wheelFrames"))[0];
		phone.frames(6);
		assertEquals(locked, ((int[]) Phone.get(scene, "wheelFrames"))[0]);

		// Locked reel 0 shows 2 and the other two show 4; the hit on character 2 then brings state
		// 5 with matchCount 0.
		int[] symbols = (int[]) Phone.get(scene, "wheelFrames");
		symbols[0] = 2;
		symbols[1] = symbols[2] = 4;
		arrangeHit(2);
		runWhile(3, 3);
		assertEquals(5, scene("state"));
		assertEquals(0, scene("matchCount"));
		// SELECT in state 5 fires, giving state 6; the bonus adds 15 * 100 / 10 = 150 to spin, the
		// reels unlock and dataText10 is spoken.
		phone.tap(Phone.SELECT);
		assertEquals(6, scene("state"));
		assertEquals(true, Phone.get(scene, "fired"));
		int spin = flyer("spin");
		runWhile(6, 40);
		runWhile(7, 60);
		assertEquals(0, scene("lockedCount"));
		assertEquals(spin + 15 * 100 / 10, flyer("spin"));
		assertEquals(phone.get("dataText10"), Phone.get(scene, "speechText"));

		// Three hearts (symbol 7) clear the reels and add a shot while there are fewer than three.
		Phone.set(scene, "ammo", 2);
		int[] hearts = (int[]) Phone.get(scene, "wheelFrames");
		hearts[0] = hearts[1] = hearts[2] = 7;
		Phone.call(scene, "lockWheel");
		Phone.call(scene, "lockWheel");
		// With spinTimer at 4096 the third reel locks on the next frame, completing three hearts:
		// the locks clear and ammo goes from 2 to 3.
		Phone.set(scene, "spinTimer", 4096);
		Phone.set(scene, "launched", true);
		phone.frames(1);
		assertEquals(0, scene("lockedCount"));
		assertEquals(3, scene("ammo"));

		// Key 0 clears three locked reels.
		hearts[0] = 1;
		Phone.call(scene, "lockWheel");
		Phone.call(scene, "lockWheel");
		Phone.call(scene, "lockWheel");
		assertEquals(3, scene("lockedCount"));
		phone.tap('0');
		assertEquals(0, scene("lockedCount"));
	}

	@Test
	public void selectStrikesInRangeAndDivesFromHighUpButNeitherDuringADive() throws Exception
	{
		toPowerMeter();
		launch(12, 4);
		// At x 400 and y 40 the flyer is in strike range, distance 6 to 20; SELECT strikes in
		// state 8, leaving 4 shots, and the strike adds 100 to power.
		Phone.call(flyer, "setX", 400);
		Phone.call(flyer, "setY", 40);
		Phone.set(flyer, "velY", 0);
		Phone.set(scene, "launched", true);
		phone.frames(1);
		assertTrue(scene("distance") >= 6 && scene("distance") <= 20);
		phone.tap(Phone.SELECT);
		assertEquals(8, scene("state"));
		assertEquals(4, scene("ammo"));
		int power = flyer("power");
		runWhile(8, 40);
		assertEquals(3, scene("state"));
		assertEquals(power + 100, flyer("power"));

		// Without shots SELECT leaves the flight state unchanged.
		Phone.set(scene, "ammo", 0);
		Phone.call(flyer, "setY", 40);
		Phone.set(flyer, "velY", 0);
		phone.frames(1);
		phone.tap(Phone.SELECT);
		assertEquals(3, scene("state"));

		// From y -200 SELECT starts a dive with the throw sprite; during the dive SELECT is
		// refused even with 3 shots, and the dive ends climbing, with velY below zero.
		Phone.call(flyer, "setY", -200);
		Phone.set(flyer, "velY", 0);
		phone.frames(1);
		phone.tap(Phone.SELECT);
		assertEquals(true, Phone.get(flyer, "diving"));
		assertSame(Phone.get(flyer, "throwSprite"), Phone.get(flyer, "current"));
		Phone.set(scene, "ammo", 3);
		Phone.call(flyer, "setY", 40);
		phone.frames(1);
		phone.tap(Phone.SELECT);
		assertEquals(3, scene("state"));
		assertEquals(3, scene("ammo"));
		while ((Boolean) Phone.get(flyer, "diving"))
			phone.frames(1);
		assertTrue(flyer("velY") < 0);
	}

	@Test
	public void thePlaneComesPastAShownScoreOf2000RoamsAndLeavesWhileNoCharacterChanges() throws Exception
	{
		toPowerMeter();
		launch(12, 4);
		// A shown score of 1999 gives no plane even though power crosses half, 290 to 390.
		Phone.set(scene, "scoreRaw", 1999 * 16);
		Phone.set(flyer, "power", 290);
		Phone.call(flyer, "addPower", 10);
		assertEquals(false, Phone.get(scene, "planeActive"));
		Phone.set(scene, "scoreRaw", 2000 * 16);
		// The first roll returns 1 so the plane comes; later rolls are normal.
		Phone.set(scene, "random", new Random()
		{
			private boolean first = true;

			public int nextInt()
			{
				boolean roll = first;
				first = false;
				return roll ? 1 : super.nextInt();
			}
		});
		Phone.set(flyer, "power", 290);
		Phone.call(flyer, "addPower", 10);
		assertEquals(true, Phone.get(scene, "planeActive"));

		int current = scene("currentChar");
		// The current character is moved far to the left, past where it would leave the queue, yet
		// currentChar must not change while the plane is active.
		Phone.set(character(current), "posX", -1000);
		List<Integer> states = new ArrayList<Integer>();
		for (int i = 0; i < 400 && (Boolean) Phone.get(scene, "planeActive"); i++)
		{
			// Each frame the flyer is kept climbing and moving forward so the flight does not end.
			Phone.set(flyer, "velY", -100000);
			Phone.set(flyer, "velX", 1000000);
			Phone.set(scene, "launched", true);
			phone.frames(1);
			if (!states.contains(scene("planeState")))
				states.add(scene("planeState"));
			if ((Boolean) Phone.get(scene, "planeActive"))
				assertEquals(current, scene("currentChar"));
		}
		// The plane passes states 0, 1 and 2 in that order and leaves; only then does the queue
		// move on.
		assertEquals(java.util.Arrays.asList(0, 1, 2), states);
		assertEquals(false, Phone.get(scene, "planeActive"));
		assertNotEquals(current, scene("currentChar"));
	}

	@Test
	public void pauseResumesOrQuitsToTheMenuAndLeftSoftTogglesSound() throws Exception
	{
		toPowerMeter();
		launch(12, 4);
		// The scene takes its key in its own turn, so a frame cut short after it (the host's hit
		// test can throw) does not hand the key on to the next frame.
		phone.send(Phone.SOFT_RIGHT);
		Phone.call(scene, "update", 179);
		Phone.call(scene, "update", 179);
		assertEquals(true, Phone.get(scene, "paused"));
		assertEquals(phone.get("pauseHint"), phone.get("leftBarText"));
		assertEquals(phone.get("pauseText"), phone.get("rightBarText"));
		// While paused, three frames leave posX unchanged.
		int x = flyer("posX");
		phone.frames(3);
		assertEquals(x, flyer("posX"));
		phone.tap(Phone.SELECT);
		assertEquals(false, Phone.get(scene, "paused"));
		// The right soft key pauses, and a second press resumes.
		phone.tap(Phone.SOFT_RIGHT);
		phone.tap(Phone.SOFT_RIGHT);
		assertEquals(false, Phone.get(scene, "paused"));
		// Some phones send -1000 and -1001 for the soft keys.
		phone.tap(-1000);
		assertEquals(true, Phone.get(scene, "paused"));
		phone.tap(-1000);
		assertEquals(false, Phone.get(scene, "paused"));
		// -1001 works as the left soft key, turning effects on from the off start.
		phone.tap(-1001);
		assertEquals(true, phone.get("soundEffectsOn"));

		// The same key, queued and taken in update, turns effects off; a tap turns them on again,
		// and the bar then shows the sound label with the off text.
		phone.send(Phone.SOFT_LEFT);
		Phone.call(scene, "update", 179);
		Phone.call(scene, "update", 179);
		assertEquals(false, phone.get("soundEffectsOn"));
		phone.tap(Phone.SOFT_LEFT);
		assertEquals(true, phone.get("soundEffectsOn"));
		assertEquals(phone.get("soundLabel") + " " + phone.get("offText"), phone.get("leftBarText"));

		// Pause, then the left soft key raises the quit question with its own hints; SELECT quits
		// and drops the game, and 31 frames reach the main menu.
		phone.tap(Phone.SOFT_RIGHT);
		phone.tap(Phone.SOFT_LEFT);
		assertEquals(true, phone.get("menuBusy"));
		assertEquals(phone.get("leftHintText"), phone.get("leftBarText"));
		assertEquals(phone.get("rightHintText"), phone.get("rightBarText"));
		phone.tap(Phone.SELECT);
		assertNull(phone.get("game"));
		phone.frames(31);
		assertEquals(Phone.MAINMENU, phone.get("screenId"));

		// A new game goes straight to state 0, so the instructions show only once.
		phone.tap(Phone.SELECT);
		phone.frames(19);
		assertEquals(0, Phone.get(phone.get("game"), "state"));
	}

	@Test
	public void whenTheFlyerStopsTheResultsShowTheBandScoreAndPlaceAndSaveTheScore() throws Exception
	{
		toPowerMeter();
		launch(12, 4);
		phone.frames(2);
		// A shown score of 600 with a slow ground contact ends the flight in state 12 in a single
		// frame.
		Phone.set(scene, "scoreRaw", 600 * 16);
		Phone.set(scene, "launched", true);
		Phone.call(flyer, "setY", scene("groundY") - 20);
		Phone.set(flyer, "velX", 50000);
		Phone.set(flyer, "velY", 60000);
		phone.frames(1);
		assertEquals(12, scene("state"));
		assertEquals(true, Phone.get(flyer, "finished"));
		assertEquals(phone.get("dataText14"), Phone.get(flyer, "messageText"));
		int score = scene("scoreRaw") / 16;
		runWhile(12, 40);
		assertEquals(4, scene("state"));
		// Waits up to 60 frames for the scene to be dropped, then 31 frames for the results
		// screen.
		for (int i = 0; i < 60 && phone.get("game") != null; i++)
			phone.frames(1);
		phone.frames(31);
		assertEquals(Phone.RESULTS, phone.get("screenId"));
		phone.frames(2);
		assertEquals(score, phone.get("score"));
		// This is the only saved score, so it ranks first at index 0; bytes 4 and 5 of the record
		// hold its low 16 bits, low byte first.
		assertEquals(0, phone.get("rank"));
		assertEquals(score, ((int[]) phone.get("highScores"))[0]);
		byte[] saved = FrontEndTest.record();
		assertEquals(score, saved[4] & 255 | (saved[5] & 255) << 8);
		assertEquals(phone.get("playAgainText"), phone.get("leftBarText"));
		// Under the title: the comment for scores from 501 to 2000, then the score line.
		List<Integer> lines = phone.inkedLines(3, 0, 128);
		assertEquals(phone.ink((String) phone.get("rankTextMid")), (int) lines.get(1));
		assertEquals(phone.ink(phone.get("scoreLabel") + "" + score), (int) lines.get(2));
		// SELECT on the results starts a new game at once.
		phone.tap(Phone.SELECT);
		phone.frames(1);
		assertEquals(Phone.GAME, phone.get("screenId"));
	}

	@Test
	public void soundsReachTheirPlayersOnlyWhenTheSettingsAllow() throws Exception
	{
		// Sound is on from the start.
		phone = Phone.start(false).toMainMenu(0, true);
		phone.freeze();
		final List<String> started = new ArrayList<String>();
		// Each entry of the static players array is replaced by a proxy that records only start
		// calls, by track index; every other method returns null.
		Object[] players = (Object[]) Phone.get(phone.gameClass("SoundPlayer"), "players");
		for (int i = 0; i < players.length; i++)
		{
			final int track = i;
			players[i] = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class }, new InvocationHandler()
			{
				public Object invoke(Object proxy, Method method, Object[] args)
				{
					if (method.getName().equals("start"))
						synchronized (started)
						{
							// Synchronized because start is called on the sound thread while the
							// test reads the list.
							started.add("" + track);
						}
					return null;
				}
			});
		}
		phone.tap(Phone.SELECT);
		phone.frames(19);
		scene = phone.get("game");
		phone.tap(Phone.SELECT);
		launch(12, 4);
		// The launch starts track 0.
		assertEquals("0", waitStarted(started));
		// A track outside the ten leaves the sound thread running.
		Phone.call(phone.gameClass("SoundPlayer"), "requestTrack", 10);
		Thread.sleep(100);
		// Effects 1 to 9 each start the player with the same index.
		for (int id = 1; id < 10; id++)
		{
			Phone.call(phone.midlet, "playSoundEffect", id);
			assertEquals("" + id, waitStarted(started));
		}
		// The left soft key in flight turns effects off; after that none of the ten ids may start
		// a player within 300 ms.
		phone.tap(Phone.SOFT_LEFT);
		assertEquals(false, phone.get("soundEffectsOn"));
		for (int id = 0; id < 10; id++)
			Phone.call(phone.midlet, "playSoundEffect", id);
		Thread.sleep(300);
		assertTrue(started.toString(), started.isEmpty());
	}

	private static String waitStarted(List<String> started) throws Exception
	{
		// Polls up to 100 times for 10 ms each; returns null if nothing started, otherwise the
		// first track, and clears the list for the next check.
		for (int i = 0; i < 100 && started.isEmpty(); i++)
			Thread.sleep(10);
		synchronized (started)
		{
			String track = started.isEmpty() ? null : started.get(0);
			started.clear();
			return track;
		}
	}
}
