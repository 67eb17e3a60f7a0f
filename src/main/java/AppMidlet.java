import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the phone starts the game here.
 */
public class AppMidlet extends MIDlet
{
	public static AppMidlet instance;

	public static Display display;

	private MainGame game;

	public AppMidlet()
	{
		instance = this;
	}

	protected void startApp()
	{
		display = Display.getDisplay(this);

		// The game starts once; coming back from a pause shows it again.
		if (this.game == null)
		{
			this.game = new MainGame();
		}
		display.setCurrent(this.game);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public static void exitApp()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
