package de.bellero.adept2.util;

import java.util.UUID;

/**
 * Helpers for {@link UUID}s. A UUID counts as negative when its most significant bit is set; e.g.
 * the IDs of instance-specific templates are negative, those of ordinary templates positive.
 */
public final class UUIDTools {

	private static final long SIGN_BIT = Long.MIN_VALUE;

	private UUIDTools() {
	}

	/**
	 * @return a new random (version 4) UUID
	 */
	public static UUID createRandomUUID() {
		return UUID.randomUUID();
	}

	/**
	 * @return a new random UUID whose most significant bit is cleared
	 */
	public static UUID createPositiveUUID() {
		UUID uuid = UUID.randomUUID();
		// Bit 63 belongs to the random part. The version and variant bits stay intact, so the
		// result is still a version 4 UUID, with 121 random bits.
		return new UUID(uuid.getMostSignificantBits() & ~SIGN_BIT, uuid.getLeastSignificantBits());
	}

	/**
	 * @return a new random UUID whose most significant bit is set
	 */
	public static UUID createNegativeRandomUUID() {
		UUID uuid = UUID.randomUUID();
		return new UUID(uuid.getMostSignificantBits() | SIGN_BIT, uuid.getLeastSignificantBits());
	}

	/**
	 * @param uuid the UUID, may be <code>null</code>
	 * @return whether the UUID is not <code>null</code> and its most significant bit is set
	 */
	public static boolean isNegative(UUID uuid) {
		// In two's complement a set sign bit means a value below 0. Null is not negative.
		return null != uuid && uuid.getMostSignificantBits() < 0;
	}
}
