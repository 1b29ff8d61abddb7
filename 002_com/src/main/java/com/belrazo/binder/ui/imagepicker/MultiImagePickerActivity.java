package com.belrazo.binder.ui.imagepicker;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.belrazo.binder.R;
import com.belrazo.binder.multiimagepicker.MediaCursorLoader;
import com.belrazo.binder.ui.base.MXActivity;

/**
 * The current screens' photo picker: several images from the media store, returned as their
 * paths (read with ChoosePhotosActivityIntentWrapper), on the picker layouts and media loader
 * that the older client's picker uses.
 */
public class MultiImagePickerActivity extends MXActivity {

    private GridView gridView;
    private PhotoGridAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photos);

        gridView = (GridView) findViewById(R.id.gridView);
        getSupportLoaderManager().initLoader(1, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new MediaCursorLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                if (cursor == null) {
                    return;
                }
                adapter = new PhotoGridAdapter(MultiImagePickerActivity.this, cursor);
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        adapter.toggle(position);
                    }
                });
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        });

        Button okButton = (Button) findViewById(R.id.buttonOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter == null || !adapter.hasSelection()) {
                    return;
                }
                ChoosePhotosActivityIntentWrapper result = new ChoosePhotosActivityIntentWrapper(new Intent());
                result.setAssetPathList(adapter.getSelectedPaths());
                setResult(RESULT_OK, result.getIntent());
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter = null;
    }
}
