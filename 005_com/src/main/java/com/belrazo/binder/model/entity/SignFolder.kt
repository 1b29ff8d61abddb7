/*
 * Presents one signature file as a folder, passing its id, name, times and sequence through, with
 * fallbacks when no file is held. An instance can also be built from just an id and a last-signed
 * time, leaving the file null. Parceling writes the file, then the id, then the last-signed time,
 * and the parcel constructor reads them back in that same order.
 */
package com.belrazo.binder.model.entity

import android.os.Parcel
import android.os.Parcelable

data class SignFolder(private val file: SignatureFile?) : BinderFolder(), Parcelable {
    /**
     * The workflow step is fetched from the file only on the first read of step, then reused.
     */
    private val stepLazy: Lazy<WorkflowStep?> = lazy { file?.workflowStep }
    var lastSignedDate: Long = 0

    /**
     * The init block first copies the id from the file, and then the id read from the parcel
     * replaces it.
     */
    constructor(parcel: Parcel) : this(parcel.readParcelable<SignatureFile>(SignatureFile::class.java.classLoader)) {
        mId = parcel.readString()
        lastSignedDate = parcel.readLong()
    }

    /**
     * The init block runs first with a null file and sets the id to null, so the id assigned here
     * is the one that stays.
     */
    constructor(id: String, lastSignedDate: Long) : this(null) {
        mId = id
        this.lastSignedDate = lastSignedDate
    }

    init {
        mId = file?.mId
        mObjectId = file?.mObjectId
    }

    val step
        get() = stepLazy.value

    override val name: String
        get() = file?.name ?: ""

    override fun getUpdatedTime(): Long {
        // With a file present, lastSignedDate is ignored here; it is used only when there is no
        // file.
        return file?.updatedTime ?: lastSignedDate
    }

    override fun getCreatedTime(): Long {
        return file?.createdTime ?: 0
    }

    /**
     * Returns zero or one entries: the held file, if there is one.
     */
    override fun getSubFiles(): List<BinderFile> {
        return ArrayList<BinderFile>().apply {
            file?.let {
                add(it)
            }
        }
    }

    override fun getSequence(): Long {
        return file?.sequence ?: 0
    }

    override val type: Int
        get() = 30

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(file, flags)
        parcel.writeString(mId)
        parcel.writeLong(lastSignedDate)
    }

    override val parent: BinderFolder?
        get() = null

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SignFolder> {
        override fun createFromParcel(parcel: Parcel): SignFolder {
            return SignFolder(parcel)
        }

        override fun newArray(size: Int): Array<SignFolder?> {
            return arrayOfNulls(size)
        }
    }

}
