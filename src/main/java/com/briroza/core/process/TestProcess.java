/*
 * Runs a fixed script of 37 requests against the activation server over one socket and shows each
 * request and reply in a TextView. doInBackground loops over test ids. For each id,
 * sendDataToActivateServer builds the request, appends its plain text to _console and sends it
 * encrypted. The loop then reads one reply line, decrypts it with this run's random key and
 * appends it as well. publishProgress carries no values; onProgressUpdate simply copies the whole
 * _console into the TextView on the UI thread.
 */
package com.briroza.core.process;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.briroza.core.CommonConstant;
import com.briroza.core.CommonFunction;
import com.briroza.core.Crypto;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class TestProcess extends AsyncTask<String, Integer, Long> {
	private static final String tag = "TestProcess";
	
	private Gson gson = new Gson();

	Crypto encrypter = new Crypto(CommonConstant.ENCRYPT_KEY);

	/**
	 * Created in doInBackground from a fresh 16-character random key, which every request builder
	 * also receives as decryptCode.
	 */
	private Crypto decrypter = null;
	private String decryptCode = null;
	private TextView _textConsole;
	/**
	 * Written on the background thread and read in onProgressUpdate; it only grows, so the
	 * TextView always shows the whole transcript from the first case onward.
	 */
	private String _console;
	
	/**
	 * Default host only; a briroza.server system property replaces it.
	 */
	private String _activateServerIp = "192.168.1.35";
	private int _activateServerPort = 1405;
	
	public TestProcess(TextView context) {
		this._textConsole = context;
	}

	@Override
	protected Long doInBackground(String... params) {
		try {
			// Connect to server
			InetAddress serverAddr = InetAddress
					.getByName(System.getProperty("briroza.server", _activateServerIp));
			Log.d(tag, "C: Connecting...");

			// All cases share this one socket, so the server must keep the connection open and
			// answer each request in order.
			Socket socket = new Socket(serverAddr, _activateServerPort);

			// Get key for decrypt
			decryptCode = CommonFunction.randomString(16);
			decrypter = new Crypto(decryptCode);

			// Matches the switch in sendDataToActivateServer, whose cases run from 0 to 36; a
			// larger count would reach the default branch.
			int totalTestCase = 37;

			for (int i = 0; i < totalTestCase; i++) {
				sendDataToActivateServer(socket, i);

				// Shows the request on screen before the blocking read below waits for the reply.
				publishProgress();

				BufferedReader in = new BufferedReader(new InputStreamReader(
						socket.getInputStream()));

				// Blocks until the server sends one newline-terminated line.
				String receivedData = in.readLine();
				// Unencrypted error reply from the server
				if("{\"Success\":\"false\",\"Status\":\"-1\",\"Message\":\"L\u1ed7i g\u1eedi nh\u1eadn d\u1eef li\u1ec7u !\"}".equalsIgnoreCase(receivedData))
				{
					// The plain error reply is logged and shown without decrypting, and continue
					// skips the second publishProgress, so it first appears on screen together
					// with the next case's request.
					Log.d(tag, "Received : " + receivedData);
					_console += "\n" + receivedData + "\n\n"; 
					continue;
				}
				//decrypt
				receivedData = decrypter.decryptAsBase64(receivedData);

				Log.d(tag, "Received : " + receivedData);

				_console += "\n" + receivedData + "\n\n"; 

				publishProgress();

			}
			// Reached only when every case has run; any exception jumps to the catches below,
			// which only log it.
			socket.close();
			Log.d(tag, "C: Closed.");
		} catch (IOException e) {
			Log.d(tag, "C: Error", e);
		} catch (Exception e) {
			Log.d(tag, e.getMessage());
		} 

		// No onPostExecute is overridden here, so nothing reads this null result.
		return null;
	}

	/**
	 * status is always empty, because publishProgress is called without arguments.
	 */
	protected void onProgressUpdate(Integer... status) {
		_textConsole.setText(_console);
	}

	/**
	 * Each test id maps to one fixed request, so the transcript order follows the case numbers.
	 */
	private void sendDataToActivateServer(Socket socket, int testID)
			throws IOException, NullPointerException {

		// send
		String message = null;

		switch (testID) {
		
		// Cases 0 to 5 request the short list and then the full list of packages for app ids 1, 3
		// and -1.
		case 0:
			// lấy danh sách sản phẩm của app id 1;
			message = CommonFunction.createRequestGetShortListPakageForAppId(1, decryptCode);
			break;
		case 1:
			// lấy danh sách sản phẩm của app id 3;
			message = CommonFunction.createRequestGetShortListPakageForAppId(3, decryptCode);
			break;
		case 2:
			// lấy danh sách sản phẩm của app id -1;
			message = CommonFunction.createRequestGetShortListPakageForAppId(-1, decryptCode);
			break;
		case 3:
			// lấy danh sách đầy đủ sản phẩm của app id 1;
			message = CommonFunction.createRequestGetFullListPakageForAppId(1, decryptCode);
			break;
		case 4:
			// lấy danh sách đầy đủ sản phẩm của app id 3;
			message = CommonFunction.createRequestGetFullListPakageForAppId(3, decryptCode);
			break;
		case 5:
			// lấy danh sách đầy đủ sản phẩm của app id -1;
			message = CommonFunction.createRequestGetFullListPakageForAppId(-1, decryptCode);
			break;
		// Cases 6 to 11 request full package info, first by id (1, -1, 2) and then by package code
		// string.
		case 6:
			// lấy thông tin đầy đủ của sản phẩm id 1;			
			message = CommonFunction.createRequestGetFullInfoForPackageId(1, decryptCode);				
			break;
		case 7:
			// lấy thông tin đầy đủ của sản phẩm id -1			
			message = CommonFunction.createRequestGetFullInfoForPackageId(-1, decryptCode);			
			break;
		case 8:
			// lấy thông tin đầy đủ của sản phẩm id 2			
			message = CommonFunction.createRequestGetFullInfoForPackageId(2, decryptCode);
			break;
		case 9:
			// lấy thông tin đầy đủ của sản phẩm code TuViDT.Active			
			message = CommonFunction.createRequestGetFullInfoForPackageCode("TuViDT.Active", decryptCode);			
			break;
		case 10:
			// lấy thông tin đầy đủ của sản phẩm code DaoVang.Counter			
			message = CommonFunction.createRequestGetFullInfoForPackageCode("DaoVang.Counter", decryptCode);			
			break;
		case 11:
			// lấy thông tin đầy đủ của sản phẩm code Disable 		
			message = CommonFunction.createRequestGetFullInfoForPackageCode("Disable", decryptCode);			
			break;
		// Cases 12 and 13 send the same request twice on one connection, as do cases 14 and 15, 18
		// and 19, and 20 and 21.
		case 12:
			// lấy thông tin sản xuất của thiết bị
			message = CommonFunction.createRequestGetSupportDeviceInfo(CommonConstant.listDeviceProperties,
					decryptCode);
			break;
		case 13:
			// lấy lại thông tin sản xuất của thiết bị
			message = CommonFunction.createRequestGetSupportDeviceInfo(CommonConstant.listDeviceProperties,
					decryptCode);
			break;
		case 14:
			// kiểm tra thiết bị có thể được kích hoạt miễn phí, appId 1, packageId 1
			message = CommonFunction.createRequestCheckingFreeActivate(
					1, 1, CommonConstant.DEVICE_ID, decryptCode);
			break;
		case 15:
			// kiểm tra lại thiết bị có thể được kích hoạt miễn phí, appId 1, packageId 1
			message = CommonFunction.createRequestCheckingFreeActivate(
					1, 1, CommonConstant.DEVICE_ID, decryptCode);
			break;
		case 16:
			// kiểm tra thiết bị có thể được kích hoạt miễn phí, appId 2, packageId 1
			message = CommonFunction.createRequestCheckingFreeActivate(
					2, 1, CommonConstant.DEVICE_ID, decryptCode);
			break;
		case 17:
			// kiểm tra thiết bị có thể được kích hoạt miễn phí, appId 2, packageId 2
			message = CommonFunction.createRequestCheckingFreeActivate(
					2, 2, CommonConstant.DEVICE_ID, decryptCode);
			break;
		case 18:
			// kiểm tra thiết bị có thể được kích hoạt miễn phí, appId 9, packageId 11
			message = CommonFunction.createRequestCheckingFreeActivate(
					9, 11, CommonConstant.DEVICE_ID, decryptCode);
			break;
		case 19:
			// kiểm tra lại thiết bị có thể được kích hoạt miễn phí, appId 9, packageId 11
			message = CommonFunction.createRequestCheckingFreeActivate(
					9, 11, CommonConstant.DEVICE_ID, decryptCode);
			break;
		case 20:
			// kiểm tra thiết bị có thể được kích hoạt miễn phí, appId 3, packageId 3
			message = CommonFunction.createRequestCheckingFreeActivate(
					3, 3, CommonConstant.DEVICE_ID, decryptCode);
			break;
		case 21:
			// kiểm tra lại thiết bị có thể được kích hoạt miễn phí, appId 3, packageId 3
			message = CommonFunction.createRequestCheckingFreeActivate(
					3, 3, CommonConstant.DEVICE_ID, decryptCode);
			break;
			
		// Cases 22 to 32 confirm gift codes for several app and package id pairs; cases 25 and 26
		// are identical, as are 31 and 32, and cases 28 and 29 differ only in the letter case of
		// the code.
		case 22:
			// Xác nhận giftcode ABC, appId 1, packageId 1
			message = CommonFunction.createRequestConfirmGiftCodeProcess(1, 1, CommonConstant.DEVICE_ID, "ABC", decryptCode);
			break;
		case 23:
			// Xác nhận giftcode A1A8A8A5, appId 2, packageId 1
			message = CommonFunction.createRequestConfirmGiftCodeProcess(2, 1, CommonConstant.DEVICE_ID, "A1A8A8A5", decryptCode);
			break;
		case 24:
			// Xác nhận giftcode A1A8A8A5, appId 1, packageId 2
			message = CommonFunction.createRequestConfirmGiftCodeProcess(1, 2, CommonConstant.DEVICE_ID, "A1A8A8A5", decryptCode);
			break;
		case 25:
			// Xác nhận giftcode A1A8A8A5, appId 2, packageId 2
			message = CommonFunction.createRequestConfirmGiftCodeProcess(2, 2, CommonConstant.DEVICE_ID, "A1A8A8A5", decryptCode);
			break;
		case 26:
			// Xác nhận lại cùng device và giftcode A1A8A8A5
			message = CommonFunction.createRequestConfirmGiftCodeProcess(2, 2, CommonConstant.DEVICE_ID, "A1A8A8A5", decryptCode);
			break;
		case 27:
			// Xác nhận giftcode A1A6A6A9, appId 2, packageId 2
			message = CommonFunction.createRequestConfirmGiftCodeProcess(2, 2, CommonConstant.DEVICE_ID,
					"A1A6A6A9", decryptCode);
			break;
		case 28:
			// xác nhản với mã giftcode chữ cái viết thường
			message = CommonFunction.createRequestConfirmGiftCodeProcess(2, 2, CommonConstant.DEVICE_ID, "a1a1a1a5", decryptCode);
			break;
		case 29:
			// xác nhận giftcode A1A1A1A5, appId 2, packageId 2
			message = CommonFunction.createRequestConfirmGiftCodeProcess(2, 2, CommonConstant.DEVICE_ID, "A1A1A1A5", decryptCode);
			break;
		case 30:
			// xác nhận giftcode abc, appId 9, packageId 11
			message = CommonFunction.createRequestConfirmGiftCodeProcess(9, 11, CommonConstant.DEVICE_ID, "abc", decryptCode);
			break;
		case 31:
			// xác nhận giftcode A1A3A6A8, appId 9, packageId 11
			message = CommonFunction
					.createRequestConfirmGiftCodeProcess(9, 11, CommonConstant.DEVICE_ID,
							"A1A3A6A8", decryptCode);
			break;
		case 32:
			// xác nhận lại giftcode A1A3A6A8, appId 9, packageId 11
			message = CommonFunction
					.createRequestConfirmGiftCodeProcess(9, 11, CommonConstant.DEVICE_ID,
							"A1A3A6A8", decryptCode);
			break;
		// Cases 33 to 36 send the activated notice with result values -1, 1, -2 and 2, whereas
		// GiftCodeProcessForGiaiDo18 always sends 1.
		case 33:
			// xác nhận giftcode đã kích hoạt
			message = CommonFunction.createRequestConfirmGiftCodeActivated(
					CommonConstant.DEVICE_ID, "A1A3A6A8", -1, decryptCode);
			break;
		case 34:
			// xác nhận giftcode kích hoạt thành công DeviceId hơp lệ ===> xem xem có mở khoá không
			message = CommonFunction.createRequestConfirmGiftCodeActivated(
					CommonConstant.DEVICE_ID, "abc", 1, decryptCode);
			break;
		case 35:
			// xác nhận giftcode đã kích hoạt fail DeviceId hơp lệ ===> xem xem có mở khoá không
			message = CommonFunction.createRequestConfirmGiftCodeActivated(
					CommonConstant.DEVICE_ID, "a1a4a2a3", -2, decryptCode);
			break;
		case 36:
			// xác nhận giftcode đã kích hoạt thành công DeviceId hơp lệ ===> xem xem có mở khoá không
			message = CommonFunction.createRequestConfirmGiftCodeActivated(
					CommonConstant.DEVICE_ID, "a1a4a2a3", 2, decryptCode);
			break;

		// Any other id leaves message null, and it still goes on to encryption and sending.
		default:
			break;
		}

		// Appended before encryption, so the console shows requests in readable form.
		_console += "\n" + message; 
		
		Log.d(tag, "send Data : " + message);

		// encrypt
		message = encrypter.encryptAsBase64(message);
		Log.d(tag, "encrypt data : " + message);

		// send
		try {
			// Autoflush sends the line at println, before the caller starts reading the reply.
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream())), true);
			out.println(message);

		} catch (IOException ex) {
			// Rethrows a new exception of the same type with only the message; the catches in
			// doInBackground then log it and end the run.
			throw new IOException(ex.getMessage());
		} catch (NullPointerException ex) {
			throw new NullPointerException(ex.getMessage());
		}
	}
}
