/*
 * Builds and drives a gift-code activation dialog. create() assembles a vertical form of guide
 * text, an input field, an activation button and three status labels, and prepare() blanks the
 * input and labels before each showing. A button press trims the input, checks that it is letters
 * and digits only, and starts a GiftCodeProcess with the stored package code and the gift code;
 * isRequesting lets only one request start at a time. updateRegisterProcess ticks status labels,
 * finishSuccessActivate records success, and cancelling the dialog or pressing the negative button
 * cancels the running process and closes its socket.
 */
package com.briroza.core.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briroza.core.CommonFunction;
import com.briroza.core.process.GiftCodeProcess;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GiftCodeDialog extends ManagedActivityDialog implements DialogInterface.OnCancelListener {
	/**
	 * The status labels and input field are public and only created in create(), so they stay null
	 * until the dialog is built; prepare and updateRegisterProcess depend on that order.
	 */
	public CheckedTextView chkActivationSuccessful;
	public CheckedTextView chkConfirmRegisteredPackage;
	public CheckedTextView chkConnectToServer;
	public EditText editTextView;
	private Context ctx = null;
	private View activateView = null;
	/**
	 * Replaced on every accepted click, so the cancel paths always act on the most recent process;
	 * it is null before the first request.
	 */
	private GiftCodeProcess _giftcodeProcess = null;
	private boolean _isActivationSuccess;
	/**
	 * Once a valid code is submitted this stays true and further clicks do nothing; within this
	 * class only setPackageCodeInfo clears it.
	 */
	private boolean isRequesting = false;
	private String _packageCode;

	public GiftCodeDialog(ManagedDialogsActivity inActivity, int dialogId) {
		super(inActivity, dialogId);
		this.ctx = inActivity;
	}

	/**
	 * The stored code is sent with every later request, and clearing isRequesting re-enables the
	 * button, so call this before the user activates.
	 */
	public void setPackageCodeInfo(String packageCode) {
		this._packageCode = packageCode;
		isRequesting = false;
	}

	public String getPackageCode() {
		return this._packageCode;
	}

	/**
	 * Each view factory gives full width, content height and 20 dp side margins converted to
	 * pixels.
	 */
	private CheckedTextView createTextView() {
		CheckedTextView chkTextView = new CheckedTextView(ctx);
		LinearLayout.LayoutParams editTextParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		editTextParam.setMargins(
				(int) CommonFunction.DipToPixel(ctx, 20),
				0, (int) CommonFunction.DipToPixel(ctx, 20), 0);
		chkTextView.setLayoutParams(editTextParam);
		return chkTextView;
	}

	private EditText createEditTextView() {
		EditText editTextView = new EditText(ctx);
		LinearLayout.LayoutParams editTextParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		editTextParam.setMargins(
				(int) CommonFunction.DipToPixel(ctx, 20),
				0, (int) CommonFunction.DipToPixel(ctx, 20), 0);
		editTextView.setLayoutParams(editTextParam);
		return editTextView;
	}

	private Button createButton() {
		Button button = new Button(ctx);
		LinearLayout.LayoutParams editTextParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		editTextParam.setMargins(
				(int) CommonFunction.DipToPixel(ctx, 20),
				0, (int) CommonFunction.DipToPixel(ctx, 20), 0);
		button.setLayoutParams(editTextParam);
		button.setText("K\u00edch ho\u1ea1t");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clicks made while a request is pending are ignored entirely.
				if (!isRequesting){
					_isActivationSuccess = false;
					String giftCode = editTextView.getText().toString().trim();
					// Writing the trimmed value back makes the field show exactly what is
					// validated and sent; for example "  AB12 " becomes "AB12".
					editTextView.setText(giftCode);
					if (isValidateGiftCode(giftCode)) {
						// The flag is set before the process starts so a second click cannot
						// launch another one; an invalid code leaves it false so the user can
						// retry.
						isRequesting = true;
						startActivationProcess(giftCode);
					}
				}
			}
		});
		return button;
	}

	/**
	 * Returns false and shows an alert for empty input or for any text that is not made up wholly
	 * of ASCII letters and digits.
	 */
	private boolean isValidateGiftCode(String giftCode) {
		boolean isValid = false;
		if (giftCode == null || giftCode.equals("")) {
			Alerts.showAlert("L\u1ed7i", "Ba\u0323n ha\u0303y nh\u00e2\u0323p m\u00e3 k\u00edch ho\u1ea1t", this.ctx);
		} else {
			// Because the pattern is anchored by ^ and $, find() must match the whole string:
			// "AB12" passes, while "AB-12" or a code with accented letters fails.
			Pattern pattern = Pattern.compile("^([A-Za-z]|[0-9])+$");
			Matcher matcher = pattern.matcher(giftCode);
			if (matcher.find()) {
				isValid = true;
			} else {
				Alerts.showAlert("L\u1ed7i",
						"M\u00e3 k\u00edch ho\u1ea1t kh\u00f4ng \u0111u\u0301ng.\n"
								+ "M\u00e3 k\u00edch ho\u1ea1t chi\u0309 g\u00f4\u0300m ch\u01b0\u0303 va\u0300 s\u00f4\u0301.\n"
								+ "Kh\u00f4ng ph\u00e2n bi\u1ec7t hoa th\u01b0\u1eddng.", this.ctx);
			}
		}
		return isValid;
	}

	@Override
	public Dialog create() {
		LinearLayout dialogContainer = new LinearLayout(this.ctx);
		dialogContainer.setLayoutParams(new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		dialogContainer.setOrientation(LinearLayout.VERTICAL);
		TextView tvGuide = createTextView();
		tvGuide.setText("B\u1ea1n h\u00e3y nh\u1eadp m\u00e3 k\u00edch ho\u1ea1t t\u1eeb tin nh\u1eafn tr\u1ea3 v\u1ec1");
		this.editTextView = createEditTextView();
		this.chkConnectToServer = createTextView();
		this.chkConfirmRegisteredPackage = createTextView();
		this.chkActivationSuccessful = createTextView();

		dialogContainer.addView(tvGuide);
		dialogContainer.addView(editTextView);
		dialogContainer.addView(createButton());
		dialogContainer.addView(chkConnectToServer);
		dialogContainer.addView(chkConfirmRegisteredPackage);
		dialogContainer.addView(chkActivationSuccessful);
		activateView = dialogContainer;

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Ma\u0303 ki\u0301ch hoa\u0323t");
		builder.setView(activateView);
		AlertDialog ad = builder.create();
		// With this registered as the cancel listener, a back-press cancel reaches onCancel and
		// stops any running request.
		ad.setOnCancelListener(this);
		return ad;
	}

	@Override
	public void prepare(Dialog dialog) {
		editTextView.setText("");
		chkConnectToServer.setText("");
		chkConfirmRegisteredPackage.setText("");
		chkActivationSuccessful.setText("");
	}

	@Override
	public void onClickHook(int buttonId) {
		switch (buttonId) {
		case DialogInterface.BUTTON_NEGATIVE:
			if (this._giftcodeProcess != null) {
				_giftcodeProcess.cancel(true);
				_giftcodeProcess.closeSocket();
			}
			break;
		}
	}

	/**
	 * _packageCode is null here if setPackageCodeInfo was never called.
	 */
	public void startActivationProcess(String giftCode) {
		this._giftcodeProcess = new GiftCodeProcess(ctx, this);
		this._giftcodeProcess.execute(this._packageCode, giftCode);
	}

	/**
	 * Status codes 0, 6 and 10 each set the text of one label and check it, so 6 ticks
	 * chkConfirmRegisteredPackage; any other value leaves every label unchanged.
	 */
	public void updateRegisterProcess(int currentStatus) {
		CheckedTextView mText = null;
		switch (currentStatus) {
		case 0:
			this.chkConnectToServer.setText("K\u00ea\u0301t n\u00f4\u0301i t\u01a1\u0301i ma\u0301y chu\u0309");
			mText = this.chkConnectToServer;
			break;

		case 6:
			this.chkConfirmRegisteredPackage.setText("Ki\u00ea\u0309m tra ma\u0303 Gift Code");
			mText = this.chkConfirmRegisteredPackage;
			break;

		case 10:
			this.chkActivationSuccessful.setText("\u0110\u0103ng ky\u0301 tha\u0300nh c\u00f4ng !");
			mText = this.chkActivationSuccessful;
			break;
		}
		if (mText != null) {
			mText.setChecked(true);
		}
	}

	/**
	 * Reflects only the latest attempt, because each accepted click resets the flag to false.
	 */
	public boolean IsActivationSuccessfull() {
		return this._isActivationSuccess;
	}

	public void finishSuccessActivate() {
		this._isActivationSuccess = true;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (this._giftcodeProcess != null) {
			_giftcodeProcess.cancel(true);
			_giftcodeProcess.closeSocket();
		}
	}
}
