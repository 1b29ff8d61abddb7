/*
 * Declares the view callbacks that receive updated pending file and transaction counts.
 */
package com.belrazo.binder.ui.files.sign;

public interface ItemsListContract {
    interface IView {
        void onSignatureFilesUpdate(int pendingFilesCount);
        void onTransactionsUpdate(int pendingTxCount);
    }
}
