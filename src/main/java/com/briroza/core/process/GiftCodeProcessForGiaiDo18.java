/*
 * Runs gift-code activation for a package as a background task that talks to the activation server
 * over one TCP socket. doInBackground drives a state machine held in _status. On each pass,
 * sendDataToActivateServer sends the request for the current state, then processReceiveData reads
 * one reply and either moves _status forward or sets ACTIVATION_ERROR. The order is: device info,
 * package lookup by code, gift-code confirmation, and a final activated notice that is sent
 * without waiting for a reply. Progress values go to the dialog, and onPostExecute turns the final
 * status into certificate writes or an error alert.
 */
package com.briroza.core.process;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.briroza.core.APIResponse;
import com.briroza.core.BrirozaCoreActivity;
import com.briroza.core.CommonConstant;
import com.briroza.core.CommonConstant.ACTIVATION_STATUS;
import com.briroza.core.CommonConstant.PACKAGE_TYPE;
import com.briroza.core.CommonFunction;
import com.briroza.core.Crypto;
import com.briroza.core.PackageInfo;
import com.briroza.core.dialog.Alerts;
import com.briroza.core.dialog.GiftCodeDialogForGiaiDo18;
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

public class GiftCodeProcessForGiaiDo18 extends AsyncTask<String, Integer, Long> {
	private Context _context;
	private static final String tag = "GiftCodeProcess";
	private String _errorMessage;
	
	private Gson gson = new Gson();

	/**
	 * Encrypts every outgoing request with the shared CommonConstant.ENCRYPT_KEY; replies are
	 * decrypted with decrypter instead, never with this key.
	 */
	Crypto encrypter = new Crypto(CommonConstant.ENCRYPT_KEY);

	/**
	 * Built for each run in doInBackground from the random decryptCode, which is also passed into
	 * every request builder; it stays null until the socket is open, so processReceiveData cannot
	 * run before that.
	 */
	private Crypto decrypter = null;
	private String decryptCode = null;
	private GiftCodeDialogForGiaiDo18 _giftCodeDialog;
	
	/**
	 * Shared loop state: written by doInBackground and processReceiveData, read on each pass to
	 * choose the next request, and returned as the task result.
	 */
	private CommonConstant.ACTIVATION_STATUS _status;
	
	
	/**
	 * Kept as a field so closeSocket can close it from outside; closing a socket while a read is
	 * blocked makes that read throw, and doInBackground reports that as a connection error.
	 */
	Socket mainSocket = null;
	
	private PackageInfo _activatePackageInfo;
	
	private String _packageCode;
	private String _giftCode;
	
	/**
	 * Default host only; when the briroza.server system property is set, doInBackground uses it
	 * instead.
	 */
	private String _activateServerIp = "activate.example";
	private int _activateServerPort = 2012;
	
	
	/**
	 * Closes and clears the socket if one is open; an IOException here is only printed and is not
	 * passed on.
	 */
	public void closeSocket(){
		try {
			if(mainSocket!=null){
				mainSocket.close();
				mainSocket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public GiftCodeProcessForGiaiDo18(Context context,
			GiftCodeDialogForGiaiDo18 activationDlg) {
		this._context = context;
		_giftCodeDialog = activationDlg;
	}

	@Override
	protected Long doInBackground(String... params) {
		// params must hold at least two values, the package code and then the gift code; with
		// fewer, an ArrayIndexOutOfBoundsException is thrown outside the try, before any
		// connection is made.
		_packageCode = params[0];
		_giftCode = params[1];
		
		boolean connection = true;
		_status = ACTIVATION_STATUS.CONNECT_TO_SERVER;
		publishProgress(_status.getValue());

		try {
			// Connect to server
			InetAddress serverAddr = InetAddress
					.getByName(System.getProperty("briroza.server", _activateServerIp));
			Log.d(tag, "C: Connecting...");
			_status = ACTIVATION_STATUS.CONNECT_TO_SERVER;
			publishProgress(_status.getValue());

			mainSocket = new Socket(serverAddr, _activateServerPort);

			// Get key for decrypt
			decryptCode = CommonFunction.randomString(16);
			decrypter = new Crypto(decryptCode);

			_status = ACTIVATION_STATUS.GET_SUPPORT_DEVICE_INFO;
			publishProgress(_status.getValue());

			// Each pass is one request and reply; after the VERIFYING_CODE reply sets
			// ACTIVATION_SUCCESSFULL, the next pass sends FINISH_REGISTERING and leaves without
			// reading an answer.
			while (connection) {
				// Check cancel
				if (isCancelled()) {
					_errorMessage = "Huỷ bỏ kích hoạt.";
					break;
				}

				// Error in activate
				if (_status == ACTIVATION_STATUS.ACTIVATION_ERROR) {
					break;
				}

				// Successfull
				if (_status == ACTIVATION_STATUS.ACTIVATION_SUCCESSFULL) {
					sendDataToActivateServer(mainSocket,
							ACTIVATION_STATUS.FINISH_REGISTERING);
					break;
				}

				sendDataToActivateServer(mainSocket, _status);
				processReceiveData(mainSocket, _status);
			}
			mainSocket.close();
			Log.d(tag, "C: Closed.");
		} catch (IOException e) {
			Log.d(tag, "C: Error", e);
			// Every failure, including the exceptions rethrown by the helpers, ends in
			// ACTIVATION_ERROR, which makes onPostExecute show an alert.
			_status = ACTIVATION_STATUS.ACTIVATION_ERROR;
			_errorMessage = "Không thể kết nối tới máy chủ.";
		} catch (Exception e) {
			Log.d(tag, e.getMessage());
			_status = ACTIVATION_STATUS.ACTIVATION_ERROR;
			_errorMessage = "Có lỗi xảy ra trong quá trình kích hoạt."
					+ e.getMessage();
		} finally {
			mainSocket = null;
		}

		// The numeric status becomes the result, which onPostExecute compares with the success and
		// error values.
		return (long) _status.getValue();
	}

	protected void onProgressUpdate(Integer... status) {
		_giftCodeDialog.updateRegisterProcess(status[0]);
	}

	/**
	 * _context must be a BrirozaCoreActivity, because it is cast on every path; the dialog is
	 * dismissed whatever the result is.
	 */
	protected void onPostExecute(Long result) {
		if (result == ACTIVATION_STATUS.ACTIVATION_SUCCESSFULL.getValue()) {
			_giftCodeDialog.finishSuccessActivate();
			
			// _activatePackageInfo is non-null here, since success is reached only after the
			// package lookup reply has parsed it; package types other than these two get no
			// certificate.
			if(_activatePackageInfo.PackageTypeId == PACKAGE_TYPE.PACKAGE_NON_CONSUMMABLE.getValue()){
				((BrirozaCoreActivity) _context).WriteWaitingState(_activatePackageInfo);
				((BrirozaCoreActivity) _context).CreateCertificate(_packageCode, _giftCode);
			}else if(_activatePackageInfo.PackageTypeId == PACKAGE_TYPE.PACKAGE_CONSUMABLE.getValue()){
				((BrirozaCoreActivity) _context).CreateCertificateForCounter(_activatePackageInfo.packageCode, "00000000-0000-0000-0000-000000000000");
			}
			
		} else if (result == ACTIVATION_STATUS.ACTIVATION_ERROR.getValue()) {
			if (_errorMessage != null && !_errorMessage.equals("")) {
				Alerts.showAlert("Lỗi", _errorMessage, _context);
			} else {
				Alerts.showAlert("Lỗi",
						"Kích hoạt thất bại.\nBạn hãy thử lại lần sau.",
						_context);
			}
		}

		((BrirozaCoreActivity) _context).dismissActivationDialog(_giftCodeDialog);
	}

	private void sendDataToActivateServer(Socket socket,
			ACTIVATION_STATUS status) throws IOException, NullPointerException {

		// send
		String message = null;

		// Only these four states ever reach this method: WAITING_USER_CONFIRM_PACKAGE is replaced
		// before the loop sends again, and the error state breaks the loop first.
		switch (status) {
		// 1.1 First request
		case GET_SUPPORT_DEVICE_INFO:
			message = CommonFunction.createRequestGetSupportDeviceInfo(
					CommonConstant.listDeviceProperties, decryptCode);
			break;

		// 1.2 Verify package code is available
		case VERIFY_PACKAGE_AVAILABLE:
			message = CommonFunction.createRequestGetFullInfoForPackageCode(
					_packageCode, decryptCode);
			break;

		// 2. Confirm gift code
		case VERIFYING_CODE:
			// Uses the app and package ids from the earlier package lookup, so this state depends
			// on _activatePackageInfo already being set.
			message = CommonFunction
					.createRequestConfirmGiftCodeProcessForGiaiDo18(_activatePackageInfo.AppId,
							_activatePackageInfo.PackageId,
							CommonConstant.DEVICE_ID, _giftCode,
							CommonConstant.listDeviceProperties.get("IMEI"),
							decryptCode);
			break;

		// 3. Confirm gift code active successfull
		case FINISH_REGISTERING:
			message = CommonFunction.createRequestConfirmGiftCodeActivated(
					CommonConstant.DEVICE_ID, _giftCode, 1, decryptCode);
			break;
		}

		Log.d(tag, "send Data : " + message);

		// encrypt
		message = encrypter.encryptAsBase64(message);
		Log.d(tag, "encrypt data : " + message);

		// send
		try {
			// Autoflush is on, so println pushes the line out at once; one request is one
			// newline-terminated line.
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream())), true);
			out.println(message);

		} catch (IOException ex) {
			// Rethrows a new exception of the same type that carries only the message.
			throw new IOException(ex.getMessage());
		} catch (NullPointerException ex) {
			throw new NullPointerException(ex.getMessage());
		}
	}

	private void processReceiveData(Socket socket, ACTIVATION_STATUS status)
			throws IOException, NullPointerException, Exception {

		try {

			BufferedReader in = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));

			// One line is read for each request, so the server must answer each request with a
			// single line.
			String receivedData = in.readLine();
			Log.d(tag, "Received : " + receivedData);
			// Unencrypted error reply from the server
			if("{\"Success\":\"false\",\"Status\":\"-1\",\"Message\":\"L\u1ed7i g\u1eedi nh\u1eadn d\u1eef li\u1ec7u !\"}".equalsIgnoreCase(receivedData))
				throw new Exception("Lỗi gửi nhận dữ liệu");
			
			// decrypt
			receivedData = decrypter.decryptAsBase64(receivedData);

			Log.d(tag, "Received : " + receivedData);
			
			// A null from the decrypter is treated as a send/receive error.
			if(receivedData==null)
				throw new Exception("Lỗi gửi nhận dữ liệu");

			// convert to response object
			APIResponse response = gson.fromJson(receivedData,
					APIResponse.class);

			if (response.IsSuccess) {
				// A reply marked successful can still carry a negative Status, and that is treated
				// as failure using the server's message.
				if (response.Status < 0) {
					_status = ACTIVATION_STATUS.ACTIVATION_ERROR;
					_errorMessage = response.ResponseMessage;
				} else {
					// _status still equals the status parameter here, so this republishes the step
					// that just completed.
					publishProgress(_status.getValue());

					switch (status) {
					// 1.1 get Support device info
					case GET_SUPPORT_DEVICE_INFO:
						_status = ACTIVATION_STATUS.VERIFY_PACKAGE_AVAILABLE;
						break;

					// 1.2 verify package code is available
					case VERIFY_PACKAGE_AVAILABLE:
						// This state is only published and then replaced by VERIFYING_CODE in the
						// same call, so no request is ever built for it.
						_status = ACTIVATION_STATUS.WAITING_USER_CONFIRM_PACKAGE;
						// Parse data
						_activatePackageInfo = gson.fromJson(
								response.Data, PackageInfo.class);
						if (_activatePackageInfo != null) {
							_activatePackageInfo.SetGiftCode(_giftCode);
							publishProgress(_status.getValue());

							_status = ACTIVATION_STATUS.VERIFYING_CODE;
						} else {
							_status = ACTIVATION_STATUS.ACTIVATION_ERROR;
							_errorMessage = response.ResponseMessage;
						}
						break;

					// 2 Confirm active code
					case VERIFYING_CODE:
						// For consumable packages, Data is a map of strings. Example:
						// PackageCounter "5" adds 5 to remainCounter; "-3" adds 0 through
						// Math.max; a missing or non-numeric value makes parseInt throw, is
						// caught, and adds 0.
						if(_activatePackageInfo.PackageTypeId == PACKAGE_TYPE.PACKAGE_CONSUMABLE.getValue()){
							Map<String, String> packageCounter = gson.fromJson(response.Data, new TypeToken<Map<String, String>>() {}.getType());
							int count = 0;
							try{
								count = Integer.parseInt(packageCounter.get("PackageCounter"));
							}catch(Exception ex){}
							CommonConstant.remainCounter += Math.max(count, 0);
						}
						
						_status = ACTIVATION_STATUS.ACTIVATION_SUCCESSFULL;
						break;
					}
				}
			} else {
				_status = ACTIVATION_STATUS.ACTIVATION_ERROR;
				_errorMessage = response.ResponseMessage;
			}
		}
		catch (IOException ex) {
			throw new IOException(ex.getMessage());
		} catch (NullPointerException ex) {
			throw new NullPointerException(ex.getMessage());
		} catch (Exception ex) {
			// Any other failure, including the transmission errors thrown above, is rethrown with
			// only its message, which doInBackground appends to the alert text.
			throw new Exception(ex.getMessage());
		}
	}

}
