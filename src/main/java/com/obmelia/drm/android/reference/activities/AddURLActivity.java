package com.obmelia.drm.android.reference.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.obmelia.drm.android.reference.Constants;
import com.obmelia.drm.android.reference.CustomSpinnerAdapter;
import com.obmelia.drm.android.reference.DRMFusionAgentReferenceApplication;
import com.obmelia.drm.android.reference.Tools;
import com.obmelia.drm.android.reference.xoplayer.R;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMScheme;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Exchanger;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;

/**
 * This activity allows the user to create a content descriptor for a URL. Once
 * a content descriptor is created it can be accessed on the main content listing
 * screen.
 * <p>
 * This activity also validates the url and prompts the user on invalid URL entries.
 */
public class AddURLActivity extends Activity {
	
	// Private constants ------------------------------------------
	
	/**
	 * Log cat tag for this class
	 */
	private static final String TAG = "AddURLActivity";
	
	/**
	 * XML declaration used by content descriptors
	 */
	private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	
	/**
	 * XML namespace prefix (xsd)
	 */
	private static final String XML_NAMESPACE_XSD_PREFIX = "xmlns:xsd";
	
	/**
	 * XML namespace prefix (xsi)
	 */
	private static final String XML_NAMESPACE_XSI_PREFIX = "xmlns:xsi";
	
	// XML tags ---------------------------------------------------
	
	/**
	 * xml tag for discriptor
	 */
	private static final String XML_TAG_DESCRIPTOR = "Descriptor";
	
	// XML text replacements (must match with what is in the XML file) ------
	
	/**
	 * xml text to replace (title)
	 */
	private static final String XML_TEXT_TITLE = "$title";
	
	/**
	 * xml text to replace (url)
	 */
	private static final String XML_TEXT_URL = "$url";
	
	/**
	 * xml text to replace (protection)
	 */
	private static final String XML_TEXT_PROTECTION = "$protection";
	
	/**
	 * xml text to replace (stream type)
	 */
	private static final String XML_TEXT_STREAM_TYPE = "$stream_type";
	
	/**
	 * xml text to replace (short description)
	 */
	private static final String XML_TEXT_SHORT_DESCRIPTION = "$short_description";
	
	/**
	 * xml text to replace (long description)
	 */
	private static final String XML_TEXT_LONG_DESCRIPTION = "$long_description";
	
	/**
	 * format labels
	 */
	private static final String LABEL_SMOOTH_STREAMING_FORMAT = "Smooth Streaming";
	/**
	 * These labels must equal entries of R.array.formats exactly, because setSpinnerSelection
	 * matches them with a case-sensitive compareTo.
	 */
	private static final String LABEL_HLS_FORMAT = "HLS";
	private static final String LABEL_PIFF_FORMAT = "PIFF";
	private static final String LABEL_MPEG_DASH_FORMAT = "MPEG-DASH";
	private static final String LABEL_CFF_FORMAT = "CFF";
	
	/**
	 * xml content descriptor template
	 */
	private String contentDescriptorTemplate;
	
	// UI controls -----------------------------------------------------------------
	
	/**
	 * content title control
	 */
	private EditText editText;
	
	/**
	 * url for content
	 */
	private AutoCompleteTextView textView;
	
	/**
	 * radio button used for selecting the protection type
	 */
	private RadioButton radioButton;
	/**
	 * dialog
	 */
	private Dialog dialog;
	
	/**
	 * Native Media player check.
	 */
	private boolean isNativeMediaPlayerUsed;
	
	/**
	 * The drop-down spinner for selecting the asset format
	 * 
	 */
	private Spinner spinner;
	
	/**
	 * Name of the shared preferences holding the URL history
	 * 
	 */
	private static final String SHARED_PREFERENCES_FOR_ADD_CONTENT = "SHARED_PREFERENCES_FOR_ADD_CONTENT";
	
	/**
	 * Shared preferences used for storing URL history
	 * 
	 */
	private SharedPreferences mPreferences;
	
	/**
	 * Shared preferences editor used to store the URL history
	 * 
	 */
	private SharedPreferences.Editor mEditor;
	
	/**
	 * Specifies how many history URLs are displayed in drop the URL drop-down
	 * 
	 */
	private int mMaxUrlToStore = 10;
	
	/**
	 * Connect and read timeout of the URL check, in milliseconds, kept short since the UI thread
	 * waits for the check
	 * 
	 */
	private static final int URL_CHECK_TIMEOUT_MS = 2000;
	
	/**
	 * The prefix for the URL keys stored in the preferences
	 * 
	 */
	private String mKeyPrefix = "";
	
	// Private methods ------------------------------------------
	
	/**
	 * Set a spinner selection
	 * 
	 * @param selectionLabel
	 *            what to set the selection to (i.e. "Smooth Streaming")
	 */
	private void setSpinnerSelection(String selectionLabel) {
		
		// Selects the first adapter item equal to the label; if no item matches, the current
		// selection is left unchanged.
		ArrayAdapter arrayAdapter = (ArrayAdapter) spinner.getAdapter();
		
		for (int i = 0; i < arrayAdapter.getCount(); i++) {
			if (((String) arrayAdapter.getItem(i)).compareTo(selectionLabel) == 0) {
				spinner.setSelection(i);
				break;
			}
		}
	}
	/**
	 * Set the DRM content format based on the URL extensions
	 * 
	 * @return true if a content format was automatically set by the extension, false if no content format could be set
	 */
	private boolean setDrmContentFormat() {
		
		// Matching uses endsWith, so it is case-sensitive and any trailing query or fragment
		// (".m3u8?x=1") prevents a match and returns false.
		String url = textView.getText().toString();
		
		// Determine content format based on url extension
		if (url.endsWith(".ism") || url.endsWith(".isml")) {
			
			setSpinnerSelection(LABEL_SMOOTH_STREAMING_FORMAT);
			
		} else if (url.endsWith(".m3u8")) {
			
			setSpinnerSelection(LABEL_HLS_FORMAT);
			
		} else if (url.endsWith(".ismv")) {
			
			setSpinnerSelection(LABEL_PIFF_FORMAT);
			
		} else if (url.endsWith(".mpd") && isNativeMediaPlayerUsed) {
			
			setSpinnerSelection(LABEL_MPEG_DASH_FORMAT);
		}  else if (url.endsWith(".uvu")) {
			
			setSpinnerSelection(LABEL_CFF_FORMAT);
			
		}  else {
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Validates a url to determine if it can be loaded
	 * 
	 * @param url
	 *            to validate
	 * @return true if the URL is valid, false if invalid
	 */
	private boolean isUrlValid(String url) {
		
		// The worker writes the result and the caller reads it after join, so it lives in a holder
		// the anonymous thread can set.
		final AtomicBoolean valid = new AtomicBoolean(false);
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				InputStream inputStream;
				
				try {
					// Valid means only that a stream could be opened; no content is read. Any
					// exception, including a malformed URL or a timeout, yields false.
					URLConnection connection = new URL(url).openConnection();
					connection.setConnectTimeout(URL_CHECK_TIMEOUT_MS);
					connection.setReadTimeout(URL_CHECK_TIMEOUT_MS);
					inputStream = connection.getInputStream();
					
					try {
						valid.set(true);
					} finally {
						inputStream.close();
					}
				} catch (Exception exception) {
					
					Log.e(TAG, "Error validating URL: " + exception.toString(), exception);
					valid.set(false);
				}
				
			}
		});
		
		t.start();
		
		try {
			// The calling thread waits here until the connection attempt finishes, fails or times
			// out.
			t.join();
		} catch (InterruptedException e) {
			// not going to happen
		}
		
		return valid.get();
	}
	
	/**
	 * Gets the {@linkplain DRMContentFormat} value from the specified content
	 * format label
	 * 
	 * @param drmContentFormatLabel
	 *            the format label to get the {@linkplain DRMContentFormat} value from
	 * @return the associated {@linkplain DRMContentFormat} value
	 */
	private String getDrmContentFormat(String drmContentFormatLabel) {
		
		// The mapping is by position in the raw resource array (no "<Select format>" placeholder):
		// 0 Smooth Streaming, 1 HLS, 2 PIFF, 3 MPEG-DASH, 4 CFF. A label at index 5 or later, or
		// not in the array, returns null.
		String[] drmContentFormatsLabelsSet = getResources().getStringArray(R.array.formats);
		
		for (int i = 0; i < drmContentFormatsLabelsSet.length; i++) {
			if (drmContentFormatsLabelsSet[i].compareTo(drmContentFormatLabel) == 0) {
				if (i == 0) {
					return "" + DRMContentFormat.SMOOTH_STREAMING;
					
				} else if (i == 1) {
					return "" + DRMContentFormat.HTTP_LIVE_STREAMING;
					
				} else if (i == 2) {
					return "" + DRMContentFormat.PIFF;
					
				} else if (i == 3) {
					return "" + DRMContentFormat.MPEG_DASH;
					
				} else if (i == 4) {
					return "" + DRMContentFormat.CFF;
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Creates the content descriptor and stores it in the /sdcard/obmelia directory.
	 */
	private void createContentDescriptor() {
		
		// The URL is validated first; the descriptor is only written when the stream opened.
		final String contentDescriptorUrl = textView.getText().toString();
		final String contentDescriptorTitle = editText.getText().toString();
		
		/*
		 * Verify that the stream can open
		 */
		if (isUrlValid(contentDescriptorUrl) == false) {
			Toast.makeText(this, "\nError accessing URL\n", Toast.LENGTH_SHORT).show();
			
		} else {
			
			// there is a valid URL, let's generate the content descriptor
			final AtomicBoolean valid = new AtomicBoolean(false);
			
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					String contentDescriptor = "";
					
					try {
						// Placeholders are replaced in this order, so a "$url" or other token
						// typed into the title is itself substituted by the later replacements.
						contentDescriptor = contentDescriptorTemplate;
						
						// replace the title (the title and URL are escaped for XML)
						contentDescriptor = contentDescriptor.replace(XML_TEXT_TITLE, (contentDescriptorTitle.length() == 0) ?
								"User added title" : TextUtils.htmlEncode(contentDescriptorTitle));
						
						// Set the URL
						contentDescriptor = contentDescriptor.replace(XML_TEXT_URL, TextUtils.htmlEncode(contentDescriptorUrl));
						
						// Determine the schema
						if (findViewById(R.id.add_url_schema).getVisibility() == View.GONE) {
							// With the schema row hidden, the protection is always CLEARTEXT
							// whatever the radio button state; when visible, checked means
							// PLAYREADY.
							contentDescriptor = contentDescriptor.replace(XML_TEXT_PROTECTION, DRMScheme.CLEARTEXT + "");
							
						} else {
							contentDescriptor = contentDescriptor.replace(XML_TEXT_PROTECTION, (radioButton.isChecked()) ? DRMScheme.PLAYREADY + "" : DRMScheme.CLEARTEXT + "");
						}
						
						// Set the content format type
						contentDescriptor = contentDescriptor.replace(XML_TEXT_STREAM_TYPE, getDrmContentFormat((String) spinner.getSelectedItem()));
						
						// Set the short/long description
						contentDescriptor = contentDescriptor.replace(XML_TEXT_SHORT_DESCRIPTION, "User added short description");
						contentDescriptor = contentDescriptor.replace(XML_TEXT_LONG_DESCRIPTION, "User added long description");
						
						// Generate the file
						FileWriter fileWriter = new FileWriter(Constants.CONFIGURATION_CDESC_PATH + "custom_content_descriptor_" +
								String.format(Constants.CONFIGURATION_MMDDYYHHMMSS_DATE_FORMAT, Calendar.getInstance()).replaceAll("/", "").replaceAll(" ", "").replaceAll(":", "") + ".cdesc");
						
						try {
							
							// Write the encoding header
							fileWriter.write(XML_DECLARATION);
							fileWriter.write("\n");
							
							// Write the XML content
							fileWriter.write(contentDescriptor);
							fileWriter.flush();
							
						} finally {
							fileWriter.close();
						}
						
						// Success is only recorded after the writer closed without an IOException.
						valid.set(true);
						
					} catch (IOException e) {
						Log.e(TAG, "Error occurred while flushing content descriptor to disk: " + e.getMessage(), e);
						valid.set(false);
					}
				}
			});
			
			t.start();
			
			try {
				t.join();
			} catch (InterruptedException e) {
				// Should not happen
			}
			
			if (valid.get()) {
				// Send a toast to notify
				Toast.makeText(this, "\nContent created\n", Toast.LENGTH_LONG).show();
			} else {
				// Send a toast to notify error creating content descriptor
				Toast.makeText(this, "\nError creating content descriptor\n", Toast.LENGTH_LONG).show();
			}
		}
		
	}
	
	/**
	 * Loads the content descriptor template
	 * 
	 * @return the content descriptor template
	 */
	private String loadContentDescriptorTemplate() {
		
		// The Exchanger hands the template back from the worker thread; the caller offers null and
		// blocks until the worker arrives, so onCreate waits for parsing to finish.
		final Exchanger<String> exchanger = new Exchanger<String>();
		
		Thread t = new Thread(new Runnable() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				String contentDescriptorTemplate;
				
				try {
					XmlPullParser xmlPullParser = getResources().getXml(R.xml.cdesc);
					
					StringBuilder stringBuilder = new StringBuilder();
					
					int eventType = xmlPullParser.getEventType();
					
					// The template is rebuilt from pull-parser events: only tag names and text are
					// copied, so attributes in R.xml.cdesc are dropped and placeholders must sit
					// in element text.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						
						switch (eventType) {
						
						case XmlPullParser.START_TAG:
							String eventData = xmlPullParser.getName();
							stringBuilder.append("<" + eventData);
							
							// Only the Descriptor element gets the xsd/xsi namespace declarations
							// and a following newline; other start tags are closed with a bare
							// ">".
							if (eventData.compareTo(XML_TAG_DESCRIPTOR) == 0) {
								stringBuilder.append(" " +
										XML_NAMESPACE_XSD_PREFIX + "=\"http://www.w3.org/2001/XMLSchema\" " +
										XML_NAMESPACE_XSI_PREFIX + "=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
								
							} else {
								
								stringBuilder.append(">");
							}
							break;
						
						case XmlPullParser.TEXT:
							stringBuilder.append(xmlPullParser.getText());
							break;
						
						case XmlPullParser.END_TAG:
							stringBuilder.append("</" + xmlPullParser.getName() + ">\n");
							break;
						}
						
						eventType = xmlPullParser.next();
					}
					
					contentDescriptorTemplate = stringBuilder.toString();
					
				} catch (Exception exception) {
					Log.e(TAG, "Error while loading content descriptor template: " + exception.getMessage(), exception);
					// A null template is the failure signal; the caller shows a toast and stores
					// null.
					contentDescriptorTemplate = null;
				}
				
				try {
					exchanger.exchange(contentDescriptorTemplate);
				} catch (InterruptedException e) {
					// this exception will not occur in this scenario
				}
			}
		});
		
		t.start();
		
		String contentDescriptorTemplate = null;
		
		try {
			contentDescriptorTemplate = exchanger.exchange(null);
		} catch (InterruptedException e) {
			// will not happen in this scenario
		}
		
		if (contentDescriptorTemplate == null) {
			Toast.makeText(this, "\nError getting content descriptor template\n", Toast.LENGTH_LONG).show();
		}
		
		return contentDescriptorTemplate;
	}
	
	// Public methods ---------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Loaded before setContentView; a failure toast can therefore appear before the layout is
		// shown.
		contentDescriptorTemplate = loadContentDescriptorTemplate();
		
		// Set the view
		setContentView(R.layout.add_url);
		
		// Load the preferences
		mPreferences = getSharedPreferences(SHARED_PREFERENCES_FOR_ADD_CONTENT, MODE_PRIVATE);
		// One editor is reused for every history write.
		mEditor = mPreferences.edit();
		
		// Set up the autocomplete URL text box
		textView = (AutoCompleteTextView) findViewById(R.id.add_url);
		setTextViewAdapter(getSavedURLs());
		
		textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		
		textView.setValidator(new AutoCompleteTextView.Validator() {
			
			@Override
			public boolean isValid(CharSequence charSequence) {
				try {
					Uri.parse(charSequence.toString());
					return true;
				} catch (Exception e) {
					return false;
				}
			}
			
			@Override
			public CharSequence fixText(CharSequence charSequence) {
				return null;
			}
		});
		
		// Register the listener for the content descriptor creation button
		Button button = (Button) findViewById(R.id.btn_create_cdesc);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Store the URL
				storeURL(textView.getText().toString());
				
				/*
				 * Try to set the Content Format based on the extension determined by the URL
				 */
				if (setDrmContentFormat() == false) {
					
					/*
					 * We were not able to set a content format matching the extension of the URL. Let's make sure the
					 * user did set the content format
					 */
					if (spinner.getSelectedItemPosition() == 0) {
						// Position 0 is the "<Select format>" placeholder inserted in onCreate.
						Toast.makeText(AddURLActivity.this, "\nFormat not set\n", Toast.LENGTH_SHORT).show();
					} else {
						
						// Put up the warning the prompt to confirm the format
						dialog.show();
					}
				} else {
					
					// Proceed with creation of content descriptor
					createContentDescriptor();
				}
			}
		});
		
		// Set the playready schema radio button
		radioButton = (RadioButton) findViewById(R.id.add_url_schema_playready);
		radioButton.setChecked(true);
		
		// Must be read before the spinner list is built, since it decides whether the MPEG-DASH
		// entry is removed.
		this.isNativeMediaPlayerUsed = DRMFusionAgentReferenceApplication.sUsesNativePlayer;
		
		// Load the supported content formats
		ArrayList<String> array = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.formats)));
		
		// Add default spinner option
		array.add(0, "<Select format>");
		
		// The placeholder at 0 shifts every entry by one, so index 4 is raw index 3, the entry
		// getDrmContentFormat maps to MPEG_DASH. Inserting the placeholder must stay before this
		// removal.
		if (!isNativeMediaPlayerUsed) {
			// Remove the dash format entry from the drop down if we are not using androids native player
			array.remove(4);
		}
		
		spinner = (Spinner) findViewById(R.id.add_url_format_spinner);
		spinner.setAdapter(new CustomSpinnerAdapter(this, array));
		
		// The content title field
		editText = (EditText) findViewById(R.id.add_url_title);
		
		/*
		 * Created the dialog we might present to the user
		 */
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				
				// Proceed with creation of content descriptor
				createContentDescriptor();
				
				dialog.dismiss();
			}
		};
		
		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialog.dismiss();
			}
		};
		
		dialog = Tools.createAlertDialog(AddURLActivity.this, "WARNING",
				"File extension not recognized. Proceed with selected format?", false,
				"OK", positiveListener, "Cancel", negativeListener);
		
		// Set the title
		setTitle(getResources().getString(R.string.dialog_title));
	}
	
	/**
	 * Set the adapter containing the array of previous URLs to the text view
	 * 
	 * @param savedURLs
	 *            the URLs to add to the text view
	 */
	private void setTextViewAdapter(String[] savedURLs) {
		
		// Create an ArrayAdapter using a simple drop-down layout
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, savedURLs);
		
		// Apply the adapter to the text view
		textView.setAdapter(adapter);
	}
	
	/**
	 * Gets the values stored in the preferences and returns them as a string array
	 * 
	 * @return A string array containing all the values stored in the preferences
	 */
	private String[] getSavedURLs() {
		
		// The order follows the map returned by getAll, not the numeric key order.
		Map<String, ?> items = mPreferences.getAll();
		String[] retVal = new String[items.size()];
		int x = 0;
		
		Iterator<String> iterator = items.keySet().iterator();
		
		while (iterator.hasNext()) {
			retVal[x] = items.get(iterator.next()).toString();
			x++;
		}
		
		return retVal;
	}
	
	/**
	 * Stores the URL in the preferences
	 * 
	 * @param urlToStore
	 *            The URL to store
	 */
	private void storeURL(String urlToStore) {
		
		// If the URL already exist in the preferences, there is no need to store it
		if (urlAlreadyExist(textView.getText().toString())) {
			return;
		}
		
		// Index of the preference key for the new URL
		int indexToUse;
		
		// If the preferences reach the max number of URLs to store, remove the oldest URL
		if (mPreferences.getAll().size() == mMaxUrlToStore) {
			removeOldestUrl();
			indexToUse = mMaxUrlToStore - 1;
		} else {
			indexToUse = mPreferences.getAll().size();
		}
		
		// Store the new URL and commit the changes
		mEditor.putString(mKeyPrefix + indexToUse, textView.getText().toString());
		mEditor.commit();
		
		// Update the adapter
		setTextViewAdapter(getSavedURLs());
	}
	
	/**
	 * Determines if a URL already exist in the preferences, if so, there is no need to store it
	 * 
	 * @param urlToStore
	 *            the URL to compare against the preferences
	 * @return true if the URL already exist, false otherwise
	 */
	private boolean urlAlreadyExist(String urlToStore) {
		
		String[] storedUrl = getSavedURLs();
		
		// Get the number of preference items
		int storedUrlLength = storedUrl.length;
		
		// If there are no preference items, default to false
		if (storedUrlLength == 0) {
			return false;
		}
		
		// Check the preference items to see if the URL exist
		for (int i = 0; i < storedUrlLength; i++) {
			if (storedUrl[i].compareToIgnoreCase(urlToStore) == 0) {
				return true;
			}
		}
		
		// Reaching this point indicates the URL didn't exist in the item array, the URL does not exist
		return false;
	}
	
	/**
	 * Removes the oldest URL from the preferences
	 */
	private void removeOldestUrl() {
		
		// Copies key i into key i-1 for i = 1..9; key 9 keeps its old value until storeURL
		// overwrites it right after.
		for (int i = 1; i < mMaxUrlToStore; i++) {
			mEditor.putString(mKeyPrefix + (i - 1), mPreferences.getString(mKeyPrefix + i, ""));
		}
		mEditor.commit();
	}
}
