// Stand-in for the Tencent web-service search SDK, which no registry serves: its server is not
// reachable here, so each request ends in onFailure.
package com.tencent.lbssearch.object.result;

import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.object.Location;

import java.util.List;

public class SuggestionResultObject extends BaseObject {
    public List<SuggestionData> data;

    public static class SuggestionData {
        public String id;
        public String title;
        public Location location;
    }
}
