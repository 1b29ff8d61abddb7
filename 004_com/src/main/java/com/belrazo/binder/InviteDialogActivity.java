package com.belrazo.binder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.activity.BaseBinderActivity;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.widget.AlertBuilder;

import java.util.Map;

/**
 * Invitation dialogs use the managed-dialog ids 110, 111 and 112. onCreateDialog makes an empty
 * builder, and onPrepareDialog fills it in each time the dialog is shown.
 */
public class InviteDialogActivity extends BaseBinderActivity {
    private AlertBuilder inviteDialog;
    private AlertBuilder meetDialog;

    protected boolean showsInviteDialog() {
        return false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle arguments) {
        switch (id) {
            case 110: {
                    // For id 110 the board id comes from the "token" query parameter of the
                    // intent's URI. A missing URI or a token that parses to null leaves the dialog
                    // unfilled.
                    Intent intent = (Intent) arguments.get("data");
                    Uri uri = intent.getData();

                    if(uri == null)
                        break;
                    String token = uri.getQueryParameter("token");

                    Map map = ApplicationDelegate.getClient().getBoardService().parseInvitationToken(token);
                    if (map == null)
                        break;
                    showBinderInvite((String) map.get("boardid"));
                }
                break;
            case 111: {
                    if (arguments == null)
                        break;
                    // For id 111 the board id is passed directly, so no token parsing is needed.
                    showBinderInvite(arguments.getString("board_id"));
                    break;
                }
            case 112: {
                showMeetInvite(arguments);
                break;
            }
            default:
                super.onPrepareDialog(id, dialog, arguments);
        }

    }

    /**
     * Only the "MIA" and "MVA" categories fill the dialog. Null arguments or any other category
     * leave it unchanged.
     */
    private void showMeetInvite(Bundle arguments) {
        if (arguments == null)
            return;

        String category = arguments.getString("action_loc_key");
        if ("MIA".equals(category)) {
            final String meetSessionKey = arguments.getString("session_key");

            String host = arguments.getString("arg1");
            String name = arguments.getString("arg2");

            String body = ApplicationDelegate.getFormattedString(R.string._invited_you_to_join_the_Meet, host, name);
            DialogInterface.OnClickListener clkListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    // Only Join has a listener. Not Now just dismisses, so nothing is sent to the
                    // server for a declined plain Meet.
                    joinMeet(meetSessionKey);
                }
            };
            // meetDialog stays null until onCreateDialog has run for id 112. Until then, filling
            // is skipped.
            if (meetDialog != null) {
                meetDialog.setTitleRes(R.string.Meet);
                meetDialog.setMessage(body);
                meetDialog.setPositiveButton(R.string.Join, clkListener);
                meetDialog.setNegativeButton(R.string.Not_Now, null);
            }
        } else if ("MVA".equals(category)) {
            final String boardId = arguments.getString("board_id");
            // An MVA invite without a board id is not shown, because both accept and decline need
            // the id.
            if(TextUtils.isEmpty(boardId))
                return;
            String host = arguments.getString("arg1");
            String name = arguments.getString("arg2");
            String binder = arguments.getString("arg3");
            String body = ApplicationDelegate.getFormattedString(R.string._has_invited_you_for_a_Meet_, host, name, binder);
            DialogInterface.OnClickListener clkListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    // One listener serves both buttons and tells them apart by which.
                    if (which == DialogInterface.BUTTON_POSITIVE) { //ok
                        CategoryManager.getInstance().acceptInvitation(boardId);
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        CategoryManager.getInstance().declineInvitation(boardId);
                    }
                }
            };
            if (meetDialog != null) {
                meetDialog.setTitleRes(R.string.Meet);
                meetDialog.setMessage(body);
                meetDialog.setPositiveButton(R.string.Accept, clkListener);
                meetDialog.setNegativeButton(R.string.Decline, clkListener);
            }
        }
    }

    /**
     * The board must already be known to CategoryManager, otherwise no invite is shown. Accept also
     * opens the binder; Decline only declines.
     */
    private void showBinderInvite(final String boardId) {
        final BoardItem3 board = CategoryManager.getInstance().findBinderById(boardId);
        if (board == null)
            return;
        String name = board.getBoardName();
        String body = ApplicationDelegate.getFormattedString(R.string.You_are_invited_as_member_of_the_Binder, name);
        DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                CategoryManager.getInstance().acceptInvitation(boardId);
                MXConversationActivity.openBinder(InviteDialogActivity.this, board);
            }
        };
        DialogInterface.OnClickListener declineListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                CategoryManager.getInstance().declineInvitation(boardId);
            }
        };
        if (inviteDialog != null) {
            inviteDialog.setTitleRes(R.string.Invite);
            inviteDialog.setMessage(body);
            inviteDialog.setPositiveButton(R.string.Accept, acceptListener);
            inviteDialog.setNegativeButton(R.string.Decline, declineListener);
        }
    }

    /**
     * Ids 110 and 111 both call createInviteDialog, which replaces the inviteDialog field. The
     * field therefore always refers to the builder of the most recently created invite dialog.
     */
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        switch (id) {
            case 110: {
                dialog = createInviteDialog();
            }
            break;
            case 111: {
                dialog = createInviteDialog();
            }
            break;
            case 112: {
                dialog = createMeetDialog();
            }
            break;
            default: {
                dialog = super.onCreateDialog(id, args);
            }
            break;
        }
        return dialog;
    }

    private Dialog createMeetDialog() {
        meetDialog = new AlertBuilder(this);
        return meetDialog.getDialog();
    }

    private void joinMeet(String sessionKey) {
        // A key that StringUtils treats as empty is ignored.
        if (!StringUtils.isEmpty(sessionKey))
            MeetManager.joinCallById(sessionKey, null);
    }

    private Dialog createInviteDialog() {
        inviteDialog = new AlertBuilder(this);
        return inviteDialog.getDialog();
    }
}
