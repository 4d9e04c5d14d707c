/*
 * Hosts the Capacitor web app, registers the three native plugins and forwards share intents to
 * ShareReceivePlugin. The launching intent (onCreate) and intents delivered to the running
 * activity (onNewIntent) both pass through dispatchShareIntent. It filters out non-share intents,
 * records the arrival time, labels the sending app from its android-app referrer, then parses the
 * payload on a background thread. Any referrer failure yields a null label rather than an
 * exception.
 */
package com.lanneto.app;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SplashScreen.installSplashScreen(this);
        EdgeToEdge.enable(this);
        // Plugins are registered before super.onCreate, which builds the bridge from the
        // registered plugin list.
        registerPlugin(AndroidAppUpdaterPlugin.class);
        registerPlugin(ShareReceivePlugin.class);
        registerPlugin(NoteExportPlugin.class);
        super.onCreate(savedInstanceState);
        // Only the initial intent gets the activity referrer. onNewIntent passes null, so later
        // shares rely on the intent's own referrer extras.
        dispatchShareIntent(getIntent(), getInitialActivityReferrer());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // BridgeActivity.load() also hands the launching intent here from within super.onCreate;
        // onCreate dispatches that one itself, with the activity referrer.
        if (intent == getIntent()) return;
        setIntent(intent);
        dispatchShareIntent(intent, null);
    }

    private void dispatchShareIntent(Intent intent, Uri activityReferrer) {
        if (!ShareReceivePlugin.isShareIntent(intent)) return;
        // The time is taken on the calling thread before parsing, so receivedAt marks arrival
        // rather than when image decoding finished.
        long receivedAt = System.currentTimeMillis();
        String sourceAppName = resolveShareSourceAppName(intent, activityReferrer);
        // Parsing opens content streams and base64-encodes images, so it runs off the main thread;
        // results land in ShareReceivePlugin's static queue for the web layer to drain.
        new Thread(
            () -> ShareReceivePlugin.handleIntent(intent, getContentResolver(), sourceAppName, receivedAt),
            "syncnotes-share-receive"
        ).start();
    }

    private String resolveShareSourceAppName(Intent intent, Uri activityReferrer) {
        Uri referrer = getAndroidAppReferrer(intent, activityReferrer);
        if (referrer == null) return null;

        String packageName = referrer.getHost();
        if (packageName == null || packageName.trim().isEmpty()) return null;

        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
            CharSequence label = getPackageManager().getApplicationLabel(applicationInfo);
            if (label == null) return null;
            String name = label.toString().trim();
            return name.isEmpty() ? null : name;
        } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
            return null;
        }
    }

    /**
     * Sources are tried in order: the typed EXTRA_REFERRER Uri, then EXTRA_REFERRER_NAME parsed as
     * a Uri, then the activity referrer. Each is accepted only if it is an android-app URI with a
     * non-blank host.
     */
    private Uri getAndroidAppReferrer(Intent intent, Uri activityReferrer) {
        if (intent != null) {
            try {
                Uri referrer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_REFERRER, Uri.class)
                    : intent.getParcelableExtra(Intent.EXTRA_REFERRER);
                if (isAndroidAppReferrer(referrer)) return referrer;
            } catch (RuntimeException ignored) {
                // Malformed third-party referrer metadata must not block sharing.
            }

            try {
                String referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
                Uri referrer = referrerName == null ? null : Uri.parse(referrerName);
                if (isAndroidAppReferrer(referrer)) return referrer;
            } catch (RuntimeException ignored) {
                // Malformed third-party referrer metadata must not block sharing.
            }
        }
        return isAndroidAppReferrer(activityReferrer) ? activityReferrer : null;
    }

    private Uri getInitialActivityReferrer() {
        try {
            return getReferrer();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static boolean isAndroidAppReferrer(Uri referrer) {
        return referrer != null
            && "android-app".equalsIgnoreCase(referrer.getScheme())
            && referrer.getHost() != null
            && !referrer.getHost().trim().isEmpty();
    }
}
