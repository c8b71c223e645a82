/*
 * Starts the console activity against a local ActivationServer on port 1405, presses its first
 * button, and checks that every API request reached the server and every reply was printed.
 */
package com.briroza.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.briroza.server.ActivationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static int count(String text, String part) {
		// The -1 limit keeps trailing empty pieces, so a match at the very end still counts. For
		// example, "aXa" split on "a" gives three pieces, which means two matches.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void clickRunsTheApiRequestsAndShowsEachReply() throws Exception {
		CommonConstant.DEVICE_ID = "device-1";
		try (ActivationServer server = new ActivationServer(1405)) {
			MainActivity console = Robolectric.buildActivity(MainActivity.class).setup().get();
			ViewGroup screen = (ViewGroup) ((ViewGroup) console.findViewById(android.R.id.content)).getChildAt(0);
			screen.getChildAt(0).performClick();
			TestDevice.waitForTasks();

			// Each of the 37 requests must appear once in the console with a successful reply,
			// including the unknown-package request.
			assertEquals(37, server.requests().size());
			String shown = ((TextView) console.findViewById(R.id.console)).getText().toString();
			assertEquals(37, count(shown, "{\"ApiId\":"));
			assertEquals(37, count(shown, "\"Success\":true"));
			assertTrue(shown.contains("{\"ApiId\":5,\"ObjBUS\":{\"PackageCode\":\"TuViDT.Active\"}"));
			assertTrue(shown.contains("\"Message\":\"Package not found.\""));
		}
	}
}
