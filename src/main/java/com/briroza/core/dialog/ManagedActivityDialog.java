/*
 * Base dialog that keeps its owner activity and id; show and dismiss delegate to the activity by
 * that id.
 */
package com.briroza.core.dialog;

import android.content.DialogInterface;

public abstract class ManagedActivityDialog implements IDialogProtocol, DialogInterface.OnClickListener{
	private ManagedDialogsActivity mActivity;
	private int mDialogId;

	public ManagedActivityDialog(ManagedDialogsActivity inActivity, int id) {
        mActivity = inActivity;
        mDialogId = id;
}

public int getDialogId() {
        return mDialogId;
}

public void show() {
        mActivity.showDialog(mDialogId);
}

public void dismiss() {
        mActivity.dismissDialog(mDialogId);
}

@Override
public void onClick(DialogInterface v, int buttonId)
{
  // The hook runs before the activity is notified, so subclass cleanup is finished when
  // dialogFinished runs.
  onClickHook(buttonId);
  mActivity.dialogFinished(this, buttonId);
}
}
