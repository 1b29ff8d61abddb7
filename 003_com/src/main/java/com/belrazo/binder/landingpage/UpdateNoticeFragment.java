/*
 * Fills the NewVersionFragment screen with a fixed title and body text, and makes its OK button
 * finish the hosting activity.
 */
package com.belrazo.binder.landingpage;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.belrazo.binder.R;
import com.belrazo.binder.util.AppUtils;

public class UpdateNoticeFragment extends NewVersionFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupOkButton(view);
    }

    private void setupOkButton(View view) {
        Button btn = (Button) view.findViewById(R.id.btn_ok);
        // If the layout has no btn_ok, no listener is set and nothing on this screen finishes the
        // activity.
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.finishActivity(getActivity());
                }
            });
        }
    }

    @Override
    protected String getTitleText() {
        return "There is a new Version!";
    }

    @Override
    protected String getContentText() {
        return "Testing update :\n" +
                "1.aaa\n" +
                "2.bbb\n" +
                "3.ccc";
    }
}
