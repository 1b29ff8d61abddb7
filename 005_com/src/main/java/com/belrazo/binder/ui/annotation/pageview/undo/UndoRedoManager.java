/*
 * Holds the undo and redo history for page annotation edits in one process-wide instance, as two
 * LIFO stacks of UndoableAction. pushUndo records a new edit and clears the redo stack. undo moves
 * the top action onto the redo stack and has its layer restore the old elements. redo moves it
 * back and has the layer reapply the new elements. After each change, the attached IPageControl,
 * if any, is told whether undo and redo are available. idMap rewrites element unique ids in both
 * stacks, so stored actions keep pointing at renamed elements.
 */
package com.belrazo.binder.ui.annotation.pageview.undo;

import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

public class UndoRedoManager {
    /**
     * Set to true only while undo() or redo() runs, including during the layer callbacks. Code
     * reached from those callbacks can read it to tell a replay apart from a fresh user edit.
     */
    public boolean mIsUndoRedoAction = false;
    /**
     * Created eagerly and shared by every caller, so the history outlives any one page until
     * reset() clears it.
     */
    private static UndoRedoManager instance = new UndoRedoManager();
    /**
     * ArrayDeque push, peek and pop all work at the head, so the head is the most recent action
     * and iterators walk from newest to oldest.
     */
    private Deque<UndoableAction> undoStack = new ArrayDeque<>();
    private Deque<UndoableAction> redoStack = new ArrayDeque<>();
    private IPageControl pageControl;

    public static UndoRedoManager getInstance() {
        return instance;
    }

    private UndoRedoManager() {
    }

    /**
     * This does nothing while no page control is attached, so button states are only applied on
     * the next change after one is set.
     */
    private void updateUndoRedoState() {
        if (pageControl != null) {
            pageControl.setUndoEnabled(canUndo());
            pageControl.setRedoEnabled(canRedo());
        }
    }

    /**
     * Only an exact id match is rewritten. A null original id or a null element is skipped.
     */
    private void replaceUniqueId(SvgElement svgElement, String original, String newValue) {
        if (original != null && svgElement != null) {
            if (original.equals(svgElement.getUniqueId())) {
                svgElement.setUniqueId(newValue);
            }
        }
    }

    /**
     * Both the single-element and the list fields are scanned, because an action fills one pair or
     * the other depending on which constructor built it.
     */
    private void replaceIdsInStack(Iterator<UndoableAction> iterator, String orgStr, String newStr) {
        UndoableAction action;
        while (iterator.hasNext()) {
            action = iterator.next();
            replaceUniqueId(action.mOldSvgElement, orgStr, newStr);
            replaceUniqueId(action.mNewSvgElement, orgStr, newStr);
            if (action.mOldSvgElementList != null) {
                for (SvgElement element : action.mOldSvgElementList) {
                    replaceUniqueId(element, orgStr, newStr);
                }
            }
            if (action.mNewSvgElementList != null) {
                for (SvgElement element : action.mNewSvgElementList) {
                    replaceUniqueId(element, orgStr, newStr);
                }
            }
        }
    }

    public IPageControl getPageControl() {
        return pageControl;
    }

    /**
     * Setting the control does not push the current state to it. Its buttons update on the next
     * push, undo, redo or reset.
     */
    public void setPageControl(IPageControl pageControl) {
        this.pageControl = pageControl;
    }

    /**
     * A new action empties the redo stack, so an undone action cannot be redone onto the page it
     * has since changed.
     */
    public void pushUndo(UndoableAction undoableAction) {
        Log.d("UndoRedoManager", "pushUndo() called with: undoableAction = [" + undoableAction + "]");
        undoStack.push(undoableAction);
        redoStack.clear();
        updateUndoRedoState();
    }

    /**
     * Peeks without removing the action, and returns null when the stack is empty.
     */
    public UndoableAction getLastUndo() {
        if (!undoStack.isEmpty()) {
            return undoStack.peek();
        }
        return null;
    }

    public UndoableAction getLastRedo() {
        if (!redoStack.isEmpty()) {
            return redoStack.peek();
        }
        return null;
    }

    public void undo() {
        this.mIsUndoRedoAction = true;
        if (!undoStack.isEmpty()) {
            UndoableAction undoableAction = undoStack.pop();
            Log.d("UndoRedoManager", "undo: " + undoableAction);
            // The action moves to the redo stack before the layer is called, so canRedo is already
            // true during the callback.
            redoStack.push(undoableAction);
            Undoable undoableLayer = undoableAction.mLayer;
            SvgElement oldSvgElement = undoableAction.mOldSvgElement;
            // Undo applies the single old element and the old list independently, so an action
            // holding both calls the layer twice. An action with neither still moves to the redo
            // stack but leaves the page unchanged.
            if (oldSvgElement != null) {
                undoableLayer.undo(undoableAction.mType, undoableAction.mOldSvgElement);
            }
            List<SvgElement> elementList = undoableAction.mOldSvgElementList;
            // An empty old list is skipped, just like a null one.
            if (elementList != null && elementList.size() > 0) {
                undoableLayer.undo(undoableAction.mType, undoableAction.mOldSvgElementList);
            }
            updateUndoRedoState();
        } else {
            Log.i("UndoRedoManager", "undoStack is empty");
        }
        this.mIsUndoRedoAction = false;
    }

    public void redo() {
        this.mIsUndoRedoAction = true;
        if (!redoStack.isEmpty()) {
            UndoableAction undoableAction = redoStack.pop();
            Log.d("UndoRedoManager", "redo: " + undoableAction);
            undoStack.push(undoableAction);
            Undoable undoableLayer = undoableAction.mLayer;
            SvgElement newSvgElement = undoableAction.mNewSvgElement;
            // Unlike undo, redo uses the single new element if it is set and only looks at the new
            // list when it is null.
            if (newSvgElement != null) {
                undoableLayer.redo(undoableAction.mType, undoableAction.mNewSvgElement);
            } else {
                List<SvgElement> newElementList = undoableAction.mNewSvgElementList;
                if (newElementList != null && newElementList.size() > 0) {
                    undoableLayer.redo(undoableAction.mType, undoableAction.mNewSvgElementList);
                }
            }
            updateUndoRedoState();
        } else {
            Log.i("UndoRedoManager", "redoStack is empty");
        }
        this.mIsUndoRedoAction = false;

    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    /**
     * Clearing both stacks also turns off both buttons through updateUndoRedoState.
     */
    public void reset() {
        undoStack.clear();
        redoStack.clear();
        updateUndoRedoState();
    }

    /**
     * For example, idMap("a", "b") changes every old or new element with id "a" to "b" in both
     * stacks, so later undo and redo calls target the renamed element.
     */
    public void idMap(String orgStr, String newStr) {
        replaceIdsInStack(undoStack.iterator(), orgStr, newStr);
        replaceIdsInStack(redoStack.iterator(), orgStr, newStr);
    }

}
