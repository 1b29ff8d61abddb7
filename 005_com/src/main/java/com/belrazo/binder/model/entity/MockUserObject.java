package com.belrazo.binder.model.entity;

import java.util.UUID;

/**
 * A fake user object.
 */
public class MockUserObject extends UserObject {

    /**
     * All values are fixed at construction. User ID, last name and job title are always empty, and
     * the picture is always null.
     */
    private final String orgId;
    private final String uniqueId;
    private final String email;
    private final String division;
    private final String department;

    /**
     * Constructor
     *
     * @param orgId    the organization ID.
     * @param uniqueId the user's unique ID within the organization.
     */
    public MockUserObject(String orgId, String uniqueId) {
        // The shorter constructors fill the missing fields with empty strings, not null.
        this(orgId, uniqueId, "");
    }

    /**
     * Constructor.
     *
     * @param orgId    the organization ID.
     * @param uniqueId the user's unique ID within the organization.
     * @param email    the user's email.
     */
    public MockUserObject(String orgId, String uniqueId, String email) {
        this(orgId, uniqueId, email, "", "");
    }

    /**
     * Constructor.
     *
     * @param orgId      the organization ID.
     * @param uniqueId   the user's unique ID within the organization.
     * @param email      the user's email.
     * @param division   the user's division.
     * @param department the user's department.
     */
    public MockUserObject(String orgId, String uniqueId, String email, String division,
                          String department) {
        this.orgId = orgId;
        this.uniqueId = uniqueId;
        this.email = email;
        this.division = division;
        this.department = department;
    }

    @Override
    public String getOrgId() {
        return orgId;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getUserId() {
        return "";
    }

    @Override
    public String getFirstName() {
        // The unique ID stands in for the first name.
        return uniqueId;
    }

    @Override
    public String getLastName() {
        return "";
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getPicture() {
        return null;
    }

    @Override
    public String getJobTitle() {
        return "";
    }

    @Override
    public boolean isMyself() {
        return false;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public void downloadPicture(OnDownloadListener listener) {
        if (listener != null) {
            // Completes at once with a fresh random ID and null data, because there is no picture
            // to fetch.
            listener.onComplete(UUID.randomUUID().toString(), null);
        }
    }
}
