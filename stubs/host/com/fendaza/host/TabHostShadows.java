/*
 * Host glue for Robolectric (not part of the app): lets TabMainActivity, a TabActivity, start its
 * tab screens as child activities under Robolectric 4.18.1. Robolectric's own TabHost and
 * TabActivity shadows only record the tabs, and LocalActivityManager.startActivity fails in
 * SdkSandboxActivityAuthority; these shadows let the real framework code run instead.
 * Registered for every run in src/test/resources/robolectric.properties:
 * shadows=com.fendaza.host.TabHostShadows$TabHostShadow,com.fendaza.host.TabHostShadows$TabSpecShadow,
 *   com.fendaza.host.TabHostShadows$TabActivityShadow,com.fendaza.host.TabHostShadows$ActivityGroupShadow,
 *   com.fendaza.host.TabHostShadows$SdkSandboxActivityAuthorityShadow
 */
package com.fendaza.host;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

public class TabHostShadows {

	/** TabHost as a plain view group: the real TabHost code runs. */
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	/** The real TabSpec code runs (indicator views, content intents). */
	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	/** The real TabActivity code runs. */
	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivity {
	}

	/** The real ActivityGroup code runs (its LocalActivityManager starts the tab screens). */
	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}

	/** No activity here is an SDK sandbox activity. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", minSdk = 34,
			isInAndroidSdk = false)
	public static class SdkSandboxActivityAuthorityShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

}
