/*
 * Reads HLS playlist lines for key extension tags and builds a list of KeyExtensionInformation
 * records, one per key ID and IV pair. Header tags are stored by key ID first. A later key tag
 * looks up or creates the record for its ID and IV, fills in the decoded header, method and URL
 * once, and makes that record current. Each later segment given to handleSegment is added to the
 * current record unless a clear-text count is still running. addUrl must be called before a
 * playlist's lines are parsed, because records take their URL from the most recently added one.
 * Lines that match none of these tags go to PlaylistParser.
 */
package com.obmelia.drmagent.internal.keyextensions;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.subtitle.MediaSegment;
import com.obmelia.drmagent.internal.subtitle.hls.HlsPlaylist2;
import com.obmelia.drmagent.internal.subtitle.playlist.PlaylistParser;
import com.obmelia.drmagent.internal.subtitle.playlist.TagAttributes;
import com.obmelia.drmagent.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.utils.Base64;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class KeyExtensionParser extends PlaylistParser
{
  /**
   * Key ID used when a header or key tag carries no ID, and for the header-only tag, so those tags
   * all resolve to the same record.
   */
  private final String defaultKeyId = "00000000-0000-0000-0000-000000000000";
  /**
   * Holds records copied from the constructor argument plus any created while parsing. A key tag
   * that matches an existing ID and IV pair reuses that entry instead of adding a new one.
   */
  private final List<KeyExtensionInformation> keyInfos;

  // number of following segments that are clear text and get no key information
  private int clearTextCount = 0;
  
  // index of current segment since the last key tag
  private int segmentIndex = 0;
  
  // offset from index of current segment
  private int segmentOffset = 0;
  
  // list of the URLs of the parsed playlists
  private List<String> urls;
  
  // key ID -> header tag
  private Map<String,String> headersById; 
  
  /**
   * Record that receives the segments that follow. It stays null until a key tag finds a stored
   * header, so segments before that point are not recorded.
   */
  private KeyExtensionInformation currentInfo = null;
  private String version;
  /**
   * Version strings accepted by the VERSION tag; any other value stops parsing with an exception.
   */
  private final List<String> supportedVersions = Arrays.asList("2.0");
  private boolean versionSeen = false;
  
  public KeyExtensionParser()
  {
    urls = new ArrayList<String>();
    headersById = new HashMap<String,String>();
    keyInfos = new ArrayList<KeyExtensionInformation>();
  }

  /**
   * Copies the given records into a new list. Existing records can be matched and reused, and new
   * records are never added to the caller's list.
   */
  public KeyExtensionParser(List<KeyExtensionInformation> keyInfos)
  {
    urls = new ArrayList<String>();
    headersById = new HashMap<String,String>();
    this.keyInfos = new ArrayList<KeyExtensionInformation>();
    this.keyInfos.addAll(keyInfos);
  }

  @Override
  public final void addUrl(URL url, int variantIndex)
  {
    // The URL appended here becomes mURL for every record whose header is first filled while this
    // playlist is being parsed.
    this.segmentOffset = 0;
    this.urls.add(url.toString());
    super.addUrl(url, variantIndex);
  }

  @Override
  public final void onTag(HlsPlaylist2 playlist)
  {
    this.segmentOffset = 0;
    super.onTag(playlist);
  }

  @Override
  public final void advanceOffset()
  {
    // Each call raises by one the index that handleSegment assigns to later segments, until the
    // next reset.
    ++this.segmentOffset;
  }

  @Override
  public final void handleSegment(MediaSegment segment)
  {
    // While clearTextCount is positive, the segment is skipped and the count drops by one. A count
    // of 2 leaves the next two segments unrecorded, and segmentIndex still advances for both.
    if (this.clearTextCount == 0)
    {
      if (this.currentInfo != null)
      {
        if (this.currentInfo.mUsesDefaultIV)
        {
          // With a default IV, the index is the segment's playlist index minus the offset, so
          // index 12 with offset 2 gives 10. Otherwise the index counts from the last key tag, so
          // the first segment after that tag, with offset 0, gets 0.
          int index = segment.getIndex() - this.segmentOffset;
          this.currentInfo.addUri(segmentKey(segment), index);
        }
        else
        {
          int index = this.segmentIndex + this.segmentOffset;
          this.currentInfo.addUri(segmentKey(segment), index);
        }
      }
    }
    else --this.clearTextCount;
    // Counted for every segment, clear or not, before the superclass handles it.
    ++this.segmentIndex;
    super.handleSegment(segment);
  }
  
  
  /**
   * The key is the segment URI, with "@" and the range offset added when a byte range is present.
   * Two ranges of one file, such as "a.ts@0" and "a.ts@1000", stay separate entries.
   */
  private static String segmentKey(MediaSegment segment)
  {
    if (segment.hasByteRange())
    {
      return segment.getUri().toString() + "@" + segment.getRangeOffset();
    }
    return segment.getUri().toString();
  }

  @Override
  public final void parseLine(String tag)
  {
    try
    {
      if (tag.startsWith("#EXT-X-CISCO-PROT-HEADER") || tag.startsWith("#EXT-CISCO-PROT-HEADER"))
      {
        Map<String,HlsPlaylist2.Attribute> attributes = HlsPlaylist2.parseAttributes(tag);
        validateHeaderAttributes(attributes, false);
        HlsPlaylist2.Attribute h = attributes.get("KID");
        if (h != null)
        {
          // Only the first header seen for a KID is kept; later headers with the same KID are
          // ignored.
          if (!this.headersById.containsKey(h.value))
          {
            this.headersById.put(h.value, tag);
          }
        }
        return;
      }
      if (tag.startsWith("#EXT-X-CISCO-KEY") || tag.startsWith("#EXT-CISCO-X-KEY"))
      {
        Map<String,HlsPlaylist2.Attribute> attributes = HlsPlaylist2.parseAttributes(tag);
        // Each key tag restarts segment counting, so indexes given to later segments are relative
        // to this tag.
        this.segmentIndex = 0;
        this.segmentOffset = 0;
        validateKeyAttributes(attributes, false);
        String kid = extractKid(attributes);
        if (kid != null)
        {
          String iv = null;
          boolean defaultIV = false;
          // When the IV attribute is missing, the default IV string is used and the record is
          // flagged, which switches handleSegment to playlist-based indexes.
          if ((iv = TagAttributes.getValue(attributes, "IV", null)) == null)
          {
            iv = "0x00000000000000000000000000000000";
            defaultIV = true;
          }
          KeyExtensionInformation info = getOrCreateInfo(kid, iv);
          info.mUsesDefaultIV = defaultIV;
          if (info == null) return;
          // Header, method and URL are filled only the first time a record is completed. If no
          // header has been stored for this KID yet, the tag is dropped and the previous record
          // stays current.
          if (info.mDRMHeader == null)
          {
            String header = this.headersById.get(kid);
            if (header == null) return;
            byte[] headerBytes = Base64.decode(TagAttributes.getValue(HlsPlaylist2.parseAttributes(header), "DRM"));
            info.mDRMHeader = headerBytes;
            info.mEncMethod = TagAttributes.getValue(attributes, "METHOD", "AES-128-CTR");
            info.mURL = this.urls.get(this.urls.size()-1);
          }
          // The base IV and scheme type are rewritten on every matching key tag, even for a reused
          // record.
          info.mBaseIV = parseIv(iv);
          info.mHeadlessType = KeyExtensionManager.HeadlessType.CISCO;
          currentInfo = info;
          if (DRMAgentLogger.isLoggableV())
          {
            info.mURIs.entrySet().toArray();
          }
        }
        return;
      }
      if (tag.startsWith("#EXT-X-KRYPTON-VERSION"))
      {
        // The version is the text after the first colon and must exactly match one of the
        // supported strings.
        this.version = tagValue(tag);
        if (!this.supportedVersions.contains(this.version))
        {
          throw new DRMAgentException("Not supported version of KRYPTON found (" + tag + "); "
              + "supported versions: " + this.supportedVersions +".", DRMError.UNEXPECTED_CONTENT_ERROR);
        }
        this.versionSeen = true;
        return;
      }
      if (tag.startsWith("#EXT-X-KRYPTON-INIT"))
      {
        Map<String,HlsPlaylist2.Attribute> attributes = HlsPlaylist2.parseAttributes(tag);
        validateHeaderAttributes(attributes, true);
        // An init tag without an ID is stored under the default key ID, so it pairs with key tags
        // that also omit ID.
        HlsPlaylist2.Attribute h = attributes.get("ID");
        if (h != null)
        {
          if (!this.headersById.containsKey(h.value))
          {
            this.headersById.put(h.value, tag);
          }
        }
        else
        {
          // no ID: the header is used for the default key ID
          if (!this.headersById.containsKey(this.defaultKeyId))
          {
            this.headersById.put(this.defaultKeyId, tag);
          }
        }
        return;
      }
      if (tag.startsWith("#EXT-X-KRYPTON-KEY"))
      {
        Map<String,HlsPlaylist2.Attribute> attributes = HlsPlaylist2.parseAttributes(tag);
        this.segmentIndex = 0;
        this.segmentOffset = 0;
        validateKeyAttributes(attributes, true);
        String iv = TagAttributes.getValue(attributes, "IV");
        if (iv == null)
        {
          throw new DRMAgentException("Error while parsing entry: " + tag,
              DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR);
        }
        else 
        {
          // version is read here, so the VERSION tag must come before the first key tag of this
          // kind. An IV whose last sixteen hex digits are all zero is rejected.
          if (this.version.equals("2.0") && iv.endsWith("0000000000000000"))
          {
            throw new DRMAgentException("8-bytes IV not supported for Krytpon V 2.0; found IV (" + iv + ").",
                DRMError.UNEXPECTED_CONTENT_ERROR);
          }
          String kid = TagAttributes.getValue(attributes, "ID", this.defaultKeyId);
          KeyExtensionInformation info = getOrCreateInfo(kid, iv);
          if (info == null) return;
          if (info.mDRMHeader == null)
          {
            String header = this.headersById.get(kid);
            if (header == null) return;
            // The header for this scheme is the Base64-decoded PAYLOAD attribute of the stored
            // init tag, whereas the PROT-HEADER branch uses its DRM attribute.
            info.mDRMHeader = Base64.decode(TagAttributes.getValue(HlsPlaylist2.parseAttributes(header), "PAYLOAD"));
            info.mEncMethod = "AES-128-CTR";
            info.mURL = this.urls.get(this.urls.size()-1);
          }
          info.mBaseIV = parseIv(iv);
          info.mHeadlessType = KeyExtensionManager.HeadlessType.KRYPTON;
          currentInfo = info;
        }
        return;
      }
      if (tag.startsWith("#EXT-X-KRYPTON-CLEAR-TEXT"))
      {
        // Sets how many of the following segments are left unrecorded. A non-numeric value throws
        // NumberFormatException, which the catch below wraps as a parse error.
        clearTextCount = Integer.parseInt(tagValue(tag));
        return;
      }
      if (tag.startsWith("#EXT-X-PLAYREADYHEADER"))
      {
        if (!this.headersById.containsKey(this.defaultKeyId))
        {
          // For this tag, the text after the colon is itself the Base64 header. It is stored under
          // the default key ID only if no other header already holds that slot.
          this.headersById.put(this.defaultKeyId, tag.substring(tag.indexOf(":") + 1));
        }
        // An empty IV makes the record ID just the default key ID, so every such tag maps to one
        // record. This branch leaves mBaseIV unset.
        KeyExtensionInformation info = getOrCreateInfo(this.defaultKeyId, "");
        if (info == null) return;
        if (info.mDRMHeader == null)
        {
          String header = this.headersById.get(this.defaultKeyId);
          if (header == null) return;
          byte[] headerBytes = Base64.decode(header);
          info.mDRMHeader = headerBytes;
          info.mEncMethod = "AES-128-CTR";
          info.mURL = this.urls.get(this.urls.size()-1);
        }
        info.mHeadlessType = KeyExtensionManager.HeadlessType.MS_PR_HLS;
        currentInfo = info;
        return;
      }

      super.parseLine(tag);
      return;
    } 
    catch (DRMAgentException e)
    {
      // DRMAgentException is rethrown unchanged so that its specific error code, such as the
      // unsupported-version one, reaches the caller.
      throw e;
    }
    catch (Exception e)
    {
      // Any other exception while handling the line is rethrown with the tag text attached.
      throw new DRMAgentException("Error while parsing entry: " + tag, DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR, e);
    }
  }

  private static String tagValue(String tag)
  {
      // Returns the text after the first colon. With no colon, indexOf gives -1, so the whole tag
      // is returned.
      return tag.substring(tag.indexOf(":") + 1);
  }

  private static void validateKeyAttributes(Map<String,HlsPlaylist2.Attribute> attributes, boolean krypton)
  {
      // Key tags of the version-aware scheme must carry IV. The other key tag must carry URI and
      // have its DRM-TYPE checked against AES-128-CTR.
      if (krypton) TagAttributes.require(attributes, "IV");
      else
      {
          TagAttributes.require(attributes, "URI");
          TagAttributes.checkValue("DRM-TYPE", "AES-128-CTR", attributes, "AES-128-CTR");
      }
  }

  private static void validateHeaderAttributes(Map<String,HlsPlaylist2.Attribute> attributes, boolean krypton)
  {
      if (krypton)
      {
          TagAttributes.require(attributes, "SYSTEM");
          TagAttributes.require(attributes, "PAYLOAD");
      }
      else
      {
          TagAttributes.checkValue("DRM-TYPE", "PLAYREADY", attributes, "PLAYREADY");
          TagAttributes.require(attributes, "DRM");
          TagAttributes.require(attributes, "KID");
      }
  }

  private KeyExtensionInformation getOrCreateInfo(String keyId, String iv)
  {
    // The record ID is key ID and IV text joined, e.g. "abc" and "0x01" give "abc0x01". A null IV
    // adds nothing.
    String id = keyId + ((iv == null) ? "" : iv);
    if (DRMAgentLogger.isLoggableV())
    {
      for (int idx = 0; idx < this.keyInfos.size(); ++idx)
      {
        this.keyInfos.get(idx).mURIs.entrySet().toArray();
      }
    }
    KeyExtensionInformation info = findInfo(keyId, iv);
    if (info == null)
    {
      // A new record gets only its ID and key ID here. The calling branch fills in header, method,
      // URL, IV and type.
      info = new KeyExtensionInformation();
      info.mID = id;
      info.mKeyID = keyId;
      this.keyInfos.add(info);
    }
    return info;
  }

  /**
   * Linear scan that returns the first record whose mID matches the combined ID; it returns null
   * when none matches.
   */
  private KeyExtensionInformation findInfo(String kid, String iv)
  {
    String id = kid + ((iv == null) ? "" : iv);
    for (KeyExtensionInformation info : this.keyInfos)
    {   
      if (info.mID.equals(id))
      {
        return info;
      }
    }
    return null;
  }

  private static String extractKid(Map<String, HlsPlaylist2.Attribute> attributes)
  {
    try
    {
      // A KID attribute wins. Otherwise the first query parameter of URI that starts with "KID" is
      // used, so a query of "KID=abc&x=1" gives "abc".
      if (attributes.containsKey("KID"))
      {
        return attributes.get("KID").value;
      }
      HlsPlaylist2.Attribute uri = attributes.get("URI");
      if (uri != null)
      {
        URI u = new URI(uri.value);
        String[] parts = u.getQuery().split("&");
        for (String part : parts)
        {
          if (part.startsWith("KID"))
          {
            return part.substring(part.indexOf("=") + 1);
          }
        }
      }
      return null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }
  
  private static byte[] parseIv(String ivAttr)
  {
    // A null IV gives a fresh 16-byte array. Otherwise the first two characters, the "0x" prefix,
    // are dropped before hex decoding.
    if (ivAttr == null) return (new byte[16]);
    return AgentUtils.hexToBytes(ivAttr.substring(2));
  }

  public final boolean hasKeyInfos()
  {
    return !this.keyInfos.isEmpty();
  }

  public final List<KeyExtensionInformation> getKeyInfos()
  {
    // Returns the live list, so callers see records added by later parsing and their changes
    // affect this parser.
    return this.keyInfos;
  }
  
}
