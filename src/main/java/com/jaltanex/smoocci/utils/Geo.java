/*
 * Singleton over the Google Play services Places API, with a client that starts connecting when
 * the singleton is built. query asks for city autocomplete predictions and keeps up to four with
 * distinct primary text. It then looks up those ids in one batch for coordinates and hands
 * PlaceItems to the listener. Both steps run through asynchronous callbacks, and the listener gets
 * null on failure or when nothing matches. destroy disconnects the client and clears the
 * singleton, so the next getInstance builds a new client.
 */
package com.jaltanex.smoocci.utils;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.style.StyleSpan;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.jaltanex.smoocci.TheApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Geo {
	/**
	 * Caps how many predictions are passed to the place lookup.
	 */
	private static final int MAX_PLACES_COUNT = 4;
	private GoogleApiClient mGoogleApiClient;
	private AutocompleteFilter mAutocompleteFilter;

	public interface OnPredictionsReadyListener {
		public void OnPredictionsReady(List<Geo.PlaceItem> places);
	}

	public static class PlaceItem {
	    public String id;
		public String title;
		public double latitude;
		public double longitude;

	    public PlaceItem(String id, String title, double latitude, double longitude) {
	        this.id = id;
	        this.title = title;
	        this.latitude = latitude;
	        this.longitude = longitude;
	    }

	}

	/**
	 * Built on the first call and again after destroy.
	 */
	private static Geo mInstance;
	public static Geo getInstance() {
		if (mInstance==null) {
			mInstance = new Geo();
		}
		return mInstance;
	}

	private Geo() {
		mGoogleApiClient = new GoogleApiClient.Builder(TheApp.getStaticApplicationContext())
				.addApi(Places.GEO_DATA_API)
				.addApi(Places.PLACE_DETECTION_API)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(@Nullable Bundle bundle) {
						Log.d("Geo", "onConnected");
					}

					@Override
					public void onConnectionSuspended(int i) {
						Log.d("Geo", "onConnectionSuspended");
					}
				})
				.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
					@Override
					public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

					}
				})
				.build();

		// Limits the predictions to cities.
		mAutocompleteFilter = new AutocompleteFilter.Builder()
				.setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES)
				.build();

		mGoogleApiClient.connect();
	}

	public void destroy() {
		mGoogleApiClient.disconnect();
		mInstance = null;
	}

	public void query(String query, final OnPredictionsReadyListener listener) {

		// Null bounds give no location bias.
		PendingResult<AutocompletePredictionBuffer> result =
				Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient, query,
						null, mAutocompleteFilter);

		result.setResultCallback(new ResultCallback<AutocompletePredictionBuffer>() {

			@Override
			public void onResult(AutocompletePredictionBuffer buffer) {
				// With no buffer, the listener is never called.
				if (buffer == null) {
					return;
				}

				if (buffer.getStatus().isSuccess()) {
					List<AutocompletePrediction> list;
					final HashSet<String> placesCheckList = new HashSet<>();
					list = new ArrayList<>();
					for (final AutocompletePrediction prediction : buffer) {
						// Duplicates are judged by primary text, so two cities with the same
						// primary name keep only the first prediction.
						String id = prediction.getPrimaryText(new StyleSpan(Typeface.BOLD)).toString();
						if (placesCheckList.contains(id)) {
							continue;
						}
						list.add(prediction);
						placesCheckList.add(id);
						// Stops once four distinct predictions have been collected.
						if (list.size()>=MAX_PLACES_COUNT) {
							break;
						}
					}
					if (list.size()>0) {
						Log.d("Geo","list.size()>0");
						String placeIds[] = new String[list.size()];
						for (int i = 0; i < list.size(); i++) {
							placeIds[i] = list.get(i).getPlaceId();
						}
						// One batch lookup covers every kept id.
						PendingResult<PlaceBuffer> res = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeIds);
						res.setResultCallback(new ResultCallback<PlaceBuffer>() {
							@Override
							public void onResult(PlaceBuffer places) {
								if (places.getStatus().isSuccess()) {
									ArrayList<Geo.PlaceItem> placeItemList = new ArrayList<Geo.PlaceItem>();
										for (Place p : places) {
											LatLng latlng = p.getLatLng();
											// Names and coordinates are copied into plain fields,
											// so the items stay valid after the buffer is
											// released.
											placeItemList.add(new Geo.PlaceItem(p.getId(), p.getName().toString(), latlng.latitude, latlng.longitude));
										}
									listener.OnPredictionsReady(placeItemList);
								} else {
									listener.OnPredictionsReady(null);
								}

								// Released after reading, whether or not the lookup succeeded.
								places.release();
							}
						});
					} else {
						listener.OnPredictionsReady(null);
					}
				} else {
					listener.OnPredictionsReady(null);
				}
				// Released before the nested lookup finishes, which works because the ids were
				// already copied into placeIds.
				buffer.release();
			}
		}, 60, TimeUnit.SECONDS);
	}
}
