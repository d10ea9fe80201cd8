/*
 * Reads resources bundled with the application: whole files as byte arrays, images and sprite
 * sheets, plus little-endian integer decoders that TileMap uses to parse map files. A missing
 * image stops the VM, while a missing byte resource gives null.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{

	public ResourceLoader(GameCanvas canvas)
	{
	}

	public final byte[] loadBytes(String path)
	{
		return readResource(path);
	}

	public final byte[] readResource(String name)
	{
		try
		{
			InputStream in = name.getClass().getResourceAsStream(name);
			ByteArrayOutputStream b;
			(b = new ByteArrayOutputStream()).reset();

			try
			{
				int c;
				while ((c = in.read()) != -1)
				{
					b.write(c);
				}
			}
			catch (Exception exception)
			{
			}

			b.close();
			in.close();
			return b.toByteArray();
		}
		catch (Exception exception)
		{
		}
		// Reached when the resource is missing: the null stream makes in.close throw, so the
		// caller gets null.
		return null;
	}

	public final Image loadImage(String path)
	{
		Image image = null;

		try
		{
			image = Image.createImage(path);
		}
		catch (IOException exception)
		{
			System.out.println("Util.loadBytes: " + path);
			// Exits instead of returning null, so callers never get a null image from a load
			// failure.
			Runtime.getRuntime().exit(1);
		}

		return image;
	}

	public final SpriteSheet loadSpriteSheet(String path, int columns, int rows, int pad)
	{
		Image image = loadImage(path);
		SpriteSheet spriteSheet = new SpriteSheet(image, columns, rows, pad);
		System.gc();
		return spriteSheet;
	}

	public final SpriteSheet loadClippedSheet(String path, int columns, int rows, int pad, boolean type)
	{
		Image image = loadImage(path);
		SpriteSheet spriteSheet = new SpriteSheet(image, columns, rows, pad, true);
		System.gc();
		return spriteSheet;
	}

	public final int readInt32(byte data[], int pos)
	{
		// Bytes 01 02 00 00 give 0x0201 = 513; a high 16-bit half of 0x8000 or more makes the
		// result negative.
		return readInt16(data, pos) | readInt16(data, pos + 2) << 16;
	}

	public final int readInt16(byte data[], int pos)
	{
		// Unsigned, 0 to 65535: bytes FF FF give 65535.
		return readUInt8(data, pos) | readUInt8(data, pos + 1) << 8;
	}

	public final int readUInt8(byte data[], int pos)
	{
		return data[pos] & 255;
	}
}
