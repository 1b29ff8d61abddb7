/*
 * Loads the device's phone contacts for a LocalContactsView and answers later requests from a
 * cached store. readContacts returns the cached list when MobileContactsDataMgr reports it loaded;
 * otherwise it starts loader 0. That loader's cursor is walked on a parallel AsyncTask that fills
 * the store and returns its full list to the view on the main thread. The presenter also listens
 * on the event bus between initialize and cleanup, forwarding invitee-state events to the view.
 */
package com.belrazo.binder.ui.call.uc.dialpad;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.os.AsyncTaskCompat;

import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.interactor.UserContactsInteractor;
import com.belrazo.binder.ui.contacts.LocalContactsPresenter;
import com.belrazo.binder.ui.contacts.LocalContactsView;
import com.belrazo.binder.ui.contacts.MobileContactsDataMgr;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MobileContactsPresenterImpl implements LoaderManager.LoaderCallbacks<Cursor>,
        UserContactsInteractor.OnUserContactCallback, LocalContactsPresenter {
    private static final String logTag = MobileContactsPresenterImpl.class.getSimpleName();
    /**
     * Not used by the loader, which asks for all columns.
     */
    private static final String[] contactProjection = {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER};

    private Context context;
    private LocalContactsView contactsView;
    private LoaderManager loaderManager;
    /**
     * Holds the most recent load so a newer cursor or cleanup can cancel it. A cancelled AsyncTask
     * skips onPostExecute, so only the latest load reaches the view.
     */
    private AsyncTask<Void, Void, List<ContactInfo<LocalContact>>> loadTask;

    public MobileContactsPresenterImpl(Context context) {
        this.context = context;
    }

    @Override
    public void initialize(LoaderManager data) {
        // Registration must be paired with cleanup's unregister, or the bus keeps a reference to
        // this presenter.
        BusProvider.getInstance().register(this);

        loaderManager = data;
    }

    @Override
    public void cleanup() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
            loadTask = null;
        }

        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onViewCreate(LocalContactsView view) {
        contactsView = view;
    }

    @Override
    public void onViewDestroy() {
        // After this, a load still running in the background finds context or view null and
        // returns an empty list, which the view ignores.
        contactsView = null;
        context = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the phone data table with no projection, selection or sort order.
        return new CursorLoader(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // A new cursor supersedes any load still in progress.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new AsyncTask<Void, Void, List<ContactInfo<LocalContact>>>() {
            @Override
            protected void onPreExecute() {
                if (contactsView != null) {
                    contactsView.showProgress();
                }
            }

            @Override
            protected List<ContactInfo<LocalContact>> doInBackground(Void... voids) {
                return loadContactsInBackground(voids);
            }

            protected List<ContactInfo<LocalContact>> loadContactsInBackground(Void... params) {
                // The cursor can be closed by the loader while this runs, so it is checked here
                // and again after each row.
                if (context == null || contactsView == null || data == null || data.isClosed()) {
                    Log.w(logTag, "doInBackground: illegal arguments");
                    return new ArrayList<>();
                }

                ContentResolver cr = context.getContentResolver();

                Log.i(logTag, "doInBackground: total contacts:{}", data.getCount());

                boolean isInterrupted = false;
                while (!data.isClosed() && data.moveToNext()) {
                    String id = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    String name = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                    // Rows reporting no phone number add nothing. Each other row is looked up
                    // again by its _ID and stored in the data manager keyed by its number.
                    int phoneCount = data.getInt(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
                    if (phoneCount > 0) {
                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone._ID + " = ?", new String[]{id}, null);

                        Log.i(logTag, "doInBackground: {} has {} phone number(s)", name, phoneCount);

                        while (pCur.moveToNext()) {
                            String phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            LocalContact local = new LocalContact();
                            local.setName(name);
                            local.setPhoneNum(phoneNumber);

                            MobileContactsDataMgr.getInstance().put(phoneNumber, local);
                        }
                        pCur.close();
                    }

                    // A cursor closed mid-walk stops the loop and marks the load interrupted.
                    if (data.isClosed()) {
                        Log.w(logTag, "doInBackground: canceled");
                        isInterrupted = true;
                        break;
                    }
                }

                isInterrupted = isInterrupted || data.isClosed();
                Log.i(logTag, "doInBackground: isInterrupted={}", isInterrupted);
                // The store is marked loaded only when the cursor was walked to its end. After an
                // interrupted load, the next readContacts goes back to the loader instead of the
                // partial cache.
                MobileContactsDataMgr.getInstance().setLoaded(!isInterrupted);

                // The whole store is returned, not just the rows read from this cursor.
                return MobileContactsDataMgr.getInstance().getAllContacts();
            }

            protected void deliverContacts(List<ContactInfo<LocalContact>> contactInfos) {
                if (contactsView != null) {
                    // Runs on the main thread and is skipped once the view has detached.
                    contactsView.setListItems(contactInfos);
                    contactsView.hideProgress();
                }
            }

            @Override
            protected void onPostExecute(List<ContactInfo<LocalContact>> contactInfos) {
                deliverContacts(contactInfos);
            }
        };
        AsyncTaskCompat.executeParallel(loadTask);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loaderManager != null) {
            // Loader 0 is the one readContacts starts.
            loaderManager.destroyLoader(0);
        }
    }

    @Override
    public void notifyInviteeAdded(ContactInfo item) {
        ActionEvent evt = new ActionEvent(item, ActionEvent.ACTION_ADD_INVITEE);
        BusProvider.getInstance().post(evt);
    }

    @Override
    public void notifyInviteeRemoved(ContactInfo item) {
        ActionEvent evt = new ActionEvent(item, ActionEvent.ACTION_REMOVE_INVITEE);
        BusProvider.getInstance().post(evt);
    }

    @Override
    public void addContact(String email, String firstName, String lastName) {

    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        // Only invitee-state changes are acted on; every other event id is ignored.
        switch (event.getId()) {
            case ActionEvent.ACTION_INVITEE_STATE_CHANGED: {
                // Senders of this event must post a ContactInfo as the source, or this cast throws.
                ContactInfo contact = (ContactInfo) event.getSource();
                if (contactsView != null) {
                    contactsView.onInviteeStateChanged(contact);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onContactsCreated(List<UserContact> contacts) {

    }

    @Override
    public void onContactsUpdated(List<UserContact> contacts) {

    }

    @Override
    public void onContactsDeleted(List<UserContact> contacts) {

    }

    @Override
    public void readContacts() {
        // Read local contact list
        if (MobileContactsDataMgr.getInstance().isLoaded()) {
            if (contactsView != null) {
                contactsView.setListItems(MobileContactsDataMgr.getInstance().getAllContacts());
            }
        } else if (loaderManager != null)
            loaderManager.initLoader(0, null, this);
    }
}
