/*
 * Callback through which a dialog reports which button ended it, using these aliases.
 */
package com.briroza.core.dialog;

import android.content.DialogInterface;

public interface IDialogFinishedCallBack {
	public static final int OK_BUTTON = DialogInterface.BUTTON_POSITIVE;
	public static final int CANCEL_BUTTON = DialogInterface.BUTTON_NEGATIVE;
  
  public void dialogFinished(ManagedActivityDialog dialog, int button_id);
}
