/*
 * Static helpers for signing: they make uploaded object names end in .png, test element types
 * against the signature field types, and find the file name to show for a signing feed. Null or
 * empty arguments give back a value instead of an exception.
 */
package com.belrazo.binder.ui.page.sign;

import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.SignatureFile;

import java.util.List;

public class SignUtils {

    /**
     * Appends .png unless the name already ends with it in any letter case: "sig" becomes
     * "sig.png" while "Sig.PNG" stays as it is; null or empty is returned unchanged.
     */
    public static String getNameForServer(String objectName) {
        if (TextUtils.isEmpty(objectName)) {
            return objectName;
        }
        if (objectName.toLowerCase().endsWith(".png")) {
            return objectName;
        }
        return objectName + ".png";
    }


    /**
     * Returns true as soon as one element has the given type; a null or empty list gives false.
     */
    public static boolean hasSignElement(List<BinderSignatureElement> elements, int type) {
        boolean has = false;
        if (elements != null && elements.size() > 0) {
            for (BinderSignatureElement element : elements) {
                if (element.getType() == type) {
                    has = true;
                    break;
                }
            }
        }
        return has;
    }

    /**
     * True for the five signature field types: signature, initials, date, text and checkbox.
     */
    public static boolean isSignElement(int type) {
        return type == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_SIGNATURE ||
                type == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_INITIALS ||
                type == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_DATE ||
                type == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_TEXT ||
                type == Constants.BinderPageElementType.PAGE_ELEMENT_TYPE_SIGN_CHECKBOX;
    }

    /**
     * Prefers the signature file's own name and falls back to the name of the first page of the
     * original signature file when that is empty. A missing feed, file or name yields an empty
     * string, never null.
     */
    public static String getSignatureFileName(BinderFeed pageFeed) {
        String pdfFileName = "";
        if (pageFeed == null)
            return pdfFileName;

        SignatureFile signatureFile = pageFeed.getSignatureFile();
        if (null == signatureFile) {
            return pdfFileName;
        }

        pdfFileName = signatureFile.getName();
        if (TextUtils.isEmpty(pdfFileName)) {
            SignatureFile originalFile = pageFeed.getOriginalSignatureFile();
            if (originalFile != null) {
                BinderPage signedPage = originalFile.getFirstPage();
                if (signedPage != null) {
                    pdfFileName = signedPage.getName();
                }
            }
        }
        return pdfFileName == null ? "" : pdfFileName;
    }
}
