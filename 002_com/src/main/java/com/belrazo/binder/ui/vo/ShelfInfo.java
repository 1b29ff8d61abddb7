/*
 * Wraps a UserCategory and a list of UserBinder entries as one shelf for display, tagged with a
 * SHELF_TYPE_* code. warp builds a new shelf from a category. warpFavorite and warpRecentPeople
 * instead return two shared static instances, resetting their type and emptying their lists on
 * each call. getTitle uses a string resource for those shared instances and for the default
 * category, and the category name otherwise.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

/**
 * UI module for showing a UserCategory
 */
public class ShelfInfo {
    public static final int SHELF_TYPE_USER_DEFAULT_CATEGORY = 0;
    public static final int SHELF_TYPE_TEAM = 1;
    public static final int SHELF_TYPE_ORG = 2;
    public static final int SHELF_TYPE_USER_CATEGORY = 3;
    public static final int SHELF_TYPE_FAVORITE = 4;
    public static final int SHELF_TYPE_RECENT_PEOPLE = 5;

    public static ShelfInfo mockFavoriteCategory = new ShelfInfo(null, new ArrayList<UserBinder>());
    public static ShelfInfo mockRecentPeople = new ShelfInfo(null, new ArrayList<UserBinder>());

    private UserCategory shelfObject;
    private List<UserBinder> shelfList;
    private int type;


    /**
     * Leaves type at 0, which equals SHELF_TYPE_USER_DEFAULT_CATEGORY, until setType is called.
     */
    public ShelfInfo(UserCategory shelfObject, List<UserBinder> shelfList) {
        setShelfObject(shelfObject);
        setShelfList(shelfList);
    }


    /**
     * Tests default before team before org, so a category that is both default and team gets type
     * 0. userCategory must be non-null.
     */
    public static ShelfInfo warp(UserCategory userCategory) {
        ShelfInfo cardInfo = new ShelfInfo(userCategory, new ArrayList<UserBinder>());
        if (userCategory.isDefault()) {
            cardInfo.setType(SHELF_TYPE_USER_DEFAULT_CATEGORY);
        } else if (userCategory.isTeam()) {
            cardInfo.setType(SHELF_TYPE_TEAM);
        } else if (userCategory.isOrg()) {
            cardInfo.setType(SHELF_TYPE_ORG);
        } else {
            cardInfo.setType(SHELF_TYPE_USER_CATEGORY);
        }
        return cardInfo;
    }

    public static ShelfInfo warpFavorite() {
        // Every caller receives this same object, so clearing its list here also empties the list
        // that any earlier caller still holds.
        mockFavoriteCategory.setType(SHELF_TYPE_FAVORITE);
        mockFavoriteCategory.getShelfList().clear();
        return mockFavoriteCategory;
    }

    public static ShelfInfo warpRecentPeople() {
        mockRecentPeople.setType(SHELF_TYPE_RECENT_PEOPLE);
        mockRecentPeople.getShelfList().clear();
        return mockRecentPeople;
    }

    public UserCategory getShelfObject() {
        return shelfObject;
    }

    public void setShelfObject(UserCategory shelfObject) {
        this.shelfObject = shelfObject;
    }

    public List<UserBinder> getShelfList() {
        return shelfList;
    }

    public void setShelfList(List<UserBinder> shelfList) {
        this.shelfList = shelfList;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        // Compares by identity, so only the two shared static instances get these titles. Any
        // other shelf with a null shelfObject yields null.
        if (this == mockFavoriteCategory) {
            return ApplicationDelegate.getString(R.string.Favorites);
        } else if (this == mockRecentPeople) {
            return ApplicationDelegate.getString(R.string.recent_people);
        } else if (shelfObject instanceof UserCategory) {
            return shelfObject.isDefault() ? ApplicationDelegate.getString(R.string.Default_Category) : shelfObject.getName();
        }
        return null;
    }


}
