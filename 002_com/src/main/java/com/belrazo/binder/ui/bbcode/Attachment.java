package com.belrazo.binder.ui.bbcode;

/**
 * An attachment item of a rich text, as reported to FlexibleRichTextView.OnViewClickListener
 * when it is tapped.
 */
public class Attachment {
}
