/*
 * Shows location search suggestions in a BaseAdapter list, each row with a primary title and an
 * optional subtitle, and reports a tapped row to a listener. Suggestions come through the
 * LocationPrediction interface, implemented here by a wrapper around Places autocomplete results
 * and by a plain value class that also carries geocodes. The Places subclass keeps the session
 * token of the batch it shows: the token is set together with the predictions and dropped when
 * they are cleared, so callers can read the token that belongs to the visible suggestions. The
 * base class is abstract, so it is used through subclasses such as the Places one.
 */
package com.zalvovo.alertable.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.managers.AlertsManager;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class LocationPredictionsAdapter extends BaseAdapter {
    /**
     * The adapter's own list; setPredictions copies the entries in, so later changes to the
     * caller's list do not alter the rows.
     */
    private final List<LocationPrediction> mPredictions = new ArrayList<>();
    private final OnLocationPredictionSelectedListener mOnLocationPredictionSelectedListener;
    private final LayoutInflater mInflater;

    public LocationPredictionsAdapter(Context context,
                                      OnLocationPredictionSelectedListener onLocationPredictionSelectedListener) {
        mOnLocationPredictionSelectedListener = onLocationPredictionSelectedListener;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setPredictions(List<LocationPrediction> predictions) {
        mPredictions.clear();
        mPredictions.addAll(predictions);
        // Without this notification the list would keep drawing the old rows.
        notifyDataSetChanged();
    }

    public void clearPredictions() {
        mPredictions.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPredictions.size();
    }

    @Override
    public Object getItem(int position) {
        return mPredictions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Passing the parent with attach set to false gives the row the parent's layout params
            // without adding it twice.
            view = mInflater.inflate(R.layout.location_available_layout, viewGroup, false);
        }
        final LocationPrediction prediction = mPredictions.get(position);
        final TextView title = view.findViewById(R.id.title);
        title.setText(prediction.getPrimaryText());
        final TextView subTitle = view.findViewById(R.id.sub_title);
        final String secondaryText = prediction.getSecondaryText();
        // The text is also cleared when hidden, so a recycled row cannot keep the previous
        // suggestion's subtitle.
        if (secondaryText == null || secondaryText.isEmpty()) {
            subTitle.setVisibility(View.GONE);
            subTitle.setText(null);
        } else {
            subTitle.setVisibility(View.VISIBLE);
            subTitle.setText(secondaryText);
        }
        // The click listener is bound on every call, so a recycled row always reports the
        // prediction it currently shows.
        view.setOnClickListener(v -> {
            mOnLocationPredictionSelectedListener.onLocationPredictionSelected(prediction);
        });
        return view;
    }

    public static class PlacesAutocompletePredictionAdapter extends LocationPredictionsAdapter {
        /**
         * Session token for the predictions currently shown; null before any batch is set and
         * after clearing.
         */
        private AutocompleteSessionToken mToken;

        public PlacesAutocompletePredictionAdapter(Context context,
                                                   OnLocationPredictionSelectedListener onLocationPredictionSelectedListener) {
            super(context, onLocationPredictionSelectedListener);
        }

        /**
         * An overload, not an override: the inherited single-argument setPredictions leaves the
         * token as it was.
         */
        public void setPredictions(AutocompleteSessionToken token, List<LocationPrediction> predictions) {
            super.setPredictions(predictions);
            mToken = token;
        }

        @Override
        public void clearPredictions() {
            super.clearPredictions();
            mToken = null;
        }

        public AutocompleteSessionToken getToken() {
            return mToken;
        }

        public static class WrappedPlacesLocationPrediction implements LocationPrediction {
            private final AutocompletePrediction mPrediction;
            private String mPrimaryText;
            private String mSecondaryText;

            public WrappedPlacesLocationPrediction(AutocompletePrediction prediction, Locale currentLocale) {
                mPrediction = prediction;
                // Only a first-level administrative area gets its primary text replaced by the
                // canonical province name for the locale, with the secondary text fixed to
                // "Canada". Type names are compared ignoring case. Other places leave both fields
                // null, so the getters fall back to the Places text.
                for (Place.Type type : prediction.getPlaceTypes()) {
                    if (type.name().equalsIgnoreCase("ADMINISTRATIVE_AREA_LEVEL_1")) {
                        mPrimaryText = AlertsManager.canonicalizeProvinceName(prediction.getPrimaryText(null).toString(), currentLocale);
                        mSecondaryText = "Canada";
                        break;
                    }
                }
            }

            @Override
            public String getId() {
                return mPrediction.getPlaceId();
            }

            @Override
            public String getPrimaryText() {
                // A null style asks Places for the text without any match highlighting.
                return mPrimaryText == null ? mPrediction.getPrimaryText(null).toString() : mPrimaryText;
            }

            @Override
            public String getSecondaryText() {
                return mSecondaryText == null ? mPrediction.getSecondaryText(null).toString() : mSecondaryText;
            }
        }
    }

    public static class CustomLocationPrediction implements LocationPrediction {
        private final String mId;
        private final String mPrimaryText;
        private final String mSecondaryText;
        final List<String> mGeocodes;

        public CustomLocationPrediction(String id, String primaryText, String secondaryText, List<String> geocodes) {
            mId = id;
            mPrimaryText = primaryText;
            mSecondaryText = secondaryText;
            mGeocodes = geocodes;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getPrimaryText() {
            return mPrimaryText;
        }

        @Override
        public String getSecondaryText() {
            return mSecondaryText;
        }

        public List<String> getGeocodes() {
            return mGeocodes;
        }
    }

    /**
     * All the adapter needs to draw a suggestion and for callers to identify the chosen one.
     */
    public interface LocationPrediction {
        String getId();
        String getPrimaryText();
        String getSecondaryText();
    }

    /**
     * Called with the prediction of the row the user tapped.
     */
    public interface OnLocationPredictionSelectedListener {
        void onLocationPredictionSelected(LocationPrediction prediction);
    }
}
