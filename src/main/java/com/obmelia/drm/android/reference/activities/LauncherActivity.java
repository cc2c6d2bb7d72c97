/*
 * Acts as a splash screen that first gets storage permission where runtime permissions apply, then
 * reads the stored EULA flag on a worker thread. onCreate or the permission result starts that
 * worker; onResume waits for it and runs initialization, which may first show an old-SDK warning
 * dialog whose OK button continues. goForIt resolves any content descriptor passed as intent data.
 * It then starts the configured home activity after one second, or at once on a tap, passing the
 * descriptor path when that file exists.
 */
package com.obmelia.drm.android.reference.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obmelia.drm.android.reference.Constants;
import com.obmelia.drm.android.reference.ContentHandler;
import com.obmelia.drm.android.reference.ContentHandler.OnCDescRetrieveFinishedCallback;
import com.obmelia.drm.android.reference.DRMAgentDelegate;
import com.obmelia.drm.android.reference.DRMFusionAgentReferenceApplication;
import com.obmelia.drm.android.reference.Tools;
import com.obmelia.drm.android.reference.xoplayer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class LauncherActivity extends Activity {
  private static final String TAG = "LauncherActivity";

  public static final String EXTRA_NEW_CDESC = "extra_new_cdesc";

  /**
   * Serves both as the old-SDK dialog ID for showDialog and onCreateDialog, and as the result code
   * EulaActivity returns on acceptance.
   */
  public static final int WARNING_NATIVE_PLAYER_ON_BAD_SDK_LEVEL = 1;

  /**
   * Whether the EULA screen is shown.
   */
  private static final boolean mShowEula = false;

  /**
   * Static and written by the loader thread; the join in onResume makes its value visible to the
   * UI thread before initialization runs.
   */
  private static boolean mEulaAccepted = false;

  private SharedPreferences mPreferences;

  private Thread mEulaLoaderThread;

  /**
   * Set only when the loader thread is started, so onResume never joins a null thread.
   */
  private boolean mPermissionsGranted;
  private static final int APP_PERMISSIONS_REQUEST_CODE = 4;
  private static final String[] APP_PERMISSIONS = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate(final Bundle inSavedInstanceState) {
    super.onCreate(inSavedInstanceState);

    setContentView(R.layout.launcher);

    // Below API 23 permissions are granted at install, so the check and request run only from
    // Marshmallow on; the answer then arrives in onRequestPermissionsResult.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermissions()) {
      requestPermissions(APP_PERMISSIONS, APP_PERMISSIONS_REQUEST_CODE);
    } else {
      mPermissionsGranted = true;
      runEulaLoaderThread();
    }
  }

  private void runEulaLoaderThread() {
    final TextView text = (TextView) findViewById(R.id.init_messages);
    String title = String.format("%s v%s", getText(R.string.dialog_title), DRMAgentDelegate.getDRMAgentVersionInfo().getAPIVersion());
    text.setText(title);

    mEulaLoaderThread = new Thread(new Runnable() {
      @Override
      public void run() {
        Log.i(TAG, "SHOW_EULA=" + mShowEula);
        // Preferences are read off the UI thread, from the same file and key that EulaActivity
        // writes on acceptance.
        mPreferences = getSharedPreferences(Constants.PREFERENCES_FILENAME, MODE_PRIVATE);
        mEulaAccepted = mPreferences.getBoolean(Constants.PREFERENCES_EULA_ACCEPTED, false);
      }
    });
    mEulaLoaderThread.start();
  }

  private void loadCDescIfNeeded(OnCDescRetrieveFinishedCallback onCDescRetrieveFinishedCallback) {
    final Intent intent = getIntent();
    final Uri uri = intent.getData();

    if (uri != null) {
      // ContentHandler receives the intent's data URI and reports back through the callback's
      // finished or failed method.
      ContentHandler.addCustomContent(Uri.parse(uri.toString()), onCDescRetrieveFinishedCallback);
    } else {
      // Simply execute the callback
      onCDescRetrieveFinishedCallback.onRetrieveFinished(null);
    }
  }

  private boolean checkPermissions() {
    // Returns false at the first permission not yet granted; if every permission is granted, the
    // loop ends and true is returned.
    for (String perm : APP_PERMISSIONS) {
      if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case APP_PERMISSIONS_REQUEST_CODE:
        boolean allPermsGranted = true;
        // Any denied entry shows a toast and finishes the activity; an empty grantResults array
        // leaves allPermsGranted true, so the loader still starts.
        for (int i = 0; i < grantResults.length; i++) {
          if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
            allPermsGranted = false;
            Toast.makeText(this, "Permission denied, cannot continue", Toast.LENGTH_LONG).show();
            finish();
            break;
          }
        }
        if (allPermsGranted) {
          // Setting the flag here lets the onResume that follows the permission dialog join the
          // thread just started.
          mPermissionsGranted = true;
          runEulaLoaderThread();
        }
        break;
    }
  }

  /**
   * Copy the Eula from asset to SDCARD
   */
  private void copyEULA() {
    final AssetManager assetManager = getAssets();
    final String eulaHTM = "eula-2013-02-21.htm";
    InputStream input = null;
    FileOutputStream output = null;

    try {
      input = assetManager.open("eula/" + eulaHTM);
      output = new FileOutputStream(Constants.CONFIGURATION_CDESC_PATH + eulaHTM);

      Tools.copyStream(input, output);
    } catch (final Exception exception) {
      Log.e(TAG, "Error while opening asset: eula/" + eulaHTM);
    } finally {
      try {
        if (input != null) {
          input.close();
        }

        if (output != null) {
          output.flush();
          output.close();
        }
      } catch (final Exception exception) {
        Log.e(TAG, "Error while listing assets: " + exception.getMessage(), exception);
      }
    }
  }

  @Override
  protected void onResume() {
    if (mPermissionsGranted) {
      try {
        // Blocks until the preferences are read; join on a finished thread returns at once, so
        // each later resume runs initialization again.
        mEulaLoaderThread.join();
        initialization();
      } catch (InterruptedException e) {
        Log.e(TAG, "Error while waiting for thread to complete: " + e.getMessage(), e);
        // The interruption is rethrown unchecked, so start-up does not go on without the flag
        // having been read.
        throw new RuntimeException("Error while waiting for thread to complete: " + e.getMessage());
      }
    }
    super.onResume();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "Activity result received: " + requestCode + " result: " + resultCode + " intent: " + data);

    // Return from EULA for EULA ACCEPTED
    if (resultCode == LauncherActivity.WARNING_NATIVE_PLAYER_ON_BAD_SDK_LEVEL) {
      // Reached when EulaActivity finishes with result code 1 after saving acceptance.
      mEulaAccepted = true;

      initialization();
    }
  }

  private void initialization() {
    // Before Ice Cream Sandwich the warning dialog is shown unless the application class allows
    // old versions; the dialog's OK button then calls goForIt.
    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) && !DRMFusionAgentReferenceApplication.sSupportOldAndroidVersions) {
      showDialog(WARNING_NATIVE_PLAYER_ON_BAD_SDK_LEVEL);
    } else {
      goForIt();
    }
  }

  private void goForIt() {
    final View launcherView = findViewById(R.id.launcher);

    // The handler is bound to the calling thread's looper; it runs the delayed start and lets the
    // click listener cancel it.
    final Handler handler = new Handler(Looper.myLooper());

    loadCDescIfNeeded(new OnCDescRetrieveFinishedCallback() {
      @Override
      public void onRetrieveFinished(final String inLoadedCustomCdescFileName) {
        final Runnable startActivityRunnable = new Runnable() {
          @Override
          public void run() {
            final Intent intent = new Intent(getBaseContext(),
                    DRMFusionAgentReferenceApplication.sHomeActivityClass);

            // The extra is added only for a non-null path that names an existing file; otherwise
            // the home activity starts without it.
            if (inLoadedCustomCdescFileName != null && new File(inLoadedCustomCdescFileName).exists()) {
              intent.putExtra(EXTRA_NEW_CDESC, inLoadedCustomCdescFileName);
            }

            startActivity(intent);

            // Close the splash screen.
            finish();
          }
        };

        // Advances automatically after 1000 ms unless a tap on the launcher view comes first.
        handler.postDelayed(startActivityRunnable, 1000);

        launcherView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(final View inV) {
            // Removing the pending runnable keeps the timed start from launching the home activity
            // a second time after the tap.
            handler.removeCallbacks(startActivityRunnable);

            final Intent intent = new Intent(getBaseContext(),
                    DRMFusionAgentReferenceApplication.sHomeActivityClass);

            // The new descriptor goes along as with the timed start.
            if (inLoadedCustomCdescFileName != null && new File(inLoadedCustomCdescFileName).exists()) {
              intent.putExtra(EXTRA_NEW_CDESC, inLoadedCustomCdescFileName);
            }

            startActivity(intent);

            // Close the splash screen.
            finish();
          }
        });

        // The view becomes clickable only after the descriptor step has finished.
        launcherView.setClickable(true);
      }

      @Override
      public void onRetrieveFailed(final String inError) {
        // The toast is posted through runOnUiThread so it shows whichever thread reports the
        // failure; this path starts no home activity.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(LauncherActivity.this, inError, Toast.LENGTH_SHORT).show();
          }
        });
      }
    });

  }

  @Override
  protected Dialog onCreateDialog(final int inID) {
    // Only the old-SDK warning ID is handled; any other ID throws.
    if (inID == WARNING_NATIVE_PLAYER_ON_BAD_SDK_LEVEL) {
      // Continue despite the warning once the dialog is acknowledged
      final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface inDialog, final int inID) {
          // Cancels the dialog, then carries on to goForIt as if the SDK check had passed.
          inDialog.cancel();

          goForIt();
        }
      };

      // Create the warning dialog
      return Tools.createAlertDialog(this, getText(R.string.dialog_title),
              getText(R.string.wrong_sdk_level_for_native), false,
              getText(R.string.dialog_button_ok), okListener, null, null);
    } else {
      throw new RuntimeException("Unhandled ID: " + inID);
    }
  }
}
