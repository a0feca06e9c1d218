package com.selrolin.android.retrofit;

/**
 * The booking API's Retrofit service.
 */
public interface AkosbookingInterface {
}
