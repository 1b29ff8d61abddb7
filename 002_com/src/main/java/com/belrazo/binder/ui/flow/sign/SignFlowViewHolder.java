/*
 * Binds a SignatureFile to a flow-details row. The row shows the file name, a type label, the
 * creator and time, and a file-type icon, plus either a status row per signee or a single
 * waiting-to-sign button, and a sign/decline bar. onBindViewHolder drives the work: when
 * baseObjectShown is true it reveals the header views and calls reload, which reads mBaseObject
 * and updates each section in turn; otherwise it hides the sign info layout. Sign and decline
 * clicks go to the OnSignatureFlowListener, preview and header clicks open the signing view for
 * the file, and other clicks go to the base class.
 */
package com.belrazo.binder.ui.flow.sign;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flow.BaseFlowDetailsViewHolder;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.util.Log;

import java.util.List;

/**
 * Binder signature flow holder
 */
public class SignFlowViewHolder extends BaseFlowDetailsViewHolder<SignatureFile> implements View.OnClickListener {

    private static final String TAG = SignFlowViewHolder.class.getSimpleName();

    private final TextView titleView;
    private final LinearLayout signeeListLayout;
    private final View buttonsLayout;
    private final ImageView filePreviewImage;
    private final Button declineButton;
    private final Button signButton;
    private final View divider;
    private final Space spacer;
    private ViewGroup signInfoLayout;
    private final View signHeader;
    private Button waitingToSignButton;

    /**
     * Defaults to true, so onBindViewHolder calls reload unless setShownBaseObject(false) was
     * called before binding.
     */
    private boolean baseObjectShown = true;
    /**
     * When true (the default), reload only sets the waiting button and never fills the signee
     * list; when false it fills the signee list and leaves the waiting button's visibility
     * unchanged.
     */
    private boolean showWaitingToSignBtn = true;

    private TextView fileInfoView;

    /**
     * May be null; onClick checks it before forwarding sign and decline clicks.
     */
    private OnSignatureFlowListener signatureFlowListener;

    public interface OnSignatureFlowListener {
        void onSignClick(View v);

        void onDeclineClick(View v);
    }

    /**
     * Same as the full constructor with hidePlusTodoSwitch set to false.
     */
    public SignFlowViewHolder(Context context, View convertView, OnItemClickListener listener, OnSignatureFlowListener signatureFlowListener) {
        this(context, convertView, listener, signatureFlowListener, false);
    }

    public SignFlowViewHolder(Context context, View convertView, OnItemClickListener listener, OnSignatureFlowListener signatureFlowListener, boolean hidePlusTodoSwitch) {
        super(context, convertView, listener, hidePlusTodoSwitch);

        signInfoLayout = (ViewGroup) convertView.findViewById(R.id.layout_sign_info);

        signHeader = convertView.findViewById(R.id.sign_header);
        // signHeader, buttonsLayout, filePreviewImage and both buttons are dereferenced in this
        // constructor, so the layout passed as convertView must contain those ids.
        signHeader.setOnClickListener(this);
        // The header, button bar and preview start hidden; onBindViewHolder, showSignButtons and
        // showPageThumbnail make them visible.
        signHeader.setVisibility(View.GONE);

        fileInfoView = (TextView) convertView.findViewById(R.id.tv_file_info);

        titleView = (TextView) convertView.findViewById(R.id.tv_title);

        signeeListLayout = (LinearLayout) convertView.findViewById(R.id.layout_signee_list);

        // Returning true marks the long press as consumed, so it goes no further than the signee
        // list.
        signeeListLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Consume the long click
                return true;
            }
        });

        buttonsLayout = convertView.findViewById(R.id.layout_buttons);
        buttonsLayout.setVisibility(View.GONE);

        filePreviewImage = (ImageView) convertView.findViewById(R.id.iv_pic_src);
        filePreviewImage.setVisibility(View.GONE);

        declineButton = (Button) convertView.findViewById(R.id.btn_decline);
        declineButton.setOnClickListener(this);

        signButton = (Button) convertView.findViewById(R.id.btn_sign);
        signButton.setOnClickListener(this);

        waitingToSignButton = (Button) convertView.findViewById(R.id.btn_waiting_to_sign);

        divider = convertView.findViewById(R.id.divider1);

        this.signatureFlowListener = signatureFlowListener;

        // Preview clicks take the same onClick branch as header clicks and open the signing view.
        filePreviewImage.setOnClickListener(this);
        spacer = (Space) convertView.findViewById(R.id.space1);
    }

    @NonNull
    private View createSigneeView(BinderSignee signee) {
        // Inflated against signeeListLayout for its layout params but not attached; setSigneeList
        // adds it.
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_flow_signee_item, signeeListLayout, false);
        MXAvatarImageView ivSigneePicture = (MXAvatarImageView) view.findViewById(R.id.iv_icon);
        ivSigneePicture.setShapeType(0);
        ivSigneePicture.setAvatarPicture(UserAvatarUtil.getCachedAvatar(signee.getActor()), UserNameUtil.getInitials(signee.getActor()));
        TextView signeeName = (TextView) view.findViewById(R.id.tv_name);
        signeeName.setText(UserNameUtil.getActorFullName(signee.getActor()));
        TextView status = (TextView) view.findViewById(R.id.tv_status);
        // Maps the signee status to a label, for example status 2 shows YOUR_TURN for the current
        // user and SIGNING for anyone else; values outside 0 to 5 keep the layout's default text.
        switch (signee.getStatus()) {
            case 0:
                status.setText(R.string.VOID);
                break;
            case 1:
                status.setText(R.string.WAITING_TO_SIGN);
                break;
            case 2:
                if (signee.getActor().isMyself()) {
                    status.setText(R.string.YOUR_TURN);
                } else {
                    status.setText(R.string.SIGNING);
                }

                break;
            case 3:
                status.setText(R.string.DECLINED);
                break;
            case 4:
                status.setText(R.string.Signed);
                break;
            case 5:
                status.setText(R.string.CANCELED);
                break;
        }
        return view;
    }

    /**
     * Runs after every showSignButtons call and after a role change, so both buttons end up
     * enabled even when the bar is hidden; the decline text color is reset at the same time.
     */
    private void enableSignButtons() {
        if (declineButton != null) {
            declineButton.setEnabled(true);
            declineButton.setTextColor(ApplicationDelegate.getColor(R.color.mxGrey60));
        }

        if (signButton != null) {
            signButton.setEnabled(true);
        }
    }

    /**
     * Takes effect at the next onBindViewHolder.
     */
    public void setShownBaseObject(boolean baseObjectShown) {
        this.baseObjectShown = baseObjectShown;
    }

    /**
     * Read by reload, so it takes effect at the next reload.
     */
    public void setShowWaitingToSignBtn(boolean showWaitingToSignBtn) {
        this.showWaitingToSignBtn = showWaitingToSignBtn;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view; ids not listed fall through to the base class.
        int btnId = v.getId();
        if (btnId == R.id.btn_decline) {
            if (signatureFlowListener != null) {
                signatureFlowListener.onDeclineClick(v);
            }
        } else if (btnId == R.id.btn_sign) {
            if (signatureFlowListener != null) {
                signatureFlowListener.onSignClick(v);
            }
        } else if (btnId == R.id.iv_pic_src || btnId == R.id.sign_header) {
            SignatureFile signFile = mBaseObject;
            // A deleted file opens nothing.
            if (signFile.isDeleted()) return;
            // The BinderObject carries only the flow's binder id, which is all the navigation call
            // is given to identify the binder.
            BinderObject objSland = new BinderObject();
            objSland.setObjectId(mFlow.getBinderId());
            Navigator.navigateToViewSignAtFile(mContext, objSland, signFile, false);
        } else {
            super.onClick(v);
        }
    }

    /**
     * Does nothing until a base object is set. Otherwise it updates the creator and time, name,
     * type label, sign bar, the signee list or waiting button, the thumbnail, and finally hides
     * the divider.
     */
    public void reload() {
        if (mBaseObject == null) {
            return;
        }

        setCreatorAndTime(mBaseObject.getCreator(), mBaseObject.getCreatedTime());
        setFileName(BinderFileUtil.getFileName(mBaseObject));
        setFileInfo();
        // Statuses 0, 30 and 40 hide the sign bar. Any other value skips showSignButtons, so the
        // bar keeps its previous visibility.
        switch (mBaseObject.getSignStatus()) {
            case 0:
                showSignButtons(false);
                break;
            case 20: {
                BinderSignee signee = mBaseObject.getCurrentSignee();
                // With no current signee or no actor, showSignButtons is not called and the bar
                // stays as it was.
                if (signee != null && signee.getActor() != null) {
                    // For example, when the current signee is the user and isSubmitted is false,
                    // the bar is shown; once submitted, it is hidden.
                    boolean showButtons = signee.getActor().isMyself()
                            && !signee.isSubmitted();
                    showSignButtons(showButtons);
                }
            }
            break;
            case 30:
                showSignButtons(false);
                break;
            case 40:
                showSignButtons(false);
                break;
            default:
                break;
        }

        if (showWaitingToSignBtn) {
            showWaitingButton(mBaseObject.getOrderedSigneesToSign());
        } else {
            setSigneeList(mBaseObject.getOrderedSigneesToSign());
        }
        showPageThumbnail();
        divider.setVisibility(View.GONE);
    }

    @Override
    public void onBindViewHolder(int index) {
        // Base binding runs first; reload below then reads mBaseObject.
        super.onBindViewHolder(index);
        if (baseObjectShown) {
            if (signHeader != null) {
                signHeader.setVisibility(View.VISIBLE);
            }

            if (mNameAndTimeTextView != null) {
                mNameAndTimeTextView.setVisibility(View.VISIBLE);
            }

            if (spacer != null) {
                spacer.setVisibility(View.VISIBLE);
            }

            reload();
        } else {
            // Only the sign info layout is hidden here; reload is not called.
            if (signInfoLayout != null) {
                signInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
    }

    protected void setFileInfo() {
        if (mBaseObject == null) {
            fileInfoView.setVisibility(View.GONE);
            return;
        }

        // The cast requires the SignatureFile to also be a BinderFile.
        String fileExt = BinderFileUtil.getFileType((BinderFile) mBaseObject);
        // The label is visible whenever a base object exists: an extension "pdf" is shown through
        // x_file as "PDF", and an empty one shows the Unknown text.
        if (!TextUtils.isEmpty(fileExt)) {
            fileInfoView.setVisibility(View.VISIBLE);
            fileInfoView.setText(mContext.getString(R.string.x_file, fileExt.toUpperCase()));
        } else {
            fileInfoView.setVisibility(View.VISIBLE);
            fileInfoView.setText(mContext.getString(R.string.Unknown));
        }
    }

    void setFileName(String fileName) {
        Log.i(TAG, "setFileName: fileName={}", fileName);
        if (titleView != null) {
            // A null or empty name is shown as empty text.
            titleView.setText(TextUtils.isEmpty(fileName) ? "" : fileName);
        }
    }

    void setSigneeList(List<BinderSignee> signeeList) {
        Log.i(TAG, "setSigneeList: signeeList={}", signeeList);
        if (signeeListLayout == null) {
            return;
        }
        // Old rows are cleared first so a rebind does not duplicate them; a null or empty list
        // also hides the layout.
        signeeListLayout.removeAllViews();
        signeeListLayout.setVisibility(signeeList == null || signeeList.isEmpty() ? View.GONE : View.VISIBLE);
        if (signeeList == null) {
            return;
        }

        // One row per signee, in the order given.
        for (BinderSignee signee : signeeList) {
            View view = createSigneeView(signee);
            signeeListLayout.addView(view);
        }
    }

    /**
     * The button is visible only if at least one signee is the current user with status 1. For
     * example, [another user with status 1, the user with status 4] hides it. Each signee must
     * have a non-null actor.
     */
    void showWaitingButton(List<BinderSignee> signeeList) {
        Log.i(TAG, "showWaitingBtn: signeeList={}", signeeList);
        boolean showBtn = false;
        if (signeeList != null && signeeList.size() > 0) {
            for (BinderSignee signee : signeeList) {
                // status 1: waiting to sign
                if (signee.getActor().isMyself() && signee.getStatus() == 1) {
                    showBtn = true;
                    break;
                }
            }
        }
        waitingToSignButton.setVisibility(showBtn ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the button bar, then re-enables both buttons.
     */
    void showSignButtons(boolean show) {
        Log.i(TAG, "showSignButtons: show={}", show);
        if (buttonsLayout != null) {
            buttonsLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        enableSignButtons();
    }

    void showPageThumbnail() {
        if (mBaseObject == null) {
            Log.w(TAG, "showPageThumbnail: no base object!");
            return;
        }
        if (filePreviewImage != null) {
            // The preview becomes visible on every reload with a base object, and its icon comes
            // from the file type.
            filePreviewImage.setVisibility(View.VISIBLE);
        }
        mBaseObject.getFirstPage();
        if (mBaseObject != null) {
            filePreviewImage.setImageResource(
                    CoreFileUtil.getFileTypeIcon((BinderFile) mBaseObject, true));
        } else {
            filePreviewImage.setImageResource(R.drawable.file_type_default);
        }
    }

    @Override
    public void updateViewsAfterRoleChange(boolean isViewOnly) {
        super.updateViewsAfterRoleChange(isViewOnly);
        // Re-enables the sign buttons after the base class has updated its views for the new role.
        enableSignButtons();
    }
}
