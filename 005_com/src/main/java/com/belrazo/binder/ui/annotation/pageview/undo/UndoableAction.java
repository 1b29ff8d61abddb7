/*
 * Records one page edit for UndoRedoManager: the layer to call back, a type code, and either one
 * before-and-after element pair or one before-and-after list pair. Each constructor sets the other
 * pair to null, so the manager can tell which form the action holds.
 */
package com.belrazo.binder.ui.annotation.pageview.undo;

import com.am.svg.SvgElement;

import java.util.List;

public class UndoableAction {

    /**
     * These codes are stored in mType and passed back unchanged to the layer's undo and redo
     * methods.
     */
    public interface ActionType {
        int ADD = 0;
        int REMOVE = 1;
        int UPDATE = 2;
        int HIDE = 3;
        int SHOW = 4;
    }

    public Undoable mLayer;
    public int mType;

    /**
     * The old values are handed to the layer on undo and the new values on redo. Either side may
     * be null, and the manager then skips it.
     */
    public SvgElement mOldSvgElement;
    public SvgElement mNewSvgElement;
    public List<SvgElement> mOldSvgElementList;
    public List<SvgElement> mNewSvgElementList;

    public UndoableAction(Undoable layer, int type, SvgElement oldSvgElement, SvgElement newSvgElement) {
        this.mLayer = layer;
        this.mType = type;
        this.mOldSvgElement = oldSvgElement;
        this.mNewSvgElement = newSvgElement;
        this.mOldSvgElementList = null;
        this.mNewSvgElementList = null;
    }

    public UndoableAction(Undoable layer, int type, List<SvgElement> oldSvgElementList, List<SvgElement> newSvgElementList) {
        this.mLayer = layer;
        this.mType = type;
        this.mOldSvgElementList = oldSvgElementList;
        this.mNewSvgElementList = newSvgElementList;
        this.mOldSvgElement = null;
        this.mNewSvgElement = null;
    }

    @Override
    public String toString() {
        return "UndoableAction{" +
                "mLayer=" + mLayer +
                ", mType=" + mType +
                ", mOldSvgElement=" + mOldSvgElement +
                ", mNewSvgElement=" + mNewSvgElement +
                ", mOldSvgElementList=" + mOldSvgElementList +
                ", mNewSvgElementList=" + mNewSvgElementList +
                '}';
    }
}
