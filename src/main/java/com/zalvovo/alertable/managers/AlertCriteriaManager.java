/*
 * Holds alert criteria lists in English and French and looks up one criterion by code and source.
 * The single instance is seeded from bundled JSON resources when it is first created. loadCriteria
 * may later replace either list with a copy fetched from the server. Lookups read whichever list
 * is current at the time, so their results can change once a fetch completes.
 */
package com.zalvovo.alertable.managers;

import android.content.Context;
import android.util.Log;

import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.ApiManager;
import com.zalvovo.alertable.api.model.AlertCriteriaResponse;
import com.zalvovo.alertable.api.model.AlertCriteriaResponse.AlertCriteria;
import com.zalvovo.alertable.utils.StringUtils;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AlertCriteriaManager {
    private static final String TAG = StringUtils.getTAG(AlertsManager.class);

    private List<AlertCriteria> criteriaEn = new ArrayList<>();
    private List<AlertCriteria> criteriaFr = new ArrayList<>();

    private static AlertCriteriaManager instance = null;

    public static AlertCriteriaManager getInstance(Context context) {
        // The context is used only on the first call, when the instance is created; later calls
        // ignore it.
        if (instance == null) {
            instance = new AlertCriteriaManager(context);
        }
        return instance;
    }

    private AlertCriteriaManager(Context context) {
        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<List<AlertCriteria>> criteriaAdapter = moshi.adapter(Types.newParameterizedType(List.class, AlertCriteria.class));

        InputStream inputStreamEn = context.getResources().openRawResource(R.raw.alert_criteria_en);
        // The \A delimiter matches only the start of input, so next() returns the whole resource
        // as one string; an empty resource would make next() throw.
        Scanner s = new Scanner(inputStreamEn).useDelimiter("\\A");
        String resourceStringEn = s.next();
        s.close();

        InputStream inputStreamFr = context.getResources().openRawResource(R.raw.alert_criteria_fr);
        s = new Scanner(inputStreamFr).useDelimiter("\\A");
        String resourceStringFr = s.next();
        s.close();

        try {
            // If the English parse throws, the French parse is not attempted and both lists keep
            // their initial empty values. If only the French parse fails, the English list is
            // kept.
            criteriaEn = criteriaAdapter.fromJson(resourceStringEn);
            criteriaFr = criteriaAdapter.fromJson(resourceStringFr);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void loadCriteria() {
        // The two requests run independently. Each list is replaced only by a successful response
        // with a body; a failure leaves the bundled or earlier list in place.
        Call<List<AlertCriteriaResponse.AlertCriteria>> call = ApiManager.getInstance().getService().getAlertCriteriaEn(Globals.getAboutAlertJsonUrlEn());
        call.enqueue(new Callback<List<AlertCriteriaResponse.AlertCriteria>>() {
            @Override
            public void onResponse(Call<List<AlertCriteriaResponse.AlertCriteria>> call, Response<List<AlertCriteriaResponse.AlertCriteria>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    criteriaEn = response.body();
                }
            }

            @Override
            public void onFailure(Call<List<AlertCriteriaResponse.AlertCriteria>> call, Throwable t) {
                Log.d(TAG, "Callback<List<AlertCriteriaResponse.AlertCriteria>> onFailure: " + t.getMessage());
            }
        });

        call = ApiManager.getInstance().getService().getAlertCriteriaFr(Globals.getAboutAlertJsonUrlFr());
        call.enqueue(new Callback<List<AlertCriteriaResponse.AlertCriteria>>() {
            @Override
            public void onResponse(Call<List<AlertCriteriaResponse.AlertCriteria>> call, Response<List<AlertCriteriaResponse.AlertCriteria>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    criteriaFr = response.body();
                }
            }

            @Override
            public void onFailure(Call<List<AlertCriteriaResponse.AlertCriteria>> call, Throwable t) {
                Log.d(TAG, "Callback<List<AlertCriteriaResponse.AlertCriteria>> onFailure: " + t.getMessage());
            }
        });
    }

    public AlertCriteria getAlertCriteria(String code, String source, String prefLanguage) {
        List<AlertCriteria> criteria = criteriaEn;
        // Any language value containing "fr", such as "fr-CA", selects French, and every other
        // value uses English; prefLanguage must not be null.
        String lang = prefLanguage.toLowerCase();
        if (lang.contains("fr")) {
            criteria = criteriaFr;
        }
        // Returns the first criterion whose code and source both match, ignoring case, or null
        // when none match.
        for(AlertCriteria criterion: criteria) {
            if (criterion.code.equalsIgnoreCase(code) &&
                criterion.source.equalsIgnoreCase(source)) {
                return criterion;
            }
        }
        return null;
    }
}
