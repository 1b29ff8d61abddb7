package com.belrazo.binder.ui.location.tencent.map;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Filterable;

import com.belrazo.binder.ui.location.AbsPlaceAutocompleteAdapter;
import com.belrazo.util.Log;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.param.SuggestionParam;
import com.tencent.lbssearch.object.result.SuggestionResultObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Adapter that handles autocomplete requests through the Tencent search suggestion API.
 * Results are encoded as {@link PlaceAutocomplete} objects holding
 * the place ID, title and location that the API returns.
 * Used to display place suggestion lists matching autocomplete query text.
 */

public class PlaceAutocompleteAdapter extends AbsPlaceAutocompleteAdapter implements Filterable {
    private static final String logTag = AbsPlaceAutocompleteAdapter.class.getSimpleName();

    private final String apiKey = "YOUR_TENCENT_MAP_KEY";
    /**
     * Kept so that each query can build its own TencentSearch.
     */
    private Context context;

    public PlaceAutocompleteAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
    }

    /**
     * Starts an asynchronous query for autocomplete suggestions.
     * The results are stored in mResultList when the API responds, and the adapter is then notified.
     *
     * @param constraint The characters that the user has typed.
     * @return An empty list; the results arrive later.
     */
    @Override
    public ArrayList<PlaceAutocomplete> getAutocomplete(CharSequence constraint) {
        TencentSearch tencentSearch = new TencentSearch(context);
        //根据关键字获取输入提示
        SuggestionParam suggestionParam = new SuggestionParam()
                .keyword(constraint.toString());

        // The listener runs after this method has returned. A successful response replaces
        // mResultList entirely.
        tencentSearch.suggestion(suggestionParam, new HttpResponseListener() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, BaseObject object) {
                // A null body leaves the previous results in place and does not notify the
                // adapter.
                if (object == null) {
                    return;
                }
                // The cast assumes the suggestion call always yields a SuggestionResultObject.
                SuggestionResultObject suggestionResultObject = (SuggestionResultObject) object;
                List<SuggestionResultObject.SuggestionData> suggestionDatas = suggestionResultObject.data;
                ArrayList resultList = new ArrayList<>();

                for (SuggestionResultObject.SuggestionData data : suggestionDatas) {
                    PlaceAutocomplete placeAutocomplete = new PlaceAutocomplete();
                    placeAutocomplete.placeId = data.id;
                    placeAutocomplete.description = data.title;
                    placeAutocomplete.latitude = data.location.lat;
                    placeAutocomplete.longitude = data.location.lng;

                    resultList.add(placeAutocomplete);
                }
                mResultList = resultList;
                // The message code is not inspected. Any message to the handler refreshes the
                // list.
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // On failure, the earlier results stay shown and the adapter is not notified.
                Log.e(logTag, "getAutocomplete onFailure");
            }
        });

        // Always empty. Callers see results only after the handler calls notifyDataSetChanged.
        return new ArrayList<>();
    }

    /**
     * A Handler built without a Looper binds to the Looper of the thread that creates this
     * adapter. That thread must have a Looper, or construction throws.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            notifyDataSetChanged();
        }
    };


}
