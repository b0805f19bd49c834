package app.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DialogDismisser {

	private static WeakReference<AlertDialog> currentDialog;

	public static boolean suppressed;

	private static Object dismissToken = new Object();
	private static Method nextMessageMethod;
	private static Field whenField;
	private static Field flagsField;
	private static Method recycleMethod;
	private static boolean messageDispatched;
	private static boolean showing;
	static {
		try {
			nextMessageMethod = MessageQueue.class.getDeclaredMethod("next");
			nextMessageMethod.setAccessible(true);
			whenField = Message.class.getDeclaredField("when");
			whenField.setAccessible(true);
			flagsField = null;
			try {
				flagsField = Message.class.getDeclaredField("flags");
				flagsField.setAccessible(true);
				// If the flags lookup fails, recycleMethod stays null and the public recycle is
				// used instead.
				recycleMethod = Message.class.getDeclaredMethod("recycleUnchecked");
				recycleMethod.setAccessible(true);
			} catch (Exception ignored) {
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows the dialog and runs a nested message loop until its dismiss message arrives.
	 */
	public static void showDialogSafely(final AlertDialog dialog, boolean ignoreFailure) {
		// Nested calls return at once, so only one dialog loop runs at a time.
		if (DialogDismisser.showing) {
			return;
		}
		try {
			if (!suppressed) {
				messageDispatched = false;
				Message message = Message.obtain();
				message.setTarget(UiSupport.handler);
				message.obj = dismissToken;
				dialog.setDismissMessage(message); // the message will be dispatched if the Dialog is dismissed
													// properly
				showing = true;
				currentDialog = new WeakReference<AlertDialog>(dialog);
				dialog.show();
				// Blocks here, dispatching this thread's messages until the one carrying
				// dismissToken arrives.
				pumpMessageQueue(false);
				if (messageDispatched && !ignoreFailure) {
					throw new DialogNotDismissedException();
				}
			}
		} finally {
			// Runs even if show or the loop throws, so later calls are not locked out.
			showing = false;
			currentDialog = null;
		}
	}

	private static void recycleMessage(Message message) throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		if (recycleMethod != null) {
			recycleMethod.invoke(message);
		} else {
			message.recycle();
		}
	}

	private static void pumpMessageQueue(boolean pushAsyncTask) {
		try {
			MessageQueue msgQueue = Looper.myQueue();
			while (true) {
				// Pulls messages straight from the current thread's queue instead of returning to
				// the looper.
				Message message = (Message) nextMessageMethod.invoke(msgQueue);
				if (message == null) {
					continue;
				} else if (message.obj == dismissToken) {
					// The dismiss message is recycled rather than dispatched; returning ends the
					// nested loop.
					recycleMessage(message);
					return;
				} else if ((message.getCallback() != null && message.getCallback() instanceof UiSupport.PendingTask)
						|| (pushAsyncTask && !(message.obj != null && message.obj instanceof Drawable)
								&& (message.what >= 100 && message.what <= 150))) {
					// schedule the message
					rescheduleMessage(message);
				} else {
					message.getTarget().dispatchMessage(message);
					recycleMessage(message);
				}
			}
		} catch (Exception ex) {
			// Any failure ends the loop after printing, returning control to showDialogSafely.
			ex.printStackTrace();
		}
	}

	private static void rescheduleMessage(Message message) throws IllegalArgumentException, IllegalAccessException {
		// A when of 0 puts the message at the front of the queue once resent.
		whenField.set(message, Integer.valueOf(0));
		if (flagsField != null) {
			int flags = flagsField.getInt(message);
			flagsField.setInt(message, flags & ~1); // clear the lowest flag bit before resending
		}
		message.getTarget().sendMessage(message);
	}

	public static class DialogClickListener implements DialogInterface.OnClickListener {
		private boolean dismissOnClick;
		public int clickedButton = DialogInterface.BUTTON_NEUTRAL;

		public DialogClickListener(boolean dismissOnClick) {
			this.dismissOnClick = dismissOnClick;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			clickedButton = which;
			if (dismissOnClick) {
				// Relies on currentDialog, which is set only while showDialogSafely is running.
				currentDialog.get().dismiss();
			}
		}
	}

}
