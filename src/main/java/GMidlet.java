import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point: owns the single GameScreen, shows it on start and pauses or resumes it with the
 * MIDlet lifecycle.
 */
public class GMidlet extends MIDlet
{
	// midlet instance
	static GMidlet instance = null;

	// canvas
	static GameScreen canvas = null;

	// application version
	public static String version = "0.0.0";

	// application home site
	public static String siteUrl = null;

	public GMidlet()
	{
		// load strings
		try
		{
			// A failed load is only logged, so the MIDlet still starts with whatever Strings
			// already holds.
			Strings.load("/lng");
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		// read application version
		if ((version = getAppProperty("MIDlet-Version")) == null)
			version = "1.0.0";

		// read application site
		loadSiteUrl();
	}

	// read application home site url from JAD-file attribute
	public final void loadSiteUrl()
	{
		siteUrl = getAppProperty("SiteURL");
	}

	// open home site url
	public final void openSiteUrl()
	{
		if (siteUrl != null)
		{
			boolean succ = false;

			try
			{
				// open aplication site
				succ = platformRequest(siteUrl);

				// Short pause after the platform request before the connection flag is cleared.
				Thread.sleep(100);
				GameScreen.connectionReady = false;

			}
			catch(Exception e)
			{
				GameScreen.connectionReady = true;
			}

			// after successful request, close current midlet
			if (succ)
				destroyApp(true);
		}
	}

	// start/resume
	public final void startApp()
	{
		// The first start creates the canvas and its thread; later calls come from a resume and
		// reuse the existing canvas.
		if (instance == null)
		{
			// the game is not started yet...
			instance = this;

			// create game screen
			canvas = new GameScreen();
			Display.getDisplay(this).setCurrent(canvas);

			// start game thread
			new Thread(canvas).start();
		}
		else
		{
			// the game was paused

			// set canvas as current screen
			Display.getDisplay(this).setCurrent(canvas);

			// resume paused game
			canvas.resume();
		}
	}

	// pause
	public final void pauseApp()
	{
		if (!canvas.paused)
			canvas.pause();
	}

	// destroy
	public final void destroyApp(boolean unconditional)
	{
		// destroy gameplay
		GameScreen.clearRedraw();

		// free canvas object
		instance = null;
		canvas = null;

		// Must come last, after the static references are cleared, so the next start builds a
		// fresh canvas.
		notifyDestroyed();
	}
}
