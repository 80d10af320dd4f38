/*
 * Retrofit interface declaring the app's HTTP calls; ApiManager builds the working service from
 * it. Each method returns a Call that sends nothing until it is executed or enqueued. The device
 * calls post registration, preferences, areas, a welcome request and the location. The reads fetch
 * an area, geocoding results, location data updates, alert criteria in English and French, alerts,
 * and one CAP document.
 */
package com.zalvovo.alertable.api;

import com.zalvovo.alertable.api.model.AlertCriteriaResponse;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.api.model.AreaResponse;
import com.zalvovo.alertable.api.model.CapResponse;
import com.zalvovo.alertable.api.model.DeviceAreasBody;
import com.zalvovo.alertable.api.model.GeocodeResponseItem;
import com.zalvovo.alertable.api.model.LocationDataUpdatesResponse;
import com.zalvovo.alertable.api.model.LocationRequest;
import com.zalvovo.alertable.api.model.LocationResponse;
import com.zalvovo.alertable.api.model.PrefRequest;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The app's server calls. Paths are relative to Globals.getServerUrl(); the three @Url calls take
 * full addresses.
 */
public interface ApiService {

    /**
     * Sent as form fields rather than a JSON body.
     */
    @FormUrlEncoded
    @POST("devices/register")
    Call<ResponseBody> registerDevice(@Field("regid") String regid, @Field("old_regid") String oldRegid, @Field("type") String type);

    @POST("devices/preferences")
    Call<ResponseBody> savePrefs(@Body PrefRequest request);

    /**
     * regid is placed into the path as one URL-encoded segment.
     */
    @POST("devices/{regid}/areas")
    Call<ResponseBody> postDeviceAreas(@Path("regid") String regid, @Body DeviceAreasBody body);

    @POST("devices/{regid}/welcome")
    Call<ResponseBody> sendWelcomeNotification(@Path("regid") String regid);

    @POST("devices/location")
    Call<LocationResponse> saveLocation(@Body LocationRequest request);

    @GET("areas/{id}")
    Call<AreaResponse> getArea(@Path("id") int id);

    /**
     * All six values go in the query string; Retrofit leaves out any parameter whose value is
     * null.
     */
    @GET("geocode")
    Call<List<GeocodeResponseItem>> geocodePoint(@Query("key") String apiKey, @Query("center") String center, @Query("radius") String radius,
                                                 @Query("bounds") String bounds, @Query("name") String name, @Query("type") String type);

    /**
     * No path is given, so the caller supplies the address, such as
     * Globals.locationDataUpdatesUrl. Retrofit resolves a relative one against the base address.
     */
    @GET
    Call<List<LocationDataUpdatesResponse.LocationDataUpdates>> getLocationDataUpdates(@Url String url);

    @GET
    Call<List<AlertCriteriaResponse.AlertCriteria>> getAlertCriteriaEn(@Url String url);

    @GET
    Call<List<AlertCriteriaResponse.AlertCriteria>> getAlertCriteriaFr(@Url String url);

    /**
     * geocodes is a comma-separated list; the server also applies the token's filter codes and
     * advisories setting.
     */
    @GET("alerts")
    Call<AlertsResponse> getAlerts(@Query("regid") String regid, @Query("geocodes") String geocodes);

    /**
     * capLink is used as given, so it may point to a host other than the server.
     */
    @GET
    Call<CapResponse> getCap(@Url String capLink);
}
