/*
 * Text input field that, on top of its branding base class, blocks selection and the selection
 * menu. Each constructor calls disableTextMenu once the superclass is set up. Suggestions are
 * always reported as off. On every touch-down, the editor's cursor insertion handle flag is
 * cleared by reflection before normal touch handling runs.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;

import java.lang.reflect.Field;

public class NoMenuTextInputEditText extends BrandingTextInputEditText {

    public NoMenuTextInputEditText(Context context) {
        super(context);
        disableTextMenu();
    }

    public NoMenuTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableTextMenu();
    }

    public NoMenuTextInputEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        disableTextMenu();
    }

    /**
     * Disables the text selection action menu
     */
    private void disableTextMenu() {
        setLongClickable(false);
        setTextIsSelectable(false);
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false stops the action mode from being created, so no selection
                // toolbar appears.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    /**
     * Overrides TextView's public query, so suggestions count as disabled whatever the input type.
     */
    public boolean isSuggestionsEnabled() {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Done on each touch-down and before super sees the event, so the flag is already false
        // while this gesture is handled.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            disableInsertionHandle();
        }

        return super.onTouchEvent(event);
    }

    /**
     * Turns off the editor's insertion controller via reflection so no cursor handle appears.
     */
    private void disableInsertionHandle() {
        // Any failure is swallowed and the default handle behavior stays: a missing field, a
        // refused lookup, or a null editor, which makes the set call throw.
        try {
            Field editorField = TextView.class.getDeclaredField("mEditor");
            if (editorField != null) {
                editorField.setAccessible(true);
                Object editorObject = editorField.get(this);

                Class editorClass = Class.forName("android.widget.Editor");
                Field mInsertionControllerEnabledField = editorClass.getDeclaredField("mInsertionControllerEnabled");
                if (mInsertionControllerEnabledField != null) {
                    mInsertionControllerEnabledField.setAccessible(true);
                    mInsertionControllerEnabledField.set(editorObject, false);
                }
            }
        } catch (Exception ignored) {
            // ignore exception here
        }
    }
}
