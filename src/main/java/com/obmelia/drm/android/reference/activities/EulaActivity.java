/*
 * Shows a license page from external storage in a WebView, with a hint toast near the top of the
 * screen. Pressing the accept button stores acceptance in the shared preferences file and finishes
 * the screen with a result code that LauncherActivity reads as acceptance.
 */
package com.obmelia.drm.android.reference.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.obmelia.drm.android.reference.Constants;
import com.obmelia.drm.android.reference.xoplayer.R;

public class EulaActivity extends Activity {
  private static final String TAG = "EulaActivity";
  
  public WebView mWebView = null;

  @Override
  public void onCreate(final Bundle inSavedInstanceState) {
    final String eulaURL = "file:///sdcard/obmelia/eula-2013-02-21.htm";

    super.onCreate(inSavedInstanceState);

    setContentView(R.layout.eula);

    final Toast toast = Toast.makeText(EulaActivity.this, "Scroll-down to approve the END-USER LICENSE AGREEMENT.", 10000);
    toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 140);
    toast.show();

    final SharedPreferences preferences = getSharedPreferences(Constants.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
    // One editor is created up front and reused by the click listener; commit writes the flag
    // synchronously before the screen closes.
    final SharedPreferences.Editor editor = preferences.edit();

    final Button buttonAccept = (Button) findViewById(R.id.button_accept_eula);
    buttonAccept.setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View inV) {
        editor.putBoolean(Constants.PREFERENCES_EULA_ACCEPTED, true);
        editor.commit();

        // Result code 1 is the value LauncherActivity's onActivityResult checks to mark the
        // agreement accepted and continue start-up.
        setResult(LauncherActivity.WARNING_NATIVE_PLAYER_ON_BAD_SDK_LEVEL, null);
        EulaActivity.this.finish();
      }
    });

    mWebView = (WebView) findViewById(R.id.browser_view);
    // Clearing the cache makes the page load from the file rather than from an earlier cached
    // copy.
    mWebView.clearCache(true);
    mWebView.loadUrl(eulaURL);
  }

  @Override
  public void onBackPressed() {
  	// Only logs and skips super, so Back does not close this screen; leaving goes through the
  	// accept button.
  	Log.e(TAG, "on back pressed");
  }
}
