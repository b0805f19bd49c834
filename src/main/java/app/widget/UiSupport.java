package app.widget;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class UiSupport {

	public static final Handler handler = new Handler(Looper.getMainLooper());

	public static float scale = Resources.getSystem().getDisplayMetrics().density;

	/**
	 * A task posted to the UI thread that a running dialog loop holds back until it ends.
	 */
	public interface PendingTask extends Runnable {
	}

	/**
	 * The label a Wrapper class shows while it has no target.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface DisplayName {
		String value();
	}
}
