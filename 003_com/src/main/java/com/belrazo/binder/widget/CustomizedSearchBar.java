/*
 * Builds a search bar from an inflated layout holding a text field, a cancel button and a delete
 * image, and turns their events into SearchEventListener callbacks. Every edit reports the field's
 * full text, and emptying the field hides the keyboard. The keyboard's done action submits the
 * search and hides the keyboard. Cancel clears focus and hides the keyboard, while delete empties
 * the field. Cancel, delete and text-change handling run only while a listener is set.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.util.AndroidUtils;

public class CustomizedSearchBar extends RelativeLayout implements TextWatcher, KeyListener,
        View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {

    private EditText filterEdit;
    private Button cancelButton;
    private ImageView deleteButton;

    public interface SearchEventListener {
        void onCancelled(CustomizedSearchBar bar);

        void onSearchCleared(CustomizedSearchBar bar);

        void onSearchTextChanged(CustomizedSearchBar bar, String s);

        void onTextEditStarted(CustomizedSearchBar bar);

        void onSearchSubmitted(CustomizedSearchBar bar);
    }

    SearchEventListener eventListener;

    public void setEventListener(SearchEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public CustomizedSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.inflateLayout(context);
    }

    protected void inflateLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaches the layout to this bar, so the returned view is the bar itself and bindViews
        // finds the parts among its children.
        View view = inflater.inflate(R.layout.layout_search_view, this, true);
        this.bindViews(view);
    }

    protected void bindViews(View v) {
        this.cancelButton = (Button) v.findViewById(R.id.btn_cancel);
        this.deleteButton = (ImageView) v.findViewById(R.id.iv_delete);
        this.filterEdit = (EditText) v.findViewById(R.id.et_filter);
        // Each part is wired only if the layout contains it, so a layout lacking an id just loses
        // that behavior.
        if (null != this.cancelButton) {
            this.cancelButton.setOnClickListener(this);
            this.cancelButton.setFocusable(true);
        }
        if (null != this.deleteButton) {
            this.deleteButton.setOnClickListener(this);
        }
        if (null != this.filterEdit) {
            this.filterEdit.addTextChangedListener(this);
            this.filterEdit.setOnFocusChangeListener(this);
            this.filterEdit.setOnEditorActionListener(this);
        }
    }

    public void setHint(int resId) {
        if (null != this.filterEdit) {
            this.filterEdit.setHint(resId);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cancel) {
            if (this.eventListener != null) {
                this.eventListener.onCancelled(this);
                this.filterEdit.clearFocus();
                AndroidUtils.hideKeyboard(v.getContext(), v);
            }
        } else if (v.getId() == R.id.iv_delete) {
            if (this.eventListener != null) {
                // The listener hears onSearchCleared first. setText("") then fires the text
                // watcher, so onTextEditStarted and onSearchTextChanged with an empty string
                // follow, and the keyboard is hidden.
                this.eventListener.onSearchCleared(this);
                this.filterEdit.setText("");
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Runs before every change, not only the first, so onTextEditStarted repeats for each
        // edit.
        if (this.eventListener != null) {
            this.eventListener.onTextEditStarted(this);
            this.onSearchFocused();
        }
    }

    private void onSearchFocused() {
    }

    private void hideKeyboard() {
        AndroidUtils.hideKeyboard(getContext(), this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (this.eventListener != null) {
            this.eventListener.onSearchTextChanged(this, this.filterEdit.getText().toString());
            // The text becomes empty when the last character is deleted or the delete image clears
            // it; the keyboard is then hidden.
            if (s.length() == 0) {
                this.hideKeyboard();
            }
        }
    }

    @Override
    public void clearMetaKeyState(View view, Editable content, int states) {
    }

    @Override
    public int getInputType() {
        return 0;
    }

    @Override
    public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
        // Enter submits the search, and returning true for every key marks all of them as handled.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            this.submitSearch();
        }
        return true;
    }

    @Override
    public boolean onKeyOther(View view, Editable text, KeyEvent event) {
        return true;
    }

    @Override
    public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            this.onSearchFocused();
        } else {
            // Losing focus, as after cancel's clearFocus, hides the keyboard even when no listener
            // is set.
            this.hideKeyboard();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the done action submits; other actions return false so the field's default handling
        // applies.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitSearch();
            return true;
        }
        return false;
    }

    protected void submitSearch() {
        // The keyboard is hidden before the listener check, so it closes even when nobody is
        // listening.
        AndroidUtils.hideKeyboard(this.getContext(), this);

        if (this.eventListener != null) {
            this.eventListener.onSearchSubmitted(this);
        }
    }
}
