/*
 * Shows the welcome screen for a signature request reached through a view token, offering to open
 * the document or to chat with the person who asked for the signature. onViewCreated reads the
 * token and the "chat" flag from the arguments, hands the token to the presenter and attaches
 * itself as the view. The presenter's callbacks then fill the fields in a chain: setAccessBinderId
 * asks for the anonymous user, setAssigner asks for the signature file, and setSignatureFile fills
 * the text and can resume a pending chat. Each confirmation dialog is shown under a string tag,
 * and onClickPositive picks the presenter call by that tag.
 */
package com.belrazo.binder.ui.files.sign;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.PartnerServiceFactory;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.provider.LoginServiceProvider;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.UserBinderVO;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

/**
 * Listens to its own buttons and to the positive button of every dialog it shows, so the dialog
 * tag, not the listener, decides what a confirmation does.
 */
public class AnonymousSignWelcomeFragment extends MXFragment implements View.OnClickListener, AnonymousSignWelcomeView, MXAlertDialog.OnAlertDialogListener {

    private Button openDocumentButton;
    private Button openChatButton;
    private TextView signInfoText;
    private TextView chatText;
    private TextView policyText;
    private ImageView closeImageView;
    /**
     * Set by the presenter; used as the object id when opening the document and as the source when
     * copying the file or creating a conversation.
     */
    private String accessBinderId;
    /**
     * openChat branches on its status: 0 opens it directly, 10 asks for confirmation first, and
     * any other value or null goes to the presenter's one-by-one check.
     */
    private UserBinder originBinder;
    private SignatureFile signatureFile;
    /**
     * Read by setSignatureFile, openChat and every dialog builder for the name, so it has to be
     * set before any of them runs.
     */
    private BinderMember assigner;
    private AnonymousSignWelcomePresenter presenter;
    /**
     * True when the "chat" argument asked for it or when chat was tapped before the file loaded;
     * setSignatureFile checks it once the file arrives.
     */
    private boolean openChatOnLoad = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.layout_anonymous_sign_welcome, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs non-null arguments; a missing "chat" key leaves the flag false.
        openChatOnLoad = getArguments().getBoolean("chat", false);
        presenter = new AnonymousSignWelcomePresenterImpl();
        // The token reaches the presenter before onViewCreate attaches this view, and an absent
        // token becomes an empty string.
        presenter.initialize(getArguments().getString("key_view_token", ""));
        openDocumentButton = (Button) mRootView.findViewById(R.id.btn_open_document);
        openChatButton = (Button) mRootView.findViewById(R.id.btn_open_chat);
        openDocumentButton.setOnClickListener(this);
        openChatButton.setOnClickListener(this);
        signInfoText = (TextView) mRootView.findViewById(R.id.text_sign_info);
        chatText = (TextView) mRootView.findViewById(R.id.text_chat);
        policyText = (TextView) mRootView.findViewById(R.id.tv_policy);
        closeImageView = (ImageView) mRootView.findViewById(R.id.image_close);
        closeImageView.setOnClickListener(this);
        // Must run after policyText is looked up, since it sets that view's text and movement
        // method.
        initAgreementText();
        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_open_document) {
            openDocument();
        } else if (v.getId() == R.id.btn_open_chat) {
            openChat();
        } else if (v.getId() == R.id.image_close) {
            // Closing finishes the whole host activity, not just this fragment.
            getActivity().finish();
        }
    }

    /**
     * Only the id is set on the BinderObject; the signature file is passed as currently held, and
     * the activity closes once navigation starts.
     */
    private void openDocument() {
        BinderObject binderObject = new BinderObject();
        binderObject.setObjectId(accessBinderId);
        Navigator.navigateToViewSignAtFile(getActivity(), binderObject, signatureFile, false);
        getActivity().finish();
    }

    /**
     * A logged-out user goes to login with the token; a logged-in user who is not this file's
     * signee is offered a logout; anyone else proceeds according to originBinder.
     */
    private void openChat() {
        if (ApplicationDelegate.isLoggedIn()) {
            if (signatureFile == null) {
                // Not loaded yet. setSignatureFile opens the chat once the file arrives.
                openChatOnLoad = true;
                return;
            }
            // Either no signee was found for this account or it belongs to someone else, so the
            // title names the current user to show which account was rejected.
            if (signatureFile.mySignee() == null || !signatureFile.mySignee().getActor().isMyself()) {
                AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
                String title = String.format(getResources().getString(R.string.Unable_to_access_using_account),
                        MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
                builder.setTitle(title);
                builder.setMessage(R.string.Would_you_like_to_log_out_and_try_another_account);
                builder.setPositiveButton(R.string.Log_Out, this);
                builder.setNegativeButton(R.string.Cancel);
                super.showDialog(builder.create(), "access_account_error");
                return;
            }

            // Status 0 goes straight to the binder; status 10 first shows a confirmation whose YES
            // lands in the "accept_binder_open_confirm_fragment" branch and accepts originBinder.
            if (originBinder != null && originBinder.getStatus() == 0) {
                openBinder(originBinder);
            } else if (originBinder != null && originBinder.getStatus() == 10) {
                AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
                String message = String.format(getResources().getString(R.string.x_invited_you_to_join_x), assigner.getName(), originBinder.getName());
                builder.setMessage(message);
                builder.setPositiveButton(R.string.YES, this);
                builder.setNegativeButton(R.string.No_Thanks);
                super.showDialog(builder.create(), "accept_binder_open_confirm_fragment");
            } else {
                // Neither known status nor an origin binder, so the presenter decides how to reach
                // the assigner.
                if (presenter != null) {
                    presenter.checkExistOneByOneBinder(assigner);
                }
            }
        } else {
            // The token becomes the intent's data URI, and the two extras mark that login came
            // from here with chat requested.
            Intent intent = new Intent();
            intent.setData(Uri.parse(getArguments().getString("key_view_token", "")));
            intent.putExtra("key_to_log_in", true);
            intent.putExtra("chat", true);
            Navigator.navigateToLogin(getActivity(), intent);
            getActivity().finish();
        }
    }

    /**
     * Package-private so the anonymous spans below can call it; a null URL leaves the tap with no
     * effect.
     */
    final void openTermsOfService() {
        URL url = ApplicationDelegate.getInstance().getTermsOfServiceUrl();
        if (url != null) {
            UIDevice.openURL(getActivity(), url);
        }
    }

    final void openPrivacyPolicy() {
        URL url = ApplicationDelegate.getInstance().getPolicyUrl();
        if (url != null) {
            UIDevice.openURL(getActivity(), url);
        }
    }

    /**
     * Colors and links the first match of each phrase in the agreement sentence; for instance, if
     * the terms phrase starts at index 30 and is 16 characters long, both spans cover 30 up to 46,
     * end excluded. A phrase that does not appear in the sentence stays plain text.
     */
    private void initAgreementText() {
        String msg = getResources().getString(R.string.By_using_Belrazo_I_agree_to_the_terms_of_service_and_Privacy_Policy);
        String tos = getResources().getString(R.string.Terms_of_Service);
        String pp = getResources().getString(R.string.Privacy_Policy);
        SpannableStringBuilder builder = new SpannableStringBuilder(msg);
        if (msg.indexOf(tos) != -1) {
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary));
            builder.setSpan(colorSpan, msg.indexOf(tos), msg.indexOf(tos) + tos.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod is what lets the TextView pass taps on to ClickableSpan.onClick.
            policyText.setMovementMethod(LinkMovementMethod.getInstance());
            ClickableSpan linkColorSpan = new AgreementLinkSpan() {
                @Override
                public void onClick(View widget) {
                    openTermsOfService();
                }
            };
            builder.setSpan(linkColorSpan, msg.indexOf(tos), msg.indexOf(tos) + tos.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (msg.indexOf(pp) != -1) {
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary));
            builder.setSpan(colorSpan, msg.indexOf(pp), msg.indexOf(pp) + pp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan linkColorSpan1 = new AgreementLinkSpan() {
                @Override
                public void onClick(View widget) {
                    openPrivacyPolicy();
                }
            };
            builder.setSpan(linkColorSpan1, msg.indexOf(pp), msg.indexOf(pp) + pp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        policyText.setText(builder);
    }

    /**
     * Draws link text in the primary color without underline; its empty onClick is replaced in
     * each anonymous subclass with the page to open.
     */
    class AgreementLinkSpan extends ClickableSpan {
        public AgreementLinkSpan() {
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.colorPrimary));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
        }
    }

    /**
     * Storing the id first matters because fetchAnonymousUser receives the field, and later steps
     * reuse it.
     */
    @Override
    public void setAccessBinderId(String accessBinderId) {
        this.accessBinderId = accessBinderId;
        if (presenter != null) {
            presenter.fetchAnonymousUser(this.accessBinderId);
        }
    }

    @Override
    public void setOrginBinder(UserBinder orginBinder) {
        this.originBinder = orginBinder;
    }

    /**
     * Formats the request text with assigner's name, relying on setAssigner having run; then
     * resumes the chat if one was asked for. openChat now finds the file set, so it does not defer
     * again.
     */
    @Override
    public void setSignatureFile(SignatureFile signatureFile) {
        this.signatureFile = signatureFile;
        signInfoText.setText(String.format(getResources().getString(R.string.request_your_signature_on), assigner.getName(), signatureFile.getName()));
        if (openChatOnLoad) {
            openChat();
        }
    }

    /**
     * Sets the chat label, then asks for the signature file using accessBinderId, which
     * setAccessBinderId stored earlier in the chain.
     */
    @Override
    public void setAssigner(BinderMember binderMember) {
        this.assigner = binderMember;
        chatText.setText(String.format(getResources().getString(R.string.or_chat_to_review_this_document_with), binderMember.getName()));
        if (presenter != null) {
            presenter.querySignatureFile(accessBinderId);
        }
    }

    /**
     * The binder is copied into a UserBinderVO and wrapped with Parceler so it can sit in the
     * dialog's Bundle; onClickPositive unwraps it under the same "UserBinderVO" key and accepts
     * it.
     */
    @Override
    public void showAcceptBinderDialog(UserBinder binder) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(R.string.Start_a_conversation);
        String message = String.format(getResources().getString(R.string.Do_you_want_to_start_a_direct_conversation_with_x), assigner.getName());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.YES, this);
        builder.setNegativeButton(R.string.No_Thanks);
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder);
        Bundle bundle = new Bundle();
        bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        builder.setExtras(bundle);
        super.showDialog(builder.create(), "accept_binder_confirm_fragment");
    }


    /**
     * Carries the target binder the same way as the accept dialog; its tag routes YES to
     * copyFileToBinder with accessBinderId as the source.
     */
    @Override
    public void showAddFileDialog(UserBinder binder) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(R.string.Add_File);
        String message = String.format(getResources().getString(R.string.Do_you_want_to_add_the_file_to_you_existing_conversation_with_x), assigner.getName());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.YES, this);
        builder.setNegativeButton(R.string.No_Thanks);
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder);
        Bundle bundle = new Bundle();
        bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        builder.setExtras(bundle);
        super.showDialog(builder.create(), "add_file_confirm_fragment");
    }

    /**
     * No binder travels with this dialog; on YES the conversation is built from assigner's user
     * id.
     */
    @Override
    public void showCreateBinderDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(R.string.Start_a_conversation);
        String message = String.format(getResources().getString(R.string.Do_you_want_to_start_a_direct_conversation_with_x), assigner.getName());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.YES, this);
        builder.setNegativeButton(R.string.No_Thanks);
        super.showDialog(builder.create(), "create_binder_confirm_fragment");
    }

    /**
     * Each tag compared here must match the tag passed to showDialog; a tag with no match does
     * nothing.
     */
    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        String fragmentTag = dialog.getTag();
        if ("add_file_confirm_fragment".equals(fragmentTag)) {
            Bundle bundle = dialog.getArguments();
            if (bundle != null) {
                // A missing bundle or VO skips the copy silently.
                UserBinderVO userBinderVO = Parcels.unwrap(bundle.getParcelable("UserBinderVO"));
                if (userBinderVO != null) {
                    UserBinder userBinder = userBinderVO.toUserBinder();
                    presenter.copyFileToBinder(accessBinderId, userBinder);
                }
            }
        } else if ("create_binder_confirm_fragment".equals(fragmentTag)) {
            Bundle bundle = dialog.getArguments();
            if (bundle != null) {
                // The assigner's id becomes the only invitee; an empty id means no conversation is
                // created.
                String userId = assigner.getUserId();
                if (!TextUtils.isEmpty(userId)) {
                    InviteesVO inviteesVO = new InviteesVO();
                    List<String> userIds = new ArrayList<>();
                    userIds.add(userId);
                    inviteesVO.setUserIds(userIds);
                    presenter.createOneByOneBinder(accessBinderId, inviteesVO);
                }
            }
        } else if ("accept_binder_confirm_fragment".equals(fragmentTag)) {
            Bundle bundle = dialog.getArguments();
            if (bundle != null) {
                UserBinderVO userBinderVO = Parcels.unwrap(bundle.getParcelable("UserBinderVO"));
                if (userBinderVO != null) {
                    UserBinder userBinder = userBinderVO.toUserBinder();
                    presenter.acceptBinder(userBinder);
                }
            }
        } else if ("accept_binder_open_confirm_fragment".equals(fragmentTag)) {
            if (presenter != null) {
                // Accepts the stored originBinder, which openChat confirmed was non-null before
                // showing this dialog.
                presenter.acceptBinder(originBinder);
            }
        } else if ("access_account_error".equals(fragmentTag)) {
            if (presenter != null) {
                // Follows the account-mismatch dialog; the presenter handles logging out.
                presenter.logoutConfirmed();
            }
        }
    }

    /**
     * Goes through a UserBinderVO copy before navigating, then finishes the activity so this
     * screen stays out of the back stack.
     */
    @Override
    public void openBinder(UserBinder binder) {
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder);
        Navigator.navigateToBinder(getActivity(), userBinderVO.toUserBinder());
        getActivity().finish();
    }

    /**
     * Tells the partner login provider about the logout when both factory and provider exist, then
     * opens login with the same token intent as openChat, but without finishing the activity here.
     */
    @Override
    public void showLoginView() {
        PartnerServiceFactory partnerServiceFactory = ApplicationDelegate.getInstance().getPartnerServiceFactory();
        if (partnerServiceFactory != null) {
            LoginServiceProvider loginServiceProvider = partnerServiceFactory.getLoginProvider();
            if (loginServiceProvider != null) {
                loginServiceProvider.onLogout();
            }
        }

        Intent intent = new Intent();
        intent.setData(Uri.parse(getArguments().getString("key_view_token", "")));
        intent.putExtra("key_to_log_in", true);
        intent.putExtra("chat", true);
        Navigator.navigateToLoginAfterSignedOut(getActivity(), intent);
    }

    @Override
    public void showError(String errorMessage) {
        // The errorMessage argument is not shown; the user always sees the generic retry message.
        MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Something_went_wrong_Please_try_again), this);
    }

    @Override
    public void onCancelled() {
        // Dismissing the alert finishes the host activity.
        getActivity().finish();
    }
}
