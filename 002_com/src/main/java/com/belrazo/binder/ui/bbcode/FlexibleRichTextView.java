package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.util.EditTagUtil;
import com.belrazo.binder.ui.util.MentionMeUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;
import com.bumptech.glide.Glide;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows a BBCode text: inline styles, colours and links as styled text, and images, quotes,
 * link buttons and action buttons ([mxButton]) as views of their own, top to bottom. A text that
 * ends with the edit tag gets the "(edited)" mark.
 */
public class FlexibleRichTextView extends LinearLayout {

    public static final int NORMAL_STYLE = 0;
    /**
     * Buttons are drawn in the text colour on a clear background, for text on a coloured bubble.
     */
    public static final int FG_STYLE = 1;

    public interface OnViewClickListener {
        /**
         * The image view carries its URL under R.id.tag_img_url and its link, if any, under
         * R.id.tag_img_link.
         */
        void onImgClick(ImageView imageView);

        void onAttClick(Attachment attachment);

        void onQuoteButtonClick(View view, boolean collapsed);

        /**
         * The button carries its callback, payload, text and client id under R.id.tag_key_1 to
         * R.id.tag_key_4.
         */
        void onMxButtonClick(View view);

        void onRootViewClick(View view);

        boolean onRootViewLongClick(View view);
    }

    private static final String EDIT_TAG = "~!@#_EDIT_TAG_~!@#";
    private static final int QUOTE_COLLAPSED_LINES = 3;

    private static final Pattern BLOCKS = Pattern.compile(
            "\\[img([^\\]]*)\\]([\\S\\s]+?)\\[/img\\]"
                    + "|\\[quote(?:=[^\\]]*)?\\]([\\S\\s]+?)\\[/quote\\]"
                    + "|\\[button=([^\\]]+)\\]([\\S\\s]+?)\\[/button\\]"
                    + "|\\[mxButton=([^\\]]+)\\]([\\S\\s]+?)\\[/mxButton\\]",
            Pattern.CASE_INSENSITIVE);

    /**
     * Inline BBCode and the HTML that Html.fromHtml styles it with.
     */
    private static final String[][] INLINE_TAGS = {
            {"(?i)\\[b\\]", "<b>"}, {"(?i)\\[/b\\]", "</b>"},
            {"(?i)\\[i\\]", "<i>"}, {"(?i)\\[/i\\]", "</i>"},
            {"(?i)\\[u\\]", "<u>"}, {"(?i)\\[/u\\]", "</u>"},
            {"(?i)\\[s\\]", "<strike>"}, {"(?i)\\[/s\\]", "</strike>"},
            {"(?i)\\[code\\]", "<tt>"}, {"(?i)\\[/code\\]", "</tt>"},
            {"(?i)\\[color=(?:\"|&quot;)?([^\\]\"]+?)(?:\"|&quot;)?\\]", "<font color=\"$1\">"}, {"(?i)\\[/color\\]", "</font>"},
            {"(?i)\\[url=(?:\"|&quot;)?([^\\]\"]+?)(?:\"|&quot;)?\\]", "<a href=\"$1\">"}, {"(?i)\\[/url\\]", "</a>"},
            {"(?i)\\[li\\]", "&#8226; "}, {"(?i)\\[/li\\]", "<br>"},
            {"(?i)\\[/?(list|ul|ol|center|left|right|table|tr|td|th)\\]", ""},
            {"(?i)\\[size=[^\\]]*\\]", ""}, {"(?i)\\[/size\\]", ""},
    };

    private CharSequence text = "";
    private int textColor = 0;
    private int linkTextColor = 0;
    private int buttonStyle = NORMAL_STYLE;
    private OnViewClickListener onViewClickListener;
    private boolean imgClickable = false;
    private boolean needHighLightMentionMe = true;
    private boolean linkClickable = true;
    private int maxLines = 0;
    private TextUtils.TruncateAt ellipsize = null;
    private int contentWidth = 0;
    private int maxWidth = 0;

    public FlexibleRichTextView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public FlexibleRichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public FlexibleRichTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public void setText(CharSequence text) {
        this.text = text == null ? "" : text;
        render();
    }

    public void setTextColor(int color) {
        textColor = color;
        render();
    }

    public void setLinkTextColor(int color) {
        linkTextColor = color;
        render();
    }

    public void setButtonStyle(int style) {
        buttonStyle = style;
        render();
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        onViewClickListener = listener;
    }

    public void setImgClickable(boolean clickable) {
        imgClickable = clickable;
    }

    public void setNeedHighLightMentionMe(boolean need) {
        needHighLightMentionMe = need;
        render();
    }

    public void setLinkClickable(boolean clickable) {
        linkClickable = clickable;
        render();
    }

    public void setMaxLines(int lines) {
        maxLines = lines;
        render();
    }

    public void setEllipsize(TextUtils.TruncateAt where) {
        ellipsize = where;
        render();
    }

    /**
     * The width images are fitted into, in pixels; 0 leaves them at their own size.
     */
    public void setContentWidth(int width) {
        contentWidth = width;
    }

    public void setMinWidth(int width) {
        setMinimumWidth(width);
    }

    public void setMaxWidth(int width) {
        maxWidth = width;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxWidth > 0 && MeasureSpec.getSize(widthMeasureSpec) > maxWidth) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth,
                    mode == MeasureSpec.UNSPECIFIED ? MeasureSpec.AT_MOST : mode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void render() {
        removeAllViews();
        String content = text.toString();
        boolean edited = content.endsWith(EDIT_TAG);
        if (edited) {
            content = content.substring(0, content.length() - EDIT_TAG.length());
        }
        content = BBCodeMaps.bbcodeListParse(content);
        for (Map.Entry<String, String> entry : BBCodeMaps.getCovertMap().entrySet()) {
            content = content.replaceAll(entry.getKey(), entry.getValue());
        }
        Matcher matcher = BLOCKS.matcher(content);
        int position = 0;
        while (matcher.find()) {
            addText(content.substring(position, matcher.start()), false);
            if (matcher.group(2) != null) {
                addImage(parseAttributes(matcher.group(1)), matcher.group(2).trim());
            } else if (matcher.group(3) != null) {
                addQuote(matcher.group(3));
            } else if (matcher.group(5) != null) {
                addLinkButton(matcher.group(4).trim(), matcher.group(5));
            } else {
                addMxButton(parseAttributes(matcher.group(6)), matcher.group(7));
            }
            position = matcher.end();
        }
        addText(content.substring(position), edited);
    }

    private void addText(String bbcode, boolean edited) {
        String segment = bbcode.replaceAll("^\\n|\\n$", "");
        if (segment.length() == 0 && !edited) {
            return;
        }
        SpannableStringBuilder styled = new SpannableStringBuilder(toStyledText(segment));
        if (needHighLightMentionMe) {
            MentionMeUtil.wrapText(styled);
        }
        if (styled.getSpans(0, styled.length(), URLSpan.class).length == 0) {
            Linkify.addLinks(styled, Linkify.WEB_URLS);
        }
        if (edited) {
            styled = EditTagUtil.getEditTagString(styled);
        }
        TextView textView = createTextView();
        textView.setText(styled);
        if (maxLines > 0) {
            textView.setMaxLines(maxLines);
        }
        if (ellipsize != null) {
            textView.setEllipsize(ellipsize);
        }
        addView(textView);
    }

    private void addQuote(String bbcode) {
        SpannableStringBuilder quote = new SpannableStringBuilder(toStyledText(bbcode.trim()));
        quote.setSpan(new LeadingMarginSpan.Standard(UIDevice.dip2px(getContext(), 10f)), 0, quote.length(),
                Spannable.SPAN_PARAGRAPH);
        final TextView quoteView = createTextView();
        quoteView.setText(quote);
        quoteView.setTextColor(Color.GRAY);
        quoteView.setMaxLines(QUOTE_COLLAPSED_LINES);
        quoteView.setEllipsize(TextUtils.TruncateAt.END);
        quoteView.setTag(Boolean.TRUE);
        quoteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean collapsed = !Boolean.TRUE.equals(quoteView.getTag());
                quoteView.setTag(collapsed);
                quoteView.setMaxLines(collapsed ? QUOTE_COLLAPSED_LINES : Integer.MAX_VALUE);
                if (onViewClickListener != null) {
                    onViewClickListener.onQuoteButtonClick(quoteView, collapsed);
                }
            }
        });
        addView(quoteView);
    }

    private void addImage(Map<String, String> attributes, String url) {
        final FImageView imageView = new FImageView(getContext());
        imageView.setAdjustViewBounds(true);
        imageView.setTag(R.id.tag_img_url, url);
        imageView.setTag(R.id.tag_img_link, attributes.get("link"));
        int width = parseInt(attributes.get("width"));
        int height = parseInt(attributes.get("height"));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (width > 0 && height > 0) {
            if (contentWidth > 0 && width > contentWidth) {
                height = height * contentWidth / width;
                width = contentWidth;
            }
            params.width = width;
            params.height = height;
        } else if (contentWidth > 0) {
            imageView.setMaxWidth(contentWidth);
        }
        imageView.setLayoutParams(params);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imgClickable && onViewClickListener != null) {
                    onViewClickListener.onImgClick(imageView);
                } else {
                    onRootClick();
                }
            }
        });
        imageView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onRootLongClick();
            }
        });
        addView(imageView);
        Glide.with(getContext()).load(url).into(imageView);
    }

    private void addLinkButton(final String link, String label) {
        Button button = createButton(Html.fromHtml(toHtml(label)));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    UIDevice.openURL(getContext(), new URL(link));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        });
        addView(button);
    }

    /**
     * [mxButton=callback payload=... client_id=...]text[/mxButton]
     */
    private void addMxButton(Map<String, String> attributes, String label) {
        Button button = createButton(Html.fromHtml(toHtml(label)));
        button.setTag(R.id.tag_key_1, attributes.get(""));
        button.setTag(R.id.tag_key_2, attributes.get("payload"));
        button.setTag(R.id.tag_key_3, label);
        button.setTag(R.id.tag_key_4, attributes.get("client_id"));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onViewClickListener != null) {
                    onViewClickListener.onMxButtonClick(v);
                }
            }
        });
        addView(button);
    }

    private TextView createTextView() {
        TextView textView = new TextView(getContext());
        if (textColor != 0) {
            textView.setTextColor(textColor);
        }
        if (linkTextColor != 0) {
            textView.setLinkTextColor(linkTextColor);
        }
        if (linkClickable) {
            textView.setMovementMethod(LocalLinkMovementMethod.getInstance());
        }
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRootClick();
            }
        });
        textView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onRootLongClick();
            }
        });
        return textView;
    }

    private Button createButton(CharSequence label) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        if (buttonStyle == FG_STYLE) {
            button.setBackgroundColor(Color.TRANSPARENT);
            if (textColor != 0) {
                button.setTextColor(textColor);
            }
        }
        return button;
    }

    private void onRootClick() {
        if (onViewClickListener != null) {
            onViewClickListener.onRootViewClick(this);
        } else {
            performClick();
        }
    }

    private boolean onRootLongClick() {
        if (onViewClickListener != null) {
            return onViewClickListener.onRootViewLongClick(this);
        }
        return performLongClick();
    }

    private static CharSequence toStyledText(String bbcode) {
        return Html.fromHtml(toHtml(bbcode));
    }

    /**
     * Inline BBCode to HTML. Tags that have no inline form keep only their content.
     */
    private static String toHtml(String bbcode) {
        String html = TextUtils.htmlEncode(bbcode);
        for (String[] tag : INLINE_TAGS) {
            html = html.replaceAll(tag[0], tag[1]);
        }
        for (Map.Entry<String, String> entry : BBCodeMaps.getFilterMap().entrySet()) {
            html = html.replaceAll(entry.getKey(), entry.getValue());
        }
        return html.replace("\n", "<br>");
    }

    /**
     * " width=100 height=200" or "=callback payload=x": the value right after "=" is stored
     * under "", each key=value pair under its key.
     */
    private static Map<String, String> parseAttributes(String attributes) {
        Map<String, String> values = new HashMap<>();
        if (attributes == null) {
            return values;
        }
        String rest = attributes.trim();
        if (rest.startsWith("=")) {
            rest = rest.substring(1);
        }
        for (String token : rest.trim().split("\\s+")) {
            int equals = token.indexOf('=');
            if (equals < 0) {
                if (!values.containsKey("") && token.length() > 0) {
                    values.put("", unquote(token));
                }
            } else {
                values.put(token.substring(0, equals), unquote(token.substring(equals + 1)));
            }
        }
        return values;
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
