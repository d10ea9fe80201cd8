/*
 * Splits an image into a grid of equal frames and draws single frames. The five-argument form
 * builds an MIDP Sprite for paintAnchored, which flips single-row sheets with transformTable and
 * treats each extra row of a taller sheet as a flipped variant. The form with the boolean creates
 * no Sprite, so only paintClipped works with it; that method clips a window and draws the whole
 * image offset beneath it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet
{

	public static int NORMAL = 0;

	public static int MIRRORED = 1;

	/**
	 * Indexed by flip, 0 to 3, and used only for single-row sheets.
	 */
	public static int[] transformTable = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };

	public Image image;

	public Sprite sprite;

	public int frameWidth;

	public int frameHeight;

	public int columns;

	public int rows;

	// A non-negative columns/rows value is a frame count, a negative one is the frame size in pixels.
	public SpriteSheet(Image image, int columns, int rows, int pad)
	{
		this.image = image;

		if (columns >= 0)
		{
			this.columns = columns;
			// Four columns on a 64-pixel image give a frame width of 16; integer division drops
			// any leftover pixels.
			this.frameWidth = image.getWidth() / columns;
		}
		else
		{
			// A value of -16 on a 64-pixel image gives a frame width of 16 and 4 columns.
			this.columns = image.getWidth() / (this.frameWidth = -columns);
		}

		if (rows >= 0)
		{
			this.rows = rows;
			this.frameHeight = image.getHeight() / rows;
		}
		else
		{
			this.rows = image.getHeight() / (this.frameHeight = -rows);
		}

		// MIDP's Sprite needs the image size to be an exact multiple of the frame size, or it
		// throws IllegalArgumentException.
		sprite = new Sprite(image, this.frameWidth, this.frameHeight);
		sprite.setVisible(true);
	}

	public SpriteSheet(Image image, int columns, int rows, int pad, boolean ignorePot)
	{
		this.image = image;

		if (columns >= 0)
		{
			this.columns = columns;
			this.frameWidth = image.getWidth() / columns;
		}
		else
		{
			this.columns = image.getWidth() / (this.frameWidth = -columns);
		}

		if (rows >= 0)
		{
			this.rows = rows;
			this.frameHeight = image.getHeight() / rows;
		}
		else
		{
			this.rows = image.getHeight() / (this.frameHeight = -rows);
		}
	}

	public final void paintAnchored(Graphics g, int x, int y, int frame, int flip, int anchor)
	{
		// Sprite is positioned by its top-left corner, so the anchor is applied by hand: HCENTER
		// with a frame width of 16 moves x from 50 to 42.
		if (anchor != 0)
		{
			if ((anchor & Graphics.HCENTER) != 0)
			{
				x -= frameWidth / 2;
			}
			else if ((anchor & Graphics.RIGHT) != 0)
			{
				x -= frameWidth;
			}
			if ((anchor & Graphics.VCENTER) != 0)
			{
				y -= frameHeight / 2;
			}
			else if ((anchor & Graphics.BOTTOM) != 0)
			{
				y -= frameHeight;
			}
		}

		if (rows <= 1)
		{
			sprite.setFrame(frame);
			sprite.setTransform(SpriteSheet.transformTable[flip]);
		}
		else
		{
			// With 4 columns, frame 2 and flip 1 give frame 6, the same cell one row down.
			sprite.setFrame(frame + columns * flip);
			sprite.setTransform(Sprite.TRANS_NONE);
		}
		sprite.setPosition(x, y);
		sprite.paint(g);
	}

	public final void paintClipped(Graphics g, int x, int y, int index, int flip, int w, int h, int anchor, boolean mirror, boolean mirror2)
	{
		// A w of -1 means the full frame width and an h of -1 means no crop.
		if (h == -1)
			h = 0;

		if (w == -1)
		{
			w = frameWidth;
		}
		if (mirror2)
		{

			g.setClip(x, y, w, (frameHeight - h));
			// Offsets the image so that cell (index, flip) lands at x,y; the clip trims the height
			// by h from the bottom.
			g.drawImage(image, x - (frameWidth * index), y - (frameHeight * flip), 0);
		}
		else
		{
			g.setClip(x, y, w, frameHeight);
			// The clip covers one full frame, and the image is shifted up by h pixels.
			g.drawImage(image, x - (frameWidth * index), y - (frameHeight * flip) - h, 0);
		}
		// Resets the clip to the full screen size stored in Main.
		g.setClip(0, 0, Main.screenWidthCopy, Main.screenHeightCopy);
	}
}
