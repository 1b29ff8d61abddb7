/*
 * Presents a transaction as a folder, mapping its title, times, sequence, workflow step, type and
 * status through, and gathering files from its references. Only the transaction itself is
 * parceled, and the init block copies the id and object id from it again when it is rebuilt.
 */
package com.belrazo.binder.model.entity

import android.os.Parcel
import android.os.Parcelable

data class TxnFolder(private val txn: BinderTransaction) : BinderFolder(), Parcelable {

    /**
     * A null transaction in the parcel throws at the non-null assertion.
     */
    constructor(parcel: Parcel) : this(parcel.readParcelable<BinderTransaction>(BinderTransaction::class.java.classLoader)!!)

    init {
        mId = txn.mId
        mObjectId = txn.mObjectId
    }

    val transaction: BinderTransaction
        get() = txn

    val step: WorkflowStep?
        get() = txn.workflowStep

    override val name: String
        get() = txn.title

    /**
     * Uses the latest time among the references, so references updated at 100 and 250 give 250.
     * The transaction's own time applies only when it has no references.
     */
    override fun getUpdatedTime(): Long {
        val references = txn.references
        if (references.isEmpty()) {
            return txn.updatedTime
        }
        return references.maxOf { it.updatedTime }
    }

    override fun getCreatedTime(): Long {
        return txn.createdTime
    }

    override fun getSubFiles(): List<BinderFile> {
        // Files from every reference are joined in reference order, and only BinderFile entries
        // are kept.
        return txn.references.flatMap { it.files.filterIsInstance(BinderFile::class.java) }
    }

    override fun getSequence(): Long {
        return txn.sequence
    }

    override val type: Int
        get() = 20

    val actionType: Int
        get() = txn.type

    val actionStatus: Int
        get() = txn.status

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(txn, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    override val parent: BinderFolder?
        get() = null

    /**
     * Takes the first BinderFile across all references' files and returns its parent, or null if
     * no reference holds one.
     */
    fun backFolder(): BinderFolder? {
        return txn.references.flatMap { it.files }.find { it is BinderFile }?.let {
            (it as BinderFile).parent
        }
    }

    companion object CREATOR : Parcelable.Creator<TxnFolder> {
        override fun createFromParcel(parcel: Parcel): TxnFolder {
            return TxnFolder(parcel)
        }

        override fun newArray(size: Int): Array<TxnFolder?> {
            return arrayOfNulls(size)
        }
    }
}
