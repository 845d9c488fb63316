/*
 * Builds an alert titled Exception whose message, by default, is replaced with a fixed
 * connection-error text plus a code chosen from the incoming message. Retry and cancel buttons are
 * added only for non-null labels. Retry calls the abstract retry, while the cancel button and the
 * back key both call cancel and then EventLock.free(). Callers create the dialog and then call
 * show.
 */
package com.callavik.view.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.callavik.Log;
import com.callavik.R;
import com.callavik.util.EventLock;

/**
 * 服务结构异常
 * 
 * 
 */
public abstract class ExceptionDialog {

	private AlertDialog alertDialog;
	private String _message = "A connection error has occurred ";

	public ExceptionDialog(Context context, String message, String retryLabel, String canleLabel) {
		this(context, message, retryLabel, canleLabel, true);
	}

	public ExceptionDialog(Context context, String message, String retryLabel, String canleLabel, boolean isUseCode) {
		Log.i("ExceptionDialog", "**************ExceptionScreen==ExceptionScreen==" + message);
		// Matching uses exact equals, so any other text, even with extra spaces, falls to code
		// 099; for example "TCP read timed out" becomes "A connection error has occurred (003)",
		// and "X" becomes that text plus "(099) message:X".
		if (isUseCode) {
			// Null maps to 006 only here; with isUseCode false the message is passed through as
			// given.
			if (message == null) {
				message = _message + "(006)";
			} else if (message.equals("music is not found")) {
				message = _message + "(005)";
			} else if (message.equals("TCP read timed out")) {
				message = _message + "(003)";
			} else if (message.equals("Bad DNS Address")) {
				message = _message + "(001)";
			} else if (message.equals("Local connection timed out after ~ 20000") || message.equals("General socket error")) {
				message = _message + "(002)";
			} else if (message.equals("connect is faild")) {
				message = _message + "(007)";
			} else if (message.equals("music is not found with xml 404")) {
				message = _message + "(008)";
			} else if (message.equals("stream info error: no ip address")) {
				message = _message + "(009)";
			} else {
				message = _message + "(099)" + " message:" + message;
			}
		}
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setIcon(R.drawable.alert_dialog_icon).setTitle("Exception").setMessage(message);

		if (retryLabel != null) {
			dialogBuilder.setPositiveButton(retryLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					retry();
				}
			});
		}

		if (canleLabel != null) {
			dialogBuilder.setNegativeButton(canleLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					cancel();
					EventLock.free();
				}
			});
		}
		alertDialog = dialogBuilder.create();
		alertDialog.setOnKeyListener(new DialogKeyListener());
	}

	public ExceptionDialog(Context context, String message) {
		this(context, message, "Try Again", "Cancel");
	}

	public void show() {
		if (alertDialog != null) {
			alertDialog.show();
		}
	}

	public void dismiss() {
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
	}

	/**
	 * Subclasses may override cancel; both cancel paths still call EventLock.free() after it
	 * returns.
	 */
	public void cancel() {
		dismiss();
	}

	public abstract void retry();

	/**
	 * Dialog上键盘事件的响应
	 * 
	 */
	private class DialogKeyListener implements DialogInterface.OnKeyListener {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				cancel();
				EventLock.free();
			}
			// Returning false leaves the key unconsumed, so the dialog's default back handling
			// still runs.
			return false;
		}

	}
}
