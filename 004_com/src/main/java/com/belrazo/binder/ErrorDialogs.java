/*
 * Turns request error codes and board access roles into feedback for the user, as alerts shown
 * through a MediaPickerActivity, toasts through AppUtils, a progress dialog, or a message string
 * id stored in a Bundle. Every method is static and keeps no state. The boolean results mean
 * different things per method: false from showBoardAccessAlert means access was refused, true from
 * putLimitMessage means a message was stored, and false from handleShareError means the code was
 * dealt with here.
 */
package com.belrazo.binder;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.activity.MediaPickerActivity;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.widget.ProgressDialogs;

/**
 * The default dialogs which pop up for request errors.
 */
public class ErrorDialogs {


    /**
     * Returns false for the no-access and read-only roles and true for every other role. The
     * privileges alert appears only when the context is a MediaPickerActivity, and an empty or null
     * title becomes "".
     */
    public static boolean showBoardAccessAlert(Context context, BinderTypes.BoardAccess role, CharSequence title) {
        switch (role) {
            case BOARD_NO_ACCESS:
            case BOARD_READ:
                if (context instanceof MediaPickerActivity) {
                    ((MediaPickerActivity) context).showAlert(R.string.Request_Failed,
                            ApplicationDelegate.getFormattedString(R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder, TextUtils.isEmpty(title)?"":title));
                }
                return false;
            default:
                break;
        }
        return true;
    }

    /**
     * Returns false at once for a null bundle, before the code is looked at. A known code stores
     * an int string resource id under the key "message" and returns true, so 120 stores the
     * participants limit message; any other code, such as 999, leaves the bundle as it was and
     * returns false.
     */
    public static boolean putLimitMessage(Context context, int errorCode, String head, Bundle pram){
        if(pram == null)
            return false;
        switch (errorCode) {
            case 100:
                pram.putInt("message", R.string.You_have_reached_the_limit_on_the_number_of_binders_allowed);
                return true;
            case 110:
                pram.putInt("message", R.string.You_have_reached_the_limit_on_the_number_of_pages_allowed_in_a_binder);
                return true;
            case 120:
                pram.putInt("message", R.string.You_have_reached_the_limit_on_number_of_participants_allowed);
                return true;
            case 130:
                pram.putInt("message", R.string.You_have_reached_the_limit_on_number_of_participants_allowed_in_this_Meet_Please_inform_the_Belrazo_Meet_host);
                return true;
        }

        return false;
    }

    /**
     * Return true if the binder operating is allowed.
     */
    public static boolean isAllowed(Context context) {
        boolean allowed = true;
        return allowed;
    }

    /**
     * Code 20 shows nothing. Every other code shows the existing-account alert, and only when the
     * context is a MediaPickerActivity.
     */
    public static void showSignUpError(Context context, int errorCode) {
        // Unlike the toasts below, the alert needs a MediaPickerActivity, so any other context
        // shows nothing for any code.
        switch (errorCode) {
            case 20:
                break;
            default:
                if (context instanceof MediaPickerActivity)
                    ((MediaPickerActivity) context).showAlert(R.string.Sign_Up_Failed,
                            ApplicationDelegate.getString(R.string.There_is_already_an_account_with_this_email_address));
                break;
        }

    }

    /**
     * Works like showSignUpError: code 20 shows nothing, and every other code shows the wrong
     * credentials alert, but only when the context is a MediaPickerActivity.
     */
    public static void showLogInError(Context context, int errorCode) {
        switch (errorCode) {
            case 20:
                break;
            default:
                if (context instanceof MediaPickerActivity)
                    ((MediaPickerActivity) context).showAlert(R.string.Log_In_Failed,
                            ApplicationDelegate.getString(R.string.Incorrect_email_or_password_Please_verify_and_try_again));
                break;
        }
    }

    /**
     * Code 110 gets the same page limit message that putLimitMessage stores for it, and every
     * other code gets a generic failure toast. Toasts do not need a particular kind of context.
     */
    public static void showForwardError(Context context, int errorCode){
        switch (errorCode){
            case 110:
                AppUtils.showToast(context, R.string.You_have_reached_the_limit_on_the_number_of_pages_allowed_in_a_binder);
                break;
            default:
                AppUtils.showToast(context, R.string.Failed_to_forward);
                break;
        }
    }

    /**
     * Same mapping as showForwardError, with the move failure text as the fallback.
     */
    public static void showMoveError(Context context, int errorCode){
        switch (errorCode){
            case 110:
                AppUtils.showToast(context, R.string.You_have_reached_the_limit_on_the_number_of_pages_allowed_in_a_binder);
                break;
            default:
                AppUtils.showToast(context, R.string.Failed_to_move);
                break;
        }
    }

    /**
     * Returns false when this method has reacted to the code, and true with nothing shown for any
     * other code, so the caller knows it must react itself.
     */
    public static boolean handleShareError(Context context, int errorCode){
        switch (errorCode) {
            case 10001:{
                // Code 10001 is treated as pending rather than failed: a progress dialog opens
                // instead of an error message, and the false result still reports the code as
                // handled.
                ProgressDialogs.show(context);
                return false;
            }
            case 10002:{
                AppUtils.showToast(context, R.string.The_link_is_not_ready_for_sharing_Please_try_again_later_);
                return false;
            }
            case 10103:{
                AppUtils.showToast(context, R.string.There_is_a_problem_connecting_to_the_network_Please_check_your_network_connectivity_and_try_again);
                return false;
            }
            default:
                break;
        }
        return true;
    }
}
