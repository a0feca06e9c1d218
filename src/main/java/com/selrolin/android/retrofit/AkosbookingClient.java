/*
 * Lazily builds one Retrofit proxy for AkosbookingInterface, backed by Gson and an OkHttp client,
 * and hands the same proxy to every caller through getInstance; it also offers a helper that shows
 * a simple OK alert dialog.
 */
package com.selrolin.android.retrofit;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AkosbookingClient {

    /**
     * Filled only as a side effect of the private constructor, and shared by all callers.
     */
    private static AkosbookingInterface akosbookingInterface;

    private AkosbookingClient(Context context){

        final Gson gson = new GsonBuilder() .create();

        // No response cache is set on the OkHttp client.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cache(null)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://bookings.example")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build();

        akosbookingInterface = retrofit.create(AkosbookingInterface.class);

    }

    public static AkosbookingInterface getInstance(Context context){
        if (akosbookingInterface == null){
            // The new object is thrown away; the constructor runs only to assign the static field.
            new AkosbookingClient(context);
        }
        return akosbookingInterface;
    }

    public static void dialog(Context context, String title, String text){
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

}
