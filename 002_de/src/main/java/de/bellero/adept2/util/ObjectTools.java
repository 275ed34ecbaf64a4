package de.bellero.adept2.util;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Null-safe helpers for objects.
 */
public final class ObjectTools {

	private ObjectTools() {
	}

	/**
	 * @param obj the object to transform, may be <code>null</code>
	 * @param transformation applied to <code>obj</code> if it is not <code>null</code>
	 * @return the transformed object or <code>null</code> if <code>obj</code> is <code>null</code>
	 */
	public static <S, T> T transformNullSafe(S obj, Function<? super S, ? extends T> transformation) {
		// The supplier yields null, so a null result can come from a null obj or from a
		// transformation that returns null.
		return transformNullRepl(obj, transformation, () -> null);
	}

	/**
	 * @param obj the object to transform, may be <code>null</code>
	 * @param transformation applied to <code>obj</code> if it is not <code>null</code>
	 * @param nullReplacement supplies the result if <code>obj</code> is <code>null</code>
	 * @return the transformed object or the replacement
	 */
	public static <S, T> T transformNullRepl(S obj, Function<? super S, ? extends T> transformation,
			Supplier<? extends T> nullReplacement) {
		T ret;
		// Exactly one function runs: the supplier only for a null obj, the transformation only
		// otherwise.
		if (null == obj) {
			ret = nullReplacement.get();
		}
		else {
			ret = transformation.apply(obj);
		}
		return ret;
	}
}
