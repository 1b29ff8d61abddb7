/*
 * Shows device images in a grid and returns the chosen file paths to the caller. On create it
 * starts a loader, and the cursor it delivers is bound into a PhotoGridAdapter. Taps toggle a
 * position in the adapter's selection map. OK packs the selected paths and the original-size flag
 * into a result intent, then finishes; Cancel finishes without setting a result. The adapter is
 * shared state: it is null until the first cursor arrives and is cleared on destroy.
 */
package com.belrazo.binder.multiimagepicker;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;

import com.belrazo.binder.R;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.util.ViewRecycler;

public class MultiImagePickerActivity extends DialogStackActivity {

    public static final String TAG = MultiImagePickerActivity.class.getSimpleName();

    private GridView gridView;
    private PhotoGridAdapter adapter;
    private CheckBox originalSizeCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_photos);
        contentView = findViewById(R.id.MX_RootView);

        gridView = (GridView) findViewById(R.id.gridView);

        // LoaderManager keeps loader 1 across configuration changes, so the cached cursor is
        // delivered again instead of being queried again.
        getSupportLoaderManager().initLoader(1, null, new CursorLoaderCallbacks());

        Button okButton = (Button) findViewById(R.id.buttonOk);
        okButton.setOnClickListener(new OkClickListener());

        Button cancelButton = (Button) findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new CancelClickListener());

        originalSizeCheckBox = (CheckBox) findViewById(R.id.chk_original_size);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private final class CursorLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new MediaCursorLoader(getApplicationContext());
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            bindCursor(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }

        public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
            // A null cursor from a failed query leaves the grid empty and the adapter null.
            if (cursor == null) {
                return;
            }

            // A new adapter is built for each delivery, so any earlier selection is dropped when a
            // new cursor arrives.
            adapter = new PhotoGridAdapter(MultiImagePickerActivity.this, cursor);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new ItemClickListener());
            // The adapter also listens to scrolling, so it can skip reading paths during flings.
            gridView.setOnScrollListener(adapter);
        }

    }

    private final class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Selection is keyed by cursor position. The path is read at tap time, so OK needs no
            // further cursor access.
            if (adapter.selectedPositions.containsKey(position)) {
                adapter.selectedPositions.remove(position);
            } else {
                adapter.selectedPositions.put(position, adapter.getPath(position));
            }

            // Rebinds the visible cells so the tick and the dimming follow the new selection.
            adapter.notifyDataSetChanged();
        }
    }

    private final class OkClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // With nothing selected, OK does nothing and the picker stays open.
            if (adapter == null || !adapter.hasSelection()) return;

            // An empty intent is enough here because it only carries extras back to the caller.
            PickerIntentBuilder builder = new PickerIntentBuilder(new Intent());
            builder.setPathList(adapter.getSelectedPaths());
            if (originalSizeCheckBox != null) {
                builder.setOriginalSize(originalSizeCheckBox.isChecked());
            }

            setResult(RESULT_OK, builder.getIntent());
            finish();
        }
    }

    private final class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the cells the adapter registered in newView. adapter is still null here if no
        // cursor ever arrived.
        ViewRecycler.releaseViews(adapter);
        adapter = null;
    }

}
