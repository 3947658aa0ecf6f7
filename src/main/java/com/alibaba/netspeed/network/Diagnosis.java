/*
 * Each public start… call wraps its config in a Probe lambda and hands it to detect. detect runs
 * the probe on a new daemon thread and turns any exception into an error field. It then stamps the
 * shared config fields and device data onto the result and passes it to the callback and then to
 * Log.report. Ping and mtr run the system ping and parse its text through runPing and pingFigures,
 * while tcp and udp time sockets directly. putStats gives every counted probe the same count, loss
 * and min/max/avg fields. init is expected before any probe, because the device id is read from
 * the storage folder that init sets.
 */
package com.alibaba.netspeed.network;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start of the network probe engine, and its probes. Each start… call returns at once and
 * probes on a thread of its own; the result goes to the config's callback, when it has one, and
 * to the SLS report.
 */
public class Diagnosis {
    private static final String TAG = "ns-diagnosis";
    /**
     * The pause between two runs of the cached business policy, on top of however long a run
     * itself takes.
     */
    private static final int POLICY_RUN_PERIOD_MS = 10 * 1000;
    // "64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=0.04 ms", "From 10.0.0.1 icmp_seq=1 Time to live exceeded"
    private static final Pattern PING_FROM = Pattern.compile("[Ff]rom (\\S+?):? icmp_seq");
    /**
     * Only echo replies carry time=, so TTL-exceeded lines count as responses but add no round
     * trip.
     */
    private static final Pattern PING_TIME = Pattern.compile("time=([0-9.]+) ms");
    /**
     * Read and set under init's class lock, so only the first init starts the two daemon threads.
     */
    private static boolean started = false;

    /**
     * One probe's work. Anything it throws becomes the result's error field in detect.
     */
    private interface Probe {
        JSONObject run() throws Exception;
    }

    /**
     * Sets the storage folder and the user's site id, reads the secret key and starts the policy
     * pulls and, every 10 s, the run of the cached business policy. The threads start once.
     */
    public static synchronized void init(Context context, String secretKey, String siteId) {
        // Storage path, site id and key are set again on every call, unlike the threads below, so
        // a later init can change them.
        Utils.init(context.getFilesDir().getAbsolutePath(), siteId);
        Crypto.setSecretKey(secretKey);
        Utils.setExNetInfoEnable(true);
        if (started) {
            return;
        }
        started = true;
        startDaemon("ns-policy-pull", Policy::pullPolicy);
        startDaemon("ns-policy-run", () -> {
            // Any Throwable from one run is logged so that the next run still happens. Only an
            // interrupt during the sleep ends the thread.
            while (true) {
                try {
                    Policy.BusinessPolicy policy = Policy.getBusinessPolicy();
                    if (policy != null) {
                        Policy.executeBusinessPolicy(policy);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "policy run failed: " + t);
                }
                try {
                    Thread.sleep(POLICY_RUN_PERIOD_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
    }

    /** Where policies are pulled from (host, or host:port). */
    public static void setPolicyDomain(String domain) {
        Policy.setPoilicyDomain(domain);
    }

    public static void startPing(PingConfig config) {
        detect("ping", config, () -> {
            InetAddress address = resolve(config.host, config.prefer);
            JSONObject result = pingFigures(address, runPing(address, "-c", config.count, "-s", config.size,
                    "-W", seconds(config.timeout)), config.count);
            result.put("size", config.size);
            return result;
        });
    }

    public static void startTcpPing(TcpPingConfig config) {
        detect("tcpping", config, () -> {
            InetAddress address = resolve(config.host, config.prefer);
            List<Double> rtts = new ArrayList<>();
            // The timing covers only the connect, and try-with-resources closes each socket before
            // the next try. Any IOException, refused or timed out, is a lost probe. Example: count
            // 5 with 4 connects gives responseNum 4 and loss 0.2.
            for (int i = 0; i < config.count; i++) {
                long start = System.nanoTime();
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(address, config.port), config.timeout);
                    rtts.add(millisSince(start));
                } catch (IOException e) {
                    // a lost probe
                }
            }
            JSONObject result = new JSONObject().put("ip", address.getHostAddress()).put("port", config.port);
            return putStats(result, config.count, rtts.size(), rtts);
        });
    }

    public static void startUdpDetect(UdpDetectConfig config) {
        detect("udp", config, () -> {
            InetAddress address = resolve(config.host, config.prefer);
            byte[] payload = config.payload.getBytes(StandardCharsets.UTF_8);
            List<Double> rtts = new ArrayList<>();
            // One unconnected socket serves every send, so any datagram it receives within the
            // timeout counts as the reply.
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(config.timeout);
                // Replies are read into this buffer only to complete the receive; their content is
                // not checked.
                byte[] reply = new byte[1500];
                for (int i = 0; i < config.count; i++) {
                    long start = System.nanoTime();
                    socket.send(new DatagramPacket(payload, payload.length, address, config.port));
                    try {
                        socket.receive(new DatagramPacket(reply, reply.length));
                        rtts.add(millisSince(start));
                    } catch (SocketTimeoutException e) {
                        // no reply in time
                    }
                }
            }
            JSONObject result = new JSONObject().put("ip", address.getHostAddress()).put("port", config.port);
            return putStats(result, config.count, rtts.size(), rtts);
        });
    }

    public static void startDns(DnsConfig config) {
        detect("dns", config, () -> {
            long start = System.nanoTime();
            // Latency covers the whole system lookup of both families, before the answers are
            // filtered by type.
            InetAddress[] all = InetAddress.getAllByName(config.host);
            double latency = millisSince(start);
            // Any type other than AAAA, in any case, keeps the IPv4 answers. An empty answers
            // array means the host has none of that family.
            boolean v6 = "AAAA".equalsIgnoreCase(config.type);
            JSONArray answers = new JSONArray();
            for (InetAddress address : all) {
                if ((address instanceof Inet6Address) == v6) {
                    answers.put(address.getHostAddress());
                }
            }
            return new JSONObject().put("type", config.type).put("answers", answers).put("latency", latency);
        });
    }

    public static void startHttpPing(HttpConfig config) {
        detect("http", config, () -> {
            long start = System.nanoTime();
            // config.host holds the full URL, so its scheme picks HTTP or HTTPS, and the request
            // is a plain GET.
            HttpURLConnection conn = (HttpURLConnection) new URL(config.host).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (config.headers != null) {
                for (Map.Entry<String, String> header : config.headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Latency runs from before the connection opens until the body is fully read, so it
            // covers lookup, connect, any TLS handshake and the transfer.
            int code = conn.getResponseCode();
            byte[] buffer = new byte[4096];
            // Replies with code 400 or above are read from the error stream, which may be null.
            // try-with-resources skips close on null, and the loop checks for it.
            try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                while (in != null && in.read(buffer) > 0) {
                    // the whole reply counts
                }
            }
            conn.disconnect();
            return new JSONObject().put("url", config.host).put("code", code).put("latency", millisSince(start));
        });
    }

    /** One hop a TTL, until the host itself answers or maxTtl is passed. */
    public static void startMtr(MtrConfig config) {
        detect("mtr", config, () -> {
            InetAddress address = resolve(config.host, config.prefer);
            JSONArray hops = new JSONArray();
            boolean reached = false;
            // Each hop is a full ping run with -t set to ttl. The loop stops after the first hop
            // whose replier is the target, or after maxTtl hops.
            for (int ttl = 1; ttl <= config.maxTtl && !reached; ttl++) {
                List<String> lines = runPing(address, "-c", config.maxTimes, "-t", ttl, "-W", seconds(config.timeout));
                JSONObject hop = pingFigures(address, lines, config.maxTimes).put("ttl", ttl);
                // A hop with no reply keeps ip "*", which is not parsed. Otherwise the replier's
                // literal address is compared with the target. Example: with maxTtl 30 and the
                // target answering at ttl 7, the result has seven hops and reached true.
                reached = !"*".equals(hop.getString("ip")) && InetAddress.getByName(hop.getString("ip")).equals(address);
                hops.put(hop);
            }
            return new JSONObject().put("ip", address.getHostAddress()).put("hops", hops).put("reached", reached);
        });
    }

    /**
     * Returns at once; the probe, the tagging, the callback and the upload all happen on one new
     * daemon thread named after the method.
     */
    private static void detect(String method, DetectConfig config, Probe probe) {
        startDaemon("ns-" + method, () -> {
            JSONObject result;
            try {
                result = probe.run();
            } catch (Exception e) {
                result = new JSONObject();
                put(result, "error", e.toString());
            }
            // Tags are put after the probe's own fields, so a probe key with the same name is
            // overwritten. A null value leaves its key out.
            put(result, "method", method);
            put(result, "host", config.host);
            put(result, "src", config.src);
            put(result, "taskId", config.taskId);
            put(result, "traceId", config.traceId);
            put(result, "prefer", config.prefer);
            put(result, "multiplePortsDetect", config.multiplePortsDetect);
            put(result, "context", config.context);
            put(result, "deviceId", Utils.getDeviceId());
            put(result, "sdkVer", Version.getVersion());
            // geo is the object Channel holds under code "default", or left out when none is
            // stored yet.
            put(result, "geo", Channel.ConnectivityManagerDelegate.getIpInfoWithCode("default"));
            Log.i(TAG, method + " result: " + result);
            // The callback runs on this probe thread, before the report is sent.
            if (config.callback != null) {
                config.callback.onComplete(result);
            }
            // The upload happens on this same daemon thread.
            Log.report(result);
        });
    }

    /** The host's address of the family that prefer asks for. */
    static InetAddress resolve(String host, int prefer) throws UnknownHostException {
        // Example: a host with one IPv4 and one IPv6 address returns the IPv6 one for PREFER_V6 or
        // ONLY_V6, and the IPv4 one for the other two modes.
        InetAddress[] all = InetAddress.getAllByName(host);
        boolean v6 = prefer == DetectConfig.PREFER_V6 || prefer == DetectConfig.ONLY_V6;
        for (InetAddress address : all) {
            if ((address instanceof Inet6Address) == v6) {
                return address;
            }
        }
        if (prefer == DetectConfig.ONLY_V4 || prefer == DetectConfig.ONLY_V6) {
            throw new UnknownHostException(host + " has no " + (v6 ? "IPv6" : "IPv4") + " address");
        }
        // The PREFER_ modes fall back to the first address of any family: PREFER_V6 on a host with
        // only IPv4 addresses returns an IPv4 address.
        return all[0];
    }

    /** The system ping's output lines; requests go out every 0.2 s. */
    private static List<String> runPing(InetAddress address, Object... options) throws IOException, InterruptedException {
        // -n keeps addresses numeric, so PING_FROM captures an IP and not a name. The caller's
        // options come next, then the target. Example: -c 3 -s 56 -W 1 gives "ping -n -i 0.2 -c 3
        // -s 56 -W 1 <ip>".
        List<String> command = new ArrayList<>(Arrays.asList("ping", "-n", "-i", "0.2"));
        for (Object option : options) {
            command.add(String.valueOf(option));
        }
        command.add(address.getHostAddress());
        // stderr is merged into the output. Its lines match neither pattern, so pingFigures skips
        // them.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            // All output is read before waitFor, so ping never blocks on a full pipe. The lines
            // are returned whatever the exit status.
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
        }
        process.waitFor();
        return lines;
    }

    /** Who answered ("*" for no one), how often, and the round trips of the echo replies. */
    private static JSONObject pingFigures(InetAddress address, List<String> lines, int count) throws JSONException {
        String ip = "*";
        int responses = 0;
        List<Double> rtts = new ArrayList<>();
        for (String line : lines) {
            Matcher from = PING_FROM.matcher(line);
            if (!from.find()) {
                continue;
            }
            ip = from.group(1);
            responses++;
            Matcher time = PING_TIME.matcher(line);
            if (time.find()) {
                rtts.add(Double.parseDouble(time.group(1)));
            }
        }
        return putStats(new JSONObject().put("ip", ip), count, responses, rtts);
    }

    private static JSONObject putStats(JSONObject result, int count, int responses, List<Double> rtts) throws JSONException {
        result.put("count", count);
        result.put("responseNum", responses);
        // Loss is a fraction, not a percentage: count 10 with 7 responses gives 0.3. Count 0 gives
        // 0 instead of dividing by zero.
        result.put("loss", count == 0 ? 0 : (count - responses) / (double) count);
        if (!rtts.isEmpty()) {
            // min, max and avg are set only when there is at least one round trip. Round trips are
            // never negative, so max can start at 0.
            double min = Double.MAX_VALUE, max = 0, sum = 0;
            for (double rtt : rtts) {
                min = Math.min(min, rtt);
                max = Math.max(max, rtt);
                sum += rtt;
            }
            result.put("min", min).put("max", max).put("avg", sum / rtts.size());
        }
        return result;
    }

    private static String seconds(int millis) {
        // Rounds up to whole seconds with a floor of 1: 1500 ms gives 2, 1000 gives 1 and 0 gives
        // 1.
        return String.valueOf(Math.max(1, (millis + 999) / 1000));
    }

    private static double millisSince(long startNanos) {
        // nanoTime is monotonic, so wall-clock changes don't skew timings. Example: 2,500,000 ns
        // gives 2.5 ms.
        return (System.nanoTime() - startNanos) / 1e6;
    }

    private static void put(JSONObject obj, String key, Object value) {
        // A JSONException, such as one for a non-finite double, is logged and that field skipped,
        // so one bad tag does not lose the whole result.
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "field " + key + " not set: " + e);
        }
    }

    private static void startDaemon(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        // Daemon threads don't keep the process alive, so an unfinished probe or the policy loops
        // never hold up exit.
        thread.setDaemon(true);
        thread.start();
    }
}
