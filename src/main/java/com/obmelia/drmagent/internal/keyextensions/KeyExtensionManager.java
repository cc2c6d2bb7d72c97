package com.obmelia.drmagent.internal.keyextensions;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMContentListener;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.entitlements.EntitlementDelegate;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.entitlement.PlayReadyLicenseAcquirer;
import com.obmelia.drmagent.internal.subtitle.hls.HlsPlaylist2;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the key information of the headless (key extension) HLS playlists of one content and
 * answers, per segment, with the key material needed to decrypt it. With an entitlement delegate
 * set, the licence of a key is acquired through it the first time the key is asked for.
 */
public final class KeyExtensionManager
{
  /**
   * The tag family a key came from.
   */
  public enum HeadlessType
  {
    NONE,
    CISCO,
    KRYPTON,
    MS_PR_HLS
  }

  /**
   * Key material of one segment.
   */
  public static final class KeyInformation
  {
    public final HeadlessType headlessType;

    /**
     * DRM header of the key
     */
    public final byte[] drmHeader;

    /**
     * IV of the segment: the key's base IV plus the segment's index
     */
    public final byte[] iv;

    /**
     * Licence server URL and custom data for acquiring the key, may be null
     */
    public final String licenseUrl;
    public final String customData;

    KeyInformation(HeadlessType headlessType, byte[] drmHeader, byte[] iv, String licenseUrl, String customData)
    {
      this.headlessType = headlessType;
      this.drmHeader = drmHeader;
      this.iv = iv;
      this.licenseUrl = licenseUrl;
      this.customData = customData;
    }
  }

  /**
   * Registered key information by session and playlist URL
   */
  private final Map<String, List<KeyExtensionInformation>> keyInfos = new HashMap<String, List<KeyExtensionInformation>>();

  private final DRMContentImpl content;
  private volatile String customData;
  private volatile String licenseUrl;
  private volatile DRMContentListener contentListener;
  private volatile EntitlementDelegate entitlementDelegate;

  /**
   * @param content The content whose playlists are handled
   */
  public KeyExtensionManager(DRMContentImpl content)
  {
    this.content = content;
  }

  public final void setCustomData(String customData)
  {
    this.customData = customData;
  }

  public final void setLicenseUrl(String licenseUrl)
  {
    this.licenseUrl = licenseUrl;
  }

  /**
   * Receives the start and end of the licence acquisitions
   */
  public final void setContentListener(DRMContentListener contentListener)
  {
    this.contentListener = contentListener;
  }

  /**
   * Acquires the licences of the keys; without one the native layer acquires them
   */
  public final void setEntitlementDelegate(EntitlementDelegate entitlementDelegate)
  {
    this.entitlementDelegate = entitlementDelegate;
  }

  /**
   * Forgets the key information registered for the session.
   */
  public final synchronized void releaseSession(UUID sessionId)
  {
    String prefix = sessionId + " ";
    Iterator<String> keys = keyInfos.keySet().iterator();
    while (keys.hasNext())
    {
      if (keys.next().startsWith(prefix))
      {
        keys.remove();
      }
    }
  }

  /**
   * Registers the key information parsed from one playlist, replacing what was registered for the
   * same session and playlist before.
   */
  public final void registerKeys(UUID sessionId, List<KeyExtensionInformation> infos, String playlistUrl)
  {
    register(String.valueOf(sessionId), infos, playlistUrl);
  }

  private synchronized void register(String session, List<KeyExtensionInformation> infos, String playlistUrl)
  {
    keyInfos.put(session + " " + playlistUrl, new ArrayList<KeyExtensionInformation>(infos));
  }

  private synchronized List<KeyExtensionInformation> registered(String session, String playlistUrl)
  {
    return keyInfos.get(session + " " + playlistUrl);
  }

  /**
   * Reads the key tags of a downloaded playlist and registers them. A playlist URL that is not
   * absolute is taken relative to the folder of base when the two differ, else base is the URL.
   * A live playlist is read on every download, keeping the information found before; any other is
   * read once.
   *
   * @throws Exception if the playlist can not be parsed
   */
  public final void handlePlaylist(String uuid, String base, String playlistUrl, String playlistData, boolean live)
      throws Exception
  {
    URI url;
    if (playlistUrl.startsWith("http://") || playlistUrl.startsWith("https://"))
    {
      url = URI.create(playlistUrl);
    }
    else if (!base.equals(playlistUrl))
    {
      url = URI.create(base).resolve(playlistUrl);
    }
    else
    {
      url = URI.create(base);
    }

    List<KeyExtensionInformation> known = registered(uuid, url.toString());
    if (known != null && !live)
    {
      return;
    }
    KeyExtensionParser parser = known == null
        ? new KeyExtensionParser() : new KeyExtensionParser(known);
    URL playlistLocation = url.toURL();
    parser.addUrl(playlistLocation, 0);
    new HlsPlaylist2(playlistLocation, playlistData).parse(parser);
    register(uuid, parser.getKeyInfos(), url.toString());
  }

  /**
   * Gives the key material of a segment. A key not licensed yet is licensed first through the
   * entitlement delegate, if set, with the content listener told of the start and the result.
   *
   * @param url The segment URL, followed by "@" and the range offset for a byte range
   * @return The key material of the segment, or null when no registered key covers it
   * @throws DRMAgentException with the delegate's error when the licence acquisition fails
   */
  public final KeyInformation getKeyInformation(String url)
  {
    KeyExtensionInformation info = null;
    KeyExtensionInformation.MediaSegmentEntry entry = null;
    synchronized (this)
    {
      for (List<KeyExtensionInformation> infos : keyInfos.values())
      {
        for (KeyExtensionInformation candidate : infos)
        {
          entry = candidate.mURIs.get(url);
          if (entry != null)
          {
            info = candidate;
            break;
          }
        }
        if (info != null)
        {
          break;
        }
      }
    }
    if (info == null)
    {
      return null;
    }

    EntitlementDelegate delegate = entitlementDelegate;
    if (delegate != null)
    {
      // One acquisition per key, also when several segments ask at once
      synchronized (info)
      {
        if (!info.mIsLicensed)
        {
          DRMContentListener listener = contentListener;
          if (listener != null)
          {
            listener.licenseAcquisitionInitiated(content);
          }
          DRMError status = PlayReadyLicenseAcquirer.acquireLicense(content, delegate);
          if (listener != null)
          {
            listener.licenseAcquisitionCompleted(content, status);
          }
          if (status != DRMError.SUCCESS)
          {
            throw new DRMAgentException("Licence acquisition failed for key " + info.mKeyID, status);
          }
          info.mIsLicensed = true;
        }
      }
    }
    return new KeyInformation(info.mHeadlessType, info.mDRMHeader, segmentIv(info.mBaseIV, entry._index),
        licenseUrl, customData);
  }

  /**
   * The base IV plus the index as 128-bit big-endian numbers, e.g. base ...00ff and index 1 give
   * ...0100. A missing base IV counts as zero, which gives the index itself (the HLS default IV).
   */
  static byte[] segmentIv(byte[] baseIv, long index)
  {
    byte[] iv = new byte[16];
    if (baseIv != null)
    {
      System.arraycopy(baseIv, Math.max(0, baseIv.length - 16), iv, Math.max(0, 16 - baseIv.length),
          Math.min(16, baseIv.length));
    }
    long carry = index;
    for (int i = 15; i >= 0 && carry != 0; --i)
    {
      long sum = (iv[i] & 0xFF) + (carry & 0xFF);
      iv[i] = (byte) sum;
      carry = (carry >>> 8) + (sum >>> 8);
    }
    return iv;
  }
}
