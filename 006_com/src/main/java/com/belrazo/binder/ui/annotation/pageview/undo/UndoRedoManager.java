/*
 * Single shared holder of undo and redo stacks of UndoableAction. pushUndo and clear change the
 * stacks and then report each stack's emptiness to the attached PageControl. replaceId walks every
 * stored action in both stacks and renames matching element ids in place, in the single elements
 * and in the lists.
 */
package com.belrazo.binder.ui.annotation.pageview.undo;

import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.util.Log;
import com.syvilor.element.SvgElement;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * to manage undo-redo actions of an UndoableAction
 */
public final class UndoRedoManager {
    public boolean enabled = false;

    private Deque<UndoableAction> undoStack;
    private Deque<UndoableAction> redoStack;

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static UndoRedoManager instance = new UndoRedoManager();

    /**
     * May stay null, in which case state updates are skipped; setting a control does not itself
     * refresh its state.
     */
    private PageControl pageControl;

    public static UndoRedoManager getInstance() {
        return instance;
    }

    private UndoRedoManager() {
        undoStack = new ArrayDeque<>();
        redoStack = new ArrayDeque<>();
    }

    public final void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    public final void pushUndo(UndoableAction undoableAction) {
        Log.d("UndoRedoManager", "pushUndo() called with: undoableAction = [" + undoableAction + "]");
        // ArrayDeque.push adds at the head and rejects null, so a null action throws
        // NullPointerException before any state update.
        undoStack.push(undoableAction);
        updateButtonStates();
    }

    private void updateButtonStates() {
        if (pageControl != null) {
            // Undo-stack emptiness drives setScrollable and redo-stack emptiness drives
            // setZoomable.
            pageControl.setScrollable(!undoStack.isEmpty());
            pageControl.setZoomable(!redoStack.isEmpty());
        }
    }

    public final void clear() {
        undoStack.clear();
        redoStack.clear();
        updateButtonStates();
    }

    private static void updateElementId(SvgElement element, String fromId, String toId) {
        // A null fromId or a null element matches nothing; toId may be null and is written as is.
        if (fromId != null && element != null && fromId.equals(element.getUniqueId())) {
            element.setUniqueId(toId);
        }
    }

    private void replaceIdInActions(Iterator<UndoableAction> iList, String fromId, String toId) {
        while (iList.hasNext()) {
            UndoableAction action = iList.next();
            updateElementId(action.mOldSvgElement, fromId, toId);
            updateElementId(action.mNewSvgElement, fromId, toId);
            if (action.mOldSvgElementList != null) {
                for (SvgElement element : action.mOldSvgElementList) {
                    updateElementId(element, fromId, toId);
                }
            }
            if (action.mNewSvgElementList != null) {
                for (SvgElement element : action.mNewSvgElementList) {
                    updateElementId(element, fromId, toId);
                }
            }
        }
    }

    /**
     * Rewrites the id in both stacks in place, in the single-element fields and in the element
     * lists.
     */
    public final void replaceId(String fromId, String toId) {
        // Each iterator starts at the most recently pushed action of its stack.
        replaceIdInActions(undoStack.iterator(), fromId, toId);
        replaceIdInActions(redoStack.iterator(), fromId, toId);
    }
}
