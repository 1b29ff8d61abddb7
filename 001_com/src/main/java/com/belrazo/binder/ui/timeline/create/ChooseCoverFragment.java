/*
 * Lets the user pick a binder cover from three sources: a grid of bundled raw-resource templates,
 * pages of an existing binder, or a photo from the device. Each choice is reported to the target
 * fragment rather than to this one. Template names are resolved once into the shared static
 * mappings table. That table drives both the creation of one square ImageView per template and a
 * background task that builds Picasso requests for them. Tapping a template copies its raw
 * resource to a file and passes the resulting URI to the target's onActivityResult with code 103,
 * while the binder and photo choices start flows that answer the target with codes 102 and 101.
 */
package com.belrazo.binder.ui.timeline.create;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.chooser.binder.SelectBinderFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChooseCoverFragment extends MXFragment implements View.OnClickListener, SimpleBarConfigurationFactory {
    private static final String logTag = ChooseCoverFragment.class.getSimpleName();

    /**
     * Static, so it is filled once per process and shared by every instance of this fragment.
     * LinkedHashMap keeps the order of coverResourceNames, which is also the order the thumbnails
     * are added. Values are raw resource ids, and getIdentifier yields 0 when a name has no match.
     */
    public static Map<String, Integer> mappings = new LinkedHashMap<String, Integer>();

    /**
     * Names looked up in the raw resource folder; each name also becomes a thumbnail's view tag
     * and the base of its copied file name, e.g. binder_cover_geo1 is copied as
     * binder_cover_geo1.png.
     */
    private static final String[] coverResourceNames = new String[] {
            "binder_cover_group1",
            "binder_cover_educations1",
            "binder_cover_educations2",
            "binder_cover_educations3",
            "binder_cover_educations4",
            "binder_cover_educations5",
            "binder_cover_educations6",
            "binder_cover_projects1",
            "binder_cover_projects2",
            "binder_cover_projects3",
            "binder_cover_sales1",
            "binder_cover_sales2",
            "binder_cover_sales3",
            "binder_cover_marketing1",
            "binder_cover_marketing2",
            "binder_cover_marketing3",
            "binder_cover_marketing4",
            "binder_cover_marketing5",
            "binder_cover_marketing6",
            "binder_cover_constructions1",
            "binder_cover_constructions2",
            "binder_cover_constructions3",
            "binder_cover_geo1",
            "binder_cover_geo2",
            "binder_cover_geo3" };

    /**
     * Needs an attached fragment because it calls getResources and getContext; a repeated name
     * would just overwrite the earlier entry.
     */
    private void loadCoverMappings() {
        for (int i = 0; i < coverResourceNames.length; ++i)
            mappings.put(coverResourceNames[i], getResources().getIdentifier(coverResourceNames[i], "raw", getContext().getPackageName()));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_choose_cover, container, false);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View vChooseFromBinders = view.findViewById(R.id.layout_choose_from_binder);
        vChooseFromBinders.setOnClickListener(this);

        View vChooseFromPhotos = view.findViewById(R.id.layout_choose_from_photos);
        vChooseFromPhotos.setOnClickListener(this);

        //inflate covers
        List<ImageView> imageViewList = new ArrayList<>();
        ViewGroup flCovers = (ViewGroup) view.findViewById(R.id.fl_cover_templates);

        // Only the first view creation in the process fills the table; later instances reuse it as
        // is.
        if (mappings.isEmpty()) {
            loadCoverMappings();
        }

        // Every thumbnail is an 88dp square, converted to pixels for the layout params below.
        int size = UIDevice.dip2px(getContext(), 88);

        for (String tag : mappings.keySet()) {

            ImageView img = new ImageView(getContext());
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag set below on each image carries its template name, so the same
                    // listener logic serves every thumbnail.
                    String tag = (String) v.getTag();
                    if (tag != null && mappings.containsKey(tag)) {
                        Fragment callback = getTargetFragment();
                        if (callback != null) {
                            Intent data = new Intent();

                            int id = mappings.get(tag);
                            // Copies the raw resource into a cover_images location so the receiver
                            // gets a path instead of a resource id; an empty path means the copy
                            // produced nothing, and then no result is sent.
                            String path = AndroidUtils.copyRawResTo(ApplicationDelegate.getContext(), id, String.format("%s.png", tag), "cover_images");
                            if (!TextUtils.isEmpty(path)) {
                                data.setData(Uri.parse(path));
                                // Calls the target's onActivityResult directly with request code
                                // 103, imitating an activity result; nothing happens when no
                                // target fragment is set.
                                getTargetFragment().onActivityResult(103, Activity.RESULT_OK, data);
                            }
                        }
                    }
                }
            });

            img.setTag(tag);

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(size, size);
            img.setLayoutParams(layoutParams);

            flCovers.addView(img);

            imageViewList.add(img);
        }

        // The views start empty here and are filled asynchronously by the task below.
        loadCoverImages2(imageViewList);
    }

    /**
     * Builds one Picasso RequestCreator per mapped template on a background thread, then on the
     * main thread binds each creator to the ImageView whose tag matches its key. A null or empty
     * list only logs an error and starts no task.
     */
    private void loadCoverImages2(final List<ImageView> imageViewList) {
        if (imageViewList == null || imageViewList.isEmpty()) {
            Log.e(logTag, "loadCoverImages(), no cover templates.");
            return;
        }

        AsyncTask<Void, Integer, Map<String, RequestCreator>> task = new AsyncTask<Void, Integer, Map<String, RequestCreator>>() {

            @Override
            protected Map<String, RequestCreator> doInBackground(Void... params) {
                return cacheCoverRequests(params);
            }

            @Override
            protected void onPostExecute(Map<String, RequestCreator> result) {
                showCoverImages(result);
            }

            protected Map<String, RequestCreator> cacheCoverRequests(Void... params) {
                Log.d(logTag, "loadCoverImages(), begin caching...");
                Map<String, RequestCreator> creators = new HashMap<>();
                for (String key : mappings.keySet()) {
                    int id = mappings.get(key);
                    // Loads by resource id, with the shared placeholder shown until the image is
                    // decoded.
                    RequestCreator creator = Picasso.with(ApplicationDelegate.getContext()).load(id);
                    creator.placeholder(R.drawable.cover_image_place_holder);
                    creators.put(key, creator);
                }
                Log.d(logTag, "loadCoverImages(), cache done.");

                return creators;
            }

            protected void showCoverImages(Map<String, RequestCreator> result) {
                if (result == null) {
                    return;
                }

                Log.d(logTag, "loadCoverImages(), begin showing into views...");
                // Skips binding when the fragment was detached while the task ran.
                if (!isDetached()) {
                    for (ImageView v: imageViewList) {
                        String key = (String) v.getTag();
                        if (key == null) {
                            continue;
                        }
                        RequestCreator creator = result.get(key);
                        // into starts the actual load; the views and this map are built from the
                        // same mappings keys, so each tagged view has an entry.
                        creator.into(v);
                    }
                }

                Log.d(logTag, "loadCoverImages(), show done");
            }
        };

        task.execute();
    }

    /**
     * Handles the action bar back button and the two source rows; template thumbnails have their
     * own listeners.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.btn_left_text == id) {
            UIDevice.popFragment(getActivity());
        } else if (R.id.layout_choose_from_binder == id) {
            openBinderChooser();
        } else if (R.id.layout_choose_from_photos == id) {
            pickPhotoCover();
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {

        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Choose_Cover);
                actionbar.showDefaultBackButton(R.string.Back);
                actionbar.hideRightButton();
            }
        };
    }

    /**
     * open select binder pages fragment.
     */
    private void openBinderChooser() {
        Bundle args = new Bundle();
        // Configures SelectBinderFragment to pick pages in choice mode 1, with the create-binder
        // and current-binder entries hidden.
        args.putInt("page_choice_mode", 1);
        args.putBoolean("show_create_binder", false);
        args.putBoolean("show_current_binder", false);
        args.putBoolean("show_pages", true);
        // The chooser reports to the target fragment, not to this one, under request code 102.
        UIDevice.showAdaptiveUIForResult(getActivity(),
                getTargetFragment(),
                102,
                Navigator.getActivity(Navigator.STACK_ACTIVITY),
                SelectBinderFragment.class.getName(),
                args,
                "select_binder_fragment");
    }

    private void pickPhotoCover() {

        // When this check returns true, the permission is requested with code 107 and the picker
        // is not started; onRequestPermissionsResult calls this method again if the permission is
        // granted.
        if (AndroidUtils.checkSelfPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE")) {
            super.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                    107);
            return;
        }

        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        // Started from the target fragment, so the picked image arrives in that fragment's
        // onActivityResult with code 101.
        getTargetFragment().startActivityForResult(i, 101);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 107:
                // A denied or cancelled request, which gives empty grant results, does nothing
                // further.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickPhotoCover();
                }
                break;
        }
    }
}
