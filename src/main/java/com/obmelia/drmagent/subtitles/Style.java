/*
 * Holds styling attributes for subtitles as nullable fields, where null means unset. Three nested
 * enums parse attribute strings through fromString. apply fills only the unset fields from a
 * parent style, and the copy constructor uses it to start from a parent's values. equals and
 * hashCode give value semantics over most fields.
 */
package com.obmelia.drmagent.subtitles;

import com.obmelia.drmagent.utils.Utils;

import java.util.List;
import java.util.Locale;

public class Style {

	public static enum Visibility {
		VISIBLE,
		HIDDEN;
	}

	public static enum ShowBackground {
		ALWAYS,
		WHEN_ACTIVE;


		/**
		 * "whenActive" needs its own case because upper-casing it gives WHENACTIVE, which is not a
		 * constant. Other input is upper-cased, so "always" becomes ALWAYS. An unknown string
		 * makes valueOf throw IllegalArgumentException, and null throws NullPointerException.
		 */
		public static ShowBackground fromString(final String pShowBackgroundString) {

			if ("whenActive".equals(pShowBackgroundString)) {
				return ShowBackground.WHEN_ACTIVE;
			}

			// Locale.US keeps case conversion stable on devices whose default locale has special
			// rules, such as dotless i.
			return ShowBackground.valueOf(pShowBackgroundString.toUpperCase(Locale.US));
		}

	}

	public static enum WritingMode {
		LRTB,
		RLTB,
		TBRL,
		TBLR,
		LR,
		RL,
		TB;
	}

	public static enum WrapOption {
		WRAP,
		NO_WRAP;

		/**
		 * "noWrap" upper-cases to NOWRAP, not NO_WRAP, so it is mapped here. "wrap" reaches WRAP
		 * through valueOf.
		 */
		public static WrapOption fromString(final String pV) {
			if ("noWrap".equals(pV)) {
				return WrapOption.NO_WRAP;
			}

			return WrapOption.valueOf(pV.toUpperCase(Locale.US));
		}

	}

	public static enum FontWeight {
		NORMAL,
		BOLD;
	}

	public static enum FontStyle {
		NORMAL,
		ITALIC,
		OBLIQUE;
	}

	public static enum DisplayAlign {
		BEFORE,
		CENTER,
		AFTER;
	}

	public static enum Display {
		AUTO,
		NONE;
	}

	public static enum Direction {
		RTL,
		LTR;
	}

	public static enum TextDecoration {
		NONE,
		UNDERLINE,
		NO_UNDERLINE,
		LINE_THROUGH,
		NO_LINETHROUGH,
		OVERLINE,
		NO_OVERLINE;

		/**
		 * Only the camelCase values that don't upper-case to a constant name are mapped here.
		 * "none", "underline" and "overline" reach their constants through valueOf.
		 */
		public static TextDecoration fromString(final String pV) {
			if ("lineThrough".equals(pV)) {
				return TextDecoration.LINE_THROUGH;
			}
			if ("noLineThrough".equals(pV)) {
				return TextDecoration.NO_LINETHROUGH;
			}
			if ("noUnderline".equals(pV)) {
				return TextDecoration.NO_UNDERLINE;
			}
			if ("noOverline".equals(pV)) {
				return TextDecoration.NO_OVERLINE;
			}

			return TextDecoration.valueOf(pV.toUpperCase(Locale.US));
		}

	}

	public static enum TextAlign {
		LEFT,
		CENTER,
		RIGHT,
		START,
		END;
	}

	/**
	 * For every field, null means unset, which is what apply tests before it copies a parent
	 * value.
	 */
	public String mId;

	public String mFontFamily;

	public String mFontSize;

	public FontStyle mFontStyle;

	public FontWeight mFontWeight;

	public Integer mLineHeight;

	public String mColor;

	public String mTextOutline;

	public String mBackgroundColor;

	public TextAlign mTextAlign;

	public Direction mDirection;

	public List<TextDecoration> mTextDecoration;

	public Display mDisplay;

	public DisplayAlign mDisplayAlign;

	public String mPadding;

	public WrapOption mWrapOption;

	public WritingMode mWritingMode;

	public ShowBackground mShowBackground;

	public String mOrigin;

	public String mExtent;

	public Integer mZIndex;

	public Visibility mVisibility;

	public Float mOpacity;


	public Style() {
	}

	/**
	 * Creates a style inheriting the attributes of the parent style.
	 * @param parentStyle the parent style
	 */
	public Style(final Style parentStyle) {
		Utils.DEFENSE ("parentStyle", parentStyle);

		// All fields are still null here, so apply copies every inheritable field from the parent.
		this.apply(parentStyle);

	}

	/**
	 * Copies the attributes of the parent style that are not set on this style.
	 * @param parentStyle the parent style
	 */
	public void apply(final Style parentStyle) {
		// parentStyle must be non-null, since each check reads one of its fields. Values already
		// set are kept, so calling apply with the parent and then the grandparent makes the
		// nearest set value win. For example, with color set only on the grandparent and fontSize
		// set on both, color comes from the grandparent and fontSize from the parent. mId,
		// mLineHeight, mDirection, mDisplay and mWritingMode are not copied here.
		if (this.mBackgroundColor == null) {
			this.mBackgroundColor = parentStyle.mBackgroundColor;
		}
		if (this.mColor == null) {
			this.mColor = parentStyle.mColor;
		}
		if (this.mFontFamily == null) {
			this.mFontFamily = parentStyle.mFontFamily;
		}
		if (this.mFontStyle == null) {
			this.mFontStyle = parentStyle.mFontStyle;
		}
		if (this.mFontSize == null) {
			this.mFontSize = parentStyle.mFontSize;
		}
		if (this.mFontWeight == null) {
			this.mFontWeight = parentStyle.mFontWeight;
		}
		if (this.mZIndex == null) {
			this.mZIndex = parentStyle.mZIndex;
		}
		if (this.mTextAlign == null) {
			this.mTextAlign = parentStyle.mTextAlign;
		}
		if (this.mDisplayAlign == null) {
			this.mDisplayAlign = parentStyle.mDisplayAlign;
		}
		if (this.mShowBackground == null) {
			this.mShowBackground = parentStyle.mShowBackground;
		}
		if (this.mOrigin == null) {
			this.mOrigin = parentStyle.mOrigin;
		}
		if (this.mExtent == null) {
			this.mExtent = parentStyle.mExtent;
		}
		if (this.mTextDecoration == null) {
			// The parent's list reference is assigned, not copied, so both styles then share one
			// list object.
			this.mTextDecoration = parentStyle.mTextDecoration;
		}

		if (this.mTextOutline == null) {
			this.mTextOutline = parentStyle.mTextOutline;
		}

		if (this.mVisibility == null) {
			this.mVisibility = parentStyle.mVisibility;
		}

		if (this.mOpacity == null) {
			this.mOpacity = parentStyle.mOpacity;
		}

		if (this.mWrapOption == null) {
			this.mWrapOption = parentStyle.mWrapOption;
		}

		if (this.mPadding == null) {
			this.mPadding = parentStyle.mPadding;
		}
	}

	/**
	 * mOrigin, mExtent, mShowBackground, mVisibility and mOpacity are not printed.
	 * super.toString() appends the identity hash.
	 */
	@Override
	public String toString() {
		return "Style" +
				"{" +
				"mBackgroundColor='" + mBackgroundColor + '\'' +
				", mId='" + mId + '\'' +
				", mFontFamily='" + mFontFamily + '\'' +
				", mFontSize='" + mFontSize + '\'' +
				", mFontStyle=" + mFontStyle +
				", mFontWeight=" + mFontWeight +
				", mLineHeight=" + mLineHeight +
				", mColor='" + mColor + '\'' +
				", mTextOutline='" + mTextOutline + '\'' +
				", mTextAlign=" + mTextAlign +
				", mDirection=" + mDirection +
				", mTextDecoration=" + mTextDecoration +
				", mDisplay=" + mDisplay +
				", mDisplayAlign=" + mDisplayAlign +
				", mPadding='" + mPadding + '\'' +
				", mWrapOption=" + mWrapOption +
				", mWritingMode=" + mWritingMode +
				", mZIndex=" + mZIndex +
				"} " + super.toString();
	}

	/**
	 * Compares every field except mOpacity, so two styles that differ only in opacity are equal.
	 */
	@Override
	public boolean equals(final Object pO) {
		if (this == pO) return true;
		if (!(pO instanceof Style)) return false;

		final Style lStyle = (Style)pO;

		if ((mBackgroundColor != null ? !mBackgroundColor.equals(lStyle.mBackgroundColor) : lStyle.mBackgroundColor != null)) return false;
		if ((mColor != null ? !mColor.equals(lStyle.mColor) : lStyle.mColor != null)) return false;
		// Enum fields are compared with != because each constant is a single instance. Null
		// matches only null.
		if (mDirection != lStyle.mDirection) return false;
		if (mDisplay != lStyle.mDisplay) return false;
		if (mDisplayAlign != lStyle.mDisplayAlign) return false;
		if ((mExtent != null ? !mExtent.equals(lStyle.mExtent) : lStyle.mExtent != null)) return false;
		if ((mFontFamily != null ? !mFontFamily.equals(lStyle.mFontFamily) : lStyle.mFontFamily != null)) return false;
		if ((mFontSize != null ? !mFontSize.equals(lStyle.mFontSize) : lStyle.mFontSize != null)) return false;
		if (mFontStyle != lStyle.mFontStyle) return false;
		if (mFontWeight != lStyle.mFontWeight) return false;
		if ((mId != null ? !mId.equals(lStyle.mId) : lStyle.mId != null)) return false;
		if ((mLineHeight != null ? !mLineHeight.equals(lStyle.mLineHeight) : lStyle.mLineHeight != null)) return false;
		if ((mOrigin != null ? !mOrigin.equals(lStyle.mOrigin) : lStyle.mOrigin != null)) return false;
		if ((mPadding != null ? !mPadding.equals(lStyle.mPadding) : lStyle.mPadding != null)) return false;
		if (mShowBackground != lStyle.mShowBackground) return false;
		if (mTextAlign != lStyle.mTextAlign) return false;
		// List.equals is order-sensitive, so [UNDERLINE, OVERLINE] and [OVERLINE, UNDERLINE] are
		// unequal.
		if ((mTextDecoration != null ? !mTextDecoration.equals(lStyle.mTextDecoration) : lStyle.mTextDecoration != null))
			return false;
		if ((mTextOutline != null ? !mTextOutline.equals(lStyle.mTextOutline) : lStyle.mTextOutline != null)) return false;
		if (mVisibility != lStyle.mVisibility) return false;
		if (mWrapOption != lStyle.mWrapOption) return false;
		if (mWritingMode != lStyle.mWritingMode) return false;
		if ((mZIndex != null ? !mZIndex.equals(lStyle.mZIndex) : lStyle.mZIndex != null)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, mOpacity also left out, so equal styles
		// always hash alike. Each null field contributes 0 before the multiply by 31.
		int result = (mId != null ? mId.hashCode() : 0);
		result = 31 * result + (mFontFamily != null ? mFontFamily.hashCode() : 0);
		result = 31 * result + (mFontSize != null ? mFontSize.hashCode() : 0);
		result = 31 * result + (mFontStyle != null ? mFontStyle.hashCode() : 0);
		result = 31 * result + (mFontWeight != null ? mFontWeight.hashCode() : 0);
		result = 31 * result + (mLineHeight != null ? mLineHeight.hashCode() : 0);
		result = 31 * result + (mColor != null ? mColor.hashCode() : 0);
		result = 31 * result + (mBackgroundColor != null ? mBackgroundColor.hashCode() : 0);
		result = 31 * result + (mTextOutline != null ? mTextOutline.hashCode() : 0);
		result = 31 * result + (mTextAlign != null ? mTextAlign.hashCode() : 0);
		result = 31 * result + (mDirection != null ? mDirection.hashCode() : 0);
		result = 31 * result + (mTextDecoration != null ? mTextDecoration.hashCode() : 0);
		result = 31 * result + (mDisplay != null ? mDisplay.hashCode() : 0);
		result = 31 * result + (mDisplayAlign != null ? mDisplayAlign.hashCode() : 0);
		result = 31 * result + (mPadding != null ? mPadding.hashCode() : 0);
		result = 31 * result + (mWrapOption != null ? mWrapOption.hashCode() : 0);
		result = 31 * result + (mWritingMode != null ? mWritingMode.hashCode() : 0);
		result = 31 * result + (mShowBackground != null ? mShowBackground.hashCode() : 0);
		result = 31 * result + (mOrigin != null ? mOrigin.hashCode() : 0);
		result = 31 * result + (mExtent != null ? mExtent.hashCode() : 0);
		result = 31 * result + (mZIndex != null ? mZIndex.hashCode() : 0);
		result = 31 * result + (mVisibility != null ? mVisibility.hashCode() : 0);
		return result;
	}
}
