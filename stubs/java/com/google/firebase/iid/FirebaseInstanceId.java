// Stand-in for Firebase's FirebaseInstanceId: a token made once per install (a random UUID) and
// kept in the application's SharedPreferences "firebase_iid".
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS_NAME = "firebase_iid";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The install's token, made on the first call; null when there is no application. */
    public synchronized String getToken() {
        Application application = currentApplication();
        if (application == null) {
            return null;
        }
        SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
