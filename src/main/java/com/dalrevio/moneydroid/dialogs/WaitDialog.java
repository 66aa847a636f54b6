/*
 * Keeps a static map of indeterminate ProgressDialogs keyed by an int id. show returns the id at
 * once. It creates the dialog directly on the UI thread, or posts a MESSAGE_WHAT_CREATE message to
 * a main-looper Handler from other threads. dismiss does the same with MESSAGE_WHAT_DESTROY. The
 * map is changed only by create and destroy on the main thread, and the Handler delivers one
 * thread's messages in order, so a dismiss posted after a show removes that dialog.
 */
package com.dalrevio.moneydroid.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.util.MDC;

import java.util.HashMap;

public class WaitDialog {
	public final static int MESSAGE_WHAT_CREATE = 777;
	public final static int MESSAGE_WHAT_DESTROY = 888;
	/**
	 * Any id at or below this asks for a freshly generated id.
	 */
	private final static int NEW_ID = -1;
	
	private static HashMap<Integer, ProgressDialog> mWaitDialogsMap = new HashMap<Integer, ProgressDialog>(); 

	private static Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null &&
					msg.obj instanceof WaitDialogContainer) {
				WaitDialogContainer wdc = (WaitDialogContainer) msg.obj;
				
				switch (msg.what) {
				case MESSAGE_WHAT_CREATE:
					create(wdc.c, wdc.id, wdc.onCancelListener);
					break;
				case MESSAGE_WHAT_DESTROY:
					destroy(wdc.id);
					break;
				}
			}
		}
	};
	
	private static int create(Context c, int id, DialogInterface.OnCancelListener onCancelListener) {
		if (id <= NEW_ID)
			id = getNewId();
		// Reusing an id dismisses the old dialog first, so the lookup below then finds nothing and
		// a new dialog is built.
		if (mWaitDialogsMap.containsKey(id))
			mWaitDialogsMap.remove(id).dismiss();
		
		ProgressDialog pd;
		if (mWaitDialogsMap.containsKey(id))
			pd = mWaitDialogsMap.get(id);
		else {
			pd = new ProgressDialog(c);
			pd.setIndeterminate(true);
			pd.setTitle(R.string.global_working);
			mWaitDialogsMap.put(id, pd);
		}
		if (onCancelListener != null)
			pd.setOnCancelListener(onCancelListener);

		pd.show();
		
		return id;
	}

	private static void destroy(int id) {
		// Unknown ids are ignored, so dismissing the same id twice does nothing the second time.
		if (mWaitDialogsMap.containsKey(id)) {
			ProgressDialog pd = mWaitDialogsMap.get(id);
			pd.dismiss();
			
			mWaitDialogsMap.remove(id);
		}
	}

	public static void dismiss(int id) {
		WaitDialogContainer wdc = new WaitDialogContainer();
		wdc.id = id;
		
		if (MDC.isUIThread())
			destroy(id);
		else
			mHandler.sendMessage(MDC.buildMessage(MESSAGE_WHAT_DESTROY, wdc, 0, 0));
	}
	
	public static int getNewId() {
		int id;
		
		do {
			// Draws random ids from 0 to 9999 until one is not in the map.
			id = (int) (Math.random() * 10000);
		} while (mWaitDialogsMap.containsKey(id));
		
		return id;
	}
	
	public static synchronized int show(Context c) {
		return show(c, null, NEW_ID);
	}
	
	public static synchronized int show(Context c, DialogInterface.OnCancelListener onCancelListener) {
		return show(c, onCancelListener, NEW_ID);
	}

	public static synchronized int show(Context c, DialogInterface.OnCancelListener onCancelListener, int id) {
		WaitDialogContainer wdc = new WaitDialogContainer();
		
		// The id is chosen here rather than in create, so the caller gets it back even when
		// creation is deferred to the handler.
		if (id <= NEW_ID)
			wdc.id = getNewId();
		else
			wdc.id = id;
		wdc.c = c;
		wdc.onCancelListener = onCancelListener;
		
		if (MDC.isUIThread())
			create(c, wdc.id, wdc.onCancelListener); 
		else
			mHandler.sendMessage(MDC.buildMessage(MESSAGE_WHAT_CREATE, wdc, 0, 0));
		
		return wdc.id;
	}
	
	/**
	 * Carries the arguments for create or destroy through Message.obj.
	 */
	private static class WaitDialogContainer {
		public Context c;
		public Integer id;
		public DialogInterface.OnCancelListener onCancelListener;
		
		public WaitDialogContainer() {}
	}
}
