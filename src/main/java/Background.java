/*
 * Wraps an image so it can be drawn whole or as one rectangular cell of it. A cell is cut from a
 * source by column and row in frame-size steps, offset by the source's own region, so a cell of a
 * cell still points into the same image. draw and drawAnchored use drawRegion for cells and
 * drawImage for whole images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Background {
	public Image image;
	private boolean clipped = false;
	private int regionX;
	private int regionY;
	public int width;
	public int height;

	public Background(Background source, int col, int row, int frameWidth, int frameHeight) {
		image = source.image;
		width = frameWidth;
		height = frameHeight;
		// Offsets add to the source's region. Example: col 2, frame width 16 and a source at
		// regionX 8 give regionX 40.
		regionX = col * frameWidth + source.regionX;
		regionY = row * frameHeight + source.regionY;
		clipped = true;
	}

	public Background(Background source, int ignored) {
		image = source.image;
		clipped = source.clipped;
		regionX = source.regionX;
		regionY = source.regionY;
		width = source.width;
		height = source.height;
	}

	public Background(String path) throws Exception {
		byte[] data = GameCanvas.getResourceBytes(path);
		image = Image.createImage(data, 0, data.length);
		width = image.getWidth();
		height = image.getHeight();
		clipped = false;
	}

	public void draw(Graphics g, int x, int y) {
		if (clipped) {
			g.drawRegion(image, regionX, regionY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawAnchored(Graphics g, int x, int y, int anchor) {
		if (clipped) {
			g.drawRegion(image, regionX, regionY, width, height, 0, x, y, anchor);
		} else {
			g.drawImage(image, x, y, anchor);
		}
	}
}
