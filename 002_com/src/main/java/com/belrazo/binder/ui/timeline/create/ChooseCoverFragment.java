/*
 * Shows a screen for picking a cover image and hands the choice back to the target fragment rather
 * than keeping it. It offers three sources: built-in cover templates stored as raw resources, a
 * page chosen through the binder selector, and a photo from the system picker. onViewCreated
 * builds the template thumbnails from the static name-to-resource map, and each map key is also
 * set as the view's tag so the click handler and loadCoverImages can read it back. A template
 * click copies the raw resource to a file and calls the target's onActivityResult with code 103,
 * while the binder and photo routes send their results to the target under codes 102 and 101.
 */
package com.belrazo.binder.ui.timeline.create;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChooseCoverFragment extends MXFragment implements View.OnClickListener, SimpleBarConfigurationFactory {
    private static final String TAG = ChooseCoverFragment.class.getSimpleName();

    /**
     * The order here sets the display order of the templates, because the map built from it keeps
     * insertion order; each entry must match a raw resource name.
     */
    private static final String[] COVER_RAW_NAMES = {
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
            "binder_cover_geo3"
    };

    /**
     * Static, so it is filled once per process and shared by every instance; onViewCreated loads
     * it only while it is empty.
     */
    public static Map<String, Integer> mappings = new LinkedHashMap<>();

    /**
     * Resolves each name to a raw resource id through getIdentifier, which yields 0 when no such
     * resource exists; that 0 is stored like any other id.
     */
    private void loadMappings() {
        for(int i=0;i<COVER_RAW_NAMES.length;i++) {
            mappings.put(COVER_RAW_NAMES[i],
                    getResources().getIdentifier(COVER_RAW_NAMES[i],"raw", getContext().getPackageName()));
        }
    }

    @Override
    @Nullable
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

        List<ImageView> imageViewList = new ArrayList<>();
        ViewGroup flCovers = (ViewGroup) view.findViewById(R.id.fl_cover_templates);
        if(mappings.isEmpty()) {
            loadMappings();
        }
        // Each thumbnail is a fixed 88dp square, converted to pixels for the current screen
        // density.
        int size = UIDevice.dip2px(getContext(), 88);
        Set<String> keys = mappings.keySet();
        for (String key : keys) {
            ImageView img = new ImageView(getContext());
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads back the key set as the tag below, so one name selects both the
                    // resource id and the copied file's name.
                    String name = (String) v.getTag();
                    if(name == null) return;
                    if(mappings.containsKey(name)) {
                        // Without a target there is nothing to receive the result, so the click
                        // does nothing.
                        Fragment target = getTargetFragment();
                        if(target == null)
                            return;
                        Intent intent = new Intent();
                        int resId = mappings.get(name);
                        // Copies the raw resource into the cover_images folder under the name plus
                        // .png, so binder_cover_geo1 becomes binder_cover_geo1.png, and the
                        // returned path becomes the intent data.
                        String path = AndroidUtils.copyRawResTo(
                                ApplicationDelegate.getContext(),
                                resId,
                                String.format("%s.png", name),
                                "cover_images");
                        // An empty path means the copy produced no file, so no result is sent.
                        if(TextUtils.isEmpty(path))
                            return;
                        intent.setData(Uri.parse(path));
                        // Delivers the result straight to the target with code 103 and RESULT_OK,
                        // as if an activity had returned it.
                        getTargetFragment().onActivityResult(103, Activity.RESULT_OK, intent);
                    }
                }
            });
            // The tag is the map key that both the click handler and loadCoverImages use to look
            // up the resource.
            img.setTag(key);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(size, size);
            img.setLayoutParams(layoutParams);
            flCovers.addView(img);
            imageViewList.add(img);
        }

        loadCoverImages(imageViewList);
    }

    /**
     * Looks each template's tag up in the map to get its resource id and loads it into the view,
     * with the placeholder drawable shown meanwhile; views without a tag are skipped.
     */
    private void loadCoverImages(List<ImageView> imageViewList) {
        if (imageViewList == null || imageViewList.isEmpty()) {
            Log.e(TAG, "loadCoverImages(), no cover templates.");
            return;
        }
        for(ImageView v : imageViewList) {
            String tag = (String) v.getTag();
            if(tag == null) continue;
            MXImageLoader.loadResource(v, mappings.get(tag), R.drawable.cover_image_place_holder, false);
        }
    }


    /**
     * Handles the back button and the two source rows; clicks on any other id are ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            UIDevice.popFragment(this.getActivity());
        } else if (id == R.id.layout_choose_from_binder) {
            openBinderChooser();
        } else if (id == R.id.layout_choose_from_photos) {
            openPhotoPicker();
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
     * Opens the binder selector with page choice mode 1 and pages shown, with the create-binder
     * and current-binder options hidden; the result goes to the target fragment under code 102,
     * not to this fragment.
     */
    private void openBinderChooser() {
        Bundle args = new Bundle();
        args.putInt("page_choice_mode", 1);
        args.putBoolean("show_create_binder", false);
        args.putBoolean("show_current_binder", false);
        args.putBoolean("show_pages", true);
        UIDevice.showAdaptiveUIForResult(this.getActivity(), getTargetFragment(), 102,
                Navigator.getActivity(Navigator.STACK_ACTIVITY), SelectBinderFragment.class.getName(), args, "select_binder_fragment");
    }

    private void openPhotoPicker() {
        // When the helper returns true, read-storage permission is requested with code 107 and the
        // picker is not opened until onRequestPermissionsResult runs.
        if (AndroidUtils.checkSelfPermission(this.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            super.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 107);
            return;
        }
        // Uses ACTION_PICK limited to images, started from the target fragment so that its
        // onActivityResult receives code 101.
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        getTargetFragment().startActivityForResult(i, 101);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 107:
                // Only a grant of the first permission retries the picker; a denial or an empty
                // result array leaves the screen unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openPhotoPicker();
                }
                break;
        }
    }
}
