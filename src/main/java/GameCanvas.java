/*
 * A full-screen MIDP canvas that draws either a loading bar or the current screen with its
 * soft-key icons, records key state as bitmasks, and plays MIDI tracks. Key events set bits in
 * keyMask (by raw code) and actionKeyMask (by game action), and set the softKeys flags. Game code
 * polls these through the consume methods, either peeking or clearing as it reads. Playback is a
 * small state machine in playerState: playSound moves it to a requested state and starts a
 * SoundTask, and playerUpdate moves it to playing or back to idle as player events arrive.
 * Visibility changes drop held keys, stop or restart the current player and hand control to Main.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas
        extends Canvas
        implements PlayerListener
{

    public GameCanvas()
    {
        // instance is assigned first because loadTracks reads resources through
        // instance.getClass(). The tracks are loaded before Main.switchTo(1) hands over to the
        // first screen.
        instance = this;
        setFullScreenMode( true );

        System.gc();
        Hud.reset();
        System.gc();

        loadTracks();

        Main.switchTo( 1 );
    }


    // ------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------

    /** Singleton instance. */
    public static GameCanvas instance = null;


    /**
     * Any exception is swallowed so a failed frame never leaves the paint callback. The inner
     * handler covers screen and icon drawing, so the black-out below still runs after a failure
     * there.
     */
    public final void paint( Graphics g )
    {
try
{

        // Always paint the HUD first
        Hud.paint( g );
        
        try
        {
            if( Main.screen != null )
            {
                // *** SPLASH ***
                if( Hud.isLoading )
                {
                    // While Hud.isLoading is set, only the splash panel and a 120-pixel progress
                    // bar are drawn. The early return skips both the ms_bUnpauseFirstFrame reset
                    // and the black-out below.
                    Menu.drawPanel( g, 119, 59 );
                    Hud.drawText( g, 0, Main.texts[ Main.textBase + 43 ], 120, 146, 0, 9 );

                    g.setColor( 0xffffff );
                    g.fillRect( 58, 148, 124, 8 );
                    g.setColor( 0x000000 );
                    g.fillRect( 59, 149, 122, 6 );

                    g.setColor( 0x00ff1e );
                    // Bar width divides before multiplying. With progressMax 10 and progress 5 it
                    // is 12 * 5 = 60, but with progressMax 7 at full progress it is 17 * 7 = 119.
                    if( Hud.progress > 0 && Hud.progressMax > 0 )
                        g.fillRect( 60, 150, 120 / Hud.progressMax * Hud.progress, 4 );

                    // When progress equals progressMax the bar is filled to the full 120 pixels,
                    // so a finished load never shows the rounding shortfall from the line above.
                    if( Hud.progress > 0 && Hud.progressMax > 0 )
                        if( Hud.progressMax == Hud.progress )
                            g.fillRect( 60, 150, 120, 4 );
                    return;
                }

                // *** SCREEN -- Current screen's paint() method ***
                Main.screen.paint( g );

                // Paint the ACTION key icons
                if( GameCanvas.leftSlot != 0 )
                    Hud.drawSprite( softKeyIcons[ GameCanvas.leftSlot ], 0, 297 - Hud.spriteMetrics[ softKeyIcons[ GameCanvas.leftSlot ] ][ 4 ], 0 );
                // The left icon sits at x 0 and the right one is right-aligned to x 240. Both are
                // bottom-aligned to y 297, using columns 3 and 4 of Hud.spriteMetrics. A slot value of
                // 0 means no icon.
                if( GameCanvas.rightSlot != 0 )
                    Hud.drawSprite( softKeyIcons[ GameCanvas.rightSlot ], 240 - Hud.spriteMetrics[ softKeyIcons[ GameCanvas.rightSlot ] ][ 3 ], 297 - Hud.spriteMetrics[ softKeyIcons[ GameCanvas.rightSlot ] ][ 4 ], 0 );
            }
        }
        catch( Exception e ) {}

        // Cleared on every frame that gets past the loading splash.
        Main.ms_bUnpauseFirstFrame = false;

        // Black out the area outside the play field
        g.setClip( 0, 0, 260, 317 );
        // The clip is widened to 260 by 317 so the fills can reach past the 240 by 297 play field,
        // covering a 20-pixel strip below it and one to its right.
        g.setColor( 0x00000000 );
        g.fillRect( 0, 297, 245, 20 );
        g.fillRect( 240, 0, 20, 302 );
}
catch( Exception e )
{
}
    }


    /** Handle single key presses. */
    public final void keyPressed( int keyCode )
    {
        super.keyPressed( keyCode );

        // specialHandled marks presses taken as soft keys; those are not also turned into a game
        // action.
        boolean specialHandled = false;

        if( keyCode >= 0 )
        {
            // For non-negative codes, 21 and 22 are the left and right soft keys. Any other code
            // sets bit keyCode % 64 of word keyCode >> 6, so code 70 sets bit 6 of keyMask[1]; the
            // four words cover codes 0 to 255.
            if( keyCode == 21 )
            {
                softKeys[ 0 ] = true;
                specialHandled = true;
            }
            else if( keyCode != 22 )
            {
                // Log the key press in the mask array
                keyMask[ keyCode >> 6 ] |= 1L << ( keyCode % 64 );
            }
            else
            {
                softKeys[ 1 ] = true;
                specialHandled = true;
            }
        }
        else
        {
            // Negative codes only set soft-key flags, with -8 using index 2. -22 sets the right
            // soft key but leaves specialHandled false, so its game action is still recorded.
            switch( keyCode )
            {
                case -22:
                case  22:       softKeys[ 1 ] = true;   break;

                case -21:
                case  21:       softKeys[ 0 ] = true;   specialHandled = true;  break;

                case  -8:       softKeys[ 2 ] = true;   specialHandled = true;  break;

                default:        break;
            }
        }

        if( !specialHandled )
        {
            // Keys that are not softkeys also count as game actions
            int action = getGameAction( keyCode );
            // actionKeyMask has two words, covering actions 0 to 127. A code with no game action
            // yields 0 and sets bit 0 of word 0.
            actionKeyMask[ action >> 6 ] |= 1L << ( action % 64 );
        }

        try
        {
            // Call the event
            if( !Main.paused && Main.screen != null && Main.ready )
                Main.screen.handleInput();
        }
        catch( Exception e ) {}
    }


    /** Handle single key releases. */
    public final void keyReleased( int keyCode )
    {
        super.keyReleased( keyCode );

        // -1L - (1L << n) equals ~(1L << n), so each &= clears just that one bit. The game-action
        // bit is cleared on every release, soft keys included.
        if( keyCode >= 0 )
        {
            if( keyCode == 21 )
                softKeys[ 0 ] = false;
            else if( keyCode != 22 )
                keyMask[ keyCode >> 6 ] &= -1L - ( 1L << ( keyCode % 64 ) );
            else
                softKeys[ 1 ] = false;
        }
        else
        {
            switch( keyCode )
            {
                case -22:
                case  22:       softKeys[ 1 ] = false;  break;

                case -21:
                case  21:       softKeys[ 0 ] = false;  break;

                case  -8:       softKeys[ 2 ] = false;  break;

                default:
                    break;
            }
        }

        int action = getGameAction( keyCode );
        actionKeyMask[ action >> 6 ] &= -1L - ( 1L << ( action % 64 ) );
    }


    public static void clearKeyState( )
    {
        // Clears every mask word and every soft-key flag, unlike hideNotify, which leaves soft
        // keys set.
        for( int i = 0; i < actionKeyMask.length; ++i )
        {
            actionKeyMask[ i ] = 0;
        }
        for( int i = 0; i < keyMask.length; ++i )
        {
            keyMask[ i ] = 0;
        }

        for( int i = 0; i < softKeys.length; ++i )
        {
            softKeys[ i ] = false;
        }
    }


    /** Return the status of a certain softkey. */
    public final static boolean consumeSoftKey( int keyIndex, boolean consume )
    {
        // With consume false this is a plain read. With consume true a press is reported once,
        // because the flag stays cleared until the next keyPressed.
        boolean value = softKeys[ keyIndex ];
        if( consume )
            softKeys[ keyIndex ] = false;

        return value;
    }


    /** Return the status of a certain game action. */
    public final static boolean consumeAction( int action, boolean consume )
    {
        // Uses the same word and bit split as keyPressed, so action must be 0 to 127 to index the
        // two-word mask.
        boolean value = ( actionKeyMask[ action >> 6 ] & (1L << ( action % 64 ) ) ) != 0;
        if( consume )
            actionKeyMask[ action >> 6 ] &= -1L - ( 1L << ( action % 64 ) );

        return value;
    }


    /** Return the status of a certain key code. */
    public final static boolean consumeKey( int keyCode, boolean consume )
    {
        // keyCode must be 0 to 255 to index the four-word mask.
        boolean value = ( keyMask[ keyCode >> 6 ] & (1L << ( keyCode % 64) ) ) != 0;
        if( consume )
            keyMask[ keyCode >> 6 ] &= -1L - ( 1L << ( keyCode % 64) );

        return value;
    }


    /**
     * Runs when the canvas leaves the display. Stage 3 also pauses the game, and menu 2 is shown
     * on every hide.
     */
    public final void hideNotify()
    {
        super.hideNotify();

        // Drop all held keys and game actions; softkeys are left as they are
        actionKeyMask[ 1 ] = 0;
        actionKeyMask[ 0 ] = 0;
        keyMask[ 3 ] = 0;
        keyMask[ 2 ] = 0;
        keyMask[ 1 ] = 0;
        keyMask[ 0 ] = 0;

        try
        {
            // stopPlayer deallocates rather than closes, so showNotify can start the same
            // currentPlayer again.
            stopPlayer();
        }
        catch( Exception e ) {}

        if( GameState.stage == 3 )
            Main.setPaused( true );

        Main.showMenu( 2 );
    }


    public final void showNotify()
    {
        super.showNotify();

        try
        {
            // A null currentPlayer or a failed start throws here and is ignored, so the game still
            // resumes.
            currentPlayer.start();
        }
        catch( Exception e ) {}

        Main.resumeGame();
    }


    private static void loadTracks()
    {
        trackData   = new byte[ trackTable.length ][ ];
        players     = new Player[ trackTable.length ];
        streams     = new InputStream[ trackTable.length ];

        for( int i = 0; i < trackData.length; ++i )
        {
            // Only rows whose column 4 has bit 0 set are loaded. Other rows get a null trackData
            // entry and no player.
            if( ( trackTable[ i ][ 4 ] & 1 ) != 0 )
            {
                try
                {
                    InputStream stream = instance.getClass().getResourceAsStream( midiPaths[ i ] );
                    byte[] data = new byte[ trackTable[ i ][ 1 ] ];

                    int read = 0;
                    // read may return fewer bytes than asked, so the loop repeats until the file
                    // size from column 1 has been read.
                    while( read < trackTable[ i ][ 1 ] )
                        read += stream.read( data, read, trackTable[ i ][ 1 ] - read );

                    stream.close();
                    // The bytes are held in memory as a ByteArrayInputStream. The player is
                    // realized here so later starts skip that step.
                    streams[ i ] = new ByteArrayInputStream( data );

                    // Column 0 picks the content type: 1 gives "t", and any other value gives
                    // "audio/midi".
                    players[ i ] = Manager.createPlayer( streams[ i ], trackTable[ i ][ 0 ] == 1 ? "t" : "audio/midi" );
                    players[ i ].realize();
                }
                catch( Exception ex ) {}
            }
            else
            {
                trackData[ i ] = null;
            }
        }
    }


    // ------------------------------------------------------------------------
    // Data members
    // ------------------------------------------------------------------------

    /** Sets of keys currently being down. */
    public static final long actionKeyMask[] = { 0, 0 };
    /**
     * keyMask is indexed by raw key code and actionKeyMask by game action. Each bit is set on
     * press and cleared on release or by a consuming read.
     */
    public static final long keyMask[] = { 0, 0, 0, 0 };


    /** List of softkeys currently being down. */
    public static boolean softKeys[] = new boolean[ 5 ];


    /**
     * Maps slot values 1 to 4 in leftSlot and rightSlot to sprite indices 16 to 19 for
     * Hud.drawSprite.
     */
    public static final byte softKeyIcons[] = { 0, 16, 17, 18, 19 };
    public static byte leftSlot = 0;
    public static byte rightSlot = 0;


    public static int soundLevel = 3;
    public static boolean vibrationOn = true;
    public static boolean canVibrate = true;

    public static int loopsRemaining;

    /**
     * Fixed seed 0, so the random sequence is the same on every run.
     */
    public static Random random  = new Random( 0 );

    public static boolean soundEnabled = false;

////////////////////MUSIC STUFF
    // 1 = idle, 2/3 = start requested, 4 = playing
    public static int playerState;

    // Sound volume levels
    public static final int volumeLevels[] = { 0, 30, 60, 100 };

    // Track list and properties array
    public static final String midiPaths[] =
        {
            "/MS_Menu.mid",     // 0
            "/MS_Preview.mid",  // 1
            "/MS_Win.mid",      // 2
            "/MS_Lose.mid",     // 3
            "/FX_Strike.mid"
        };

    // Track properties
    // [Audio type, Filesize, Number of loops, Volume level, Flags/priority, ...]
    public static final short trackTable[][] =
        {
            { 3, 6875, 0, 90, 0x00, 0 },
            { 3, 5966, 0, 90, 0x00, 0 },
            { 3, 803,  0, 90, 0x00, 0 },
            { 3, 452,  0, 90, 0x00, 0 },
            { 3, 142,  0, 90, 0x00, 0 }
        };

    // Player currently in use
    public static Player currentPlayer;

    // MIDI player list
    public static Player players[];

    // Controls the volume for the current midi sequence
    public static VolumeControl volumeControl;

    // Priority of the track currently being played
    public static byte currentPriority;

    public static byte trackData[][];
    public static InputStream streams[];

    //////////////////////////////////////////////

    public static void playSound( int sequence, int options )
    {
        // loopsRemaining is set even when sound is off or the request is dropped below.
        // playerUpdate counts it down on each END_OF_MEDIA.
        loopsRemaining = options;

        if( soundEnabled )
        {
            // A request is dropped while another start is pending (states 2 and 3). It is also
            // dropped while a track with a higher column-4 priority plays; equal or lower priority
            // may be replaced.
            if( playerState == 4 && currentPriority > trackTable[ sequence ][ 4 ] )
                return;
            else if( playerState == 2 )
                return;
            else if( playerState == 3 )
                return;

            // 3 marks a start that replaces a playing track, and 2 a start from idle. The state is
            // set before the SoundTask thread starts, so a second call in between is dropped.
            playerState = playerState == 4 ? 3 : 2;

            currentPriority = (byte)trackTable[ sequence ][ 4 ];

            new SoundTask( ( byte )sequence, ( byte )options ).start();
        }
    }

    public static void stopPlayer()
    {
        try
        {
            // A closed player is skipped, and deallocate leaves a player realized rather than
            // closed.
            if( currentPlayer != null && currentPlayer.getState() != Player.CLOSED )
                currentPlayer.deallocate();
        }
        catch( Exception ex ) {}
    }

    /**
     * Loops are counted down on end-of-media from any player, but only currentPlayer's events
     * change playerState.
     */
    public final void playerUpdate( Player player, String event, Object eventData )
    {
        // Count down the remaining loops
        if( event == PlayerListener.END_OF_MEDIA && loopsRemaining > 0 )
        {
            --loopsRemaining;
        }

        if( player == currentPlayer )
        {
            // Suppose loopsRemaining is 2. The first end-of-media drops it to 1 and the second to
            // 0, which sets idle. With 0 at the start, idle comes on the first end-of-media.
            if( ( event == PlayerListener.END_OF_MEDIA && loopsRemaining == 0 )
            ||  event == PlayerListener.CLOSED
            ||  event == PlayerListener.STOPPED )
            {
                playerState = 1;
            }
            else if( event == PlayerListener.STARTED )
            {
                playerState = 4;
            }
        }
    }


    public static void  vibrate()
    {
        try
        {
            if( canVibrate && vibrationOn )
            {
                // The vibration lasts 300 ms and happens only when the device can vibrate and
                // vibration is on.
                Main.display.vibrate( 300 );
            }
        }
        catch( Exception e ) {}
    }
}
