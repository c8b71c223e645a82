/*
 * Runs a paid-package registration against a remote server on a background thread. It drives a
 * status state machine: each loop turn sends one encrypted request line for the current status,
 * reads and decrypts one reply line, and moves the shared _status on. Progress goes to the UI
 * thread, which updates the dialog and asks the user to confirm the package. The worker thread
 * blocks on the monitor of _activatePackageInfo until onClick or the SMS-sent receiver calls
 * notifyAll. onPostExecute turns the final status into success handling or an error alert.
 */
package com.briroza.core.process;

import static com.briroza.core.CommonConstant.DEVICE_ID;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.briroza.core.APIResponse;
import com.briroza.core.BrirozaCoreActivity;
import com.briroza.core.CommonConstant;
import com.briroza.core.CommonConstant.ACTIVATION_STATUS;
import com.briroza.core.CommonConstant.MERCHANT_ID;
import com.briroza.core.CommonConstant.PACKAGE_TYPE;
import com.briroza.core.CommonFunction;
import com.briroza.core.Crypto;
import com.briroza.core.PackageInfo;
import com.briroza.core.dialog.Alerts;
import com.briroza.core.dialog.AutoRegisterDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.UUID;

/**
 * The String parameter is the package code, the Integer progress values are ACTIVATION_STATUS
 * values, and the Long result is the final status value.
 */
public class AutoRegisterProcess extends AsyncTask<String, Integer, Long> implements DialogInterface.OnClickListener{
	/**
	 * This is the position in the state machine. The worker thread, the UI thread (onClick) and
	 * the SMS broadcast receiver all write it.
	 */
	private CommonConstant.ACTIVATION_STATUS _status;

	private static final String tag = "ActivateFreeProcess";
	private Gson gson = new Gson();
	private Context _context;
	private String _errorMessage;

	/**
	 * Outgoing requests are always encrypted with this fixed key, while replies are decrypted with
	 * the per-run key built in doInBackground.
	 */
	private Crypto encrypter = new Crypto(CommonConstant.ENCRYPT_KEY);
	private Crypto decrypter = null;
	private String decryptCode = null;

	private AutoRegisterDialog _autoRegisterDialog;
	private PackageInfo _activatePackageInfo;
	private String _activatePackage;	
	/**
	 * The host can be overridden by a system property at connect time; the port is fixed.
	 */
	private String _activateServerIp = "activate.server.example";
	private int _activateServerPort = 2012;

	/**
	 * This is package-visible so closeSocket can close it from another thread; a read blocked on a
	 * closed socket throws, which ends the run as an error.
	 */
	Socket mainSocket = null;

	

	/**
	 * Closing and nulling under a null check makes repeated calls, or calls after the run has
	 * ended, do nothing.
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
	public AutoRegisterProcess(Context context, AutoRegisterDialog activationDlg) {
		_context = context;
		_autoRegisterDialog = activationDlg;
	}

	

	@Override
	protected Long doInBackground(String... params) {
		// Callers must pass at least one argument, the package code, which the
		// VERIFY_PACKAGE_AVAILABLE request sends.
		_activatePackage = params[0];
		boolean connected = true;
		_status = ACTIVATION_STATUS.CONNECT_TO_SERVER;
		publishProgress(_status.getValue());
		try {
			// create new socket to connect
			InetAddress serverAddr = InetAddress.getByName(System.getProperty("briroza.server", _activateServerIp));
			Log.d(tag, "C: Connecting...");
			// create a socket to make the connection with the server
			mainSocket = new Socket(serverAddr, _activateServerPort);

			// generate random string (to secure communicate)
			decryptCode = CommonFunction.randomString(16);
			decrypter = new Crypto(decryptCode);

			// The first exchange is always the device-info request.
			_status = ACTIVATION_STATUS.GET_SUPPORT_DEVICE_INFO;
			publishProgress(_status.getValue());
			
			// Cancellation and the end states are checked only between turns, so a turn already
			// blocked on a read or a wait finishes first.
			while (connected) {
				if (isCancelled()) {
					_errorMessage = "Hu\u0309y bo\u0309 \u0111\u0103ng ky\u0301.";
					break;
				}
				if (_status == ACTIVATION_STATUS.ACTIVATION_ERROR) {
					break;
				}
				if (_status == ACTIVATION_STATUS.ACTIVATION_SUCCESSFULL) {
					// After success a final confirmation is sent and no reply is read.
					sendDataToActivateServer(mainSocket, ACTIVATION_STATUS.FINISH_REGISTERING);
					break;
				}
				sendDataToActivateServer(mainSocket, _status);
				processReceiveData(mainSocket, _status);

			}// while

			mainSocket.close();
			Log.d(tag, "C: Closed.");
		} catch (IOException e) {
			// here you must catch the exception in case you lose internet
			// connection with the server
			Log.d(tag, "C: Error", e);
			// Any I/O failure, including a lost connection, ends the run as an error with a fixed
			// message.
			_status = ACTIVATION_STATUS.ACTIVATION_ERROR;
			_errorMessage = "Kh\u00f4ng th\u00ea\u0309 k\u00ea\u0301t n\u00f4\u0301i t\u01a1\u0301i ma\u0301y chu\u0309.";
		} catch (Exception e) {
			Log.d(tag, e.getMessage());
			_status = ACTIVATION_STATUS.ACTIVATION_ERROR;
			_errorMessage = "Co\u0301 l\u00f4\u0303i xa\u0309y ra trong qua\u0301 tri\u0300nh \u0111\u0103ng ky\u0301.\n" + e.getMessage();
		} finally {
			// Nulling the field here makes closeSocket a no-op once the run is over, on every
			// path.
			mainSocket = null;
		}
		
		// onPostExecute compares this value against the ACTIVATION_STATUS values.
		return Long.valueOf(_status.getValue());
	}

	/**
	 * Builds the request for the given status, encrypts it, and writes it as one line. A status
	 * not listed in the switch leaves dataSend null before encryption.
	 */
	private void sendDataToActivateServer(Socket socket, final ACTIVATION_STATUS status) throws IOException, NullPointerException {
		String dataSend = null;
		// This publishes _status, not the status parameter, so the FINISH_REGISTERING send reports
		// ACTIVATION_SUCCESSFULL.
		publishProgress(_status.getValue());
		
		switch (status) {
			case GET_SUPPORT_DEVICE_INFO:// send commonProperties
				dataSend = CommonFunction.createRequestGetSupportDeviceInfo(CommonConstant.listDeviceProperties,
						decryptCode);
				break;
			case VERIFY_PACKAGE_AVAILABLE:// send packageCode
				dataSend = CommonFunction.createRequestGetFullInfoForPackageCode(this._activatePackage, decryptCode);
				break;
			// REGISTERING, VERIFYING_CODE and FINISH_REGISTERING all read _activatePackageInfo,
			// which only the VERIFY_PACKAGE_AVAILABLE reply sets.
			case REGISTERING:// send Register Package Request
				dataSend = CommonFunction.createRequestRegisterNewPackageForDevice(
						CommonConstant.DEVICE_ID,
						_activatePackageInfo.AppId,
						_activatePackageInfo.PackageId, 
						MERCHANT_ID.APPOTA.getValue(), decryptCode);
				break;
			case VERIFYING_CODE:// send confirm RegCode
				dataSend = CommonFunction.createRequestConfirmRegisterProcess(
						DEVICE_ID, _activatePackageInfo.RegCode, _activatePackageInfo.RegCodeId, decryptCode);
				break;
			case FINISH_REGISTERING:// send confirm RegCode activated
				dataSend = CommonFunction.createRequestConfirmRegCodeActivated(DEVICE_ID, _activatePackageInfo.RegCode, 1, decryptCode);
				break;
			default:
				break;
		}// switch
		Log.d(tag, "send Data : " + dataSend);
		
			dataSend = encrypter.encryptAsBase64(dataSend);
			Log.d(tag, "encrypt data : "+dataSend);
	
		
		try {
			// Auto-flush is on, so println pushes the line out at once; the server reads one line
			// per request.
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream())), true);
		
			out.println(dataSend);
		} catch (IOException ex) {
			throw new IOException(ex.getMessage());
		}catch (NullPointerException ex) {
			throw new NullPointerException(ex.getMessage());
		}
	}

	/**
	 * Reads one reply line and advances _status. The chain is GET_SUPPORT_DEVICE_INFO,
	 * VERIFY_PACKAGE_AVAILABLE, WAITING_USER_CONFIRM_PACKAGE (user choice), REGISTERING,
	 * SENDING_ACTIVATE_SMS (SMS result), VERIFYING_CODE, ACTIVATION_SUCCESSFULL.
	 */
	private void processReceiveData(Socket socket, ACTIVATION_STATUS status) throws IOException, NullPointerException, Exception {
		/**
		 * ---RECEIVE DATA {@link APIResponse} FROM SERVER---
		 */
		try {
			
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String value = in.readLine();
			// This fixed error reply is compared as plain text before any decryption is tried.
			if("{\"Success\":\"false\",\"Status\":\"-1\",\"Message\":\"L\u1ed7i g\u1eedi nh\u1eadn d\u1eef li\u1ec7u !\"}".equalsIgnoreCase(value))
				throw new Exception("L\u1ed7i g\u1eedi nh\u1eadn d\u1eef li\u1ec7u");
			value = decrypter.decryptAsBase64(value);
			Log.d(tag, "Received : " + value);
			// A reply that cannot be decrypted to a value is treated as a failure.
			if(value == null)
				throw new Exception("L\u1ed7i g\u1eedi nh\u1eadn d\u1eef li\u1ec7u");
			APIResponse res = gson.fromJson(value, APIResponse.class);
			// -------------------------------------------------------
			if (res.IsSuccess) {
				// A negative Status counts as an error even when IsSuccess is true.
				if (res.Status < 0) {// Wrong package code or error get info
					_status = ACTIVATION_STATUS.ACTIVATION_ERROR;
					_errorMessage = res.ResponseMessage;
				} else {
					switch (status) {
						case GET_SUPPORT_DEVICE_INFO:// receive commonProperties List
							_status = ACTIVATION_STATUS.VERIFY_PACKAGE_AVAILABLE;
							break;
						case VERIFY_PACKAGE_AVAILABLE:// receive FullInfo
							// The info is parsed before the publish below because onProgressUpdate
							// reads _activatePackageInfo to build the question shown to the user.
							_status = ACTIVATION_STATUS.WAITING_USER_CONFIRM_PACKAGE;
							_activatePackageInfo = gson.fromJson(res.Data,PackageInfo.class);
							if(_activatePackageInfo == null){
								_status = ACTIVATION_STATUS.ACTIVATION_ERROR;
								_errorMessage = res.ResponseMessage;
								break;
							}
							publishProgress(_status.getValue());
							
							// wait until user apply option to do next action
							// (activate or cancel register process)
							synchronized (_activatePackageInfo) {
								_activatePackageInfo.wait();
								Log.d(tag, "continue after user agree to buy this package !");
							}
							break;
						case REGISTERING:// receive RegCode and send SMS Message code
							_status = ACTIVATION_STATUS.SENDING_ACTIVATE_SMS;
							publishProgress(_status.getValue());
						
							// sendSMS blocks until the sent receiver sets _status to
							// VERIFYING_CODE or ACTIVATION_ERROR, so the next turn sees the SMS
							// result.
							_activatePackageInfo.ExtractRegCode(res.Data);
							sendSMS(_activatePackageInfo, res.Data);

							break;
						case VERIFYING_CODE:// receive package counter
							// Only consumable packages carry a counter, and it is added to the
							// shared remainCounter.
							if (_activatePackageInfo.PackageTypeId == PACKAGE_TYPE.PACKAGE_CONSUMABLE
									.getValue()) {

								Type type = new TypeToken<Map<String, String>>() {
								}.getType();
								Map<String, String> packageCounter = gson.fromJson(res.Data, type);
								int counter = 0;
								try {
									// A value of "5" adds 5. A missing value, a non-numeric value
									// or a null map is caught and leaves 0, and "-3" is raised to
									// 0 by the max, so the total never drops.
									counter = Integer.parseInt(packageCounter.get("PackageCounter"));
								} catch (Exception e) {

								}
								counter = Math.max(counter, 0);
								CommonConstant.remainCounter += counter;
							}
							_status = ACTIVATION_STATUS.ACTIVATION_SUCCESSFULL;
							break;
						default:
							break;
					}
	
					publishProgress(_status.getValue());
				}
			} else {// The result from server return error
				_status = ACTIVATION_STATUS.ACTIVATION_ERROR;
				_errorMessage = res.ResponseMessage;
			}
		} catch (IOException ex) {
			// Every exception is rethrown with its message only, and doInBackground turns it into
			// ACTIVATION_ERROR.
			throw new IOException(ex.getMessage());
		}catch (NullPointerException ex) {
			throw new NullPointerException(ex.getMessage());
		}catch (Exception ex){
			throw new Exception(ex.getMessage());
		}
	}

	@Override
	protected void onProgressUpdate(Integer... status) {

		// This runs on the UI thread for every published status.
		_autoRegisterDialog.updateRegisterProcess(status[0]);
		if (status[0] == ACTIVATION_STATUS.WAITING_USER_CONFIRM_PACKAGE.getValue()) {
			// Passing this as the listener routes the user's answer to onClick, which wakes the
			// waiting worker thread.
			Alerts.showDecisionAlert("Th\u00f4ng b\u00e1o", _activatePackageInfo.GetAskUserQuestion(), _context, this);
		}
	}

	@Override
	protected void onPostExecute(Long result) {

		// On success or error the package or message is handled; the dialog is then always
		// dismissed. The context must be the core activity, since it is cast to it.
		if (result.intValue() == ACTIVATION_STATUS.ACTIVATION_SUCCESSFULL.getValue()) {
			_autoRegisterDialog.finishSuccessActivate();
			if (_activatePackageInfo.PackageTypeId == PACKAGE_TYPE.PACKAGE_NON_CONSUMMABLE.getValue()) {

				((BrirozaCoreActivity) _context).WriteWaitingState(_activatePackageInfo);
				((BrirozaCoreActivity) _context).CreateCertificate(_activatePackageInfo.packageCode,
						_activatePackageInfo.RegCode);

			} else if (_activatePackageInfo.PackageTypeId == PACKAGE_TYPE.PACKAGE_CONSUMABLE.getValue()) {

				((BrirozaCoreActivity) _context).CreateCertificateForCounter(_activatePackageInfo.packageCode,
						_activatePackageInfo.RegCode);
			}
		} else if (result.intValue() == ACTIVATION_STATUS.ACTIVATION_ERROR.getValue()) {
			// A null or empty message falls back to a fixed alert text.
			if (_errorMessage != null && !_errorMessage.equals("")) {
				Alerts.showAlert("L\u1ed7i", _errorMessage, _context);

			} else {
				Alerts.showAlert("L\u1ed7i", "\u0110\u0103ng ky\u0301 kh\u00f4ng tha\u0300nh c\u00f4ng", _context);
			}
		} 
		
		((BrirozaCoreActivity)_context).dismissActivationDialog(_autoRegisterDialog);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The neutral button and unknown buttons leave _status unchanged but still wake the worker
		// thread.
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE: {
			
				_status = ACTIVATION_STATUS.REGISTERING;
				break;
			}
			case DialogInterface.BUTTON_NEGATIVE: {
				_status = ACTIVATION_STATUS.ACTIVATION_ERROR;
				break;
			}
			case DialogInterface.BUTTON_NEUTRAL: {
				break;
			}
		}
		// wake up _activatePackageInfo
		try {
			// If _activatePackageInfo is null, the synchronized statement throws, and that is
			// caught and logged.
			synchronized (_activatePackageInfo) {
				_activatePackageInfo.notifyAll();
			}
		}catch(Exception e){
			Log.d(tag, e.getMessage());
		}
		
	}

	// send SMS Message
	private void sendSMS(PackageInfo activatePackageInfo, String responseData) throws Exception {
		try {
			// ---when the SMS has been sent---
			final String sentAction = "SMS_SENT." + UUID.randomUUID().toString();
			Intent sentIntent = new Intent(sentAction);
			sentIntent.setPackage(_context.getPackageName());
			PendingIntent sentPI = PendingIntent.getBroadcast(_context, 0, sentIntent, 0);
			BroadcastReceiver receiver = new BroadcastReceiver() {
	
				@Override
				public void onReceive(Context context, Intent intent) {
					// Only RESULT_OK moves on to VERIFYING_CODE; every failure code, known or not,
					// ends as ACTIVATION_ERROR.
					switch (getResultCode()) {
						case Activity.RESULT_OK:
							Toast.makeText(_context, "SMS sent",
									Toast.LENGTH_SHORT).show();
							_status = ACTIVATION_STATUS.VERIFYING_CODE;

							publishProgress(_status.getValue());
							((BrirozaCoreActivity) _context).WriteWaitingState(_activatePackageInfo);
							break;
						case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
							Toast.makeText(_context, "Generic failure",
									Toast.LENGTH_SHORT).show();
							_status = ACTIVATION_STATUS.ACTIVATION_ERROR;
							break;
						case SmsManager.RESULT_ERROR_NO_SERVICE:
							Toast.makeText(_context, "No service",
									Toast.LENGTH_SHORT).show();
							_status = ACTIVATION_STATUS.ACTIVATION_ERROR;
							break;
						case SmsManager.RESULT_ERROR_NULL_PDU:
							Toast.makeText(_context, "Null PDU",
									Toast.LENGTH_SHORT).show();
							_status = ACTIVATION_STATUS.ACTIVATION_ERROR;
							break;
						case SmsManager.RESULT_ERROR_RADIO_OFF:
							Toast.makeText(_context, "Radio off",
									Toast.LENGTH_SHORT).show();
							_status = ACTIVATION_STATUS.ACTIVATION_ERROR;
							break;
						default:
							_status = ACTIVATION_STATUS.ACTIVATION_ERROR;
							break;
					}
					// Unregistering here makes the receiver handle a single result.
					_context.unregisterReceiver(this);
					
					// wake up _activatePackageInfo
					synchronized (_activatePackageInfo) {
						_activatePackageInfo.notifyAll();
					}
					
				}
			};
			// ---when the SMS has been sent---
			_context.registerReceiver(receiver,
					new IntentFilter(sentAction));
	
			SmsManager sms = SmsManager.getDefault();
	
			// No delivery intent is given, so the flow goes on once the message is sent, not once
			// it is delivered.
			sms.sendTextMessage(activatePackageInfo.SmsCodeName, null, activatePackageInfo.GetRegisterMessage(),
					sentPI, null);
	
			Log.d("SENT MESSAGE", "" + activatePackageInfo.SmsCodeName + "+"
					+ activatePackageInfo.GetRegisterMessage());
	
			// wait send SMS MESSAGE
			synchronized (_activatePackageInfo) {
				// This blocks the worker thread until the sent receiver calls notifyAll on the
				// same object.
				_activatePackageInfo.wait();
				Log.d(tag, "Continue after send SMS Message.");
			}
		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		}

	}// sendSMS	
}
