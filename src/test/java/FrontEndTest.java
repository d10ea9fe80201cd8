import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
	private Phone phone;

	@After
	public void stop() throws Exception
	{
		if (phone != null)
			phone.stop();
	}

	/** The n-th (from 1) text of a language file, as the game shows it. */
	static String text(String language, int n) throws Exception
	{
		DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/text/Fat/" + language + ".bin"));
		String text = null;
		for (int i = 0; i < n; i++)
			text = in.readUTF();
		in.close();
		return text.toUpperCase();
	}

	@Test
	public void firstStartGoesFromTheLanguageMenuThroughSoundSplashesAndTitleToTheMainMenu() throws Exception
	{
		phone = Phone.start(false);
		phone.waitScreen(Phone.LANGSELECT);
		assertEquals(6, ((Object[]) phone.get("menuItems")).length);
		phone.press(Phone.UP);
		assertEquals(5, phone.get("selectedIndex"));
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		phone.waitScreen(Phone.SOUND_PROMPT);
		assertEquals("german", phone.get("languageCode"));
		assertEquals(text("german", 13), phone.get("endText4"));
		phone.press(Phone.SOFT_LEFT);
		phone.waitScreen(Phone.SPLASH);
		assertEquals(true, phone.get("soundEffectsOn"));
		assertEquals(true, phone.get("musicOn"));
		assertEquals(true, phone.get("hintsOn"));
		phone.waitFor("splashStep", 1);
		phone.waitScreen(Phone.TITLE);
		assertEquals("1.0.0", phone.get("appVersion"));
		phone.press(Phone.SELECT);
		phone.waitScreen(Phone.MAINMENU);
		assertEquals(text("german", 18), ((Object[]) phone.get("menuItems"))[0]);
		assertEquals(text("german", 22), ((Object[]) phone.get("menuItems"))[4]);
	}
}
