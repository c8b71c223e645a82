/*
 * Runs a gift code activation against a remote activation server on a background thread, driving a
 * small request and reply state machine over one TCP socket. doInBackground opens the socket,
 * creates a random session key, then loops: sendDataToActivateServer writes one encrypted request
 * line for the current _status, and processReceiveData reads one reply line, decrypts it with the
 * session key and advances _status. Progress goes to the GiftCodeDialog through publishProgress,
 * and onPostExecute applies the outcome on the caller's activity. _status, _errorMessage and
 * _activatePackageInfo are shared state, written by the background steps and read afterwards by
 * onPostExecute.
 */
package com.briroza.core.process;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.briroza.core.APIResponse;
import com.briroza.core.BrirozaCoreActivity;
import com.briroza.core.CommonConstant;
import com.briroza.core.CommonFunction;
import com.briroza.core.Crypto;
import com.briroza.core.PackageInfo;
import com.briroza.core.dialog.Alerts;
import com.briroza.core.dialog.GiftCodeDialog;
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

/**
 * The parameters are the package code and gift code strings, progress values are ACTIVATION_STATUS
 * values, and the result is the final status value as a Long.
 */
public class GiftCodeProcess extends AsyncTask<String, Integer, Long> {

    private static final String tag = "GiftCodeProcess";
    private Gson gson = new Gson();
    /**
     * Encrypts every outgoing request with the fixed shared key; replies are decrypted with the
     * per-run session key held in decrypter instead.
     */
    Crypto encrypter = new Crypto(CommonConstant.ENCRYPT_KEY);

    private Crypto decrypter = null;
    private String decryptCode = null;

    Socket mainSocket = null;
    private Context _context;
    private GiftCodeDialog _giftCodeDialog;
    /**
     * Current step of the exchange; it selects which request is sent next and its value is
     * returned as the task result.
     */
    private CommonConstant.ACTIVATION_STATUS _status;
    private String _errorMessage;
    private String _activateServerIp = "activate.service.example";
    private int _activateServerPort = 2012;
    private String _giftCode;
    private String _packageCode;
    /**
     * Package details from the VERIFY_PACKAGE_AVAILABLE reply; later steps and onPostExecute read
     * its AppId, PackageId, PackageTypeId and packageCode, and it stays null until that step
     * assigns it.
     */
    private PackageInfo _activatePackageInfo;

    public GiftCodeProcess(Context context, GiftCodeDialog activationDlg) {
        this._context = context;
        this._giftCodeDialog = activationDlg;
    }

    /**
     * Can be called from another thread to abort a run: closing the socket makes a blocked read or
     * write in the loop throw an IOException, which ends doInBackground with ACTIVATION_ERROR.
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
    protected Long doInBackground(String... packageCodeIdAndGift) {
        // Expects at least two arguments, package code then gift code; fewer throws here, before
        // the try block, so it is not turned into an error status.
        _packageCode = packageCodeIdAndGift[0];
        _giftCode = packageCodeIdAndGift[1];
        boolean connected = true;

        _status = CommonConstant.ACTIVATION_STATUS.CONNECT_TO_SERVER;
        publishProgress(_status.getValue());
        try {
            // The system property briroza.server, when set, overrides the default host; the port
            // is always _activateServerPort.
            InetAddress serverAddr = InetAddress.getByName(System.getProperty("briroza.server", _activateServerIp));

            Log.d(tag, "C: Connecting...");

            _status = CommonConstant.ACTIVATION_STATUS.CONNECT_TO_SERVER;
            publishProgress(_status.getValue());


            // create a socket to make the connection with the server
            mainSocket = new Socket(serverAddr, _activateServerPort);

            // random session key the server uses to encrypt its replies
            decryptCode = CommonFunction.randomString(16);
            // Built once per connection, so every reply in this run is decrypted with the same
            // key, and the same string is embedded in every request.
            decrypter = new Crypto(decryptCode);

            _status = CommonConstant.ACTIVATION_STATUS.GET_SUPPORT_DEVICE_INFO;
            publishProgress(_status.getValue());

            // Each pass sends one request and reads one reply; processReceiveData moves _status
            // from GET_SUPPORT_DEVICE_INFO to VERIFY_PACKAGE_AVAILABLE to VERIFYING_CODE to
            // ACTIVATION_SUCCESSFULL, or to ACTIVATION_ERROR at any step.
            while (connected) {
                // Cancellation is checked only between steps, so a blocked read is not interrupted
                // by it; closeSocket covers that case. A cancelled AsyncTask calls onCancelled
                // rather than onPostExecute, so this message is not shown there.
                if (isCancelled()) {
                    _errorMessage = "Hu\u0309y bo\u0309 ki\u0301ch hoa\u0323t.";
                    break;
                }


                if (_status == CommonConstant.ACTIVATION_STATUS.ACTIVATION_ERROR) {
                    break;
                }


                // After success a final FINISH_REGISTERING request is sent without reading any
                // reply, then the loop ends.
                if (_status == CommonConstant.ACTIVATION_STATUS.ACTIVATION_SUCCESSFULL) {
                    sendDataToActivateServer(mainSocket, CommonConstant.ACTIVATION_STATUS.FINISH_REGISTERING);
                    break;
                }

                sendDataToActivateServer(mainSocket, _status);
                processReceiveData(mainSocket, _status);
            }

            mainSocket.close();

            Log.d(tag, "C: Closed.");

        } catch (IOException e) {
            Log.d(tag, "C: Error", e);

            _status = CommonConstant.ACTIVATION_STATUS.ACTIVATION_ERROR;
            _errorMessage = "Kh\u00f4ng th\u00ea\u0309 k\u00ea\u0301t n\u00f4\u0301i t\u01a1\u0301i ma\u0301y chu\u0309.";
        } catch (Exception ex) {
            // Any other failure, including JSON parse errors and the error replies raised in
            // processReceiveData, ends as ACTIVATION_ERROR with the exception message appended to
            // the stored text.
            Log.d(tag, ex.getMessage());

            _status = CommonConstant.ACTIVATION_STATUS.ACTIVATION_ERROR;
            _errorMessage = "Co\u0301 l\u00f4\u0303i xa\u0309y ra trong qua\u0301 tri\u0300nh k\u00edch ho\u1ea1t." + ex.getMessage();
        } finally {
            // Clears the reference after both normal and failed runs, so a later closeSocket call
            // does nothing.
            mainSocket = null;
        }

        // Returns the final status; after cancellation it is whatever step was current when the
        // loop stopped.
        return Long.valueOf(_status.getValue());
    }

    @Override
    protected void onProgressUpdate(Integer... status) {
        // Runs on the UI thread; status[0] is the ACTIVATION_STATUS value passed to
        // publishProgress.
        _giftCodeDialog.updateRegisterProcess(status[0]);
    }

    @Override
    protected void onPostExecute(Long result) {
        // Runs on the UI thread after doInBackground; the Long result is unboxed and compared with
        // the int status values.
        if (result == CommonConstant.ACTIVATION_STATUS.ACTIVATION_SUCCESSFULL.getValue()) {
            _giftCodeDialog.finishSuccessActivate();

            // _context must be a BrirozaCoreActivity for these casts. A non-consumable package
            // records a waiting state and a certificate keyed by package code and gift code, while
            // a consumable package gets a counter certificate for the packageCode from the
            // server's reply.
            if (_activatePackageInfo.PackageTypeId == CommonConstant.PACKAGE_TYPE.PACKAGE_NON_CONSUMMABLE.getValue()) {
                ((BrirozaCoreActivity) _context).WriteWaitingState(_activatePackageInfo);
                ((BrirozaCoreActivity) _context).CreateCertificate(_packageCode, _giftCode);
            } else if (_activatePackageInfo.PackageTypeId == CommonConstant.PACKAGE_TYPE.PACKAGE_CONSUMABLE.getValue()) {
                ((BrirozaCoreActivity) _context).CreateCertificateForCounter(_activatePackageInfo.packageCode, "00000000-0000-0000-0000-000000000000");
            }
        } else if (result == CommonConstant.ACTIVATION_STATUS.ACTIVATION_ERROR.getValue()) {
            // Falls back to a generic alert when no message was stored, for example when the
            // server's ResponseMessage was empty.
            if (_errorMessage != null && !_errorMessage.equals("")) {
                Alerts.showAlert("L\u1ed7i", _errorMessage, _context);
            } else {
                Alerts.showAlert("L\u1ed7i", "K\u00edch ho\u1ea1t th\u1ea5t b\u1ea1i.\nB\u1ea1n h\u00e3y th\u1eed l\u1ea1i l\u1ea7n sau.", _context);
            }
        }

        ((BrirozaCoreActivity) _context).dismissActivationDialog(_giftCodeDialog);
    }

    /**
     * Builds the request for current_step, each carrying decryptCode, encrypts it with the fixed
     * key as Base64 and writes it as one line.
     */
    private void sendDataToActivateServer(Socket mainSocket, CommonConstant.ACTIVATION_STATUS current_step) throws IOException, NullPointerException {
        String data = null;
        switch (current_step) {
            case GET_SUPPORT_DEVICE_INFO:
                data = CommonFunction.createRequestGetSupportDeviceInfo(CommonConstant.listDeviceProperties, decryptCode);
                break;
            case VERIFY_PACKAGE_AVAILABLE:
                data = CommonFunction.createRequestGetFullInfoForPackageCode(_packageCode, decryptCode);
                break;
            case VERIFYING_CODE:
                // Needs _activatePackageInfo from the earlier step; a null here surfaces as a
                // NullPointerException and ends the run with ACTIVATION_ERROR.
                data = CommonFunction.createRequestConfirmGiftCodeProcess(_activatePackageInfo.AppId, _activatePackageInfo.PackageId, CommonConstant.DEVICE_ID, _giftCode, decryptCode);
                break;
            case FINISH_REGISTERING:
                data = CommonFunction.createRequestConfirmGiftCodeActivated(CommonConstant.DEVICE_ID, _giftCode, 1, decryptCode);
                break;
        }
        Log.d(tag, "send Data for step : " + current_step);

        data = encrypter.encryptAsBase64(data);

        Log.d(tag, "encrypt data : " + data);

        try {
            // Autoflush makes println send the line at once. The writer is left open because
            // closing a socket's output stream closes the socket, which later steps still use.
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mainSocket.getOutputStream())), true);
            out.println(data);

        } catch (IOException ex) {
            // Rethrown with only the message, so the caller's handler sees the same exception type
            // but not the original stack trace.
            throw new IOException(ex.getMessage());
        } catch (NullPointerException ex) {
            throw new NullPointerException(ex.getMessage());
        }

    }

    /**
     * Reads exactly one reply line and updates _status, _errorMessage and _activatePackageInfo
     * from it; it never writes to the socket.
     */
    private void processReceiveData(Socket mainSocket, CommonConstant.ACTIVATION_STATUS current_step) throws IOException, NullPointerException, Exception {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(mainSocket.getInputStream()));
            // readLine returns null if the server closed the stream before sending a line.
            String readLine = in.readLine();
            Log.d(tag, "Received : " + readLine);

            // plain (unencrypted) error reply from the server
            if ("{\"Success\":\"false\",\"Status\":\"-1\",\"Message\":\"L\u1ed7i g\u1eedi nh\u1eadn d\u1eef li\u1ec7u !\"}".equalsIgnoreCase(readLine)) {
                throw new Exception("L\u1ed7i g\u1eedi nh\u1eadn d\u1eef li\u1ec7u");
            }

            readLine = decrypter.decryptAsBase64(readLine);

            Log.d(tag, "Received : " + readLine);

            // A null decrypted reply is reported with the same transfer error as the plain error
            // reply above.
            if (readLine == null) {
                throw new Exception("L\u1ed7i g\u1eedi nh\u1eadn d\u1eef li\u1ec7u");
            } else {

                APIResponse objResponse = gson.fromJson(readLine, APIResponse.class);
                // A step counts as successful only when IsSuccess is true and Status is zero or
                // more; either failure stores the server's ResponseMessage for onPostExecute.
                if (objResponse.IsSuccess) {
                    if (objResponse.Status < 0) {
                        _status = CommonConstant.ACTIVATION_STATUS.ACTIVATION_ERROR;
                        _errorMessage = objResponse.ResponseMessage;
                    } else {
                        // Reports the step that just completed before _status moves on.
                        publishProgress(_status.getValue());

                        switch (current_step) {
                            case GET_SUPPORT_DEVICE_INFO:
                                _status = CommonConstant.ACTIVATION_STATUS.VERIFY_PACKAGE_AVAILABLE;
                                break;
                            case VERIFY_PACKAGE_AVAILABLE:
                                _status = CommonConstant.ACTIVATION_STATUS.WAITING_USER_CONFIRM_PACKAGE;
                                _activatePackageInfo = gson.fromJson(objResponse.Data, PackageInfo.class);
                                if (_activatePackageInfo != null) {
                                    _activatePackageInfo.SetGiftCode(_giftCode);

                                    // WAITING_USER_CONFIRM_PACKAGE is only published to the
                                    // dialog; _status moves straight on to VERIFYING_CODE without
                                    // waiting for input.
                                    publishProgress(_status.getValue());

                                    _status = CommonConstant.ACTIVATION_STATUS.VERIFYING_CODE;

                                } else {
                                    _status = CommonConstant.ACTIVATION_STATUS.ACTIVATION_ERROR;
                                    _errorMessage = objResponse.ResponseMessage;
                                }

                                break;
                            case VERIFYING_CODE:
                                if (_activatePackageInfo.PackageTypeId == CommonConstant.PACKAGE_TYPE.PACKAGE_CONSUMABLE.getValue()) {
                                    Map<String, String> packageCounter = gson.fromJson(objResponse.Data, new TypeToken<Map<String, String>>() {}.getType());
                                    int counter = 0;
                                    try {
                                        // For example a PackageCounter of "5" adds 5, while "-3",
                                        // "abc", a missing key or a null map all add 0, through
                                        // the catch and the Math.max clamp.
                                        counter = Integer.parseInt(packageCounter.get("PackageCounter"));
                                    }catch (Exception ex){
                                        // missing or invalid counter counts as 0
                                    }
                                    // remainCounter is static, so counters from repeated
                                    // activations accumulate.
                                    CommonConstant.remainCounter += Math.max(counter, 0);
                                }
                                _status = CommonConstant.ACTIVATION_STATUS.ACTIVATION_SUCCESSFULL;

                                break;
                        }
                    }
                } else {
                    _status = CommonConstant.ACTIVATION_STATUS.ACTIVATION_ERROR;
                    _errorMessage = objResponse.ResponseMessage;
                }

            }

        } catch (IOException ex) {
            // Each catch rethrows a new exception carrying only the message; the generic case
            // turns parser exceptions into a plain Exception, which doInBackground reports with
            // that message.
            throw new IOException(ex.getMessage());
        } catch (NullPointerException ex) {
            throw new NullPointerException(ex.getMessage());
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }

    }


}
