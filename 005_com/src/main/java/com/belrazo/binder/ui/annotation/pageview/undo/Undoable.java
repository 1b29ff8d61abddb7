package com.belrazo.binder.ui.annotation.pageview.undo;

import com.am.svg.SvgElement;

import java.util.List;

/**
 * A layer whose changes UndoRedoManager can take back and apply again. The type is the
 * UndoableAction type of the change.
 */
public interface Undoable {
    void undo(int type, SvgElement element);

    void undo(int type, List<SvgElement> elements);

    void redo(int type, SvgElement element);

    void redo(int type, List<SvgElement> elements);
}
