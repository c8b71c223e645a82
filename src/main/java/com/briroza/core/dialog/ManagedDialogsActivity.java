/*
 * Keeps a registry of dialogs keyed by their ids and passes the framework's create and prepare
 * callbacks to the registered entry.
 */
package com.briroza.core.dialog;

import android.app.Dialog;
import android.util.SparseArray;

import com.briroza.core.BrirozaCoreActivity;

/**
 * The activity the dialogs of this package are built on. The caller's activity registers its
 * dialogs and implements dialogFinished; ManagedActivityDialog's show() and dismiss() go through
 * showDialog(id) and dismissDialog(id), which create and prepare the registered dialog.
 */
public abstract class ManagedDialogsActivity extends BrirozaCoreActivity implements IDialogFinishedCallBack {
	private final SparseArray<IDialogProtocol> _dialogs = new SparseArray<IDialogProtocol>();

	public void registerDialog(IDialogProtocol dialog) {
		// A second dialog with the same id replaces the first one.
		_dialogs.put(dialog.getDialogId(), dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// An id must be registered before it is shown, because get gives null for an unknown id.
		return _dialogs.get(id).create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		_dialogs.get(id).prepare(dialog);
	}
}
