/*
 * Turns TTML documents into subtitles sorted by start time. parse first collects the bytes of
 * every image fragment by URN, then runs parseDocument on each non-empty text fragment, all adding
 * to one list. parseDocument walks the XML with a pull parser, gathering named styles and regions
 * outside the body and keeping a stack of Scope objects for timed elements. Text inside a
 * paragraph is kept as Run objects, and at the paragraph's end tag toSubtitle turns its scope and
 * runs into a Subtitle. time converts time expressions to milliseconds with the frame and tick
 * rates that the root element declares.
 */
package com.obmelia.drmagent.internal.subtitle;

import android.util.Xml;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.subtitles.Interval;
import com.obmelia.drmagent.subtitles.Region;
import com.obmelia.drmagent.subtitles.Style;
import com.obmelia.drmagent.subtitles.Subtitle;
import com.obmelia.drmagent.subtitles.TextFragment;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses TTML (DFXP, SMPTE-TT) documents into subtitles, one per &lt;p&gt;. Times of body, div, p
 * and span are relative to their parent's begin; a paragraph whose end is not given ends
 * defaultDuration milliseconds after it begins. Styles come from the inline tts attributes, the
 * referenced styles, the region and the parent, in that order. Images of SMPTE-TT are taken from
 * the image fragments that backgroundImage names.
 */
public final class TtmlParser
{
    /**
     * Groups: 1 hours, 2 minutes, 3 seconds, 4 a fraction with its leading dot, 5 a frame count
     * after a third colon, which may itself be fractional.
     */
    private static final Pattern CLOCK_TIME = Pattern.compile( "^(\\d+):(\\d{2}):(\\d{2})(?:(\\.\\d+)|:(\\d{2}(?:\\.\\d+)?))?$" );
    /**
     * Group 1 is the count, group 2 the unit; "ms" is a separate unit, not "m" followed by "s".
     */
    private static final Pattern OFFSET_TIME = Pattern.compile( "^(\\d+(?:\\.\\d+)?)(h|m|s|ms|f|t)$" );

    /**
     * Marks a time that was not given, so a real begin or end of 0 stays distinct.
     */
    private static final long UNSET = Long.MIN_VALUE;

    private TtmlParser( )
    {
    }

    /**
     * A run of text collected in the current paragraph.
     */
    private static final class Run
    {
        String text;
        /**
         * True when a br came before this run and earlier runs exist in the paragraph.
         */
        boolean newLine;
        Style style;
    }

    /**
     * Begin, end and style in force for an open element.
     */
    private static final class Scope
    {
        /**
         * Begin and end are absolute milliseconds; end is UNSET when no element up the chain gave
         * one.
         */
        long begin;
        long end;
        Style style;
        /**
         * The backgroundImage value in force, inherited from the nearest ancestor that has one.
         */
        String image;
    }

    public static List<Subtitle> parse( String trackName, List<TtmlFragmentExtractor.Fragment> fragments, long defaultDuration )
    {
        AgentUtils.checkNotNull( "fragments", fragments );
        // image fragments by URN
        final Map<String, byte[]> images = new HashMap<String, byte[]>();
        // Image bytes are copied out of the shared buffer; a later fragment with the same URN
        // replaces an earlier one.
        for ( TtmlFragmentExtractor.Fragment fragment : fragments ) {
            if ( fragment.type == TtmlFragmentExtractor.FragmentType.IMAGE )
                images.put( fragment.urn, Arrays.copyOfRange( fragment.data, fragment.offset, fragment.offset + fragment.length ) );
        }

        final List<Subtitle> subtitles = new ArrayList<Subtitle>();
        for ( TtmlFragmentExtractor.Fragment fragment : fragments ) {
            // Each text fragment is parsed on its own, so named styles and regions do not carry
            // from one document to the next.
            if ( fragment.type == TtmlFragmentExtractor.FragmentType.TEXT && fragment.length > 0 ) {
                final byte[] text = Arrays.copyOfRange( fragment.data, fragment.offset, fragment.offset + fragment.length );
                try {
                    parseDocument( text, images, defaultDuration, subtitles );
                } catch ( DRMAgentException e ) {
                    // Rethrown as is to keep its error code; other failures (XML errors, bad
                    // numbers, bad time expressions) are wrapped with the track name.
                    throw e;
                } catch ( Exception e ) {
                    throw new DRMAgentException( "Could not parse TTML subtitles of track " + trackName + ": " + e.getMessage(),
                        DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR, e );
                }
            }
        }
        // Several documents and nested divs can add paragraphs out of order, so the merged list is
        // sorted by start.
        Collections.sort( subtitles, new java.util.Comparator<Subtitle>() {
            @Override
            public int compare( Subtitle a, Subtitle b ) {
                return Long.compare( a.getInterval().getStart(), b.getInterval().getStart() );
            }
        } );
        return subtitles;
    }

    private static void parseDocument( byte[] data, Map<String, byte[]> images, long defaultDuration, List<Subtitle> out ) throws Exception
    {
        // After decoding in the detected charset, a leading U+FEFF is removed so the XML parser
        // sees the document from its first real character.
        String document = new String( data, AgentUtils.detectXmlEncoding( data ) );
        if ( document.startsWith( "\uFEFF" ) )
            document = document.substring( 1 );

        final XmlPullParser parser = Xml.newPullParser();
        // With namespaces processed, element and attribute names are local names, which the name
        // checks and attribute() rely on.
        parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, true );
        parser.setInput( new StringReader( document ) );

        // Defaults used unless the tt element gives frameRate or tickRate; they only affect times
        // read after the tt start tag.
        double frameRate = 30;
        double tickRate = 1;
        final Map<String, Style> styles = new HashMap<String, Style>();
        final Map<String, Region> regions = new HashMap<String, Region>();
        final Deque<Scope> scopes = new ArrayDeque<Scope>();

        // Non-null between a region start and end tag, so a style nested in it is merged into that
        // region instead of being registered by id.
        Region regionDefinition = null; // <region> being read in <layout>
        List<Run> runs = null;          // runs of the open <p>
        boolean newLine = false;

        int event = parser.getEventType();
        while ( event != XmlPullParser.END_DOCUMENT ) {
            final String name = parser.getName();
            if ( event == XmlPullParser.START_TAG ) {
                if ( "tt".equals( name ) ) {
                    final String rate = attribute( parser, "frameRate" );
                    if ( rate != null )
                        frameRate = Double.parseDouble( rate );
                    final String ticks = attribute( parser, "tickRate" );
                    if ( ticks != null )
                        tickRate = Double.parseDouble( ticks );
                }
                else if ( "style".equals( name ) && scopes.isEmpty() ) {
                    final Style style = readStyle( parser, styles );
                    // The region's current style is applied onto the nested style, and the result
                    // becomes the region's style.
                    if ( regionDefinition != null ) {
                        if ( regionDefinition.mStyle != null )
                            style.apply( regionDefinition.mStyle );
                        regionDefinition.mStyle = style;
                    }
                    else if ( style.mId != null ) {
                        // Styles can only reference styles defined before them, since readStyle
                        // looks names up in this map as it reads.
                        styles.put( style.mId, style );
                    }
                }
                else if ( "region".equals( name ) && scopes.isEmpty() ) {
                    // A region without an id is still tracked for its nested styles but cannot be
                    // referenced.
                    regionDefinition = new Region();
                    regionDefinition.mId = attribute( parser, "id" );
                    regionDefinition.mStyle = readStyle( parser, styles );
                    if ( regionDefinition.mId != null )
                        regions.put( regionDefinition.mId, regionDefinition );
                }
                else if ( "body".equals( name ) || "div".equals( name ) || "p".equals( name ) || "span".equals( name ) ) {
                    // begin and end count from the parent's begin, dur from this element's own
                    // begin; with neither end nor dur the parent's absolute end is kept. Example:
                    // a div with begin="10s" holding a p with begin="2s" end="5s" gives 12000 to
                    // 15000 ms, as does begin="2s" dur="3s".
                    final Scope parent = scopes.peek();
                    final Scope scope = new Scope();
                    final long parentBegin = parent == null ? 0 : parent.begin;
                    final long begin = time( attribute( parser, "begin" ), frameRate, tickRate );
                    final long end = time( attribute( parser, "end" ), frameRate, tickRate );
                    final long dur = time( attribute( parser, "dur" ), frameRate, tickRate );
                    scope.begin = parentBegin + ( begin == UNSET ? 0 : begin );
                    if ( end != UNSET )
                        scope.end = parentBegin + end;
                    else if ( dur != UNSET )
                        scope.end = scope.begin + dur;
                    else
                        scope.end = parent == null ? UNSET : parent.end;

                    // Inline and referenced styles first, then the region's style, then the
                    // parent's combined style, which carries styles given higher up.
                    scope.style = readStyle( parser, styles );
                    final Region region = regions.get( attribute( parser, "region" ) );
                    if ( region != null && region.mStyle != null )
                        scope.style.apply( region.mStyle );
                    if ( parent != null && parent.style != null )
                        scope.style.apply( parent.style );

                    final String image = attribute( parser, "backgroundImage" );
                    scope.image = image != null ? image : ( parent == null ? null : parent.image );
                    scopes.push( scope );

                    // A new paragraph starts with no runs and no pending line break.
                    if ( "p".equals( name ) ) {
                        runs = new ArrayList<Run>();
                        newLine = false;
                    }
                }
                else if ( "br".equals( name ) && runs != null ) {
                    // A br outside a paragraph is ignored; inside one it flags the next non-empty
                    // text as a new line.
                    newLine = true;
                }
            }
            else if ( event == XmlPullParser.TEXT ) {
                // Text outside a paragraph, such as whitespace between elements, is ignored.
                if ( runs != null ) {
                    // Whitespace runs collapse to one space, and a leading space is dropped at a
                    // line start. Example: "\n  Hello   world" as the first run becomes "Hello
                    // world".
                    String text = parser.getText().replaceAll( "\\s+", " " );
                    final boolean lineStart = newLine || runs.isEmpty();
                    if ( lineStart )
                        text = text.replaceAll( "^ ", "" );
                    if ( text.length() > 0 ) {
                        final Run run = new Run();
                        run.text = text;
                        // A br before any text does not make an empty first line; the flag stays
                        // set until some text is actually kept.
                        run.newLine = newLine && !runs.isEmpty();
                        // The run takes the style of the innermost open element, so a span's style
                        // wins over its paragraph's.
                        run.style = scopes.peek().style;
                        runs.add( run );
                        newLine = false;
                    }
                }
            }
            else if ( event == XmlPullParser.END_TAG ) {
                if ( "region".equals( name ) ) {
                    regionDefinition = null;
                }
                else if ( "body".equals( name ) || "div".equals( name ) || "p".equals( name ) || "span".equals( name ) ) {
                    // The pull parser reports end tags in nesting order, so the popped scope is
                    // the one this end tag closes.
                    final Scope scope = scopes.pop();
                    if ( "p".equals( name ) ) {
                        final Subtitle subtitle = toSubtitle( scope, runs, images, defaultDuration );
                        if ( subtitle != null )
                            out.add( subtitle );
                        // Clearing runs makes text after the paragraph's end be ignored until the
                        // next paragraph opens.
                        runs = null;
                    }
                }
            }
            event = parser.next();
        }
    }

    private static Subtitle toSubtitle( Scope scope, List<Run> runs, Map<String, byte[]> images, long defaultDuration )
    {
        // A backgroundImage that names no collected image fragment gives no image.
        final byte[] image = scope.image == null ? null : images.get( scope.image );
        // trailing spaces end each line
        for ( int i = 0; i < runs.size(); i++ ) {
            if ( i == runs.size() - 1 || runs.get( i + 1 ).newLine )
                runs.get( i ).text = runs.get( i ).text.replaceAll( " $", "" );
        }
        // With no end on the paragraph or any ancestor, the paragraph lasts defaultDuration
        // milliseconds.
        final long end = scope.end == UNSET ? scope.begin + defaultDuration : scope.end;
        final Subtitle subtitle = new Subtitle( new Interval( scope.begin, end ), (String) null );
        for ( Run run : runs ) {
            // Runs that trimming left empty give no fragment.
            if ( run.text.length() > 0 )
                subtitle.addTextFragment( new TextFragment( run.text, run.newLine, run.style ) );
        }
        // A paragraph with neither text nor an image yields no subtitle.
        if ( subtitle.getTextFragments().isEmpty() && image == null )
            return null;
        // The paragraph's own combined style goes on the subtitle; fragments keep their run
        // styles.
        subtitle.setStyle( scope.style );
        subtitle.setImage( image );
        return subtitle;
    }

    /**
     * The inline tts attributes of the element, then the styles it references (style="a b").
     */
    private static Style readStyle( XmlPullParser parser, Map<String, Style> styles )
    {
        final Style style = new Style();
        style.mId = attribute( parser, "id" );
        // Attributes match by local name, so a tts:color and a plain color attribute are read the
        // same way.
        for ( int i = 0; i < parser.getAttributeCount(); i++ ) {
            final String value = parser.getAttributeValue( i );
            final String name = parser.getAttributeName( i );
            try {
                if ( "color".equals( name ) )
                    style.mColor = value;
                else if ( "backgroundColor".equals( name ) )
                    style.mBackgroundColor = value;
                else if ( "fontFamily".equals( name ) )
                    style.mFontFamily = value;
                else if ( "fontSize".equals( name ) )
                    style.mFontSize = value;
                else if ( "fontStyle".equals( name ) )
                    style.mFontStyle = Style.FontStyle.valueOf( value.toUpperCase( Locale.US ) );
                else if ( "fontWeight".equals( name ) )
                    style.mFontWeight = Style.FontWeight.valueOf( value.toUpperCase( Locale.US ) );
                else if ( "textAlign".equals( name ) )
                    style.mTextAlign = Style.TextAlign.valueOf( value.toUpperCase( Locale.US ) );
                else if ( "displayAlign".equals( name ) )
                    style.mDisplayAlign = Style.DisplayAlign.valueOf( value.toUpperCase( Locale.US ) );
                else if ( "textDecoration".equals( name ) ) {
                    style.mTextDecoration = new ArrayList<Style.TextDecoration>();
                    for ( String decoration : value.trim().split( "\\s+" ) )
                        style.mTextDecoration.add( Style.TextDecoration.fromString( decoration ) );
                }
                else if ( "textOutline".equals( name ) )
                    style.mTextOutline = value;
                else if ( "origin".equals( name ) )
                    style.mOrigin = value;
                else if ( "extent".equals( name ) )
                    style.mExtent = value;
                else if ( "padding".equals( name ) )
                    style.mPadding = value;
                else if ( "opacity".equals( name ) )
                    style.mOpacity = Float.valueOf( value );
                else if ( "visibility".equals( name ) )
                    style.mVisibility = Style.Visibility.valueOf( value.toUpperCase( Locale.US ) );
                else if ( "wrapOption".equals( name ) )
                    style.mWrapOption = Style.WrapOption.fromString( value );
                else if ( "showBackground".equals( name ) )
                    style.mShowBackground = Style.ShowBackground.fromString( value );
                else if ( "zIndex".equals( name ) && !"auto".equals( value ) )
                    style.mZIndex = Integer.valueOf( value );
            } catch ( IllegalArgumentException e ) {
                // a value this agent does not know leaves the attribute unset
            }
        }
        // Referenced styles are applied in the listed order after the inline attributes; names not
        // yet defined are skipped.
        final String references = attribute( parser, "style" );
        if ( references != null ) {
            for ( String reference : references.trim().split( "\\s+" ) ) {
                final Style referenced = styles.get( reference );
                if ( referenced != null )
                    style.apply( referenced );
            }
        }
        return style;
    }

    /**
     * The attribute with this local name, whatever its namespace (xml:id, tts:color, ...).
     */
    private static String attribute( XmlPullParser parser, String localName )
    {
        // The first attribute with this local name wins; null when there is none.
        for ( int i = 0; i < parser.getAttributeCount(); i++ ) {
            if ( localName.equals( parser.getAttributeName( i ) ) )
                return parser.getAttributeValue( i );
        }
        return null;
    }

    /**
     * A TTML time expression in milliseconds: clock time "00:00:01.500" or "00:00:01:12" (frames),
     * or offset time "1.5s", "1500ms", "2m", "1h", "36f", "90000t". A missing value gives UNSET.
     */
    static long time( String expression, double frameRate, double tickRate )
    {
        // Lets callers pass a missing attribute straight in and test the result against UNSET.
        if ( expression == null )
            return UNSET;
        final String value = expression.trim();
        Matcher matcher = CLOCK_TIME.matcher( value );
        if ( matcher.matches() ) {
            double seconds = Long.parseLong( matcher.group( 1 ) ) * 3600 + Long.parseLong( matcher.group( 2 ) ) * 60
                + Long.parseLong( matcher.group( 3 ) );
            // Group 4 keeps its leading dot, which Double.parseDouble reads as a fraction.
            // Example: "00:01:02:12" at 30 fps gives 62 + 12 / 30 = 62.4 s, so 62400 ms.
            if ( matcher.group( 4 ) != null )
                seconds += Double.parseDouble( matcher.group( 4 ) );
            else if ( matcher.group( 5 ) != null )
                seconds += Double.parseDouble( matcher.group( 5 ) ) / frameRate;
            return Math.round( seconds * 1000 );
        }
        matcher = OFFSET_TIME.matcher( value );
        if ( matcher.matches() ) {
            final double count = Double.parseDouble( matcher.group( 1 ) );
            final String unit = matcher.group( 2 );
            final double millis;
            // The regex allows only these units, so the last branch is "t". Examples: "1.5s" gives
            // 1500 ms; "20000000t" at tickRate 10000000 gives 2000 ms.
            if ( "h".equals( unit ) )
                millis = count * 3600000;
            else if ( "m".equals( unit ) )
                millis = count * 60000;
            else if ( "s".equals( unit ) )
                millis = count * 1000;
            else if ( "ms".equals( unit ) )
                millis = count;
            else if ( "f".equals( unit ) )
                millis = count * 1000 / frameRate;
            else
                millis = count * 1000 / tickRate;
            return Math.round( millis );
        }
        // parse wraps this exception into a DRMAgentException for the whole track.
        throw new IllegalArgumentException( "Invalid TTML time expression: " + expression );
    }
}
