/*
 * Shows a grid of images to pick several from and returns the chosen file paths. onCreate starts
 * loader 1, whose ImageCursorLoader queries the images in the background. When the cursor arrives,
 * a new ImageGridAdapter is attached; a click toggles that position in the adapter's selection
 * map, and scroll state controls thumbnail loading. OK packs the selected paths and the
 * original-size flag into the result Intent through PickResultBuilder and finishes with RESULT_OK.
 * Cancel finishes without setting a result, so the caller sees RESULT_CANCELED.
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
    private ImageGridAdapter adapter;
    private CheckBox originalSizeCheckBox;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_photos);

        mRootView = super.findViewById(R.id.MX_RootView);

        this.gridView = (GridView) findViewById(R.id.gridView);

        LoaderManager loaderManager = getSupportLoaderManager();
        // initLoader reuses an existing loader with id 1 across configuration changes, and
        // delivers its cached cursor again instead of querying anew.
        loaderManager.initLoader(1, null, new CursorLoaderCallbacks());

        Button okButton = (Button) findViewById(R.id.buttonOk);
        okButton.setOnClickListener(new OkClickListener());

        Button cancelButton = (Button) findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new CancelClickListener());

        // May be null when the layout has no such view; OK then leaves the original-size flag
        // unset.
        originalSizeCheckBox = (CheckBox) super.findViewById(R.id.chk_original_size);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private final class CursorLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new ImageCursorLoader(getApplicationContext());
        }

        /**
         * A null cursor leaves the grid empty. Each delivery builds a new adapter, which drops any
         * earlier selection.
         */
        public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
            if (cursor == null) {
                return;
            }

            adapter = new ImageGridAdapter(MultiImagePickerActivity.this, cursor);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new ItemClickListener());
            // The adapter also serves as the scroll listener, which pauses thumbnail loading
            // during drags and flings.
            gridView.setOnScrollListener(adapter);
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }

        /**
         * Raw LoaderCallbacks hand over Object, which is cast to Cursor and forwarded to
         * onCursorLoaded.
         */
        @Override
        public void onLoadFinished(Loader loader, Object data) {
            onCursorLoaded((Loader<Cursor>) loader, (Cursor)data);
        }
    }

    private final class ItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // adapter is set here because this listener is installed only in onCursorLoaded. The
            // click toggles the position, and notifyDataSetChanged redraws the tick and the
            // dimming.
            if (adapter.selectedPaths.containsKey(position)) {
                adapter.selectedPaths.remove(position);
            }
            else {
                adapter.selectedPaths.put(position, adapter.getPathAt(position));
            }
            adapter.notifyDataSetChanged();
        }
    }

    private final class OkClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Nothing happens until the cursor has loaded and at least one image is ticked.
            if (adapter == null || !adapter.hasSelection()) {
                return;
            }

            PickResultBuilder pickResultBuilder = new PickResultBuilder(new Intent());
            pickResultBuilder.setPaths(adapter.getSelectedPaths());
            if (originalSizeCheckBox != null) {
                pickResultBuilder.setOriginalSize(originalSizeCheckBox.isChecked());
            }

            setResult(RESULT_OK, pickResultBuilder.build());
            finish();
        }
    }

    private final class CancelClickListener implements View.OnClickListener {
        public void onClick(View v) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Recycles the views that the adapter's newView registered, then drops the adapter
        // reference.
        ViewRecycler.recycleViews(adapter);
        adapter = null;
    }
}
