/*
 * Lists every file the database adapter reports as type "form" in a two-line list and, when one is
 * tapped, returns that row's path to the caller under the "formpath" extra with RESULT_OK and
 * closes. onCreate refreshes the file database before querying it, so the list reflects the files
 * found at that moment. The adapter copies the "display" and "meta" columns of each row into the
 * first and second text views of the row layout.
 */
package org.raltalor.collect.android.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.renvorio.doforms.android.R;
import org.raltalor.collect.android.database.FileDbAdapter;

/**
 * Responsible for displaying all the valid forms and returning the path of the chosen one.
 */
public class FormChooserList extends ListActivity {

	@Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chooser_list_layout);
        setTitle(getString(R.string.app_name) + " > " + getString(R.string.enter_data));

        // The adapter is opened before the refresh and the query, and close2 in the finally block
        // runs even if either of them throws.
        FileDbAdapter fda = new FileDbAdapter(this);
        fda.open();

        try {
            // update the file database...
            fda.refreshFormFiles();

            // get all forms
            Cursor c = fda.queryFilesByTypeAndStatus("form", null, null);
            // Handing the cursor to the activity ties its deactivation and closing to the
            // activity's lifecycle instead of to this method.
            startManagingCursor(c);

            String[] data = new String[]{"display", "meta"};
            int[] view = new int[]{android.R.id.text1, android.R.id.text2};

            SimpleCursorAdapter instances =
                    new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, c, data, view);

            setListAdapter(instances);
        } finally {
            fda.close2();
        }
    }


    @Override
    public final void onListItemClick(ListView listView, View view, int position, long id) {
        // The adapter returns its cursor already moved to the tapped position, so the "path"
        // column is read from the chosen row.
        Cursor c = (Cursor) getListAdapter().getItem(position);

        String item = c.getString(c.getColumnIndex("path"));
        Intent i = new Intent();
        i.putExtra("formpath", item);
        setResult(RESULT_OK, i);
        finish();
    }

}
