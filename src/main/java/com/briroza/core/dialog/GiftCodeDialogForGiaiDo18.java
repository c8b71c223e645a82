/*
 * Gives the same activation dialog as GiftCodeDialog, but each request runs a
 * GiftCodeProcessForGiaiDo18. create() builds the guide text, input, button and three status
 * labels, and prepare() clears them before each showing. A click trims and validates the code,
 * then starts the process with the stored package code, while isRequesting blocks further clicks.
 * Progress codes check labels through updateRegisterProcess, success is recorded by
 * finishSuccessActivate, and cancelling stops the process and closes its socket.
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
import com.briroza.core.process.GiftCodeProcessForGiaiDo18;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GiftCodeDialogForGiaiDo18 extends ManagedActivityDialog implements DialogInterface.OnCancelListener {
	/**
	 * These views are created in create(), so prepare and updateRegisterProcess need create() to
	 * have run first.
	 */
	public CheckedTextView chkActivationSuccessful;
	public CheckedTextView chkConfirmRegisteredPackage;
	public CheckedTextView chkConnectToServer;
	public EditText editTextView;
	private Context ctx = null;
	private View activateView = null;
	/**
	 * Holds the latest started process; it is null until the first valid submission.
	 */
	private GiftCodeProcessForGiaiDo18 _giftcodeProcess = null;
	private boolean _isActivationSuccess;
	/**
	 * Set on a valid submission and cleared, within this class, only by setPackageCodeInfo.
	 */
	private boolean isRequesting = false;
	private String _packageCode;

	public GiftCodeDialogForGiaiDo18(ManagedDialogsActivity inActivity, int dialogId) {
		super(inActivity, dialogId);
		this.ctx = inActivity;
	}

	/**
	 * Sets the package code for later requests and makes the button usable again.
	 */
	public void setPackageCodeInfo(String packageCode) {
		this._packageCode = packageCode;
		isRequesting = false;
	}

	public String getPackageCode() {
		return this._packageCode;
	}

	/**
	 * Margins are 20 dp on each side, converted to pixels for this context.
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
				// While a request is pending, clicks do nothing.
				if (!isRequesting){
					_isActivationSuccess = false;
					String giftCode = editTextView.getText().toString().trim();
					// The field is rewritten with the trimmed text, so " X9 " is shown and sent as
					// "X9".
					editTextView.setText(giftCode);
					if (isValidateGiftCode(giftCode)) {
						// Marked before starting so repeated taps cannot create a second process.
						isRequesting = true;
						startActivationProcess(giftCode);
					}
				}
			}
		});
		return button;
	}

	/**
	 * Empty input gives one alert; input with any character outside A-Z, a-z or 0-9 gives the
	 * other; both return false.
	 */
	private boolean isValidateGiftCode(String giftCode) {
		boolean isValid = false;
		if (giftCode == null || giftCode.equals("")) {
			Alerts.showAlert("L\u1ed7i", "Ba\u0323n ha\u0303y nh\u00e2\u0323p m\u00e3 k\u00edch ho\u1ea1t", this.ctx);
		} else {
			// With both anchors, find() matches only when every character qualifies: "abc123"
			// passes, "abc 123" fails.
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
		// The cancel listener makes a back-press cancel reach onCancel, which stops the request.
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
		// Only the negative button cancels; other buttons are ignored.
		case DialogInterface.BUTTON_NEGATIVE:
			if (this._giftcodeProcess != null) {
				_giftcodeProcess.cancel(true);
				_giftcodeProcess.closeSocket();
			}
			break;
		}
	}

	public void startActivationProcess(String giftCode) {
		// The new process receives the package code, which is null if setPackageCodeInfo was never
		// called, followed by the gift code.
		this._giftcodeProcess = new GiftCodeProcessForGiaiDo18(ctx, this);
		this._giftcodeProcess.execute(this._packageCode, giftCode);
	}

	/**
	 * Codes 0, 6 and 10 each fill and check one label, for example 10 ticks
	 * chkActivationSuccessful; other codes change nothing.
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
	 * False after any accepted click until finishSuccessActivate is called.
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
