// Stand-in for the Places SDK's TypeFilter: which kinds of place autocomplete may suggest.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    ADDRESS, CITIES, ESTABLISHMENT, GEOCODE, REGIONS
}
