/*
 * Tests the game activity on Robolectric: settings stored per device, in-app billing against
 * IabHelper's fake store, Scoreloop scores, keys, window flags and the rating prompt. Each test
 * resets the device id and the fake store, then starts the game through startGame, which first
 * reports GL ES 2.0. Credits are observed through the log lines the game writes under the "game"
 * tag, and alerts through ShadowAlertDialog.
 */
package com.torveRex.rocketFrenzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.briroza.core.CommonConstant;
import com.briroza.core.TestDevice;
import com.briroza.rocketFrenzy.util.IabHelper;
import com.briroza.rocketFrenzy.util.Inventory;
import com.scoreloop.client.android.ui.EntryScreenActivity;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RocketFrenzyTest {
	@Before
	public void splashDone() {
		CommonConstant.DEVICE_ID = "device-1";
		// Resetting the fake store keeps one test's purchases and failure switches out of the next
		// test.
		IabHelper.resetStore();
	}

	private static RocketFrenzy startGame() {
		// Without a GL ES 2.0 report the game finishes in onCreate, as the GLES test shows.
		TestDevice.reportGles20();
		return Robolectric.buildActivity(RocketFrenzy.class).setup().get();
	}

	private static List<String> credited() {
		List<String> skus = new ArrayList<>();
		// Every message under the "game" tag counts as one credited SKU, in log order.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game"))
			skus.add(item.msg);
		return skus;
	}

	private static String latestAlertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	@Test
	public void firstRunSeedsCountersAndNextStartLoadsThemBack() {
		RocketFrenzy game = startGame();
		assertEquals(0, RocketFrenzy.getIntegerSettingValue(RocketFrenzy.TOTAL_COIN));
		assertEquals(0, RocketFrenzy.getIntegerSettingValue(RocketFrenzy.TOTAL_GEM));
		// A first run seeds coins and gems with 0, and exchanges and hints with 1.
		assertEquals(1, RocketFrenzy.getIntegerSettingValue(RocketFrenzy.TOTAL_EXCHANGE));
		assertEquals(1, RocketFrenzy.getIntegerSettingValue(RocketFrenzy.TOTAL_HINT));
		String stored = game.getSharedPreferences("activatePref", Context.MODE_PRIVATE).getString(RocketFrenzy.TOTAL_HINT, null);
		// The hint count is stored in a form that is neither the plain number nor contains the
		// device id.
		assertNotEquals("1", stored);
		assertFalse(stored.contains("device-1"));

		RocketFrenzy.saveSettingValue(RocketFrenzy.TOTAL_COIN, 40);
		RocketFrenzy.saveSettingValue(RocketFrenzy.SAVED_DATA, "level3");
		// Clearing the static copies makes the second start prove that it reloads the values from
		// storage.
		RocketFrenzy.totalCoin = -1;
		RocketFrenzy.savedData = null;
		startGame();
		// The second start reads back the saved 40 instead of seeding the coins again.
		assertEquals(40, RocketFrenzy.getIntegerSettingValue(RocketFrenzy.TOTAL_COIN));
		assertEquals(1, RocketFrenzy.getIntegerSettingValue(RocketFrenzy.TOTAL_EXCHANGE));
		assertEquals("level3", RocketFrenzy.getStringSettingValue(RocketFrenzy.SAVED_DATA));
	}

	@Test
	public void deviceWithoutGles20FinishesTheGame() {
		// Only create runs, with no GL ES report, so the game must already be finishing.
		RocketFrenzy game = Robolectric.buildActivity(RocketFrenzy.class).create().get();
		assertTrue(game.isFinishing());
		// What the system checks after onCreate, throwing SuperNotCalledException when it is false.
		assertTrue((Boolean) ReflectionHelpers.getField(game, "mCalled"));
	}

	@Test
	public void billingAtStartCreditsOwnedPackagesOfThisDeviceOnly() {
		IabHelper.addOwnedPurchase(RocketFrenzy.COIN_PACKAGE_2, "device-1");
		IabHelper.addOwnedPurchase(RocketFrenzy.GEM_PACKAGE_1, "device-2");
		startGame();
		// Only the purchase owned by this device is credited.
		assertEquals(List.of(RocketFrenzy.COIN_PACKAGE_2), credited());
		Inventory[] left = new Inventory[1];
		// The fake store answers before queryInventoryAsync returns, so left[0] can be read right
		// away.
		new IabHelper(RuntimeEnvironment.getApplication(), null).queryInventoryAsync((result, inventory) -> left[0] = inventory);
		// The credited purchase is no longer owned, while the other device's purchase still is.
		assertNull(left[0].getPurchase(RocketFrenzy.COIN_PACKAGE_2));
		assertNotNull(left[0].getPurchase(RocketFrenzy.GEM_PACKAGE_1));
	}

	@Test
	public void failedBillingSetupComplains() {
		IabHelper.setSetupFails(true);
		startGame();
		// A failed billing setup is reported in an alert.
		assertTrue(latestAlertMessage().startsWith("Error: Problem setting up in-app billing"));
	}

	@Test
	public void buyPackageFailsUnpaidAndCreditsWhenPaid() {
		startGame();
		RocketFrenzy.buyPackage(RocketFrenzy.GEM_PACKAGE_3);
		// Until purchases are marked paid, a purchase fails with an alert and credits nothing.
		assertTrue(latestAlertMessage().startsWith("Error: Error purchasing"));
		assertTrue(credited().isEmpty());

		IabHelper.setPurchasesPaid(true);
		RocketFrenzy.buyPackage("ROCKET.GEM.PACKAGE3");
		RocketFrenzy.buyPackage("rocket.unknown.package");
		// Of the upper-case SKU and the unknown one, only a single credit, for GEM_PACKAGE_3, is
		// expected.
		assertEquals(List.of(RocketFrenzy.GEM_PACKAGE_3), credited());
	}

	@Test
	public void settingsCacheCountersAndDataAndAreBoundToTheDevice() {
		RocketFrenzy game = startGame();
		RocketFrenzy.saveSettingValue(RocketFrenzy.TOTAL_GEM, 7);
		RocketFrenzy.saveSettingValue("level", 12);
		RocketFrenzy.saveSettingValue("name", "Ann");
		RocketFrenzy.saveSettingValue("DATA", "cached");
		RocketFrenzy.saveSettingValue("plus", "a+b");
		RocketFrenzy.saveSettingValue("empty", "");
		assertEquals(7, RocketFrenzy.getIntegerSettingValue(RocketFrenzy.TOTAL_GEM));
		// The static getter gives 0 for "level", an ordinary key, while the instance getter reads
		// the stored 12.
		assertEquals(0, RocketFrenzy.getIntegerSettingValue("level"));
		assertEquals(12, game.GetIntSettingValue("level"));
		assertEquals("Ann", RocketFrenzy.getStringSettingValue("name"));
		// A string saved under "DATA" is read back through SAVED_DATA.
		assertEquals("cached", RocketFrenzy.getStringSettingValue(RocketFrenzy.SAVED_DATA));
		assertEquals("a+b", RocketFrenzy.getStringSettingValue("plus"));
		// A plus sign and an empty string both come back unchanged.
		assertEquals("", RocketFrenzy.getStringSettingValue("empty"));

		CommonConstant.DEVICE_ID = "device-2";
		// Under another device id the stored values can no longer be read: strings give null and
		// integers give 0.
		assertNull(RocketFrenzy.getStringSettingValue("name"));
		assertEquals(0, game.GetIntSettingValue(RocketFrenzy.TOTAL_GEM));
	}

	@Test
	public void cryptAES256RoundTripsAndRefusesEmptyInput() {
		String cipher = RocketFrenzy.cryptAES256("score=100", false);
		assertNotEquals("score=100", cipher);
		assertEquals("score=100", RocketFrenzy.cryptAES256(cipher, true));
		assertNull(RocketFrenzy.cryptAES256(null, false));
		// Null and empty input give null in both directions.
		assertNull(RocketFrenzy.cryptAES256("", true));
	}

	@Test
	public void scoresReachScoreloopAndAreConfirmed() {
		startGame();
		RocketFrenzy.SubmitScore(1234.5, 0);
		// The score reaches Scoreloop unchanged with mode 0, and a toast confirms it.
		assertEquals(1234.5, ScoreloopManagerSingleton.get().getLastScore(), 0);
		assertEquals(0, ScoreloopManagerSingleton.get().getLastMode());
		assertEquals("Update Score Successfull !", ShadowToast.getTextOfLatestToast());

		RocketFrenzy.SubmitScore(7.9, 3);
		// 7.9 arrives as 7, and mode 3 arrives as 1.
		assertEquals(7, ScoreloopManagerSingleton.get().getLastScore(), 0);
		assertEquals(1, ScoreloopManagerSingleton.get().getLastMode());

		RocketFrenzy.showLeaderBoard();
		assertEquals(EntryScreenActivity.class.getName(),
				shadowOf(RocketFrenzy._shareInstance).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rejectedTermsStopScoresAndLeaderboardAsksAgain() {
		ScoreloopManagerSingleton.get().setPlayerAcceptsTerms(false);
		RocketFrenzy game = startGame();
		RocketFrenzy.SubmitScore(99, 0);
		// With the terms rejected, no score is submitted, so the last mode stays at -1, and the
		// leaderboard starts nothing.
		assertEquals(-1, ScoreloopManagerSingleton.get().getLastMode());
		RocketFrenzy.showLeaderBoard();
		assertNull(shadowOf(game).getNextStartedActivity());

		ScoreloopManagerSingleton.get().setPlayerAcceptsTerms(true);
		// Once the terms are accepted, the same call opens the entry screen.
		RocketFrenzy.showLeaderBoard();
		assertEquals(EntryScreenActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deviceIdOpenUrlAndSleepMode() {
		RocketFrenzy game = startGame();
		assertEquals("device-1", RocketFrenzy.getDeviceID());

		RocketFrenzy.openURL("http://example.com/help");
		Intent browser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/help", browser.getDataString());

		RocketFrenzy.setEnableSleepMode(false);
		// Turning sleep mode off sets FLAG_KEEP_SCREEN_ON on the window, and turning it on clears
		// the flag.
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		RocketFrenzy.setEnableSleepMode(true);
		assertEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void backKeyAsksToExitAndOtherKeysPassThrough() {
		RocketFrenzy game = startGame();
		// Keys other than back are not consumed, and neither is back on release.
		assertFalse(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));

		// Back on press is consumed and asks whether to exit.
		assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog prompt = TestDevice.waitForAlert("Do you want to exit game ?");
		TestDevice.click(prompt, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(prompt.isShowing());
		// No closes the prompt and leaves the process running, while Yes below kills it.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestDevice.click(TestDevice.waitForAlert("Do you want to exit game ?"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void appRaterAsksFromTheThirdLaunchAndRateOpensTheStore() {
		startGame();
		startGame();
		// Two launches are not yet enough for the rating prompt.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		RocketFrenzy game = startGame();
		// On the third launch, Rate now opens the store page for the game's package.
		TestDevice.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.torveRex.rocketFrenzy", shadowOf(game).getNextStartedActivity().getDataString());

		ShadowAlertDialog.reset();
		startGame();
		// After rating, a later launch shows no prompt.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void appRaterLaterAsksAgainAndNoThanksStopsAsking() {
		for (int i = 0; i < AppRater.LAUNCHES_UNTIL_PROMPT; i++)
			startGame();
		// Later closes the prompt, and the next launch asks again.
		TestDevice.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		ShadowAlertDialog.reset();
		RocketFrenzy game = startGame();
		// No, thanks stops the prompt for good without opening the store.
		TestDevice.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		ShadowAlertDialog.reset();
		startGame();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}
