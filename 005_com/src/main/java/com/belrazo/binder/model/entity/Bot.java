/*
 * Holds a bot's name and URL, and resolves a picture URL from that URL through the profile
 * interactor's readAppResource.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

import org.apache.commons.lang3.StringUtils;

public class Bot extends EntityBase {
    private String name;
    /**
     * The bot URL.
     */
    private String url;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set only by the readAppResource callback, and stays null until a read succeeds.
     */
    private String pictureUrl;
    public String getPictureUrl() {
        // Each call starts a new asynchronous read and returns the value cached so far, so an
        // early call may return null. A failed read leaves the previous value.
        if (!StringUtils.isEmpty(url)) {
            MyProfileInteractorImpl.getInstance().readAppResource(url, new Interactor.Callback<String>() {

                @Override
                public void onCompleted(String s) {
                    pictureUrl = s;
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
        return pictureUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Bot{");
        // The labels read mName and mUrl, while the fields are name and url.
        sb.append("mName='").append(name).append('\'');
        sb.append(", mUrl='").append(url).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
