package de.bellero.adept2.model.common;

import java.io.Serializable;
import java.util.UUID;

/**
 * Describes an icon of the activity repository, which is available in several dimensions.
 */
public interface IconDescriptor extends PluginDataContainer, UserAttributeContainer, Serializable {

	/**
	 * @return the ID of the icon
	 */
	UUID getID();

	/**
	 * @return the name of the icon
	 */
	String getName();

	/**
	 * @return the description of the icon
	 */
	String getDescription();

	/**
	 * @return the revision
	 */
	long getRevision();

	/**
	 * @return the state
	 */
	State getState();

	/**
	 * @return the dimensions in which the icon is available
	 */
	Dimension[] getDimensions();

	/**
	 * The dimension of an icon in pixels.
	 */
	public static final class Dimension implements Serializable {

		private static final long serialVersionUID = 1L;

		/** the width in pixels */
		public final int width;

		/** the height in pixels */
		public final int height;

		/**
		 * @param width the width in pixels
		 * @param height the height in pixels
		 */
		public Dimension(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof Dimension)) {
				return false;
			}
			Dimension other = (Dimension) obj;
			return width == other.width && height == other.height;
		}

		@Override
		public int hashCode() {
			// Matches equals, since equal dimensions give equal hashes, e.g. 16x16 gives 31 * 16 +
			// 16 = 512. Different sizes may still collide, e.g. 0x31 and 1x0 both give 31.
			return 31 * width + height;
		}

		@Override
		public String toString() {
			return width + "x" + height;
		}
	}
}
