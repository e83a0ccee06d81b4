/*
 * Base screen whose constructor stores the canvas size and its halved centre, read from the static
 * game field, which must be set before any screen is built; the other hooks do nothing here.
 */
import javax.microedition.lcdui.Graphics;

public class GameScreen
{
	public static GameCanvas game;

	public int width;
	public int height;
	public int centerX;
	public int centerY;


	public GameScreen()
	{
		width = game.getWidth();
		height = game.getHeight();
		centerX = width >> 1;
		centerY = height >> 1;
	}

	public void reset()
	{
	}

	public void setFocused(boolean focused)
	{
	}

	public void onKey(int keyCode, int action)
	{
	}

	public void update() throws Exception
	{
	}

	public void paint(Graphics g)
	{
	}

	public void onMenuAction(MenuScreen menu, int id, String label, byte actionType) throws Exception
	{
	}
}
