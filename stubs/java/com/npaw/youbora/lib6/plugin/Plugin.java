/* Stand-in for the Youbora library's Plugin: options and adapter bookkeeping; events are logged, nothing is sent. */
package com.npaw.youbora.lib6.plugin;

import android.app.Activity;

import com.npaw.youbora.lib6.YouboraLog;
import com.npaw.youbora.lib6.adapter.PlayerAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the options and the adapter of a view, and logs each event the adapter reports together
 * with what the adapter tells of the player. Nothing is sent anywhere.
 */
public class Plugin {

  private Options options;
  private PlayerAdapter<?> adapter;
  private Activity activity;

  /**
   * @param options the options (a default set when null)
   */
  public Plugin(Options options) {
    this.options = options != null ? options : new Options();
  }

  public Options getOptions() {
    return options;
  }

  public Activity getActivity() {
    return activity;
  }

  public void setActivity(Activity activity) {
    this.activity = activity;
  }

  public PlayerAdapter<?> getAdapter() {
    return adapter;
  }

  /** Sets the adapter, disposing of the one set before. */
  public void setAdapter(PlayerAdapter<?> adapter) {
    if (this.adapter != null && this.adapter != adapter) {
      removeAdapter();
    }
    this.adapter = adapter;
    if (adapter != null) {
      adapter.setPlugin(this);
    }
  }

  /** Disposes of the adapter (its view is stopped) and forgets it. */
  public void removeAdapter() {
    if (adapter != null) {
      adapter.dispose();
      adapter.setPlugin(null);
      adapter = null;
    }
  }

  /**
   * Whether the content is live: the options' value when set, else the adapter's, else false.
   */
  public Boolean getIsLive() {
    if (options.getContentIsLive() != null) {
      return options.getContentIsLive();
    }
    Boolean live = adapter != null ? adapter.getIsLive() : null;
    return live != null ? live : Boolean.FALSE;
  }

  /** The content duration in seconds: the options' value when set, else the adapter's. */
  public Double getDuration() {
    if (options.getContentDuration() != null && options.getContentDuration() > 0) {
      return options.getContentDuration();
    }
    return adapter != null ? adapter.getDuration() : null;
  }

  /**
   * Called by the adapter for each event of the view; the event is logged with its parameters.
   */
  public void onAdapterEvent(PlayerAdapter<?> source, String event, Map<String, String> params) {
    if (!options.isEnabled()) {
      return;
    }
    Map<String, Object> values = new LinkedHashMap<>();
    values.put("accountCode", options.getAccountCode());
    values.put("title", options.getContentTitle());
    values.put("playhead", source.getPlayhead());
    values.put("duration", getDuration());
    values.put("rendition", source.getRendition());
    values.put("bitrate", source.getBitrate());
    values.put("throughput", source.getThroughput());
    values.put("live", getIsLive());
    values.put("player", source.getPlayerName());
    if (params != null) {
      values.putAll(params);
    }
    YouboraLog.notice("/" + event + " " + values);
  }

}
