/*
 * Stand-in for the Facebook SDK's GraphRequest. The "me" request answers with the id, name and
 * email of the token's account from unnamed.AccountStore (email left out when the account has
 * none; only the names listed in the "fields" parameter when it is set), or with null when the
 * token is no longer current. A request by path (e.g. the permissions call) answers with an
 * empty response. Answers are posted to the main looper.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

import unnamed.AccountStore;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private Bundle parameters;

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback meCallback;
    private final Callback pathCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        this.accessToken = accessToken;
        this.parameters = parameters;
        this.meCallback = null;
        this.pathCallback = callback;
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.meCallback = callback;
        this.pathCallback = null;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Runs the request; the answer is posted to the main looper. */
    public void executeAsync() {
        if (meCallback == null) {
            AccountStore.post(new Runnable() {
                @Override
                public void run() {
                    if (pathCallback != null) {
                        pathCallback.onCompleted(new GraphResponse());
                    }
                }
            });
            return;
        }
        final JSONObject me = me();
        AccountStore.post(new Runnable() {
            @Override
            public void run() {
                meCallback.onCompleted(me, new GraphResponse());
            }
        });
    }

    private JSONObject me() {
        String[] account = AccountStore.facebookAccountOf(accessToken);
        if (account == null) {
            return null;
        }
        String fields = parameters == null ? null : parameters.getString("fields");
        List<String> wanted = fields == null ? null : Arrays.asList(fields.split(","));
        String[] names = {"id", "name", "email"};
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < names.length; i++) {
                if (account[i] != null && (wanted == null || wanted.contains(names[i]))) {
                    object.put(names[i], account[i]);
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return object;
    }
}
