/* Stand-in for the Youbora library's PlayerAdapter: the view state machine, with only the members this project calls or overrides. */
package com.npaw.youbora.lib6.adapter;

import com.npaw.youbora.lib6.YouboraLog;
import com.npaw.youbora.lib6.plugin.Plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the adapters between a player and the plugin. The fire* methods move the view through
 * its states (start, join, pause/resume, buffer, seek, stop) and report each event that changes
 * a flag to the plugin, which logs it. The getters describing the player return null here; an
 * adapter overrides the ones its player can answer.
 *
 * @param <PlayerT> the player type
 */
public class PlayerAdapter<PlayerT> {

  private PlayerT player;
  private Plugin plugin;
  private final PlaybackFlags flags = new PlaybackFlags();
  private PlayheadMonitor monitor;

  /**
   * @param player the player
   */
  public PlayerAdapter(PlayerT player) {
    this.player = player;
  }

  public PlayerT getPlayer() {
    return player;
  }

  /** Called once the player is set: subclasses register with it. */
  public void registerListeners() {
  }

  /** Subclasses unregister from the player. */
  public void unregisterListeners() {
  }

  /** Stops the view, the monitor and the listeners, and lets the player go. */
  public void dispose() {
    fireStop();
    if (monitor != null) {
      monitor.stop();
    }
    unregisterListeners();
    player = null;
  }

  public Plugin getPlugin() {
    return plugin;
  }

  /** Called by {@link Plugin#setAdapter(PlayerAdapter)}. */
  public void setPlugin(Plugin plugin) {
    this.plugin = plugin;
  }

  public PlaybackFlags getFlags() {
    return flags;
  }

  /**
   * Starts a playhead monitor once the view joins (and stops it with the view).
   *
   * @param monitorBuffers whether buffers are detected from the playhead
   * @param monitorSeeks whether seeks are detected from the playhead
   * @param interval the polling interval in milliseconds
   */
  public void monitorPlayhead(boolean monitorBuffers, boolean monitorSeeks, int interval) {
    if (monitor != null) {
      monitor.stop();
    }
    monitor = new PlayheadMonitor(this, monitorBuffers, monitorSeeks, interval);
  }

  // Player information (null: unknown)

  /** The playhead in seconds. */
  public Double getPlayhead() {
    return null;
  }

  /** The duration in seconds. */
  public Double getDuration() {
    return null;
  }

  /** The bitrate in bits per second. */
  public Long getBitrate() {
    return null;
  }

  /** The throughput in bits per second. */
  public Long getThroughput() {
    return null;
  }

  /** The rendition name. */
  public String getRendition() {
    return null;
  }

  /** Whether the content is live. */
  public Boolean getIsLive() {
    return null;
  }

  public String getPlayerName() {
    return null;
  }

  public String getVersion() {
    return null;
  }

  // Events

  public void fireStart() {
    fireStart(null);
  }

  /** Starts the view, unless it already started. */
  public void fireStart(Map<String, String> params) {
    if (!flags.isStarted()) {
      flags.setStarted(true);
      emit("start", params);
    }
  }

  public void fireJoin() {
    fireJoin(null);
  }

  /** Joins a started view (playback has begun), once. */
  public void fireJoin(Map<String, String> params) {
    if (flags.isStarted() && !flags.isJoined()) {
      flags.setJoined(true);
      if (monitor != null) {
        monitor.start();
      }
      emit("join", params);
    }
  }

  public void firePause() {
    firePause(null);
  }

  /** Pauses a joined view. */
  public void firePause(Map<String, String> params) {
    if (flags.isJoined() && !flags.isPaused()) {
      flags.setPaused(true);
      emit("pause", params);
    }
  }

  public void fireResume() {
    fireResume(null);
  }

  /** Resumes a paused view. */
  public void fireResume(Map<String, String> params) {
    if (flags.isJoined() && flags.isPaused()) {
      flags.setPaused(false);
      emit("resume", params);
    }
  }

  public void fireBufferBegin() {
    fireBufferBegin(null);
  }

  /** Begins a buffer in a joined view that is not already buffering or seeking. */
  public void fireBufferBegin(Map<String, String> params) {
    if (flags.isJoined() && !flags.isBuffering() && !flags.isSeeking()) {
      flags.setBuffering(true);
      emit("bufferBegin", params);
    }
  }

  public void fireBufferEnd() {
    fireBufferEnd(null);
  }

  /** Ends a buffer. */
  public void fireBufferEnd(Map<String, String> params) {
    if (flags.isJoined() && flags.isBuffering()) {
      flags.setBuffering(false);
      emit("bufferEnd", params);
    }
  }

  public void fireSeekBegin() {
    fireSeekBegin(null);
  }

  /** Begins a seek in a joined view; a buffer under way becomes part of the seek. */
  public void fireSeekBegin(Map<String, String> params) {
    if (flags.isJoined() && !flags.isSeeking()) {
      flags.setBuffering(false);
      flags.setSeeking(true);
      emit("seekBegin", params);
    }
  }

  public void fireSeekEnd() {
    fireSeekEnd(null);
  }

  /** Ends a seek. */
  public void fireSeekEnd(Map<String, String> params) {
    if (flags.isJoined() && flags.isSeeking()) {
      flags.setSeeking(false);
      emit("seekEnd", params);
    }
  }

  public void fireStop() {
    fireStop(new HashMap<String, String>());
  }

  /** Ends a started view and clears its flags. */
  public void fireStop(Map<String, String> params) {
    if (flags.isStarted()) {
      if (monitor != null) {
        monitor.stop();
      }
      flags.reset();
      emit("stop", params);
    }
  }

  /**
   * Reports an error; the view goes on.
   *
   * @param msg the error message
   * @param code the error code
   * @param errorMetadata more information, or null
   */
  public void fireError(String msg, String code, String errorMetadata) {
    Map<String, String> params = new HashMap<>();
    params.put("msg", msg);
    params.put("code", code);
    if (errorMetadata != null) {
      params.put("errorMetadata", errorMetadata);
    }
    emit("error", params);
  }

  /** Reports an error that ends the view. */
  public void fireFatalError(String msg, String code, String errorMetadata) {
    fireError(msg, code, errorMetadata);
    fireStop();
  }

  private void emit(String event, Map<String, String> params) {
    if (plugin != null) {
      plugin.onAdapterEvent(this, event, params);
    } else {
      YouboraLog.debug("Adapter event without plugin: " + event);
    }
  }

}
