/*
 * First step in making a new binder: the user types a topic, may pick a cover image, and taps
 * Next. The topic field is echoed into a label as it changes. The cover button opens a context
 * menu whose two items start either the gallery (request 101) or a binder picker (102), and
 * onActivityResult turns the result into coverPath and a thumbnail. submit then chooses between
 * asking for a topic, inviting without one, or storing the name and cover in CreateBinderModel
 * before opening the invite activity. coverPath is kept across recreation through the saved
 * instance state.
 */
package com.belrazo.binder.binderlist;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.CreateBinderModel;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.h.BaseFragment2;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.ui.util.GalleryUtil;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.RoundedImageView;

public class NewBinderFragment extends BaseFragment2 implements View.OnClickListener, ActionBarProvider {

    private EditText topicEditText;

    private ImageButton coverButton;
    private RoundedImageView coverImage;
    /**
     * File path of the chosen cover, null until one is picked; written in onSaveInstanceState and
     * read back in onCreate.
     */
    private String coverPath;

    private static final String KEY_COVER_IMG_PATH = "cover_img_path";

    @Override
    public ActionBarConfig getActionBarConfig(final boolean touchActiveState) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.New_Binder);
                // touchActiveState chooses between a Cancel button and the default Back button on
                // the left; the Next button on the right is what onClick sends to submit.
                if (touchActiveState) {
                    actionBarView.showLeftButtonAsNormal(R.string.Cancel);
                } else {
                    actionBarView.showDefaultBackButton(com.belrazo.binder.R.string.Back);
                }
                actionBarView.showRightButtonAsNormal(R.string.Next);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores only the cover path; a fresh start leaves it null.
            coverPath = savedInstanceState.getString(KEY_COVER_IMG_PATH, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_COVER_IMG_PATH, coverPath);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Undoes the registerForContextMenu from onViewCreated; the null check covers a view that
        // was never built.
        if (coverButton != null) {
            super.unregisterForContextMenu(coverButton);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_topic, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView label = (TextView) view.findViewById(R.id.label_topic);
        topicEditText = (EditText) view.findViewById(R.id.et_topic);
        // Each change to the topic is copied into the label text as it is typed.
        topicEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                label.setText(s);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        coverButton = (ImageButton) view.findViewById(R.id.btn_cover_placeholder);
        // Long press is turned off, and a plain tap opens the context menu registered below.
        coverButton.setLongClickable(false);
        coverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.showContextMenu();
            }
        });
        coverImage = (RoundedImageView) view.findViewById(R.id.iv_cover);

        //use the context menu as a pop up, check onContextItemSelected
        super.registerForContextMenu(coverButton);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Menu items are added only for the cover button, so other views get no cover options.
        if (v == coverButton) {
            menu.add(Menu.NONE, R.id.menu_choose_photo, Menu.NONE, R.string.Choose_Photo);
            menu.add(Menu.NONE, R.id.menu_choose_from_other_binder, Menu.NONE, R.string.Choose_from_Binder);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // Each item starts an activity for result, which comes back to onActivityResult.
        if (itemId == R.id.menu_choose_photo) {
            pickPhotoFromGallery();
        } else if (itemId == R.id.menu_choose_from_other_binder) {
            chooseFromBinder();
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Same Uri-to-path steps as in the cover chooser, but the path is kept in coverPath and
        // shown as a thumbnail instead of being posted.
        if (requestCode == 101 || requestCode == 102) {
            Uri uri = data.getData();
            Logger.debug("MXCreateBinderFragment2", "onActivityResult(), path = " + uri);
            if (uri == null) {
                return;
            }

            String scheme = uri.getScheme();
            String profileImagePath;
            if (scheme != null) {
                if (scheme.equals("content")) {
                    profileImagePath = GalleryUtil.getFilePathFromContent(ApplicationDelegate.getContext(), uri);
                } else {
                    profileImagePath = uri.getPath();
                }
            } else {
                profileImagePath = uri.getPath();
            }
            // Assigned even when resolving gives an empty path, in which case an earlier choice is
            // replaced and no thumbnail is loaded.
            coverPath = profileImagePath;

            if (!TextUtils.isEmpty(profileImagePath)) {
                ImageLoader.loadThumbnail(coverImage, profileImagePath, false);
            }
        }
    }

    private void chooseFromBinder() {
        // choose photo from other binder
        Bundle args = new Bundle();
        args.putInt("page_choice_mode", 1);
        // The picker's result returns to onActivityResult with request code 102.
        AppUtils.startStackActivityForResult(getActivity(), this, 102, MXStackActivity.class, SelectBinderFragment.class.getName(), args);
    }

    private void pickPhotoFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        super.startActivityForResult(intent, 101);
    }

    @Override
    public void onClick(View v) {//back or cancel
        final int id = v.getId();
        // The left button acts only inside a DialogStackActivity. It hides the keyboard, then
        // finishes the activity when this fragment is its root view and otherwise pops the
        // fragment.
        if (R.id.btn_left_text == id) {
            final FragmentActivity activity = getActivity();
            if (activity instanceof DialogStackActivity) {
                AppUtils.hideSoftKeyboard(ApplicationDelegate.getContext(), topicEditText);
                if (((DialogStackActivity) activity).isRootView()) {
                    AppUtils.finishActivity(getActivity());
                } else {
                    AppUtils.popFragment(activity);
                }
            }
        } else if (R.id.btn_right_text == id) {
            //next
            submit();
        }
    }

    public static void launch(Activity activity) {
        AppUtils.pushFragment(activity, NewBinderFragment.class, null, true);
    }

    /**
     * Example: an empty topic with no cover invites without a topic. With an empty topic but a
     * cover set, the user stays here with focus and keyboard on the field. A non-empty topic, even
     * one of only spaces, continues to proceedToInvite.
     */
    private void submit() {
        if (topicEditText == null) {
            return;
        }

        String topic = topicEditText.getText().toString();
        if (TextUtils.isEmpty(topic) && TextUtils.isEmpty(coverPath)) {
            inviteWithoutTopic();
            return;
        } else if (TextUtils.isEmpty(topic)) {
            topicEditText.requestFocus();
            AppUtils.showSoftKeyboard(ApplicationDelegate.getContext(), topicEditText);
            return;
        }

        proceedToInvite(topic);
    }

    private void proceedToInvite(String topic) {
        AppUtils.hideSoftKeyboard(ApplicationDelegate.getContext(), topicEditText);
        // Shared selection state is filled in before launching. The create mode is reset to 0,
        // and the cover may be null.
        CreateBinderModel.getInstance().setBinderName(topic);
        CreateBinderModel.getInstance().setCreateMode(0);

        CreateBinderModel.getInstance().setBinderDescription(coverPath);

        Bundle args = new Bundle();
        // invite_type 1 here, against 2 in inviteWithoutTopic, is the only argument that differs
        // between the two launches.
        args.putInt("invite_type", 1);
        AppUtils.startStackActivity(getActivity(), MXInviteActivity.class, null, args, true);
    }

    /**
     * Leaves CreateBinderModel as it is and launches the invite activity with invite_type 2.
     */
    private void inviteWithoutTopic() {
        AppUtils.hideSoftKeyboard(ApplicationDelegate.getContext(), topicEditText);
        Bundle args = new Bundle();
        args.putInt("invite_type", 2);
        AppUtils.startStackActivity(getActivity(), MXInviteActivity.class, null, args, true);

    }
}
