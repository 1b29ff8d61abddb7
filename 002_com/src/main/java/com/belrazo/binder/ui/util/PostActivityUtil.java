/*
 * Records user actions as activity-log entries. Each post method fills a small activity object,
 * serializes it to JSON with Gson, and hands module, action and JSON to postActivityLog.
 * postActivityLog adds the device IP address and sends the entry through a new
 * ActivityLogInteractorImpl, which it cleans up on both success and error. No method reports the
 * outcome to its caller, and failures are only logged. The file-scan entry first looks up its
 * conversation asynchronously, so it is sent only after that lookup finishes.
 */
package com.belrazo.binder.ui.util;

import com.google.gson.Gson;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ActivityLogInteractor;
import com.belrazo.binder.model.interactor.ActivityLogInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.activitylog.FileScanActivity;
import com.belrazo.binder.ui.activitylog.MissedCallActivity;
import com.belrazo.binder.ui.activitylog.SignatureCreatedActivity;
import com.belrazo.binder.ui.activitylog.TodoActivity;
import com.belrazo.binder.ui.activitylog.TransactionButtonClickActivity;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PostActivityUtil {

    private static final String TAG = "PostActivityUtil";

    public static void postCopyTodoActivityLog(UserBinder fromBinder, UserBinder binder, BinderTodo todo) {

        TodoActivity activity = new TodoActivity();
        activity.setOriginal_conversation_name(BinderUtil.getDisplayTitle(fromBinder));
        activity.setConversation_name(BinderUtil.getDisplayTitle(binder));
        activity.setTitle(todo.getName());

        postActivityLog("TO_DOS", "TO_DO_COPIED", new Gson().toJson(activity));
    }

    public static void postMoveTodoActivityLog(UserBinder fromBinder, UserBinder binder, BinderTodo todo) {

        TodoActivity activity = new TodoActivity();
        activity.setOriginal_conversation_name(BinderUtil.getDisplayTitle(fromBinder));
        activity.setConversation_name(BinderUtil.getDisplayTitle(binder));
        activity.setTitle(todo.getName());

        postActivityLog("TO_DOS", "TO_DO_FORWARDED", new Gson().toJson(activity));
    }

    /**
     * caller and toUserId are stored unchanged as caller and callee.
     */
    public static void postMissedCallActivityLog(String caller, String toUserId, String sessionKey) {

        MissedCallActivity activity = new MissedCallActivity();
        activity.setCaller(caller);
        activity.setCallee(toUserId);
        activity.setSession_key(sessionKey);
        postActivityLog("CALL_ACTIONS", "USER_MISSED_CALL", new Gson().toJson(activity));
    }

    /**
     * Sends an empty detail, so the entry carries only module and action.
     */
    public static void postUserSessionExpiredActivityLog() {

        postActivityLog("USER_SESSIONS", "USER_SESSION_EXPIRED", "");
    }

    /**
     * Skips files without an original resource. The entry is posted from the lookup callback: with
     * the conversation name when the binder is found, and without it on error, so it is sent
     * exactly once either way.
     */
    public static void postFileScannedActivityLog(BinderFile file, String type) {
        if (file == null || file.getOriginalResource() == null) {
            return;
        }
        // Declared final because the anonymous callback below fills it in and serializes it.
        final FileScanActivity activity = new FileScanActivity();
        activity.setFile_name(file.getName());
        activity.setUrl(file.getOriginalResource() == null ? "" : file.getOriginalResource().getUrl());
        activity.setBoardId(file.getBinderId());
        activity.setResourceSequence(file.getOriginalResource() == null ? 0L : file.getOriginalResource().getSequence());
        activity.setType(type);

        BinderUtil.getUserBinderFromBinderId(file.getBinderId(), new Interactor.Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                if (binder != null) {
                    activity.setConversationName(BinderUtil.getDisplayTitle(binder));
                }
                postActivityLog("FILE_ACTIONS", "FILE_SCANNED", new Gson().toJson(activity, FileScanActivity.class));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                postActivityLog("FILE_ACTIONS", "FILE_SCANNED", new Gson().toJson(activity, FileScanActivity.class));
            }
        });
    }

    public static void postTransactionButtonClickActivityLog(BinderTransaction transaction) {
        if (transaction == null) {
            return;
        }
        // Joins each step's assignee full name with commas, so two steps assigned to X and Y give
        // "X,Y". Null or empty steps give an empty string, and every step in the list must be
        // non-null.
        List<String> assignees = new ArrayList<>();
        List<BinderTransaction.Step> steps = transaction.getSteps();
        if (steps != null && !steps.isEmpty()) {
            for (BinderTransaction.Step step : steps) {
                String name = UserNameUtil.getActorFullName(step.getAssignee());
                assignees.add(name);
            }
        }
        String assigneeStr = StringUtils.join(assignees, ",");

        TransactionButtonClickActivity activity = new TransactionButtonClickActivity();
        activity.setTitle(transaction.getTitle());
        activity.setSubtitle(transaction.getSubtitle());
        activity.setAssignee(assigneeStr);

        postActivityLog("TRANSACTIONS", "ACTED_ON_TRANSACTION", new Gson().toJson(activity));
    }

    public static void postSignatureCreatedActivityLog(SignatureFile signatureFile, String boardId) {
        if (signatureFile == null) {
            return;
        }
        final SignatureCreatedActivity activity = new SignatureCreatedActivity();
        activity.setDocumentName(signatureFile.getName());
        activity.setSignatureSequence(signatureFile.getSequence());
        activity.setBoardId(boardId);
        // Signee names are comma-separated with no trailing comma, so three signees give "a,b,c".
        // A null list leaves assignees unset, while an empty list sets an empty string. Each
        // signee and its actor must be non-null.
        List<BinderSignee> signees = signatureFile.getOrderedSignees();
        if (signees != null) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < signees.size(); i++) {
                buffer.append(signees.get(i).getActor().getName());
                if (i != signees.size() - 1) {
                    buffer.append(",");
                }
            }
            activity.setAssignees(buffer.toString());
        }
        postActivityLog("E_SIGNATURE", "ESIGN_REQUEST_CREATED", new Gson().toJson(activity));
    }


    /**
     * The detail is written to the info log before it is sent. A new interactor is made for each
     * entry, so concurrent posts do not share one, and it is final so the callback can release it
     * once the call ends.
     */
    public static void postActivityLog(String module, String action, String detail){

        Log.i(TAG, "detail=" + detail);
        String ipAddress = IpGetUtil.getIPAddress(ApplicationDelegate.getContext());
        final ActivityLogInteractor interactor = new ActivityLogInteractorImpl();
        interactor.postActivityLog(module, action, ipAddress, null, detail, new Interactor.Callback<Void>() {

            @Override
            public void onCompleted(Void result) {
                interactor.cleanup();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "postActivityLog errorCode = {}, message = {}", errorCode, errorMsg);
                interactor.cleanup();
            }
        });
    }
}
