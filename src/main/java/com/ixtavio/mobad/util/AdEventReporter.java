/*
 * Sends one ad event as a GET to the report URL taken from the app's manifest meta-data. `report`
 * builds the URL and request on the calling thread. It gives the network call to the thread pool,
 * and that task only logs the response code or the failure.
 */
package com.ixtavio.mobad.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.cmn.an.net.NetRequest;
import com.ixtavio.cmn.an.net.NetResponse;
import com.ixtavio.cmn.an.net.NetTool;
import com.ixtavio.cmn.an.threadpool.ThreadPoolHelper;

import java.util.Map;

/**
 * Reports an ad event to the ad platform as a GET on its report URL, off the main thread. The URL
 * is the app's meta-data REPORT_URL_KEY; with none set the event is only logged.
 */
public final class AdEventReporter {
    /**
     * Name of the meta-data entry whose string value is the base URL; the query parameters are
     * added to this URL.
     */
    public static final String REPORT_URL_KEY = "com.ixtavio.mobad.REPORT_URL";

    private AdEventReporter() {
    }

    public static void report(Context context, String posId, String extraData, String event, String adId,
                              String clickArea, Map<String, String> params) {
        LogTool.debug("AdEventReporter", "report event=" + event + ",posId=" + posId + ",adId=" + adId);
        String reportUrl = reportUrl(context);
        if (reportUrl == null) {
            return;
        }
        // The fixed fields come first, in this order. `appendQueryParameter` encodes each value,
        // and a query already in the base URL is kept ahead of them.
        Uri.Builder uri = Uri.parse(reportUrl).buildUpon()
                .appendQueryParameter("posId", posId)
                .appendQueryParameter("adId", adId)
                .appendQueryParameter("event", event)
                .appendQueryParameter("extraData", extraData)
                .appendQueryParameter("clickArea", clickArea);
        // `params` may be null. Its entries follow the fixed fields in the map's iteration order.
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                uri.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        // Only the application context goes into the background task, so the caller's context,
        // such as an activity, is not held by it.
        final Context appContext = context.getApplicationContext();
        final NetRequest request = new NetRequest.Builder().setUrl(uri.build().toString()).build();
        ThreadPoolHelper.execute(new Runnable() {
            @Override
            public void run() {
                // Each request gets its own task code, and the finally block shuts that code down
                // whether the call returned or threw.
                long taskCode = NetTool.createTaskCode();
                try {
                    NetResponse response = NetTool.execute(appContext, taskCode, request);
                    LogTool.debug("AdEventReporter", "report code=" + response.code);
                } catch (Exception e) {
                    LogTool.debug("AdEventReporter", "report failed", e);
                } finally {
                    NetTool.shutdown(taskCode);
                }
            }
        });
    }

    /**
     * Null when the package lookup fails, the app has no meta-data, or the key is absent; `report`
     * then sends nothing.
     */
    private static String reportUrl(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData.getString(REPORT_URL_KEY) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
