/*
 * Creates one shared GameCanvas on first start, then forwards pause and destroy requests to it
 * once it exists.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
	private static GameCanvas game = null;

	public void startApp()
	{
		if (game == null)
		{
			game = new GameCanvas(this);
		}
	}

	public void pauseApp()
	{
		if (game != null)
		{
			game.onPause();
		}
	}

	public void destroyApp(boolean unconditional)
	{
		if (game != null)
		{
			game.stopRunning();
		}
	}
}
