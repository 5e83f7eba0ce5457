// Stand-in for the speech scoring engine (the native library behind com.quanozo.SSound), which can't be had.
// A plain Java engine: it keeps its handles and requests, measures the audio it is fed and answers through
// the callback with JSON computed from that audio and the request. It checks no keys and opens no connection.
//
// ssound_new(cfg): cfg.cloud {enable, server} and/or cfg.native {"<coreType>": {"res": file}, ...} (only
// resource files that exist count), cfg.vad {enable, maxBeginSil (x30 ms), rightMargin (x50 ms)}.
// Returns 0 when cfg is no JSON or gives neither an enabled cloud server nor a native resource.
// ssound_start(cfg): cfg.coreProvideType (cloud/native/auto), cfg.request {coreType, refText, feedback},
// cfg.soundIntensityEnable, cfg.audio {audioType, sampleRate, sampleBytes, channel}, cfg.vad.vadEnable.
// This machine reaches no server but loopback: a cloud request to any other host answers the network
// error 16385 (never trying it). Audio must be raw (wav/pcm samples) for the stand-in to measure it.
// Messages (type SSOUND_MESSAGE_TYPE_JSON):
//   {"soundIntensity": dB}                          after each feed when soundIntensityEnable is 1
//   {"frontVadTimeOut": 1} / {"backVadTimeOut": 1}  front / back silence longer than the vad limits
//   {"result": {...}, ...}                          after each feed when request.feedback is 1
//   {"errId": 0, "result": {...}, ...}              on ssound_stop
//   {"errId": code, "error": text}                  on a failed request
// result: duration (s), voiced (s of frames louder than the voice threshold), loudness (dB of the whole),
// total (voiced time against about 0.35 s per word / Chinese character of refText, at most 100).
package com.quanozo;

import android.content.Context;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class SSound {

    public static final int SSOUND_MESSAGE_TYPE_JSON = 1;
    public static final int SSOUND_MESSAGE_TYPE_BIN = 2;

    /** network error: the server can't be reached */
    private static final int ERR_NETWORK = 16385;
    /** the start parameters are wrong */
    private static final int ERR_PARAM = 40002;
    /** no native resource for the coreType */
    private static final int ERR_NO_RESOURCE = 40003;
    /** audio the engine can't read */
    private static final int ERR_AUDIO = 40004;

    private static final int FRAME_MS = 20;
    private static final double VOICE_RMS = 500;
    private static final double SECONDS_PER_UNIT = 0.35;

    public interface ssound_callback {
        int run(byte[] id, int type, byte[] data, int len);
    }

    private static final Map<Long, Engine> ENGINES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    public static long ssound_new(String cfg, Context context) {
        Engine engine;
        try {
            engine = new Engine(new JSONObject(cfg));
        } catch (JSONException e) {
            return 0;
        }
        if (engine.server == null && engine.resources.isEmpty()) {
            return 0;
        }
        long handle = NEXT_HANDLE.getAndIncrement();
        ENGINES.put(handle, engine);
        return handle;
    }

    public static int ssound_start(long handle, String cfg, byte[] id, ssound_callback callback, Context context) {
        Engine engine = ENGINES.get(handle);
        if (engine == null || callback == null) {
            return -1;
        }
        return engine.start(cfg, id, callback);
    }

    public static int ssound_feed(long handle, byte[] data, int size) {
        Engine engine = ENGINES.get(handle);
        if (engine == null || data == null || size < 0 || size > data.length) {
            return -1;
        }
        return engine.feed(data, size);
    }

    public static int ssound_stop(long handle) {
        Engine engine = ENGINES.get(handle);
        return engine == null ? -1 : engine.stop();
    }

    public static int ssound_cancel(long handle) {
        Engine engine = ENGINES.get(handle);
        return engine == null ? -1 : engine.cancel();
    }

    public static int ssound_delete(long handle) {
        return ENGINES.remove(handle) == null ? -1 : 0;
    }

    public static int ssound_log(long handle, String msg) {
        Engine engine = ENGINES.get(handle);
        if (engine == null) {
            return -1;
        }
        synchronized (engine) {
            engine.log.add(msg);
        }
        return 0;
    }

    private static final class Engine {
        final String server;
        final Map<String, String> resources = new HashMap<>();
        final boolean vadEnabled;
        final long maxBeginSilMs;
        final long rightMarginMs;
        final List<String> log = new ArrayList<>();
        Request request;

        Engine(JSONObject cfg) {
            JSONObject cloud = cfg.optJSONObject("cloud");
            String cloudServer = cloud == null ? "" : cloud.optString("server");
            server = cloud != null && cloud.optInt("enable") == 1 && !cloudServer.isEmpty() ? cloudServer : null;
            JSONObject nativeCfg = cfg.optJSONObject("native");
            if (nativeCfg != null) {
                for (Iterator<String> it = nativeCfg.keys(); it.hasNext(); ) {
                    String coreType = it.next();
                    JSONObject res = nativeCfg.optJSONObject(coreType);
                    if (res != null && new File(res.optString("res")).isFile()) {
                        resources.put(coreType, res.optString("res"));
                    }
                }
            }
            JSONObject vad = cfg.optJSONObject("vad");
            vadEnabled = vad != null && vad.optInt("enable") == 1;
            maxBeginSilMs = vad == null ? 0 : vad.optLong("maxBeginSil") * 30;
            rightMarginMs = vad == null ? 0 : vad.optLong("rightMargin") * 50;
        }

        synchronized int start(String cfg, byte[] id, ssound_callback callback) {
            String requestId = UUID.randomUUID().toString().replace("-", "");
            if (id != null) {
                byte[] bytes = requestId.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(bytes, 0, id, 0, Math.min(bytes.length, id.length));
            }
            Request r = new Request(requestId, callback);
            request = null;
            JSONObject start;
            try {
                start = new JSONObject(cfg);
            } catch (JSONException e) {
                r.error(ERR_PARAM, "start parameter is not json");
                return -1;
            }
            JSONObject req = start.optJSONObject("request");
            if (req == null || req.optString("coreType").isEmpty()) {
                r.error(ERR_PARAM, "request.coreType is missing");
                return -1;
            }
            r.coreType = req.optString("coreType");
            r.refText = req.optString("refText");
            r.feedback = req.optInt("feedback") == 1;
            r.soundIntensity = start.optInt("soundIntensityEnable") == 1;
            JSONObject vad = start.optJSONObject("vad");
            r.vad = vadEnabled && vad != null && vad.optInt("vadEnable") == 1;
            JSONObject audio = start.optJSONObject("audio");
            String audioType = audio == null ? "wav" : audio.optString("audioType", "wav");
            if (!audioType.equals("wav") && !audioType.equals("pcm")) {
                r.error(ERR_AUDIO, "audioType " + audioType + " can not be read");
                return -1;
            }
            r.sampleRate = audio == null ? 16000 : audio.optInt("sampleRate", 16000);
            r.sampleBytes = audio == null ? 2 : audio.optInt("sampleBytes", 2);
            r.channels = audio == null ? 1 : audio.optInt("channel", 1);
            if (r.sampleRate <= 0 || (r.sampleBytes != 1 && r.sampleBytes != 2) || r.channels <= 0) {
                r.error(ERR_PARAM, "audio parameters are wrong");
                return -1;
            }
            String provide = start.optString("coreProvideType", "cloud");
            if (provide.equals("auto")) {
                provide = server != null ? "cloud" : "native";
            }
            r.provide = provide;
            if (provide.equals("native")) {
                if (!resources.containsKey(r.coreType)) {
                    r.error(ERR_NO_RESOURCE, "no native resource for " + r.coreType);
                    return -1;
                }
            } else if (provide.equals("cloud")) {
                if (server == null) {
                    r.error(ERR_PARAM, "cloud is not enabled");
                    return -1;
                }
                request = r;
                if (!isLoopback(server)) {
                    r.failed = true;
                    r.error(ERR_NETWORK, "connect to server failed: " + server);
                }
                return 0;
            } else {
                r.error(ERR_PARAM, "unknown coreProvideType " + provide);
                return -1;
            }
            request = r;
            return 0;
        }

        synchronized int feed(byte[] data, int size) {
            Request r = request;
            if (r == null || r.failed) {
                return -1;
            }
            r.measure(data, size);
            if (r.soundIntensity) {
                r.send(json("soundIntensity", r.chunkLoudness));
            }
            if (r.vad && !r.vadSent) {
                if (r.voiced == 0 && r.elapsedMs() >= maxBeginSilMs) {
                    r.vadSent = true;
                    r.send(json("frontVadTimeOut", 1));
                } else if (r.voiced > 0 && r.trailingSilentMs() >= rightMarginMs) {
                    r.vadSent = true;
                    r.send(json("backVadTimeOut", 1));
                }
            }
            if (r.feedback) {
                r.send(r.result(null));
            }
            return 0;
        }

        synchronized int stop() {
            Request r = request;
            if (r == null) {
                return -1;
            }
            request = null;
            if (!r.failed) {
                r.send(r.result(0));
            }
            return 0;
        }

        synchronized int cancel() {
            if (request == null) {
                return -1;
            }
            request = null;
            return 0;
        }
    }

    private static boolean isLoopback(String server) {
        String host;
        try {
            host = new URI(server).getHost();
        } catch (Exception e) {
            return false;
        }
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("localhost") || host.endsWith(".localhost") || host.startsWith("127.")
                || host.equals("[::1]") || host.equals("::1");
    }

    /** a JSON object of the given names and values */
    private static JSONObject json(Object... namesAndValues) {
        return put(new JSONObject(), namesAndValues);
    }

    private static JSONObject put(JSONObject object, Object... namesAndValues) {
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                object.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static final class Request {
        final String requestId;
        final ssound_callback callback;
        String coreType;
        String refText;
        String provide;
        boolean feedback;
        boolean soundIntensity;
        boolean vad;
        boolean vadSent;
        boolean failed;
        int sampleRate;
        int sampleBytes;
        int channels;

        long samples;          // per channel
        double sumSquares;
        long frames;
        long voiced;           // voiced frames
        long lastVoicedFrame = -1;
        double frameSquares;
        int frameSamples;
        int chunkLoudness;
        int carry = -1;        // a byte left over from the last feed (odd size)

        Request(String requestId, ssound_callback callback) {
            this.requestId = requestId;
            this.callback = callback;
        }

        void measure(byte[] data, int size) {
            int frameLength = Math.max(1, sampleRate * FRAME_MS / 1000);
            double chunkSquares = 0;
            long chunkSamples = 0;
            int i = 0;
            int channel = 0;
            while (i < size) {
                int value;
                if (sampleBytes == 1) {
                    value = ((data[i] & 0xff) - 128) << 8;
                    i++;
                } else if (carry >= 0) {
                    value = (short) (carry | (data[i] << 8));
                    carry = -1;
                    i++;
                } else if (i + 1 < size) {
                    value = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
                    i += 2;
                } else {
                    carry = data[i] & 0xff;
                    break;
                }
                double square = (double) value * value;
                sumSquares += square;
                chunkSquares += square;
                chunkSamples++;
                frameSquares += square;
                channel++;
                if (channel < channels) {
                    continue;
                }
                channel = 0;
                samples++;
                frameSamples++;
                if (frameSamples == frameLength) {
                    if (Math.sqrt(frameSquares / (frameLength * channels)) > VOICE_RMS) {
                        voiced++;
                        lastVoicedFrame = frames;
                    }
                    frames++;
                    frameSquares = 0;
                    frameSamples = 0;
                }
            }
            chunkLoudness = decibel(chunkSamples == 0 ? 0 : Math.sqrt(chunkSquares / chunkSamples));
        }

        long elapsedMs() {
            return samples * 1000 / sampleRate;
        }

        long trailingSilentMs() {
            return (frames - 1 - lastVoicedFrame) * FRAME_MS;
        }

        JSONObject result(Integer errId) {
            double duration = (double) samples / sampleRate;
            double voicedSeconds = voiced * FRAME_MS / 1000.0;
            int units = countUnits(refText);
            int total;
            if (units == 0) {
                total = voiced > 0 ? 100 : 0;
            } else {
                total = (int) Math.min(100, Math.round(100 * voicedSeconds / (units * SECONDS_PER_UNIT)));
            }
            long all = samples * channels;
            JSONObject result = json(
                    "duration", String.format(Locale.US, "%.2f", duration),
                    "voiced", String.format(Locale.US, "%.2f", voicedSeconds),
                    "loudness", decibel(all == 0 ? 0 : Math.sqrt(sumSquares / all)),
                    "total", total);
            JSONObject message = json("coreType", coreType, "refText", refText, "coreProvideType", provide,
                    "result", result);
            if (errId != null) {
                put(message, "errId", errId);
            }
            return message;
        }

        void error(int code, String message) {
            send(json("errId", code, "error", message));
        }

        void send(JSONObject message) {
            byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
            callback.run(requestId.getBytes(StandardCharsets.US_ASCII), SSOUND_MESSAGE_TYPE_JSON, data, data.length);
        }
    }

    /** loudness in dB of an rms of 16-bit samples (0 for silence) */
    private static int decibel(double rms) {
        return rms < 1 ? 0 : (int) Math.round(20 * Math.log10(rms));
    }

    /** words of English text, characters of Chinese text */
    private static int countUnits(String text) {
        if (text == null) {
            return 0;
        }
        int units = 0;
        boolean inWord = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                units++;
                inWord = false;
            } else if (Character.isLetterOrDigit(c) || c == '\'') {
                if (!inWord) {
                    units++;
                }
                inWord = true;
            } else {
                inWord = false;
            }
        }
        return units;
    }
}
