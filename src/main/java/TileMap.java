/*
 * Builds a TiledLayer from a binary map resource and draws it. The file holds two little-endian
 * 32-bit values, columns then rows, followed by one 16-bit tile index per cell, row by row. Tile
 * size comes from the sheet's frame size. draw paints into canvas.screenGraphics, so it must run
 * during the canvas's paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

public final class TileMap
{

	private TiledLayer layer;

	private GameCanvas canvas;

	public int tileWidth;

	public int tileHeight;

	public int columns;

	public int rows;

	public int mapWidth;

	public int mapHeight;

	public TileMap(GameCanvas canvas, ResourceLoader resourceLoader, SpriteSheet tileSheet, String name)
	{
		this.canvas = canvas;
		this.tileWidth = tileSheet.frameWidth;
		this.tileHeight = tileSheet.frameHeight;

		byte data[] = resourceLoader.loadBytes(name);

		int offset = 0;

		columns = resourceLoader.readInt32(data, offset);
		offset += 4;

		rows = resourceLoader.readInt32(data, offset);
		offset += 4;

		layer = new TiledLayer(columns, rows, tileSheet.image, tileWidth, tileHeight);

		for (int i = 0; i < rows; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				int index = resourceLoader.readInt16(data, offset);
				// TiledLayer numbers tiles from 1 and treats 0 as empty, so a stored 0 becomes the
				// sheet's first tile.
				layer.setCell(j, i, index + 1);
				// Cell (j, i) is read from offset 8 + 2 * (i * columns + j).
				offset += 2;
			}
		}

		mapWidth = tileWidth * columns;
		mapHeight = tileHeight * rows;
	}

	public final void draw(int x, int y)
	{
		Graphics screen = canvas.screenGraphics;
		layer.setPosition(x, y);
		layer.paint(screen);
	}

}
