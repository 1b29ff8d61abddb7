/*
 * Declares the partner-supplied providers the app asks for: login, Google contacts, device
 * contacts, cloud storage, app store, push notifications and the contacts header view. Each getter
 * returns one provider, and implementations decide which instances they return.
 */
package com.belrazo.binder.ui.app;

import com.belrazo.binder.ui.provider.AppStoreServiceProvider;
import com.belrazo.binder.ui.provider.CloudStorageServiceProvider;
import com.belrazo.binder.ui.provider.ContactServiceProvider;
import com.belrazo.binder.ui.provider.ContactsHeadViewProvider;
import com.belrazo.binder.ui.provider.LoginServiceProvider;
import com.belrazo.binder.ui.provider.PushNotificationProvider;

public interface PartnerServiceFactory {

    LoginServiceProvider getLoginProvider();

    ContactServiceProvider getGoogleContactsProvider();

    ContactServiceProvider getDeviceContactsProvider();

    CloudStorageServiceProvider getCloudStorageProvider();

    AppStoreServiceProvider getAppStoreProvider();

    PushNotificationProvider getPushNotificationProvider();

    ContactsHeadViewProvider getContactsHeadViewProvider();

}
