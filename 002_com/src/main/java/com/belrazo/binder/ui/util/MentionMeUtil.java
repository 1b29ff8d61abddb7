/*
 * Highlights mentions of the current user in message text. Each occurrence of "@" followed by the
 * user's name, first name or any of the user's team names gets a background span in the branding
 * color and a white text span. All match ranges are collected first, then the spans are applied to
 * the same builder that is returned.
 */
package com.belrazo.binder.ui.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

public class MentionMeUtil {

    /**
     * Copies text into a new builder, so the caller's CharSequence keeps no spans from this call.
     */
    public static SpannableStringBuilder wrapText(CharSequence text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        wrapText(builder);
        return builder;
    }

    /**
     * Adds spans to builder in place and returns the same object.
     */
    public static SpannableStringBuilder wrapText(SpannableStringBuilder builder) {
        List<Integer> startIndexs = new ArrayList<>();
        List<Integer> endIndexs = new ArrayList<>();
        int indexArraySize = 0;
        int startIndex = 0;
        String strText = builder.toString();
        Me me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        String tagMe = "@" + me.getName();
            // Each pass finds the next match in the text not yet searched, and startIndex counts
            // how much of the original text has been cut off. Example with tag "@Ann" and text "x
            // @Ann y @Ann": the first match is stored as 2..6 and the text becomes " y @Ann". The
            // second match is found at 3 and stored as 9..13.
            while (strText.contains(tagMe)) {
                startIndexs.add(strText.indexOf(tagMe) + startIndex);
                startIndex += strText.indexOf(tagMe) + tagMe.length();
                endIndexs.add(startIndex);
                strText = strText.substring(strText.indexOf(tagMe) + tagMe.length());
                indexArraySize ++;
            }
        strText = builder.toString();
        startIndex = 0;
        // Same scan, restarted at the beginning, for the first name. When the full name starts
        // with the first name, both scans record ranges over the same text, and each range gets
        // its own spans.
        tagMe = "@" + me.getFirstName();
        while (strText.contains(tagMe)) {
            startIndexs.add(strText.indexOf(tagMe) + startIndex);
            startIndex += strText.indexOf(tagMe) + tagMe.length();
            endIndexs.add(startIndex);
            strText = strText.substring(strText.indexOf(tagMe) + tagMe.length());
            indexArraySize ++;
        }

        List<UserTeam> teams = me.getTeams();
        for (UserTeam team : teams){
            // each team name is searched in the whole text
            strText = builder.toString();
            startIndex = 0;
            tagMe = "@" + team.getName();
            while (strText.contains(tagMe)) {
                startIndexs.add(strText.indexOf(tagMe) + startIndex);
                startIndex += strText.indexOf(tagMe) + tagMe.length();
                endIndexs.add(startIndex);
                strText = strText.substring(strText.indexOf(tagMe) + tagMe.length());
                indexArraySize ++;
            }
        }

        // startIndexs and endIndexs grow in step, so index i pairs one start with one end.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the highlight.
        for (int i = 0; i < indexArraySize; i ++) {
            BackgroundColorSpan span = new BackgroundColorSpan(OrgBranding.getInstance().getBrandingColor());
            builder.setSpan(span, startIndexs.get(i), endIndexs.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ApplicationDelegate.getColor(R.color.white));
            builder.setSpan(colorSpan, startIndexs.get(i), endIndexs.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }
}
