/*
 * Carries one user's contact details as six independent strings: email, unique id, Facebook id,
 * first name, last name and a default conversation name. Each field has a plain getter and setter,
 * with no validation and no defaults beyond null. equals and hashCode are not overridden, so two
 * instances with identical fields still compare unequal.
 */
package com.belrazo.binder.model.vo;

public class UserContactVO {
    private String email;
    private String uniqueId;
    private String facebookId;
    private String firstName;
    private String lastName;
    private String defaultConversationName;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDefaultConversationName() {
        return defaultConversationName;
    }

    public void setDefaultConversationName(String defaultConversationName) {
        this.defaultConversationName = defaultConversationName;
    }
}
