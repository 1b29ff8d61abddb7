/*
 * Holds the current annotation tool state (tool type, stroke size, color and whether undo or redo
 * is possible) and relays tool actions to up to two listeners. An internal listener registered
 * through init receives every action and change. An optional public listener set with
 * setOnToolsEventListener hears only about tool-type and undo/redo changes, in its own enum terms.
 * Setters store their value first and then notify, so a listener can read the new state through
 * the getters during the callback. Undo and redo reach the UndoRedoManager singleton only when the
 * matching flag is on, and cleanup drops both listeners.
 */
package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.meetsdk.AnnotationToolProvider;

public class AnnotationToolProviderImpl implements MxAnnotationToolProvider {

	/**
	 * Starts as None; stroke size and color start at 0 until set.
	 */
	private MxAnnotationType annotationType = MxAnnotationType.None;
	private int strokeSize;
	private int color;
	private OnMxToolEventListener toolListener;
	private AnnotationToolProvider.OnToolsEventListener toolsEventListener;
	
	/**
	 * Only setUndoEnable and setRedoEnable change these; undo and redo themselves never update
	 * them.
	 */
	private boolean undoEnabled;
	private boolean redoEnabled;
	
	private void notifyListeners() {
		// Reading the field once into a local means the null check and the call use the same
		// reference, even if cleanup nulls the field in between.
		OnMxToolEventListener toolListener = this.toolListener;
		if (toolListener != null) {
			toolListener.onToolChanged(this, annotationType);
		}
		
		AnnotationToolProvider.OnToolsEventListener toolsEventListener = this.toolsEventListener;
		if (toolsEventListener != null) {
			toolsEventListener.onToolTypeChanged(this, toToolType(annotationType));
		}
	}
	
	/**
	 * Maps one-to-one by name; any value without a case reports None.
	 */
	private AnnotationToolProvider.AnnotationToolType toToolType(MxAnnotationType annotationType) {
		switch (annotationType) {
		case None:
			return AnnotationToolProvider.AnnotationToolType.None;
		case Handwriting:
			return AnnotationToolProvider.AnnotationToolType.Handwriting;
		case Highlight:
			return AnnotationToolProvider.AnnotationToolType.Highlight;
		case Arrow:
			return AnnotationToolProvider.AnnotationToolType.Arrow;
		case Line:
			return AnnotationToolProvider.AnnotationToolType.Line;
		case RoundRect:
			return AnnotationToolProvider.AnnotationToolType.RoundRect;
		case Eraser:
			return AnnotationToolProvider.AnnotationToolType.Eraser;
		case LaserPointer:
			return AnnotationToolProvider.AnnotationToolType.LaserPointer;
		default:
			return AnnotationToolProvider.AnnotationToolType.None; 
		}
	}
	
	@Override
	public MxAnnotationType getTool() {
		return this.annotationType;
	}

	@Override
	public int getStrokeSize() {
		return this.strokeSize;
	}

	@Override
	public int getColor() {
		return this.color;
	}

	@Override
	public void setUndoEnable(boolean enabled) {
		// The public listener gets the new flag directly, while the internal one gets only a
		// change notice and must read canUndo or canRedo.
		this.undoEnabled = enabled;
		AnnotationToolProvider.OnToolsEventListener toolsEventListener = this.toolsEventListener;
		if (toolsEventListener != null) {
			toolsEventListener.onToolUndoChanged(this, enabled);
		}
		OnMxToolEventListener toolListener = this.toolListener;
		if (toolListener != null) {
			toolListener.onToolUndoRedoChanged(this);
		}
	}

	@Override
	public void setRedoEnable(boolean enabled) {
		this.redoEnabled = enabled;
		AnnotationToolProvider.OnToolsEventListener toolsEventListener = this.toolsEventListener;
		if (toolsEventListener != null) {
			toolsEventListener.onToolRedoChanged(this, enabled);
		}
		OnMxToolEventListener toolListener = this.toolListener;
		if (toolListener != null) {
			toolListener.onToolUndoRedoChanged(this);
		}
	}

	@Override
	public void addImage(String uri) {
		OnMxToolEventListener toolListener = this.toolListener;
		if (toolListener != null) {
			toolListener.onTooImageAdded(uri);
		}
	}

	@Override
	public void saveSignature() {
		OnMxToolEventListener toolListener = this.toolListener;
		if (toolListener != null) {
			toolListener.onSaveSignature();
		}
	}

	@Override
	public void saveAudioBubble(BubbleTagData tagData) {
		OnMxToolEventListener toolListener = this.toolListener;
		if (toolListener != null) {
			toolListener.onSaveAudioBubble(tagData);
		}
	}

	/**
	 * With no internal listener the caller's array is left exactly as passed.
	 */
	@Override
	public void getLocationOnScreen(int[] location) {
		OnMxToolEventListener toolListener = this.toolListener;
		if (toolListener != null) {
			toolListener.getLocationOnScreen(location);
		}
	}

	@Override
	public void bringSelectedElementToFront() {
		OnMxToolEventListener toolListener = this.toolListener;
		if (toolListener != null) {
			toolListener.onBringSelectedElementToFront();
		}
	}

	@Override
	public void editSelectedElement() {
		OnMxToolEventListener toolListener = this.toolListener;
		if (toolListener != null) {
			toolListener.onEditSelectedElement();
		}
	}

	@Override
	public void deleteSelectedElement() {
		OnMxToolEventListener toolListener = this.toolListener;
		if (toolListener != null) {
			toolListener.onDeleteSelectedElement();
		}
	}

	@Override
	public void doneSelectedElement() {
		OnMxToolEventListener toolListener = this.toolListener;
		if (toolListener != null) {
			toolListener.onDoneSelectedElement();
		}		
	}

	@Override
	public void init(OnMxToolEventListener listener) {
		// Replaces any earlier internal listener; passing null stops every relay that goes to it.
		this.toolListener = listener;
	}

	@Override
	public void cleanup() {
		this.toolListener = null;
		this.toolsEventListener = null;
	}

	@Override
	public void setAnnotationType(MxAnnotationType type) {
		this.annotationType = type;
		notifyListeners();
	}

	@Override
	public void setOnToolsEventListener(AnnotationToolProvider.OnToolsEventListener listener) {
		this.toolsEventListener = listener;
	}

	@Override
	public void setToolType(AnnotationToolProvider.AnnotationToolType toolType) {
		// Converts the public enum to the internal one and goes through setAnnotationType, so both
		// listeners hear about the change.
		setAnnotationType(MxAnnotationType.fromToolType(toolType));
	}

	@Override
	public void setPenSize(int size) {
		this.strokeSize = size;
		// A size or color change is reported through the same tool-changed callbacks with the tool
		// type unchanged, so listeners must re-read getStrokeSize and getColor.
		notifyListeners();
	}

	@Override
	public void setPenColor(int color) {
		this.color = color;
		notifyListeners();
	}

	@Override
	public boolean canUndo() {
		return undoEnabled;
	}

	@Override
	public boolean canRedo() {
		return redoEnabled;
	}

	@Override
	public boolean redo() {
		// Returns false without touching the manager when redo is off; true only means the request
		// was passed on, not that a step was redone.
		if (!canRedo()) return false;
		UndoRedoManager.getInstance().redo();
		return true;
	}

	@Override
	public boolean undo() {
		// Same gate as redo, based on the flag last pushed in through setUndoEnable.
		if (!canUndo()) return false;
		UndoRedoManager.getInstance().undo();
		return true;
	}

}
