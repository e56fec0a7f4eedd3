// Stand-in for the Places AutocompleteFilter: restricts predictions to a place type; not the real SDK.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    public static final int TYPE_FILTER_CITIES = 5;

    public static final class Builder {
        private int mTypeFilter;

        public Builder() {
        }

        public Builder setTypeFilter(int typeFilter) {
            mTypeFilter = typeFilter;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(mTypeFilter);
        }
    }

    final int mTypeFilter;

    private AutocompleteFilter(int typeFilter) {
        mTypeFilter = typeFilter;
    }
}
