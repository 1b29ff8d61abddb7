package com.belrazo.binder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.activity.MediaPickerActivity;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.widget.AlertBuilder;

import java.util.Map;

/**
 * Dialog ids 110 and 111 share the invite builder, and 112 uses the meet builder. The builders are
 * made in onCreateDialog and filled in again each time onPrepareDialog runs.
 */
public class BoardInviteDialogActivity extends MediaPickerActivity
{
    
    private AlertBuilder inviteDialog;
    private AlertBuilder meetDialog;
    
    /**
     * Runs after onCreateDialog for the same id, so the builder fields are normally set by now.
     * The null checks below skip filling if they are not.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        switch (id)
        {
            case 110:
            {
                // Expects the launching Intent under "data". The binder id comes from the
                // "boardid" entry parsed from the URI's token parameter. With no URI or an
                // unparsable token, the dialog keeps its previous content.
                Intent intent = (Intent) args.get("data");
                Uri uri = intent.getData();
                if (uri == null)
                {
                    break;
                }
                String token = uri.getQueryParameter("token");
                Map info = ApplicationDelegate.getClient().getBoardService().parseInvitationToken(token);
                if (info == null)
                {
                    break;
                }
                String boardId = (String) info.get("boardid");
                showBoardInvite(boardId);
                break;
            }
            
            case 111:
            {
                // Id 111 takes the binder id straight from args, with no link parsing.
                if(args == null)
                    break;
                String boardId = args.getString("board_id");
                showBoardInvite(boardId);
                break;
            }
            case 112:
            {
                prepareAlertDialog(args);
                break;
            }
            
            default:
                super.onPrepareDialog(id, dialog, args);
                break;
        }
    }
    
    private void prepareAlertDialog(Bundle args)
    {
        
        if(args == null)
            return;
        
        // Only "MIA" and "MVA" fill the meet dialog. Any other key leaves it as it was last
        // prepared.
        String locKey = args.getString("action_loc_key");
        if("MIA".equals(locKey))
        {
            // Final because the click listener captures it.
            final String sessionKey = args.getString("session_key");
            
            String operaterName = args.getString("arg1");
            String operaterEmail = args.getString("arg2");
            
            String message = ApplicationDelegate.getFormattedString(R.string._invited_you_to_join_the_Meet,new Object[]{operaterName,operaterEmail});
            
            
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    joinMeet(sessionKey);
                }
            };
            
            if(meetDialog != null)
            {
                meetDialog.setTitleRes(R.string.Meet);
                meetDialog.setMessage(message);
                meetDialog.setPositiveButton(R.string.Join, listener);
                // Not Now has no listener, so it only dismisses the dialog.
                meetDialog.setNegativeButton(R.string.Not_Now, null);
            }
        }
        else if("MVA".equals(locKey))
        {
            final String boardId = args.getString("board_id");
            // Without a binder id the meet dialog is left unfilled.
            if(TextUtils.isEmpty(boardId))
                return;
            
            String operaterName = args.getString("arg1");
            String operaterEmail = args.getString("arg2");
            String boardName = args.getString("arg3");
            
            String message = ApplicationDelegate.getFormattedString(R.string._has_invited_you_for_a_Meet_,new Object[]{operaterName,operaterEmail,boardName});
            
            // One listener serves both buttons and tells them apart by which. Accept calls
            // acceptInvitation and decline calls declineInvitation for this binder.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        CategoryManager.getInstance().acceptInvitation(boardId);
                    }
                    else if (which == DialogInterface.BUTTON_NEGATIVE)
                    {
                        CategoryManager.getInstance().declineInvitation(boardId);
                    }
                }
            };
            
            if(meetDialog != null)
            {
                meetDialog.setTitleRes(R.string.Meet);
                meetDialog.setMessage(message);
                meetDialog.setPositiveButton(R.string.Accept, listener);
                meetDialog.setNegativeButton(R.string.Decline, listener);
            }
        }
    }
    
    /**
     * Fills the invite dialog only for a binder known to CategoryManager. An unknown id leaves the
     * dialog unchanged.
     */
    private void showBoardInvite(final String boardId)
    {
        final BoardItem3 boardItem = CategoryManager.getInstance().findBinderById(boardId);
        if (boardItem == null)
        {
            return;
        }
        
        String name = boardItem.getBoardName();
        String message = ApplicationDelegate.getFormattedString(R.string.You_are_invited_as_member_of_the_Binder, new Object[]{name});

        final DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener()
        {
            
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // After acceptInvitation, if the host registered an open-chat listener, it is asked
                // to open this binder with target view 0.
                CategoryManager.getInstance().acceptInvitation(boardId);
                if (MXUICustomizer.getOpenChatEventListener() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
                    MXUICustomizer
                            .getOpenChatEventListener()
                            .intentToOpenBinder(
                                    boardId,
                                    bundle);

                }
            }
        };
        final DialogInterface.OnClickListener declineListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                CategoryManager.getInstance().declineInvitation(boardId);
            }
        };
        if(inviteDialog != null)
        {
            inviteDialog.setTitleRes(R.string.Invite);
            inviteDialog.setMessage(message);
            inviteDialog.setPositiveButton(R.string.Accept, acceptListener);
            inviteDialog.setNegativeButton(R.string.Decline, declineListener);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        // Ids 110 and 111 both build a fresh invite builder in the same field, so the most
        // recently created dialog is the one that gets filled.
        switch (id)
        {
            
            case 110:
                return createInviteDialog();
            case 111:
                return createInviteDialog();
            case 112:
                return createMeetDialog();
        }
        return super.onCreateDialog(id, args);
    }
    
    private Dialog createMeetDialog()
    {
        // Kept in a field so onPrepareDialog can fill it later.
        meetDialog = new AlertBuilder(this);
        return meetDialog.getDialog();
    }
    
    private void joinMeet(String sessionKey)
    {
        // A null or empty session key joins nothing.
        if(!StringUtils.isEmpty(sessionKey))
        {
            MeetManager.joinCallById(sessionKey, null);
        }
    }
    
    private Dialog createInviteDialog()
    {
        // Kept in a field so onPrepareDialog and showBoardInvite can fill it later.
        inviteDialog = new AlertBuilder(this);
        return inviteDialog.getDialog();
    }
    
    protected boolean isMeetEnabled()
    {
        // Always false in this class.
        return false;
    }
}
