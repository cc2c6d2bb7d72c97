/* Stand-in for the Youbora library's Options: only the options this project and the config manager use. */
package com.npaw.youbora.lib6.plugin;

/**
 * The plugin's options.
 */
public class Options {

  private boolean enabled = true;
  private String accountCode;
  private String username;
  private String contentTitle;
  private String contentResource;
  private Boolean contentIsLive;
  private Boolean contentIsLiveNoSeek;
  private Double contentDuration;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getAccountCode() {
    return accountCode;
  }

  public void setAccountCode(String accountCode) {
    this.accountCode = accountCode;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getContentTitle() {
    return contentTitle;
  }

  public void setContentTitle(String contentTitle) {
    this.contentTitle = contentTitle;
  }

  public void setContentResource(String contentResource) {
    this.contentResource = contentResource;
  }

  /** Whether the content is live; null when the player should tell. */
  public Boolean getContentIsLive() {
    return contentIsLive;
  }

  public void setContentIsLive(Boolean contentIsLive) {
    this.contentIsLive = contentIsLive;
  }

  public void setContentIsLiveNoSeek(Boolean contentIsLiveNoSeek) {
    this.contentIsLiveNoSeek = contentIsLiveNoSeek;
  }

  /** The content duration in seconds; null when the player should tell. */
  public Double getContentDuration() {
    return contentDuration;
  }

  public void setContentDuration(Double contentDuration) {
    this.contentDuration = contentDuration;
  }

}
