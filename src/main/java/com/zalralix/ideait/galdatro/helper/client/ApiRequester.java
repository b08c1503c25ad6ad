/*
 * Sends HTTP requests through one shared Volley queue and hands each answer to a ResultCallback as
 * a string. The three send methods follow one pattern. Each may show a progress dialog on the
 * given activity's UI thread, then builds a JsonObjectRequest with a 30-second timeout and no
 * retries. In both the success and error listener it dismisses the dialog before calling the
 * callback. GET carries no body, sendPost turns a string map into a JSON body, and sendPostJson
 * sends a caller-built JSON object unchanged.
 */
package com.zalralix.ideait.galdatro.helper.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

public class ApiRequester {

    /**
     * Taken from the RequestQueueManager singleton, so every ApiRequester adds to the same queue.
     */
    private RequestQueue requestQueue;

    public ApiRequester(Context context) {
        requestQueue = RequestQueueManager.getInstance(context).getRequestQueue();
    }


    /**
     * Returns true only when an active network exists and reports itself both connected and
     * available; a missing active network gives false rather than an exception.
     */
    public Boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo == null) {
            return false;
        }

        if (!activeNetworkInfo.isConnected()) {
            return false;
        }

        if (!activeNetworkInfo.isAvailable()) {
            return false;
        }
        return true;
    }

    /**
     * Issues a GET with no body; the response JSON reaches onSuccess through toString, and a
     * failure passes the Volley error's toString to onError.
     */
    public void sendGet(final String url, final ResultCallback callback, final Activity activity, final String message) {
        // Each request has its own dialog, which its own answer dismisses.
        final ProgressDialog[] progressDialog = new ProgressDialog[1];


        // With a null activity no dialog is made and the UI thread is not touched; pingSilently in
        // ApiService relies on this.
        if (activity != null) {
            // The dialog is built inside runOnUiThread because it is a UI object; the one-element
            // array lets this runnable store it where the listeners can later reach it.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog[0] = new ProgressDialog(activity);
                    progressDialog[0].setMessage(message);
                    // A failure to show the dialog is ignored so the request is still sent.
                    try {
                        progressDialog[0].show();
                    } catch (Exception e) {
                    }
                }
            });
        }


        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // If no dialog was stored, slot 0 is null and the empty catch swallows the
                // NullPointerException, so the callback still runs.
                try {
                    progressDialog[0].dismiss();
                } catch (Exception e) {
                }
                callback.onSuccess(response.toString());
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    progressDialog[0].dismiss();
                } catch (Exception e) {
                }
                callback.onError(error.toString());
            }
        };

        Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener);

        // A 30000 ms timeout and 0 retries mean each request is tried once, so the backoff
        // multiplier never takes effect.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }


    /**
     * Posts the map as a JSON body rather than as form fields, e.g. a map {email=x} becomes the
     * body {"email":"x"}; replies reach the callback as in sendGet.
     */
    public void sendPost(final String url, final Map<String, String> params, final ResultCallback callback, final Activity activity, final String message) {
        // Each request has its own dialog, which its own answer dismisses.
        final ProgressDialog[] progressDialog = new ProgressDialog[1];


        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog[0] = new ProgressDialog(activity);
                    progressDialog[0].setMessage(message);
                    try {
                        progressDialog[0].show();
                    } catch (Exception e) {
                    }
                }
            });
        }


        JSONObject jsonObject = new JSONObject(params);
        Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    progressDialog[0].dismiss();
                } catch (Exception e) {
                }
                callback.onSuccess(response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike sendGet, the error is also printed before the dialog is dismissed.
                error.printStackTrace();

                try {
                    progressDialog[0].dismiss();
                } catch (Exception e) {
                }

                callback.onError(error.toString());
            }
        });

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Same flow as sendPost, but the caller supplies the JSON body, so its values need not be
     * strings, for example an array of emails.
     */
    public void sendPostJson(final String url, final JSONObject jsonObject, final ResultCallback callback, final Activity activity, final String message) {
        // Each request has its own dialog, which its own answer dismisses.
        final ProgressDialog[] progressDialog = new ProgressDialog[1];


        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog[0] = new ProgressDialog(activity);
                    progressDialog[0].setMessage(message);
                    try {
                        progressDialog[0].show();
                    } catch (Exception e) {
                    }
                }
            });
        }


        Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    progressDialog[0].dismiss();
                } catch (Exception e) {
                }
                callback.onSuccess(response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                try {
                    progressDialog[0].dismiss();
                } catch (Exception e) {
                }

                callback.onError(error.toString());
            }
        });

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }
}
