// Stand-in for the Places AutocompleteFilter: the stand-in's places are all cities, so the type filter
// changes nothing; not the real SDK.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    public static final int TYPE_FILTER_CITIES = 5;

    public static final class Builder {

        public Builder setTypeFilter(int typeFilter) {
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter();
        }
    }
}
