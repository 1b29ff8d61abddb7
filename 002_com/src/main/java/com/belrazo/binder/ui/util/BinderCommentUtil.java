/*
 * Reads display text from binder comments and collects the distinct commenters of a list. It also
 * checks whether a comment is still within an edit or delete window, measured against the current
 * user's server time.
 */
package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

import java.util.ArrayList;
import java.util.List;

public class BinderCommentUtil {

    /**
     * Prefers rich text and falls back to plain text. It returns "" rather than null when both are
     * empty; the comment itself must not be null.
     */
    public static String getComment(BinderComment comment) {
        String richText;
        if(!TextUtils.isEmpty(comment.getRichText())) {
            richText = comment.getRichText();
        } else {
            richText = comment.getText();
        }
        return TextUtils.isEmpty(richText)? "" : richText;
    }

    public static String getNormalComment(BinderComment comment) {
        String richText = comment.getText();
        return TextUtils.isEmpty(richText)? "" : richText;
    }


    public static boolean isAudioComment(BinderComment comment) {
        if(comment == null) {
            return false;
        }
        return comment.hasMedia();
    }

    /**
     * Keeps commenters in first-seen order and drops later entries that match by reference or by
     * user id. A null comments list gives an empty list.
     */
    public static List<BinderMember> getCommenters(List<BinderComment> comments) {
        List<BinderMember> list = new ArrayList<>();
        if (comments != null) {
            for (BinderComment comment : comments) {
                BinderMember commenter = comment.getCommenter();
                if(!isMemberContains(list,commenter)){
                    list.add(commenter);
                }
            }
        }
        return list;
    }

    /**
     * A member matches by reference or by equal user id. A null list or null subMember always
     * gives false.
     */
    public static boolean isMemberContains(List<BinderMember> list, BinderMember subMember) {
        if (list != null && subMember != null) {
            for (BinderMember member : list) {
                if(member == subMember){
                    return true;
                }
                if(member != null && TextUtils.equals(member.getUserId(),subMember.getUserId())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * An editable value of -1 means no limit. Otherwise the gap is taken as an absolute value, so
     * creation times ahead of server time are also checked. For example, created at 1000, server
     * time 1500 and editable 400 gives a gap of 500 > 400, so the result is false.
     */
    public static boolean isEditOrDeleteTimeValid(BinderComment comment, long editable) {
        if (comment == null) {
            return false;
        }
        long currentTime = MyProfileInteractorImpl.getInstance().getCurrentUser().getServerTime();
        if (editable!=-1&&(Math.abs(currentTime - comment.getCreatedTime()) > editable)) {
            return false;
        }
        return true;
    }
}
