/*
 * Turns MicroDVD subtitle bytes into a list of subtitles sorted by start time. parse decodes the
 * bytes with WebVttParser.decode, splits them on any line ending and reads each non-blank line as
 * two frame numbers plus text. Only the first non-blank line may instead set the frame rate. Frame
 * numbers become milliseconds at that rate, the text is split at "|" into fragments, and fontStyle
 * builds the style that each y or Y code gives. Any non-blank line that does not match the pattern
 * fails the whole parse with a DRMAgentException.
 */
package com.obmelia.drmagent.internal.subtitle;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.subtitles.Interval;
import com.obmelia.drmagent.subtitles.Style;
import com.obmelia.drmagent.subtitles.Subtitle;
import com.obmelia.drmagent.subtitles.TextFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses MicroDVD (.sub) subtitles: one "{startFrame}{endFrame}text" line per subtitle, with "|"
 * between text lines. Frames are counted at the frame rate a first "{1}{1}23.976" line gives, else
 * at 25 frames per second. An empty end frame ends the subtitle defaultDuration milliseconds after
 * it begins. Control codes such as {y:i} (italic) or {y:b} (bold) style the line they start
 * ("y") or every line ("Y"); other codes are dropped.
 */
public final class MicroDVDSubParser
{
    /**
     * Group 1 is the start frame (required digits), group 2 the end frame (may be empty), group 3
     * the rest of the line; lines are trimmed before matching.
     */
    private static final Pattern LINE = Pattern.compile( "^\\{(\\d+)\\}\\{(\\d*)\\}(.*)$" );
    /**
     * Group 1 is the single code letter and group 2 the value up to "}"; every match is stripped
     * from the text, handled or not.
     */
    private static final Pattern CONTROL_CODE = Pattern.compile( "\\{([A-Za-z]):([^}]*)\\}" );
    private static final double DEFAULT_FRAME_RATE = 25.0;

    private MicroDVDSubParser( )
    {
    }

    public static List<Subtitle> parse( byte[] data, long defaultDuration )
    {
        AgentUtils.checkNotNull( "data", data );
        // CRLF and lone CR become LF first, so files with any line ending split the same way.
        final String[] lines = WebVttParser.decode( data ).replace( "\r\n", "\n" ).replace( '\r', '\n' ).split( "\n" );
        final List<Subtitle> subtitles = new ArrayList<Subtitle>();
        double frameRate = DEFAULT_FRAME_RATE;
        boolean first = true;

        for ( String raw : lines ) {
            final String line = raw.trim();
            if ( line.length() == 0 )
                continue;
            final Matcher matcher = LINE.matcher( line );
            if ( !matcher.matches() )
                throw new DRMAgentException( "Invalid MicroDVD line: " + line, DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR );

            final long startFrame = Long.parseLong( matcher.group( 1 ) );
            final String text = matcher.group( 3 );
            // The flag is cleared even when the first line is not a rate line, so a later
            // "{1}{1}25" line is shown as text.
            if ( first ) {
                first = false;
                // "{1}{1}<fps>" declares the frame rate and shows nothing
                if ( startFrame == 1 && "1".equals( matcher.group( 2 ) ) && text.trim().matches( "\\d+(\\.\\d+)?" ) ) {
                    frameRate = Double.parseDouble( text.trim() );
                    continue;
                }
            }

            // Example: frame 240 at 23.976 fps gives 240000 / 23.976 = 10010.01, rounded to 10010
            // ms.
            final long start = Math.round( startFrame * 1000 / frameRate );
            final long end = matcher.group( 2 ).length() == 0
                ? start + defaultDuration
                : Math.round( Long.parseLong( matcher.group( 2 ) ) * 1000 / frameRate );

            final Subtitle subtitle = new Subtitle( new Interval( start, end ), (String) null );
            // Holds the style of a "Y" code for the following text lines of this subtitle only; it
            // starts at null for each subtitle.
            Style allLines = null;
            final String[] textLines = text.split( "\\|" );
            for ( int l = 0; l < textLines.length; l++ ) {
                Style style = allLines;
                final Matcher code = CONTROL_CODE.matcher( textLines[l] );
                // Codes apply left to right, each on top of the style so far; letters other than y
                // or Y change nothing.
                while ( code.find() ) {
                    if ( "y".equalsIgnoreCase( code.group( 1 ) ) ) {
                        final Style lineStyle = fontStyle( code.group( 2 ), style );
                        if ( "Y".equals( code.group( 1 ) ) )
                            allLines = lineStyle;
                        style = lineStyle;
                    }
                }
                // replaceAll resets the matcher and removes every code, including those that were
                // not handled.
                final String lineText = code.replaceAll( "" );
                // Lines left empty are skipped, but l > 0 still marks the next kept line as new,
                // so "{y:i}|text" gives one fragment flagged as a new line.
                if ( lineText.length() > 0 )
                    subtitle.addTextFragment( new TextFragment( lineText, l > 0, style ) );
            }
            if ( !subtitle.getTextFragments().isEmpty() )
                subtitles.add( subtitle );
        }

        // Collections.sort is stable, so subtitles with equal starts keep their file order.
        Collections.sort( subtitles, new java.util.Comparator<Subtitle>() {
            @Override
            public int compare( Subtitle a, Subtitle b ) {
                return Long.compare( a.getInterval().getStart(), b.getInterval().getStart() );
            }
        } );
        return subtitles;
    }

    /**
     * "i", "b", "u" (comma separated) on top of the style in force.
     */
    private static Style fontStyle( String values, Style base )
    {
        final Style style = new Style();
        // Starts from the base style's values through apply; the listed values below then
        // overwrite them.
        if ( base != null )
            style.apply( base );
        // Values are trimmed and compared case-insensitively, so "I, B" also works; anything other
        // than i, b or u is ignored.
        for ( String value : values.split( "," ) ) {
            final String v = value.trim().toLowerCase( Locale.US );
            if ( "i".equals( v ) )
                style.mFontStyle = Style.FontStyle.ITALIC;
            else if ( "b".equals( v ) )
                style.mFontWeight = Style.FontWeight.BOLD;
            else if ( "u".equals( v ) )
                style.mTextDecoration = Collections.singletonList( Style.TextDecoration.UNDERLINE );
        }
        return style;
    }
}
