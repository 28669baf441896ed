/*
 * Replaces Robolectric's sandbox manager with one that builds a new sandbox for every request, so
 * each test runs with a fresh class loader and fresh static state.
 */
package de.evlator.hoerzu.app;

import javax.inject.Inject;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.ResourcesMode;
import org.robolectric.annotation.SQLiteMode;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.SandboxManager;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.plugins.SdkCollection;

/** Runs each test in a sandbox of its own, as each start of the app is a process of its own: no static state carries over. */
public class FreshAppRunner extends RobolectricTestRunner {
	public FreshAppRunner(final Class<?> testClass) throws InitializationError {
		// The injector binds FreshSandboxes in place of the default SandboxManager; everything
		// else stays as Robolectric's defaults build it.
		super(testClass, defaultInjector().bind(SandboxManager.class, FreshSandboxes.class).build());
	}

	public static class FreshSandboxes extends SandboxManager {
		private final SandboxBuilder aBuilder;
		private final SdkCollection aSdks;

		@Inject
		public FreshSandboxes(final SandboxBuilder builder, final SdkCollection sdks) {
			super(builder, sdks);
			aBuilder = builder;
			aSdks = sdks;
		}

		@Override
		public synchronized AndroidSandbox getAndroidSandbox(final InstrumentationConfiguration config, final Sdk sdk, final ResourcesMode.Mode resources,
				final LooperMode.Mode looper, final SQLiteMode.Mode sqlite, final GraphicsMode.Mode graphics) {
			// Builds a new sandbox on every call and keeps none, passing the highest supported SDK
			// alongside the requested one.
			return aBuilder.build(config, sdk, aSdks.getMaxSupportedSdk(), resources, sqlite);
		}
	}
}
