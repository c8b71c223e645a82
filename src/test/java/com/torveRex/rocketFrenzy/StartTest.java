/*
 * Robolectric tests of start-up and of two text codecs. The splash test needs the invalid-licence
 * alert to appear no sooner than 5000 ms after start, with a device id set and no activity started
 * yet. Pressing the alert's positive button must then start a view intent with the market scheme
 * and kill the process. The codec tests need Crypto and AFLBase64 to give back what they encoded,
 * and null for input they can't take.
 */
package com.torveRex.rocketFrenzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;

import com.briroza.core.CommonConstant;
import com.briroza.core.Crypto;
import com.briroza.core.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashRefusedLicenceAndOkOpensStoreAndEndsProcess() {
		long started = System.currentTimeMillis();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

		AlertDialog dialog = TestDevice.waitForAlert("Your license is invalid.\nPlease buy this app from Google Play!");
		// Timing starts before the activity is built, so the 5000 ms floor covers setup as well as
		// the wait.
		assertTrue(System.currentTimeMillis() - started >= 5000);
		assertNotNull(CommonConstant.DEVICE_ID);
		// peek leaves any started intent queued, so getNextStartedActivity below still returns the
		// first one.
		assertNull("the game must not start without a licence", shadowOf(splash).peekNextStartedActivity());

		TestDevice.click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getData().getScheme());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void cryptoIsDeterministicRoundTripsAndRejectsAnotherKeysText() throws Exception {
		Crypto crypto = new Crypto("first key");
		String cipher = crypto.encryptAsBase64("Tiến trình + 42");
		// Same key, fresh instance, same output: encryption must carry no per-call randomness.
		assertEquals(cipher, new Crypto("first key").encryptAsBase64("Tiến trình + 42"));
		assertFalse(cipher.contains("\n"));
		assertEquals("Tiến trình + 42", crypto.decryptAsBase64(cipher));
		assertNull(new Crypto("second key").decryptAsBase64(cipher));
		assertNull(crypto.decryptAsBase64("not base64 at all!"));
	}

	@Test
	public void aflBase64RoundTripsAndRejectsCharactersOutsideItsSet() {
		for (String text : new String[] { "A", "ab", "Rocket Frenzy 2013 ă" }) {
			assertEquals(text, AFLBase64.DecodeBase64(AFLBase64.EncodeBase64(text)));
		}
		String encoded = AFLBase64.EncodeBase64("Rocket");
		// Index 3 becomes '=' and the length is kept, so only that character can make decoding
		// give null.
		assertNull(AFLBase64.DecodeBase64(encoded.substring(0, 3) + "=" + encoded.substring(4)));
	}
}
