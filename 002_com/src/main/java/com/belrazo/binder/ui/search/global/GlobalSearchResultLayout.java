/*
 * Shows global search results: a horizontal row of search type tabs above a vertical result list,
 * plus an empty or error panel, a result count and a progress spinner. showProgress clears the
 * list and shows the spinner, setResultData replaces the rows, addResultData appends a further
 * page, and setErrorMsg shows the failure panel with a tappable retry tag. User actions flow back
 * through one ResultActionListener: the empty button calls onEmptyClick, the retry tag calls
 * tryLoad, and stopping the list on its final row calls loadMore. Tab clicks go to a separate
 * SearchTypeListener held by the tab adapter.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.button.MaterialButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.ProgressBar;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GlobalSearchResultLayout extends ConstraintLayout {
    private static final String TAG = GlobalSearchResultLayout.class.getSimpleName();
    private Context context;
    private RecyclerView typeRecyclerView;
    private GlobalSearchTypeAdapter typeAdapter;
    private RecyclerView resultRecyclerView;
    private SearchResultAdapter resultAdapter;
    private MaterialButton emptyButton;
    private View emptyView;
    private TextView errorTitleView;
    private TextView errorMsgView;
    private TextView resultCountView;
    /**
     * Also handed to the tab adapter. initViews passes it while it is still null, so tab clicks
     * are only delivered once setTypeActionListener has run.
     */
    private GlobalSearchTypeAdapter.SearchTypeListener typeActionListener;
    private ProgressBar progressBar;
    /**
     * Null until setOnResultActionListener is called. Every callback site checks for null, so
     * empty clicks, retries and page loads are dropped until then.
     */
    private ResultActionListener resultActionListener;
    private boolean isScrolling;

    public GlobalSearchResultLayout(Context context) {
        super(context);
        this.context = context;
        initViews(context);
    }
    public GlobalSearchResultLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(context);
    }
    public GlobalSearchResultLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews(context);

    }

    /**
     * Called by all three constructors. The layout is inflated with this as its parent, so
     * rootView is this view and every lookup below finds a child of it.
     */
    private void initViews(Context context) {
        final View rootView = LayoutInflater.from(context).inflate(R.layout.layout_global_search_result, this);
        typeRecyclerView = rootView.findViewById(R.id.recyclerView_type);
        LinearLayoutManager typeLinearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        typeRecyclerView.setLayoutManager(typeLinearLayoutManager);
        // The tab adapter starts with no tabs; setFromBinderSearch must call initData before any
        // appear.
        typeAdapter = new GlobalSearchTypeAdapter(getContext(), GlobalSearchTypeAdapter.SEARCH_TYPE_FROM_RESULT);
        typeAdapter.setTypeActionListener(typeActionListener);
        typeRecyclerView.setAdapter(typeAdapter);

        resultRecyclerView = rootView.findViewById(R.id.search_result_recyclerview);
        LinearLayoutManager resultLayoutManager = new LinearLayoutManager(context);
        resultRecyclerView.setLayoutManager(resultLayoutManager);
        resultAdapter = new SearchResultAdapter(context);
        resultRecyclerView.setAdapter(resultAdapter);
        resultRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // isScrolling flips on every state change, but paging is only checked once the
                // list comes to rest.
                if(newState==RecyclerView.SCROLL_STATE_IDLE){
                    isScrolling = false;
                    // Stays -1 if the layout manager is not a LinearLayoutManager. With an empty
                    // list both sides of the check below are -1, so loadMore is called then as
                    // well.
                    int lastCompletelyVisibleItemPosition = -1;
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        // Counts partly visible rows too. With 20 rows, stopping with row 19 even
                        // partly on screen gives 19 == 20 - 1 and triggers loadMore.
                        lastCompletelyVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    }
                    // Request the next page once the list has stopped on its last item
                    if (lastCompletelyVisibleItemPosition==recyclerView.getLayoutManager().getItemCount()-1){
                        if(resultActionListener!=null){
                            resultActionListener.loadMore();
                        }
                    }
                }else{
                    isScrolling = true;
                }
            }
        });

        errorTitleView = rootView.findViewById(R.id.tv_search_error_title);
        errorMsgView = rootView.findViewById(R.id.tv_search_error_msg);

        emptyView = rootView.findViewById(R.id.search_result_empty);
        emptyButton = rootView.findViewById(R.id.button_result_empty);
        // The dark and light colours are applied only on Android Q and later, where
        // setForceDarkAllowed exists. Earlier versions keep the button's layout styling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (AndroidUtils.isDarkMode(context)) {
                // Turns off the system's automatic darkening for this button so the explicit grey
                // text and black tint below are shown as set.
                emptyButton.setForceDarkAllowed(false);
                emptyButton.setTextColor(ApplicationDelegate.getColor(R.color.mxGrey40));
                ColorStateList colorStateList = ColorStateList.valueOf(Color.BLACK);
                emptyButton.setBackgroundTintList(colorStateList);
            } else {
                ColorStateList colorStateList = ColorStateList.valueOf(ApplicationDelegate.getColor(R.color.transparent_color));
                emptyButton.setBackgroundTintList(colorStateList);
                emptyButton.setTextColor(ApplicationDelegate.getColor(R.color.mxCommon3_60));
            }
        }
        emptyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(resultActionListener!=null){
                    resultActionListener.onEmptyClick();
                }
            }
        });

        resultCountView = rootView.findViewById(R.id.tv_result_count);
        progressBar = rootView.findViewById(R.id.search_progressbar);
    }

    /**
     * Decides between the list and the "no results" panel from the adapter's current count. The
     * panel is hidden only when getItemCount() - 1 > 0: with one row it is shown, with two it is
     * hidden. It also restores the empty button and hides the message that setErrorMsg may have
     * shown.
     */
    private void showNoResults(){
        if(resultAdapter!=null && emptyView!=null){
            emptyView.setVisibility(resultAdapter.getItemCount()-1 > 0 ? GONE :VISIBLE);
            emptyButton.setVisibility(VISIBLE);
            errorTitleView.setText(ApplicationDelegate.getString(R.string.No_Results_Found));
            errorMsgView.setVisibility(GONE);
        }
    }

    /**
     * Renders a detached view to a bitmap. Both measure specs are UNSPECIFIED, so the view takes
     * its natural wrap size, and it is laid out at the origin so the drawing cache has that size.
     * Afterwards getWidth and getHeight match the bitmap, which setErrorTag relies on for the
     * drawable bounds.
     */
    private Bitmap viewToBitmap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    /**
     * Replaces all rows with a new result set and jumps back to the top so the first page is not
     * shown mid-scroll. Then showNoResults picks between the list and the empty panel. data must
     * not be null, because its size is logged first.
     */
    public void setResultData(List<GlobalSearchInteractor.Item> data) {
        Log.i(TAG,"item.size=="+data.size());
        if(resultAdapter!=null){
            resultAdapter.setItems(data);
        }
        if(resultRecyclerView!=null){
            resultRecyclerView.scrollToPosition(0);
        }
        showNoResults();
    }

    /**
     * Appends a later page without moving the scroll position, then rechecks the empty state
     * against the combined count.
     */
    public void addResultData(List<GlobalSearchInteractor.Item> data){
        Log.i(TAG,"addResultData item.size=="+data.size());
        if(resultAdapter!=null){
            resultAdapter.addItems(data);
        }
        showNoResults();
    }

    /**
     * Switches to the failure state: the count reads "0" results, the empty panel shows a generic
     * title with no empty button, and the message line gets a tappable retry tag that calls
     * tryLoad.
     */
    public void setErrorMsg(){
        if(resultCountView!=null){
            resultCountView.setText(String.format(ApplicationDelegate.getString(R.string.x_Results),"0"));
        }
        if(emptyView!=null){
            emptyView.setVisibility(VISIBLE);
        }
        if(errorTitleView!=null){
            errorTitleView.setText(R.string.Something_went_wrong);
        }
        if(emptyButton!=null){
            emptyButton.setVisibility(GONE);
        }
        if(errorMsgView!=null){
            errorMsgView.setVisibility(VISIBLE);
            setErrorTag(ApplicationDelegate.getString(R.string.Try_again),ApplicationDelegate.getString(R.string.We_were_not_able_to_complete_your_search));
        }
    }

    public void setKeyWords(String keyWords){
        if(resultAdapter!=null){
            resultAdapter.setKeywords(keyWords);
        }
    }

    public void setTypeActionListener(GlobalSearchTypeAdapter.SearchTypeListener listener){
        this.typeActionListener = listener;
        if(typeAdapter!=null){
            typeAdapter.setTypeActionListener(listener);
        }
    }

    public void setSelectPos(String key){
        if(typeAdapter!=null){
            typeAdapter.setSelectPos(key);
        }
    }

    /**
     * The same listener goes to the result adapter for row actions and is kept here for the empty
     * button, the retry tag and paging.
     */
    public void setOnResultActionListener(ResultActionListener listener) {
        if(resultAdapter!=null){
            resultAdapter.setOnResultActionListener(listener);
        }
        this.resultActionListener = listener;
    }

    /**
     * Clearing the rows also takes the list down to zero, so a loadMore fired by an old idle
     * scroll position sees an empty list. The empty panel is hidden so it does not flash behind
     * the spinner.
     */
    public void showProgress(){
        if(resultAdapter!=null){
            resultAdapter.setItems(new ArrayList<>());
        }
        if(emptyView!=null){
            emptyView.setVisibility(GONE);
        }
        if(progressBar!=null){
            progressBar.setVisibility(VISIBLE);
        }
    }

    /**
     * Only hides the spinner; the list or the error panel is shown by setResultData or
     * setErrorMsg.
     */
    public void hideProgress(){
        if(progressBar!=null){
            progressBar.setVisibility(GONE);
        }
    }

    public void setOnFilterClickListener(OnClickListener listener){
        if(resultAdapter!=null){
            resultAdapter.setOnFilterClickListener(listener);
        }
    }

    public void setFilterActive(boolean active,int count){
        resultAdapter.setFilterActive(active,count);
    }

    public void setFromBinderSearch(BinderObject binderObject){
        if(typeAdapter!=null){
            typeAdapter.initData(binderObject);
        }
    }

    /**
     * Shows text followed by tag, with tag drawn as a tappable image in the branding color that
     * calls tryLoad. For example, with a 40-character text and a 9-character tag, the tag spans 40
     * to 49.
     */
    public void setErrorTag(String tag, String text){
        // The tag goes after the message text, so its characters end the string. That is the range
        // the image span covers below.
        StringBuffer stringBuffer = new StringBuffer(text);
        stringBuffer.append(tag);
        SpannableString spannableString = new SpannableString(stringBuffer);

        // This TextView is never attached to the screen. It only sets the tag's branding colour
        // and size before being drawn into a bitmap.
        TextView textView = new TextView(getContext());
        textView.setText(tag);
        textView.setTextColor(OrgBranding.getInstance().getBrandingColor());
        textView.setGravity(Gravity.CENTER_VERTICAL);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if(resultActionListener!=null){
                    resultActionListener.tryLoad();
                }
            }
        };
        // The clickable range starts at the first occurrence of tag. If text already contains tag,
        // that earlier copy becomes the clickable one, while the image still covers the end.
        spannableString.setSpan(clickableSpan,stringBuffer.indexOf(tag), stringBuffer.indexOf(tag) + tag.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The tag is drawn as a branded image over the clickable text
        Bitmap bitmap = viewToBitmap(textView);
        Drawable drawable = new BitmapDrawable(bitmap);
        // Uses the size the view got in viewToBitmap's layout pass, so the image is drawn at its
        // natural text size.
        drawable.setBounds(0, 0, textView.getWidth(), textView.getHeight());

        ImageSpan imageSpan = new ImageSpan(drawable);
        // Covers exactly the last tag.length() characters, which are the appended tag. The image
        // replaces their glyphs while the clickable span on the same range still receives taps.
        spannableString.setSpan(imageSpan, stringBuffer.length()-tag.length(), stringBuffer.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        errorMsgView.setText(spannableString);
        // Without LinkMovementMethod the ClickableSpan gets no touch events. The transparent
        // highlight stops the pressed tag from being tinted.
        errorMsgView.setHighlightColor(Color.TRANSPARENT);
        errorMsgView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Callbacks for the host. onEmptyClick comes from the empty button, tryLoad from the retry tag
     * and loadMore from the list stopping on its final row.
     */
    interface ResultActionListener{
        void onEmptyClick();
        void tryLoad();
        void loadMore();
    }
}
