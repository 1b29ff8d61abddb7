/*
 * Keeps a process-wide history of cloned SVG element snapshots for undo and redo, applied against
 * a BinderStore2 and a provider of the live elements. undoIndex counts the applied entries: those
 * below it can be undone, those from it upward can be redone, and recording a new action drops
 * that redo tail. Entries recorded together share an undo group, and each undo or redo call
 * handles every adjacent entry of the same group. Undo and redo do nothing until setElementStore
 * has been called, and the listener gets the new canUndo and canRedo state after each change.
 */
package com.belrazo.binder.annot;

import android.graphics.RectF;

import com.am.svg.SvgElement;
import com.am.svg.PageSVGElement.UndoType;
import com.belrazo.binder.board.BinderStore2;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.PageElement;
import com.belrazo.binder.page.DrawSettings;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * manager for Undo actions
 */
public class UndoManager {
	public interface ElementProvider {
		List<SvgElement> getAllSVGElements();
	}

	/**
	 * Shared empty result of revertUpdate. Changing it would change every later return.
	 */
	private static final RectF emptyRect = new RectF();
	private List<SvgElement> undoStack;
	private BinderStore2 elementStore;
	/**
	 * Number of stack entries currently applied, from 0 to undoStack.size().
	 */
	private int undoIndex;
	private static final UndoManager instance = new UndoManager();
	/**
	 * Selected element ids, which addId keeps free of duplicates and null.
	 */
	private List<String> selectedIds = new ArrayList<String>();
	private ElementProvider elementProvider;
	private UndoStateListener stateListener;

	private UndoManager() {
		undoStack = new ArrayList<SvgElement>();
	}

	public void setElementProvider(ElementProvider elementProvider) {
		this.elementProvider = elementProvider;
	}

	public void setStateListener(UndoStateListener stateListener) {
		this.stateListener = stateListener;
	}

	public static UndoManager getInstance() {
		return instance;
	}

	/**
	 * Stores the elements to process Undo commands
	 */
	public void setElementStore(BinderStore2 store) {
		elementStore = store;
	}

	public BinderStore2 getElementStore() {
		return elementStore;
	}

	/**
	 * Without a provider this returns null, and update entries then cannot be reverted.
	 */
	private List<SvgElement> fetchAllElements() {
		if (elementProvider == null) {
			return null;
		}
		return elementProvider.getAllSVGElements();
	}

	/**
	 * Clears history and selection but keeps the store, provider and listener.
	 */
	public void reset() {
		undoStack.clear();
		undoIndex = 0;
		selectedIds.clear();
	}

	private SvgElement cloneElement(SvgElement element) {
		SvgElement clonedElement = null;
		try {
			// The clone is filled from the original by copyWithElement. Any exception is printed
			// and yields null, and recording then skips the element.
			clonedElement = (SvgElement) element.clone();
			if (clonedElement != null) {
				clonedElement.copyWithElement(element);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

		}
		return clonedElement;
	}

	/**
	 * Copies an element into the queue to be able to call Undo on the action
	 * later
	 */
	public void recordAction(SvgElement element, UndoType undoType) {
		recordActionAt(element, undoType, undoIndex);
	}

	public void recordActions(List<SvgElement> elements, UndoType undoType) {
		if(elements == null) {
			return;
		}
		
		// Every element of the batch gets the same group number, the index before the first is
		// added, so one undo or redo handles them all. Example: with undoIndex 3 and two elements,
		// both get group 3 at positions 3 and 4, and undoIndex ends at 5.
		int at = undoIndex;
		for(SvgElement element: elements) {
			recordActionAt(element, undoType, at);
		}
	}
	public void recordActionAt(SvgElement element, UndoType undoType, int at) {
		if (element == null) {
			return;
		}

		SvgElement cloned = cloneElement(element);
		if (cloned == null) {
			return;
		}

		// Only added, removed and update types are kept; any other type records nothing.
		if (!(undoType == UndoType.kUndoTypeAdded || undoType == UndoType.kUndoTypeRemoved || undoType == UndoType.kUndoTypeUpdate)) {
			return;
		}
		// Clean out everything from the point of recording on
		for (int i = undoStack.size(); i > undoIndex; --i) {
			undoStack.remove(i - 1);
		}

		// For a single recordAction the group number equals the entry's position, so separately
		// recorded actions never share a group.
		cloned.setUndoGroup(at);
		cloned.setUndoType(undoType);
		undoStack.add(cloned);
		undoIndex = undoStack.size();
		
		notifyStateChanged();
	}

	private SvgElement reinsertElement(BinderStore2 elementStore, SvgElement element) {
		if (elementStore == null || element == null) {
			return null;
		}

		if (element.getPageElement() == null) {
			return null;
		}
			
		PageElement newBoard = null;
		// Elements without resources get a plain element in the store. Elements with resources
		// have their URLs and names gathered and passed to createBoard along with the element's
		// type.
		if(!element.hasResource()) {
			newBoard = elementStore.createElement(((PageElement) element.getPageElement()).getElementTitle());
		}
		else {
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> urls = new ArrayList<String>();
			element.getResources(urls, names);
			newBoard = elementStore.createBoard(((PageElement) element.getPageElement()).getElementTitle(),
					element.getPageElement() != null ? ((PageElement) element.getPageElement()).getElementType():BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_UNDEFINED,
					urls, names);
		}
		
		SvgElement newInstance = null;

		if (newBoard != null) {
			try {
				// The new clone replaces the stored entry in the stack, so that entry now points
				// at the newly created page element and a later delete removes that one.
				newInstance = (SvgElement) element.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			if (newInstance != null) {
				element.copyWithElement(newInstance);
				newInstance.setPageElement(newBoard);
				newInstance.setUndoType(element.getUndoType());
				newInstance.setUndoGroup(element.getUndoGroup());
				// While the eraser tool is active, the reinserted element is marked dirty.
				if(DrawSettings.getInstance().getTool() == ShapeType.Eraser) {
					newInstance.dirty = true;
				}
				int at = undoStack.indexOf(element);
				if (at != -1) {
					undoStack.set(at, newInstance);
				}

			}
		}
		return newInstance;
	}

	private RectF revertUpdate(BinderStore2 elementStore, SvgElement element, int index) {
		if (element == null || elementStore == null) {
			return emptyRect;
		}

		try {
			List<SvgElement> elementList = fetchAllElements();
			if (elementList == null) {
				return emptyRect;
			}
			for (SvgElement current : elementList) {
				// The live element is matched by identity of its page element.
				if (current.getPageElement() == element.getPageElement()) {
					// States are swapped here. The live element's current state is cloned, the
					// snapshot is copied onto it and written to the store as tag text, and the
					// clone replaces the snapshot in the stack, so the next redo or undo of this
					// entry swaps back.
					SvgElement cloned = (SvgElement) current.clone();
					String orignalText = element.tagGenerate();
					RectF rect =  current.getBounds();
					current.copyWithElement(element);
					elementStore.renameElement((PageElement) current.getPageElement(), orignalText);
					cloned.setUndoType(element.getUndoType());
					cloned.setUndoGroup(element.getUndoGroup());
					if (index < undoStack.size()) {
						undoStack.set(index, cloned);
					}
					// Returns the union of the bounds before and after the change, the area it
					// touched.
					rect.union(current.getBounds());
					return rect;
				}
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return emptyRect;
	}

	public boolean containsId(String id) {
		for (String item : selectedIds) {
			if (item.equals(id)) {
				return true;
			}
		}
		return false;
	}

	public void addId(String id) {
		if (id != null && !containsId(id)) {
			selectedIds.add(id);
		}
	}

	public void removeId(String id) {
		for (String item : selectedIds) {
			if (item.equals(id)) {
				// The loop ends right after removing, so the list is never iterated again after it
				// changes.
				selectedIds.remove(id);
				break;
			}
		}
	}

	/**
	 * Undoes an action if one has been recorded
	 * 
	 */
	public void undo() {
		// Unlike canUndo, this does not check for an annotation in progress.
		if (undoIndex <= 0) {
			return;
		}
		if (undoStack.size() < undoIndex) {
			return;
		}
		if (elementStore == null) {
			return;
		}

		undoIndex = undoIndex - 1;

		RectF rect = new RectF();
		SvgElement element = null;
		element = undoStack.get(undoIndex);
		int index = element.getUndoGroup();
		// Walks backward through the group. Example: groups [0,1,1] with undoIndex 3 undoes
		// entries 2 and 1, then stops with undoIndex 1 because entry 0 is in group 0.
		while (element != null) {

			if (element.getUndoType() != null) {
				switch (element.getUndoType()) {
					// Undoing an add and redoing a removal both call deleteElement. The opposite
					// cases reinsert the element.
					case kUndoTypeAdded :
						rect.union(element.getBounds());
						elementStore.deleteElement((PageElement) element.getPageElement());
						
						break;
					case kUndoTypeRemoved :
						rect.union(element.getBounds());
						reinsertElement(elementStore, element);
						break;
					case kUndoTypeUpdate :
						// The position passed lets revertUpdate put the swapped-out state back in
						// the same slot.
						rect.union(revertUpdate(elementStore, element, undoIndex));
						break;
				}
			}

			if (undoIndex <= 0) {
				break;
			} else {
				element = undoStack.get(undoIndex - 1);
			}
			if (element.getUndoGroup() == index) {
				--undoIndex;
			} else {
				break;
			}
		}
		notifyStateChanged();
	}

	/**
	 * Redoes an action if one has been recorded
	 * 
	 */
	public void redo() {
		// Need an undo to be able to redo
		if (!canRedo()) {
			return;
		}
		if (undoStack == null) {
			return;
		}
		if (elementStore == null) {
			return;
		}
		// After the increment, redo applies entry undoIndex-1, then walks forward while the next
		// entry is in the same group, replaying a batch in its recorded order.
		if (undoStack.size() > undoIndex) {
			undoIndex = undoIndex + 1;

			RectF rect = new RectF();
			SvgElement element = null;
			element = undoStack.get(undoIndex - 1);
			int index = element.getUndoGroup();
			while (element != null) {
				if (element.getUndoType() != null) {
					switch (element.getUndoType()) {
						case kUndoTypeAdded :
							rect.union(element.getBounds());
							reinsertElement(elementStore, element);
							break;
						case kUndoTypeRemoved :
							rect.union(element.getBounds());
							elementStore.deleteElement((PageElement) element.getPageElement());
							break;
						case kUndoTypeUpdate :
							rect.union(revertUpdate(elementStore, element, undoIndex - 1));
							break;
					}
				}
				if (undoIndex >= undoStack.size()) {
					break;
				} else {
					element = undoStack.get(undoIndex);
				}
				if (element.getUndoGroup() == index) {
					++undoIndex;
				} else {
					break;
				}
			}
			notifyStateChanged();
		}
	}

	public boolean canUndo() {
		// While an annotation is in progress, neither undo nor redo is offered.
		if(AnnotationToolManager.getInstance().getCurrentAnnotation() != null) {
			return false;
		}
		if (undoIndex <= 0) {
			return false;
		}
		if (undoStack.size() < undoIndex) {
			return false;
		}
		return true;
	}

	public boolean canRedo() {
		if(AnnotationToolManager.getInstance().getCurrentAnnotation() != null) {
			return false;
		}
		if (undoStack.size() > undoIndex) {
			return true;
		}
		return false;
	}
	
	public interface UndoStateListener {
		void onUndoStateChanged(boolean canUndo, boolean canRedo);
	}
	
	private void notifyStateChanged() {
		if(stateListener != null) {
			// Both states are worked out at the moment of notification.
			stateListener.onUndoStateChanged(canUndo(), canRedo());
		}
	}
}
