// Stand-in for the Tencent web-service search SDK, which no registry serves: its server is not
// reachable here, so each request ends in onFailure.
package com.tencent.lbssearch.object.param;

public class SuggestionParam {
    String keyword;

    public SuggestionParam keyword(String keyword) {
        this.keyword = keyword;
        return this;
    }
}
