/*
 * Binds a bookmarked signature feed to a row that shows a page thumbnail or file-type icon and the
 * signature file's name. The constructor looks up the signature layout and hides the header, file
 * info, action buttons, picture and divider, so the row starts as a read-only summary.
 * onBindViewHolder reveals the header, the name-and-time line and the spacer, then passes the
 * feed's signature file to setSignatureFile. setSignatureFile draws the thumbnail and sets the
 * title through its two private helpers, and leaves both unchanged when the feed carries no
 * signature file.
 */
package com.belrazo.binder.ui.highlights.bookmark;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.util.Log;

class SignatureViewHolder extends BookmarksViewHolder {
    private static final String TAG = SignatureViewHolder.class.getSimpleName();
    private final View headerView;
    private TextView fileInfoView;
    private final Space space;
    private final TextView titleView4;
    private ViewGroup signInfoLayout;
    private final LinearLayout signeeList;
    private final View buttonsLayout;
    private final ImageView picView;
    private final Button declineButton;
    private final Button signButton;
    private final View divider;
    private Button waitingButton;
    private boolean enabled = true;

    SignatureViewHolder(Context context, View itemView, BookmarksAdapter adapter) {
        super(context, itemView, R.layout.partial_signature_details, adapter);
        this.signInfoLayout = (ViewGroup)itemView.findViewById(R.id.layout_sign_info);
        this.headerView = itemView.findViewById(R.id.sign_header);
        this.headerView.setVisibility(View.GONE);
        this.fileInfoView = (TextView)itemView.findViewById(R.id.tv_file_info);
        if(this.fileInfoView != null) {
            this.fileInfoView.setVisibility(View.GONE);
        }

        this.titleView4 = (TextView)(Object)itemView.findViewById(R.id.tv_title);
        this.signeeList = (LinearLayout)itemView.findViewById(R.id.layout_signee_list);
        // Returning true marks a long press on the signee list as handled, so no further
        // long-click handling runs for it.
        this.signeeList.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });
        this.buttonsLayout = itemView.findViewById(R.id.layout_buttons);
        // The buttons layout and the divider stay hidden, because nothing in this holder shows
        // them again.
        this.buttonsLayout.setVisibility(View.GONE);
        this.picView = (ImageView)(Object)itemView.findViewById(R.id.iv_pic_src);
        this.picView.setVisibility(View.GONE);
        this.declineButton = (Button)itemView.findViewById(R.id.btn_decline);
        this.signButton = (Button)itemView.findViewById(R.id.btn_sign);
        this.waitingButton = (Button)itemView.findViewById(R.id.btn_waiting_to_sign);
        this.divider = itemView.findViewById(R.id.divider1);
        this.divider.setVisibility(View.GONE);
        this.space = (Space)(Object)itemView.findViewById(R.id.space1);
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
        // The header, name-and-time text and spacer are shown only once a non-null original feed
        // is found. The early returns above leave them as they were.
        if(this.headerView != null) {
            this.headerView.setVisibility(View.VISIBLE);
        }
        if(this.mNameAndTimeTextView != null) {
            this.mNameAndTimeTextView.setVisibility(View.VISIBLE);
        }

        if(this.space != null) {
            this.space.setVisibility(View.VISIBLE);
        }

        this.setSignatureFile(feed.getSignatureFile());
    }

    /**
     * A null signature file leaves the thumbnail and the title as they were. Otherwise the
     * thumbnail is drawn before the name is set.
     */
    public void setSignatureFile(SignatureFile signatureFile) {
        if(signatureFile != null) {
            this.showPageThumbnail(signatureFile);
            this.setFileName(BinderFileUtil.getFileName(signatureFile));
        }
    }

    private void showPageThumbnail(SignatureFile signatureFile) {
        if(signatureFile == null) {
            Log.w(TAG, "showPageThumbnail: no base object!");
        } else {
            if(this.picView != null) {
                this.picView.setVisibility(View.VISIBLE);
            }

            // With no first page there is nothing to render, so the file-type icon for the
            // signature file is used. When a first page exists, the image loader draws that page's
            // thumbnail into picView.
            BinderPage page = signatureFile.getFirstPage();
            if(page == null) {
                if(signatureFile != null) {
                    this.picView.setImageResource(CoreFileUtil.getFileTypeIcon(signatureFile, false));
                } else {
                    this.picView.setImageResource(R.drawable.file_type_default_large);
                }
            } else {
                MXImageLoader.loadPageThumbnail(page, this.picView);
            }

        }
    }

    /**
     * Logs the name and writes it to the title, turning a null or empty name into an empty string.
     */
    private void setFileName(String fileName) {
        Log.i(TAG, "setFileName: fileName={}", fileName);
        if(this.titleView4 != null) {
            this.titleView4.setText(TextUtils.isEmpty(fileName)?"":fileName);
        }

    }
}
