// Stand-in for the Places GeoDataApi: autocompletes and resolves cities from the city table on the
// classpath (/data/cities.csv, lines "Name,Country,latitude,longitude"); a place id is the city's
// line index in that file. Not the real SDK.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GeoDataApi {

    private static final String CITIES = "/data/cities.csv";
    private static final int SUCCESS = 0;

    private static final class City {
        final int line;
        final String name;
        final LatLng latLng;

        City(int line, String name, LatLng latLng) {
            this.line = line;
            this.name = name;
            this.latLng = latLng;
        }
    }

    private List<City> mCities;

    GeoDataApi() {
    }

    /** Cities whose name starts with {@code query}, ignoring case, in table order. The bounds are not used. */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
            String query, LatLngBounds bounds, AutocompleteFilter filter) {
        // The filter is ignored as well as the bounds, where the real API narrows predictions by
        // the filter's place type, and matching here is only a case-insensitive prefix of the city
        // name.
        List<AutocompletePrediction> predictions = new ArrayList<>();
        String prefix = query.toLowerCase(Locale.ROOT);
        for (City city : cities()) {
            if (city.name.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                predictions.add(new AutocompletePrediction(String.valueOf(city.line), city.name));
            }
        }
        // Always a success status, built at once, where the real call returns a result that
        // completes after a server round trip and can fail.
        return new PendingResult<>(new AutocompletePredictionBuffer(new Status(SUCCESS), predictions));
    }

    /** The cities with the given ids, in the order asked; unknown ids are left out. */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> places = new ArrayList<>();
        for (String placeId : placeIds) {
            for (City city : cities()) {
                if (String.valueOf(city.line).equals(placeId)) {
                    places.add(new Place(placeId, city.name, city.latLng));
                    break;
                }
            }
        }
        return new PendingResult<>(new PlaceBuffer(new Status(SUCCESS), places));
    }

    private synchronized List<City> cities() {
        if (mCities == null) {
            List<City> cities = new ArrayList<>();
            InputStream in = GeoDataApi.class.getResourceAsStream(CITIES);
            if (in == null) {
                throw new IllegalStateException("City table " + CITIES + " is not on the classpath");
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                int index = 0;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.split(",");
                    if (fields.length == 4) {
                        cities.add(new City(index, fields[0].trim(), new LatLng(
                                Double.parseDouble(fields[2].trim()), Double.parseDouble(fields[3].trim()))));
                    }
                    index++;
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            mCities = cities;
        }
        return mCities;
    }
}
