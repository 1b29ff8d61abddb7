/*
 * Shows a review screen before a binder is created, built from the shared CreateBinderModel
 * singleton: the topic, cover image, category and invited members, plus any existing binders that
 * match the invitees. Tapping the topic row opens TopicEditDialog, which writes the edit back
 * through its target fragment into setTopicText. Tapping the cover row offers a page from a binder
 * (request 102) or a gallery photo (request 101), and the result arrives in onActivityResult.
 * Category choice happens in CategorySelectFragment and comes back through the CategoryManager
 * observer, which is registered only between onViewCreated and onDestroyView. The Create button
 * copies name, mode and cover path into CreateBinderModel and starts MainActivity with the create
 * action.
 */
package com.belrazo.binder.timeline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.linearlistview.LinearListView;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.FeatureFlags;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.board.CreateBinderModel;
import com.belrazo.binder.board.InviteContactsModel;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.category.CategorySelectFragment;
import com.belrazo.binder.category.FilterManager;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.home.MainActivity;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.MediaUtil;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Handles clicks for the three setting rows and the two action bar buttons in one onClick, and
 * observes CategoryManager so that a category picked on another screen reaches this one.
 */
public class ReviewFragment extends QueuedFragment implements View.OnClickListener, ActionBarProvider, Observer {

    private LinearListView memberList;
    private LinearListView similarBinderList;
    private TextView memberCountText;
    private TextView topicText;
    private TextView categoryText;
    private View membersRow;
    private ImageView coverImage;

    /**
     * Holds only the "initial_topic" argument or a topic the user confirmed in the dialog, never
     * the fallback text shown when both are absent; onClick reads it to decide the binder name.
     */
    private String topic;
    /**
     * Starts as the FeatureFlags default branding cover and is kept across recreation under the
     * "cover_image_path" key.
     */
    private String coverImagePath;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means first creation, so the default cover is used; otherwise the saved
        // path is restored, which may be null if null was saved.
        if (savedInstanceState == null) {
            // initialize the values
            coverImagePath = FeatureFlags.getInstance().getDefaultBrandingCoverPath2();
        } else {
            // restore the values
            coverImagePath = savedInstanceState.getString("cover_image_path", null);
        }

        // The topic comes from the arguments and is re-read on every creation. Edits made in the
        // dialog also update this field, so it tells whether the screen began with an initial
        // topic or the user typed one.
        topic = getInitialTopic();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cover_image_path", coverImagePath);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in the inherited rootView field as well as being returned.
        rootView = inflater.inflate(
                R.layout.fragment_review, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registration is paired with removeObserver in onDestroyView, so category updates reach
        // this fragment only while its view exists.
        CategoryManager.addObserver(this);

        // Topic
        topicText = (TextView) view.findViewById(R.id.tv_topic);
        coverImage = (ImageView) view.findViewById(R.id.iv_cover);
        // After recreation this loads the restored path, so a cover picked earlier is shown again.
        ImageLoader.loadTeamThumbnail(coverImage, coverImagePath, false);

        // The fallback below only changes the displayed text, not the topic field. For example,
        // with no initial topic and a ready model, the member summary is shown, but Create still
        // sets an empty binder name.
        boolean validMembers = CreateBinderModel.getInstance().isReady();
        String newTopic = topic;
        if (TextUtils.isEmpty(newTopic)) {
            if (validMembers) {
                newTopic = CreateBinderModel.getInstance().getMemberSummary();
            } else {
                newTopic = BinderDisplayUtils.generateTopicName();
            }
        }

        topicText.setText(newTopic);

        view.findViewById(R.id.row_topic).setOnClickListener(this);
        view.findViewById(R.id.row_cover_image).setOnClickListener(this);
        view.findViewById(R.id.row_category).setOnClickListener(this);

        // Category
        categoryText = (TextView) view.findViewById(R.id.tv_category);
        categoryText.setText(
                BinderDisplayUtils.getCategoryName(CreateBinderModel.getInstance().getCategory()));

        // Members
        memberCountText = (TextView) view.findViewById(R.id.tv_member_count);
        membersRow = view.findViewById(R.id.row_members);
        memberList = (LinearListView) view.findViewById(R.id.member_list);

        // Similar binders
        View container = view.findViewById(R.id.similar_binders_container);
        // Hidden until the lookup further down returns at least one matching binder.
        container.setVisibility(View.GONE);
        similarBinderList = (LinearListView) view.findViewById(R.id.binder_list);

        InviteContactsModel contactsModel = CreateBinderModel.getInstance().getContactsModel();
        if (contactsModel != null) {
            InvitedMemberAdapter adapter = new InvitedMemberAdapter(getActivity(), contactsModel.getContacts());
            memberList.setAdapter(adapter);
            // The plural form and the number both come from the adapter count; for example, three
            // contacts pick the plural form for 3 and insert 3.
            memberCountText.setText(
                    ApplicationDelegate.getPluralString(R.plurals.members, adapter.getCount(),
                            adapter.getCount()));

            List<ContactItem<?>> contacts = contactsModel.getContacts();
            if (contacts != null) {
                List<String> emails = new ArrayList<String>();
                List<String> phones = new ArrayList<String>();
                List<String> teams = new ArrayList<String>();
                // Each contact is sorted into one filter list. Null entries are skipped. Group
                // items add their group id to teams, and registered users add their team name to
                // teams. Any other contact adds its label as an email if the label is non-empty,
                // otherwise its secondary sort key as a phone. A contact with neither value adds
                // nothing.
                for (ContactItem<?> item : contacts) {
                    if (item == null) {
                        continue;
                    }

                    if (item.isGroupItem()) {
                        // Group items are expected to carry a BinderGroup as data; registered
                        // users below are expected to carry a UserProfile.
                        String groupId = ((BinderGroup)item.getData()).getGroupId();
                        teams.add(groupId);
                        continue;
                    }

                    if (item.isRegisteredUser()) {
                        String teamName = ((UserProfile)item.getData()).getTeamName();
                        teams.add(teamName);
                        continue;
                    }

                    String email = item.getLabel();
                    String phone = item.getSecondarySortKey();
                    // check whether is the email
                    if (!TextUtils.isEmpty(email)) {
                        emails.add(email);
                    } else if (!TextUtils.isEmpty(phone)){
                        phones.add(phone);
                    }
                }

                // The three lists are passed together as one lookup; a null or empty result leaves
                // the section hidden.
                List<BoardItem3> result = UserContactModel.getInstance().getUsersByFilters(emails, phones, teams);
                if (result != null && !result.isEmpty()) {
                    container.setVisibility(View.VISIBLE);
                    SimilarBinderAdapter similarBinderAdapter = new SimilarBinderAdapter(getActivity());
                    similarBinderAdapter.addAll(result);
                    similarBinderList.setAdapter(similarBinderAdapter);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        CategoryManager.removeObserver(this);
        // Besides unregistering, this clears the manager's current category whenever this view is
        // torn down.
        CategoryManager.getInstance().setCurrentCategory((com.belrazo.binder.board.ContactItem) null);
        super.onDestroyView();
    }

    @Override
    public void update(Observable observable, Object data) {
        // A null notification is ignored. Otherwise the category is stored in the model before the
        // label is updated, and the null check covers a notification that arrives before
        // onViewCreated has assigned categoryText.
        com.belrazo.binder.board.ContactItem category = (com.belrazo.binder.board.ContactItem)data;
        if (category != null) {
            CreateBinderModel.getInstance().setSelectedCategory(category);
            if (categoryText != null) {
                categoryText.setText(BinderDisplayUtils.getCategoryName(category));
            }
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Left finishes the activity without creating anything; right is the create action.
        if (viewId == R.id.btn_left_text) {
            AppUtils.finishActivity(getActivity());
        } else if (viewId == R.id.btn_right_text) {
            // do real create binder action
            String newTopic = topicText.getText().toString();
            // Creation only proceeds when the displayed text is non-empty; otherwise the click
            // does nothing.
            if (!TextUtils.isEmpty(newTopic)) {
                // without an initial or edited topic the binder name is left empty
                if (TextUtils.isEmpty(topic)) {
                    CreateBinderModel.getInstance().setBinderName("");
                } else {
                    CreateBinderModel.getInstance().setBinderName(newTopic);
                }

                CreateBinderModel.getInstance().setCreateMode(0);

                CreateBinderModel.getInstance().setBinderDescription(coverImagePath);

                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.setAction("com.belrazo.action.CREATE_BINDER");
                // CLEAR_TOP makes an existing MainActivity instance in the task come to the top,
                // and activities above it are finished.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (viewId == R.id.row_topic) {
            showTopicEditor();
        } else if (viewId == R.id.row_cover_image) {
            showCoverChooser(view);
        } else if (viewId == R.id.row_category) {
            openCategoryPicker(view);
        }
    }

    private void openCategoryPicker(View view) {
        CategorySelectFragment selectFragment = new CategorySelectFragment();
        Bundle bundle = new Bundle();

        // set the category information for filter
        FilterManager.getInstance().setCategory(CreateBinderModel.getInstance().getCategory());

        AppUtils.pushFragment(getActivity(), selectFragment, bundle, true);
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean reset) {
        // A new config is built on every call, and the reset flag does not change it.
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Review);

                // Back button
                actionBarView.showLeftButtonAsNormal(R.string.Back);

                // Create button
                actionBarView.showRightButtonAsNormal(R.string.Create);
            }
        };
    }

    /**
     * Declared static so the fragment manager can recreate it without an outer instance. It
     * reaches the review screen only through getTargetFragment, which showTopicEditor sets.
     */
    public static class TopicEditDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.Edit);
            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View diaView = inflater.inflate(R.layout.dialog_with_edit, null);
            final EditText editText = (EditText)diaView.findViewById(R.id.editText);
            Bundle bundle = getArguments();
            // Falls back to an empty field if the "topic" argument is missing.
            final String topic = bundle.getString("topic", "");
            editText.setText(topic);
            editText.selectAll();
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(diaView);

            builder.setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The target can be null, for example if it was never set; the keyboard is
                    // hidden either way.
                    ReviewFragment fragment = (ReviewFragment) getTargetFragment();
                    if (fragment != null) {
                        String topic = editText.getText().toString();
                        fragment.setTopicText(topic);
                    }
                    AppUtils.hideSoftKeyboard(getActivity(), editText);
                }
            });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AppUtils.hideSoftKeyboard(getActivity(), editText);
                }
            });

            return builder.create();
        }
    }

    /**
     * Updates the field as well as the label, so after any confirmed edit, Create uses the typed
     * text as the binder name, even when it matches the fallback summary.
     */
    private void setTopicText(String topic) {
        this.topic = topic;
        if (topicText != null) {
            topicText.setText(topic);
        }
    }

    /**
     * Any dialog already tagged "topic_editor" is removed in the same transaction that shows the
     * new one, so only one editor is open at a time.
     */
    private void showTopicEditor() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("topic_editor");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        TopicEditDialog fragment = new TopicEditDialog();
        fragment.setTargetFragment(this, 0);
        Bundle bundle = new Bundle();
        // Seeds the editor with the displayed text, which may be the fallback summary or generated
        // name rather than the topic field.
        String topic = topicText.getText().toString();
        bundle.putString("topic", topic);
        fragment.setArguments(bundle);
        fragment.show(ft, "topic_editor");
    }

    private void showCoverChooser(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Choose_Cover);

        // Keys 0 and 1 are the values the click handler compares with the adapter item id to
        // choose the action.
        SparseIntArray res = new SparseIntArray();
        res.put(0, R.string.Choose_from_Binder);
        res.put(1, R.string.Choose_from_Photos);

        final ArrayAdapter<String> adapter = AndroidUtils.createResourceAdapter(getActivity(), res);
        // set the list item
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int action = (int)adapter.getItemId(which);

                if (action == 0) {
                    pickCoverFromBinder();
                } else if (action == 1) {
                    pickCoverFromPhotos();
                }
            }
        });

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private void pickCoverFromBinder() {
        Bundle bundle = new Bundle();
        // Options for SelectBinderFragment. Its result comes back with request code 102, which
        // onActivityResult handles the same way as a gallery pick.
        bundle.putInt("page_choice_mode", 1);
        bundle.putBoolean("show_create_binder", false);
        bundle.putBoolean("show_current_binder", false);
        bundle.putBoolean("show_pages", true);

        AppUtils.startStackActivityForResult(getActivity(), this, 102, MXStackActivity.class,
                SelectBinderFragment.class.getName(), bundle);
    }

    private void pickCoverFromPhotos() {
        Intent photo_picker_intent = new Intent(Intent.ACTION_PICK);
        photo_picker_intent.setType("image/*");
        // Request code 101 is matched in onActivityResult.
        startActivityForResult(photo_picker_intent, 101);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick leaves the current cover unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 101 || requestCode == 102) {
            String path = null;
            Uri uri = data.getData();
            Logger.error("ReviewFragment", "onActivityResult(), path = " + uri);

            if (uri != null) {
                String scheme = uri.getScheme();
                if (scheme != null) {
                    if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                        path = MediaUtil.getFilePathFromUri(ApplicationDelegate.getContext(), uri);
                    } else {
                        path = uri.getPath();
                    }
                } else {
                    path = uri.getPath();
                }
                // The path is stored even when it is empty or null, and that value is then saved
                // with the instance state; the thumbnail is reloaded only for a non-empty path.
                coverImagePath = path;
                if (!TextUtils.isEmpty(path)) {
                    ImageLoader.loadTeamThumbnail(this.coverImage, path, false);
                }
            }
        }
    }

    /**
     * Returns null when there are no arguments or the "initial_topic" key is absent.
     */
    private String getInitialTopic() {
        if (getArguments() == null) {
            return null;
        }

        return getArguments().getString("initial_topic", null);
    }
}
