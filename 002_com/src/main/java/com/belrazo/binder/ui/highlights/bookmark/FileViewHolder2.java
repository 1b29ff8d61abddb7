/*
 * Binds a bookmarked file feed to a row whose title is the feed's first page name, falling back to
 * the feed's file name, and whose thumbnail slot shows a file-type icon instead of a page image.
 * The constructor hides the picture and file-info views and registers the holder as the play
 * button's click listener. onBindViewHolder resolves the feed, picks the icon and hands it to
 * initViews, which shows the icon, hides the play button and clears the container background. The
 * BookmarksViewHolder constructor inflates partial_file_details, and super.onBindViewHolder binds
 * the shared row parts.
 */
package com.belrazo.binder.ui.highlights.bookmark;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.isdk.util.TextUtils;

import org.apache.commons.io.FilenameUtils;

class FileViewHolder2 extends BookmarksViewHolder {
    private static final String TAG = FileViewHolder2.class.getSimpleName();
    private TextView fileInfoView;
    private ImageView picView;
    private ImageView playButton;
    private RelativeLayout picContainer;
    private TextView titleView3;

    FileViewHolder2(Context context, View itemView, BookmarksAdapter adapter) {
        super(context, itemView, R.layout.partial_file_details, adapter);
        picView = itemView.findViewById(R.id.iv_pic_src);
        // Starts hidden; only initViews, reached after a non-null original feed is found, makes it
        // visible again.
        picView.setVisibility(View.GONE);
        titleView3 = (TextView)(Object)itemView.findViewById(R.id.tv_title);
        playButton = itemView.findViewById(R.id.iv_play_btn);
        playButton.setOnClickListener(this);
        picContainer = itemView.findViewById(R.id.l_pic_container);
        this.fileInfoView = (TextView)(Object)itemView.findViewById(R.id.tv_file_info);
        if(this.fileInfoView != null) {
            this.fileInfoView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onBindViewHolder(int position) {
        super.onBindViewHolder(position);
        DecoratedFeed feed1 = mAdapter.getItem(position);
        if(feed1 == null) {
            return;
        }
        BinderFeed feed = feed1.getOriginalFeed();
        if(feed == null) {
            return;
        }
        int icon;
        if(this.picContainer != null) {
            // Cleared here and again in initViews, so a reused container does not keep an earlier
            // row's background.
            this.picContainer.setBackgroundDrawable(null);
        }

        String fileName = "";
        BinderPage page = feed.getFirstPage();
        if(page != null) {
            fileName = BinderPageUtil.getPageName(page);
        }

        // A page name that is null or empty falls back to the feed's own file name, which may
        // itself be null.
        if(TextUtils.isEmpty(fileName)) {
            fileName = feed.getFileName();
        }

        this.titleView3.setText(fileName);
        // Feed type 300 always gets the email icon whatever its name. Otherwise the icon comes
        // from the name's extension; for example "report.pdf" passes "pdf" along with the page.
        // Only a null name falls back to the default icon.
        if(feed.getType() == 300) {
            icon = R.drawable.file_type_eml;
        } else if(fileName != null) {
            icon = CoreFileUtil.getFileTypeIcon(page, FilenameUtils.getExtension(fileName), false);
        } else {
            icon = R.drawable.file_type_default;
        }

        this.initViews(icon);
    }

    /**
     * Puts the row into its file-icon state: the picture is visible with the given resource, the
     * play button is gone and the container background is cleared. It runs only after a feed has
     * been resolved.
     */
    private void initViews(int iconId) {
        if(this.picView != null) {
            this.picView.setVisibility(View.VISIBLE);
        }

        if(this.playButton != null) {
            this.playButton.setVisibility(View.GONE);
        }

        if(this.picView != null) {
            this.picView.setImageResource(iconId);
        }

        if(this.picContainer != null) {
            this.picContainer.setBackgroundDrawable(null);
        }

    }
}
