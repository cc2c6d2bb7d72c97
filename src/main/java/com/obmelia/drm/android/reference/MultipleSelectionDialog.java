/*
 * Shows a non-cancelable dialog listing the given strings as a multiple-choice list and stores the
 * checked rows in SharedPreferences. OK collects the checked rows into a JSON array string,
 * commits it under the key and dismisses; CANCEL only dismisses. Calling setDialog after
 * construction restores earlier checks by matching stored strings against the same rowsData that
 * backs the adapter.
 */
package com.obmelia.drm.android.reference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;

public class MultipleSelectionDialog extends AlertDialog {
    private static final String CNL_LABEL = "CANCEL";
    private static final String OK_LABEL = "OK";
    private ArrayAdapter arrayAdapter;
    private ListView listView;
    /**
     * Backing list of the adapter, so adapter.add also fills it; setDialog maps stored strings to
     * row positions through this list.
     */
    private ArrayList<String> rowsData = new ArrayList<>();
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private String sharedPreferencesKey;

    public MultipleSelectionDialog(Context context, String[] contents, SharedPreferences sharedPreferences, String sharedPreferencesKey, String title) {
        super(context);

        arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, rowsData);

        listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setAdapter(arrayAdapter);

        if (contents != null) {
            for (int i = 0; i < contents.length; i++) {
                arrayAdapter.add(contents[i]);
            }
        }

        this.sharedPreferences = sharedPreferences;
        this.sharedPreferencesKey = sharedPreferencesKey;
        // With no preferences the editor stays null and OK skips saving.
        editor = sharedPreferences == null ? null : sharedPreferences.edit();
        setTitle(title);
        setCancelable(false);

        setButton(BUTTON_POSITIVE, OK_LABEL, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // Store the checked rows as a JSON array under the preferences key
                JSONArray storedData = new JSONArray();
                for (int i = 0; i < arrayAdapter.getCount(); i++) {
                    // Unchecked or never-touched positions read as false, so with rows A, B, C and
                    // B, C checked the result is ["B","C"].
                    if (listView.getCheckedItemPositions().get(i)) {
                        storedData.put(arrayAdapter.getItem(i));
                    }
                }

                if (editor != null) {
                    editor.putString(sharedPreferencesKey, storedData.toString());
                    editor.commit();
                }


                Log.d(this.getClass().toString(), "Values set " + storedData);

                dismiss();
            }
        });
        setButton(BUTTON_NEUTRAL, CNL_LABEL, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });
        this.setView(listView);

    }

    public void setDialog() {
        try {
            listView.getCheckedItemPositions().clear();
            // Checks are cleared first so earlier ones don't linger; a missing key falls back to
            // "[]" and leaves every row unchecked.
            JSONArray storedData = new JSONArray(sharedPreferences.getString(sharedPreferencesKey, "[]"));
            for (int i = 0; i < storedData.length(); i++) {
                int storedDataRowIndex;
                // Stored strings no longer in the list are skipped, and for duplicate rows only
                // the first match is checked.
                if ((storedDataRowIndex = rowsData.indexOf(storedData.getString(i))) != -1) {
                    listView.setItemChecked(storedDataRowIndex, true);
                }
            }
        } catch (Exception exception) {
            // Malformed stored JSON lands here, keeping any rows already checked.
            exception.printStackTrace();
            Log.e(this.getClass().toString(), "Unexpected error " + exception.toString());
        }
    }


}
