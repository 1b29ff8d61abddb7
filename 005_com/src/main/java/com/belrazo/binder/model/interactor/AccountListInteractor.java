package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.MeetBinderObject;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

/**
 * An interactor interface for users to manage multiple accounts
 * <p>
 */
public interface AccountListInteractor {

    /**
     * Retrieve all registered accounts on the device.<p></p>
     *
     * @return <code>List&lt;Account&gt;</code> - The list of registered accounts.
     */
    @NonNull
    List<Account> retrieve();

    /**
     * Delete the given account from registered accounts.<p></p>
     *
     * @param Account - The account to be deleted from registered accounts.
     * @param callback - The callback to notify API request is successful or not.<p></p>
     */
    void deleteAccount(@NonNull final Account Account, final Interactor.Callback<Void> callback);

    /**
     * Logout the given account, and delete it from registered accounts if deleteDataFlag is true.<P>
     *
     * @param Account - The account to be logged out.
     *
     * @param deleteDataFlag - delete the account from registered accounts as well as its local cache data.<p></p>
     *
     * @param callback - The callback to notify API request is successful or not.<p></p>
     */
    void logoutAccount(@NonNull final Account Account,
                                    final boolean deleteDataFlag,
                                    final Interactor.Callback<Void> callback);

    /**
     * Add the given account to registered Account list. <p>
     *
     * @param info - The account to be added to registered account list.
     *
     * @param callback - The callback to notify API request is successful or not.<p></p>
     */
    void addAccount(@NonNull final Account.AccountInfo info,
                                 final Interactor.Callback<Account> callback);

    Account getAccountByUserId(@NonNull final String userId);

    Account getAccountById(@NonNull final String accountId);

    /**
     * The status int is passed through as given. This overload takes a UserBinder.
     */
    void updateAOSMStatus(@NonNull final String chatId, @NonNull final UserBinder binder, int status, Interactor.Callback<Void> callback);

    /**
     * Same as the overload above, but for a MeetBinderObject.
     */
    void updateAOSMStatus(@NonNull final String chatId, @NonNull final MeetBinderObject binder, int status, final Interactor.Callback<Void> callback);


}
