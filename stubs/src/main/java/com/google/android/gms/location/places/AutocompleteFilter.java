// Stand-in for Google Play services (Places), which no registry serves here: no Google service
// can be reached, so a query ends with a failed status.
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}
