import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Singleton that holds one prefetched Player per sound. Only one sound is treated as current at a
 * time.
 */
public final class SoundPlayer
{
    // static instance for implementing a singleton pattern
    public static SoundPlayer instance = null;

    // sound volume (0: off)
    private static int volume = 60;

    // extensions
    private final static String[] extensions =
    {
        ".mid", ".wav"
    };

    // file names
    private final static String[] soundNames =
    {
    	"s1"
        , "s2"
        , "s3"
        , "s4"
        , "s5"
        , "s6"
        , "s7"
        , "s8"
    };

    // sound types
    private final static int[] soundTypes =
    {
        0
        , 0
        , 0
        , 0
        , 0
        , 0
        , 0
        , 0
    };

    // array for storing MIDI sequencers
    private Player[] players;

    // current player index
    private int currentIndex = -1;

    // index of interrupted sound
    private static int interruptedIndex = -1;

    // saved media time
    private static long mediaTime = -1;

    // initialize instance
    static void init()
    {
        if (instance == null)
            instance = new SoundPlayer();
    }

    // sound volume on?
    static boolean isVolumeOn()
    {
        // Volume is either 60 or 0; zero means muted.
        return volume != 0;
    }

    // unmute sound
    static void unmute()
    {
        volume = 60;
        // The volume must be restored first, because resumeCurrent returns early while it is zero.
        resume();
    }

    // mute sound
    static void mute()
    {
        // Stop comes before zeroing the volume so the interrupted sound and its position are
        // remembered for unmute.
        stopAll();
        volume = 0;
    }

    // current sound stop
    public static void stopAll()
    {
        if (instance != null)
            instance.stopCurrent();
    }

    // current sound play
    public static void play(int idx)
    {
        if (instance != null)
            instance.playCurrent(idx);
    }

    // resume incomplete sound
    public static void resume()
    {
        if (instance != null)
            instance.resumeCurrent();
    }

    private SoundPlayer()
    {
        // create sequencers
        players = new Player[soundNames.length];

        // A missing or broken resource leaves a null entry; playCurrent and stopCurrent skip null
        // entries.
        for (int i = 0; i < players.length; i++)
        {
            // first sound loops forever, the rest play once
            players[i] = createPlayer(
                "/" + soundNames[i] + extensions[soundTypes[i]]
                , soundTypes[i]
                , (i == 0 ? -1 : 1));
        }
    }

    // create players
    private final Player createPlayer(String fileName, int type, int loopCount)
    {
        Player p = null;
        InputStream is = null;

        // Returns null when the resource is missing.
        if ((is = getClass().getResourceAsStream(fileName)) != null)
        {
            try
            {
                if ((p = Manager.createPlayer(is, (type == 0 ? "audio/midi" : "audio/x-wav"))) != null)
                	p.realize();
                p.prefetch();
                p.setLoopCount(loopCount);
            }
            catch(Exception e)
            {
                System.out.println("wrong sound:" + fileName);
                e.printStackTrace();
                p = null;
            }
        }

        return p;
    }

    // play player
    private void playCurrent(int n)
    {
        // Out-of-range or unloaded indexes are ignored quietly.
        if (players == null || n < 0 || n >= players.length || players[n] == null)
            return;

        try
        {
        	// if not currently playing soundtrack
            if (currentIndex != n)
            	stopCurrent();
            // otherwise, if asked to play soundtrack that is currently playing soundtrack then just leave
            else if (players[n].getState() == Player.STARTED)
                return;

            currentIndex = n;

            VolumeControl vc;

            // The level is applied on every play so the sound follows mute changes made since the
            // last play.
            if ((vc = (VolumeControl)players[n].getControl("VolumeControl")) != null)
                vc.setLevel(volume);

            // play only when sound is on
            if (volume > 0)
            {
            	players[n].prefetch();
                players[n].start();
            }
        }
        catch(Exception e)
        {
            // After a failure no sound counts as current, so the next play does not try to stop a
            // broken player.
            currentIndex = -1;
            e.printStackTrace();
        }
    }

    // stop player
    private void stopCurrent()
    {
        // A stop remembers the current sound for resume only if it was actually running.
        if (players == null || currentIndex < 0 || players[currentIndex] == null)
            return;

        try
        {
        	// if sound is interrupted
        	if (players[currentIndex].getState() == Player.STARTED)
        	{
        		interruptedIndex = currentIndex;
        		mediaTime = players[currentIndex].getMediaTime();
        		
        		// The media time is stored as 0 when the player reports it as unknown.
        		if (mediaTime == -1)
        			mediaTime = 0;
        	}
        	else
        		interruptedIndex = -1;

        	// stop unless the player is closed
            if (players[currentIndex].getState() != Player.CLOSED)
            	players[currentIndex].stop();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    // resume player
    private void resumeCurrent()
    {
        // Nothing happens unless the last stop interrupted a running sound.
        if (interruptedIndex < 0)
        	return;
        
        if (players == null || currentIndex < 0 || currentIndex >= players.length || players[currentIndex] == null || volume <= 0)
            return;

        try
        {
            VolumeControl vc;

            if ((vc = (VolumeControl)players[currentIndex].getControl("VolumeControl")) != null)
                vc.setLevel(volume);

            if (players[currentIndex].getState() != Player.CLOSED)
            {
            	// The player restarts from where it stopped; mediaTime is stored but not applied
            	// here.
            	players[currentIndex].start();
            }

            // current index can be ignored
            interruptedIndex = -1;
        }
        catch(Exception e)
        {
        	// "reset" player (precation against internal player inconsistence)
            players[currentIndex].getState();
            
            // current index can be ignored
            currentIndex = -1;
            interruptedIndex = -1;
            
            e.printStackTrace();
        }
    }
    
    // vibro signal
    static void vibrate()
    {
        try
        {
            if (GMidlet.instance != null)
                Display.getDisplay(GMidlet.instance).vibrate(500);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    // stop vibro signal
    static void stopVibrate()
    {
        try
        {
            if (GMidlet.instance != null)
                Display.getDisplay(GMidlet.instance).vibrate(0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
