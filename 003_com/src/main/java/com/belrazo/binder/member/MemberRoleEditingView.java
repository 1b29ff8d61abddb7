/*
 * A three-way segmented control of toggle buttons for picking a member's role: Editor, Viewer or
 * Delete. Every click goes through onClick, which checks the clicked button with white text and
 * unchecks the other two with accent-colored text. It then tells the optional RoleChangeListener
 * which segment was chosen. The control starts with Editor selected.
 */
package com.belrazo.binder.member;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.belrazo.binder.R;

/**
 * this is a segmented control for edit member role.
 */
public class MemberRoleEditingView extends LinearLayout implements View.OnClickListener {

    /**
     * ToggleButton flips its own checked state on each click before onClick runs. The select
     * methods then set all three states again, so clicking the selected segment keeps it selected.
     */
    private ToggleButton editorButton;
    private ToggleButton viewerButton;
    private ToggleButton deleteButton;

    private RoleChangeListener listener;

    /**
     * Text color for unselected segments; selected segments use white text.
     */
    private int accentColor;

    public void setOnEventListener(RoleChangeListener listener) {
        this.listener = listener;
    }

    public MemberRoleEditingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        accentColor = getResources().getColor(R.color.light_blue);

        createButtons(context);
    }

    private void createButtons(Context context) {
        // All three buttons share these params. Weight 1 on each splits the leftover width equally
        // among them.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.weight = 1;

        editorButton = new ToggleButton(context);
        editorButton.setLayoutParams(params);
        editorButton.setBackgroundResource(R.drawable.segment_blue_left_button);
        editorButton.setTextColor(Color.WHITE);
        editorButton.setTextOn("Editor");
        editorButton.setTextOff("Editor");
        // The initial state matches selectEditor: Editor is checked with white text, and the other
        // two are unchecked with accent text.
        editorButton.setChecked(true);
        this.addView(editorButton);
        editorButton.setOnClickListener(this);

        viewerButton = new ToggleButton(context);
        viewerButton.setLayoutParams(params);
        viewerButton.setBackgroundResource(R.drawable.segment_blue_middle_button);

        viewerButton.setTextOn("Viewer");
        viewerButton.setTextOff("Viewer");
        viewerButton.setTextColor(accentColor);
        viewerButton.setChecked(false);
        this.addView(viewerButton);
        viewerButton.setOnClickListener(this);

        deleteButton = new ToggleButton(context);
        deleteButton.setLayoutParams(params);
        deleteButton.setBackgroundResource(R.drawable.segment_blue_right_button);
        deleteButton.setTextOn("Delete");
        deleteButton.setTextOff("Delete");
        deleteButton.setTextColor(accentColor);
        deleteButton.setChecked(false);
        this.addView(deleteButton);

        deleteButton.setOnClickListener(this);

    }

    /**
     * Visual state is updated before the listener call, so the listener already sees the new
     * checked states. It receives the clicked button as its argument.
     */
    @Override
    public void onClick(View v) {
        if (v == editorButton) {
            selectEditor();
            if (listener != null)
                listener.onEditorSelected(v);
        } else if (v == viewerButton) {
            selectViewer();
            if (listener != null)
                listener.onViewerSelected(v);
        } else if (v == deleteButton) {
            selectDelete();
            if (listener != null)
                listener.onDeleteSelected(v);
        }

    }

    private void selectEditor() {
        editorButton.setChecked(true);
        editorButton.setTextColor(Color.WHITE);
        viewerButton.setChecked(false);
        viewerButton.setTextColor(accentColor);
        deleteButton.setChecked(false);
        deleteButton.setTextColor(accentColor);
    }

    private void selectViewer() {
        editorButton.setChecked(false);
        editorButton.setTextColor(accentColor);
        viewerButton.setChecked(true);
        viewerButton.setTextColor(Color.WHITE);
        deleteButton.setChecked(false);
        deleteButton.setTextColor(accentColor);
    }

    private void selectDelete() {
        editorButton.setChecked(false);
        editorButton.setTextColor(accentColor);
        viewerButton.setChecked(false);
        viewerButton.setTextColor(accentColor);
        deleteButton.setChecked(true);
        deleteButton.setTextColor(Color.WHITE);
    }

    /**
     * Each callback matches one segment and fires only after that segment becomes the selected
     * one.
     */
    public interface RoleChangeListener {
        public void onEditorSelected(View v);

        public void onViewerSelected(View v);

        public void onDeleteSelected(View v);
    }

}
