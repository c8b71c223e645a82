/*
 * Lifecycle contract each managed dialog implements: create, prepare, show, dismiss and button
 * hook.
 */
package com.briroza.core.dialog;

import android.app.Dialog;

public interface IDialogProtocol
{   
  public int getDialogId();
  public Dialog create();
  public void prepare(Dialog inDialog);
  public void show();
  public void dismiss();
  public void onClickHook(int which);
}
