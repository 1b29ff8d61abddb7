package com.syvilor.element;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List of SVG elements.
 */
public final class ElementList implements Serializable {
	/**
	 * Copy-on-write lets propagateCache iterate while elements are added elsewhere without
	 * ConcurrentModificationException; each add copies the array.
	 */
	private List<SvgElement> elements = new CopyOnWriteArrayList<SvgElement>();

	public ElementList(){
	}
	
	@Override
	public final Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Add an element.
	 *
	 * @param element
	 *          Element instance to be added.
	 */
	public final void addElement(SvgElement element){
		elements.add(element);
	}

	/**
	 * Get elements.
	 *
	 * @return Element object list.
	 */
	public final List<SvgElement> getElements(){
		// This returns the live list, so callers' changes affect this ElementList.
		return elements;
	}

	/**
	 * Change whether draw cache on drawing layer
	 * 
	 * @param cached
	 *          Cache if true.
	 */
	public final void propagateCache(boolean cached) {
		for(SvgElement element : elements) {
			element.setCached(cached);
		}
	}
}
