/*
 * Wraps a UserCategory as an SDK Category by copying its sequence (as a string id), name and
 * default flag when constructed, so the getters return those construction-time values. The wrapped
 * UserCategory stays reachable for repository calls that need the underlying entity.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.sdk.chat.model.Category;

/**
 * 用户目录实现
 */
public class CategoryImpl implements Category {
    private final String categoryId;
    private final String categoryName;
    private final UserCategory userCategory;
    private final boolean defaultFlag;

    public CategoryImpl(UserCategory userCategory) {
        this.userCategory = userCategory;
        // The id is the sequence in decimal text; for example, sequence 7 gives "7".
        categoryId = String.valueOf(userCategory.getSequence());
        categoryName = userCategory.getName();
        defaultFlag = userCategory.isDefault();
    }

    @Override
    public String getId() {
        return categoryId;
    }

    @Override
    public String getName() {
        return categoryName;
    }

    @Override
    public boolean isDefault() {
        return defaultFlag;
    }

    @Override
    public String toString() {
        return "Category{" + "mId='" + categoryId + '\'' + ", mName='" + categoryName + '\'' + ", mIsDefault'" + defaultFlag + '\'' + '}';
    }

    /**
     * CategoryRepoImpl casts a Category back to this class and uses this entity for its delete and
     * rename requests.
     */
    public UserCategory getUserCategory() {
        return userCategory;
    }
}
