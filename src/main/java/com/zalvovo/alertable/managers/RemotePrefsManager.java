/*
 * Pushes the locally stored alert preferences to the server. saveRemotePreferences checks that
 * onboarding is complete and reads the FCM token. If the device is not yet registered, it
 * registers it first. sendPreferences then builds a PrefRequest from PrefsManager values, posts
 * the user's areas, and retries any pending follow-me clear. Every request is enqueued through
 * Retrofit, so none waits for another. Outcomes reach listeners as RemotePrefsEvent posts on the
 * default EventBus, and transport failures go to Crashlytics with the failing URL attached.
 */
package com.zalvovo.alertable.managers;

import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.adapters.FilterPreference;
import com.zalvovo.alertable.api.ApiManager;
import com.zalvovo.alertable.api.model.DeviceAreasBody;
import com.zalvovo.alertable.api.model.LocationRequest;
import com.zalvovo.alertable.api.model.LocationResponse;
import com.zalvovo.alertable.api.model.PrefRequest;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.events.RemotePrefsEvent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RemotePrefsManager {

	/**
	 * Singleton pattern
	 */
    private static RemotePrefsManager instance;
	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static RemotePrefsManager getInstance() {
		if (instance == null) {
			instance = new RemotePrefsManager();
		}
		return instance;
	}

    /**
     * Same as saving with no welcome notification.
     */
    public void saveRemotePreferences() {
        saveRemotePreferences(false);
    }

    /**
     * Does nothing until onboarding is complete. A registered device goes straight to
     * sendPreferences; otherwise the device is registered first and the preferences are sent only
     * if that succeeds.
     */
    public void saveRemotePreferences(final boolean shouldSendWelcomeNotification) {

        if (!PrefsManager.getInstance().getOnboardingComplete()) {
            return;
        }

        // The token is read once so that registration and the preference upload refer to the same
        // device id.
        final String regid = FirebaseInstanceId.getInstance().getToken();

        if (PrefsManager.getInstance().getIsRegistered()) {
            sendPreferences(regid, shouldSendWelcomeNotification);
        } else {
            ApiManager.getInstance().getService().registerDevice(regid, null, "fcm").enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    // A missing or non-success response leaves the registered flag unchanged and
                    // posts no event, so listeners hear nothing in this case.
                    if (response == null || !response.isSuccessful()) {
                        return;
                    }

                    // Persisting the flag lets later saves skip registration.
                    PrefsManager.getInstance().saveIsRegistered(true);

                    sendPreferences(regid, shouldSendWelcomeNotification);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A transport failure marks the device unregistered, so the next save tries
                    // registration again, and reports the failure to listeners.
                    PrefsManager.getInstance().saveIsRegistered(false);
                    EventBus.getDefault().post(new RemotePrefsEvent(false));
                    // The URL key is set before recording so that the exception report carries it.
                    FirebaseCrashlytics.getInstance().setCustomKey("FailingURLStringKey", call.request().url().toString());
                    FirebaseCrashlytics.getInstance().recordException(t);
                }
            });
        }
    }

	private void sendPreferences(String regid, final boolean shouldSendWelcomeNotification) {

		if (!PrefsManager.getInstance().getOnboardingComplete()) {
			return;
		}

		List<Integer> geocodes = PrefsManager.getInstance().getGeocodes();
		// An empty geocode list is sent as null rather than as an empty list.
		if (geocodes.isEmpty()) {
			geocodes = null;
		}

		PrefRequest request = new PrefRequest();
		// Any preferred language other than French, in any letter case, is sent as "en".
		request.language = (Globals.getPreferredLanguage().equalsIgnoreCase("fr") ? "fr" : "en");
		request.badge = 0;
		request.regid = regid;
		request.geocodes = geocodes;
		// Booleans go out as 1 or 0, except priority sound, which is sent as "on" or an empty
		// string.
		request.advisories = (PrefsManager.getInstance().getAdvisoriesPreference() ? 1 : 0);
        request.filter = getFilterParams();
        request.priority_id = (PrefsManager.getInstance().getPrioritySound() ? "on" : "");
		request.advisory_sound = (PrefsManager.getInstance().getAdvisorySoundPreference() ? 1 : 0);
		request.background = (PrefsManager.getInstance().getBackgroundDataEnabled() ? 1 : 0);
        request.notifications = (PrefsManager.getInstance().getNotificationsEnabled() ? 1 : 0);

		ApiManager.getInstance().getService().savePrefs(request).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				// The event reflects the HTTP status. The welcome notification follows any
				// response, even an unsuccessful one, but not a transport failure.
				EventBus.getDefault().post(new RemotePrefsEvent(response.isSuccessful()));
                if (shouldSendWelcomeNotification) {
                    sendWelcomeNotification();
                }
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				EventBus.getDefault().post(new RemotePrefsEvent(false));

				FirebaseCrashlytics.getInstance().setCustomKey("FailingURLStringKey", call.request().url().toString());
				FirebaseCrashlytics.getInstance().recordException(t);
			}

		});

        // Each saved location is copied into a DeviceAreasBody item, with its geocodes copied into
        // a new list. This runs right after savePrefs is enqueued, without waiting for its result.
        List<UserLocation> locations = PrefsManager.getInstance().getUserLocations(new Locale(Globals.getPreferredLanguage()));
        DeviceAreasBody body = new DeviceAreasBody();
        body.areas = new ArrayList<>();
        for (UserLocation userLocation: locations) {
            DeviceAreasBody.Item item = new DeviceAreasBody.Item();
            item.center = userLocation.getCenter();
            item.geocodes = new ArrayList<>(userLocation.getGeocodes());
            item.name = userLocation.getName();
            item.polygon = userLocation.getPolygons();

            body.areas.add(item);
        }

        // The response is ignored; only transport failures are recorded.
        ApiManager.getInstance().getService().postDeviceAreas(regid, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                FirebaseCrashlytics.getInstance().setCustomKey("FailingURLStringKey", call.request().url().toString());
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        });


        // A follow-me clear that failed earlier is retried on every preference save.
        if (PrefsManager.getInstance().isPendingClearFollowMeLocation())
        {
            clearRemoteFollowMeLocation();
        }
	}

	/**
	 * Both callbacks are empty, so the outcome of the welcome request is never reported.
	 */
	private void sendWelcomeNotification() {
		final String registrationID = FirebaseInstanceId.getInstance().getToken();

		ApiManager.getInstance().getService().sendWelcomeNotification(registrationID).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {

			}
		});

	}

    /**
     * Maps every filter code the user has switched off to 1. A disabled category contributes its
     * own code list if that list is non-empty, and otherwise every code of every one of its types.
     * An enabled category contributes the codes of its disabled types only. Example: a disabled
     * category with an empty code list and types {t1:[x,y], t2:[z]} yields {x:1, y:1, z:1}. Codes
     * shared by several entries collapse into one key.
     */
    protected Map<String, Integer> getFilterParams() {
        Map<String, Integer> filterParams = new HashMap<>();
        PrefsManager prefs = PrefsManager.getInstance();
        for (FilterPreference cat : prefs.getFilterCategoryPreferences()) {
            if (!cat.enabled) {
                if (PrefsManager.filterCategories.get(cat.code).length > 0) {
                    for (String s : Arrays.asList(PrefsManager.filterCategories.get(cat.code))) {
                        filterParams.put(s, 1);
                    }
                } else {
                    for (String[] filters : PrefsManager.filterTypes.get(cat.code).values()) {
                        for (String s : Arrays.asList(filters)) {
                            filterParams.put(s, 1);
                        }
                    }
                }
            } else {
                for (FilterPreference type : prefs.getFilterTypePreferences(cat.code)) {
                    if (!type.enabled) {
                        for (String s : Arrays.asList(PrefsManager.filterTypes.get(cat.code).get(type.code))) {
                            filterParams.put(s, 1);
                        }
                    }
                }
            }
        }
        return filterParams;
    }

    /**
     * Sends empty location strings for this token to clear the follow-me location; the last
     * argument says whether a location prefix is set. Any response clears the pending flag, while
     * a failure sets it, so sendPreferences retries the clear later.
     */
    public void clearRemoteFollowMeLocation() {
        ApiManager.getInstance().getService().saveLocation(new LocationRequest(FirebaseInstanceId.getInstance().getToken(), "", "", Globals.locationPrefix() != null)).enqueue(new Callback<LocationResponse>() {
            @Override
            public void onResponse(Call<LocationResponse> call, Response<LocationResponse> response) {
                PrefsManager.getInstance().savePendingClearFollowMeLocation(false);
            }

            @Override
            public void onFailure(Call<LocationResponse> call, Throwable t) {
                PrefsManager.getInstance().savePendingClearFollowMeLocation(true);

                FirebaseCrashlytics.getInstance().setCustomKey("FailingURLStringKey", call.request().url().toString());
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        });
    }
}
