/*
 * Overrides the Context implementation's service-intent check. Robolectric's own validation runs
 * only when the application targets SDK 21 or later. Below that, startService and bindService
 * accept an intent that names only an action.
 */
package ru.SybeNia;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Test-side shadow playing Android's own behaviour: below targetSdkVersion 21 the platform
 * accepts implicit service intents (startService/bindService by action) with a warning, which
 * Robolectric refuses at every target.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowImplicitServiceContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected void validateServiceIntent(Intent intent) {
        // The target is read from the running application on every call, so a change to
        // targetSdkVersion takes effect at the next check.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
            super.validateServiceIntent(intent);
    }
}
