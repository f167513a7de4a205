package com.elnevel.rest;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit that ApiUtils creates APIService from. The system property BASE_URL_PROPERTY,
 * when set, replaces the base URL, so that a run or a test reaches a backend on this machine.
 */
public class ApiClient {
    public static final String BASE_URL_PROPERTY = "elnevel.api.baseUrl";

    private ApiClient() {
    }

    public static Retrofit getClient(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, baseUrl))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
