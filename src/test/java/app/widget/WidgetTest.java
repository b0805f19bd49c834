/*
 * Checks DialogDismisser.showDialogSafely, which shows a dialog and keeps dispatching main-looper
 * messages until the dialog goes away, and Wrapper's label, equals and hashCode. Each dialog test
 * posts its action to UiSupport.handler before calling show(), so the action runs from inside the
 * dialog's own loop. show() guards the call with a watchdog thread so a loop that never returns
 * fails the test instead of hanging it.
 */
package app.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;

import app.widget.DialogDismisser.DialogClickListener;
import app.widget.config.Constants;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Messages are posted with no delay: the paused clock never makes a delayed one due inside the loop. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * JUnit builds a fresh test instance for each test, so every test gets its own listener and
	 * dialog.
	 */
	private final DialogClickListener listener = new DialogClickListener(false);
	private final AlertDialog dialog = dialog();

	private AlertDialog dialog() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		return new AlertDialog.Builder(activity).setMessage("m").setPositiveButton("OK", listener).create();
	}

	@After
	public void tearDown() {
		// suppressed is static, so without this reset the test that sets it would leave later
		// tests showing nothing.
		DialogDismisser.suppressed = false;
	}

	/**
	 * Ends a loop that would never end (JUnit's timeout only makes it spin) with the dismiss token, and fails; the
	 * message is asynchronous to pass the sync barrier a shown dialog's ViewRootImpl posts.
	 */
	private static void show(AlertDialog dialog) throws Exception {
		// Reads the private static token by reflection, because only a message carrying it makes
		// the loop return.
		Field token = DialogDismisser.class.getDeclaredField("dismissToken");
		token.setAccessible(true);
		Message end = Message.obtain(UiSupport.handler, 0, token.get(null));
		end.setAsynchronous(true);
		boolean[] late = new boolean[1];
		// Sends the end message only if it is still asleep after ten seconds; the interrupt after
		// a normal return wakes it and cancels the send.
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(10000);
				late[0] = true;
				end.sendToTarget();
			} catch (InterruptedException ended) {
			}
		});
		watchdog.start();
		DialogDismisser.showDialogSafely(dialog, false);
		watchdog.interrupt();
		watchdog.join();
		// late is true only when the watchdog ended the loop, meaning the dialog never closed on
		// its own.
		assertFalse("dialog loop did not end", late[0]);
	}

	@Test
	public void showDialogSafelyReturnsAfterAButtonClickDispatchedInItsLoop() throws Exception {
		boolean[] shown = new boolean[1];
		// Posted before show(), so it is dispatched after the dialog is up, inside its loop, which
		// is why isShowing is true here.
		UiSupport.handler.post(() -> {
			shown[0] = dialog.isShowing();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		});
		show(dialog);
		assertTrue(shown[0]);
		assertFalse(dialog.isShowing());
		assertEquals(DialogInterface.BUTTON_POSITIVE, listener.clickedButton);
	}

	@Test
	public void pendingTaskIsHeldBackUntilTheDialogCloses() throws Exception {
		boolean[] ran = new boolean[1];
		// Posted first but held back by the loop; only the idle after show() returns lets it run.
		UiSupport.handler.post((UiSupport.PendingTask) () -> ran[0] = true);
		UiSupport.handler.post(dialog::dismiss);
		show(dialog);
		assertFalse(ran[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ran[0]);
	}

	@Test
	public void nestedCallReturnsAtOnce() throws Exception {
		AlertDialog second = dialog();
		boolean[] shown = {true};
		UiSupport.handler.post(() -> {
			// Called while the outer loop is running, so it returns without ever showing the
			// second dialog.
			DialogDismisser.showDialogSafely(second, false);
			shown[0] = second.isShowing();
			dialog.dismiss();
		});
		show(dialog);
		assertFalse(shown[0]);
	}

	@Test
	public void clickListenerMadeWithTrueDismissesTheDialog() throws Exception {
		DialogClickListener dismisser = new DialogClickListener(true);
		UiSupport.handler.post(() -> dismisser.onClick(dialog, DialogInterface.BUTTON_NEGATIVE));
		show(dialog);
		assertFalse(dialog.isShowing());
		assertEquals(DialogInterface.BUTTON_NEGATIVE, dismisser.clickedButton);
	}

	@Test
	public void suppressedShowsNothing() throws Exception {
		// With the flag set, show() returns at once and the dialog is never shown.
		DialogDismisser.suppressed = true;
		show(dialog);
		assertFalse(dialog.isShowing());
	}

	@UiSupport.DisplayName("X")
	static class Named extends Wrapper<String> {
	}

	static class Plain extends Wrapper<String> {
	}

	@Test
	public void wrapperWithoutTargetIsLabelledByItsDisplayName() {
		// Both label() and toString() give "(" + display name + ") Not initialized" when there is
		// no target.
		assertEquals("(X) Not initialized", new Named().label());
		assertEquals("(X) Not initialized", new Named().toString());
	}

	@Test
	public void wrapperWithoutDisplayNameIsLabelledByItsClassName() {
		assertEquals("(Plain) Not initialized", new Plain().label());
	}

	@Test
	public void wrappersWithNullTargetsEqualEachOtherAndNull() {
		Plain plain = new Plain();
		// With no target, equals is true for another empty Wrapper and for null, false for a
		// String, and hashCode is 0.
		assertTrue(plain.equals(new Named()));
		assertTrue(plain.equals(null));
		assertFalse(plain.equals("a"));
		assertEquals(0, plain.hashCode());
	}

	@Test
	public void wrapperWithTargetIsComparedAndLabelledByIt() throws Exception {
		Plain plain = new Plain();
		Field target = Wrapper.class.getDeclaredField("target");
		target.setAccessible(true);
		// Sets the private target directly; afterwards the label uses the target's class name and
		// equality follows the target.
		target.set(plain, "a");
		assertEquals("(String) a", plain.toString());
		assertTrue(plain.equals("a"));
		assertFalse(plain.equals(new Plain()));
		assertEquals("a".hashCode(), plain.hashCode());
	}

	@Test
	public void constantsLoadsWithUiSupportScale() {
		// Loading Constants must leave its scale equal to UiSupport's display density.
		assertEquals(UiSupport.scale, Constants.scale, 0f);
	}
}
