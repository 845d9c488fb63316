/*
 * Builds a dialog from the wifidown layout that offers to continue or quit. Continue passes the
 * state of the ignoreButton checkbox to the abstract continueExc, and quit stops the
 * PlayStationMusic service and then calls quit.
 */
package com.callavik.view.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.callavik.R;
import com.callavik.play.PlayStationMusic;

public abstract class WifiDownDialog {

	private AlertDialog alertDialog;
	
	private CheckBox ignoreButton;

	public WifiDownDialog(final Context context) {
		LayoutInflater factory = LayoutInflater.from(context);
		View textEntryView = factory.inflate(R.layout.wifidown, null);
		ignoreButton = textEntryView.findViewById(R.id.ignoreButton);
		AlertDialog.Builder dialoogBuilder = new AlertDialog.Builder(context)
				.setIcon(R.drawable.alert_dialog_icon)
				.setView(textEntryView)
				.setTitle(R.string.wifidown_dialog_title)
				.setPositiveButton(R.string.wifidown_dialog_continue, new DialogInterface.OnClickListener() {
							// 继续
							public void onClick(DialogInterface dialog, int whichButton) {
								continueExc(ignoreButton.isChecked());
							}
						})
				.setNegativeButton(R.string.wifidown_dialog_quit, new DialogInterface.OnClickListener() {
					// 停止播放服务并退出
					public void onClick(DialogInterface dialog, int whichButton) {
						// The service is stopped before quit, since the default quit ends the
						// process with System.exit(0) and nothing after it runs.
						context.stopService(new Intent(context, PlayStationMusic.class));
						quit();
					}
				});
		alertDialog = dialoogBuilder.create();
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

	public void quit() {
		System.exit(0);
	}

	/**
	 * Receives true when the checkbox was checked at the moment the continue button was pressed.
	 */
	public abstract void continueExc(boolean ignoreWifiDown);

}
