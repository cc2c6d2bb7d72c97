package com.obmelia.drmagent.subtitles;

import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Contains the TextFragments for a specific Interval of a media.
 */
public class Subtitle implements Comparable<Subtitle> {

	/**
	 * Shared empty subtitle with interval (0, 0) and no text, so getFullText returns null. Its
	 * fragment list is mutable, so any addition affects every user.
	 */
	public final static Subtitle NO_SUBTITLE = new Subtitle();

	/**
	 * The list of the TextFragments found within of the Interval.
	 */
	private List<TextFragment> _textFragments = new ArrayList<TextFragment>();

	/**
	 * The time interval of the subtitle.
	 */
	private Interval _interval;

	/**
	 * Optimized String (full) cache.
	 */
	private String _cachedText;

    /**
     * Needed for eventual rich formatting.
     */
    private SpannableStringBuilder _spannableStringBuilder;

	/**
	 * Optional style assigned to the subtitle.
	 */
	private Style _style;

	/**
	 * Optional image.
	 */
	private byte[] _image;

	private boolean _discardable;
	
	/**
	 * @param pInterval
	 * @param pSpannableStringBuilder
	 */
	public Subtitle(Interval pInterval, SpannableStringBuilder pSpannableStringBuilder) {
        _spannableStringBuilder = pSpannableStringBuilder;
		_interval = pInterval;
	}

	/**
	 * @param pInterval
	 * @param pText
	 */
	public Subtitle (Interval pInterval, String pText) {
		_cachedText = pText;
		_interval = pInterval;
	}

	public Subtitle () {
		this(new Interval(0, 0), (String)null);
	}


	/**
	 * Optimized version of the visitor to get the full text.
	 * 
	 * @return the full text
	 */
	public String getFullText() {
		// Sources are tried in order: the cache, then the builder, then the fragments. With none
		// of them, null is returned and nothing is cached. The builder is read only once, and
		// later edits to it go unseen until addTextFragment clears the cache.
		if (_cachedText == null) {
			if (_spannableStringBuilder != null)
			{
				/*
				* Prefered
				*/
				_cachedText = _spannableStringBuilder.toString();
			}
			else if (_textFragments != null && !_textFragments.isEmpty()) {
				final StringBuilder lStringBuilder = new StringBuilder();


				final ListIterator<TextFragment> lTextFragmentListIterator = _textFragments.listIterator();

				while (lTextFragmentListIterator.hasNext()) {
					final TextFragment lTextFragment = lTextFragmentListIterator.next();
                    final String text = lTextFragment.getFullText();

					// Example: fragments "Hello" and a new-line "world" give "Hello world".
					if (lTextFragment.isNewLine()) {
                        /*
						* A new line is rendered as a space.
						*/
						lStringBuilder.append(' ');
					}

					lStringBuilder.append(text);
				}
				_cachedText = lStringBuilder.toString();
			}
		}

		return _cachedText;
	}

    public SpannableStringBuilder getSpannableStringBuilder() {
        return _spannableStringBuilder;
    }

	/**
	 * @return the textFragments
	 */
	public List<TextFragment> getTextFragments() {
		// This is the live list, and adding to it directly does not clear the cached text, unlike
		// addTextFragment.
		return _textFragments;
	}

	/**
	 * The time interval (start and stop) where the subtitle will stay visible on screen.
	 * 
	 * @return an interval
	 */
	public Interval getInterval() {
		return _interval;
	}

	@Override
	public String toString() {
		return _interval.getStart() + " - " + _interval.getEnd() + ": " +  getFullText();
	}

	/**
	 * Interval orders by descending end, so swapping the arguments sorts by ascending end. Ends
	 * 3000 and 5000 give 3000 - 5000 = -2000, so the earlier-ending subtitle comes first. Equal
	 * ends compare as 0 whatever the text.
	 */
	@Override
	public int compareTo(final Subtitle pAnotherSubtitle) {
		/*
		 * Reverse order of the intervals.
		 */
		return pAnotherSubtitle._interval.compareTo(this._interval);
	}

	@Override
	public boolean equals(Object pO) {
		if (this == pO) return true;
		if (!(pO instanceof Subtitle)) return false;

		Subtitle lSubtitle = (Subtitle)pO;

		// Only the cached text and the interval count. Style, image, fragments and the discardable
		// flag take no part.
		if (_cachedText != null ? !_cachedText.equals(lSubtitle._cachedText) : lSubtitle._cachedText != null) return false;
		if (_interval != null ? !_interval.equals(lSubtitle._interval) : lSubtitle._interval != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = (_cachedText != null ? _cachedText.hashCode() : 0);
		result = 31 * result + (_interval != null ? _interval.hashCode() : 0);
		return result;
	}

	/**
	 * Add the passed {@link TextFragment} to this {@link Subtitle} list of {@link TextFragment}.
	 * @param pTextFragment the {@link TextFragment} to add.
	 */
	public void addTextFragment(final TextFragment pTextFragment) {
		_textFragments.add(pTextFragment);
		// Forces a rebuild, so text given to the String constructor is replaced by the builder's
		// text or the fragments' text.
		_cachedText = null;
	}

	/**
	 * @param pInterval the interval to set
	 */
	public void setInterval(final Interval pInterval) {
		_interval = pInterval;
	}

	/**
	 * Sets the style for the {@link Subtitle}
	 *
	 * @param pStyle The style to apply to the text
	 */
	public void setStyle (final Style pStyle) {
		_style = pStyle;
	}

	/**
	 * Gets the style eventually associated to a {@link Subtitle}
	 *
	 * @return style associated to {@link Subtitle} or null if not.
	 */
	public Style getStyle() {
		return _style;
	}

	/**
	 * Sets the Image for the {@link Subtitle}
	 *
	 * @param pImage The image
	 */
	public void setImage (final byte[] pImage) {
		_image = pImage;
	}

	/**
	 * Gets the image buffer eventually associated to a {@link Subtitle}
	 *
	 * @return image buffer associated to {@link Subtitle} or null if not.
	 */
	public byte[] getImage() {
		return _image;
	}

	/**
	 * @return <code>true</code> if the subtitle is discardable.
	 */
	public boolean isDiscardable() {
		return _discardable;
	}

	/**
	 * @param pDiscardable
	 */
	public void setDiscardable(final boolean pDiscardable) {
		_discardable = pDiscardable;
	}
}
