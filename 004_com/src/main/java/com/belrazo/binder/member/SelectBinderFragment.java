/*
 * Lists the user's binders so that one can be picked and its pages opened for selection. onCreate
 * builds an adapter that binds each binder's title and image, fetching real images only while the
 * list is idle. onViewCreated wires the search box and scroll listener, and onActivityCreated
 * schedules loadBinders 500 ms later to fill and sort the adapter. Typing filters the adapter, and
 * a row tap opens PageSelectAllFragment or PageSelectFragment with this fragment's arguments
 * passed on. The Cancel button and board event types 13 and 14 close the activity.
 */
package com.belrazo.binder.member;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.d.a.k;
import com.belrazo.binder.AppContext;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.base.ActionBarConfig;
import com.belrazo.binder.base.ActionBarProvider;
import com.belrazo.binder.base.BaseListFragment;
import com.belrazo.binder.board.BinderManager2;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardMember;
import com.belrazo.binder.conversation.PagesFragment;
import com.belrazo.binder.events.BoardViewEvent;
import com.belrazo.binder.pageselect.PageSelectAllFragment;
import com.belrazo.binder.pageselect.PageSelectFragment;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.binder.widget.RoundedImageView;

import java.net.URI;
import java.util.List;

/**
 * Fragment for choosing binder.
 */
@SuppressWarnings("unused")
public class SelectBinderFragment extends BaseListFragment implements TextWatcher, View.OnClickListener,
        View.OnFocusChangeListener, ActionBarProvider {
    @SuppressWarnings("unused")
    private static final String TAG = SelectBinderFragment.class.getSimpleName();

    /**
     * Created in onCreate and nulled in onDestroy. The scroll listener, loadBinders and
     * onTextChanged each check it for null because they can still run after destroy, the delayed
     * load in particular.
     */
    protected MemberListAdapter binderAdapter;

    private EditText searchEdit;

    private ProgressBar progressBar;

    protected LinearLayout customLayout;

    private boolean belrazoOnly = false;

    /**
     * Read once in onCreate from the sourceBoardId argument and passed to getBinders; it is null
     * when there are no arguments.
     */
    private String sourceBoardId;

    /**
     * The page_choice_mode argument defaults to 2 both without arguments and without the key;
     * openBinder maps 2 to PageSelectAllFragment and any other value to PageSelectFragment.
     */
    private int getPageSelectMode() {
        Bundle param=getArguments();
        if (param==null){
            return 2;
        }
        return param.getInt("page_choice_mode", 2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sourceBoardId=getSourceBoardId();

        binderAdapter = new MemberListAdapter(getActivity()) {
            @Override
            protected void bindView(View convertView, Context context, int position) {
                // Rows whose item is null keep whatever they showed before.
                BoardItem item = super.getItem(position);
                if (item == null) {
                    return;
                }
                final ViewHolder holder = (ViewHolder) convertView.getTag();
                String title = BoardTitleFormatter.getTitle(item);
                if (TextUtils.isEmpty(title)) {
                    title = "";
                }
                holder.titleView.setText(title);
                holder.accessoryView.setImageResource(R.drawable.accessory_disclosure);
                String imageUrl = item.getThumbnailPath();
                // Conversations get rounded corners of 25 dp on the 48 dp image set in newView.
                // When idle they show the thumbnail of the first other member that has a thumbnail
                // URI, falling back to the board's own path. For example, members [me, A without
                // thumbnail, B with /b.jpg] give /b.jpg.
                if (item.isConversation()) {
                    holder.avatarView.setCornerRadius(UiUtils.dpToPx(AppContext.getContext(), 25));
                    if (!super.isBusy()) {
                        for (BoardMember member : item.getMembers()) {
                            if (member == null || member.isMyself()) {
                                continue;
                            }

                            URI thumbnail = member.getThumbnailUri();
                            if (thumbnail != null) {
                                imageUrl = thumbnail.getPath();
                                break;
                            }
                        }
                        ImageLoader.loadImage(holder.avatarView, imageUrl);
                        return;
                    }
                    // While scrolling a null path is passed instead; the idle refresh in the
                    // scroll listener rebinds the row with the real image.
                    ImageLoader.loadImage(holder.avatarView, null);
                } else {
                    // Other binders show a cover chosen by cover type, and their path is withheld
                    // while busy in the same way.
                    if (super.isBusy()) {
                        ImageLoader.loadBoardCover(holder.avatarView, null, item.getCoverType());
                    } else {
                        ImageLoader.loadBoardCover(holder.avatarView, imageUrl, item.getCoverType());
                    }
                }
            }

            @Override
            protected View newView(Context context, int position, ViewGroup parent, int type) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // After inflating, the avatar is forced to a 48 dp square with fresh
                // RelativeLayout params, which replace any size from the layout.
                View convertView = inflater.inflate(R.layout.table_cell_v2, null);
                ViewHolder holder = new ViewHolder();
                holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.image);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle2);
                holder.subtitleView.setVisibility(View.GONE);
                holder.titleView.setTextAppearance(context, 16973892);
                holder.titleView.setTextColor(context.getResources().getColor(R.color.uitableview_text_color_selector));
                convertView.setMinimumHeight(UiUtils.dpToPx(context, 60));
                holder.accessoryView = (ImageView) convertView.findViewById(R.id.accessory);
                // Read once when a row is created, not on rebind; subclasses hide the disclosure
                // arrow by overriding showAccessory.
                holder.accessoryView.setVisibility(SelectBinderFragment.this.showAccessory()? View.VISIBLE:View.GONE);
                // LayoutParams
                int widthInDp = UiUtils.dpToPx(AppContext.getContext(), 48);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        widthInDp, widthInDp);
                holder.avatarView.setLayoutParams(layoutParams);

                convertView.setTag(holder);
                // Tracks the row under this adapter, matching the recycleViews(binderAdapter) call
                // in onDestroy.
                ViewRecycler.addViewRef(this,convertView);
                return convertView;
            }
        };

        super.setListAdapter(binderAdapter);

        // Paired with the b(this) call in onDestroy.
        EventBusHolder.getBus().a(this);

    }
    /**
     * Subclass hook; by default the accessory is shown.
     */
    protected boolean showAccessory(){
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregister
        EventBusHolder.getBus().b(this);
        // Views are recycled while the adapter is still referenced; after nulling it, later
        // callbacks see null and skip their work.
        ViewRecycler.recycleViews(binderAdapter);
        binderAdapter = null;
    }

    @k
    public void onBoardViewEvent(BoardViewEvent event) {
        // Types 13 and 14 close the activity; every other type is ignored.
        switch (event.getType()) {
        case 13:
        case 14: {
            goBack();
            break;
        }
        default:
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_binder, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View contentView, Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);

        TextView labelTopic=(TextView)contentView.findViewById(R.id.label_topic);
        // isOtherBindersMode switches both this label and the query that loadBinders sends to
        // getBinders.
        if (isOtherBindersMode()){
            labelTopic.setText(R.string.Other_Binders);
        } else {
            labelTopic.setText(R.string.All_Binders);
        }

        searchEdit = (EditText) contentView.findViewById(R.id.et_search);
        searchEdit.addTextChangedListener(this);
        searchEdit.setOnFocusChangeListener(this);

        customLayout = (LinearLayout) contentView.findViewById(R.id.custom);

        // Marks the adapter busy during scrolling so that bindView withholds image paths, and on
        // idle refreshes so the visible rows are rebound with real images.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            private int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                if (binderAdapter == null) {
                    return;
                }
                if (this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    binderAdapter.setBusy(false);
                    binderAdapter.notifyDataSetChanged();
                } else {
                    binderAdapter.setBusy(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        progressBar = (ProgressBar) contentView.findViewById(R.id.progress_load);
        // Stays visible until loadBinders runs.
        progressBar.setVisibility(View.VISIBLE);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // load the binders after a short delay
        Handler handler = new Handler();
        // The Handler is created on the thread running onActivityCreated, so loadBinders runs
        // there 500 ms later. The runnable is never cancelled, which is why loadBinders checks
        // isDetached and the adapter for null.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadBinders();
            }
        }, 500);
    }

    /**
     * Subclass hook; the default false gives the All_Binders label and the matching query.
     */
    protected boolean isOtherBindersMode() {
        return false;
    }

    /**
     * The progress bar is hidden even if the adapter is gone. Auto-notify is switched off before
     * clearing, adding and sorting, and one explicit notifyDataSetChanged then redraws the list.
     */
    protected void loadBinders() {
        if (isDetached()) {
            return;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // belrazoOnly is never changed in this class, so false is always passed.
        List<BoardItem> binders = BinderManager2.getInstance().getBinders(belrazoOnly, isOtherBindersMode(), sourceBoardId);
        if (binderAdapter != null) {
            binderAdapter.setAutoNotify(false);
            binderAdapter.clearItems();
            binderAdapter.addItems(binders);
            binderAdapter.sortItems();
            binderAdapter.notifyDataSetChanged();
        }

    }
    /**
     * Hides the keyboard before opening; a position that yields no item is ignored.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        if (position > getListAdapter().getCount()) {
            return;
        }
        DeviceUtils.hideKeyboard(getActivity(), getView());
        BoardItem item = (BoardItem) getListAdapter().getItem(position);
        if (item == null) {
            return;
        }
        openBinder(item);
    }

    /**
     * boardID is put first and the fragment's arguments are copied over it, so page_choice_mode
     * and sourceBoardId pass through, and an incoming boardID argument would replace the selected
     * one. For example, arguments {page_choice_mode: 1} give PageSelectFragment with {boardID:
     * selected id, page_choice_mode: 1}.
     */
    protected void openBinder(BoardItem selected) {
        PagesFragment fragment = null;
        if (getPageSelectMode() == 2) {
            fragment = new PageSelectAllFragment();
        } else {
            fragment = new PageSelectFragment();
        }

        Bundle args = new Bundle();
        args.putString("boardID", selected.getBoardId());
        if (getArguments() != null) {
            args.putAll(getArguments());
        }
        UiUtils.showFragment(getActivity(), fragment, args, true);
    }

    /**
     * Only btn_right_text, the Cancel button from getActionBarConfig, is handled; other ids are
     * ignored.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.btn_right_text == id) {
            goBack();
        } else {
            return;
        }
    }

    private void goBack() {
        UiUtils.close(getActivity());
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean hasMagnifier) {
        return new ActionBarConfig() {

            @Override
            public void configure(ActionBarView actionBarView) {
                // The bar shows no left button, and Cancel on the right matches the btn_right_text
                // case in onClick.
                actionBarView.setTitle(R.string.Select_binder);
                actionBarView.hideLeftButton();
                actionBarView.showRightButton(R.string.Cancel);
            }
        };
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Each change re-filters the adapter with the full current text. When the box becomes empty
     * the keyboard is explicitly shown again.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (binderAdapter != null) {
            binderAdapter.setFilterText(s.toString());
            binderAdapter.applyFilter();
            if (TextUtils.isEmpty(s)) {
                UiUtils.showKeyboard(getActivity(), searchEdit);
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus hides the keyboard; gaining focus does nothing here.
        if (!hasFocus) {
            DeviceUtils.hideKeyboard(getActivity(), v);
        }
    }

    /**
     * Returns null when there are no arguments or no sourceBoardId key.
     */
    private String getSourceBoardId(){
        Bundle param=getArguments();
        if (param==null){
            return null;
        }
        return param.getString("sourceBoardId");

    }
}
