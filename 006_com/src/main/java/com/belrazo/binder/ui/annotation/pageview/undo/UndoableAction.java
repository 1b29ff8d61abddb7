/*
 * Record of one undo/redo step: the layer, an integer type, and the before and after elements,
 * held either as a single pair or as a pair of lists.
 */
package com.belrazo.binder.ui.annotation.pageview.undo;

import com.syvilor.element.SvgElement;

import java.util.List;

/**
 * hold the info of a series of actions in one undo/redo step
 */
public final class UndoableAction {

    public AnnotationLayer mLayer;
    public int mType;
    public SvgElement mOldSvgElement;
    public SvgElement mNewSvgElement;
    public List<SvgElement> mOldSvgElementList;
    public List<SvgElement> mNewSvgElementList;

    /**
     * Single-element form; both list fields stay null, so readers must null-check them, as
     * UndoRedoManager.replaceId does.
     */
    public UndoableAction(AnnotationLayer layer, int type, SvgElement oldSvgElement, SvgElement newSvgElement) {
        this.mLayer = layer;
        this.mType = type;
        this.mOldSvgElement = oldSvgElement;
        this.mNewSvgElement = newSvgElement;
        mOldSvgElementList = null;
        mNewSvgElementList = null;
    }

    /**
     * List form; both single-element fields stay null.
     */
    public UndoableAction(AnnotationLayer layer, int type, List<SvgElement> oldSvgElementList, List<SvgElement> newSvgElementList) {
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
