/*
 * Extends the user entity with the fields of a relation record: invitation codes, an order number,
 * a status, WhatsApp chat data and an update time. All of them are read from the entity's
 * properties on every call.
 */
package com.belrazo.binder.model.entity;

public final class UserRelation extends UserObject {

    public UserRelation(String id, String objectId) {
        super(id, objectId);
    }

    public String getInvitationCode() {
        return super.getProperty("invitation_code");
    }

    public String getLineInvitationCode() {
        return super.getProperty("line_invitation_code");
    }

    /**
     * A missing or non-numeric order_number yields Integer.MAX_VALUE, because Integer.parseInt
     * throws NumberFormatException for both null and bad text. Such relations therefore come after
     * every numbered one in ascending order.
     */
    public int getOrderNumber() {
        int orderNumber;
        try {
            orderNumber = Integer.parseInt(super.getProperty("order_number"));
        } catch (NumberFormatException nfe) {
            return Integer.MAX_VALUE;
        }
        return orderNumber;
    }

    public int getStatus() {
        return getPropertyIntValue("relation_status");
    }

    public String getWhatsAppChatId() {
        return super.getProperty("whatsapp_chat_id");
    }

    public String getWhatsAppChatStatus() {
        return super.getProperty("whatsapp_chat_status");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    @Override
    public String toString() {
        // Prints the item id, the user id and the relation status; reading the status and user id
        // may cache the user id.
        return "UserRelation{" +
                "mItemId='" + mId + '\'' +
                ", mUserId='" + getUserId() + '\'' +
                ", mStatus='" + getStatus() + '\'' +
                '}';
    }
}
