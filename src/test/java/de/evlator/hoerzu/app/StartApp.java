/*
 * Starts the backend, launches the app until the programme list holds rows, then saves that screen
 * as text and image under target/screen and prints its visible texts. The backend stops in the
 * finally block, so a failed or timed-out launch does not leave it running. Native graphics mode
 * makes the saved image a real rendering.
 */
package de.evlator.hoerzu.app;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import de.lorvanix.hoerzu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: starts the stand-in backend, then the app as the Android host does, until the
 * programme screen shows, and writes what it shows to target/screen/program.txt and .png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		backend.Backend.start();
		try {
			final AppHost host = new AppHost();
			host.launch();
			// the programme screen, once its list shows the broadcasts
			final Activity screen = host.runUntil(a -> a instanceof ProgramActivity
					&& ((RecyclerView) a.findViewById(R.id.recyclerView)).getChildCount() > 0, 60000);
			AppHost.writeScreen(screen, new File("target/screen"), "program");
			System.out.println(AppHost.visibleTexts(screen));
		} finally {
			backend.Backend.stop();
		}
	}
}
