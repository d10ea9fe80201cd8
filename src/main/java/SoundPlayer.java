/*
 * Plays MIDI clips through one Player per file, created when the class loads, with a worker thread
 * started at the same time. requestTrack only records the track and bumps a counter; within about
 * 10 ms the worker stops and releases the current player, prefetches the new one and starts it.
 * When any track other than 1, 5, 6 or 7 reaches end of media, playerUpdate sets trackEnded, and
 * the worker releases that player and prefetches track 1 without starting it. Callers and the
 * worker share state through these static fields and the single instance.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer
  implements Runnable, PlayerListener
{
  /**
   * A track number is the index into this array.
   */
  private static String[] soundFiles = { "/soundtype/s40/catapult_launch.mid","/soundtype/s40/pavement_hard.mid", "/soundtype/s40/pavement_soft.mid", "/soundtype/s40/hand_of_god.mid", "/soundtype/s40/character_hit.mid", "/soundtype/s40/special_x1.mid", "/soundtype/s40/special_x2.mid", "/soundtype/s40/special_x3.mid", "/soundtype/s40/flight_over.mid","/soundtype/s40/theme.mid"};
  private static Player[] players = new Player[soundFiles.length];
  /**
   * Several requests made before the worker wakes collapse into one, and only the last
   * requestedTrack is played.
   */
  private static int pendingRequests = 0;
  private static int requestedTrack = -1;
  private static SoundPlayer instance = new SoundPlayer();
  /**
   * Starts at 0 and becomes -1 after stopPlayback, meaning no player is prefetched.
   */
  private static int currentTrack;
  private static final int[] trackDelays;
  boolean trackEnded  = false;

  public final void playerUpdate(Player player, String event, Object eventData)
  {
    if (event.equals("endOfMedia") && !(currentTrack == 1 || currentTrack == 5 || currentTrack == 6 || currentTrack == 7))
      trackEnded = true;
  }

  public static final void createPlayers()
  {
    for (int i = 0; i < soundFiles.length; i++)
      try
      {
        // Content type comes from the extension; every listed file ends in .mid, so all use
        // audio/midi.
        players[i] = Manager.createPlayer(instance.getClass().getResourceAsStream(soundFiles[i]), soundFiles[i].toLowerCase().endsWith(".mid") ? "audio/midi" : "audio/x-wav");
        players[i].addPlayerListener(instance);
      }
      catch (Exception ex)
      {
        // A failed player stays null, and startRequested skips null entries.
        players[i] = null;
      }
  }

  public final void run()
  {
    while (true)
    {
    	if(trackEnded)
    	{
            try {
                Thread.sleep(10);
            } catch (Exception e) { }
    		  // After a track ends, its player is released and track 1 is prefetched as the new
    		  // current track, but not started.
    		  stopPlayback();

              try {
                  Thread.sleep(10);
              } catch (Exception e) { }
    		  
        	prefetchTrack(1);
        	trackEnded = false;
    	}
    	if (pendingRequests >= 1)
    	{
    		
        // Cleared before starting, so requests that arrive while the player starts are counted for
        // the next pass.
        pendingRequests = 0;
        startRequested();

        if (requestedTrack == 300)
        {
          long startTime = System.currentTimeMillis();
          pendingRequests = 1;

          // Holds the worker for up to the track's delay in milliseconds, ending early if
          // stopPlayback resets pendingRequests to 0.
          while ((System.currentTimeMillis() < startTime + trackDelays[requestedTrack]) && (pendingRequests >= 1))
            try
            {
              Thread.sleep(10);
            }
            catch (Exception e) { }
        }
      }
      else
      {
    	try {
			Thread.sleep(10);
		} catch (Exception e) { }
      }
    }
  }

  public static final void requestTrack(int track)
  {
    requestedTrack = track;
    pendingRequests += 1;
  }

  private void startRequested()
  {
    int track = requestedTrack;

    if ((players != null) && (track >= 0) && (track < soundFiles.length) && (players[track] != null))
    {
      // Restarting the same track stops it and rewinds it, keeping its prefetched resources.
      if (currentTrack == track) {
        try {
            players[track].stop(); players[track].setMediaTime(0); } catch (Exception ex) { } } else {
        // A different track releases the old player before prefetching the new one, so only one
        // holds resources at a time.
        stopPlayback();

        try {
            Thread.sleep(10);
        } catch (Exception e) { }
        prefetchTrack(track);
      }

      startPlayer(track);
    }
  }

  private static void startPlayer(int track)
  {
    try
    {
      if (track == 300) {
        // A loop count of -1 makes the Player repeat without end.
        players[track].setLoopCount(-1);
      }
      players[track].start();
    }
    catch (Exception ex)
    {
    }
  }

  public static final void stopPlayback()
  {
    pendingRequests = 0;
    try {
      if (currentTrack != -1)
      {
        players[currentTrack].stop();
        // Deallocating frees the player's resources, so it has to be prefetched again before the
        // next use.
        players[currentTrack].deallocate();
      }
    }
    catch (Exception ex) {
    }
    currentTrack = -1;
  }

  public static final void prefetchTrack(int track)
  {
    try
    {
      // Runs a garbage collection first to free memory before the player takes its resources.
      System.gc();
      players[track].prefetch();
      currentTrack = track;
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Runs after the earlier static fields, so players and instance exist before the worker thread
   * starts.
   */
  static
  {
    createPlayers();
    new Thread(instance).start();
    trackDelays = new int[] { 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50 };
  }
}
