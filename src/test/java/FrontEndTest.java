/*
 * Drives the MIDlet's menus and screens by key presses and checks the state each press leaves
 * behind, reading game fields by name through Phone and waiting on screen ids between steps. Each
 * test starts its own Phone and keeps it in the phone field so stop() can end it afterwards. A
 * test whose MIDlet exits by itself clears that field. The text and record helpers read the
 * language files and the saved record store apart from the screens, so the expected values come
 * from the same data the game reads. GameTest reuses both helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.File;

import org.junit.After;
import org.junit.Test;

import org.microemu.MIDletBridge;

/** The front end's jobs, each driven by key presses through the MIDlet running in MicroEmulator. */
public class FrontEndTest
{
	/**
	 * Set by each test; left null by a test whose MIDlet has already exited.
	 */
	private Phone phone;

	@After
	public void stop() throws Exception
	{
		// The guard covers a test that failed before starting a phone, and the quit test, which
		// clears the field once the MIDlet has destroyed itself.
		if (phone != null)
			phone.stop();
	}

	/** The n-th (from 1) text of a language file, as the game shows it. */
	static String text(String language, int n) throws Exception
	{
		// Each .bin file holds its texts as consecutive readUTF strings, so the n-th text is
		// reached by reading n of them in order; n must be at least 1.
		DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/text/Fat/" + language + ".bin"));
		String text = null;
		for (int i = 0; i < n; i++)
			text = in.readUTF();
		in.close();
		// Menu comparisons rely on this case folding; text("german", 18), for example, must equal
		// the first main-menu item exactly.
		return text.toUpperCase();
	}

	@Test
	public void firstStartGoesFromTheLanguageMenuThroughSoundSplashesAndTitleToTheMainMenu() throws Exception
	{
		phone = Phone.start(false);
		phone.waitScreen(Phone.LANGSELECT);
		// Six languages; the selection starts at index 0, so UP wraps to the last one, 5.
		assertEquals(6, ((Object[]) phone.get("menuItems")).length);
		phone.press(Phone.UP);
		assertEquals(5, phone.get("selectedIndex"));
		// Four DOWN presses from 5 wrap to 0 and stop at 3, the entry whose language code is
		// german.
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		phone.waitScreen(Phone.SOUND_PROMPT);
		assertEquals("german", phone.get("languageCode"));
		// Text 13 is the sound question in the chosen language.
		assertEquals(text("german", 13), phone.get("soundQuestion"));
		// The left soft key answers yes and turns effects, music and hints on together, as the
		// next three asserts check.
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(Phone.SPLASH);
		assertEquals(true, phone.get("soundEffectsOn"));
		assertEquals(true, phone.get("musicOn"));
		assertEquals(true, phone.get("hintsOn"));
		// The splash must reach its second step before the title shows.
		phone.waitFor("splashStep", 1);
		phone.waitScreen(Phone.TITLE);
		assertEquals("1.0.0", phone.get("appVersion"));
		phone.press(Phone.SELECT);
		phone.waitScreen(Phone.MAINMENU);
		// The first and fifth main-menu items are texts 18 and 22 of the German file.
		assertEquals(text("german", 18), ((Object[]) phone.get("menuItems"))[0]);
		assertEquals(text("german", 22), ((Object[]) phone.get("menuItems"))[4]);
	}

	@Test
	public void mainMenuWrapsOpensEachScreenAndQuitsThroughItsQuestion() throws Exception
	{
		// Language 0 with sound declined, so all three settings start off.
		phone = Phone.start(false).toMainMenu(0, false);
		assertEquals(false, phone.get("soundEffectsOn"));
		assertEquals(false, phone.get("musicOn"));
		assertEquals(false, phone.get("hintsOn"));
		// UP from the first item wraps to the fifth, index 4; DOWN wraps back to 0.
		phone.press(Phone.UP);
		assertEquals(4, phone.get("selectedIndex"));
		phone.press(Phone.DOWN);
		assertEquals(0, phone.get("selectedIndex"));
		int[] screens = { Phone.GAME, Phone.OPTIONS, Phone.HIGHSCORES, Phone.HELP, Phone.ABOUT };
		// Item k is reached by k DOWN presses, which assumes that each return from a screen lands
		// on index 0 again; the right soft key backs out of all five screens.
		for (int item = 0; item < 5; item++)
		{
			for (int i = 0; i < item; i++)
				phone.press(Phone.DOWN);
			phone.press(Phone.SELECT);
			phone.waitScreen(screens[item]);
			phone.press(Phone.SOFT_RIGHT);
			phone.waitScreen(Phone.MAINMENU);
		}
		// On the main menu the right soft key raises the quit question (menuBusy); SELECT
		// dismisses it without quitting, while the left soft key confirms.
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(true, phone.get("menuBusy"));
		phone.press(Phone.SELECT);
		assertEquals(false, phone.get("menuBusy"));
		phone.press(Phone.SOFT_RIGHT);
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(Phone.EXIT_SPLASH);
		// After the exit splash the MIDlet destroys itself, but MIDletBridge can still report it
		// for a moment, so the loop polls up to 100 times 20 ms, about two seconds.
		phone.waitFor("destroyed", true);
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == phone.midlet; i++)
			Thread.sleep(20);
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
		// Cleared so stop() does not try to stop a MIDlet that is already destroyed.
		phone = null;
	}

	/** The record as saveAllState wrote it. */
	static byte[] record() throws Exception
	{
		// With false the store must already exist, so this throws if nothing has been saved yet;
		// the first record the enumeration returns is taken as the saved one.
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("fg_v01", false);
		byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		store.closeRecordStore();
		return data;
	}

	@Test
	public void optionsToggleSoundAndResetTheHighScores() throws Exception
	{
		phone = Phone.start(false).toMainMenu(0, false);
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		phone.waitScreen(Phone.OPTIONS);
		// The first options item shows a confirm bar; a second SELECT turns sound effects on and
		// saves at once, so byte 0 of the record becomes 1.
		phone.press(Phone.SELECT);
		assertEquals(true, phone.get("menuBusy"));
		assertEquals(phone.get("toggleText"), phone.get("leftBarText"));
		phone.press(Phone.SELECT);
		assertEquals(true, phone.get("soundEffectsOn"));
		assertEquals(1, record()[0]);
		// The right soft key closes the bar without another change.
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(false, phone.get("menuBusy"));

		// Nonzero scores make the reset visible both in the field and in the record.
		phone.set("highScores", new int[] { 900, 800, 700, 600, 500 });
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		assertEquals(phone.get("confirmResetText"), phone.get("leftBarText"));
		phone.press(Phone.SELECT);
		phone.waitScreen(Phone.SCORES_CLEARED);
		assertArrayEquals(new int[5], (int[]) phone.get("highScores"));
		byte[] saved = record();
		// Bytes 4 to 23 hold the five scores, four bytes each, and all of them must be zero after
		// the reset.
		for (int i = 4; i < 24; i++)
			assertEquals(0, saved[i]);
		// SELECT leaves the cleared notice for the options screen with the bar closed.
		phone.press(Phone.SELECT);
		phone.waitScreen(Phone.OPTIONS);
		assertEquals(false, phone.get("menuBusy"));
	}

	@Test
	public void helpPagesScrollAndTheCharactersOpenTheirPages() throws Exception
	{
		// Language 1; the French text check below relies on this index.
		phone = Phone.start(false).toMainMenu(1, false);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		phone.waitScreen(Phone.HELP);
		assertEquals(4, ((Object[]) phone.get("menuItems")).length);
		// Help item 2 opens the character list rather than a page, so its slot is null and it is
		// tested after the loop; each pair names the fields that hold the expected header and
		// body.
		String[][] pages = { { "helpItem1", "helpBody1" }, { "helpMenuItem", "helpBody2" }, null, { "helpItem4", "helpBody4" } };
		int[] screens = { Phone.HELP_PAGE_1, Phone.HELP_PAGE_2, 0, Phone.HELP_PAGE_4 };
		for (int item = 0; item < 4; item++)
		{
			if (pages[item] == null)
				continue;
			phone.waitScreen(Phone.HELP);
			// The index is set directly because DOWN scrolls once a page is open, so counting
			// presses is not needed here.
			phone.set("selectedIndex", item);
			phone.press(Phone.SELECT);
			phone.waitScreen(screens[item]);
			assertEquals(phone.get(pages[item][0]), phone.get("headerText"));
			assertEquals(phone.get(pages[item][1]), phone.get("subTitle"));
			// One DOWN scrolls the page one step and UP returns it to the top: offset 1, then 0.
			phone.press(Phone.DOWN);
			assertEquals(1, phone.get("scrollOffset"));
			phone.press(Phone.UP);
			assertEquals(0, phone.get("scrollOffset"));
			phone.press(Phone.SOFT_RIGHT);
		}
		phone.waitScreen(Phone.HELP);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		phone.waitScreen(Phone.HELP_CHARACTERS);
		// The first row of the list is text 32 of the French file.
		assertEquals(text("french", 32), ((Object[]) phone.get("menuItems"))[0]);
		String[] pageOf = { "characterBody1", "characterBody2", "characterBody3", "characterBody4", "characterBody5", "characterBody6" };
		for (int row = 0; row < 6; row++)
		{
			phone.waitScreen(Phone.HELP_CHARACTERS);
			// Row r is opened by r DOWN presses, which relies on each return to the list starting
			// at row 0 again.
			for (int i = 0; i < row; i++)
				phone.press(Phone.DOWN);
			phone.press(Phone.SELECT);
			phone.waitScreen(Phone.CHARACTER_INFO);
			// The info screen keeps the row as characterIndex, shows that character's body and
			// uses the third help item as its header.
			assertEquals(row, phone.get("characterIndex"));
			assertEquals(phone.get(pageOf[row]), phone.get("subTitle"));
			assertEquals(phone.get("helpItem3"), phone.get("headerText"));
			phone.press(Phone.SOFT_RIGHT);
		}
		phone.waitScreen(Phone.HELP_CHARACTERS);
	}

	@Test
	public void aboutShowsTheVersionAndSupportAddress() throws Exception
	{
		phone = Phone.start(false).toMainMenu(0, false);
		phone.press(Phone.UP);
		phone.press(Phone.SELECT);
		phone.waitScreen(Phone.ABOUT);
		String about = (String) phone.get("aboutBody");
		assertTrue(about, about.contains("1.0.0"));
		assertTrue(about, about.contains("help@games.example"));
		// No '$' or '*' may remain in the shown text.
		assertFalse(about.contains("$") || about.contains("*"));
	}

	@Test
	public void settingsAndScoresOutlastARestart() throws Exception
	{
		// Deleting the emulator's folder under the user's home starts the run with no saved
		// record, so everything read after the restart was written by this test.
		deleteRecursively(new File(System.getProperty("user.home"), ".microemulator"));
		phone = Phone.start(true).toMainMenu(0, true);
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		phone.waitScreen(Phone.OPTIONS);
		// Opens the sound bar and switches effects from on to off.
		phone.press(Phone.SELECT);
		phone.press(Phone.SELECT);
		assertEquals(false, phone.get("soundEffectsOn"));
		// insertScore is called on the MIDlet with the score set by hand, without playing a game.
		phone.set("score", 123456789);
		phone.call(phone.midlet, "insertScore");
		phone.stop();

		// A fresh start must read back the off setting and the single score in first place.
		phone = Phone.start(true);
		assertEquals(false, phone.get("soundEffectsOn"));
		assertArrayEquals(new int[] { 123456789, 0, 0, 0, 0 }, (int[]) phone.get("highScores"));
	}

	static void deleteRecursively(File file)
	{
		// listFiles returns null for a plain file or a missing path, which ends the recursion;
		// children are deleted first because File.delete does not remove a folder that is not
		// empty, and a failed delete is ignored.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursively(child);
		file.delete();
	}

	@Test
	public void operatorEntryShowsTheLogoAndTextAndAboutMovesLast() throws Exception
	{
		// The two extra attributes add an operator menu entry with its text and its logo image.
		phone = Phone.start(false, "Operator-Menu: More games", "Operator-Logo: PX.png").toMainMenu(0, false);
		Object[] items = (Object[]) phone.get("menuItems");
		// Six items: the operator text takes index 4 and About moves to index 5.
		assertEquals(6, items.length);
		assertEquals("More games", items[4]);
		assertEquals(phone.get("aboutMenuItem"), items[5]);
		for (int i = 0; i < 4; i++)
			phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		phone.waitScreen(Phone.OPERATOR);
		assertEquals(true, phone.get("menuBusy"));
		assertTrue(phone.get("operatorLogo") != null);
		// SELECT leaves the operator screen for the main menu; UP then wraps from the first item
		// to About, now last.
		phone.press(Phone.SELECT);
		phone.waitScreen(Phone.MAINMENU);
		phone.press(Phone.UP);
		phone.press(Phone.SELECT);
		phone.waitScreen(Phone.ABOUT);
	}

	@Test
	public void hidingTheScreenDuringPlayPausesAndStopsTheThreadAndShowingRestartsIt() throws Exception
	{
		phone = Phone.start(false).toMainMenu(0, false);
		phone.play();
		phone.press(Phone.SELECT);
		// The game must be in state 0 before the screen is hidden.
		assertEquals(0, phone.get("game.state"));
		javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(phone.midlet);
		// Showing another Displayable hides the canvas, as an incoming call would; the game pauses
		// and the canvas thread field becomes null.
		display.setCurrent(new javax.microedition.lcdui.Form("Call"));
		phone.waitFor("isPaused", true);
		assertEquals(true, phone.get("game.paused"));
		assertNull(phone.get("gameCanvas.thread"));
		// Showing the canvas again restarts the thread, but the game stays paused until SELECT.
		display.setCurrent((javax.microedition.lcdui.Displayable) phone.get("gameCanvas"));
		phone.waitFor("isPaused", false);
		assertTrue(phone.get("gameCanvas.thread") != null);
		assertEquals(true, phone.get("game.paused"));
		phone.press(Phone.SELECT);
		assertEquals(false, phone.get("game.paused"));
	}

	@Test
	public void pausingAndStartingTheMidletDuringPlayDrawsThePauseBarAndSelectResumes() throws Exception
	{
		phone = Phone.start(false).toMainMenu(0, false);
		phone.play();
		phone.press(Phone.SELECT);
		org.microemu.MIDletAccess host = MIDletBridge.getMIDletAccess(phone.midlet);
		host.pauseApp();
		// The wait lets any frame in progress finish before the tick time is read, so a changed
		// value after startApp shows that a new frame was drawn.
		Thread.sleep(200);
		Object frame = phone.get("lastTickTime");
		host.startApp();
		phone.waitFor("isPaused", false);
		assertNotEquals(frame, phone.get("lastTickTime"));
		assertEquals(true, phone.get("game.paused"));
		// The bars show the pause hint on the left and the pause text on the right.
		assertEquals(phone.get("pauseHint"), phone.get("leftBarText"));
		assertEquals(phone.get("pauseText"), phone.get("rightBarText"));
		phone.press(Phone.SELECT);
		assertEquals(false, phone.get("game.paused"));
	}

	@Test
	public void highScoresShowTheSavedScoresPaddedAndGoBack() throws Exception
	{
		phone = Phone.start(false).toMainMenu(0, false);
		int[] scores = { 111111, 1111, 11, 1, 0 };
		phone.set("highScores", scores);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		phone.waitScreen(Phone.HIGHSCORES);
		// Gives the screen time to draw before freeze, so the pixels checked are those of the
		// scores.
		Thread.sleep(300);
		phone.freeze();
		// The score column: one line of text a score, under the title.
		java.util.List<Integer> lines = phone.inkedLines(4, 48, 64);
		for (int i = 0; i < 5; i++)
		{
			String padded = (String) Phone.call(phone.midlet, "formatScore", scores[i]);
			int glyphs = (Integer) Phone.call(phone.midlet, "measureText", padded, 4) - (padded.length() - 1);
			assertEquals(padded, glyphs, (int) lines.get(i + 1));
		}
		// The canvas thread is started again so the right soft key is handled and the main menu
		// returns.
		phone.call(phone.get("gameCanvas"), "startThread");
		phone.press(Phone.SOFT_RIGHT);
		phone.waitScreen(Phone.MAINMENU);
	}
}
