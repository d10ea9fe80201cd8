/*
 * Tests the game's record layout, high-score table, text wrapping and measuring, and score
 * formatting. They do this by calling the game's private members through Phone's reflection on one
 * MIDlet started for the whole class. The tests share that MIDlet's fields and record store, so
 * each test first sets every field it later reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the front end rests on, run on the MIDlet as MicroEmulator started it (its canvas thread stopped). */
public class MenuRulesTest
{
	private static Phone phone;
	private static Object main;

	@BeforeClass
	public static void start() throws Exception
	{
		phone = Phone.start(false);
		phone.waitScreen(Phone.LANGSELECT);
		// Stopping the canvas thread keeps frames from overwriting the fields the tests set, or
		// racing the calls they make.
		phone.freeze();
		main = phone.midlet;
	}

	@AfterClass
	public static void stop() throws Exception
	{
		phone.stop();
	}

	private static Object call(String method, Object... args) throws Exception
	{
		return Phone.call(main, method, args);
	}

	@Test
	public void theRecordHoldsFourFlagsAndFiveLittleEndianScoresAndReadsBackTheSame() throws Exception
	{
		int[] scores = { -5, Integer.MAX_VALUE, 65536, -65536, Integer.MIN_VALUE };
		phone.set("soundEffectsOn", false);
		phone.set("musicOn", true);
		phone.set("hintsOn", false);
		phone.set("instructionsOn", true);
		phone.set("highScores", scores.clone());
		call("saveAllState");
		byte[] record = FrontEndTest.record();
		// Four flag bytes plus five four-byte scores make 24 bytes.
		assertEquals(24, record.length);
		// Little-endian: -5 stores as bytes -5,-1,-1,-1, and Integer.MAX_VALUE stores as
		// -1,-1,-1,127.
		assertArrayEquals(new byte[] { 0, 1, 0, 1, -5, -1, -1, -1, -1, -1, -1, 127 }, java.util.Arrays.copyOf(record, 12));

		phone.set("soundEffectsOn", true);
		phone.set("musicOn", false);
		phone.set("hintsOn", true);
		phone.set("instructionsOn", false);
		// The scores are zeroed so that the load, not leftover state, must bring back the saved
		// values.
		phone.set("highScores", new int[5]);
		call("loadScreenState");
		assertEquals(false, phone.get("soundEffectsOn"));
		assertEquals(true, phone.get("musicOn"));
		assertEquals(false, phone.get("hintsOn"));
		assertEquals(true, phone.get("instructionsOn"));
		assertArrayEquals(scores, (int[]) phone.get("highScores"));
	}

	private static int insert(int score) throws Exception
	{
		phone.set("score", score);
		return (Integer) call("insertScore");
	}

	@Test
	public void insertScoreKeepsTheTableInOrderTiesBelowAndDropsTheLast() throws Exception
	{
		phone.set("highScores", new int[] { 500, 400, 300, 200, 100 });
		assertEquals(1, insert(450));
		assertArrayEquals(new int[] { 500, 450, 400, 300, 200 }, (int[]) phone.get("highScores"));
		// A tie with 400 goes below the existing 400, at index 3, not index 2.
		assertEquals(3, insert(400));
		assertArrayEquals(new int[] { 500, 450, 400, 400, 300 }, (int[]) phone.get("highScores"));
		assertEquals(0, insert(501));
		// The table is now {501,500,450,400,400}, and 300 is below its last entry, so it is
		// rejected.
		assertEquals(-1, insert(300));
		assertEquals(-1, insert(5));
		assertArrayEquals(new int[] { 501, 500, 450, 400, 400 }, (int[]) phone.get("highScores"));
		byte[] saved = FrontEndTest.record();
		// Reading the record right after the inserts shows insertScore saves it; 501 fits in the
		// first score's low two bytes.
		assertEquals(501, saved[4] & 255 | (saved[5] & 255) << 8);
	}

	@Test
	public void wrapTextBreaksAtTheLastSpaceKeepsRunsWithoutSpacesAndKeepsBreaks() throws Exception
	{
		// The argument 3 is the small font; the output comes back upper-cased, with "/n" as the
		// two-character break marker.
		assertEquals("MMMM MMMM MMMM/nMMMMMMMM", call("wrapText", "mmmm mmmm mmmm mmmmmmmm", 3, false));
		String run = "mmmmmmmmmmmmmmmmmmmmmmmm";
		String wrapped = (String) call("wrapText", run, 3, false);
		assertEquals(run.toUpperCase(), wrapped.replace("/n", ""));
		assertEquals("AB/nCD", call("wrapText", "ab/ncd", 3, false));
	}

	@Test
	public void countLinesCountsBreaksAndMeasureTextAddsGlyphsGapsAndSpaces() throws Exception
	{
		assertEquals(1, call("countLines", "", 3));
		// Only "/n" breaks a line, so a lone "/" adds no line.
		assertEquals(1, call("countLines", "A/B", 3));
		assertEquals(3, call("countLines", "A/nB/nC", 3));
		assertEquals(9, call("measureText", "AB", 3));
		// "A B" measures 11 against 9 for "AB", so the space adds 2.
		assertEquals(11, call("measureText", "A B", 3));
		assertEquals(3, call("measureText", "I", 3));
		// Font 0 is loaded before it is measured and freed afterwards.
		call("loadFont", 0);
		assertEquals(18, call("measureText", "AB", 0));
		call("freeFont", 0);
	}

	@Test
	public void formatScorePadsToSevenDigitsAndAnApostrophe() throws Exception
	{
		assertEquals("0000000'", call("formatScore", 0));
		assertEquals("0000007'", call("formatScore", 7));
		assertEquals("0000042'", call("formatScore", 42));
		assertEquals("0999999'", call("formatScore", 999999));
		assertEquals("1000000'", call("formatScore", 1000000));
		assertEquals("-5'", call("formatScore", -5));
	}
}
