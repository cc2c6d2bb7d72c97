/*
 * Keeps one subtitle list per track and runs a background worker that polls a provider for the
 * current track and playback position, then passes the matching subtitle back to that provider.
 * Subtitles arrive either ready-made through addSubtitles or as side-loaded bytes that
 * parseSideloaded hands to a parser chosen by the track's FourCC. Both paths end in
 * mergeSubtitles, which drops intervals already seen and splices the rest into the track's list.
 * Lookups share one cursor, currentIndex, so the cursor, the known intervals and the track lists
 * are guarded by cacheLock, while threadLock serialises start and stop. Changes to data or
 * provider interrupt the worker so it wakes from its sleep early.
 */
package com.obmelia.drmagent.internal.subtitle;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.subtitles.Interval;
import com.obmelia.drmagent.subtitles.Subtitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class manages the subtitles of the subtitle tracks and shows the subtitle
 * matching the current playback position from a separate thread
 * (see {@link #getSubtitleAt(DRMContent.SubtitleTrack, long)}).
 */
public final class SubtitleManager
{
    /* Interface */
    public interface SubtitleTrackProvider
    {
        // return the current subtitle track
        DRMContent.SubtitleTrack getCurrentTrack();

        // return the current playback position
        long getPosition();

        // callback to delegate the subtitle to the platform
        void showSubtitle( Subtitle subtitle );
    }

    
    // subtitles loaded for a track
    private static final class TrackState
    {
        /**
         * Every new state starts active, so each merge, which stores a fresh TrackState, makes the
         * track active again.
         */
        public TrackState( ArrayList<Subtitle> subtitles )
        {
            this.subtitles = subtitles;
            this.active = true;
        }
        /**
         * Read by hasActiveTracks, getActiveTracks and reset; reset drops every track whose flag
         * is false.
         */
        public boolean active;
        /**
         * getSubtitleList returns this same instance, so callers change it in place and must hold
         * cacheLock while doing so.
         */
        public ArrayList<Subtitle> subtitles;
    }
    

    /* Members */
    private Lock cacheLock = new ReentrantLock( );
    /**
     * Only cleared here, together with knownSubtitles, by clear and reset.
     */
    private Map<String, Set<Long>> pendingTimes = new HashMap<String, Set<Long>>( );
    /**
     * Loop condition of the worker; stop sets it false before interrupting, so the worker leaves
     * the loop after its sleep is cut short.
     */
    private boolean running = true; 
    /**
     * Assigned only under threadLock in start and stop; interruptThread copies it to a local
     * before use.
     */
    public Thread thread;
    private Lock threadLock = new ReentrantLock();
    private SubtitleTrackProvider provider;
    /**
     * Read by the worker on each pass; while true the worker sends NO_SUBTITLE and sleeps 25000
     * ms.
     */
    private volatile boolean suppressed = false;
    
    /**
     * Keyed by interval across all tracks, so a parsed subtitle whose interval was already merged
     * is dropped, even if it came from another track.
     */
    private Map<Interval, Subtitle> knownSubtitles = new HashMap<Interval, Subtitle>();
    private Map<DRMContent.SubtitleTrack, TrackState> trackStates = new HashMap<DRMContent.SubtitleTrack, TrackState>();
    /**
     * One cursor for every track; a lookup on a different track starts from it and clamps it to
     * that list's size.
     */
    private int currentIndex = 0; // next subtitle candidate
    
    /**
     * parseSideloaded compares the incoming track name with this to decide whether to empty that
     * track's list first.
     */
    private String currentTrackName = null; // name of the last side-loaded track

    private volatile boolean active = false; // subtitle session in use (see setActive)
    /**
     * Entries are never removed; hasHardcodedSubtitles checks them against trackStates, so a
     * removed track stops counting.
     */
    private Set<DRMContent.SubtitleTrack> hardcodedTracks = new HashSet<DRMContent.SubtitleTrack>(); // tracks given as Subtitle lists

    
    // API
    public final boolean hasActiveTracks( ) {
        // True as soon as one held track is active; false when no track is held.
        for ( Map.Entry<DRMContent.SubtitleTrack, TrackState> entry : trackStates.entrySet() ) {
            if ( entry.getValue().active )
                return true;
        }
        return false;
    }
    
    /**
     * A new list each call; its order follows HashMap iteration and is therefore unspecified.
     */
    public final List<DRMContent.SubtitleTrack> getActiveTracks( ) {
        List<DRMContent.SubtitleTrack> tracks = new ArrayList<DRMContent.SubtitleTrack>();
        for ( Map.Entry<DRMContent.SubtitleTrack, TrackState> entry : trackStates.entrySet() ) {
            if ( entry.getValue().active )
                tracks.add( entry.getKey() );
        }
        return tracks;
    }
    
    /**
     * Starts a thread that reads the playback position and shows the next subtitle in time.
     */
    public final void start( )
    {
        threadLock.lock();
        try
        {
            // An existing worker is stopped and joined first, so at most one worker runs; the lock
            // is reentrant, so stop can take it again here.
            if ( this.thread != null )
                stop();

            // Needed because a previous stop left the flag false, which would make the new worker
            // exit at once.
            this.running = true;
            this.thread = new Thread( new Worker() );

            this.thread.start( );
        }
        finally 
        {
            threadLock.unlock();
        }
    }
    
    /**
     * Stops the running subtitle thread.
     */
    public final void stop( )
    {
        threadLock.lock();
        try
        {
            // Cleared before the interrupt so the woken worker sees it on its next loop check.
            this.running = false;
            if ( this.thread != null )
            {
                // Interrupt worker thread and wait for termination
                this.thread.interrupt();
                try {
                    // Blocks until the worker ends; if the caller is interrupted while waiting,
                    // the exception is swallowed and the field is still set to null.
                    this.thread.join();
                } catch (InterruptedException e) {
                }
            }
            this.thread = null;
        }
        finally
        {
            threadLock.unlock();
        }
    }
    
    public final void interruptThread( ) {
        // Copied to a local so a concurrent stop nulling the field cannot strike between the null
        // check and the call.
        final Thread t = this.thread;
        if ( t != null )
            t.interrupt( );
    }
    
    public final void setProvider( SubtitleTrackProvider provider )
    {
        this.provider = provider;
        // Wakes the worker so the new provider is used at once rather than after the current
        // sleep, which can last 25000 ms when idle.
        interruptThread( );
    }

    public final void setSuppressed( boolean suppressed )
    {
        // No interrupt here, so an idle worker may finish its current sleep before the change
        // shows.
        this.suppressed = suppressed;
    }

    /**
     * Whether this manager's tracks are the content's subtitle tracks (side-loaded subtitles
     * turn it on, and the player sets it around seeks).
     */
    public final boolean isActive( )
    {
        return this.active;
    }

    public final void setActive( boolean active )
    {
        this.active = active;
    }

    /**
     * Drops the lookup state (known intervals, cursor) and the subtitle on display; the tracks
     * and the worker stay, so the next position gets its subtitle looked up afresh.
     */
    public final void clear( )
    {
        cacheLock.lock();
        try
        {
            this.knownSubtitles.clear();
            this.pendingTimes.clear();
            // The next lookup then scans from the start of whichever list it reads.
            this.currentIndex = 0;
            // The provider callback runs on the calling thread while cacheLock is held.
            if ( this.provider != null )
                this.provider.showSubtitle( Subtitle.NO_SUBTITLE );
        }
        finally
        {
            cacheLock.unlock();
        }
        // Done after releasing the lock so the woken worker can take it and look up the current
        // position.
        interruptThread( );
    }

    /**
     * True while a track given as ready subtitles (addSubtitles), not parsed from a file, is held.
     */
    public final boolean hasHardcodedSubtitles( )
    {
        for ( DRMContent.SubtitleTrack track : hardcodedTracks ) {
            if ( trackStates.containsKey( track ) )
                return true;
        }
        return false;
    }
    
    public final void addSubtitles( DRMContent.SubtitleTrack track, List<Subtitle> collection )
    {
        // An empty list still marks the track as hardcoded, but mergeSubtitles returns early and
        // stores no state, so hasHardcodedSubtitles stays false for it.
        AgentUtils.checkNotNull( "subtitleCollection", collection );
        hardcodedTracks.add( track );
        mergeSubtitles( track, collection );
    }
    
    public final boolean removeTrack( DRMContent.SubtitleTrack track ) {
        // An empty name differs from any non-empty track name, so the next side-loaded fragment
        // empties that track's list before merging.
        if ( track.mName == currentTrackName )
            currentTrackName = ""; // force rebuild of subtitle list
        cacheLock.lock();
        try {
            // True only if a state was held; the track stays in hardcodedTracks.
            final TrackState removed = trackStates.remove( track );
            return removed != null;
        }
        finally {
            cacheLock.unlock();
        }
    }
    
    private static void logSubtitles( final List<Subtitle> subtitles ) {
        // Counts and first and last times are logged at debug level; each subtitle is logged only
        // at verbose level.
        if ( DRMAgentLogger.isLoggableD() ) {
            DRMAgentLogger.d( "[TTML Subtitle] #parsed={}", subtitles.size() );
            if ( !subtitles.isEmpty() ) {
                DRMAgentLogger.d( "[TTML Subtitle] 1st={}",
                    subtitles.get(0).getInterval().getStart( ) );
                DRMAgentLogger.d( "[TTML Subtitle] last={}",
                    subtitles.get(subtitles.size()-1).getInterval().getEnd() );
                if ( DRMAgentLogger.isLoggableV() ) {
                    for ( Subtitle subtitle : subtitles )
                        DRMAgentLogger.v( "[TTML Subtitle] {} -- {} {}",
                            subtitle.getInterval().getStart(),
                            subtitle.getInterval().getEnd(),
                            subtitle.getFullText() );
                }
            }
        }
    }
    
    public final void reset( )
    {
        // After reset the worker is stopped, and start must be called again to show subtitles.
        // It is stopped before cacheLock is taken, since the worker may be waiting for that lock.
        stop();
        cacheLock.lock();
        try
        {
            this.knownSubtitles.clear();
            this.pendingTimes.clear();
            this.currentIndex = 0;
            // remove inactive tracks
            final Iterator<Map.Entry<DRMContent.SubtitleTrack, TrackState>> it = trackStates.entrySet().iterator();
            while ( it.hasNext() ) {
                if ( !it.next().getValue().active )
                    it.remove();
            }
            
            
            if ( this.provider != null )
                this.provider.showSubtitle( Subtitle.NO_SUBTITLE );
        }
        finally 
        {
            cacheLock.unlock();
        }
    }

    /**
     * Returns the subtitle whose interval contains the offset, or null in a gap, outside all
     * intervals, or for an empty track. Example: cursor 1, position 500, list A contains 500, B is
     * after it: B is after 500, so the cursor goes to 0 and A is returned. For a position between
     * A and B, the cursor passes A, finds B after the position, steps back to A and returns null.
     */
    public final Subtitle getSubtitleAt ( DRMContent.SubtitleTrack track, long offsetInMillis )
    {
        cacheLock.lock( );
        try 
        {
            final ArrayList<Subtitle> subtitles = getSubtitleList( track );
            // Runs on every lookup, including each worker pass.
            logSubtitles( subtitles ); // debugging
            if ( subtitles.isEmpty() )
                return null;

            // Needed because the cursor is shared across tracks and lists shrink when discardable
            // subtitles are removed.
            if ( this.currentIndex >= subtitles.size() )
                this.currentIndex = subtitles.size()-1;
            
            // time jump below current subtitle interval (optimization)
            if ( subtitles.get(this.currentIndex).getInterval().after( offsetInMillis) )
                this.currentIndex = 0;
            
            // scan forward from the cached index
            while ( this.currentIndex < subtitles.size() ) {

                final Subtitle current = subtitles.get( this.currentIndex );
                final Interval interval = current.getInterval( );
                if ( interval.contains( offsetInMillis ) )
                {
                    return current;
                }
                else if ( interval.after( offsetInMillis ) )
                {
                    // step back to the previous subtitle
                    if ( this.currentIndex > 0 )
                        this.currentIndex--;
                    // In a gap the cursor rests on the preceding subtitle, so the next, later
                    // lookup resumes there.
                    break;
                }

                // A position past the last subtitle leaves the cursor at the list size; the next
                // call clamps it.
                this.currentIndex++;
            }

            return null;
            
        } 
        finally 
        {
            cacheLock.unlock( );
        }
    }
    
    
    /**
     * For NO_SUBTITLE_TRACK or an unheld track this returns a fresh empty list stored nowhere, so
     * mergeSubtitles can fill it and then store it as a new track's list. The caller must hold
     * cacheLock.
     */
    private ArrayList<Subtitle> getSubtitleList( DRMContent.SubtitleTrack track )
    {
        if ( track != DRMContent.NO_SUBTITLE_TRACK && trackStates.containsKey( track ) ) {
            return trackStates.get( track ).subtitles;
        }
        else {
            return new ArrayList<Subtitle>(); 
        }
    }
    
    
    // Parse side-loaded raw data -- try to determine which parser to use
    public final void parseSideloaded( DRMContent.SubtitleTrack track, byte[] textFragment, long defaultDuration )
    {
        try
        {
            final DRMContent.FourCC type = track.mFourCC;
            
            // reset previous
            if ( this.currentTrackName == null || !track.mName.equals( this.currentTrackName ) ) {
                // The list emptied is the incoming track's, and every known interval is forgotten,
                // so the new fragment's subtitles are not filtered out as duplicates.
                this.currentTrackName = track.mName;
                cacheLock.lock();
                try {
                    final ArrayList<Subtitle> subtitles = getSubtitleList( track );
                    if ( !subtitles.isEmpty() )
                        subtitles.clear();
                    knownSubtitles.clear();
                }
                finally {
                    cacheLock.unlock();
                }
            }
            
            // parse
            DRMAgentLogger.d( "Parsing " + type + " subtitles - sideloaded=true" );
            List<Subtitle> parsedList;
            // TTML and DFXP are first split into a text fragment and any trailing PNG image
            // fragments before parsing.
            switch ( type )
            {
                case TTML: // dfxp
                case DFXP:
                {
                    List<TtmlFragmentExtractor.Fragment> ttmlFragments = TtmlFragmentExtractor.extract( textFragment ); // parse
                    parsedList  = TtmlParser.parse( track.mName, ttmlFragments, defaultDuration );  
                    break;
                }
                case VTT: // webvtt or srt
                case SRT:
                    parsedList = WebVttParser.parse( textFragment, defaultDuration );
                    break;
                case SUB:
                    parsedList = MicroDVDSubParser.parse( textFragment, defaultDuration );
                    break;
                default:
                {
                    final String msg = "Parsing of subtitles with type " + type + " not supported";
                    DRMAgentLogger.w( msg + "!" );
                    // Thrown inside the try, so the catch below rewraps it with
                    // MEDIA_DESCRIPTOR_PARSE_ERROR.
                    throw new DRMAgentException( msg, DRMError.UNEXPECTED_CONTENT_ERROR );
                }
            }
            
            // merge
            if ( !parsedList.isEmpty() ) 
                mergeSubtitles( track, parsedList );
        }
        catch ( Exception e )
        {
            // Only the message is carried into the new exception.
            final String msg = e.getMessage();
            throw new DRMAgentException( msg, DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR );
        }
        
        
    }


    /**
     * Keeps the first subtitle per interval, also within one parsed list, then places all new
     * items by the first new item's start. Example: held A then B, new C starting after A but not
     * after B: A is before the start, B is not, so the iterator steps back before B and C is
     * inserted, giving A, C, B.
     */
    private void mergeSubtitles( DRMContent.SubtitleTrack track, final List<Subtitle> parsedSubtitles )
    {
        if ( parsedSubtitles.isEmpty() )
            return;

        cacheLock.lock();
        try
        {
            // filter out items that already exist (by interval)
            List<Subtitle> newSubtitles = new ArrayList<Subtitle>();
            for ( Subtitle subtitle : parsedSubtitles ){
                if ( !knownSubtitles.containsKey( subtitle.getInterval() ) ) {
                    knownSubtitles.put( subtitle.getInterval(), subtitle );
                    newSubtitles.add( subtitle );
                }
            }
            // If every item was a duplicate, nothing is stored and the worker is not woken.
            // Otherwise the list is stored in a new active TrackState and the worker is
            // interrupted to show the change.
            if ( !newSubtitles.isEmpty() )
            {
                // restore previous
                ArrayList<Subtitle> cachedSubtitles = getSubtitleList( track );
                if ( cachedSubtitles.isEmpty() ) {
                    // optimize simple case
                    cachedSubtitles.addAll( newSubtitles );
                }
                else {
                    // insert new items using an iterator
                    long startMillis = newSubtitles.get(0).getInterval().getStart();
                    if ( cachedSubtitles.get( cachedSubtitles.size()-1 ).getInterval().before( startMillis ) ) {
                        cachedSubtitles.addAll( newSubtitles );
                    }
                    else {
                        // At least one item to add before end -- find first item not before the new items
                        ListIterator<Subtitle> iter = cachedSubtitles.listIterator();
                        // Advances to the first held item for which before(startMillis) is false.
                        Subtitle item = iter.next();
                        while ( item != null && item.getInterval().before( startMillis ) )
                            item = iter.next();
                        
                        // insert new subtitle items
                        iter.previous();
                        // previous() steps back over that item so add() inserts in front of it;
                        // each add goes after the last one, keeping the new items' order.
                        for ( Subtitle newItem : newSubtitles )
                            iter.add( newItem );
                    }
                }
                
                // debug
                logSubtitles( cachedSubtitles );

                // replace previous or add if new track
                trackStates.put( track, new TrackState( cachedSubtitles ) );
        
                
                // all items added, interrupt thread here
                interruptThread( );
            }
        }
        finally
        {
            cacheLock.unlock();
        }
    }

    
    /**
     * On each pass: with no provider, an empty track or suppression, it sleeps 25000 ms. Otherwise
     * it reads the position and, when the last shown subtitle no longer covers it, removes that
     * subtitle if discardable, looks up the new one and shows it. It then sleeps until the shown
     * subtitle ends, or 500 ms.
     */
    private final class Worker implements Runnable {
        
        @Override
        public final void run() {
            // Kept across passes so a subtitle that still covers the position is not sent again.
            Subtitle prev = null; // last shown subtitle
            while( running ) {
                try 
                {
                    long timeOut;
                    final DRMContent.SubtitleTrack track = ( provider != null ) ? provider.getCurrentTrack() : DRMContent.NO_SUBTITLE_TRACK;
                    final boolean empty;
                    cacheLock.lock();
                    try {
                        // Only emptiness is checked here; getSubtitleAt reads the list again under
                        // the lock.
                        empty = getSubtitleList( track ).isEmpty();
                    }
                    finally {
                        cacheLock.unlock();
                    }
                    if ( provider == null || empty || suppressed ) {
                        if ( suppressed && provider != null )
                            provider.showSubtitle( Subtitle.NO_SUBTITLE );
                        // Interrupts from setProvider, clear and mergeSubtitles cut this sleep
                        // short.
                        timeOut = 25000;
                    }
                    else {
                        // returns current position with prepared/started onwards
                        long position = provider.getPosition();
                        // A negative position skips the lookup; the sleep is still derived from
                        // prev.
                        if ( position >= 0 ) {
                            DRMAgentLogger.d( "Checking subtitle for position: {}ms", position );

                            // skip when previous subtitle is still actual
                            if ( prev == null || !prev.getInterval().contains( position ) ) {

                                // Remove previous
                                if ( prev != null ) {
                                    // A discardable subtitle is shown once and leaves the list
                                    // once its interval no longer covers the position.
                                    if ( prev.isDiscardable() ) {
                                        cacheLock.lock();
                                        try {
                                            ArrayList<Subtitle> list = getSubtitleList( track );
                                            if ( !list.isEmpty() && list.remove( prev ) ) {
                                                DRMAgentLogger.d( "Removed subtitle: {}", prev );
                                                currentIndex = 0; // reset cache, discarded item might exist in cache
                                            }
                                        }
                                        finally {
                                            cacheLock.unlock();
                                        }
                                    }
                                    // Reset so a failed lookup below leaves nothing to compare
                                    // against on the next pass.
                                    prev = null;
                                }

                                // Retrieve next subtitle and set listener
                                prev = getSubtitleAt( track, (int) position );
                                // No provider call is made when the position falls in a gap.
                                if ( prev != null )
                                {
                                    DRMAgentLogger.d( "Playing subtitle: {}", prev );
                                    provider.showSubtitle( prev );
                                }
                            }
                        }

                        // Example: a subtitle ending at 5000 with the position at 3200 gives a
                        // sleep of 1800 ms; with nothing shown, the worker polls every 500 ms.
                        timeOut = ( prev == null ) ? 500 : Math.abs(prev.getInterval().getEnd() - position);
                    }
                    
                    DRMAgentLogger.d( "Sleeping for {}ms ", timeOut );
                    // An interrupt during this sleep reaches the catch below, and the loop
                    // re-checks running at once.
                    Thread.sleep( timeOut );
                    
                }
                catch ( InterruptedException ignore )
                {/* ignore */} 
                catch ( Exception e ) 
                {
                    // After logging, the loop continues straight into the next pass without
                    // sleeping.
                    DRMAgentLogger.w( "Error while processing subtitles: {}", e.getMessage() );
                }
            }
            
        }
    }
    
}
