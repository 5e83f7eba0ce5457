package com.quanozo.saassdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import cn.quanozo.ShadowNativeCpp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part under Robolectric, shared by the tests: the app's signing certificate
 * (Robolectric installs none), granted permissions, the SDK set up as a host sets it up,
 * and small book packages in a folder standing for the book cloud's download domain.
 */
public class TestHost {
    private TestHost() {
    }

    /**
     * Installs the host's part (certificate, RECORD_AUDIO) and clears what the SDK's singletons,
     * the engine stand-in and the book cloud kept from an earlier test. Returns the application.
     */
    public static Application setUp() {
        ShadowNativeCpp.reset();
        Application app = RuntimeEnvironment.getApplication();
        SaasApp.setApplication(app);
        // the host app's signing certificate: placeholder bytes, no key
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature("test host signing certificate".getBytes(StandardCharsets.UTF_8))};
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The SDK singleton outlives a test, so the busy flags an earlier test left set are
        // cleared here.
        EllaReaderApi api = EllaReaderApi.getInstance();
        api.setRequesting(false);
        api.setDownloading(false);
        api.setInReader(false);
        try {
            // The field is reached by name through reflection. If it is renamed, setup fails with
            // an AssertionError instead of silently keeping an earlier test's start time.
            Field lastStart = EllaReaderApi.class.getDeclaredField("lastStartTime");
            lastStart.setAccessible(true);
            lastStart.setLong(api, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        DownloadControl.getInstance().resetState(true);
        DownloadControl.getInstance().clearDownloadFlags();
        // Runs the main-looper work the earlier test or the resets above posted, including work
        // delayed up to 500 ms, so that it cannot fire during the new test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return app;
    }

    /**
     * setUp, then the SDK as a host initialises it: its root under the app's files,
     * the book cloud's download domain at {@code cloudDir}, and init.
     */
    public static EllaReaderApi initReader(File cloudDir) {
        Application app = setUp();
        EllaReaderApi api = EllaReaderApi.getInstance()
                .setRootPath(new File(app.getFilesDir(), "quanozo").getPath())
                .setLinkMode(0)
                .setDownloadZipMode(1)
                .setCustomDomainUrl(cloudDir.toURI().toString());
        api.init(app);
        return api;
    }

    /**
     * Runs the main looper (and its delayed work) until {@code done} holds, while the SDK's
     * pool threads work; fails after 20 s.
     */
    public static void await(BooleanSupplier done) {
        // The deadline uses the wall clock because idleFor only advances Robolectric's own looper
        // clock.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Advancing the looper by 100 ms lets delayed posts become due. The short sleep gives
            // the pool threads real time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Writes the book package {@code <dir>/<bookCode>.zip} (layout: bookcloud.BookCloud's top comment):
     * Iphone1334/json.txt, index.json, md5.json and one page/pageN folder per {@code pageJson}
     * element, with that page.json when the element is not null. Returns the zip.
     */
    public static File writeBook(File dir, String bookCode, String... pageJson) throws IOException {
        File zip = new File(dir, bookCode + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The three files get the same small JSON, because only their presence is checked.
            for (String name : new String[]{"json.txt", "index.json", "md5.json"}) {
                out.putNextEntry(new ZipEntry("Iphone1334/" + name));
                out.write(("{\"bookCode\":\"" + bookCode + "\"}").getBytes(StandardCharsets.UTF_8));
            }
            for (int i = 0; i < pageJson.length; i++) {
                // pageJson[0] goes to folder page1, which is engine page 0. Three elements give
                // page1 to page3, that is, pages 0 to 2.
                String page = "Iphone1334/page/page" + (i + 1) + "/";
                // The folder entry is always written, so a null element still counts as a page.
                // Pages are counted only up to the first missing folder.
                out.putNextEntry(new ZipEntry(page));
                if (pageJson[i] != null) {
                    // putNextEntry closes the previous entry itself, so no closeEntry is needed.
                    out.putNextEntry(new ZipEntry(page + "page.json"));
                    out.write(pageJson[i].getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return zip;
    }

    /**
     * Puts the speech engine's account into the app's manifest meta-data, as a host does
     * (a trial placeholder key, "t..."; null leaves it out) and the trial server (loopback).
     */
    public static void putSpeechAccount(Application app, String appKey, String secretKey, String testServer) {
        android.content.pm.ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // metaData may be null, so a Bundle is created before the keys are put.
        if (info.metaData == null) {
            info.metaData = new android.os.Bundle();
        }
        info.metaData.putString("android.app.quanozo.xs_app_key", appKey);
        info.metaData.putString("android.app.quanozo.xs_secret_key", secretKey);
        info.metaData.putString("android.app.quanozo.xs_test_server", testServer);
    }
}
