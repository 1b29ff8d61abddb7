/*
 * Shows a page for a file that has no preview. It has either a file panel with name, size, type
 * icon and an optional password button, or, for vCard files, a contact panel with avatar and name.
 * The file comes from the view tag, and setValidatingPassword and notifyFileUpdated act only when
 * that tag is a BinderFile equal to the file passed in. On attach, a vCard file starts a download
 * whose listener parses the file and calls setContactInfo; any other file goes to showFileInfo.
 * Clicks either hand password entry to the page control or open a contact details screen.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.branding.widget.BrandingBgButton;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import ezvcard.VCard;
import ezvcard.property.Photo;

import java.util.List;

import org.parceler.Parcels;

/**
 * One click listener serves both the password button and the details button, and onClick tells
 * them apart by view id.
 */
public class UnknownPageContainer extends PageContainer implements View.OnClickListener {
    private static final String TAG = UnknownPageContainer.class.getSimpleName();

    private TextView fileNameText;
    private TextView fileSizeText;
    private ImageView fileIcon;
    private TextView messageText;
    private Button enterPasswordButton;
    private TextView statusText;
    private ProgressBar progressBar;

    /**
     * The two layouts are alternatives: showFileInfo shows the file panel and hides the contact
     * panel, and the vCard path in onAttachedToWindow does the reverse.
     */
    private LinearLayout fileInfoLayout;
    private LinearLayout contactInfoLayout;
    private MXAvatarImageView contactAvatar;
    private TextView contactNameText;
    private BrandingBgButton detailsButton;

    /**
     * All three constructors end in init, so the child view fields are set whichever constructor
     * is used.
     */
    public UnknownPageContainer(Context context) {
        super(context);
        init();
    }

    public UnknownPageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UnknownPageContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected int getLayoutRes() {
        return R.layout.layout_unknown_page;
    }

    /**
     * Looks up the child views and sets the starting state: the not-available message is set, the
     * status text and progress bar are hidden, and this view listens to both buttons.
     */
    protected void init() {
        fileNameText = (TextView) super.findViewById(R.id.tv_file_name);
        fileSizeText = (TextView) super.findViewById(R.id.tv_file_size);
        fileIcon = (ImageView) super.findViewById(R.id.files_unknown_big);
        messageText = (TextView) super.findViewById(R.id.tv_msg);
        messageText.setText(R.string.Preview_not_available);
        enterPasswordButton = (Button) super.findViewById(R.id.btn_enter_pwd);
        enterPasswordButton.setOnClickListener(this);
        statusText = (TextView) super.findViewById(R.id.tv_status);
        statusText.setVisibility(View.GONE);
        progressBar = (ProgressBar) super.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        fileInfoLayout = (LinearLayout) super.findViewById(R.id.layout_file_info);
        contactInfoLayout = (LinearLayout) super.findViewById(R.id.layout_contact_info);
        contactAvatar = (MXAvatarImageView) super.findViewById(R.id.iv_contact_avatar);
        contactNameText = (TextView) super.findViewById(R.id.tv_contact_name);
        detailsButton = (BrandingBgButton) super.findViewById(R.id.btn_details);
        ((AppCompatButton) detailsButton).setOnClickListener(this);
    }

    /**
     * Switches to the validating state by hiding the password button and showing the spinner and
     * the validating message. It does nothing when native PDF is disabled or when the tag is not
     * this file, so calls meant for another page's file are ignored.
     */
    public void setValidatingPassword(BinderFile file) {
        if (!Flaggr.getInstance().isEnabled(R.bool.enable_native_pdf)) {
            Log.w(TAG, "setValidatingPassword: radaee pdf disabled!");
            return;
        }
        Object tag = getTag();
        if (!(tag instanceof BinderFile) || !tag.equals(file)) {
            return;
        }
        if (enterPasswordButton != null) {
            enterPasswordButton.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (statusText != null) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.Msg_Validating_Password);
        }
    }

    /**
     * The server conversion status picks the state. At 80 the spinner and status are cleared, and
     * the password button shows only if native PDF is enabled. At 20 only the spinner shows and
     * the message is hidden. At 30 these views keep their current state. Any other value restores
     * the not-available message and hides the spinner, status and button.
     */
    public void notifyFileUpdated(BinderFile file) {
        Object tag = getTag();
        if (!(tag instanceof BinderFile) || !tag.equals(file)) {
            return;
        }
        int status = file.getServerConvertStatus();
        Log.i(TAG, "notifyFileUpdated: status={}", status);
        if (status == 80) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (statusText != null) {
                statusText.setVisibility(View.GONE);
            }
            if (enterPasswordButton != null) {
                enterPasswordButton.setVisibility(Flaggr.getInstance().isEnabled(R.bool.enable_native_pdf) ? View.VISIBLE : View.GONE);
            }
        } else if (file.getServerConvertStatus() == 20) {
            if (enterPasswordButton != null) {
                enterPasswordButton.setVisibility(View.GONE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (statusText != null) {
                statusText.setVisibility(View.GONE);
            }
            if (messageText != null) {
                messageText.setVisibility(View.GONE);
            }
        } else if (file.getServerConvertStatus() != 30) {
            if (messageText != null) {
                messageText.setText(R.string.Preview_not_available);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (statusText != null) {
                statusText.setVisibility(View.GONE);
            }
            if (enterPasswordButton != null) {
                enterPasswordButton.setVisibility(View.GONE);
            }
        }
        // In every status case, 30 included, the size view is made visible and the name line and
        // icon are rebuilt from the tag.
        if (fileSizeText != null) {
            fileSizeText.setVisibility(View.VISIBLE);
        }
        if (fileNameText != null) {
            BinderFile binderFile = (BinderFile) tag;
            // With name a.bin and no original resource this yields "a.bin - ", since
            // formatFileSize then returns an empty string.
            String text =
                    String.format("%s - %s", binderFile.getName(), formatFileSize(binderFile));
            fileNameText.setText(text);
        }
        if (fileIcon != null) {
            fileIcon.setImageResource(CoreFileUtil.getFileTypeIcon((BinderFile) tag, true));
        }
    }

    /**
     * Runs on each attach, so the vCard download and parse start again every time the view is
     * reattached. The status text takes the branding color only when a page control is set.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (null != mPageControl) {
            statusText.setTextColor(mPageControl.getBrandingColor());
        }
        Object tag = getTag();
        if (tag instanceof BinderFile) {
            BinderFile file = (BinderFile) tag;
            if (BinderFileUtil.isVCFFile(file)) {
                BinderResource resource = file.getOriginalResource();
                // Without an original resource nothing is downloaded and both panels keep their
                // current visibility.
                if (null == resource) {
                    return;
                }
                // The contact panel is shown at once, before any data arrives, and is filled later
                // when the parsed vCard reaches setContactInfo.
                resource.download(new ContactDownloadListener(this, resource));
                if (null != fileInfoLayout) {
                    fileInfoLayout.setVisibility(View.GONE);
                }
                if (null != contactInfoLayout) {
                    contactInfoLayout.setVisibility(View.VISIBLE);
                }
            } else {
                showFileInfo(tag);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * tag must be a BinderFile, and callers pass the view tag. The password message and button
     * appear only if the file has a password and native PDF is enabled.
     */
    private void showFileInfo(Object tag) {
        // This is also the path taken when setContactInfo receives a null vCard.
        if (null != fileInfoLayout) {
            fileInfoLayout.setVisibility(View.VISIBLE);
        }
        if (null != contactInfoLayout) {
            contactInfoLayout.setVisibility(View.GONE);
        }
        BinderFile binderFile = (BinderFile) tag;
        boolean hasPassword = CoreFileUtil.hasPassword(binderFile);
        // The size view is hidden because the name line already carries the size, and that line is
        // written only when the size view exists.
        if (fileSizeText != null) {
            fileSizeText.setVisibility(View.GONE);
            if (fileNameText != null) {
                String text = String.format(
                        "%s - %s", binderFile.getName(), formatFileSize(binderFile));
                fileNameText.setText(text);
            }
        }
        if (messageText != null) {
            messageText.setText(hasPassword && Flaggr.getInstance().isEnabled(R.bool.enable_native_pdf) ? R.string.Enter_password_to_view_file :
                    R.string.Preview_not_available);
        }
        if (fileIcon != null) {
            fileIcon.setImageResource(CoreFileUtil.getFileTypeIcon(binderFile, true));
        }
        if (enterPasswordButton != null) {
            enterPasswordButton.setVisibility(
                    hasPassword && Flaggr.getInstance().isEnabled(R.bool.enable_native_pdf) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Formats the original resource's content length with the platform Formatter for this context,
     * or returns an empty string when there is no original resource.
     */
    private String formatFileSize(BinderFile binderFile) {
        BinderResource resource = binderFile.getOriginalResource();
        if (null == resource) {
            return "";
        }
        long length = resource.getContentLength();
        return Formatter.formatFileSize(getContext(), length);
    }

    /**
     * Called whenever the contents of a particular {@link VCard} are acquired or loaded
     *
     * @param vCard The {@link VCard} object.
     */
    final void setContactInfo(VCard vCard) {
        // A null vCard falls back to the file panel, and this happens even when the view is not
        // shown.
        if (vCard == null) {
            showFileInfo(getTag());
            return;
        }
        // A result that arrives while the view is not shown, for example after it was detached, is
        // dropped.
        if (!isShown()) {
            return;
        }
        // Any name part may be null when the vCard lacks that property. The displayed name uses
        // the formatted name, while the initials come from the given and family names.
        String formattedName =
                vCard.getFormattedName() == null ? null : vCard.getFormattedName().getValue();
        String givenName =
                vCard.getStructuredName() == null ? null : vCard.getStructuredName().getGiven();
        String familyName =
                vCard.getStructuredName() == null ? null : vCard.getStructuredName().getFamily();
        List<Photo> photoProperties = vCard.getPhotos();
        if (photoProperties == null || photoProperties.isEmpty()) {
            if (null != contactAvatar) {
                contactAvatar.setAvatarPicture(null, UserNameUtil.getInitials(givenName, familyName));
            }
        } else {
            // Only the first photo is used, and its bytes are passed to the avatar together with
            // the initials.
            byte[] data = photoProperties.get(0).getData();
            if (null != contactAvatar) {
                contactAvatar.setImageByte(data, UserNameUtil.getInitials(givenName, familyName));
            }
        }
        if (null != contactNameText) {
            contactNameText.setText(formattedName);
        }
    }

    @Override
    public void onClick(View view) {
        // Both branches read the tag at click time, so the action uses whichever file the page
        // shows at that moment.
        int id = view.getId();
        if (id == R.id.btn_enter_pwd) {
            Object tag = getTag();
            if (tag instanceof BinderFile
                    && mPageControl != null) {
                // Password entry is handed to the page control, and without one the click does
                // nothing.
                mPageControl.onEnterPassword((BinderFile) tag);
            }
        } else if (id == R.id.btn_details) {
            Object tag = getTag();
            if (tag instanceof BinderFile) {
                Bundle args = new Bundle();
                BinderFileVO vo = new BinderFileVO();
                vo.copyFrom((BinderFile) tag);
                // The file is copied into a value object and wrapped with Parceler so it can
                // travel in the Bundle. The details fragment is then shown inside MXStackActivity
                // through UIDevice.showAdaptiveUI.
                args.putParcelable("BinderFileVO", Parcels.wrap(vo));
                UIDevice.showAdaptiveUI(getContext(),
                        MXStackActivity.class, ContactFileDetailsFragment.class.getName(), args);
            }
        }
    }
}
