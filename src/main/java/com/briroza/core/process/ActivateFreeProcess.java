/*
 * Runs the free-activation handshake with the activation server on a background thread. It opens
 * one socket, then loops: each pass sends an encrypted request for the current _status and reads
 * one reply line, which moves _status from GET_SUPPORT_DEVICE_INFO to VERIFY_PACKAGE_AVAILABLE to
 * CHECKING_FREE_ACTIVE to ACTIVATION_SUCCESSFULL, or to ACTIVATION_ERROR. Requests use the shared
 * ENCRYPT_KEY, while replies are decrypted with a random key made for each run. Each step is
 * published to the dialog, and the final status decides whether onPostExecute records the
 * activation or shows an error alert.
 */
package com.briroza.core.process;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.briroza.core.APIResponse;
import com.briroza.core.BrirozaCoreActivity;
import com.briroza.core.CommonConstant;
import com.briroza.core.CommonConstant.FREE_ACTIVATE_STATUS;
import com.briroza.core.CommonFunction;
import com.briroza.core.Crypto;
import com.briroza.core.PackageInfo;
import com.briroza.core.dialog.ActivateFreeDialog;
import com.briroza.core.dialog.Alerts;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;

public class ActivateFreeProcess extends AsyncTask<String, Integer, Long> {
	private final static String tag = "ActivateFreeProcess";

	private ActivateFreeDialog _activationFreeDialog;// Show active dialog
	private PackageInfo _activatePackageInfo;// Activate package info
	private FREE_ACTIVATE_STATUS _status;
	private Context _context;

	private Gson gson = new Gson();
	/**
	 * Requests are always encrypted with this shared constant key; only replies use the per-run
	 * decrypter.
	 */
	private Crypto encrypter = new Crypto(CommonConstant.ENCRYPT_KEY);
	/**
	 * Created in doInBackground only after the socket connects; processReceiveData needs it to be
	 * set before the first reply is read.
	 */
	private Crypto decrypter = null;// Decrypt using this KEY when received data
	// from server
	private String decryptCode = null;// Use to create decrypter
	/**
	 * Package-private and reset to null on every exit of doInBackground, so closeSocket closes it
	 * only while a run is in progress.
	 */
	Socket mainSocket = null;
	private String _errorMessage;

	// Data port and IP
	private String _activateServerIp = "activate.vendor.example";
	private int _activateServerPort = 2012;

	// Data information
	private String _activatePackage;

	public ActivateFreeProcess(Context context, ActivateFreeDialog activationDlg) {
		_context = context;
		_activationFreeDialog = activationDlg;
	}

	/**
	 * Can be called from another thread while doInBackground is blocked on the socket; the blocked
	 * read or write then fails with an IOException and the run ends as ACTIVATION_ERROR.
	 */
	public void closeSocket() {
		try {
			if (mainSocket != null) {
				mainSocket.close();
				mainSocket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Long doInBackground(String... params) {
		// getting package information from Activation dialog : String packageID
		_activatePackage = params[0];
		// Never cleared, so the loop ends only through its break statements or an exception.
		boolean connected = true;

		_status = FREE_ACTIVATE_STATUS.CONNECT_TO_SERVER;
		// update activation dialog
		publishProgress(_status.getValue());

		try {
			// When the system property briroza.server is set, it replaces the default host.
			InetAddress serverAddr = InetAddress.getByName(System.getProperty("briroza.server", _activateServerIp));

			Log.d(tag, "C: Connecting...");
			mainSocket = new Socket(serverAddr, _activateServerPort);

			// Create new Crypto decrypter
			decryptCode = CommonFunction.randomString(16);
			// A fresh 16-character key for each run; it goes into every request builder, and every
			// reply is decrypted with it.
			decrypter = new Crypto(decryptCode);

			// Start new process, send request to activation server
			_status = FREE_ACTIVATE_STATUS.GET_SUPPORT_DEVICE_INFO;
			publishProgress(_status.getValue());

			// Each pass is one request/response round trip for the current _status, and
			// processReceiveData advances _status. Example: a successful run takes three passes
			// (device info, package, free check) and leaves on the fourth check.
			while (connected) {
				if (isCancelled()) {
					// Cancellation keeps _status at its current step; AsyncTask then calls
					// onCancelled instead of onPostExecute.
					_errorMessage = "Hu\u0309y bo\u0309 \u0111\u0103ng ky\u0301.";
					break;
				}
				// Final states are checked before sending, so no request goes out once the server
				// has given a result or an error.
				if (_status == FREE_ACTIVATE_STATUS.ACTIVATION_ERROR
						|| _status == FREE_ACTIVATE_STATUS.ACTIVATION_SUCCESSFULL)
					break;
				sendDataToActivateServer(mainSocket, _status);// Send data
				processReceiveData(mainSocket, _status);// Receive response
														// from server ->
														// process data
			}

			mainSocket.close();
			Log.d(tag, "C: Closed.");
		} catch (IOException e) {
			// Lookup, connect, read and write failures end as ACTIVATION_ERROR with a connection
			// message. Any other exception, including the server's transfer-error reply, gets a
			// general message followed by the exception text.
			Log.d(tag, "C: Error", e);
			_status = FREE_ACTIVATE_STATUS.ACTIVATION_ERROR;
			_errorMessage = "Kh\u00f4ng th\u00ea\u0309 k\u00ea\u0301t n\u00f4\u0301i t\u01a1\u0301i ma\u0301y chu\u0309.";
		} catch (Exception e) {
			Log.d(tag, e.getMessage());
			_status = FREE_ACTIVATE_STATUS.ACTIVATION_ERROR;
			_errorMessage = "Co\u0301 l\u00f4\u0303i xa\u0309y ra trong qua\u0301 tri\u0300nh \u0111\u0103ng ky\u0301.\n" + e.getMessage();
		} finally {
			// Clearing the field here makes any later closeSocket call do nothing.
			mainSocket = null;
		}
		// The numeric status is the task result that onPostExecute compares against.
		return (long) _status.getValue();
	}

	/**
	 * Build the request for the current step, encrypt it and send it to server
	 */
	private void sendDataToActivateServer(Socket socket, FREE_ACTIVATE_STATUS status) throws IOException, NullPointerException {
		String message = null;

		// Publishes the step again before each request so the dialog shows the step being sent.
		publishProgress(_status.getValue());
		switch (status) {
		case GET_SUPPORT_DEVICE_INFO:
			message = CommonFunction
					.createRequestGetSupportDeviceInfo(CommonConstant.listDeviceProperties, decryptCode);
			break;
		case VERIFY_PACKAGE_AVAILABLE:
			message = CommonFunction.createRequestGetFullInfoForPackageCode(_activatePackage,
					decryptCode);
			break;
		case CHECKING_FREE_ACTIVE:
			message = CommonFunction.createRequestCheckingFreeActivate(
					_activatePackageInfo.AppId, _activatePackageInfo.PackageId, CommonConstant.DEVICE_ID,
					decryptCode);
			break;
		default:
			break;
		}
		Log.d(tag, "send Data : " + message);
		// Encrypted with the shared key and written as a single line, matching the one line read
		// back per round.
		message = encrypter.encryptAsBase64(message);
		Log.d(tag, "encrypt data : " + message);
		try {
			// A new writer wraps the socket stream on every call; autoflush makes println send the
			// line at once.
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream())), true);
			out.println(message);
		} catch (IOException ex) {
			throw new IOException(ex.getMessage());
		} catch (NullPointerException ex) {
			throw new NullPointerException(ex.getMessage());
		}
	}

	/**
	 * Decrypt data received from server and process data
	 * 
	 * @param socket
	 *            = server socket
	 * @param status
	 *            = current process status
	 * @throws IOException
	 * @throws NullPointerException
	 */
	private void processReceiveData(Socket socket, FREE_ACTIVATE_STATUS status)
			throws IOException, NullPointerException, Exception {
		String receivedData;
		try {
			// Reads exactly one line per call; readLine returns null if the server closes the
			// connection.
			BufferedReader in = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			receivedData = in.readLine();
			// The server may send this fixed plain JSON instead of an encrypted line. It is
			// matched case-insensitively and turned into an exception, so the run ends as
			// ACTIVATION_ERROR.
			if ("{\"Success\":\"false\",\"Status\":\"-1\",\"Message\":\"Lỗi gửi nhận dữ liệu !\"}"
					.equalsIgnoreCase(receivedData)) {
				throw new Exception("Lỗi gửi nhận dữ liệu");
			}
			
			// A null result from decryption is treated as the same transfer error.
			receivedData = decrypter.decryptAsBase64(receivedData);
			Log.d(tag, "Received : " + receivedData);
			if (receivedData == null) {
				throw new Exception("Lỗi gửi nhận dữ liệu");
			}

			Log.d(tag, "Received : " + receivedData);
			// Parse API Response
			APIResponse response = gson.fromJson(receivedData, APIResponse.class);
			// If IsSuccess is false or Status is negative, the run ends with the server's message.
			// Otherwise, the step passed in as status picks the next _status.
			if (response.IsSuccess) {// Result is success -> process to handle
										// data which just received
				if (response.Status < 0) {// Server report some error,then
											// complete registration
					_status = FREE_ACTIVATE_STATUS.ACTIVATION_ERROR;
					_errorMessage = response.ResponseMessage;
				} else { // Server sent back result !!!
							// Next step
					switch (status) {
					case GET_SUPPORT_DEVICE_INFO:
						// This is just confirmation from server
						_status = FREE_ACTIVATE_STATUS.VERIFY_PACKAGE_AVAILABLE;
						break;
					case VERIFY_PACKAGE_AVAILABLE:
						// We gained a lot of things !!! first result of
						// registration series
						_status = FREE_ACTIVATE_STATUS.CHECKING_FREE_ACTIVE;
						// Holds the package details from this reply; the next request needs their
						// AppId and PackageId.
						_activatePackageInfo = gson.fromJson(
								response.Data, PackageInfo.class);
						if (_activatePackageInfo == null) {
							_status = FREE_ACTIVATE_STATUS.ACTIVATION_ERROR;
							_errorMessage = response.ResponseMessage;
						}
						break;
					// Only a response status of 2 carries FreeTimes; any other non-negative status
					// still succeeds but leaves remainCounter unchanged.
					case CHECKING_FREE_ACTIVE:
						// with the latest result from server
						if (response.Status == 2) {
							Map<String, String> data = gson.fromJson(
									response.Data, new TypeToken<Map<String, String>>() {
									}.getType());
							int freeTime = 0;
							// If FreeTimes is missing or not numeric, parseInt throws and freeTime
							// stays 0.
							try {
								freeTime = Integer.parseInt(data.get("FreeTimes"));
							} catch (Exception e) {
							}
							// Capped at 10: FreeTimes "25" gives 10, "3" gives 3, and a missing
							// value gives 0.
							CommonConstant.remainCounter = Math.min(freeTime, 10);
						}
						_status = FREE_ACTIVATE_STATUS.ACTIVATION_SUCCESSFULL;
						break;
					default:
						break;
					}
					// Only forward steps are published here; the error branches are not, and they
					// reach the UI only through onPostExecute.
					publishProgress(_status.getValue());
				}
			} else {// Server report fail
				_status = FREE_ACTIVATE_STATUS.ACTIVATION_ERROR;
				_errorMessage = response.ResponseMessage;
			}
		} catch (IOException ex) {
			throw new IOException(ex.getMessage());
		} catch (NullPointerException ex) {
			throw new NullPointerException(ex.getMessage());
		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		}
	}

	@Override
	protected void onProgressUpdate(Integer... status) {
		// Runs on the UI thread with the value passed to publishProgress.
		_activationFreeDialog.updateRegisterProcess(status[0]);
	}

	@Override
	protected void onPostExecute(Long result) {
		// On success, the dialog is marked finished, a counter certificate is created for the
		// package and the ACTIVATED state is recorded. The context must be a BrirozaCoreActivity,
		// or the cast throws.
		if (result == FREE_ACTIVATE_STATUS.ACTIVATION_SUCCESSFULL.getValue()) {
			_activationFreeDialog.finishSuccessActivate();
			((BrirozaCoreActivity) _context).CreateCertificateForCounter(_activatePackage,
					"00000000-0000-0000-0000-000000000000");
			CommonConstant.activationFreeState = CommonConstant.ACTIVATION_STATE.ACTIVATED;
		} else if (result == FREE_ACTIVATE_STATUS.ACTIVATION_ERROR.getValue()) {
			// Falls back to a generic message when no error text was recorded, for example when
			// the server's ResponseMessage is null or empty.
			if (_errorMessage != null && !_errorMessage.equals(""))
				Alerts.showAlert("Lỗi", _errorMessage, _context);
			else
				Alerts.showAlert("Lỗi", "\u0110\u0103ng ky\u0301 kh\u00f4ng tha\u0300nh c\u00f4ng", _context);
		}
		((BrirozaCoreActivity) _context).dismissActivationDialog(_activationFreeDialog);
	}
}
