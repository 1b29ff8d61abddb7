/*
 * Static helpers that turn binder access levels and numeric error codes into user feedback: alert
 * dialogs, toasts, an empty progress indicator, or a string resource written into a Bundle. Most
 * helpers return a boolean, and its meaning differs from method to method, as noted on each. They
 * keep no state, so any method can be called on its own.
 */
package com.belrazo.binder;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.activity.MediaPickerActivity;
import com.belrazo.binder.board.BinderTypes.BoardAccess;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.widget.ProgressHud;

public class ErrorHandler
{
    /**
     * BOARD_NO_ACCESS and BOARD_READ return false and show an alert only when the context is a
     * MediaPickerActivity, with an empty name used when binderName is empty. Every other access
     * level returns true.
     */
    public static boolean checkBinderPermission(Context activity,
            BoardAccess access, CharSequence binderName)
    {
        switch (access)
        {
            case BOARD_NO_ACCESS:
            case BOARD_READ:
            {
                if (activity instanceof MediaPickerActivity)
                {
                    ((MediaPickerActivity) activity).showAlert(R.string.Request_Failed, ApplicationDelegate.getFormattedString(R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder, new Object[]{ TextUtils.isEmpty(binderName)?"":binderName}));
                }
                return false;
            }
            default:
                return true;
        }
    }
    
    /**
     * Codes 10103 and 10002 return false; every other code, including 0, returns true.
     */
    public static boolean isNonFatalError(int errorCode)
    {
        if ((errorCode == 10103) || (errorCode == 10002))
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * A null bundle returns false before the code is checked. Codes 100, 110, 120 and 130 store a
     * string resource id under "message" and return true; any other code writes nothing and
     * returns false.
     */
    public static boolean putLimitMessage(Context context, int errorCode, String errorMessage, Bundle data)
    {
        if (data == null)
        {
            return false;
        }
        
        switch (errorCode)
        {
            case 100:
                data.putInt("message", R.string.You_have_reached_the_limit_on_the_number_of_binders_allowed);
                return true;
            case 110:
                data.putInt("message", R.string.You_have_reached_the_limit_on_the_number_of_pages_allowed_in_a_binder);
                return true;
            case 120:
                data.putInt("message", R.string.You_have_reached_the_limit_on_number_of_participants_allowed);
                return true;
            case 130:
                data.putInt("message", R.string.You_have_reached_the_limit_on_number_of_participants_allowed_in_this_Meet_Please_inform_the_Belrazo_Meet_host);
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Returns true for every context.
     */
    public static boolean isAllowed(Context context)
    {
    	return true;
    }
    
    /**
     * Code 20 shows nothing, 408 shows the timeout message, and any other code shows the
     * existing-account message.
     */
    public static void showSignUpError(Context context, int error)
    {
        switch (error)
        {
            case 20:
                break;
            case 408:
                MXAlertDialog.showSimpleMessage(context,
                                context.getString(R.string.Timeout_Connect_To_Server), null);
                break;
            default:
                MXAlertDialog.showSimpleMessage(context, context.getString(R.string.There_is_already_an_account_with_this_email_address), null);
                break;
        }
    }
    
    /**
     * Code 20 shows nothing, 408 shows the timeout message, and any other code shows the incorrect
     * email or password message.
     */
    public static void showLoginError(Context context, int error)
    {
        switch (error)
        {
            case 20:
                break;
            case 408:
                MXAlertDialog.showSimpleMessage(context,
                		        context.getString(R.string.Timeout_Connect_To_Server), null);
                break;
            default:
                MXAlertDialog.showSimpleMessage(context, context.getString(R.string.Incorrect_email_or_password_Please_verify_and_try_again), null);
                break;
        }
    }
    
    /**
     * Shows a message for known sharing errors.
     * @return false when a message was shown, true otherwise
     */
    public static boolean handleShareError(Context context, int error)
    {
		// Starts as true, so an unrecognised code reports true and shows nothing. For example,
		// 10001 shows an empty progress indicator and returns false.
		boolean isHandled = true;
		switch (error)
		{
			case 10002:
				AppUtils.showLongToast(context,
						R.string.The_link_is_not_ready_for_sharing_Please_try_again_later_);
				isHandled = false;
				break;
			case 10001:
				ProgressHud.showEmpty(context);
				isHandled = false;
				break;
			case 10103:
				AppUtils.showLongToast(
						context,
						R.string.There_is_a_problem_connecting_to_the_network_Please_check_your_network_connectivity_and_try_again);
				isHandled = false;
				break;
			default:
				break;
		}

		return isHandled;
    }
}
