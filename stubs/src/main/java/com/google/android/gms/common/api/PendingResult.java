// Stand-in for Google Play services (Places), which no registry serves here: no Google service
// can be reached, so a query ends with a failed status.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R> {
    public abstract R await(long time, TimeUnit unit);
}
