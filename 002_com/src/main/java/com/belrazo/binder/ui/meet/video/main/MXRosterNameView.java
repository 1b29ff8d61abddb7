/*
 * Builds a one-line name label for a video tile: a square presenter icon followed by white name
 * text that fills the remaining width and is cut with an ellipsis. setName sets the text and shows
 * or hides the icon. updateNameColorForVideoSizie recolors the text from a size code.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.widget.MeetImageView;
import com.belrazo.common.framework.R;

public class MXRosterNameView extends LinearLayout {

    private TextView nameText;
    private MeetImageView presenterIndicator;
    /**
     * Read once from the application context when the class loads, so that context has to be
     * available before first use. The same value sizes the icon square and the text in pixels.
     */
    private static final int nameHeight = ApplicationDelegate.getContext().getResources().getDimensionPixelSize(R.dimen.video_text_name);

    public MXRosterNameView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        presenterIndicator = new MeetImageView(this.getContext());
        presenterIndicator.setImageResource(R.drawable.liveshare_presenter_indicator);
        LinearLayout.LayoutParams params = new LayoutParams(nameHeight, nameHeight);
        presenterIndicator.setLayoutParams(params);
        presenterIndicator.setScaleType(ImageView.ScaleType.CENTER);
        addView(presenterIndicator);

        // Zero width with weight 1 gives the name all the width left after the icon.
        params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        nameText = new TextView(this.getContext());
        addView(nameText);
        nameText.setLayoutParams(params);
        nameText.setTextColor(0xFFFFFFFF);      // White for name label.
        nameText.setSingleLine();
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        nameText.setIncludeFontPadding(false);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX,nameHeight);
    }

    public static int getNameHeight() {
        return nameHeight;
    }

    public void setName(String name, boolean presenter) {
        nameText.setText(name);
        // GONE rather than INVISIBLE, so without the icon the name starts at the left edge.
        if (presenter)
            presenterIndicator.setVisibility(View.VISIBLE);
        else
            presenterIndicator.setVisibility(View.GONE);
    }

    public void updateNameColorForVideoSizie(int videoSize){
        Log.w("MXRosterNameView", "updateNameColorForVideoSizie videoSize=" + videoSize);
        // Size code 2 gives green, 1 gives white, and any other value gives red. Each call is also
        // logged at warn level.
        if(videoSize == 2){
            nameText.setTextColor(0xFF00FF00);//Green
        }else if(videoSize == 1){
            nameText.setTextColor(0xFFFFFFFF);//White
        }else{
            nameText.setTextColor(0xFFFF0000);//Red
        }
    }

}
