/*
 * Text view that shows formula-bearing text: it can wrap mentions first, then applies URL spans,
 * and handles a trailing hidden edit tag specially.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.belrazo.binder.ui.util.EditTagUtil;
import com.belrazo.binder.ui.util.MentionMeUtil;
import com.belrazo.binder.ui.widget.emoji.EmojiconTextView;

public class LaTeXtView extends EmojiconTextView {

    public int align;
    private boolean autoWrapMentions = true;

    public LaTeXtView(Context context, boolean autoWrapMentions) {
        super(context);
        this.autoWrapMentions = autoWrapMentions;
    }

    public void setTextWithFormula(TextWithFormula text) {
        // 18 characters long, which matches the fixed length removed below.
        String hiddenTag = "~!@#_EDIT_TAG_~!@#";
        if (autoWrapMentions) {
            // Happens before the tag check, so the tag test sees the mention-wrapped text.
            MentionMeUtil.wrapText(text);
        }
        // The cast requires the text to be a SpannableStringBuilder. The tag is found anywhere in
        // the text, but only the last 18 characters are removed.
        if (((SpannableStringBuilder) text).toString().contains(hiddenTag)) {
            // strip the trailing 18-character edit tag
            text.replace(text.length() - 18, text.length(), "");

            super.setText(EditTagUtil.setUrlSpan(EditTagUtil.getEditTagString(text)));
        } else {
            super.setText(EditTagUtil.setUrlSpan(text));
        }
    }
}
