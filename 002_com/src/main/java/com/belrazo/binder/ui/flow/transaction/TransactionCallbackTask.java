/*
 * Sends one transaction step's data as a JSON POST to the callback URL carried by that data, then
 * reports the result to an optional view. The constructor starts the request at once. OkHttp runs
 * the callback on its own thread and passes either the response or null to checkResponse. That
 * method hides progress and maps a null or non-200 result to a network error. Otherwise it reads
 * the JSON body and picks success or failure.
 */
package com.belrazo.binder.ui.flow.transaction;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionCallbackTask {
    private final static String logTag = TransactionCallbackTask.class.getSimpleName();
    TransactionContract.View view;
    TransactionData transactionData;

    public TransactionCallbackTask(TransactionData data, TransactionContract.View view) {
        this.view = view;
        this.transactionData = data;
        // The request is sent from the constructor, so creating the object is enough. The view is
        // assigned first because the callback may reach it.
        transactionPayload(transactionData);
    }


    protected void checkResponse(Object o) {
        if (view != null) {
            view.hideProgress();
        }
        Response response = (Response) o;

        Log.i(logTag, "onPostExecute response =" + response);

        if (response == null) {
            if (view != null) view.onNetWorkError();
        } else {
            if (response.code() != 200) {
                if (view != null) view.onNetWorkError();
            } else {
                try {
                    // The body can be read only once, and reading it may throw IOException.
                    JSONObject object = new JSONObject(response.body().string());
                    String code = object.getString("code");
                    JSONObject errorObject = object.optJSONObject("error");
                    String errorMessage = "";
                    if (errorObject != null) {
                        // If either exception is caught below, it is only printed, and the view
                        // gets neither a success nor a failure call.
                        errorMessage = errorObject.getString("message");
                    }
                    // {"code":"RESPONSE_SUCCESS"} gives success. Adding "error":{"message":"x"}
                    // turns it into a failure with "x". Any other code fails with an empty
                    // message.
                    if (TextUtils.isEmpty(errorMessage) && TextUtils.equals(code, "RESPONSE_SUCCESS")) {
                        if (view != null) view.onTransactionCallbackSuccess();
                    } else {
                        if(view != null) view.onTransactionCallbackFailed(errorMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    public void transactionPayload(TransactionData data) {
        String urlStr = data.getCallbackUrl();
        TransactionPayload postData = new TransactionPayload();
        // String.valueOf makes the id a JSON string, whatever type the getter returns.
        postData.transactionId = String.valueOf(data.getTransactionId());
        postData.stepId = data.getStepId();
        postData.buttonId = data.getButtonId();
        postData.payload = data.getPayload();

        // The step timeout, in seconds, applies only to connecting. Read and write timeouts keep
        // OkHttp's defaults.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(data.getStepTimeout(), TimeUnit.SECONDS);// 设置超时时间;

        OkHttpClient mOkHttpClient = builder.build();
        RequestBody formBody = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(postData));
        final Request request = new Request.Builder()
                .url(urlStr)
                .post(formBody)
                .build();
        final Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                e.printStackTrace();
                // A null argument makes checkResponse report a network error.
                checkResponse(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                checkResponse(response);
            }
        });


    }


    /**
     * Gson writes these fields under their snake_case keys, for example transaction_id. By default
     * it leaves out null fields.
     */
    class TransactionPayload {

        @SerializedName(value = "transaction_id")
        String transactionId;
        @SerializedName(value = "step_id")
        String stepId;
        @SerializedName(value = "button_id")
        String buttonId;
        @SerializedName(value = "payload")
        String payload;

    }
}
