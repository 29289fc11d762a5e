/*
 * onCreate fills everything in a set order: the static instance, then one Volley queue, then the
 * main, weather and notification repositories, each handed that same queue. Until onCreate has
 * run, getContext and every getter give null. After it has run, they keep returning the same
 * objects.
 */
package com.callavia.android;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.callavia.android.mainactivity.repository.MainRepository;
import com.callavia.android.mainactivity.repository.MainRepositoryImpl;
import com.callavia.android.mainactivity.repository.NotificationRepository;
import com.callavia.android.mainactivity.repository.NotificationRepositoryImpl;
import com.callavia.android.mainactivity.repository.WeatherRepository;
import com.callavia.android.mainactivity.repository.WeatherRepositoryImpl;

/**
 * The app's start: keeps the app context for the bookmark store, prefs and user profile, and
 * creates the one Volley queue and the repositories on it for the app's screens.
 */
public class NewsApplication extends Application {

    private static NewsApplication instance;

    private RequestQueue requestQueue;
    private MainRepository mainRepository;
    private WeatherRepository weatherRepository;
    private NotificationRepository notificationRepository;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so code run by the repository constructors below can already
        // call getContext.
        instance = this;
        // newRequestQueue also starts the queue's threads, so requests that the repositories add
        // are sent with no further start call.
        requestQueue = Volley.newRequestQueue(this);
        mainRepository = new MainRepositoryImpl(requestQueue);
        weatherRepository = new WeatherRepositoryImpl(requestQueue);
        notificationRepository = new NotificationRepositoryImpl(requestQueue);
    }

    public static Context getContext() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public MainRepository getMainRepository() {
        return mainRepository;
    }

    public WeatherRepository getWeatherRepository() {
        return weatherRepository;
    }

    public NotificationRepository getNotificationRepository() {
        return notificationRepository;
    }
}
