/*
 * Replaces Robolectric's check of service intents on the context. An intent with neither a
 * component nor a package is refused only when the app targets SDK 21 or later.
 */
package com.gprinter.sample;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part: Robolectric refuses every implicit service intent, Android only from target
 * SDK 21 on. This applies Android's rule, so the app's implicit bind of the printer service runs
 * as on a device.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ServiceIntentShadow extends ShadowContextImpl {

	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		// A component or a package makes the intent explicit, and then it always passes.
		if (service.getComponent() == null && service.getPackage() == null
				&& RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
						>= Build.VERSION_CODES.LOLLIPOP) {
			throw new IllegalArgumentException("Service Intent must be explicit: " + service);
		}
	}
}
