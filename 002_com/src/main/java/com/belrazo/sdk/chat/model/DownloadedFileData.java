/*
 * Carries a downloaded file together with its transaction data across Parcel boundaries. The
 * fields are written and read in the same order, file first and then transaction data, so changing
 * one side means changing the other to match.
 */
package com.belrazo.sdk.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.belrazo.sdk.chat.impl.FileImpl;

public class DownloadedFileData implements Parcelable {
    private File file;
    private TransactionData transactionData;

    public DownloadedFileData(File file,TransactionData transactionData){
        this.file = file;
        this.transactionData = transactionData;
    }

    public static final Creator<DownloadedFileData> CREATOR = new Creator<DownloadedFileData>() {
        @Override
        public DownloadedFileData createFromParcel(Parcel in) {
            // The file is rebuilt through FileImpl's creator, so any File written here must parcel
            // in FileImpl's layout; typed objects carry a null marker, so null fields come back as
            // null.
            File file = in.readTypedObject(FileImpl.CREATOR);
            TransactionData transactionData = in.readTypedObject(TransactionData.CREATOR);
            return new DownloadedFileData(file, transactionData);
        }

        @Override
        public DownloadedFileData[] newArray(int size) {
            return new DownloadedFileData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Written as typed objects to match readTypedObject in CREATOR
        dest.writeTypedObject(file, flags);
        dest.writeTypedObject(transactionData, flags);
    }
}
