/*
 * Checks flight physics, power rules, character effects, reel locking, firing and map loading by
 * calling the game objects directly through reflection. One game is built for the whole class: the
 * setup plays from the menu into a launched flight with the canvas thread frozen, and every test
 * works on that same scene and its catapult. JUnit does not fix the order of tests, so a test that
 * changes shared fields such as state, random, planeActive or the reels sets them back at its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the in-game jobs rest on, run on the scene of a game started from the keys (canvas thread stopped, in flight). */
public class GameRulesTest
{
	/**
	 * Shared by all tests; created once in start() and stopped once in stop().
	 */
	private static Phone phone;
	private static Object scene;
	private static Object flyer;

	@BeforeClass
	public static void start() throws Exception
	{
		phone = Phone.start(false).toMainMenu(0, false);
		phone.freeze();
		// SELECT starts the game and 19 frames cover the loading; the next SELECT dismisses the
		// instructions, and the last two fix power and angle, leaving the flyer in flight.
		phone.tap(Phone.SELECT);
		phone.frames(19);
		phone.tap(Phone.SELECT);
		phone.frames(5);
		phone.tap(Phone.SELECT);
		phone.tap(Phone.SELECT);
		scene = phone.get("game");
		flyer = Phone.get(scene, "catapult");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		phone.stop();
	}

	/**
	 * Unboxes an int field read by name; throws if the field does not hold an Integer.
	 */
	private static int get(Object target, String field) throws Exception
	{
		return (Integer) Phone.get(target, field);
	}

	/** Puts the flyer just above the ground, moving with the given fixed-point velocities, and runs one physics step. */
	private static void step(int velX, int velY, boolean boosted) throws Exception
	{
		// finished is cleared so an earlier ended flight cannot stop this step; x 300 and 20
		// pixels above the ground put the flyer where one update reaches the ground.
		Phone.set(flyer, "boosted", boosted);
		Phone.set(flyer, "finished", false);
		Phone.call(flyer, "setX", 300);
		Phone.call(flyer, "setY", get(scene, "groundY") - 20);
		Phone.set(flyer, "velX", velX);
		Phone.set(flyer, "velY", velY);
		Phone.call(flyer, "update");
	}

	@Test
	public void bouncesKeepSixtyPercentBoostedOnesGainTwentyAndFrictionStopsAtZero() throws Exception
	{
		// Gravity brings velY from 943000 to 1000000 at contact; the bounce keeps 60 %, giving
		// -600000, friction takes 3000 off velX, and spin becomes 70.
		step(2000000, 943000, false);
		assertEquals(2000000 - 3000, get(flyer, "velX"));
		assertEquals(-600000, get(flyer, "velY"));
		assertEquals(70, get(flyer, "spin"));

		// Boosted, the bounce keeps 120 %, giving -1200000, and velX gains 20 % after friction:
		// 1997000 + 399400 = 2396400.
		step(2000000, 943000, true);
		assertEquals(1997000 + 1997000 / 100 * 20, get(flyer, "velX"));
		assertEquals(-1200000, get(flyer, "velY"));

		// Away from the ground, friction on a velX of 1000 would go below zero, so velX stops at
		// 0, while gravity adds its 57000 to velY.
		Phone.call(flyer, "setY", 0);
		Phone.set(flyer, "velX", 1000);
		Phone.set(flyer, "velY", 0);
		Phone.call(flyer, "update");
		assertEquals(0, get(flyer, "velX"));
		assertEquals(57000, get(flyer, "velY"));

		// A slow ground contact ends the flight.
		step(50000, 60000, false);
		assertEquals(true, Phone.get(flyer, "finished"));
		// 12 is the state entered when the flight ends; the scene is put back in the flight state
		// 3 for the other tests.
		assertEquals(12, get(scene, "state"));
		Phone.set(scene, "state", 3);
	}

	@Test
	public void linesCrossCountsTouchingButNotParallelOrOneSided() throws Exception
	{
		// Crossing diagonals count, and so do segments that share the end point (10,10).
		assertEquals(true, Phone.call(flyer, "linesCross", 0, 0, 10, 10, 0, 10, 10, 0));
		assertEquals(true, Phone.call(flyer, "linesCross", 0, 0, 10, 10, 10, 10, 20, 0));
		// Parallel segments, and a segment lying wholly to one side of the other, do not cross.
		assertEquals(false, Phone.call(flyer, "linesCross", 0, 0, 10, 10, 0, 1, 10, 11));
		assertEquals(false, Phone.call(flyer, "linesCross", 0, 0, 10, 10, 0, 20, 5, 12));
		// The second segment meets the line y = 0 only at x 25, beyond the first segment's end at
		// x 10.
		assertEquals(false, Phone.call(flyer, "linesCross", 0, 0, 10, 0, 20, 5, 30, -5));
	}

	@Test
	public void addPowerScalesCapsDoublesWhenBoostedAndCallsThePlaneOnlyWhenCrossingHalf() throws Exception
	{
		Phone.set(flyer, "boosted", false);
		// addPower(10) adds 100 here, so both values go from 100 to 200, and velX becomes 724 *
		// (20 << 7), built from the power divided by 10.
		Phone.set(flyer, "power", 100);
		Phone.set(flyer, "spin", 100);
		Phone.call(flyer, "addPower", 10);
		assertEquals(200, get(flyer, "power"));
		assertEquals(200, get(flyer, "spin"));
		assertEquals(724 * (20 << 7), get(flyer, "velX"));
		// Boosted, the power gain doubles to 200, giving 400, while spin still gains 100, giving
		// 300.
		Phone.set(flyer, "boosted", true);
		Phone.call(flyer, "addPower", 10);
		assertEquals(400, get(flyer, "power"));
		assertEquals(300, get(flyer, "spin"));
		// From 590 both values stop at the cap of 600.
		Phone.set(flyer, "power", 590);
		Phone.set(flyer, "spin", 590);
		Phone.call(flyer, "addPower", 10);
		assertEquals(600, get(flyer, "power"));
		assertEquals(600, get(flyer, "spin"));
		Phone.set(flyer, "boosted", false);

		// A shown score of 2000 (scoreRaw counts sixteenths) and a Random whose nextInt always
		// returns 1 leave the plane depending only on the power.
		Phone.set(scene, "scoreRaw", 2000 * 16);
		Phone.set(scene, "planeActive", false);
		Phone.set(scene, "random", new Random()
		{
			public int nextInt()
			{
				return 1;
			}
		});
		// From 300, already half of the 600 cap, reaching 400 does not call the plane; from 250,
		// reaching 350 crosses half and does.
		Phone.set(flyer, "power", 300);
		Phone.call(flyer, "addPower", 10);
		assertEquals(false, Phone.get(scene, "planeActive"));
		Phone.set(flyer, "power", 10);
		Phone.call(flyer, "addPowerAmount", 1);
		assertEquals(true, Phone.get(scene, "planeActive"));
		Phone.set(scene, "planeActive", false);
		Phone.set(flyer, "power", 250);
		Phone.call(flyer, "addPower", 10);
		assertEquals(true, Phone.get(scene, "planeActive"));
		Phone.set(scene, "planeActive", false);
		// A fresh Random restores normal rolls for the other tests.
		Phone.set(scene, "random", new Random());
	}

	@Test
	public void eachCharacterAppliesItsOwnEffect() throws Exception
	{
		Phone.set(flyer, "boosted", false);
		Phone.set(flyer, "power", 100);
		Phone.set(flyer, "spin", 100);
		// Action 4 cuts both values from 100 to 67; action 2 then adds 100 to spin only, and
		// action 5 adds 100 to power only.
		Phone.call(flyer, "applyAction", 4, false);
		assertEquals(67, get(flyer, "power"));
		assertEquals(67, get(flyer, "spin"));
		Phone.call(flyer, "applyAction", 2, false);
		assertEquals(67, get(flyer, "power"));
		assertEquals(167, get(flyer, "spin"));
		Phone.call(flyer, "applyAction", 5, false);
		assertEquals(167, get(flyer, "power"));

		// With matchCount 2, the flagged action 4 adds 83 * 3 = 249 to power, and the flagged
		// action 5 makes the flyer fall.
		Phone.set(scene, "matchCount", 2);
		Phone.call(flyer, "applyAction", 4, true);
		assertEquals(167 + 83 * 3, get(flyer, "power"));
		Phone.call(flyer, "applyAction", 5, true);
		assertEquals(true, Phone.get(flyer, "falling"));
		Phone.call(flyer, "setFalling", false);
		Phone.set(scene, "matchCount", 0);

		// Action 6 turns message mode on and action 1 makes the flyer inactive; each change is
		// undone so later tests start from the same flyer.
		Phone.call(flyer, "applyAction", 6, false);
		assertEquals(true, Phone.get(flyer, "messageMode"));
		Phone.call(flyer, "setMessageMode", false);
		Phone.call(flyer, "applyAction", 1, false);
		assertEquals(false, Phone.get(flyer, "active"));
		Phone.set(flyer, "active", true);
	}

	@Test
	public void randomCharacterNeverRepeatsAndNeverPicksTheSpecialOne() throws Exception
	{
		int last = -1;
		// 500 draws, each in 0 to 5 and none equal to the one before it.
		for (int i = 0; i < 500; i++)
		{
			int pick = (Integer) Phone.call(scene, "randomCharacter");
			assertNotEquals(last, pick);
			assertTrue(pick >= 0 && pick <= 5);
			last = pick;
		}
	}

	@Test
	public void reelsLockLeftToRightUnlockRightToLeftAndHeartsAddAShotBelowThree() throws Exception
	{
		// initWheels clears the locks; the arrays fetched next are the scene's own, so writing a
		// symbol changes the reel directly and locked shows each later call.
		Phone.call(scene, "initWheels");
		boolean[] locked = (boolean[]) Phone.get(scene, "wheelLocked");
		int[] symbols = (int[]) Phone.get(scene, "wheelFrames");
		symbols[0] = 1;
		Phone.call(scene, "lockWheel");
		Phone.call(scene, "lockWheel");
		assertTrue(locked[0] && locked[1] && !locked[2]);
		// Unlocking frees the highest locked reel first, here reel 1.
		Phone.call(scene, "unlockWheel");
		assertTrue(locked[0] && !locked[1]);
		Phone.call(scene, "lockWheel");
		Phone.call(scene, "lockWheel");
		Phone.call(scene, "lockWheel");
		assertEquals(3, get(scene, "lockedCount"));
		// Four unlocks from three locked reels leave the count at 0, not below.
		Phone.call(scene, "unlockWheel");
		Phone.call(scene, "unlockWheel");
		Phone.call(scene, "unlockWheel");
		Phone.call(scene, "unlockWheel");
		assertEquals(0, get(scene, "lockedCount"));

		// Three hearts clear the reels on the third lock; with ammo already 3 no shot is added.
		symbols[0] = symbols[1] = symbols[2] = 7;
		Phone.set(scene, "ammo", 3);
		Phone.call(scene, "lockWheel");
		Phone.call(scene, "lockWheel");
		Phone.call(scene, "lockWheel");
		assertEquals(0, get(scene, "lockedCount"));
		assertEquals(3, get(scene, "ammo"));
	}

	@Test
	public void checkMatchNeedsALockedReelAndCountsTheOtherLockedReelsShowingTheSymbol() throws Exception
	{
		Phone.call(scene, "initWheels");
		int[] symbols = (int[]) Phone.get(scene, "wheelFrames");
		symbols[0] = 3;
		symbols[1] = 3;
		symbols[2] = 3;
		// With no reel locked there is no match; once reel 0 is locked its symbol matches, with no
		// other locked reel to count.
		assertEquals(false, Phone.call(scene, "checkMatch", 3));
		Phone.call(scene, "lockWheel");
		assertEquals(true, Phone.call(scene, "checkMatch", 3));
		assertEquals(0, get(scene, "matchCount"));
		Phone.call(scene, "lockWheel");
		Phone.call(scene, "lockWheel");
		symbols[2] = 1;
		// With all three locked and reel 2 changed to 1, only reel 1 counts beside reel 0, so
		// matchCount is 1; symbol 0 is on no reel.
		assertEquals(true, Phone.call(scene, "checkMatch", 3));
		assertEquals(1, get(scene, "matchCount"));
		assertEquals(false, Phone.call(scene, "checkMatch", 0));
		// Leaves the reels unlocked for the other tests.
		Phone.call(scene, "initWheels");
	}

	@Test
	public void tryFireRefusesWithoutShotsLowDownOffScreenOrDuringADive() throws Exception
	{
		// Each refused shot leaves the state at 3: no ammo, a distance of 5 where 8 passes, the
		// flyer 120 pixels past the camera, and a dive in progress.
		Phone.set(scene, "state", 3);
		Phone.call(flyer, "setX", get(scene, "cameraX") + 20);
		Phone.call(flyer, "setY", 40);
		Phone.set(scene, "distance", 8);
		Phone.set(scene, "ammo", 0);
		Phone.call(scene, "tryFire", false);
		assertEquals(3, get(scene, "state"));
		Phone.set(scene, "ammo", 2);
		Phone.set(scene, "distance", 5);
		Phone.call(scene, "tryFire", false);
		assertEquals(3, get(scene, "state"));
		Phone.set(scene, "distance", 8);
		Phone.call(flyer, "setX", get(scene, "cameraX") + 120);
		Phone.call(scene, "tryFire", false);
		assertEquals(3, get(scene, "state"));
		Phone.call(flyer, "setX", get(scene, "cameraX") + 20);
		Phone.set(flyer, "diving", true);
		Phone.call(scene, "tryFire", false);
		assertEquals(3, get(scene, "state"));
		Phone.set(flyer, "diving", false);
		// With every condition met the shot goes: state 8, and one of the two shots used.
		Phone.call(scene, "tryFire", false);
		assertEquals(8, get(scene, "state"));
		assertEquals(1, get(scene, "ammo"));
		Phone.set(scene, "state", 3);
	}

	@Test
	public void tileMapReadsColumnsRowsAndOneTileIndexACellLittleEndian() throws Exception
	{
		// The first map layer is 32 by 8 tiles; a width of 32 * 16 = 512 and a height of 128 mean
		// 16-pixel tiles both ways.
		Object map = Phone.get(scene, "mapLayerOne");
		assertEquals(32, get(map, "columns"));
		assertEquals(8, get(map, "rows"));
		assertEquals(32 * 16, get(map, "mapWidth"));
		assertEquals(128, get(map, "mapHeight"));
		javax.microedition.lcdui.game.TiledLayer layer = (javax.microedition.lcdui.game.TiledLayer) Phone.get(map, "layer");
		// The corner cells hold tiles 1 and 2.
		assertEquals(1, layer.getCell(0, 0));
		assertEquals(2, layer.getCell(31, 7));
		// readInt32 takes the first byte as the lowest: FF FF 00 00 gives 0x0000FFFF, which is
		// 65535, and 01 02 03 04 gives 0x04030201.
		assertEquals(65535, Phone.call(phone.get("imageLoader"), "readInt32", new byte[] { -1, -1, 0, 0 }, 0));
		assertEquals(0x04030201, Phone.call(phone.get("imageLoader"), "readInt32", new byte[] { 1, 2, 3, 4 }, 0));
	}
}
