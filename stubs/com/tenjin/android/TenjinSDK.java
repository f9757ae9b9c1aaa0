// Stand-in for the Tenjin analytics SDK (only the members this project reaches by reflection).
// It sends nothing: the events it receives are kept in a public list for tests to read.
package com.tenjin.android;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TenjinSDK {

    /** The data of every ad impression event. */
    public static final List<JSONObject> impressions = Collections.synchronizedList(new ArrayList<>());

    private static TenjinSDK tenjinSDK;

    private final String apiKey;

    private TenjinSDK(String apiKey) {
        this.apiKey = apiKey;
    }

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        if (tenjinSDK == null || !tenjinSDK.apiKey.equals(apiKey)) {
            tenjinSDK = new TenjinSDK(apiKey);
        }
        return tenjinSDK;
    }

    // The project only checks that this method exists.
    public void eventWithNameAndValue(String name, String value) {
    }

    // The name is the one the project's TenjinAnalytics looks up.
    public void eventAdImpressionCAS(JSONObject data) {
        impressions.add(data);
    }
}
