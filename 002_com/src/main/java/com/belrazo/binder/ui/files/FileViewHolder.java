/*
 * Binds one file or folder row of a RecyclerView list or tile grid and turns taps on the row and
 * its buttons into calls on an OnFileItemClickListener. The constructor looks up the child views
 * once and wires click handling; a view the inflated layout lacks stays null, so most uses are
 * null-checked. Each bind call stores the DecoratedFile and view mode, then sets the name, page
 * count, subtitle, selection state, icons or previews and, for signature files, a signee list with
 * sign and decline actions. Selection state lives in the shared MultiSelector, which bind reads by
 * position and onClick changes through tapSelection. Import mode is read during bind, so it must
 * be set before bind runs.
 */
package com.belrazo.binder.ui.files;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.chooser.file.FilesAdapter.FileViewMode;
import com.belrazo.binder.ui.chooser.file.FilesAdapter.OnFileItemClickListener;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;
import com.bignerdranch.android.multiselector.SwappingHolder;

public class FileViewHolder extends SwappingHolder implements View.OnClickListener
{
    /**
     * The row's current data; stays null until the first bind, and onClick ignores taps while it
     * is null.
     */
    private DecoratedFile file;
    private OnFileItemClickListener listener;

    /**
     * When true, bindPreview renders page previews even outside tile mode, and bind does not dim
     * the folder layout while selecting.
     */
    private boolean importMode = false;

    /**
     * Lets folder rows show a checkbox and go through tap selection; when false, a tap on a folder
     * goes to onFileCellClick instead.
     */
    private final boolean folderCheckable;
    /**
     * When false, file rows never show their checkbox, whatever the selector reports.
     */
    private final boolean allowUploadSelect;
    /**
     * When false, bind hides the info button on every row, except signature files whose status
     * branch shows it again.
     */
    private boolean keepSelectable = true;

    //views the folder/file layout
    private RelativeLayout folderLayout;
    private RelativeLayout fileLayout;

    public final ImageView icon;

    private final TextView nameText;
    //for file - page numbers
    private final TextView pageNumsText;
    //toggles between tile and list view
    private final ImageView viewModeButton;
    /**
     * Assigned at the start of bind and read by bindPreview and setSubtitle, so both must run
     * after it is set.
     */
    private FileViewMode viewMode;

    private final CheckBox checkBox;
    public final ImageView thumbnail;
    private final ImageView whiteboardIndicator;
    private final ImageView webIndicator;
    private final ImageView infoButton;
    private final TextView detailsText;
    private final ImageView groupIndicator;

    private final ImageView cancelButton;
    public final ProgressBar pbUploading;

    private final ImageView mediaPlayIndicator;
    /**
     * Its two tags carry the page and target image view from bindPreview to onClick.
     */
    private ImageView gifPlayButton;

    private final TextView statusText;
    private final View actionContainer;
    private final LinearLayout signeeList;
    private final Button declineButton;
    private final Button signButton;
    private final ImageView signIndicator;

    private View thumbnailLayout;

    /**
     * The same selector handed to SwappingHolder; bind reads selection by adapter position and
     * onClick updates it through tapSelection.
     */
    private final MultiSelector mMultiSelector;

    /**
     * Delegates with folderCheckable false; upload selection stays allowed through the next
     * overload.
     */
    public FileViewHolder(View itemView, MultiSelector selector, OnFileItemClickListener listener, View.OnCreateContextMenuListener contentMenuListener, boolean keepSelectable) {
        this(itemView, selector, false, listener, keepSelectable);
    }

    /**
     * Delegates with allowUploadSelect true.
     */
    public FileViewHolder(View itemView, MultiSelector selector, boolean folderCheckable, OnFileItemClickListener listener, boolean keepSelectable) {
        this(itemView, selector, folderCheckable, true, listener, keepSelectable);
    }

    /**
     * Each findViewById may return null when the inflated layout has no view with that id, so
     * listeners and initial visibility are applied only after a null check.
     */
    public FileViewHolder(View itemView, MultiSelector selector, boolean folderCheckable, boolean allowUploadSelect, OnFileItemClickListener listener, boolean keepSelectable) {
        super(itemView, selector);
        this.mMultiSelector = selector;
        this.folderCheckable = folderCheckable;
        this.allowUploadSelect = allowUploadSelect;
        this.listener = listener;
        this.keepSelectable = keepSelectable;

        // A tap on the row body reaches onClick too, where an id matching none of the button ids
        // falls through to the open or selection branch.
        itemView.setOnClickListener(this);

        fileLayout = (RelativeLayout) itemView.findViewById(R.id.file_layout);
        folderLayout = (RelativeLayout) itemView.findViewById(R.id.folder_layout);

        nameText = (TextView) itemView.findViewById(R.id.tv_name);
        pageNumsText = (TextView) itemView.findViewById(R.id.file_page_nums);
        viewModeButton = (ImageView) itemView.findViewById(R.id.iv_view_mode);
        if (viewModeButton != null) {
            viewModeButton.setOnClickListener(this);
        }

        icon = (ImageView) itemView.findViewById(R.id.iv_icon);

        checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
        infoButton = (ImageView) itemView.findViewById(R.id.iv_info);
        if (infoButton != null) {
            infoButton.setOnClickListener(this);
        }
        detailsText = (TextView) itemView.findViewById(R.id.tv_details);
        groupIndicator = (ImageView) itemView.findViewById(R.id.group_indicator_container);
        pbUploading = (ProgressBar) itemView.findViewById(R.id.pb_uploading);
        webIndicator = (ImageView) itemView.findViewById(R.id.web_indicator);
        // The web and whiteboard indicators start hidden.
        if (webIndicator != null) {
            webIndicator.setVisibility(View.GONE);
        }
        whiteboardIndicator = (ImageView) itemView.findViewById(R.id.whiteboard_indicator);
        if (whiteboardIndicator != null) {
            whiteboardIndicator.setVisibility(View.GONE);
        }
        cancelButton = (ImageView) itemView.findViewById(R.id.iv_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
        mediaPlayIndicator = (ImageView) itemView.findViewById(R.id.iv_media_play);

        gifPlayButton = (ImageView) itemView.findViewById(R.id.iv_gif_play_btn);
        if (gifPlayButton != null) {
            gifPlayButton.setOnClickListener(this);
        }

        statusText = (TextView) itemView.findViewById(R.id.tv_file_status);
        actionContainer = itemView.findViewById(R.id.action_container);
        signeeList = (LinearLayout) itemView.findViewById(R.id.list_signee);
        declineButton = (Button) itemView.findViewById(R.id.btn_decline);
        signButton = (Button) itemView.findViewById(R.id.btn_sign);
        if (declineButton != null) {
            declineButton.setOnClickListener(this);
        }
        if (signButton != null) {
            signButton.setOnClickListener(this);
        }
        // Starts hidden; bind shows it only for sign folders flagged by isShowSignIndicator.
        signIndicator = (ImageView) itemView.findViewById(R.id.iv_sign_indicator);
        if (signIndicator != null) {
            signIndicator.setVisibility(View.GONE);
        }
        thumbnailLayout = itemView.findViewById(R.id.layout_thumbnail);
    }

    /**
     * Rebuilds the signee rows from scratch, one inflated row per signee in
     * getOrderedSigneesToSign order. Old child views are removed first because a recycled holder
     * still carries the previous file's rows. Rows are inflated with attachToRoot false and then
     * added, so their layout params come from signeeList.
     */
    private void renderSignees(SignatureFile file) {
        signeeList.removeAllViews();
        for (BinderSignee signee : file.getOrderedSigneesToSign()) {
            View view = LayoutInflater.from(signeeList.getContext()).inflate(R.layout.layout_signee_item, signeeList, false);
            MXAvatarImageView signeeIcon = (MXAvatarImageView) view.findViewById(R.id.iv_icon);
            signeeIcon.setShapeType(0);
            signeeIcon.setAvatarPicture(UserAvatarUtil.getCachedAvatar(signee
                    .getActor()), UserNameUtil.getInitials(signee.getActor()));

            TextView signeeName = (TextView) view.findViewById(R.id.tv_name);
            signeeName.setText(UserNameUtil.getActorFullName(signee.getActor()));

            TextView status = (TextView) view.findViewById(R.id.tv_status);
            TextView subTitle = (TextView) view.findViewById(R.id.tv_sub_title);
            TextView reason = (TextView) view.findViewById(R.id.tv_decline_reason);
            // Hidden by default so only status codes 3 and 4 show the subtitle, and only code 3
            // shows the decline reason.
            subTitle.setVisibility(View.GONE);
            reason.setVisibility(View.GONE);

            // signee status codes
            switch (signee.getStatus()) {
                case 0:
                    status.setText(R.string.VOID);
                    break;
                case 1:
                    status.setText(R.string.WAITING_TO_SIGN);
                    break;
                case 2:
                    // Code 2 reads YOUR_TURN only on the entry whose actor isMyself; any other
                    // actor in that state reads SIGNING.
                    if (signee.getActor().isMyself()) {
                        status.setText(R.string.YOUR_TURN);
                    } else {
                        status.setText(R.string.SIGNING);
                    }
                    break;
                case 3:
                    status.setText(R.string.DECLINED);
                    subTitle.setVisibility(View.VISIBLE);
                    reason.setVisibility(View.VISIBLE);
                    // The subtitle joins the Declined_to_sign text, a space and a relative form of
                    // the signee's updated time.
                    subTitle.setText(signeeList.getContext().getString(R.string.Declined_to_sign) + " " +
                            AndroidUtils.formatRelativeTimeStampString(subTitle.getContext(), signee.getUpdatedTime()));
                    // The decline reason goes through the double_quotation format string rather
                    // than being shown bare.
                    reason.setText(ApplicationDelegate.getString(R.string.double_quotation, signee.getDeclineReason()));
                    break;
                case 4:
                    status.setText(R.string.Signed);
                    subTitle.setVisibility(View.VISIBLE);
                    subTitle.setText(signeeList.getContext().getString(R.string.Signed) + " " +
                            AndroidUtils.formatRelativeTimeStampString(subTitle.getContext(), signee.getUpdatedTime()));
                    break;
                case 5:
                    status.setText(R.string.CANCELED);
                    break;
                default:
                    break;
            }
            signeeList.addView(view);
        }
    }

    /**
     * Fills one image view with a file-type icon or a page preview. Outside tile mode and outside
     * import mode it sets the small file-type icon and returns. Otherwise a missing page gets the
     * large icon, page type 0 gets a thumbnail, a GIF loads its original or waits for a tap, a
     * type 60 page without a thumbnail gets the large URL icon, and any other page gets a
     * thumbnail.
     */
    private void bindPreview(ImageView imageView, boolean forIcon) {
        BinderPage page = file.getPage();
        // Hidden up front so a recycled row never keeps the previous page's play button; only the
        // large-GIF branch shows it again.
        if (this.gifPlayButton != null) {
            gifPlayButton.setVisibility(View.GONE);
        }
        if (viewMode != FileViewMode.TILE && !importMode) {
            if (this.gifPlayButton != null) {
                gifPlayButton.setVisibility(View.GONE);
            }
            if (imageView != null) {
                // Non-BinderFile sources have no type to look up, so they get the default icon.
                if (file.getSource() instanceof BinderFile) {
                    BinderFile binderFile = (BinderFile) file.getSource();
                    imageView.setImageResource(CoreFileUtil.getFileTypeIcon(binderFile, false));
                } else {
                    imageView.setImageResource(R.drawable.file_type_default);
                }
            }
            return;
        }

        if (page == null) {
            // Clears the loader tag left by a previous binding before a static resource replaces
            // the image.
            imageView.setTag(R.id.glide_image_view_tag, null);
            EntityBase source = file.getSource();
            // CENTER keeps the type icon at its own size; the preview branches below switch to
            // FIT_CENTER.
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            if (source instanceof BinderFile) {
                BinderFile binderFile = (BinderFile) source;
                imageView.setImageResource(CoreFileUtil.getFileTypeIcon(binderFile, true));
            } else {
                imageView.setImageResource(R.drawable.file_type_default_large);
            }
        } else if (page.getType() == 0) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            MXImageLoader.loadPageThumbnail(page, imageView);
            if (thumbnailLayout != null)
                thumbnailLayout.setBackgroundColor(ApplicationDelegate.getColor(R.color.file_preview_bg_color));
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (page.isGif()) {
                // large GIFs off Wi-Fi wait for a tap before loading the original
                if (!AndroidUtils.isWifiConnected() && !page.existOriginalImage() &&
                        page.getOriginalResource() != null && page.getOriginalResource().getContentLength() > (1024 * 1024 * 2)) {
                    if (gifPlayButton != null) {
                        gifPlayButton.setVisibility(View.VISIBLE);
                        // The tags let onClick load the original into the right view once the
                        // button is tapped.
                        gifPlayButton.setTag(R.id.tag_key_1, page);
                        gifPlayButton.setTag(R.id.tag_key_2, imageView);
                    }
                } else {
                    if (gifPlayButton != null) {
                        gifPlayButton.setVisibility(View.GONE);
                    }
                    BinderPageUtil.showOriginalResource(page, imageView);
                }
            } else if (page.getType() == 60 && !page.hasThumbnail()) {
                imageView.setTag(R.id.glide_image_view_tag, null);
                imageView.setImageResource(R.drawable.file_type_url_large);
            } else {
                MXImageLoader.loadPageThumbnail(page, imageView);
            }
            if (thumbnailLayout != null)
                thumbnailLayout.setBackgroundColor(ApplicationDelegate.getColor(R.color.file_preview_bg_color));
        }
    }

    /**
     * Shows the Modified line with the file's updated time formatted including the year. It reads
     * the viewMode field, so called on its own it uses the mode from the last bind; it does
     * nothing for a null file or a layout without the details view.
     */
    public void setSubtitle(DecoratedFile file) {
        if (detailsText != null && file != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(ApplicationDelegate.getString(R.string.Modified,
                    AndroidUtils.formatFileModifiedTimeAddYear(ApplicationDelegate.getContext(), file.getUpdatedTime())));
            String details = sb.toString();
            detailsText.setText(details);
            // Tile mode always hides the details line.
            detailsText.setVisibility(!TextUtils.isEmpty(details) && viewMode != FileViewMode.TILE ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Binds with null privileges, so the sign and decline buttons keep whatever enabled state they
     * had and the decline text takes the danger color.
     */
    public void bind(DecoratedFile file, int position, boolean showInfoForFolder, FileViewMode mode) {
        bind(file, position, showInfoForFolder, mode, null);
    }

    /**
     * Sets every optional view on each call, since a recycled holder keeps the previous row's
     * state. The file and mode are stored first because setSubtitle, bindPreview and onClick read
     * the fields.
     */
    public void bind(DecoratedFile file, int position, boolean showInfoForFolder, FileViewMode mode,
                     BinderMemberPrivileges privileges) {
        this.file = file;
        this.viewMode = mode;
        if (nameText != null) {
            // Folder type 10 shows the fixed Emails_Folder string instead of the stored name.
            if (file.getFolderType() == 10) {
                nameText.setText(R.string.Emails_Folder);
            } else {
                nameText.setText(file.getName());
            }
        }
        if (pageNumsText != null) {
            if (file.getPage() != null && file.getPage().getFile() != null) {
                int pageNums = file.getPage().getFile().getPageCount();
                // A one-page file hides the count; a five-page file shows the _Pages string
                // formatted with 5 at 60% opacity.
                if (pageNums >= 2) {
                    pageNumsText.setText(ApplicationDelegate.getContext().getString(R.string._Pages, pageNums));
                    pageNumsText.setAlpha(0.6f);
                    pageNumsText.setVisibility(View.VISIBLE);
                } else {
                    pageNumsText.setVisibility(View.GONE);
                }
            } else {
                pageNumsText.setVisibility(View.GONE);
            }
        }
        setSubtitle(file);
        if (viewModeButton != null) {
            viewModeButton.setImageResource(this.viewMode == FileViewMode.LIST ? R.drawable.file_action_collection : R.drawable.file_action_list);
        }
        if (this.viewMode == FileViewMode.LIST) {
            if (folderLayout != null) {
                folderLayout.setBackgroundResource(0);
            }
        } else {
            if (folderLayout != null) {
                folderLayout.setBackgroundResource(R.drawable.list_selector);
            }
        }
        if (folderLayout != null) {
            // Folders dim to 30% opacity while the selector is selectable outside import mode, and
            // return to full opacity otherwise.
            boolean selectable = mMultiSelector.isSelectable() && !importMode;
            folderLayout.setAlpha(selectable ? 0.3f : 1);
        }
        if (checkBox != null) {
            if (file.isFolder()) {
                // A folder's checkbox needs both folderCheckable and a selectable selector.
                checkBox.setVisibility(folderCheckable && mMultiSelector.isSelectable() ? View.VISIBLE : View.GONE);
            } else {
                // A file's checkbox needs a selectable selector, allowUploadSelect, and either
                // finished progress or a selector that lets uploading items be selected.
                boolean selectable = mMultiSelector.isSelectable() && allowUploadSelect && (file.isProgressDone() || mMultiSelector.isUploadingSelectable());
                checkBox.setVisibility(selectable ? View.VISIBLE : View.GONE);
                if (fileLayout != null) {
                    // Selected rows get the selected border tinted with the org branding color
                    // filter, others the plain border; onClick repeats the same drawing after a
                    // tap.
                    if (mMultiSelector.isSelected(position, 0L)) {
                        Drawable drawable = fileLayout.getContext().getResources().getDrawable(R.drawable.file_item_border_selected);
                        drawable.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
                        fileLayout.setBackground(drawable);
                    } else {
                        fileLayout.setBackgroundResource(R.drawable.item_border);
                    }
                }
            }
            // The checked state follows the selector for folders and files alike, even when the
            // box is hidden.
            checkBox.setChecked(mMultiSelector.isSelected(position, 0L));
        }
        if (infoButton != null) {
            // Here inEditMode means "hide the info button": it is forced true for unfinished
            // files, sign folders, or when keepSelectable is false.
            boolean inEditMode = mMultiSelector.isSelectable();
            if (!file.isProgressDone() || file.isSignFolder()) {
                //hide the info button for unfinished files and sign folders
                inEditMode = true;
            }
            if (!keepSelectable) {
                inEditMode = true;
            }
            if (file.isFolder()) {
                // Folders also need showInfoForFolder; for example a finished plain folder with
                // showInfoForFolder false stays hidden even outside selection.
                infoButton.setVisibility(showInfoForFolder && !inEditMode ? View.VISIBLE : View.GONE);
            } else {
                infoButton.setVisibility(inEditMode ? View.GONE : View.VISIBLE);
            }
        }
        if (viewModeButton != null) {
            // Hidden during selection or whenever the file reports its view mode icon as not
            // visible.
            viewModeButton.setVisibility(mMultiSelector.isSelectable() || !file.isViewModeIconVisible() ? View.GONE : View.VISIBLE);
        }

        if (mediaPlayIndicator != null) {
            // Shown for any file whose progress is done, in layouts that include this indicator.
            mediaPlayIndicator.setVisibility(file.isProgressDone() ? View.VISIBLE : View.GONE);
        }

        // Folders get static drawables chosen by sign folder, folder type and view mode; files get
        // previews, bound to both icon and thumbnail when the layout has both.
        if (file.isFolder()) {
            if (icon != null) {
                if (file.isSignFolder()) {
                    if (viewMode == FileViewMode.LIST) {
                        icon.setImageResource(R.drawable.sign_folder);
                    } else {
                        icon.setImageResource(R.drawable.folder_sign_small);
                    }
                    if (signIndicator != null) {
                        signIndicator.setVisibility(file.isShowSignIndicator() ? View.VISIBLE : View.GONE);
                    }
                } else {
                    int folderType = file.getFolderType();
                    if (this.viewMode == FileViewMode.LIST) {
                        icon.setImageResource(folderType == 10 ? R.drawable.folder_email : R.drawable.file_folder_indicator_large);
                    } else {
                        icon.setImageResource(folderType == 10 ? R.drawable.folder_email_small : R.drawable.folder_small);
                    }
                    if (signIndicator != null) {
                        signIndicator.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            if (icon != null) {
                bindPreview(icon, true);
            }
            if (thumbnail != null) {
                bindPreview(thumbnail, false);
            }
        }

        // Transient views are reset to hidden here; the sign status switch below shows again only
        // what each status needs. The progress bar is tagged with the bound file.
        if (pbUploading != null) {
            pbUploading.setVisibility(View.GONE);
            pbUploading.setTag(file);
        }
        if (cancelButton != null) {
            cancelButton.setVisibility(View.GONE);
        }
        if (statusText != null) {
            statusText.setVisibility(View.GONE);
        }
        if (signeeList != null) {
            signeeList.setVisibility(View.GONE);
        }
        if (actionContainer != null) {
            actionContainer.setVisibility(View.GONE);
        }

        // The cast relies on isSignFile meaning the source is a SignatureFile. Codes 20, 0, 30 and
        // 40 each force the info button visible, overriding the rule above; any other code leaves
        // the sign views hidden.
        if (file.isSignFile()) {
            final SignatureFile signatureFile = (SignatureFile) file.getSource();
            // sign status codes
            switch (signatureFile.getSignStatus()) {
                case 20: {
                    if (signeeList != null) {
                        signeeList.setVisibility(View.VISIBLE);
                        renderSignees(signatureFile);
                    }
                    if (statusText != null) {
                        // INVISIBLE rather than GONE keeps the status text's space in the layout
                        // while the signee list is shown.
                        statusText.setVisibility(View.INVISIBLE);
                    }
                    if (infoButton != null) {
                        infoButton.setVisibility(View.VISIBLE);
                    }
                    // Sign and decline actions appear only when the current signee is the user and
                    // has not yet submitted.
                    if (actionContainer != null && signatureFile.getCurrentSignee() != null) {
                        actionContainer.setVisibility(
                                signatureFile.getCurrentSignee().getActor().isMyself() && !signatureFile.getCurrentSignee().isSubmitted() ?
                                        View.VISIBLE : View.GONE);
                        if (signatureFile.getCurrentSignee().getActor().isMyself()) {
                            // With privileges, both buttons follow canSignFile and the decline
                            // text turns grey when signing is not allowed; without them the
                            // enabled state is left untouched.
                            if (privileges != null) {
                                signButton.setEnabled(privileges.canSignFile());
                                declineButton.setEnabled(privileges.canSignFile());
                                declineButton.setTextColor(ContextCompat.getColor(declineButton.getContext(),
                                        privileges.canSignFile() ? R.color.mxColorDanger : R.color.mxGrey20));
                            } else {
                                declineButton.setTextColor(ContextCompat.getColor(declineButton.getContext(), R.color.mxColorDanger));
                            }
                        }
                    }
                }
                break;
                case 0: {
                    if (signeeList != null) {
                        signeeList.setVisibility(View.GONE);
                    }
                    if (statusText != null) {
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(R.string.VOID);
                    }
                    if (infoButton != null) {
                        infoButton.setVisibility(View.VISIBLE);
                    }
                    if (actionContainer != null) {
                        actionContainer.setVisibility(View.GONE);
                    }
                }
                break;
                case 30: {
                    if (statusText != null) {
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(R.string.Signed);
                    }
                    if (infoButton != null) {
                        infoButton.setVisibility(View.VISIBLE);
                    }
                    if (signeeList != null) {
                        signeeList.setVisibility(View.GONE);
                    }
                    if (actionContainer != null) {
                        actionContainer.setVisibility(View.GONE);
                    }
                }
                break;
                case 40: {
                    if (signeeList != null) {
                        signeeList.setVisibility(View.GONE);
                    }
                    if (statusText != null) {
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(R.string.VOID);
                    }
                    if (infoButton != null) {
                        infoButton.setVisibility(View.VISIBLE);
                    }
                    if (actionContainer != null) {
                        actionContainer.setVisibility(View.GONE);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Keeps the checkbox in step with the holder's activated state whenever it is set.
     */
    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        if (checkBox != null) {
            checkBox.setChecked(activated);
        }
    }

    public void setFolderClickable(boolean clickable) {
    }

    /**
     * Dispatches by the tapped view's id: info, cancel, view mode, decline and sign go straight to
     * the listener with the holder's layout position, the GIF button loads its original, and a row
     * tap either opens the item or goes through selection.
     */
    @Override
    public void onClick(View view) {
        // Taps before the first bind are ignored.
        if (file == null)
            return;

        int id = view.getId();
        if (id == R.id.iv_info) {
            if (listener != null) {
                listener.onFileInfoClick(infoButton, getLayoutPosition(), getItemId());
            }
        } else if (id == R.id.iv_cancel) {
            if (listener != null) {
                listener.onFileUploadCanceled(itemView, getLayoutPosition(), getItemId());
            }
        } else if (id == R.id.iv_gif_play_btn) {
            // The button hides itself, then loads the original into the view stored in its tags by
            // bindPreview.
            view.setVisibility(View.GONE);
            BinderPage page = (BinderPage) view.getTag(R.id.tag_key_1);
            ImageView imageView = (ImageView) view.getTag(R.id.tag_key_2);
            BinderPageUtil.showOriginalResource(page, imageView);
        } else if (id == R.id.iv_view_mode) {
            if (listener != null) {
                listener.onViewModeClick(this.viewModeButton, getLayoutPosition(), getItemId());
            }
        } else if (id == R.id.btn_decline) {
            if (listener != null) {
                listener.declineSignFile(getLayoutPosition());
            }
        } else if (id == R.id.btn_sign) {
            if (listener != null) {
                listener.signFile(getLayoutPosition());
            }
        } else if (file.isFolder() && !folderCheckable) {
            if (listener != null) {
                listener.onFileCellClick(itemView, getLayoutPosition(), getItemId());
            }
        } else {
            // tapSelection runs on every tap that reaches here; the progress check is evaluated
            // only when it returns true. On true, the checkbox and border follow isActivated and
            // the listener gets the new state; otherwise the tap counts as a plain click, for
            // example on a file still uploading while uploads are not selectable.
            if (mMultiSelector.tapSelection(this) && (file.isProgressDone() || mMultiSelector.isUploadingSelectable())) {
                if (checkBox != null) {
                    checkBox.setChecked(isActivated());
                }
                if (fileLayout != null) {
                    if (isActivated()) {
                        Drawable drawable = fileLayout.getContext().getResources().getDrawable(R.drawable.file_item_border_selected);
                        drawable.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
                        fileLayout.setBackground(drawable);
                    } else {
                        fileLayout.setBackgroundResource(R.drawable.item_border);
                    }
                }

                if (listener != null) {
                    listener.onFileCellSelected(itemView, getLayoutPosition(), getItemId(), isActivated());
                }
            } else {
                if (listener != null) {
                    listener.onFileCellClick(itemView, getLayoutPosition(), getItemId());
                }
            }
        }
    }

    /**
     * Picks a color cyclically by position: with a six-color palette, position 8 takes index 2.
     * The color is stored on the bound file as its flag color and painted on the group indicator.
     */
    public void setGroupBackgroundColor(int position) {
        int color = AppDefs.GROUP_PAGE_COLORS[position % AppDefs.GROUP_PAGE_COLORS.length];
        if (file != null) {
            file.setFlagColor(color);
        }
        if (groupIndicator != null) {
            groupIndicator.setBackgroundColor(color);
        }
    }

    /**
     * Reports the mode read by bind and bindPreview.
     */
    public boolean isImportMode() {
        return importMode;
    }

    /**
     * Takes effect on the next bind; the current views are not redrawn here.
     */
    public void setImportMode(boolean importMode) {
        this.importMode = importMode;
    }

}
