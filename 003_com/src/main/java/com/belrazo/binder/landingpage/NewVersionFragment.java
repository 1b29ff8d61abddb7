/*
 * Template for a screen with a title in the action bar and a block of text in the body, both
 * supplied by subclasses. The body text is set once after the view is created, while the title is
 * read whenever the action bar config is applied.
 */
package com.belrazo.binder.landingpage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.ui.widget.ActionBarView;

public abstract class NewVersionFragment extends QueuedFragment implements ActionBarProvider {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_version, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupContentText(view);
    }

    private void setupContentText(View view) {
        TextView contentText = (TextView) view.findViewById(R.id.tv_content);
        // The content view is optional; without it the text is not shown.
        if(contentText != null) {
            contentText.setText(getContentText());
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean fromActivityResult) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                // getTitleText runs when configure is called, not when the config object is built.
                actionBar.setTitle(getTitleText());
            }
        };
    }

    protected abstract String getTitleText();

    protected abstract String getContentText();
}
