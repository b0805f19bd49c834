package app.widget;

import app.widget.UiSupport.DisplayName;

import java.util.HashMap;
import java.util.WeakHashMap;

public class Wrapper<T> {
	public static boolean debugEnabled = false;

	private T target;
	private static final WeakHashMap<Object, HashMap<String, Object>> cacheByOwner = new WeakHashMap<Object, HashMap<String, Object>>();

	public String label() {
		Class<?> cls;
		String label;
		if (target != null) {
			cls = target.getClass();
			label = cls.getSimpleName();
		} else {
			DisplayName dn = this.getClass().getAnnotation(DisplayName.class);
			label = (dn != null) ? dn.value() : this.getClass().getSimpleName();
		}

		int index = label.lastIndexOf(".");
		if (index > -1) {
			label = label.substring(index + 1);
		}

		label = "(" + label + ")";

		if (target == null) {
			label += " Not initialized";
		}

		return label;
	}

	@Override
	public boolean equals(Object rhsObj) {
		if (this == rhsObj) {
			return true;
		} else if (rhsObj == null) {
			// Unlike the usual contract, a null argument equals a wrapper whose target is also
			// null.
			return target == null;
		} else if (rhsObj instanceof Wrapper<?>) {
			Wrapper<?> rhs = (Wrapper<?>) rhsObj;
			if (target == null) {
				return rhs.target == null;
			}
			// Another wrapper is compared by its target; any other object is compared directly
			// against this target.
			rhsObj = rhs.target;
		} else if (target == null) {
			return false;
		}

		return target.equals(rhsObj);
	}

	@Override
	public int hashCode() {
		// A null target hashes to 0, consistent with null-target wrappers being equal.
		if (target == null)
			return 0;
		else
			return target.hashCode();
	}

	@Override
	public String toString() {
		String label = label();
		return target == null ? label : label + " " + target.toString();

	}

}
