/*
 * Resolves a binder id and a transaction sequence id into something the detail screen can show.
 * The presenter first queries the user binder. For a transaction binder it searches the binder's
 * own transactions; otherwise it loads the binder through a binder interactor and searches the
 * transactions that interactor reports. A UserBinderTransaction result goes straight to the view,
 * while a plain BinderTransaction is first turned into a flow through the same interactor. The
 * interactor is created lazily, shared by these steps and released in cleanup, and the view is
 * held between onViewCreate and onViewDestroy.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.base.MvpView;
import com.belrazo.util.Log;

import java.util.List;

public interface TransactionDetailContract {
    class Presenter implements MvpPresenter<TransactionDetailContract.View, Void> {
        /**
         * Created on first need by fetchTransactionFromBinder and reused afterwards; cleanup
         * releases it and sets it back to null.
         */
        private BinderInteractor interactor;
        /**
         * Null before onViewCreate and after onViewDestroy. Every view call checks it, so results
         * that arrive after detach are dropped.
         */
        private View view;

        @Override
        public void initialize(Void aVoid) {
        }

        @Override
        public void cleanup() {
            if (interactor != null) {
                interactor.cleanup();
                interactor = null;
            }
        }

        @Override
        public void onViewCreate(View view) {
            this.view = view;
        }

        @Override
        public void onViewDestroy() {
            this.view = null;
        }

        /**
         * Errors reported by findTransaction produce no view call, and a missing transaction is
         * only logged.
         */
        public void loadData(String binderId, String transactionId) {
            findTransaction(binderId, transactionId, new Interactor.Callback<Object>() {
                @Override
                public void onCompleted(Object transaction) {
                    if (transaction == null) {
                        Log.i("ChatContract.Presenter", "Can not find transaction. binderId = {} txId = {}", binderId, transactionId);
                    } else if (transaction instanceof UserBinderTransaction) {
                        if (view != null) {
                            view.openTransactionV3Detail((UserBinderTransaction) transaction);
                        }
                    } else if (transaction instanceof BinderTransaction) {
                        openTransactionFlow((BinderTransaction) transaction);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                }
            });
        }

        /**
         * Needs the interactor set up by fetchTransactionFromBinder, which is the only path that
         * yields plain BinderTransaction results; without the interactor nothing happens. A null
         * flow is not shown.
         */
        private void openTransactionFlow(BinderTransaction transaction) {
            if (interactor != null) {
                interactor.fetchFlow(transaction, new Interactor.Callback<BinderFlow>() {
                    @Override
                    public void onCompleted(BinderFlow flow) {
                        if (view != null && flow != null) {
                            view.openTransactionV2Detail(flow);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                    }
                });
            }
        }

        /**
         * Uses a fresh UserBindersInteractor for each lookup. Transaction binders are searched in
         * memory from their own list, and other binders go through a full binder load. A null
         * binder completes with null.
         */
        public void findTransaction(@NonNull String binderId, @NonNull String transactionId, @NonNull final Interactor.Callback<Object> callback) {
            UserBindersInteractor ubInteractor = new UserBindersInteractorImpl();
            ubInteractor.queryBinder(binderId, new Interactor.Callback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder userBinder) {
                    if (userBinder == null) {
                        callback.onCompleted(null);
                    } else if (userBinder.isTransaction()) {
                        List<UserBinderTransaction> transList = userBinder.retrieveTransactions();
                        callback.onCompleted(findTransactionBySequence(transactionId, transList));
                    } else {
                        fetchTransactionFromBinder(binderId, transactionId, callback);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
        }

        /**
         * Sequence of steps: load binder, then on success subscribe to transactions, then match by
         * sequence in transactionsCallback. Load failures and errors are passed on through callback.onError.
         */
        private void fetchTransactionFromBinder(@NonNull String binderId, @NonNull String transactionId, @NonNull final Interactor.Callback<Object> callback) {
            // Completes with the matching transaction, or with null when no sequence matches.
            final Interactor.Callback<List<BinderTransaction>> transactionsCallback = new Interactor.Callback<List<BinderTransaction>>() {
                @Override
                public void onCompleted(List<BinderTransaction> transList) {
                    BinderTransaction targetTransaction = findTransactionBySequence(transactionId, transList);
                    callback.onCompleted(targetTransaction);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    callback.onError(errorCode, errorMsg);
                }
            };

            BinderInteractor.EmptyOnBinderCallback binderLoadCallback = new BinderInteractor.EmptyOnBinderCallback() {
                @Override
                public void onBinderLoadSuccess(boolean hasMore) {
                    // The subscription starts only after the binder has loaded, since the
                    // transactions come from the loaded binder.
                    if (interactor != null) {
                        interactor.subscribeTransactions(transactionsCallback);
                    }
                }

                @Override
                public void onBinderLoadFailed(int code, String message) {
                    if (callback != null) {
                        callback.onError(code, message);
                    }
                }

                @Override
                public void onBinderLoadError(int error, String message) {
                    if (callback != null) {
                        callback.onError(error, message);
                    }
                }
            };

            // init runs only when the interactor is first created; later calls reuse it and just
            // load again.
            if (interactor == null) {
                interactor = new BinderInteractorImpl();
                interactor.init(binderLoadCallback);
            }

            interactor.load(binderId, null);
        }

        /**
         * Returns the first transaction whose sequence, written as a decimal string, equals
         * transactionId; sequence 42 matches "42" but not "042". Returns null when nothing matches
         * or the list is empty.
         */
        private BinderTransaction findTransactionBySequence(@NonNull String transactionId, @NonNull List<? extends BinderTransaction> transList) {
            for (BinderTransaction tx : transList) {
                if (String.valueOf(tx.getSequence()).equals(transactionId)) {
                    return tx;
                }
            }
            return null;
        }
    }

    /**
     * Implemented by the screen that shows the result. The V3 method receives a transaction
     * directly, and the V2 method receives a flow fetched for a plain transaction.
     */
    interface View extends MvpView {

        void openTransactionV3Detail(UserBinderTransaction transaction);

        void openTransactionV2Detail(BinderFlow flow);
    }
}
