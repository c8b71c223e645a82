/*
 * Drives the core's activation dialogs end to end on Robolectric against a local ActivationServer.
 * Each test registers a dialog on a bare ManagedDialogsActivity, starts a process for a package
 * code and answers the alerts the flow raises. It then checks the certificates and counters the
 * caller keeps. Package data comes from a JSON catalogue, and static device state is reset before
 * every test. The helpers wait on the main looper and the AsyncTask queue, so each flow has fully
 * ended before its results are read.
 */
package com.briroza.core;

import static com.briroza.core.CommonConstant.ACTIVATION_STATE.ACTIVATED;
import static com.briroza.core.CommonConstant.ACTIVATION_STATE.NOT_COMPLETE_ACTIVATION;
import static com.briroza.core.CommonConstant.ACTIVATION_STATE.UN_ACTIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.briroza.core.dialog.ActivateFreeDialog;
import com.briroza.core.dialog.ActivationDialog;
import com.briroza.core.dialog.AutoRegisterDialog;
import com.briroza.core.dialog.GiftCodeDialog;
import com.briroza.core.dialog.GiftCodeDialogForGiaiDo18;
import com.briroza.core.dialog.ManagedActivityDialog;
import com.briroza.core.dialog.ManagedDialogsActivity;
import com.briroza.server.ActivationServer;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActivationFlowsTest {
	/** The caller's activity, as the core expects one: it registers, shows and starts the dialogs. */
	public static class CallerActivity extends ManagedDialogsActivity {
		/**
		 * Left empty because the tests read results from the dialogs and the caller's getters, not
		 * from this callback.
		 */
		@Override
		public void dialogFinished(ManagedActivityDialog dialog, int button_id) {
		}
	}

	private static final String FULL = "RocketFrenzy.Full", COINS = "RocketFrenzy.Coins", TRIAL = "RocketFrenzy.Trial";
	private ActivationServer server;
	private CallerActivity caller;

	@Before
	public void start() throws Exception {
		// These statics are reset before every test, so one test's device id, counter or free
		// state does not leak into the next.
		CommonConstant.DEVICE_ID = "device-1";
		CommonConstant.remainCounter = 0;
		CommonConstant.activationFreeState = null;
		// The server listens on port 2012, which answerWith also takes over once a test closes the
		// server.
		server = new ActivationServer(2012);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// This IMEI is the value the property map and the GiaiDo18 request are expected to carry.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		caller = Robolectric.buildActivity(CallerActivity.class).setup().get();
	}

	@After
	public void stop() throws Exception {
		// Closing the server frees the port for the next test's server.
		server.close();
	}

	/**
	 * Read once per class from the test resource with Gson. Each entry gives a package's codes,
	 * question, times and id.
	 */
	private static final PackageInfo[] CATALOGUE = new Gson().fromJson(new InputStreamReader(
			ActivationFlowsTest.class.getResourceAsStream("/activation-packages.json")), PackageInfo[].class);

	private static PackageInfo catalogued(String packageCode) {
		for (PackageInfo info : CATALOGUE) {
			// An unknown code gives null, so every code the tests look up must be in the
			// catalogue.
			if (info.packageCode.equals(packageCode))
				return info;
		}
		return null;
	}

	/** Registers and shows the dialog; gives the window it shows in. */
	private Dialog show(ManagedActivityDialog dialog) {
		// Registering must come first, because show goes through the activity's showDialog, which
		// looks the dialog up by id.
		caller.registerDialog(dialog);
		dialog.show();
		return ShadowDialog.getLatestDialog();
	}

	/** The flow has ended: its dialog is dismissed and its process is over. */
	private static void waitUntilDismissed(Dialog window) {
		TestDevice.waitFor(() -> !window.isShowing());
		// Also waiting for the tasks makes sure the flow's background work and its posted results
		// are done before the test reads any state.
		TestDevice.waitForTasks();
	}

	@Test
	public void activationAsksThePlayerAndYesOpensTheSmsApp() {
		ActivationDialog dialog = new ActivationDialog(caller, 1);
		Dialog window = show(dialog);
		dialog.startActivationProcess(FULL);
		AlertDialog ask = TestDevice.waitForAlert(catalogued(FULL).GetAskUserQuestion());
		// All three step boxes are ticked by the time the question is asked.
		assertTrue(dialog.chkConnectToServer.isChecked() && dialog.chkCheckingPackageStatus.isChecked()
				&& dialog.chkWaitingUserConfirm.isChecked());

		TestDevice.click(ask, DialogInterface.BUTTON_POSITIVE);
		// Yes hands over to the SMS app, with the fixed address and body checked below.
		Intent sms = shadowOf(caller).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("8700", sms.getStringExtra("address"));
		assertEquals("RF FULL", sms.getStringExtra("sms_body"));
		waitUntilDismissed(window);
	}

	@Test
	public void activationNoCancelsAndAnUnknownPackageShowsTheServersMessage() {
		ActivationDialog dialog = new ActivationDialog(caller, 1);
		Dialog window = show(dialog);
		dialog.startActivationProcess(FULL);
		TestDevice.click(TestDevice.waitForAlert(catalogued(FULL).GetAskUserQuestion()), DialogInterface.BUTTON_NEGATIVE);
		waitUntilDismissed(window);
		// No ends the flow without starting any activity.
		assertNull(shadowOf(caller).getNextStartedActivity());

		// The same dialog is shown again before a new process starts, and the unknown code ends in
		// the server's own message.
		dialog.show();
		dialog.startActivationProcess("No.Such.Package");
		TestDevice.waitForAlert("Package not found.");
		waitUntilDismissed(window);
	}

	/** Runs the auto registration up to the sent SMS, marks it paid if asked, and reports it sent. */
	private String register(AutoRegisterDialog dialog, String packageCode, boolean paid) throws Exception {
		dialog.show();
		Dialog window = ShadowDialog.getLatestDialog();
		dialog.startActivationProcess(packageCode);
		PackageInfo info = catalogued(packageCode);
		TestDevice.click(TestDevice.waitForAlert(info.GetAskUserQuestion()), DialogInterface.BUTTON_POSITIVE);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Returns the params as soon as the fake SMS manager has recorded a message.
		ShadowSmsManager.TextSmsParams sent = TestDevice.waitFor(sms::getLastSentTextMessageParams);
		assertEquals(info.SmsCodeName, sent.getDestinationAddress());
		assertTrue(sent.getText().startsWith(info.SmsRegFormat + " "));
		// The text is SmsRegFormat, a space and then the registration code. For example, a format
		// of "RF" and a text of "RF r1" give "r1".
		String regCode = sent.getText().substring(info.SmsRegFormat.length() + 1);
		if (paid)
			server.markPaid(regCode);
		// Firing the sent intent with RESULT_OK tells the dialog the SMS went out, which moves the
		// flow on.
		sent.getSentIntent().send(Activity.RESULT_OK);
		waitUntilDismissed(window);
		// Clearing the params lets the next call wait for a new message instead of returning this
		// one again.
		sms.clearLastSentTextMessageParams();
		return regCode;
	}

	@Test
	public void autoRegisterIsRefusedUntilPaidThenActivatesOrAddsToTheCounter() throws Exception {
		AutoRegisterDialog dialog = new AutoRegisterDialog(caller, 2);
		// Registered once here, because register only shows the dialog.
		caller.registerDialog(dialog);
		register(dialog, FULL, false);
		TestDevice.waitForAlert("Payment not received.");
		// An unpaid code leaves the package waiting rather than activated.
		assertEquals(NOT_COMPLETE_ACTIVATION, caller.GetActivationState(FULL));

		register(dialog, FULL, true);
		assertEquals(ACTIVATED, caller.GetActivationState(FULL));

		CommonConstant.remainCounter = 2;
		register(dialog, COINS, true);
		// The counter package adds its PackageTimes to the 2 already held.
		assertEquals(2 + catalogued(COINS).PackageTimes, caller.getRemainCounter(COINS));
		assertEquals(ACTIVATED, caller.GetActivationStateForCounter(COINS));
	}

	@Test
	public void freeActivationIsRefusedUntilGrantedThenGivesAtMostTenTimes() {
		ActivateFreeDialog dialog = new ActivateFreeDialog(caller, 3);
		Dialog window = show(dialog);
		dialog.startActivationProcess(TRIAL);
		TestDevice.waitForAlert("This device can't be activated for free.");
		// A refused free activation leaves activationFreeState untouched.
		assertNull(CommonConstant.activationFreeState);

		server.grantFreeTimes(catalogued(TRIAL).PackageId, 25);
		dialog.show();
		dialog.startActivationProcess(TRIAL);
		waitUntilDismissed(window);
		assertTrue(dialog.IsActivationSuccessfull());
		assertEquals(ACTIVATED, CommonConstant.activationFreeState);
		// 25 free times were granted, but only 10 reach the counter.
		assertEquals(10, caller.getRemainCounter(TRIAL));
		assertTrue(dialog.chkRegisterProduct.isChecked());
		// The register box sits in the same layout as the connect box.
		assertEquals(dialog.chkConnectToServer.getParent(), dialog.chkRegisterProduct.getParent());
		assertEquals(ACTIVATED, caller.GetActivationStateForCounter(TRIAL));
	}

	@Test
	public void cancelBeforeAnyProcessStartsClosesTheDialog() {
		for (ManagedActivityDialog dialog : new ManagedActivityDialog[] { new ActivationDialog(caller, 1),
				new AutoRegisterDialog(caller, 2), new ActivateFreeDialog(caller, 3) }) {
			// Each of these dialogs is an AlertDialog whose negative button closes it while no
			// process is running.
			AlertDialog window = (AlertDialog) show(dialog);
			TestDevice.click(window, DialogInterface.BUTTON_NEGATIVE);
			assertFalse(window.isShowing());
		}
	}

	/** Enters the code in the dialog and taps its activate button. */
	private static void enterGiftCode(ManagedActivityDialog dialog, android.widget.EditText field, String code) {
		dialog.show();
		field.setText(code);
		((ViewGroup) field.getParent()).getChildAt(2).performClick();
	}

	@Test
	public void giftCodeChecksInputThenActivatesIssuedCodesOnceAndAddsToCounters() {
		GiftCodeDialog dialog = new GiftCodeDialog(caller, 4);
		Dialog window = show(dialog);
		dialog.setPackageCodeInfo(FULL);
		enterGiftCode(dialog, dialog.editTextView, "  ");
		// A blank entry is answered by an alert with exactly this message.
		TestDevice.waitForAlert("Ba\u0323n ha\u0303y nh\u00e2\u0323p m\u00e3 k\u00edch ho\u1ea1t");
		enterGiftCode(dialog, dialog.editTextView, "AB-12");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("M\u00e3 k\u00edch ho\u1ea1t kh\u00f4ng"));
		// A malformed code is refused on the device, since the server received no request.
		assertTrue(server.requests().isEmpty());

		enterGiftCode(dialog, dialog.editTextView, "ZZ99");
		// A well-formed code that the server never issued is refused by the server.
		TestDevice.waitForAlert("Gift code is not valid.");

		server.issueGiftCode("GIFT01", catalogued(FULL).PackageId);
		dialog.setPackageCodeInfo(FULL);
		// The lower-case entry still activates the code that was issued as GIFT01.
		enterGiftCode(dialog, dialog.editTextView, "gift01");
		waitUntilDismissed(window);
		assertEquals(ACTIVATED, caller.GetActivationState(FULL));

		server.issueGiftCode("COINS5", catalogued(COINS).PackageId);
		dialog.setPackageCodeInfo(COINS);
		enterGiftCode(dialog, dialog.editTextView, "COINS5");
		waitUntilDismissed(window);
		// The counter was 0 at the start, so it now holds exactly the package's PackageTimes.
		assertEquals(catalogued(COINS).PackageTimes, caller.getRemainCounter(COINS));

		CommonConstant.DEVICE_ID = "device-2";
		dialog.setPackageCodeInfo(FULL);
		// On a second device the code that was already used is refused, and the first device's
		// certificate no longer reads as activated.
		enterGiftCode(dialog, dialog.editTextView, "GIFT01");
		TestDevice.waitForAlert("Gift code is not valid.");
		assertEquals(UN_ACTIVATE, caller.GetActivationState(FULL));
	}

	@Test
	public void giftCodeForGiaiDo18SendsTheDeviceName() {
		GiftCodeDialogForGiaiDo18 dialog = new GiftCodeDialogForGiaiDo18(caller, 5);
		Dialog window = show(dialog);
		server.issueGiftCode("GD18", catalogued(FULL).PackageId);
		dialog.setPackageCodeInfo(FULL);
		enterGiftCode(dialog, dialog.editTextView, "GD18");
		waitUntilDismissed(window);
		assertEquals(ACTIVATED, caller.GetActivationState(FULL));
		// The ApiId 10 request must carry the IMEI set up in start as its DeviceName.
		assertTrue(server.requests().stream().anyMatch(request ->
				request.contains("\"ApiId\":10") && request.contains("\"DeviceName\":\"356938035643809\"")));
	}

	/** A server on the process's port that answers the first request with reply. */
	private static void answerWith(String reply) throws Exception {
		// Listens with a backlog of 1 on loopback. The listening socket is closed right after the
		// first accept, so exactly one connection is answered.
		ServerSocket fake = new ServerSocket(2012, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket client = fake.accept()) {
				fake.close();
				// One request line is read and dropped, then the reply is written with autoflush
				// so it is sent before the socket closes.
				new java.io.BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
				new PrintWriter(client.getOutputStream(), true).println(reply);
			} catch (Exception e) {
			}
		}).start();
	}

	@Test
	public void plainErrorLineAndUndecryptableReplyEndInTheErrorAlert() throws Exception {
		// The real server is closed so the fake one can bind the same port.
		server.close();
		ActivateFreeDialog dialog = new ActivateFreeDialog(caller, 3);
		Dialog window = show(dialog);
		// One reply is the plain error line and the other is a ciphertext made under a different
		// key. Both must end in the same error alert.
		for (String reply : new String[] { CommonConstant.STRING_ERR_TRANSMIT_DATA, new Crypto("another key").encryptAsBase64("{}") }) {
			answerWith(reply);
			// Clearing the latest alert stops the previous round's alert from satisfying the wait.
			ShadowAlertDialog.reset();
			dialog.show();
			dialog.startActivationProcess(TRIAL);
			TestDevice.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog())
					.getMessage().toString().endsWith("L\u1ed7i g\u1eedi nh\u1eadn d\u1eef li\u1ec7u"));
			waitUntilDismissed(window);
		}
		assertFalse(dialog.IsActivationSuccessfull());
	}

	@Test
	public void certificatesAreBoundToPackageDeviceAndCounter() {
		assertEquals(UN_ACTIVATE, caller.GetActivationState(FULL));
		PackageInfo full = new PackageInfo();
		full.packageCode = FULL;
		full.RegCode = "reg-1";
		caller.WriteWaitingState(full);
		// WriteWaitingState alone gives NOT_COMPLETE_ACTIVATION. CreateCertificate with the same
		// reg code then gives ACTIVATED.
		assertEquals(NOT_COMPLETE_ACTIVATION, caller.GetActivationState(FULL));
		caller.CreateCertificate(FULL, "reg-1");
		assertEquals(ACTIVATED, caller.GetActivationState(FULL));

		CommonConstant.remainCounter = 4;
		caller.CreateCertificateForCounter(COINS, "reg-2");
		assertEquals(4, caller.getRemainCounter(COINS));
		CommonConstant.remainCounter = 3;
		assertTrue(caller.updateCertificateWithCounter(COINS));
		// Only a package that already has a counter certificate can be updated.
		assertFalse(caller.updateCertificateWithCounter(TRIAL));
		assertEquals(3, caller.getRemainCounter(COINS));
		caller.getSharedPreferences("activatePref", Context.MODE_PRIVATE).edit().putInt("remainCounter", 9).commit();
		// A plain value of 9 written over the stored counter reads back as 0, not 9.
		assertEquals(0, caller.getRemainCounter(COINS));

		CommonConstant.DEVICE_ID = "device-2";
		// Changing the device id makes the earlier certificate read as not activated.
		assertEquals(UN_ACTIVATE, caller.GetActivationState(FULL));
	}

	@Test
	public void coreActivityKeepsSoundFirstRunAndDescribesTheDevice() {
		assertTrue(caller.getSoundState());
		caller.setSoundState(false);
		assertFalse(caller.getSoundState());
		assertTrue(caller.getFirstTimeRunApp());
		caller.setFirstTimeRunApp(false);
		assertFalse(caller.getFirstTimeRunApp());

		String combined = caller.GetCombinedDeviceId();
		// The combined id is 32 upper-case hex digits and is the same on every call.
		assertTrue(combined.matches("[0-9A-F]{32}"));
		assertEquals(combined, caller.GetCombinedDeviceId());

		Map<String, String> properties = caller.GetUserPhoneProperty();
		assertEquals(properties, CommonConstant.listDeviceProperties);
		assertEquals("device-1", properties.get(CommonConstant.STRING_DEVICE_ID));
		assertEquals("356938035643809", properties.get(CommonConstant.STRING_PHONE_IMEI));
		// Only "0" or "1" is checked, because the rooted flag depends on the machine running the
		// test.
		assertTrue(properties.get(CommonConstant.STRING_IS_ROOTED).matches("[01]"));
		for (String key : new String[] { CommonConstant.STRING_ANDROID_ID, CommonConstant.STRING_EMAIL_INFO,
				CommonConstant.STRING_DENSITY, CommonConstant.STRING_MODEL, CommonConstant.STRING_SDK_INT })
			assertTrue(key, properties.containsKey(key));
	}
}
