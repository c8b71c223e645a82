/*
 * Builds an alert dialog that holds a vertical checklist of three checkable text rows and links it
 * to an ActivateFreeProcess started with a package code. create() must run before prepare() or
 * updateRegisterProcess(), because only create() builds the rows those methods write to.
 * startActivationProcess() starts the process and passes this dialog to it as the second argument.
 * Status codes sent to updateRegisterProcess label and tick the matching row, and
 * finishSuccessActivate sets a flag that IsActivationSuccessfull reads. Pressing Cancel or
 * cancelling the dialog stops the running process and closes its socket.
 */
package com.briroza.core.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.briroza.core.CommonFunction;
import com.briroza.core.process.ActivateFreeProcess;

public class ActivateFreeDialog extends ManagedActivityDialog implements DialogInterface.OnCancelListener {

    /**
     * These rows are public so code outside the class can reach them, and each stays null until
     * create() assigns it.
     */
    public CheckedTextView chkConnectToServer;
    public CheckedTextView chkRegisterProduct;
    public CheckedTextView chkActivationSuccessful;

    private Context ctx = null;
    private View activateView = null;
    /**
     * Holds the most recent process started by startActivationProcess. It is null before the first
     * start, which is why both cancel paths check it.
     */
    private ActivateFreeProcess _firstActiveProcess = null;
    private String _packageCode;
    private boolean _isActivationSuccess;

    public ActivateFreeDialog(ManagedDialogsActivity inActivity, int dialogId) {
	super(inActivity, dialogId);
	ctx = inActivity;
    }

    private CheckedTextView createTextView() {
	CheckedTextView chkTextView = new CheckedTextView(ctx);
	LinearLayout.LayoutParams editTextParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.WRAP_CONTENT);
	// Left and right margins are 20 run through CommonFunction.DipToPixel and cast to int, which
	// drops any fraction. Top and bottom margins stay 0.
	editTextParam.setMargins((int) CommonFunction.DipToPixel(ctx, 20), 0,
		(int) CommonFunction.DipToPixel(ctx, 20), 0);
	chkTextView.setLayoutParams(editTextParam);

	return chkTextView;
    }

    @Override
    public Dialog create() {
	LinearLayout dialogContainer = new LinearLayout(ctx);
	dialogContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.MATCH_PARENT));
	dialogContainer.setOrientation(LinearLayout.VERTICAL);

	chkConnectToServer = createTextView();
	chkRegisterProduct = createTextView();
	chkActivationSuccessful = createTextView();

	dialogContainer.addView(chkConnectToServer);
	dialogContainer.addView(chkRegisterProduct);
	dialogContainer.addView(chkActivationSuccessful);

	activateView = dialogContainer;
	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	builder.setTitle("K\u00edch ho\u1ea1t Game ...");
	builder.setView(activateView);
	builder.setNegativeButton("Cancel", this);
	final AlertDialog ad = builder.create();
	// The cancel listener handles the back key and other cancels, which do not go through the
	// negative button's click path. Both paths stop the process the same way.
	ad.setOnCancelListener(this);

	return ad;
    }

    @Override
    public void prepare(Dialog dialog) {
	chkConnectToServer.setText("");
	chkRegisterProduct.setText("");
	chkActivationSuccessful.setText("");
    }

    @Override
    public void onClickHook(int button) {
	// The process field is null until startActivationProcess runs.
	if (button == DialogInterface.BUTTON_NEGATIVE && _firstActiveProcess != null) {
	    _firstActiveProcess.cancel(true);
	    _firstActiveProcess.closeSocket();
	}
    }

    public void startActivationProcess(String packageCode) {
	_packageCode = packageCode;
	_firstActiveProcess = new ActivateFreeProcess(ctx, this);
	_firstActiveProcess.execute(_packageCode);
    }

    /**
     * Codes 0 and 1 both map to the first row. For example, 2 labels and ticks the second row,
     * while 4 or -1 match no case, leave mText null and change nothing.
     */
    public void updateRegisterProcess(int currentStatus) {
	CheckedTextView mText = null;
	switch (currentStatus) {
	case 0:
	case 1:
	    chkConnectToServer.setText("K\u00ea\u0301t n\u00f4\u0301i t\u01a1\u0301i ma\u0301y chu\u0309");
	    mText = chkConnectToServer;
	    break;
	case 2:
	    chkRegisterProduct.setText("Xa\u0301c nh\u00e2\u0323n th\u00f4ng tin \u0111\u0103ng ky\u0301");
	    mText = chkRegisterProduct;
	    break;
	case 3:
	    chkActivationSuccessful.setText("\u0110\u0103ng ky\u0301 tha\u0300nh c\u00f4ng !");
	    mText = chkActivationSuccessful;
	    break;
	}

	if (mText != null) {
	    mText.setChecked(true);
	}
    }

    public boolean IsActivationSuccessfull() {
	return _isActivationSuccess;
    }

    public void finishSuccessActivate() {
	// Only this method sets the flag and nothing in this class clears it, so once set it stays
	// true for the life of this dialog object.
	_isActivationSuccess = true;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
	if (_firstActiveProcess != null) {
	    _firstActiveProcess.cancel(true);
	    _firstActiveProcess.closeSocket();
	}
    }
}
