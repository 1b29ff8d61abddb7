package com.belrazo.sdk.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What an app is told when the user presses a button of a transaction step: the transaction (its
 * chat and sequence), the step, the button with its payload, and where and how long to post the
 * answer.
 */
public class TransactionData implements Parcelable {

    private final String chatId;
    private final long transactionId;
    private final String stepId;
    private final String buttonId;
    private final String payload;
    private final String callbackUrl;
    private final long stepTimeout;

    public TransactionData(String chatId, long transactionId, String stepId, String buttonId, String payload,
                           String callbackUrl, long stepTimeout) {
        this.chatId = chatId;
        this.transactionId = transactionId;
        this.stepId = stepId;
        this.buttonId = buttonId;
        this.payload = payload;
        this.callbackUrl = callbackUrl;
        this.stepTimeout = stepTimeout;
    }

    public String getChatId() {
        return chatId;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public String getStepId() {
        return stepId;
    }

    public String getButtonId() {
        return buttonId;
    }

    public String getPayload() {
        return payload;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public long getStepTimeout() {
        return stepTimeout;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Written in the constructor's order; CREATOR reads them back so.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chatId);
        dest.writeLong(transactionId);
        dest.writeString(stepId);
        dest.writeString(buttonId);
        dest.writeString(payload);
        dest.writeString(callbackUrl);
        dest.writeLong(stepTimeout);
    }

    public static final Parcelable.Creator<TransactionData> CREATOR = new Parcelable.Creator<TransactionData>() {

        @Override
        public TransactionData createFromParcel(Parcel in) {
            return new TransactionData(in.readString(), in.readLong(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readLong());
        }

        @Override
        public TransactionData[] newArray(int size) {
            return new TransactionData[size];
        }
    };
}
