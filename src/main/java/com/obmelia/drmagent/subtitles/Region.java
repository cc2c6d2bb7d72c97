package com.obmelia.drmagent.subtitles;

public class Region {
	public String mId;

	public Style mStyle;

	/**
	 * Inherits the style of the parent region when none is set.
	 * @param pParentRegion the parent region
	 */
	public void apply(Region pParentRegion) {
		// The parent's Style instance is shared, not copied. A style already set is kept.
		if (mStyle == null && pParentRegion != null) {
			mStyle = pParentRegion.mStyle;
		}
	}
}
