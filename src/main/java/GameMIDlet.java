/*
 * Creates one game screen, shows it and runs its loop on a new thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** 游戏的MIDlet:创建游戏画面并启动游戏循环 */
public final class GameMIDlet extends MIDlet
{
	/** 游戏画面 */
	private GameScreen	screen;

	protected void startApp()
	{
		// A resume after pauseApp calls startApp again, and this check prevents a second screen
		// and loop.
		if (screen == null)
		{
			screen = new GameScreen();
			screen.setScreen(-10);
			Display.getDisplay(this).setCurrent(screen);
			new Thread(screen).start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
