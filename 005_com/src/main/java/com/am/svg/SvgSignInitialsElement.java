/*
 * Signature element subclass whose only change is reporting element type 70 instead of the
 * inherited type.
 */
package com.am.svg;

public class SvgSignInitialsElement extends SvgSignSignatureElement{
	
	@Override
	public int getElementType() {
		return 70;
	}
}
