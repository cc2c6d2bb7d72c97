/*
 * Bridges a media player to the analytics base adapter: it takes each of the player's callback
 * slots itself, turns the callbacks into start, buffer, seek, stop and error events, and forwards
 * each callback to extra listeners added through the set...PluginListener methods. The constructor
 * fills the listener lists before registering, so callbacks never iterate a null list. A periodic
 * timer polls isPlaying and the playhead to infer start, join, pause and resume, which callbacks
 * alone don't report. Bitrate and throughput are cached from info events and cleared again when
 * the view stops.
 */
package com.npaw.youbora.plugins.insidesecurexoplayer;

import com.obmelia.drmagent.id3.Id3Frame;
import com.obmelia.drmagent.mediaplayer.MediaPlayer;
import com.npaw.youbora.lib6.Timer;
import com.npaw.youbora.lib6.YouboraLog;
import com.npaw.youbora.lib6.YouboraUtil;
import com.npaw.youbora.lib6.adapter.PlayerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XOPlayerAdapter extends PlayerAdapter<MediaPlayer> implements
        MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.Id3MetadataListener {

    /**
     * Each list holds listeners added through the matching set...PluginListener method; they
     * replace the player's single slot, which this adapter occupies, and get every callback of
     * that type in the order they were added.
     */
    private List<MediaPlayer.OnInfoListener> onInfoListeners;
    private List<MediaPlayer.OnErrorListener> onErrorListeners;
    private List<MediaPlayer.OnBufferingUpdateListener> onBufferingUpdateListeners;
    private List<MediaPlayer.OnCompletionListener> onCompletionListeners;
    private List<MediaPlayer.OnPreparedListener> onPreparedListeners;
    private List<MediaPlayer.OnVideoSizeChangedListener> onVideoSizeChangedListeners;
    private List<MediaPlayer.OnSeekCompleteListener> onSeekCompleteListeners;
    private List<MediaPlayer.Id3MetadataListener> id3MetadataListeners;


    /**
     * Stays null until startTimers runs, which is why unregisterListeners checks it before
     * stopping.
     */
    private Timer startJoinDetectorTimer;

    /**
     * -1 means no value has arrived since construction or the last stop; info events overwrite
     * these values.
     */
    private long lastReportedBitrate;
    private long lastReportedThroughput;

    public XOPlayerAdapter(MediaPlayer player) {
        super(player);

        startJoinDetectorTimer = null;

        // Must run before registerListeners, because the callbacks iterate these lists and would
        // hit null otherwise.
        resetValues();

        registerListeners();

        monitorPlayhead(false,true,800);

        // Starts the polling that detects start, join, pause and resume.
        startTimers();
    }

    @Override
    public void registerListeners(){
        // The base registration runs first; with no player attached, no callback is set and the
        // adapter receives no player events.
        super.registerListeners();

        if (getPlayer() != null) {
            getPlayer().setOnInfoListener(this);
            getPlayer().setOnErrorListener(this);
            getPlayer().setOnBufferingUpdateListener(this);
            getPlayer().setOnCompletionListener(this);
            getPlayer().setOnPreparedListener(this);
            getPlayer().setOnVideoSizeChangedListener(this);
            getPlayer().setOnSeekCompleteListener(this);
            getPlayer().setId3MetadataListener(this);
        }
    }

    @Override
    public void unregisterListeners() {
        // Called when the plugin removes or replaces this adapter: the polling timer stops and
        // every player slot that registerListeners took is cleared.
        if (startJoinDetectorTimer != null) {
            startJoinDetectorTimer.stop();
        }
        if (getPlayer() != null) {
            getPlayer().setOnInfoListener(null);
            getPlayer().setOnErrorListener(null);
            getPlayer().setOnBufferingUpdateListener(null);
            getPlayer().setOnCompletionListener(null);
            getPlayer().setOnPreparedListener(null);
            getPlayer().setOnVideoSizeChangedListener(null);
            getPlayer().setOnSeekCompleteListener(null);
            getPlayer().setId3MetadataListener(null);
        }
        super.unregisterListeners();
    }

    @Override
    public String getVersion() {
        // For example, this returns "6.7.0-XOplayer".
        return "6.7.0-" + getPlayerName();
    }

    @Override
    public String getPlayerName() {
        return "XOplayer";
    }

    @Override
    public Double getPlayhead() {
        Double playhead = super.getPlayhead();
        if (getPlayer() != null) {
            // The player reports milliseconds, so a position of 12500 becomes 12.5 seconds;
            // without a player the base value is kept.
            playhead = Double.valueOf(getPlayer().getCurrentPosition())/1000;
        }
        return playhead;
    }

    @Override
    public Double getDuration() {
        // An unknown live state (null) counts as not live, so 90000 ms is reported as 90.0; live
        // content falls back to the base duration.
        if (getPlayer() != null &&
                (getIsLive() == null || getIsLive() == false)) {
            return Double.valueOf(getPlayer().getDuration())/1000;
        }
        return super.getDuration();
    }

    @Override
    public String getRendition() {
        String rendition = super.getRendition();
        if (getPlayer() != null ) {
            int width = getPlayer().getVideoWidth();
            int height = getPlayer().getVideoHeight();
            if (getBitrate() != null) {
                // Combines the current video size with the cached bitrate, which is -1 until a
                // quality-change event has arrived.
                rendition = YouboraUtil.buildRenditionString(width, height, getBitrate());
            } else {
                rendition = YouboraUtil.buildRenditionString(width, height);
            }
        }
        return rendition;
    }

    @Override
    public Long getBitrate() {
        // Returns -1 when no quality-change event arrived since construction or the last stop.
        return lastReportedBitrate;
    }

    @Override
    public Long getThroughput() {
        return lastReportedThroughput;
    }

    // Player Events
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        YouboraLog.debug("onBufferingUpdate");
        for (MediaPlayer.OnBufferingUpdateListener listener: onBufferingUpdateListeners) {
            listener.onBufferingUpdate(mediaPlayer, percent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        YouboraLog.debug("onCompletion");
        // Extra listeners hear about completion before the view is stopped.
        for (MediaPlayer.OnCompletionListener listener: onCompletionListeners) {
            listener.onCompletion(mediaPlayer);
        }
        fireStop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, MediaPlayer.OnErrorEventType onErrorEventType, Object objectMsg) {
        // Yields text such as "Media Error IO"; any type not listed in errorCodeToString becomes
        // "Media Error Unknown".
        String errorMsg = errorCodeToString(onErrorEventType);

        YouboraLog.debug("onError " + errorMsg);
        for (MediaPlayer.OnErrorListener listener: onErrorListeners) {
            listener.onError(mediaPlayer, onErrorEventType, objectMsg);
        }
        // Only the unknown type is reported as a non-fatal error; every other type is sent as a
        // fatal error.
        if(onErrorEventType == MediaPlayer.OnErrorEventType.MEDIA_ERROR_UNKNOWN) {
            fireError(errorMsg, errorMsg, null);
        } else {
            fireFatalError(errorMsg, errorMsg, null);
       }
        // The return values of the forwarded listeners are ignored; false is returned in all
        // cases.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, MediaPlayer.OnInfoEventType onInfoEventType, Object span) {
        YouboraLog.debug("onInfo fired " + onInfoEventType.toString());
        // Runs on every info event, so live content gets the no-seek option as soon as any info
        // arrives.
        disableSeek();
        switch (onInfoEventType)
        {
            case MEDIA_INFO_BANDWIDTH:
                // The event's payload is unboxed as an int and widened to long for storage.
                lastReportedThroughput = (int) span;
                break;
            case MEDIA_INFO_VIDEO_QUALITY_LEVEL_CHANGE:
                lastReportedBitrate = (int) span;
                break;
            case MEDIA_INFO_BUFFERING_START:
                // Buffering start also fires start, so a view begins even if no prepared callback
                // was seen first.
                fireBufferBegin();
                fireStart();
                break;
            case MEDIA_INFO_BUFFERING_END:
                fireBufferEnd();
                break;
            case MEDIA_INFO_NOT_SEEKABLE:
                // Unlike disableSeek, this sets the no-seek option whether or not the content is
                // known to be live.
                if(getPlugin()!=null){
                    getPlugin().getOptions().setContentIsLiveNoSeek(true);
                }
                break;
            default:
                break;

        }

        // Extra listeners get the event only after the adapter has handled it.
        for (MediaPlayer.OnInfoListener listener: onInfoListeners) {
            listener.onInfo(mediaPlayer, onInfoEventType, span);
        }

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        YouboraLog.debug("onPrepared");
        // A prepared player starts the view before the extra listeners are notified.
        disableSeek();
        fireStart();
        for (MediaPlayer.OnPreparedListener listener: onPreparedListeners) {
            listener.onPrepared(mediaPlayer);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        YouboraLog.debug("onSeekComplete");

        // A null live state counts as not live; the plugin option can still force live treatment.
        boolean isLive = getIsLive() == null ? false : getIsLive();
        boolean forceLive = false;

        if (getPlugin() != null && getPlugin().getOptions().getContentIsLive() != null)
            forceLive = getPlugin().getOptions().getContentIsLive();

        // Seek end is fired only for on-demand content, when neither the adapter nor the option
        // reports live.
        if (!isLive && !forceLive) {
            fireSeekEnd();
        }
        for (MediaPlayer.OnSeekCompleteListener listener: onSeekCompleteListeners) {
            listener.onSeekComplete(mediaPlayer);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        YouboraLog.debug("onVideoSizeChanged");
        for (MediaPlayer.OnVideoSizeChangedListener listener: onVideoSizeChangedListeners) {
            listener.onVideoSizeChanged(mediaPlayer, width, height);
        }
    }

    @Override
    public void onId3Metadata(List<Id3Frame> id3Frames) {
        YouboraLog.debug("onId3Metadata");
        for (MediaPlayer.Id3MetadataListener listener: id3MetadataListeners) {
            listener.onId3Metadata(id3Frames);
        }
    }


    // Listeners Setters
    public void setOnInfoPluginListener(MediaPlayer.OnInfoListener listener) {
        // Listeners are appended without checking for duplicates, so one added twice is called
        // twice per event.
        onInfoListeners.add(listener);
    }

    public void setOnErrorPluginListener(MediaPlayer.OnErrorListener listener) {
        onErrorListeners.add(listener);
    }

    public void setOnBufferingUpdatePluginListener(MediaPlayer.OnBufferingUpdateListener listener) {
        onBufferingUpdateListeners.add(listener);
    }

    public void setOnCompletionPluginListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListeners.add(listener);
    }

    public void setOnPreparePluginListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListeners.add(listener);
    }

    public void setOnVideoSizeChangedPluginListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListeners.add(listener);
    }

    public void setOnSeekCompletePluginListener(MediaPlayer.OnSeekCompleteListener listener) {
        onSeekCompleteListeners.add(listener);
    }

    public void setId3MetadataPluginListener(MediaPlayer.Id3MetadataListener listener) {
        id3MetadataListeners.add(listener);
    }

    /**
     * Called only from the constructor, so listeners added later are kept for the adapter's
     * lifetime.
     */
    private void resetValues(){
        lastReportedBitrate = -1;
        lastReportedThroughput = -1;
        onInfoListeners = new ArrayList<>();
        onErrorListeners = new ArrayList<>();
        onBufferingUpdateListeners = new ArrayList<>();
        onCompletionListeners = new ArrayList<>();
        onPreparedListeners = new ArrayList<>();
        onVideoSizeChangedListeners = new ArrayList<>();
        onSeekCompleteListeners = new ArrayList<>();
        id3MetadataListeners = new ArrayList<>();
    }

    private void startTimers(){
        // Each tick reads the player afresh; with a player present getPlayhead never yields null,
        // so the inner checks always run.
        startJoinDetectorTimer = new Timer(new Timer.TimerEventListener() {
            @Override
            public void onTimerEvent(long delta) {
                if (getPlayer() != null) {
                    boolean playing = getPlayer().isPlaying();
                    if (getPlayhead() != null) {
                        // Example: playhead 3.2 while playing and not yet started fires start,
                        // then join on the same tick; at playhead 0 neither is fired.
                        if (getPlayhead() > 0 && playing) {
                            if (!getFlags().isStarted()) {
                                fireStart();
                            }
                            if (!getFlags().isJoined()) {
                                fireJoin();
                            }
                        }
                        // Pause and resume follow isPlaying alone, checked against the paused
                        // flag, so each fires once per change.
                        if (playing) {
                            if (getFlags().isPaused()) {
                                fireResume();
                            }
                        } else {
                            if (!getFlags().isPaused()) {
                                firePause();
                            }
                        }
                    }

                }
            }
        }, 100);
        startJoinDetectorTimer.start();
    }


    private String errorCodeToString(MediaPlayer.OnErrorEventType errorEvent) {
        // Prefix shared by every message; the switch only picks the suffix.
        String model = "Media Error ";
        String finalModel = "";
        switch (errorEvent) {
            case MEDIA_ERROR_SERVER_DIED:
                finalModel = "server died";
                break;
            case MEDIA_ERROR_INTERNAL:
                finalModel = "Internal";
                break;
            case MEDIA_ERROR_IO:
                finalModel = "IO";
                break;
            case MEDIA_ERROR_MALFORMED:
                finalModel = "Malformed";
                break;
            case MEDIA_ERROR_THIRD_PARTY_ERROR_MESSAGE:
                finalModel = "Thrid Party Error Message";
                break;
            case MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                finalModel = "Not valid for progressive playback";
                break;
            case MEDIA_ERROR_TIMED_OUT:
                finalModel = "timed out";
                break;
            case MEDIA_ERROR_UNSUPPORTED:
                finalModel = "unsupported";
                break;
            default:
                finalModel = "Unknown";
                break;

        }

        return model + finalModel;
    }

    private void disableSeek() {
        // Only when the plugin reports the content as live is seeking marked as unavailable.
        if (getPlugin() != null && getPlugin().getIsLive() == true) {
            getPlugin().getOptions().setContentIsLiveNoSeek(true);
        }
    }

    @Override
    public void fireStop(Map<String,String> params) {
        // Stopping resets the reported bitrate and throughput; the listeners added through the
        // set...PluginListener methods stay, so they keep receiving the player's callbacks.
        super.fireStop(params);
        lastReportedBitrate = -1;
        lastReportedThroughput = -1;
    }
}
