package com.obmelia.drm.android.reference.customdata.inline;

import com.obmelia.drm.android.reference.customdata.CustomDataProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>This is a {@link CustomDataProvider} implementation that reads custom data that is provided inline
 * within custom data parameters.</p>
 *
 * <p>The custom data parameters to instruct this provider to expect in-line custom data should be
 * formatted using the following markup:</p>
 *
 * <pre>{@code
 *     <CustomDataParameters>
 *         <Value>${Custom Data}</Value>
 *     </CustomDataParameters>
 * }</pre>
 */
public class InlineCustomDataProvider implements CustomDataProvider {

	private static final String TAG = "InlineCustomDataProvider";
	/**
	 * matches() needs the exact markup with no whitespace between tags. The "." does not cross
	 * line breaks, so multi-line values return null. The greedy group ends at the last </Value>.
	 */
	private static final Pattern INLINE_CUSTOM_DATA_VALUE_PATTERN = Pattern.compile("<CustomDataParameters><Value>(.*)</Value></CustomDataParameters>");

	/**
	 * <p>This implementation will read custom data that is provided inline within the custom data parameters.</p>
	 *
	 * @param customDataParameters The custom data parameters, formatted using the markup indicated in the class description.
	 * @return The custom data, or null if the parameters don't match the markup.
	 * @throws Exception if an error occurs that prevents further processing from occurring.
	 */
	@Override
	public String getCustomData(String customDataParameters) throws Exception {

		// No default is substituted here. The value is returned exactly as captured, with no
		// trimming or unescaping.
		Matcher matcher = INLINE_CUSTOM_DATA_VALUE_PATTERN.matcher(customDataParameters);
		if (matcher.matches()) {
			return matcher.group(1);
		}

		return null;
	}
}
