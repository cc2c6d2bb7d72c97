/*
 * Turns WebVTT or SRT bytes into subtitles sorted by start time. parse decodes them with decode,
 * also used by MicroDVDSubParser, cuts the lines into blocks at blank lines and takes the first
 * line containing "-->" as the timing. The lines after it go to addLines, which walks the tags and
 * emits styled fragments. timestamp reads the first time found in each half of the timing line, so
 * cue settings after the end time are ignored. A block whose start time cannot be read fails the
 * whole parse.
 */
package com.obmelia.drmagent.internal.subtitle;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.subtitles.Interval;
import com.obmelia.drmagent.subtitles.Style;
import com.obmelia.drmagent.subtitles.Subtitle;
import com.obmelia.drmagent.subtitles.TextFragment;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses WebVTT and SubRip (SRT) subtitles: blocks separated by blank lines, each with a timing
 * line "start --> end" followed by its text lines. Blocks without a timing line (the WEBVTT header,
 * NOTE, STYLE, REGION, SRT counters alone) are skipped. &lt;b&gt;, &lt;i&gt;, &lt;u&gt; and
 * &lt;font color&gt; become fragment styles; other tags are dropped.
 */
public final class WebVttParser
{
    /**
     * Hours are optional; the fraction of one to three digits follows "." (WebVTT) or "," (SRT).
     * find is used, so text around the time is ignored.
     */
    private static final Pattern TIMESTAMP = Pattern.compile( "(?:(\\d+):)?(\\d{1,2}):(\\d{2})[.,](\\d{1,3})" );
    /**
     * Group 1 is "/" for a closing tag; group 2 stops at whitespace, ">", "/" or ".", so
     * "<c.yellow>" gives "c" and "<v Bob>" gives "v"; group 3 is the rest.
     */
    private static final Pattern TAG = Pattern.compile( "<(/?)([^\\s>/.]*)([^>]*)>" );
    /**
     * The color value may be quoted or bare.
     */
    private static final Pattern FONT_COLOR = Pattern.compile( "color\\s*=\\s*\"?([^\"\\s]+)\"?" );

    private WebVttParser( )
    {
    }

    public static List<Subtitle> parse( byte[] data, long defaultDuration )
    {
        AgentUtils.checkNotNull( "data", data );
        final String[] lines = decode( data ).replace( "\r\n", "\n" ).replace( '\r', '\n' ).split( "\n", -1 );
        final List<Subtitle> subtitles = new ArrayList<Subtitle>();

        int i = 0;
        while ( i < lines.length ) {
            // one block: the lines up to the next blank line
            final List<String> block = new ArrayList<String>();
            // Whitespace-only lines count as blank; lines in a block are kept untrimmed.
            while ( i < lines.length && lines[i].trim().length() == 0 )
                i++;
            while ( i < lines.length && lines[i].trim().length() != 0 )
                block.add( lines[i++] );

            int timing = -1;
            // Lines before the timing line, such as a cue id or an SRT counter, are ignored.
            for ( int k = 0; k < block.size() && timing < 0; k++ ) {
                if ( block.get( k ).contains( "-->" ) )
                    timing = k;
            }
            if ( timing < 0 )
                continue;

            final String[] times = block.get( timing ).split( "-->" );
            // Example: "00:01.000 --> 00:04.500 align:start" gives 1000 and 4500 ms.
            final long start = timestamp( times[0] );
            if ( start < 0 )
                throw new DRMAgentException( "Invalid subtitle timing: " + block.get( timing ), DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR );
            // A missing or unreadable end time gives the cue defaultDuration milliseconds.
            long end = times.length > 1 ? timestamp( times[1] ) : -1;
            if ( end < 0 )
                end = start + defaultDuration;

            final Subtitle subtitle = new Subtitle( new Interval( start, end ), (String) null );
            addLines( subtitle, block.subList( timing + 1, block.size() ) );
            // A cue whose text lines give no fragment is dropped.
            if ( !subtitle.getTextFragments().isEmpty() )
                subtitles.add( subtitle );
        }

        Collections.sort( subtitles, new java.util.Comparator<Subtitle>() {
            @Override
            public int compare( Subtitle a, Subtitle b ) {
                return Long.compare( a.getInterval().getStart(), b.getInterval().getStart() );
            }
        } );
        return subtitles;
    }

    /**
     * Text after the byte order mark, in the charset the mark gives (UTF-8 without one).
     */
    static String decode( byte[] data )
    {
        final ByteOrderMark bom = ByteOrderMark.detect( data );
        try {
            // The BOM's bytes are skipped and the rest decoded in its charset; an unsupported
            // charset becomes a DRMAgentException.
            return new String( data, bom.length(), data.length - bom.length(), bom.getCharsetName() );
        } catch ( UnsupportedEncodingException e ) {
            throw new DRMAgentException( e.getMessage(), DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR );
        }
    }

    /**
     * "01:02:03.456", "02:03.456" (WebVTT) or "01:02:03,456" (SRT) in milliseconds; -1 if none.
     */
    private static long timestamp( String text )
    {
        final Matcher matcher = TIMESTAMP.matcher( text );
        if ( !matcher.find() )
            return -1;
        final long hours = matcher.group( 1 ) == null ? 0 : Long.parseLong( matcher.group( 1 ) );
        String millis = matcher.group( 4 );
        // Pads the fraction to milliseconds: ".5" reads as 500. Example: "01:02:03,4" gives ((1 *
        // 60 + 2) * 60 + 3) * 1000 + 400 = 3723400 ms.
        while ( millis.length() < 3 )
            millis += "0";
        return ( ( hours * 60 + Long.parseLong( matcher.group( 2 ) ) ) * 60 + Long.parseLong( matcher.group( 3 ) ) ) * 1000
            + Long.parseLong( millis );
    }

    /**
     * Adds the fragments of the cue's lines; every line but the first starts a new line.
     */
    private static void addLines( Subtitle subtitle, List<String> lines )
    {
        // Counters rather than flags, so nested tags like <b><b>x</b>y</b> keep y bold; Math.max
        // keeps a stray closing tag from going below zero. This state carries across the cue's
        // lines, so a tag left open styles the next line.
        int bold = 0, italic = 0, underline = 0;
        // A stack of font colors; the innermost open one is used and each closing font tag pops
        // one.
        final List<String> colors = new ArrayList<String>();
        for ( int l = 0; l < lines.size(); l++ ) {
            final String line = lines.get( l );
            boolean newLine = l > 0;
            final Matcher tag = TAG.matcher( line );
            int from = 0;
            while ( true ) {
                final boolean found = tag.find();
                // The text runs from the end of the previous tag to the next tag, or to the end of
                // the line.
                final int to = found ? tag.start() : line.length();
                // Entities are unescaped after the tags are found, so "&lt;b&gt;" stays literal
                // text.
                final String text = unescape( line.substring( from, to ) );
                if ( text.length() > 0 ) {
                    Style style = null;
                    // Text under no open tag gets a null style.
                    if ( bold > 0 || italic > 0 || underline > 0 || !colors.isEmpty() ) {
                        style = new Style();
                        if ( bold > 0 )
                            style.mFontWeight = Style.FontWeight.BOLD;
                        if ( italic > 0 )
                            style.mFontStyle = Style.FontStyle.ITALIC;
                        if ( underline > 0 )
                            style.mTextDecoration = Collections.singletonList( Style.TextDecoration.UNDERLINE );
                        if ( !colors.isEmpty() )
                            style.mColor = colors.get( colors.size() - 1 );
                    }
                    subtitle.addTextFragment( new TextFragment( text, newLine, style ) );
                    newLine = false;
                }
                if ( !found )
                    break;
                final boolean closing = tag.group( 1 ).length() > 0;
                final String name = tag.group( 2 ).toLowerCase( Locale.US );
                final int step = closing ? -1 : 1;
                // Other tags, such as c, v or ruby, change no state but are still removed from the
                // text.
                if ( "b".equals( name ) )
                    bold = Math.max( 0, bold + step );
                else if ( "i".equals( name ) )
                    italic = Math.max( 0, italic + step );
                else if ( "u".equals( name ) )
                    underline = Math.max( 0, underline + step );
                else if ( "font".equals( name ) ) {
                    if ( closing ) {
                        if ( !colors.isEmpty() )
                            colors.remove( colors.size() - 1 );
                    }
                    else {
                        final Matcher color = FONT_COLOR.matcher( tag.group( 3 ) );
                        if ( color.find() )
                            colors.add( color.group( 1 ) );
                    }
                }
                from = tag.end();
            }
        }
    }

    private static String unescape( String text )
    {
        // "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return text.replace( "&lt;", "<" ).replace( "&gt;", ">" ).replace( "&nbsp;", "\u00A0" )
            .replace( "&lrm;", "\u200E" ).replace( "&rlm;", "\u200F" ).replace( "&amp;", "&" );
    }
}
