/*
 * Text element variant whose only change is the fixed order value 80.
 */
package com.syvilor.element;

public final class Highlight2 extends TextElement {
	@Override
	public int getOrder() {
		return 80;
	}
}
