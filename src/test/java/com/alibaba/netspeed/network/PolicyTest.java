/*
 * Robolectric tests that run Policy pulls, destination filtering, probe runs and SLS uploads
 * against one local HTTPS MockWebServer. setUp makes the JVM trust a generated certificate and
 * points the policy domain at the server. Each test then calls pull(), which queues a reply for
 * the dispatcher and runs Policy.syncPolicy, so that pull consumes the reply. The dispatcher puts
 * policy requests in pulls and SLS uploads in reports, and tests read both with timeouts;
 * nextReport also checks each upload's signature against the credential that reply() hands out.
 * Policy keeps static state across tests, so tearDown deletes the stored policy and puts back the
 * socket factory.
 */
package com.alibaba.netspeed.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.tormerel.jtlyanalyticsV2.plgin.AliyunslsConstants;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.Headers;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Pulls come from a local HTTPS server on localhost; SLS reports go to the same server as
 * nsproject.sls.localhost, which the test JVM's hosts file points at 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    /**
     * Replies for upcoming policy pulls, taken in order by the dispatcher; when the queue is empty
     * the dispatcher answers 404.
     */
    private final BlockingQueue<String> policyReplies = new LinkedBlockingQueue<>();
    /**
     * Every request to /policy in arrival order; tests read its target to check the query the SDK
     * sent.
     */
    private final BlockingQueue<RecordedRequest> pulls = new LinkedBlockingQueue<>();
    /**
     * Every upload to /logstores/, filled on the server's thread and drained by nextReport or read
     * directly with a timeout.
     */
    private final BlockingQueue<RecordedRequest> reports = new LinkedBlockingQueue<>();
    private MockWebServer server;
    /**
     * The JVM-wide HttpsURLConnection factory as it was before setUp, put back in tearDown so the
     * test trust setting ends with the test.
     */
    private SSLSocketFactory defaultFactory;
    /**
     * Used both as the pull's key and in the stored file name .business_policy_<key>.
     */
    private String policyKey;

    @Before
    public void setUp() throws Exception {
        // One certificate covers localhost and both SLS virtual hosts, because reports reach this
        // same server under a host built from project plus endpoint, such as
        // nsproject.sls.localhost.
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("nsproject.sls.localhost")
                .addSubjectAlternativeName("nsoversea.sls.localhost")
                .build();
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default factory trusts only this certificate, so the SDK's HttpsURLConnection calls
        // accept the mock server under any of its names.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getTarget().startsWith("/policy")) {
                    pulls.add(request);
                    String reply = policyReplies.poll();
                    // One queued reply per pull, in order; a pull with nothing queued gets 404 and
                    // leaves the queue untouched.
                    return reply == null ? new MockResponse(404, Headers.of(), "") : new MockResponse(200, Headers.of(), reply);
                }
                if (request.getTarget().startsWith("/logstores/")) {
                    reports.add(request);
                }
                // Every other path, including the https probe target /probe, gets 200, which the
                // executed-policy test expects as the http result code.
                return new MockResponse(200, Headers.of(), "ok");
            }
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        // Takes secretKey from the bundled properties asset; the third argument is null, so no
        // site id is set here.
        Diagnosis.init(context, AliyunslsConstants.getAssetPropConfig(context, "jtly_AliyunSLS.properties").get("secretKey"), null);
        // the pull thread's first pull went to the default domain, which this JVM can't resolve
        for (int i = 0; i < 50 && Policy.mLastPolicyPullTime == 0; i++) {
            // Polls every 100 ms, at most 50 times (about 5 s), until mLastPolicyPullTime is
            // nonzero. Switching the domain only after that keeps the background first pull off
            // the local server, where it would add an extra entry to pulls.
            Thread.sleep(100);
        }
        Diagnosis.setPolicyDomain("localhost:" + server.getPort());
        // Same key the tests pass to syncPolicy and use to locate the stored file.
        policyKey = Crypto.getPolicyKey();
        // Clears any country left by an earlier test; a reply sets it again from
        // geo.ip_country_id.
        Utils.setCountryId(null);
    }

    @After
    public void tearDown() {
        // Removes the stored policy so the next test doesn't start from this one's.
        Policy.deletePolicy();
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        server.close();
    }

    @Test
    public void periodicReplyIsAppliedAndStoredWithoutCredentialsAndItsVersionGoesIntoTheNextPull() throws Exception {
        // Version 7 periodic reply; the test reads its effects right after pull returns.
        pull(reply("periodic", businessPolicy(7, 600, -1, new JSONObject().put("target", new JSONArray().put("tcp://localhost:9")))));
        String url = pulls.poll(5, TimeUnit.SECONDS).getTarget();
        // The URL is built before this reply is read, so it still sends policyVersion=0.
        assertTrue(url, url.contains("policyKey=jtly-demo-policy&policyVersion=0&aliyunId=1000000000000001&ipaAppId=jtly-demo-app&deviceId=" + Utils.getDeviceId()));
        // Taken from geo.ip_country_id in the reply.
        assertEquals("CN", Utils.getCountryId());

        JSONObject stored = Utils.readJsonObject(storedPolicyPath());
        // The reply's slsCred is used but is not written to the file.
        assertFalse(stored.has("slsCred"));
        // The file keeps the reply's policy wrapper, so the version sits at policy.policy.version.
        assertEquals(7, stored.getJSONObject("policy").getJSONObject("policy").getInt("version"));

        // a new process loads it lazily from disk
        java.lang.reflect.Field cache = Policy.class.getDeclaredField("mBusinessPolicy");
        cache.setAccessible(true);
        // Nulling the static field mBusinessPolicy empties the cache, so getBusinessPolicy must
        // rebuild version 7 from the file written above.
        cache.set(null, null);
        assertEquals(7, Policy.getBusinessPolicy().version);

        // An action none reply changes nothing, and the URL of this pull shows the SDK now sends
        // the stored version 7.
        pull(new JSONObject().put("action", "none").toString());
        assertTrue(pulls.poll(5, TimeUnit.SECONDS).getTarget().contains("policyVersion=7"));
    }

    @Test
    public void actionsNoneNonPeriodicOnceDeleteAndFrozen() throws Exception {
        JSONObject destination = new JSONObject().put("target", new JSONArray().put("tcp://localhost:9"));
        // Version 3 becomes the held policy; the none reply that follows keeps it.
        pull(reply("periodic", businessPolicy(3, 600, -1, destination)));
        pull(new JSONObject().put("action", "none").toString());
        assertEquals(3, Policy.getBusinessPolicy().version);

        // A periodic action whose policy has periodicity false replaces neither the held policy
        // nor the file, so version 3 stays in both.
        pull(reply("periodic", businessPolicy(9, 600, -1, destination).put("periodicity", false)));
        assertEquals(3, Policy.getBusinessPolicy().version);
        assertEquals(3, Utils.readJsonObject(storedPolicyPath()).getJSONObject("policy").getJSONObject("policy").getInt("version"));

        // A listener on a free port gives tcpping a target that answers; the try block closes it
        // after the report arrives.
        try (ServerSocket tcp = new ServerSocket(0)) {
            // Version 0, interval 1 and ratio 1000; the traceId comes back as taskId in the
            // report.
            JSONObject once = businessPolicy(0, 1, 1000, new JSONObject()
                    .put("target", new JSONArray().put("tcp://localhost:" + tcp.getLocalPort()))).put("traceId", "task-1");
            // This reply has no slsCred or SLS target, yet nextReport checks the upload against
            // nsproject and the earlier credential, so those settings carry over from the periodic
            // reply.
            pull(new JSONObject().put("action", "once").put("policy", once).toString());
            JSONObject result = nextReport();
            assertEquals("tcpping", result.getString("method"));
            assertEquals("oncePolicy", result.getString("src"));
            assertEquals("task-1", result.getString("taskId"));
        }
        // Running a once policy leaves the held periodic one in place.
        assertEquals(3, Policy.getBusinessPolicy().version);

        // delete removes both the file and the in-memory policy.
        pull(new JSONObject().put("action", "delete").toString());
        assertFalse(new File(storedPolicyPath()).exists());
        assertNull(Policy.getBusinessPolicy());

        // appValid goes from 1 to 0 once a frozen reply is applied.
        assertEquals(1, Policy.appValid());
        pull(new JSONObject().put("action", "frozen").toString());
        assertEquals(0, Policy.appValid());
    }

    @Test
    public void siteCountryWhitelistAndRatioFilters() throws Exception {
        // Rebuilds the two buckets the filter is expected to use: the device id's String hash for
        // ordinary destinations, and the Arrays hash of its SHA-256 digest for system ones.
        String deviceId = Utils.getDeviceId();
        int bucket = bucket(deviceId.hashCode());
        int systemBucket = bucket(Arrays.hashCode(MessageDigest.getInstance("SHA-256").digest(deviceId.getBytes(StandardCharsets.UTF_8))));
        // Country US lets the US site pass and makes SG fail.
        Utils.setCountryId("US");
        // A destination passes when its bucket is at most the ratio. With bucket 345, ratio 345
        // passes and 344 fails, and ratio 1000 passes any bucket from 0 to 999. Of these eight,
        // four pass: the public and US ones at 1000, the ordinary one at bucket and the system one
        // at systemBucket. The SG site, both bucket - 1 entries and the public 1000 entry whose
        // only target has no protocol all fail.
        JSONArray destinations = new JSONArray()
                .put(destination("public", 1000, null))
                .put(destination("US", 1000, null))
                .put(destination("SG", 1000, null))
                .put(destination("public", bucket, null))
                .put(destination("public", bucket - 1, null))
                .put(destination("public", 1000, null).put("target", new JSONArray().put("no-protocol")))
                .put(destination("public", systemBucket, "system"))
                .put(destination("public", systemBucket - 1, "system"));
        JSONObject policy = new JSONObject().put("destination", destinations);
        assertEquals(4, new Policy.BusinessPolicy(policy).destinations.size());

        // a whitelisted device passes every ratio but a system one
        policy.put("whitelist", new JSONArray().put("someone-else").put(deviceId));
        // Five: the four above plus the ordinary bucket - 1 entry.
        assertEquals(5, new Policy.BusinessPolicy(policy).destinations.size());

        // the user's own site id wins over the country
        Diagnosis.init(RuntimeEnvironment.getApplication(), null, "SG");
        try {
            JSONObject sites = new JSONObject().put("destination", new JSONArray()
                    .put(destination("US", 1000, null)).put(destination("SG", 1000, null)));
            // With the site set to SG while the country stays US, only the SG one of these two
            // destinations is kept.
            assertEquals(1, new Policy.BusinessPolicy(sites).destinations.size());
        } finally {
            // Runs even when the assertion fails; it re-initializes Utils with a null second
            // argument so the SG site doesn't carry into the check below or into later tests.
            Utils.init(Utils.getStoragePath(), null);
        }

        // Switcher off drops every destination, whitelist included; put changes policy in place,
        // which is why this is its last use.
        assertEquals(0, new Policy.BusinessPolicy(policy.put("switcher", "off")).destinations.size());
    }

    @Test
    public void executedPolicyProbesLoopbackTargetsAndReportsToSls() throws Exception {
        // Both listeners take free ports and are closed when the try block ends, which also ends
        // the daemon loops below.
        try (ServerSocket tcp = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // Accepts each TCP connection and closes it at once, which is enough for tcpping to
            // count an answer.
            startDaemon(() -> {
                while (true) {
                    try (Socket ignored = tcp.accept()) {
                        // accepted
                    }
                }
            });
            // Echoes each datagram back to its sender at the received length; the 1500-byte buffer
            // is reused for every packet.
            startDaemon(() -> {
                byte[] buffer = new byte[1500];
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udp.receive(packet);
                    udp.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                }
            });
            // One target per probe kind, all on loopback: tcp and udp to the listeners above,
            // https to the mock server, and dns, ping and mtr to localhost.
            JSONArray targets = new JSONArray()
                    .put("tcp://localhost:" + tcp.getLocalPort())
                    .put("udp://localhost:" + udp.getLocalPort() + "|hello")
                    .put("https://localhost:" + server.getPort() + "/probe")
                    .put("dnsa://localhost")
                    .put("ping://localhost")
                    .put("mtr://localhost");
            // A system destination at ratio 1000, which passes for any bucket; ipaAid is carried
            // into each report's context.
            JSONObject destination = destination("public", 1000, "system").put("target", targets).put("ipaAid", "app-1");
            pull(reply("periodic", businessPolicy(5, 3, 1000, destination)));
            // Runs the held policy now instead of waiting out its interval of 3.
            Policy.executeBusinessPolicy(Policy.getBusinessPolicy());

            Map<String, JSONObject> results = new HashMap<>();
            // Reports are keyed by method until six distinct ones arrive. A repeated method
            // replaces its earlier entry, and nextReport limits each wait to 30 s.
            while (results.size() < 6) {
                JSONObject result = nextReport();
                assertEquals("policy", result.getString("src"));
                assertEquals("{\"ipaAid\":\"app-1\",\"reportType\":\"system\"}", result.getString("context"));
                results.put(result.getString("method"), result);
            }
            // All ten tcp and udp probes got answers. Ping must get at least one reply at size 16,
            // and mtr must reach its target.
            assertEquals("10", results.get("tcpping").getString("responseNum"));
            assertEquals("10", results.get("udp").getString("responseNum"));
            assertEquals("200", results.get("http").getString("code"));
            assertTrue(results.get("dns").getString("answers").contains("127.0.0.1"));
            assertEquals("16", results.get("ping").getString("size"));
            assertFalse(results.get("ping").getString("responseNum").equals("0"));
            assertEquals("true", results.get("mtr").getString("reached"));
        }
    }

    @Test
    public void reportsOutsideChinaGoToTheOverseaTargetUnsignedWithoutItsCredential() throws Exception {
        // Reports go to project, a dot, then this endpoint, so the two targets below become
        // nsproject.sls.localhost and nsoversea.sls.localhost on the server's port.
        String endpoint = "sls.localhost:" + server.getPort();
        Log.setSlsInfo(endpoint, "nsproject", "probes");
        Log.setOverseaSlsInfo(endpoint, "nsoversea", "probes-sg");
        // With country SG the oversea target and logstore are used, and that upload carries no
        // Authorization header.
        Utils.setCountryId("SG");
        Log.report(new JSONObject().put("method", "dns"));
        RecordedRequest request = reports.poll(5, TimeUnit.SECONDS);
        assertEquals("nsoversea.sls.localhost", request.getUrl().host());
        assertEquals("/logstores/probes-sg/track", request.getTarget());
        assertNull(request.getHeaders().get("Authorization"));

        // Country CN routes back to the main project.
        Utils.setCountryId("CN");
        Log.report(new JSONObject().put("method", "dns"));
        assertEquals("nsproject.sls.localhost", reports.poll(5, TimeUnit.SECONDS).getUrl().host());
    }

    @Test
    public void lastPolicyExecuteTimeIsKeptInThePersistentConfig() throws Exception {
        // Reads 0 before any time has been saved.
        assertEquals(0, Policy.getLastPolicyExecuteTime());
        Policy.saveLastPolicyExecuteTime(1234L);
        assertEquals(1234L, Policy.getLastPolicyExecuteTime());

        // Saving the time after savePersistentConfig keeps the other key. So the time lives inside
        // the same persistent config, and saving it changes only its own field.
        Policy.savePersistentConfig(new JSONObject().put("kept", "yes"));
        Policy.saveLastPolicyExecuteTime(5678L);
        assertEquals("yes", Policy.getPersistentConfig().getString("kept"));
        assertEquals(5678L, Policy.getLastPolicyExecuteTime());
    }

    private void pull(String reply) {
        // Queued before syncPolicy so the dispatcher finds the reply when this pull arrives.
        // Callers read the outcome right after, so they rely on syncPolicy applying the reply
        // before it returns.
        policyReplies.add(reply);
        Policy.syncPolicy(policyKey);
    }

    /** The next report's record, after its SLS signature is checked. */
    private JSONObject nextReport() throws Exception {
        // Waits up to 30 s, because a report only follows a probe run.
        RecordedRequest request = reports.poll(30, TimeUnit.SECONDS);
        assertNotNull("no report reached SLS", request);
        assertEquals("nsproject.sls.localhost", request.getUrl().host());
        assertEquals("/logstores/probes/track", request.getTarget());
        Headers headers = request.getHeaders();
        // String to sign: the verb, Content-MD5, content type and Date, then the x-acs and x-log
        // headers in sorted order, then the resource path. x-log-bodyrawsize must equal the
        // received body size, so the body arrives uncompressed. The token and key values are the
        // slsCred that reply() supplies.
        String message = "POST\n" + headers.get("Content-MD5") + "\napplication/json\n" + headers.get("Date")
                + "\nx-acs-security-token:token-1\nx-log-apiversion:0.6.0\nx-log-bodyrawsize:" + request.getBodySize()
                + "\nx-log-signaturemethod:hmac-sha1\n/logstores/probes/track";
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("secret-1".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signature = Base64.encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // The header is LOG, the key id, a colon, then the Base64 HMAC-SHA1 with no line breaks.
        assertEquals("LOG ak-1:" + signature, headers.get("Authorization"));
        JSONObject body = new JSONObject(request.getBody().utf8());
        // Returns only the first record in __logs__; the tests expect each upload to hold one
        // probe result.
        return body.getJSONArray("__logs__").getJSONObject(0);
    }

    private String reply(String action, JSONObject businessPolicy) throws Exception {
        // A full pull reply: the action, country CN, an slsCred whose values nextReport signs
        // with, and the SLS endpoint, project and logstore on the mock server, wrapped around the
        // business policy.
        return new JSONObject()
                .put("action", action)
                .put("geo", new JSONObject().put("ip_country_id", "CN"))
                .put("slsCred", new JSONObject().put("accessKeyId", "ak-1").put("accessKeySecret", "secret-1").put("securityToken", "token-1"))
                .put("policy", new JSONObject()
                        .put("slsEndpoint", "sls.localhost:" + server.getPort())
                        .put("slsProject", "nsproject")
                        .put("slsLogstore", "probes")
                        .put("policy", businessPolicy))
                .toString();
    }

    private static JSONObject businessPolicy(int version, int interval, int ratio, JSONObject destination) throws Exception {
        // Changes the given destination in place and overwrites any ratio that destination() set.
        destination.put("interval", interval).put("ratio", ratio);
        return new JSONObject().put("version", version).put("periodicity", true)
                .put("destination", new JSONArray().put(destination));
    }

    private static JSONObject destination(String siteId, int ratio, String reportType) throws Exception {
        // A null reportType removes the key, since org.json put drops null values; the default
        // target is tcp to port 9 on localhost.
        return new JSONObject().put("siteId", siteId).put("ratio", ratio).put("reportType", reportType)
                .put("target", new JSONArray().put("tcp://localhost:9"));
    }

    private static int bucket(int hash) {
        // The remainder modulo 1000 taken on the hash's magnitude. For example, -12345 gives 345
        // and 7021 gives 21.
        return hash < 0 ? -hash % 1000 : hash % 1000;
    }

    private String storedPolicyPath() {
        return Utils.getStoragePath() + "/.business_policy_" + policyKey;
    }

    /**
     * Like Runnable, but run may throw, so the loops can call accept and receive directly.
     */
    private interface Loop {
        void run() throws Exception;
    }

    private static void startDaemon(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (Exception e) {
                // the socket was closed
            }
        });
        // As daemon threads, these endless loops don't keep the JVM running after the tests.
        thread.setDaemon(true);
        thread.start();
    }
}
