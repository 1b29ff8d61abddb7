/*
 * Fills a text-area element from the parser's current start tag. It applies the common element
 * attributes first, then position and size, form-field attributes, and font and colour values from
 * the element's style sheet. It reads the tag's text body last, because that read moves the parser
 * past the attributes.
 */
package com.am.svg.parser;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgElement;
import com.belrazo.isdk.util.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SvgTextElementParser extends SvgParserBase {
	public static void parse(XmlPullParser xml, SVGTextareaElement elm) {
		SvgElementParser.parse(xml, elm);
		elm.setX(getFloatAttrOpt(xml, "x"));
		elm.setY(getFloatAttrOpt(xml, "y"));
		elm.setWidth(getFloatAttrOpt(xml, "width"));
		elm.setHeight(getFloatAttrOpt(xml, "height"));
		elm.setLabel(getStringAttr(xml, "placeholder"));
		
        // The lowercase attribute name is tried first; a zero or empty result falls back to the
        // camelCase name.
        int ffFlags = getIntAttrOpt(xml, "fieldflags");
        if(ffFlags==0){
            ffFlags = getIntAttrOpt(xml, "fieldFlags");
        }
        elm.setFormFieldFlags(ffFlags);
        
        //check if the element belongs a From PDF Form
        int fPDFForm = getIntAttrOpt(xml, "frompdfform");
        if(fPDFForm==0) {
        	fPDFForm = getIntAttrOpt(xml, "fromPDFForm");
        }
        elm.setFromPDFForm(fPDFForm);
        
        String fName = getStringAttr(xml, "fieldname");
        if(TextUtils.isEmpty(fName)) {
        	fName = getStringAttr(xml, "fieldName");
        }
        elm.setFormName(fName);
        
        String options = getStringAttr(xml, "options");
        elm.setOptions(options);
		SvgElement.StyleSheet style = elm.getStyles();

		elm.setFontname(style.getStyle("font-family"));
		elm.setFontWeight(style.getStyle("font-weight"));
		elm.setAlign(style.getStyle("text-align"));
		elm.setVerticalAlign(style.getStyle("vertical-align"));
		elm.setFontStyle(style.getStyle("font-style"));
		if (style.getStyle("font-size") != null) {
			String font_size = style.getStyle("font-size");
			// Only a "px" suffix is stripped, so "14px" gives 14; "1.5em" fails to parse and the
			// size becomes 12.
			if (font_size.endsWith("px")) {
				font_size = font_size.substring(0, font_size.length() - 2);
			}
			try {
				elm.setWeight2(Integer.parseInt(font_size));
			} catch (NumberFormatException e) {
				elm.setWeight2(12);
			}
		}
		elm.setFillColor(style.getColor("fill"));
		elm.setStrokeColor(style.getColor("stroke"));

		String contents = null;
		try {
			// If this read fails, contents stays null and null is still stored.
			contents = xml.nextText();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		elm.setContents(contents);
	}
}
