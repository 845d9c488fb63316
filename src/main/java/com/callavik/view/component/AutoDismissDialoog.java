package com.callavik.view.component;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.callavik.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 显示后经过delayTime自动关闭的dialog
 * 
 */
public class AutoDismissDialoog {
	/**
	 * The timer thread is used only to post a message to dismissHandler, which closes the dialog
	 * on its own thread.
	 */
	private Timer timer = new Timer();
	private long delayTime = 3000;
	private AlertDialog alertDialog;

	public AutoDismissDialoog(Context context, String promt) {
		alertDialog = new AlertDialog.Builder(context).setIcon(R.drawable.alert_dialog_icon).setMessage(promt)
				.create();
		DissmissThread dissmissThread = new DissmissThread();
		// The 3000 ms countdown starts here when the object is built, not when show() is called.
		timer.schedule(dissmissThread, delayTime);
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

	public class DissmissThread extends TimerTask {
		@Override
		public void run() {
			dismissHandler.sendEmptyMessage(0);
			// the task runs once, so its timer thread ends here
			timer.cancel();
		}
	}

	/**
	 * Created while this object is built, so the building thread must have a Looper and runs
	 * dismiss().
	 */
	private Handler dismissHandler = new Handler() {
		public void handleMessage(Message msg) {
			dismiss();
		};
	};
}
