/*
 * Wraps android.util.Log for the whole engine, and report turns one probe result into a
 * single-entry JSON batch and POSTs it. Two targets, domestic and oversea, are filled by the
 * setters under the class lock. report copies the chosen target's fields inside that lock but
 * uploads outside it, so a slow upload never blocks a setter. When the target's credential has an
 * access key id, sign adds the Content-MD5, Date and Authorization headers before the log headers
 * are applied.
 */
package com.alibaba.netspeed.network;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine's log, and its reports: each probe result goes to an SLS logstore through the web
 * tracking API (POST /logstores/<logstore>/track), signed when that target has a credential.
 */
public class Log {
    private static final String TAG = "ns-log";
    /**
     * Each target is changed only under Log.class, through the synchronized setters.
     */
    private static final SlsTarget domestic = new SlsTarget();
    private static final SlsTarget oversea = new SlsTarget();

    private static class SlsTarget {
        String endpoint;
        String project;
        String logstore;
        JSONObject cred;

        boolean isSet() {
            // A target counts as set once it has an endpoint; project and logstore are not
            // checked.
            return endpoint != null;
        }
    }

    static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    static synchronized void setSlsInfo(String endpoint, String project, String logstore) {
        set(domestic, endpoint, project, logstore);
    }

    static synchronized void setOverseaSlsInfo(String endpoint, String project, String logstore) {
        set(oversea, endpoint, project, logstore);
    }

    /** cred holds accessKeyId, accessKeySecret and, for a temporary key, securityToken. */
    static synchronized void setSlsCred(JSONObject cred) {
        // Credentials are kept apart from endpoints, so a cred can be set before or after
        // setSlsInfo. A null cred means reports go unsigned.
        domestic.cred = cred;
    }

    static synchronized void setOverseaCred(JSONObject cred) {
        oversea.cred = cred;
    }

    private static void set(SlsTarget target, String endpoint, String project, String logstore) {
        target.endpoint = endpoint;
        target.project = project;
        target.logstore = logstore;
    }

    /**
     * Outside China (a country id other than CN) the oversea target takes the report when there is
     * one; else the domestic one. With no target the record is only logged.
     */
    static void report(JSONObject record) {
        String endpoint, project, logstore;
        JSONObject cred;
        synchronized (Log.class) {
            String country = Utils.getCountryId();
            // An unset or empty country id counts as domestic. Example: country US with an oversea
            // target goes oversea, while US without one falls back to domestic, which may itself
            // be unset.
            boolean abroad = !Utils.isEmpty(country) && !country.equalsIgnoreCase("CN");
            SlsTarget target = abroad && oversea.isSet() ? oversea : domestic;
            endpoint = target.endpoint;
            project = target.project;
            logstore = target.logstore;
            cred = target.cred;
        }
        if (endpoint == null) {
            i(TAG, "no sls target, record: " + record);
            return;
        }
        try {
            JSONObject log = new JSONObject();
            // Every value becomes its string form, so nested objects such as context and geo are
            // sent as JSON text and numbers are sent as text.
            for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
                String key = keys.next();
                log.put(key, String.valueOf(record.get(key)));
            }
            JSONObject body = new JSONObject();
            body.put("__topic__", "network_diagnosis");
            body.put("__source__", Utils.getDeviceId());
            body.put("__logs__", new JSONArray().put(log));
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            String resource = "/logstores/" + logstore + "/track";
            HttpURLConnection conn = (HttpURLConnection) new URL("https://" + project + "." + endpoint + resource).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // The TreeMap keeps headers sorted by name, which is the order the signature lists
            // them in. sign adds to this same map, so it must run before the loop below for its
            // added headers to be sent as well as signed.
            Map<String, String> logHeaders = new TreeMap<>();
            logHeaders.put("x-log-apiversion", "0.6.0");
            logHeaders.put("x-log-bodyrawsize", String.valueOf(bytes.length));
            if (cred != null && !Utils.isEmpty(cred.optString("accessKeyId"))) {
                sign(conn, cred, bytes, resource, logHeaders);
            }
            for (Map.Entry<String, String> header : logHeaders.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes);
            }
            int code = conn.getResponseCode();
            // Only the status code is used; the reply stream is opened and closed unread.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                in.close();
            }
            i(TAG, "report to " + project + "/" + logstore + ": " + code);
        } catch (IOException | JSONException | GeneralSecurityException e) {
            e(TAG, "report failed: " + e);
        }
    }

    /**
     * SLS request signature: Authorization is "LOG accessKeyId:" + Base64(HMAC-SHA1(secret,
     * VERB \n Content-MD5 \n Content-Type \n Date \n x-log-/x-acs- headers sorted \n resource)).
     */
    private static void sign(HttpURLConnection conn, JSONObject cred, byte[] body, String resource,
                             Map<String, String> logHeaders) throws GeneralSecurityException {
        // Content-MD5 is the body digest in uppercase hex, and the same string goes into the
        // signed text and the header.
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
            md5.append(String.format("%02X", b));
        }
        // Locale.US and GMT fix the day and month names and the zone, so the signed date equals
        // the Date header sent.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        logHeaders.put("x-log-signaturemethod", "hmac-sha1");
        String token = cred.optString("securityToken");
        if (!Utils.isEmpty(token)) {
            logHeaders.put("x-acs-security-token", token);
        }
        // The content type in the signed text has to equal the Content-Type header that report
        // sets.
        StringBuilder message = new StringBuilder("POST\n").append(md5).append("\napplication/json\n")
                .append(date).append('\n');
        for (Map.Entry<String, String> header : logHeaders.entrySet()) {
            message.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        message.append(resource);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(cred.optString("accessKeySecret").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signature = Base64.encodeToString(mac.doFinal(message.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        conn.setRequestProperty("Content-MD5", md5.toString());
        conn.setRequestProperty("Date", date);
        conn.setRequestProperty("Authorization", "LOG " + cred.optString("accessKeyId") + ":" + signature);
    }
}
