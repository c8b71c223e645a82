/*
 * Runs the paid activation handshake on a background thread: one socket, then encrypted
 * request/reply rounds that move _status from GET_SUPPORT_DEVICE_INFO to VERIFY_PACKAGE_AVAILABLE
 * and then to WAITING_USER_CONFIRM_PACKAGE. At that step, the background thread publishes progress
 * so that onProgressUpdate asks a yes/no question on the UI thread, then blocks on
 * _activatePackageInfo until onClick answers. Yes sets SENDING_ACTIVATE_SMS and opens the SMS app
 * with the package's number and body; No cancels the task. Either way, onClick wakes the waiting
 * thread and the loop ends.
 */
package com.briroza.core.process;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.briroza.core.APIResponse;
import com.briroza.core.BrirozaCoreActivity;
import com.briroza.core.CommonConstant;
import com.briroza.core.CommonConstant.ACTIVATION_STATUS;
import com.briroza.core.CommonFunction;
import com.briroza.core.Crypto;
import com.briroza.core.PackageInfo;
import com.briroza.core.dialog.ActivationDialog;
import com.briroza.core.dialog.Alerts;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * AsyncTask data will be sent to server + receive data from server
 *
 */
public class ActivationProcess extends AsyncTask<String, Integer, Long> implements
		DialogInterface.OnClickListener {
	private final static String tag = "ActivationProcess";

	private ActivationDialog _activationDialog;// Show active dialog
	private PackageInfo _activatePackageInfo;// Activate package info
	/**
	 * Written by both the background thread and onClick on the UI thread. onClick sets it before
	 * notifying, so the woken thread sees the new value.
	 */
	private ACTIVATION_STATUS _status;
	private Context _context;

	private Gson gson = new Gson();
	private Crypto encrypter = new Crypto(CommonConstant.ENCRYPT_KEY);
	private Crypto decrypter = null;// Decrypt using this KEY when received data
									// from server
	private String decryptCode = null;// Use to create decrypter
	/**
	 * Package-private and reset to null on every exit of doInBackground, so closeSocket acts only
	 * during a run.
	 */
	Socket mainSocket = null;
	private String _errorMessage;

	// Data port and IP
	private String _activateServerIp = "activate.vendor.example";
	private int _activateServerPort = 2012;

	// Data information
	private String _activatePackage;

	public ActivationProcess(Context context, ActivationDialog activationDlg) {
		_context = context;
		_activationDialog = activationDlg;
	}

	/**
	 * Closing from another thread makes a blocked read or write throw an IOException, which ends
	 * the run as ACTIVATION_ERROR.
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
		// Never cleared, so the loop ends only through a break or an exception.
		boolean connected = true;

		_status = ACTIVATION_STATUS.CONNECT_TO_SERVER;
		publishProgress(_status.getValue());

		try {
			// When the system property briroza.server is set, it replaces the default host.
			InetAddress serverAddr = InetAddress.getByName(System.getProperty("briroza.server", _activateServerIp));

			Log.d(tag, "C: Connecting...");
			mainSocket = new Socket(serverAddr, _activateServerPort);

			// Create new Crypto decrypter
			decryptCode = CommonFunction.randomString(16);
			// A fresh 16-character key for each run, passed into every request and used to decrypt
			// every reply.
			decrypter = new Crypto(decryptCode);

			// Start new process, send request to activation server
			_status = ACTIVATION_STATUS.GET_SUPPORT_DEVICE_INFO;
			publishProgress(_status.getValue());

			// There is no success state here. The loop stops when the user accepts
			// (SENDING_ACTIVATE_SMS), on error, or on cancel. Example: the second round reaches
			// WAITING_USER_CONFIRM_PACKAGE and blocks inside processReceiveData until onClick
			// answers.
			while (connected) {
				// Reached after the user presses No, because onClick calls cancel(false) before
				// waking this thread.
				if (isCancelled()) {
					_errorMessage = "Huỷ bỏ đăng ký.";
					break;
				}
				if (_status == ACTIVATION_STATUS.ACTIVATION_ERROR
						|| _status == ACTIVATION_STATUS.SENDING_ACTIVATE_SMS)
					break;
				sendDataToActivateServer(mainSocket, _status);// Send data
				processReceiveData(mainSocket, _status);// Receive response
														// from server ->
														// process data
			}

			mainSocket.close();
			Log.d(tag, "C: Closed.");
		} catch (IOException e) {
			Log.d(tag, "C: Error", e);
			_status = ACTIVATION_STATUS.ACTIVATION_ERROR;
			_errorMessage = "Không thể kết nối tới máy chủ.";
		} catch (Exception e) {
			Log.d(tag, e.getMessage());
			_status = ACTIVATION_STATUS.ACTIVATION_ERROR;
			// Unlike network failures, other exceptions get a general message without the
			// exception text.
			_errorMessage = "Có lỗi xẩy ra trong quá trình đăng ký.\n";
		} finally {
			mainSocket = null;
		}
		return (long) _status.getValue();
	}

	@Override
	protected void onProgressUpdate(Integer... status) {
		_activationDialog.updateRegisterProcess(status[0]);
		// For WAITING_USER_CONFIRM_PACKAGE, the question from the package info is shown with this
		// task as its listener, so onClick gets the answer.
		if (status[0] == ACTIVATION_STATUS.WAITING_USER_CONFIRM_PACKAGE.getValue()) {// wait for user agreeToBuy this package
			Alerts.showDecisionAlert("Thông báo", _activatePackageInfo.GetAskUserQuestion(), _context,
					this);
		}
	}

	@Override
	protected void onPostExecute(Long result) {
		// Only the error result shows an alert; a run ended by the user's Yes returns
		// SENDING_ACTIVATE_SMS and only dismisses the dialog.
		if (result == ACTIVATION_STATUS.ACTIVATION_ERROR.getValue()) {
			if (_errorMessage != null && !_errorMessage.equals(""))
				Alerts.showAlert("Lỗi", _errorMessage, _context);
			else
				Alerts.showAlert("Lỗi", "Có lỗi xẩy ra trong quá trình kích hoạt.", _context);
		}
		((BrirozaCoreActivity) _context).dismissActivationDialog(_activationDialog);
	}

	/**
	 * Render package info to json and encoded, send to server
	 */
	private void sendDataToActivateServer(Socket socket, ACTIVATION_STATUS status)
			throws IOException, NullPointerException {
		String message = null;
		// Only the first two steps send a request; the confirmation step is handled on the device.
		switch (status) {
		case GET_SUPPORT_DEVICE_INFO:// client requests supported device info
			message = CommonFunction
					.createRequestGetSupportDeviceInfo(CommonConstant.listDeviceProperties, decryptCode);
			break;
		case VERIFY_PACKAGE_AVAILABLE:// client sends package code
			message = CommonFunction.createRequestGetFullInfoForPackageCode(_activatePackage,
					decryptCode);
			break;
		default:
			break;
		}
		Log.d(tag, "send Data : " + message);
		// Encrypted with the shared key and written as one line, matching the one line read back
		// per round.
		message = encrypter.encryptAsBase64(message);
		Log.d(tag, "encrypt data : " + message);
		try {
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
	 * Receive response from server Decrypt data received from server and
	 * process data
	 * 
	 * @param socket
	 *            = server socket
	 * @param status
	 *            = current process status
	 */
	private void processReceiveData(Socket socket, ACTIVATION_STATUS status)
			throws IOException, NullPointerException, Exception {
		String receivedData;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			// Reads exactly one line per call; readLine returns null if the server closes the
			// connection.
			receivedData = in.readLine();
			Log.d(tag, "Received : " + receivedData);
			// This fixed plain JSON reply is matched case-insensitively and turned into an
			// exception that ends the run as ACTIVATION_ERROR.
			if ("{\"Success\":\"false\",\"Status\":\"-1\",\"Message\":\"Lỗi gửi nhận dữ liệu !\"}"
					.equalsIgnoreCase(receivedData)) {
				throw new Exception("Lỗi gửi nhận dữ liệu");
			}
			// A null decryption result is treated as the same transfer error.
			receivedData = decrypter.decryptAsBase64(receivedData);
			Log.d(tag, "Received : " + receivedData);
			if (receivedData == null) {
				throw new Exception("Lỗi gửi nhận dữ liệu");
			}

			// Parse API Response
			APIResponse response = gson.fromJson(receivedData, APIResponse.class);
			// If IsSuccess is false or Status is negative, the run ends with the server's message.
			// Otherwise, the step passed in decides the next _status.
			if (response.IsSuccess) {// Result is success -> process to handle
										// data which just received
				if (response.Status < 0) {// Server report some error,then
											// complete registration
					_status = ACTIVATION_STATUS.ACTIVATION_ERROR;
					_errorMessage = response.ResponseMessage;
				} else { // Server sent back result !!!
							// Next step
					publishProgress(_status.getValue());
					switch (status) {
					case GET_SUPPORT_DEVICE_INFO:
						// This is just confirmation from server
						_status = ACTIVATION_STATUS.VERIFY_PACKAGE_AVAILABLE;
						break;
					case VERIFY_PACKAGE_AVAILABLE:
						// We gained a lot of things !!! first result of
						// registration series
						_status = ACTIVATION_STATUS.WAITING_USER_CONFIRM_PACKAGE;
						// Supplies the question text and the SMS fields, and is also the lock that
						// both threads share.
						_activatePackageInfo = gson.fromJson(
								response.Data, PackageInfo.class);
						if (_activatePackageInfo != null) {
							// The published value makes the dialog ask the question. The thread
							// then holds the package object's monitor, because wait() and
							// notifyAll() need it, and waits until onClick calls notifyAll on the
							// same object; the monitor is released while waiting.
							publishProgress(_status.getValue());// user have to
																// agree to buy
																// this package
							synchronized (_activatePackageInfo) {// wait until
																	// the user
																	// answers
								_activatePackageInfo.wait();
								Log.d(tag, "continue after user agree to buy this package !");
							}
						} else {
							_status = ACTIVATION_STATUS.ACTIVATION_ERROR;
							_errorMessage = response.ResponseMessage;
						}
						break;
					default:
						break;
					}
				}
			} else {// Server report fail
				_status = ACTIVATION_STATUS.ACTIVATION_ERROR;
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

	/**
	 * Handle Alert Dialog button YES/NO on click, YES = open the SMS
	 * application with the activation SMS, NO = cancel registration
	 */
	@Override
	public void onClick(DialogInterface v, int buttonId) {
		// Runs on the UI thread while the background thread waits in processReceiveData.
		switch (buttonId) {
		case DialogInterface.BUTTON_POSITIVE:
			// prepare the activation SMS for the user to send
			_status = ACTIVATION_STATUS.SENDING_ACTIVATE_SMS;
			// The address and sms_body extras prefill a message in the SMS app; the user still has
			// to send it.
			Intent i = new Intent("android.intent.action.VIEW");
			i.putExtra("address", _activatePackageInfo.SmsCodeName);
			i.putExtra("sms_body", _activatePackageInfo.SmsRegFormat);
			i.setType("vnd.android-dir/mms-sms");
			_context.startActivity(i);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			// Stop registration process
			cancel(false);
			break;
		default:
			break;
		}
		// wake up the process waiting for this answer
		synchronized (_activatePackageInfo) {
			// Reached for every button id, so any answer releases the waiting background thread.
			_activatePackageInfo.notifyAll();
		}
		((BrirozaCoreActivity) _context).dismissActivationDialog(_activationDialog);
	}
}
