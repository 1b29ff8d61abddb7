/*
 * Value object for a BinderFile that Parceler serialises as a bean. Besides the inherited ids it
 * holds a signFile flag, and it can be converted into either a BinderFile or a SignatureFile built
 * from the same objectId and itemId.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.SignatureFile;

import org.parceler.Parcel;

/**
 * a VO class of BinderFile
 */
@Parcel(Parcel.Serialization.BEAN)
public class BinderFileVO extends EntityVO {
    public static final String KEY = "BinderFileVO";

    /**
     * Defaults to false. copyFrom does not touch it, so it keeps whatever setSignFile or a Parcel
     * read gave it.
     */
    private boolean signFile = false;

    public BinderFileVO() {
    }

    public void setSignFile(boolean signFile) {
        this.signFile = signFile;
    }

    public boolean isSignFile() {
        return signFile;
    }

    /**
     * The entity's id becomes itemId, while objectId is copied under the same name.
     */
    public void copyFrom(BinderFile binderFile) {
        setObjectId(binderFile.getObjectId());
        setItemId(binderFile.getId());
    }

    public BinderFile toBinderFile() {
        BinderFile binderFile = new BinderFile();
        binderFile.setObjectId(getObjectId());
        binderFile.setId(getItemId());
        return binderFile;
    }

    /**
     * Copies the same two ids that toBinderFile uses. The signFile flag is not read here.
     */
    public SignatureFile toSignatureFile() {
        SignatureFile signatureFile = new SignatureFile();
        signatureFile.setObjectId(getObjectId());
        signatureFile.setId(getItemId());
        return signatureFile;
    }
}
