package com.belrazo.binder.ui.conversation;

import android.content.Context;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.binder.ui.vo.EntityVO;

import java.util.ArrayList;
import java.util.List;

public interface BinderPresenter extends MvpPresenter<BinderView, UserBinder> {

    /**
     * These codes are the values for the action argument of setReplaceFileAction, which applies to
     * an upload whose name clashes with an existing file.
     */
    int REPLACE_FILE_ACTION_REPLACE = 0;
    int REPLACE_FILE_ACTION_KEEP_BOTH = 1;
    int REPLACE_FILE_ACTION_CANCEL = 2;

    void createWhiteboardFile(BinderFolder folder, int width, int height, String name);

    void createVideoFile(ImageProcessor.VideoInfo videoInfo, BinderFolder folder);

    void createImageFile(ImageProcessor.BitmapInfo bitmapInfo, BinderFolder folder);

    /**
     * This is the batch form of createImageFile, with every bitmap going into the same folder.
     */
    void createImageFiles(List<ImageProcessor.BitmapInfo> vos, BinderFolder folder);

    void createLocationFile(ImageProcessor.BitmapInfo bitmapInfo, BinderFolder folder, String fileName);

    void invite(InviteesVO invitees);

    /**
     * Returns the members to offer when scheduling a meeting.
     */
    List<BinderMember> preScheduleMeet();

    void startAudioCall();

    void openTodoFlowDetail(@NonNull BinderTodo todo);

    void startMeet(UserBinder tableTO);

    void joinMeet(UserBinder tableTO);

    void uploadResourceFile(BinderFolder folder, String filePath, String binderId);

    /**
     * The name picks which pending file the choice applies to, and action is one of the
     * REPLACE_FILE_ACTION codes.
     */
    void setReplaceFileAction(String fileName, int action);

    boolean isScheduleMeetEnable();

    public boolean isMeetNowEnable();

    boolean hasAddFile();

    boolean isPublicConversation();

    /**
     * Builds the invitee list in the form that BinderView.navigateToMeet(ArrayList) takes.
     */
    ArrayList<EntityVO> convertToInviteeList();

    void uploadFileScanResource(BinderFolder folder, String fileName, String desc);

    boolean handleMoreBtnClick(Context context, BinderFolder mBinderFolder);

    boolean handleInviteMembers();

    BinderMember getPeerMember();

    /**
     * Asks for the entity at the given sequence in the named feed.
     */
    void fetchEntityBySequence(String feedId, long sequence);
}
