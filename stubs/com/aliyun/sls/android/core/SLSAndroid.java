/*
 * Stand-in for the SLS Android SDK, whose served packages are Android AARs with a native log
 * producer that can't load here. It keeps the credentials (initialize takes them as given,
 * setCredentials replaces the non-empty fields), decides each send from them (OK when
 * the key pair, endpoint and project are set; UNAUTHORIZED without a key pair; else
 * PARAMETERS_INVALID), writes accepted records to android.util.Log and hands every result to the
 * registered callback. With network diagnosis enabled it starts the probe policy engine.
 */
package com.aliyun.sls.android.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.netspeed.network.Diagnosis;
import com.aliyun.sls.android.core.configuration.Configuration;
import com.aliyun.sls.android.core.configuration.Credentials;
import com.aliyun.sls.android.core.sender.Sender;
import com.aliyun.sls.android.producer.LogProducerResult;

import java.util.UUID;

public class SLSAndroid {
    private static final String TAG = "SLSAndroid";
    private static final Credentials credentials = new Credentials();
    private static Sender.Callback credentialsCallback;

    public interface OptionConfiguration {
        void onConfiguration(Configuration configuration);
    }

    public static synchronized void initialize(Context context, Credentials given, OptionConfiguration options) {
        Configuration configuration = new Configuration();
        if (options != null) {
            options.onConfiguration(configuration);
        }
        credentials.instanceId = given.instanceId;
        credentials.endpoint = given.endpoint;
        credentials.project = given.project;
        credentials.accessKeyId = given.accessKeyId;
        credentials.accessKeySecret = given.accessKeySecret;
        credentials.securityToken = given.securityToken;
        Log.i(TAG, "initialize project=" + credentials.project + " endpoint=" + credentials.endpoint
                + " instanceId=" + credentials.instanceId + " accessKeyId=" + credentials.accessKeyId
                + " crashReporter=" + configuration.enableCrashReporter
                + " blockDetection=" + configuration.enableBlockDetection
                + " networkDiagnosis=" + configuration.enableNetworkDiagnosis);
        if (configuration.enableNetworkDiagnosis && given.networkDiagnosisCredentials != null) {
            Diagnosis.init(context, given.networkDiagnosisCredentials.secretKey, null);
        }
    }

    public static synchronized void registerCredentialsCallback(Sender.Callback callback) {
        credentialsCallback = callback;
    }

    /** Non-empty fields replace the kept ones. */
    public static synchronized void setCredentials(Credentials given) {
        credentials.instanceId = pick(given.instanceId, credentials.instanceId);
        credentials.endpoint = pick(given.endpoint, credentials.endpoint);
        credentials.project = pick(given.project, credentials.project);
        credentials.accessKeyId = pick(given.accessKeyId, credentials.accessKeyId);
        credentials.accessKeySecret = pick(given.accessKeySecret, credentials.accessKeySecret);
        credentials.securityToken = pick(given.securityToken, credentials.securityToken);
    }

    /** Sends one record with the kept credentials and tells the registered callback the result. */
    public static void send(String type, String record) {
        LogProducerResult result;
        Sender.Callback callback;
        synchronized (SLSAndroid.class) {
            if (TextUtils.isEmpty(credentials.accessKeyId) || TextUtils.isEmpty(credentials.accessKeySecret)) {
                result = LogProducerResult.LOG_PRODUCER_SEND_UNAUTHORIZED;
            } else if (TextUtils.isEmpty(credentials.endpoint) || TextUtils.isEmpty(credentials.project)) {
                result = LogProducerResult.LOG_PRODUCER_PARAMETERS_INVALID;
            } else {
                result = LogProducerResult.LOG_PRODUCER_OK;
                Log.i(TAG, "send " + credentials.project + "/" + type + " " + record);
            }
            callback = credentialsCallback;
        }
        if (callback != null) {
            callback.onCall(UUID.randomUUID().toString(), result);
        }
    }

    private static String pick(String given, String kept) {
        return TextUtils.isEmpty(given) ? kept : given;
    }
}
