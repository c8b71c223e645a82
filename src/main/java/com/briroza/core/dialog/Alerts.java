/*
 * Builds and shows each AlertDialog at once from the given context. Nothing is kept, so every call
 * makes a new dialog.
 */
package com.briroza.core.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.briroza.core.CommonConstant;

public class Alerts {
	public static void showAlert(String title, String message, Context context) {
		// With a null listener, the OK button only dismisses the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(CommonConstant.STRING_OK, null).show();
	}

	/**
	 * Yes and No both go to the listener, as BUTTON_POSITIVE and BUTTON_NEGATIVE. It can't be
	 * cancelled, since the caller waits for one of the two.
	 */
	public static void showDecisionAlert(String title, String message, Context context,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton("Yes", listener).setNegativeButton("No", listener).show();
	}
}
