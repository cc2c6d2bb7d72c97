package com.obmelia.drmagent.subtitles;

/**
 * A run of subtitle text with one style. A fragment that starts a new line is rendered after a
 * line break (a space in {@link Subtitle#getFullText()}).
 */
public class TextFragment {

	private final String _text;

	private final boolean _newLine;

	private final Style _style;

	/**
	 * @param pText the text of the run
	 * @param pNewLine true when the run starts a new line
	 * @param pStyle the style of the run, null when unstyled
	 */
	public TextFragment(final String pText, final boolean pNewLine, final Style pStyle) {
		_text = pText;
		_newLine = pNewLine;
		_style = pStyle;
	}

	/**
	 * @return the text of the run, never null.
	 */
	public String getText() {
		return _text == null ? "" : _text;
	}

	/**
	 * @return the text as it is displayed: the run with its entities already resolved.
	 */
	public String getFullText() {
		return getText();
	}

	public boolean isNewLine() {
		return _newLine;
	}

	public Style getStyle() {
		return _style;
	}
}
