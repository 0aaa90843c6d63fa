package com.zentevel.pocketmed;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TabHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewGroup;

/** Robolectric host settings (shared/HOST.md); they change the host, never the app. */
public class HostShadows {

	/** Runs the framework's real TabHost in place of Robolectric's fake one. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/** Runs the framework's real TabSpec. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** No activity is an SDK sandbox activity here, so LocalActivityManager can start the tabs. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/**
	 * The data directory as a phone has it: D/data/<package> is the app's data folder, so that
	 * SQLProvider's FOLDER_DB and SQLiteOpenHelper name one database file.
	 */
	@Implements(Environment.class)
	public static class PhoneDataFolder extends ShadowEnvironment {
		@Implementation
		protected static File getDataDirectory() {
			Context app = RuntimeEnvironment.getApplication();
			File dataDir = new File(app.getApplicationInfo().dataDir);
			File d = new File(dataDir.getParentFile(), "phone-data");
			File link = new File(d, "data/" + app.getPackageName());
			if (!link.exists()) {
				link.getParentFile().mkdirs();
				try {
					Files.createSymbolicLink(link.toPath(), dataDir.toPath());
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
			return d;
		}
	}
}
