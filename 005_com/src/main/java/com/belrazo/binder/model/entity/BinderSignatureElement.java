package com.belrazo.binder.model.entity;

import org.apache.commons.lang3.StringUtils;

public class BinderSignatureElement extends BinderPageElement {
    /**
     * Kept while the signee id is unchanged, replaced when it changes, and cleared when the id is
     * empty.
     */
    private BinderSignee signeeCache;
    /**
     * In-memory flag only, independent of the is_signed property. A new instance, including one
     * from toSignatureElement, starts false.
     */
    private boolean localSigned;

    /**
     * Indicate if this signature element is assigned to me
     *
     * @see #isSigned()
     */
    @Deprecated
    public boolean isAssignedToMe() {
        return super.getPropertyBoolValue("is_assigned_to_me");
    }

    /**
     * Get the signee this signature element is assigned to
     *
     * @return Signee object or null if none is assigned
     */
    public BinderSignee getSignee() {
        String signeeId = super.getProperty("element_signature_signee");
        if (!StringUtils.isEmpty(signeeId)) {
            if (signeeCache == null || !StringUtils.equals(signeeCache.getId(), signeeId)) {
                signeeCache = new BinderSignee();
                signeeCache.setId(signeeId);
                signeeCache.setObjectId(mObjectId);
            }
        } else {
            signeeCache = null;
        }
        return signeeCache;
    }

    /**
     * Check if the signature element is signed
     */
    public boolean isSigned() {
        return super.getPropertyBoolValue("is_signed");
    }

    /**
     * Check if the signature element was marked as signed locally.
     *
     * @return the locally set signed state.
     * @see #isSigned()
     */
    public boolean isLocalSigned() {
        return localSigned;
    }

    /**
     * Set the signed state of the signature element locally.
     *
     * @param signed State to update
     * @see #isSigned()
     */
    public void setLocalSigned(boolean signed) {
        this.localSigned = signed;
    }
}
