/*
 * A single Robolectric test that plays the host app from start to end; it asserts nothing and only
 * prints. It starts one HTTPS MockWebServer that answers every policy pull with the same periodic
 * policy and queues every SLS upload body, then points the policy domain at it before any plug-in
 * starts. The analytics plug-in gets a token proxy and is initialized, and runMainPost runs the
 * work it posts to the main thread. The channel manager then goes through init, login, pay, role
 * data, logout and back press, with PrintingListener printing each callback. Finally it prints up
 * to three report bodies and the app-valid flag.
 */
package com.soldetix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.netspeed.network.Diagnosis;
import com.alibaba.netspeed.network.Policy;
import com.ly.sdk.LYSDK;
import com.ly.sdk.PayParams;
import com.ly.sdk.UserExtraData;
import com.ly.sdk.base.ILYSDKListener;
import com.ly.sdk.verify.LRealNameInfo;
import com.ly.sdk.verify.UToken;
import com.soldetix.supersdk.CSSuperSDKManager;
import com.tormerel.jtlyanalyticsV2.plgin.AliyunslsSDKAnalytics;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.Headers;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part, run with `mvn -B test -Dtest=HostExample`: an activity, the host's context and
 * listener, a token proxy and a policy server on this machine (it also takes the SLS reports),
 * then the analytics plug-in and the channel plug-in, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** The host's token proxy for the analytics plug-in. */
    public static class TokenProxy {
        public String getToken() {
            // Fixed credential JSON with accessKeyId, accessKeySecret and token keys, the same on
            // every call.
            return "{\"accessKeyId\":\"example-ak\",\"accessKeySecret\":\"example-secret\",\"token\":\"example-token\"}";
        }
    }

    @Test
    public void run() throws Exception {
        // Sends android Log output to stdout, so plug-in log lines appear among the printed ones.
        ShadowLog.stream = System.out;
        // Covers the two hosts this run reaches: localhost for pulls and probes, and
        // nsproject.sls.localhost for reports, which is built from the policy's project and
        // endpoint.
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost").addSubjectAlternativeName("nsproject.sls.localhost").build();
        // Process-wide, so the SDK's HttpsURLConnection calls trust the mock server.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        // Filled on the server's thread and read at the end on the test thread, which is why it is
        // a blocking queue.
        BlockingQueue<String> reports = new LinkedBlockingQueue<>();
        try (MockWebServer server = new MockWebServer()) {
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    if (request.getTarget().startsWith("/policy")) {
                        // Every pull gets the policy built with the port the request came in on,
                        // so its probes and reports come back to this server.
                        return new MockResponse(200, Headers.of(), policy(request.getUrl().port()));
                    }
                    if (request.getTarget().startsWith("/logstores/")) {
                        reports.add(request.getBody().utf8());
                    }
                    // Other paths, such as the https probe to /, get 200.
                    return new MockResponse(200, Headers.of(), "ok");
                }
            });
            server.start();
            // Set before any plug-in is initialized, so later pulls go to the mock server.
            Diagnosis.setPolicyDomain("localhost:" + server.getPort());

            // setup() takes the activity through its start-up lifecycle.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            System.out.println("== analytics plug-in");
            AliyunslsSDKAnalytics analytics = AliyunslsSDKAnalytics.getInstance();
            analytics.setAliyunTokenProxy(new TokenProxy());
            analytics.init(activity.getApplicationContext());
            // Runs whatever init posted to the main looper.
            runMainPost();
            HashMap<String, Object> values = new HashMap<>();
            values.put("userId", "player-1");
            values.put("level", 3);
            analytics.reportCustomLog(activity, "game", "account", "login", "example", values);

            System.out.println("== channel plug-in");
            // Context and listener are set before manager.init, so init's result reaches
            // PrintingListener.
            LYSDK.getInstance().setContext(activity);
            LYSDK.getInstance().setSDKListener(new PrintingListener());
            CSSuperSDKManager manager = CSSuperSDKManager.getInstance();
            manager.init(activity);
            manager.login();
            // Runs the login callback that was posted to the main looper.
            ShadowLooper.idleMainLooper();
            PayParams pay = new PayParams();
            // Carries cpOrderId, amount and sign, the order fields pay takes from extAppData.
            pay.setExtAppData("{\"cpOrderId\":\"order-1\",\"amount\":\"6.00\",\"sign\":\"example-sign\"}");
            manager.pay(pay);
            UserExtraData role = new UserExtraData();
            role.setRoleID("role-1");
            role.setRoleName("Example");
            role.setRoleLevel("12");
            role.setServerID(1);
            manager.submitExtraData(role);
            manager.logout();
            // A back press ends in the host's exit callback.
            LYSDK.getInstance().onBackPressed();

            System.out.println("== network probe policy");
            for (int i = 0; i < 3; i++) {
                // Waits up to 30 s for each of three reports; on timeout poll returns null, which
                // is printed instead of failing the run.
                String report = reports.poll(30, TimeUnit.SECONDS);
                System.out.println("SLS received: " + report);
            }
            System.out.println("appValid = " + Policy.appValid());
        }
    }

    /** A periodic policy that probes this machine, with its reports going to this server too. */
    private static String policy(int port) {
        // Version 1, periodic, one destination at interval 3 and ratio 1000. It probes tcp and
        // https on this server's port and dns for localhost, and its slsCred has no securityToken.
        return "{\"action\":\"periodic\",\"geo\":{\"ip_country_id\":\"CN\"},"
                + "\"slsCred\":{\"accessKeyId\":\"example-ak\",\"accessKeySecret\":\"example-secret\"},"
                + "\"policy\":{\"slsEndpoint\":\"sls.localhost:" + port + "\",\"slsProject\":\"nsproject\",\"slsLogstore\":\"probes\","
                + "\"policy\":{\"version\":1,\"periodicity\":true,\"destination\":[{\"interval\":3,\"ratio\":1000,"
                + "\"target\":[\"tcp://localhost:" + port + "\",\"dnsa://localhost\",\"https://localhost:" + port + "/\"]}]}}}";
    }

    private static void runMainPost() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Sleeps in 50 ms steps while the main looper has nothing queued, at most 100 times (about
        // 5 s). It then runs what was posted, or idles anyway once the time is up.
        for (int i = 0; i < 100 && looper.isIdle(); i++) {
            Thread.sleep(50);
        }
        looper.idle();
    }

    /**
     * Prints the callbacks that carry data and leaves the others empty.
     */
    private static class PrintingListener implements ILYSDKListener {
        public void onResult(int code, String msg) {
            System.out.println("host heard result " + code + ": " + msg);
        }

        public void onLoginResult(String data) {
            System.out.println("host heard login " + data);
        }

        public void onSwitchAccount() {
        }

        public void onSwitchAccount(String data) {
        }

        public void onLogout() {
            System.out.println("host heard logout");
        }

        public void onAuthResult(UToken uToken) {
            System.out.println("host heard auth " + uToken);
        }

        public void onLoginSuccess() {
        }

        public void onExit(int code) {
            System.out.println("host heard exit " + code);
        }

        public void onRealNameResult(LRealNameInfo realNameInfo) {
        }
    }
}
