import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Test helper: starts the game's MIDlet in MicroEmulator's headless host, presses the device's
 * keys, and reads or calls the game's members by name (the host loads the game in a class loader
 * of its own, so tests reach it by reflection).
 */
final class Phone
{
	/**
	 * These are the emulated device's key codes, negative for the navigation and soft keys.
	 */
	static final int UP = -1, DOWN = -2, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** The game's screen ids (Main.SCREEN_*). */
	static final int SPLASH = 2, TITLE = 3, MAINMENU = 4, GAME = 5, EXIT_SPLASH = 6, ABOUT = 8, OPTIONS = 9, HIGHSCORES = 10,
			HELP = 11, HELP_PAGE_1 = 12, HELP_PAGE_2 = 13, HELP_CHARACTERS = 14, HELP_PAGE_4 = 15, RESULTS = 16,
			CHARACTER_INFO = 17, SCORES_CLEARED = 18, LANGSELECT = 20, SOUND_PROMPT = 22, OPERATOR = 23;

	final MIDlet midlet;

	private Phone(MIDlet midlet)
	{
		this.midlet = midlet;
	}

	/**
	 * Starts the MIDlet with the descriptor's properties plus the given lines. With fileStore the
	 * record store lives on disk under the test's user.home and outlasts the MIDlet.
	 */
	static Phone start(boolean fileStore, String... jadLines) throws Exception
	{
		// This drops the host's log appenders, keeping its logging out of test output.
		Logger.removeAllAppenders();
		File jad = File.createTempFile("catapult", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		// The real descriptor comes first, with the extra lines after it.
		out.write(new String(Files.readAllBytes(Paths.get("catapult.jad")), "UTF-8"));
		for (String line : jadLines)
			out.write(line + "\n");
		out.close();
		// A MIDlet left from an earlier start may still be current, and the wait below skips it.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", fileStore ? "file" : "memory", "--propertiesjad", jad.getPath(), "--appclasspath", "target/classes", "Main" });
		MIDlet midlet = null;
		// The wait is up to 200 x 25 ms = 5 s. On timeout, midlet may still be null or the old
		// one.
		for (int i = 0; i < 200 && ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == before); i++)
			Thread.sleep(25);
		Phone phone = new Phone(midlet);
		// languageCode holding "english" is taken as the sign that startup has run.
		phone.waitFor("languageCode", "english");
		return phone;
	}

	/** Answers the first questions (language, sound), then skips splashes and title to the main menu. */
	Phone toMainMenu(int languageIndex, boolean sound) throws Exception
	{
		waitScreen(LANGSELECT);
		for (int i = 0; i < languageIndex; i++)
			press(DOWN);
		press(SELECT);
		waitScreen(SOUND_PROMPT);
		press(sound ? SOFT_LEFT : SOFT_RIGHT);
		waitScreen(SPLASH);
		press(SELECT);
		// The splash takes its second select only after its first step and a short pause.
		waitFor("splashStep", 1);
		Thread.sleep(300);
		press(SELECT);
		waitScreen(TITLE);
		press(SELECT);
		waitScreen(MAINMENU);
		return this;
	}

	/** Presses and releases a key, then waits until the game has taken its action. */
	void press(int keyCode) throws Exception
	{
		send(keyCode);
		// action back at 0 means the key was taken. This waits up to 2 s, then 100 ms more.
		for (int i = 0; i < 200 && !Integer.valueOf(0).equals(get("gameCanvas.action")); i++)
			Thread.sleep(10);
		Thread.sleep(100);
	}

	/** Sends a key to the host and waits until it reaches the canvas. */
	void send(int keyCode) throws Exception
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		// If the key is taken between polls, action stays 0 and this waits the full 500 ms.
		for (int i = 0; i < 100 && Integer.valueOf(0).equals(get("gameCanvas.action")); i++)
			Thread.sleep(5);
	}

	void waitScreen(int screen) throws Exception
	{
		waitFor("screenId", screen);
	}

	/** Waits up to 15 s for a field of the MIDlet (a dotted path) to hold the value, and for that frame to end. */
	void waitFor(String path, Object value) throws Exception
	{
		for (int i = 0; i < 600 && !value.equals(get(path)); i++)
			Thread.sleep(25);
		if (!value.equals(get(path)))
			throw new AssertionError(path + " is " + get(path) + ", not " + value);
		// Lets the frame that got there finish (each frame starts by setting lastTickTime).
		Object frame = get("lastTickTime");
		// This waits up to 1 s for lastTickTime to change.
		for (int i = 0; i < 200 && frame.equals(get("lastTickTime")); i++)
			Thread.sleep(5);
	}

	/** Presses select on the main menu's first item and waits until the game has loaded. */
	void play() throws Exception
	{
		press(SELECT);
		waitScreen(GAME);
		waitFor("animFrame", 18);
		waitFor("loadingScreens", false);
	}

	/** Stops the canvas thread, so that a test can run the scene's frames itself. */
	void freeze() throws Exception
	{
		call(get("gameCanvas"), "stopThread");
		// This gives the thread time to leave its current frame before tests run their own.
		Thread.sleep(300);
	}

	/** With the thread stopped: runs n frames of 70 ms, as the canvas thread would. */
	void frames(int n) throws Exception
	{
		for (int i = 0; i < n; i++)
			call(midlet, "updateScreen", 70 * 256 / 100);
	}

	/** With the thread stopped: presses a key and runs the frame that takes it. */
	void tap(int keyCode) throws Exception
	{
		send(keyCode);
		frames(1);
	}

	/** The ink of a line of text in the small font: its glyphs' widths, spaces left out. */
	int ink(String line) throws Exception
	{
		int width = 0;
		for (char c : line.replace(" ", "").toCharArray())
			width += (Integer) call(midlet, "measureText", String.valueOf(c), 3);
		return width;
	}

	/**
	 * The pixels in the colour of a font's sheet (the placeholder fonts are flat) on each line of
	 * text of the screen's columns fromX to fromX + width, above the soft keys, top down.
	 */
	List<Integer> inkedLines(int font, int fromX, int width) throws Exception
	{
		Image screen = (Image) get("gameCanvas.buffer");
		int[] ink = new int[1];
		((Image) get(((Object[]) get("fontSprites"))[font], "image")).getRGB(ink, 0, 1, 0, 0, 1, 1);
		List<Integer> lines = new ArrayList<Integer>();
		int[] row = new int[width];
		boolean inLine = false;
		// Only rows 0 to 117 are read, which leaves the soft-key area out.
		for (int y = 0; y < 118; y++)
		{
			screen.getRGB(row, 0, width, fromX, y, width, 1);
			int count = 0;
			for (int pixel : row)
				if (pixel == ink[0])
					count++;
			// A line is a run of inked rows, and only its first row's count is kept.
			if (count > 0 && !inLine)
				lines.add(count);
			inLine = count > 0;
		}
		return lines;
	}

	void stop() throws Exception
	{
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
	}

	Object get(String path) throws Exception
	{
		Object target = midlet;
		for (String name : path.split("\\."))
			if (target != null)
				target = get(target, name);
		return target;
	}

	static Object get(Object target, String name) throws Exception
	{
		// A Class target reads a static field.
		return field(target, name).get(target instanceof Class ? null : target);
	}

	void set(String path, Object value) throws Exception
	{
		int dot = path.lastIndexOf('.');
		// Without a dot, the field is the MIDlet's own.
		Object target = dot < 0 ? midlet : get(path.substring(0, dot));
		set(target, path.substring(dot + 1), value);
	}

	static void set(Object target, String name, Object value) throws Exception
	{
		field(target, name).set(target instanceof Class ? null : target, value);
	}

	/** Calls the method of that name and argument count. */
	static Object call(Object target, String name, Object... args) throws Exception
	{
		// The search starts at the subclass and moves up. The first method with that name and
		// argument count wins, whatever its parameter types.
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
				{
					m.setAccessible(true);
					// Exceptions thrown by the method come back wrapped in
					// InvocationTargetException.
					return m.invoke(target instanceof Class ? null : target, args);
				}
		throw new NoSuchMethodException(name);
	}

	/** A class of the game, as the host loaded it. */
	Class<?> gameClass(String name) throws Exception
	{
		// The host's loader is asked here, since it loaded the game's classes, not the test's
		// loader.
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	private static Field field(Object target, String name) throws Exception
	{
		// Fields declared in superclasses are found too, and setAccessible reaches private ones.
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
			}
		throw new NoSuchFieldException(name);
	}
}
