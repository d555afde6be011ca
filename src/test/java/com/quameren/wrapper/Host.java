/*
 * Prepares the Robolectric package manager, launches Main through an ActivityController, and
 * counts captured log messages for assertions. launch installs the two Google packages before
 * building Main, while launchBare skips them, so a test can see Main without Play services.
 */
package com.quameren.wrapper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/*
 * The host's part for the start example and the tests: the Robolectric device with Play services
 * and the Play Store, and what the app logged.
 */
final class Host {
    private Host() {
    }

    /**
     * Installs Play services and the Play Store, then launches Main, with the url extra when given.
     */
    static ActivityController<Main> launch(String url) {
        install("com.google.android.gms");
        install("com.android.vending");
        return launchBare(url);
    }

    static ActivityController<Main> launchBare(String url) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, Main.class);
        if (url != null) {
            // The deep-link path, e.g. "/messages", goes in the extra that Main reads at start.
            intent.putExtra("com.quameren.url", url);
        }
        // setup takes Main through create, start and resume, so its WebView is configured when
        // this returns.
        return Robolectric.buildActivity(Main.class, intent).setup();
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * @return how many messages under the tag contain the text
     */
    static long logged(String tag, String text) {
        // Substring match on each message, so a test can count a fragment of a longer line.
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(text)).count();
    }
}
