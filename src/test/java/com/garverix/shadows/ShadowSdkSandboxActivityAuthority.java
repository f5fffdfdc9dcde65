package com.garverix.shadows;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host set-up, not app code: under Robolectric on SDK 35 an activity that MainActivity embeds
 * through LocalActivityManager fails in ActivityThread.performLaunchActivity at this check. No
 * intent of this app is an SDK-sandbox activity, so the answer is always false.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
        isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // Both arguments are ignored; every intent gets false.
        return false;
    }
}
