package com.obmelia.drmagent.internal.subtitle;

import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.logging.DRMAgentLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Extracts the TTML text fragment and the PNG image fragments from side-loaded subtitle data.
 */
public final class TtmlFragmentExtractor
{
    /**
     * Fragment types from sideloaded textFragment
     */
    public static final class FragmentType
    {
        public static final int TEXT = 1;
        public static final int IMAGE = 2;
    }

    private static String TAG = "TTMLExtractor";
    
    private static String IMAGE_URN_FORMAT = "urn:dece:container:subtitleimageindex:%d.png";

    
    /**
     * data fragment definition
     */
    public static final class Fragment
    {
        public int type; // FragmentType.TEXT or FragmentType.IMAGE
        public byte[] data; // the whole source buffer
        public String urn; // only for images
        /**
         * offset and length select the fragment's bytes inside data; the bytes are not copied.
         */
        public int offset;
        public int length;
    }
    
    /**
     * PNG file signature can be used to detect existence and offset to PNG images.
     */
    static byte[] PNG_SIGNATURE = {(byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    
    
    /**
     * Extracts mdat atom from textFragment and all png images from the end of data
     */
    public static List<Fragment> extract( final byte[] textFragment )
    {
        final int offset = 0;
        final int length = textFragment.length;
        AgentUtils.checkNotNull("textFragment", textFragment);

        // offset is always 0 here, so only an empty buffer fails, with
        // ArrayIndexOutOfBoundsException.
        if ( !( offset >= 0 && offset < textFragment .length ) )
        {
            String msg = "Offset is not within textFragment boundaries: 0 <= " + offset +
                " < " + textFragment.length;
            DRMAgentLogger.w( "{}", msg );
            throw new ArrayIndexOutOfBoundsException( offset );
        }
        if ( !(offset + length <= textFragment.length) )
        {
            String msg = "Length in consideration with offset is not within textFragment boundaries: " +
                         "0 <= " + (offset + length) + " < " + textFragment.length;
            DRMAgentLogger.w( "{}", msg );
        }

        // Look for the 'moof' and 'mdat' box headers
        boolean moofFound = false;
        int moofLeftIndex = 0;      // start of the MOOF box (size field)
        
        boolean mdatFound = false;
        int mdatLeftIndex = 1;      // start of the MDAT box (size field)
        

        // The loop checks each 4-byte window, with right as its last byte. It stops when fewer
        // than 4 bytes remain, and stops early once both box types are found.
        for ( int left=0, right=left+3; right<length; left++, right =left+3 ) {
            // look for 'mdat'
            if ( textFragment[left]   == 'm'
                 && textFragment[left+1] == 'd' 
                 && textFragment[left+2] == 'a' 
                 && textFragment[right]  == 't' )
            {
                mdatLeftIndex = left;
                mdatFound = true;

                // the box starts with the 4 byte size before the type
                mdatLeftIndex = mdatLeftIndex-4;
                DRMAgentLogger.d("Found MDAT index : {} (realOffset: {})", left, mdatLeftIndex);
            }
            
            // look for 'moof'
            if ( textFragment[left]   == 'm'  
                 && textFragment[left+1] == 'o' 
                 && textFragment[left+2] == 'o' 
                 && textFragment[right]  == 'f' )
            {
                moofLeftIndex = left; 
                moofFound = true;

                // the box starts with the 4 byte size before the type
                moofLeftIndex = moofLeftIndex- 4;
                DRMAgentLogger.d( "Found MOOF index: {} (realOffset: {})", left, moofLeftIndex );
            }

            // Just need MDAT and MOOF.
            if ( moofFound && mdatFound )
            {
                break;
            }
        }

        // Calculate sub TTML fragment
        boolean ttmlFound = ( moofFound && mdatFound && moofLeftIndex >= 0 && moofLeftIndex <  mdatLeftIndex );
        
        int mdatSize = 0;
        int ttmlBeginOffset = 0;
        // Unless moof is directly followed by an mdat that fits in the buffer, the whole buffer is
        // treated as TTML text.
        int ttmlEndOffset = length;
        if (ttmlFound)
        {
            int moofSize = readIntAt( textFragment, moofLeftIndex);
            mdatSize = readIntAt( textFragment, mdatLeftIndex );

            DRMAgentLogger.d( "MOOF size: {}", moofSize );
            DRMAgentLogger.d( "MDAT size: {}", mdatSize );

            // check if moof and mdat has been found right next to each other
            if ( moofSize > 0
                && (moofLeftIndex+moofSize) == mdatLeftIndex 
                && mdatSize >= 8
                && mdatSize <= length - mdatLeftIndex
                && moofSize + mdatSize <= length )
            {
                // The payload follows the 8-byte header. For example, mdat at 200 with size 1000
                // gives TTML bytes from 208 up to 1200, exclusive.
                ttmlBeginOffset = mdatLeftIndex + 8; // skip MDAT size and type
                ttmlEndOffset = mdatLeftIndex + mdatSize;
            }
        }

        // first PNG image in the TTML data, -1 if there is none
        int pngOffset = findPngSignature( textFragment, ttmlBeginOffset, ttmlEndOffset );

        // The text ends at the first PNG signature, e.g. begin 208 and a PNG at 900 give a length
        // of 692.
        int fragmentLength = (pngOffset >= 0 ? pngOffset : ttmlEndOffset) - ttmlBeginOffset;
        DRMAgentLogger.d( "Found TTML: [MDAT] size:{} beginOffset:{} endOffset:{}",
            mdatSize, ttmlBeginOffset, ttmlEndOffset );

        // create TEXT fragment
        Fragment fragment = new Fragment();
        fragment.type   = FragmentType.TEXT;
        fragment.data   = textFragment;
        fragment.length = fragmentLength;
        fragment.offset = ttmlBeginOffset;
        List<Fragment> fragments = new ArrayList<Fragment>( );
        fragments.add( fragment );

        // images follow the text fragment
        if ( pngOffset >= 0 )
        {
            // Images take up the rest of the payload, from the first PNG signature to the TTML end
            // offset.
            int imagesBeginOffset = ttmlBeginOffset + fragmentLength;
            int imgLength = ttmlEndOffset - imagesBeginOffset;
            fragments.addAll( extractImages( textFragment, imagesBeginOffset, imgLength ) );
        }

        // Return list.
        return fragments;
    }
    
    private static List<Fragment> extractImages( byte[] buffer, int offset, int length )
    {
        DRMAgentLogger.d( "Attempting to extract PNG images from offset {} with a length of {}.", offset, length  );
        List<Fragment> result = new ArrayList<Fragment>( );
        List<Integer> offsets = new ArrayList<Integer>();
        int end = Math.min( offset+length, buffer.length );
        for ( int i=offset; i<end-PNG_SIGNATURE.length; i++ ) 
        {
            boolean found = true;
            for ( int k=0; k<PNG_SIGNATURE.length && found; k++ ) {
                if ( buffer[i+k] != PNG_SIGNATURE[k] )
                    found = false;
            }
            if (found) {
                DRMAgentLogger.d("PNG signature found at index: {}", i);
                offsets.add( i  );
            }
        }
        
        ListIterator<Integer> iter = offsets.listIterator();
        int counter = 1;
        while ( iter.hasNext() ) {
            int imageStart = iter.next();
            int imageEnd = offset+length;
            // The loop peeks at the next offset, then steps back so that offset starts the next
            // image. Each image runs to the next signature, or to offset+length for the last one.
            if ( iter.hasNext() ) {
                imageEnd = iter.next();
                iter.previous();
            }
            int size = imageEnd-imageStart;
            DRMAgentLogger.d( "PNG Fragment: {}-{} size: {}", imageStart, imageEnd, size );

            // build fragment data
            Fragment fragment = new Fragment();
            // Image numbers count from 1 in buffer order.
            fragment.urn    = String.format( IMAGE_URN_FORMAT, counter );
            fragment.length = size;
            fragment.offset = imageStart;
            fragment.data   = buffer;
            fragment.type   = FragmentType.IMAGE;
            result.add( fragment );
            
            counter += 1;
        }
            
        return result;
    }
    
    private static int findPngSignature( byte[] buffer )
    {
        return findPngSignature( buffer, 0, buffer.length );
    }

    private static int findPngSignature( byte[] buffer, int from, int to )
    {
        int end = Math.min( to, buffer.length );
        for ( int i=Math.max( from, 0 ); i<end-PNG_SIGNATURE.length; i++ ) 
        {
            boolean found = true;
            for ( int k=0; k<PNG_SIGNATURE.length && found; k++ ) {
                if ( buffer[i+k] != PNG_SIGNATURE[k] )
                    found = false;
            }
            if (found) {
                DRMAgentLogger.d("PNG signature found at index: {}", i);
                return i;
            }
        }

        return -1;
    }
    
    /**
     * arr has to have at least start+4 elements
     */
    private static int readIntAt( byte[] arr, int start) 
    {
        // Bytes start to start+3 must lie inside arr, or an index exception is thrown.
        return AgentUtils.readInt( new byte[]{arr[start], arr[start+1], arr[start+2], arr[start+3]} );
    }

}
