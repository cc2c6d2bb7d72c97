/*
 * Collects, for one key ID and IV pair, the DRM header, encryption method, base IV and source
 * playlist URL taken from playlist key tags, together with the media segment URIs protected under
 * that key. Callers fill the public fields directly and register segments through addUri. The map
 * is keyed by URI, so registering the same URI again replaces its earlier entry and index.
 * Equality and hashing use all ten fields, comparing arrays by content, so two records built from
 * the same tags and segments compare equal.
 */
package com.obmelia.drmagent.internal.keyextensions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class KeyExtensionInformation
{
    /**
     * Base IV used for calculating the IV for each segment, in byte[] format
     */
    public byte[]                mBaseIV;

    /**
     * Identifier for this key information: the key ID followed by the IV.
     */
    public String                mID;

    /**
     * The URL used to reference the key
     */
    public String                mURL;

    /**
     * The header used when processing DRM
     */
    public byte[]                mDRMHeader;

    /**
     * Encryption method
     */
    public String                mEncMethod;

    /**
     * KEY ID parsed from the key tag
     */
    public String                mKeyID;

    /**
     * Map of uris of media segments that use this key information.
     */
    public Map<String, MediaSegmentEntry> mURIs                            = new HashMap<String, MediaSegmentEntry>();

    /**
     * Was the license acquisition performed?
     */
    public boolean               mIsLicensed                               = false;

    /**
     * Was no IV given, so that the default all-zero IV is used?
     */
    public boolean               mUsesDefaultIV                            = false;

    /**
     * Records which headless key scheme filled this record. It starts as NONE and takes part in
     * equals, and in hashCode through its ordinal.
     */
    public KeyExtensionManager.HeadlessType mHeadlessType                  = KeyExtensionManager.HeadlessType.NONE;

    public KeyExtensionInformation()
    {
    }


    /**
     * Adds a media segment URI that is using this key information
     */
    public final void addUri(String uri, int index)
    {
        // A fresh entry is built on each call, and the map key is the URI alone. Adding "seg1.ts"
        // at index 0 and then at index 3 leaves a single entry with index 3.
        MediaSegmentEntry entry = new MediaSegmentEntry();
        entry._index = index;
        entry._uri = uri;
        mURIs.put(uri, entry);
    }

    /**
     * equals()
     * {@inheritDoc}
     */
    @Override
    public final boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof KeyExtensionInformation)) return false;

        KeyExtensionInformation that = (KeyExtensionInformation)o;

        if (mIsLicensed != that.mIsLicensed)
        {
            return false;
        }
        // Arrays.equals compares IV and header bytes by content and treats two null arrays as
        // equal. Records decoded separately from the same tag text therefore still match.
        if (!Arrays.equals(mBaseIV, that.mBaseIV))
        {
            return false;
        }
        if (!Arrays.equals(mDRMHeader, that.mDRMHeader))
        {
            return false;
        }
        if (mEncMethod != null ? !mEncMethod.equals(that.mEncMethod) : that.mEncMethod != null)
        {
            return false;
        }
        if (mID != null ? !mID.equals(that.mID) : that.mID != null)
        {
            return false;
        }
        if (mKeyID != null ? !mKeyID.equals(that.mKeyID) : that.mKeyID != null)
        {
            return false;
        }
        // Map equality goes through MediaSegmentEntry.equals, so the same URI registered with a
        // different segment index makes two records unequal.
        if (mURIs != null ? !mURIs.equals(that.mURIs) : that.mURIs != null)
        {
            return false;
        }
        if (mURL != null ? !mURL.equals(that.mURL) : that.mURL != null)
        {
            return false;
        }
        if (mUsesDefaultIV != that.mUsesDefaultIV)
        {
            return false;
        }

        return mHeadlessType == that.mHeadlessType;
    }

    /**
     * hashCode()
     * {@inheritDoc}
     */
    @Override
    public final int hashCode()
    {
        // Hashes the same ten fields that equals checks, combining them with a multiplier of 31.
        // Null fields count as 0 and booleans as 1 or 0, so equal objects get equal hashes. Every
        // field is public and mutable, so changing one after the object is placed in a hash-based
        // collection changes its hash.
        int result = mID != null ? mID.hashCode() : 0;
        result = 31 * result + (mURL != null ? mURL.hashCode() : 0);
        result = 31 * result + (mDRMHeader != null ? Arrays.hashCode(mDRMHeader) : 0);
        result = 31 * result + (mEncMethod != null ? mEncMethod.hashCode() : 0);
        result = 31 * result + (mKeyID != null ? mKeyID.hashCode() : 0);
        result = 31 * result + (mBaseIV != null ? Arrays.hashCode(mBaseIV) : 0);
        result = 31 * result + (mURIs != null ? mURIs.hashCode() : 0);
        result = 31 * result + (mIsLicensed ? 1 : 0);
        result = 31 * result + (mUsesDefaultIV ? 1 : 0);
        // mHeadlessType is read here without a null check, so it must not be set to null or
        // hashCode throws.
        result = 31 * result + mHeadlessType.ordinal();
        return result;
    }

    @Override
    public final String toString()
    {
        return "KeyExtensionInformation{" +
                "mBaseIV=" + mBaseIV +
                ", mID='" + mID + '\'' +
                ", mURL='" + mURL + '\'' +
                ", mDRMHeader=" + mDRMHeader +
                ", mEncMethod='" + mEncMethod + '\'' +
                ", mKeyID='" + mKeyID + '\'' +
                ", mURIs=" + mURIs +
                ", mIsLicensed=" + mIsLicensed +
                ", mUsesDefaultIV=" + mUsesDefaultIV +
                ", mHeadlessType=" + mHeadlessType +
                '}';

    }

    public final boolean isAes128Ctr()
    {
        // The constant comes first, so a null mEncMethod yields false instead of throwing.
        return "AES-128-CTR".equals(mEncMethod);
    }

    /**
     * Pairs a segment URI with the index the parser assigned to that segment. Equality uses both
     * values.
     */
    public static final class MediaSegmentEntry
    {
        public int    _index;
        public String _uri;

        @Override
        public final boolean equals(Object o)
        {
            if (this == o) return true;
            if (!(o instanceof MediaSegmentEntry)) return false;
            MediaSegmentEntry that = (MediaSegmentEntry)o;
            return _index == that._index && (_uri != null ? _uri.equals(that._uri) : that._uri == null);
        }

        @Override
        public final int hashCode()
        {
            // Combines URI and index in the same way equals does, so entries that differ only in
            // index usually hash differently.
            return 31 * (_uri != null ? _uri.hashCode() : 0) + _index;
        }

        @Override
        public final String toString()
        {
            return "MediaSegmentEntry{" +
                    "_index=" + _index +
                    ", _uri='" + _uri + '\'' +
                    "} " + super.toString();
        }
    }

}
