/*
 * Loads an animated sprite described by a ".sprite" resource and draws one frame at a time. The
 * constructor reads a frame count and cell size, then cuts frames from one sheet image, or falls
 * back to one image per frame if that throws. A frameOrder table maps frameIndex to a stored
 * frame, and paint draws it shifted by the offset. The copy constructor shares the frames and
 * frameOrder arrays with the source.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite
{	
	public short frameIndex = 0;
	public Background[] frames;
	private byte[] frameOrder;
	
	private short offsetX = 0, offsetY = 0;
	public boolean visible = true;
	public int anchorX = 0, anchorY = 0;

	public int cellWidth, cellHeight;
	
	public Sprite(String name) throws Exception
	{
		InputStream in = GameCanvas.getResourceStream(name + ".sprite");
		int i, j, k;
		byte frameCount;
		frameCount = (byte)in.read();
		i = in.read(); j = in.read();
		cellWidth = i;
		cellHeight = j;
		
		frames = new Background[frameCount];
		// Marking here lets the fallback re-read the two bytes per frame from the start.
		in.mark(frameCount * 2);
		try {
			Background sheet = new Background(name + ".png");
			// A 64x32 sheet with 16x16 cells gives 4x2 = 8 cells, numbered row by row.
			int xCell = sheet.width / i;
			int yCell = sheet.height / j;
			Background[] bgs = new Background[xCell * yCell];
			
			k = 0;
			for (int y = 0; y < yCell; y++)
				for (int x = 0; x < xCell; x++)
					bgs[k++] = new Background(sheet, x, y, i, j);
			
			for (i = 0; i < frameCount; i++)
			{
				// Each frame is a pair: j picks a cell, and a nonzero k builds the frame from that
				// cell with k.
				j = in.read();
				k = in.read();
				if (k == 0)
					frames[i] = bgs[j];
				else
					frames[i] = new Background(bgs[j], k);
			}
		} catch (Exception ex) {
			// No usable sheet: each frame comes from its own image file
			in.reset();
			for (i = 0; i < frameCount; i++)
				{
					j = in.read();
					k = in.read();
					// Here j names an image file, or an already loaded frame when k is nonzero.
					if (k == 0)
						frames[i] = new Background(name + "_" + j + ".png");
					else
						frames[i] = new Background(frames[j], k);
				}
		}
		anchorX = (byte)in.read(); anchorY = (byte)in.read();
		// These signed values overwrite the unsigned cell size read earlier.
		cellWidth = (byte)in.read(); cellHeight = (byte)in.read();
		in.close();
		
		frameOrder = new byte[frameCount];
		for (i = 0; i < frameOrder.length; i++)
			frameOrder[i] = (byte)i;
	}
	
	public Sprite(Sprite dup)
	{
		frames = dup.frames;
		frameOrder = dup.frameOrder;
		frameIndex = dup.frameIndex;
		offsetX = dup.offsetX; offsetY = dup.offsetY;
		visible = dup.visible;
		cellWidth = dup.cellWidth; cellHeight = dup.cellHeight;
		anchorX = dup.anchorX; anchorY = dup.anchorY;
	}
	
	public short getFrameCount()
	{
		return (short)frames.length;
	}
	
	public short getWidth()
	{
		return (short)frames[frameOrder[frameIndex]].width;
	}
	
	public short getHeight()
	{
		return (short)frames[frameOrder[frameIndex]].height;
	}
	
	public void setFrame(int frameIndex)
	{
		if (frameIndex < frameOrder.length)
			this.frameIndex = (short)(byte)frameIndex;
	}
	
	public void setOffset(int offx, int offy)
	{
		offsetX = (short)offx; offsetY = (short)offy;
	}
	
	public void nextFrame()
	{
		frameIndex ++;
		if (frameIndex >= frameOrder.length)
			frameIndex = 0;
	}
	
	public void setFrameOrder(byte[] frameOrder)
	{
		this.frameOrder = frameOrder;
		// Resetting keeps frameIndex within the new order.
		frameIndex = 0;
	}
	
	public void paint(Graphics g, int x, int y)
	{
		if (visible)
		{
			int px = offsetX + x;
			int py = offsetY + y;
			frames[frameOrder[frameIndex]].draw(g, px, py);
		}
	}
	
	public void paintFrame(Graphics g, int frame, int px, int py)
	{
		if (visible)
		{
			int x = offsetX + px;
			int y = offsetY + py;
			// Indexes frames directly, bypassing frameOrder.
			frames[frame].draw(g, x, y);
		}
	}
}
