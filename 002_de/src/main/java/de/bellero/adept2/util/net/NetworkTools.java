package de.bellero.adept2.util.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

/**
 * Helpers for IPv4 addresses, subnets given as "address/prefix length" (e.g. "192.168.1.0/24") and
 * the network interfaces of the local machine.
 */
public final class NetworkTools {

	/** the prefix length of a single address */
	public static final byte FULL_MASK = 32;

	private NetworkTools() {
	}

	/**
	 * Parses an IPv4 address in dotted form with an optional prefix length, e.g. "10.0.0.0/8".
	 *
	 * @param address the address
	 * @return the four bytes of the address and the prefix length (32 if none is given)
	 * @throws IllegalArgumentException if the text is not such an address
	 */
	public static Pair<byte[], Byte> parseIp4Address(String address) {
		ArgChecks.notNull(address, "address");
		String[] parts = address.trim().split("/", -1);
		if (parts.length > 2) {
			throw new IllegalArgumentException(String.format("'%s' is no IPv4 address.", address));
		}
		String[] octets = parts[0].split("\\.", -1);
		if (octets.length != 4) {
			throw new IllegalArgumentException(String.format("'%s' is no IPv4 address.", address));
		}
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			// Accepts a leading sign. A NumberFormatException is an IllegalArgumentException.
			int v = Integer.parseInt(octets[i]);
			if (v < 0 || v > 255) {
				throw new IllegalArgumentException(String.format("'%s' is no IPv4 address.", address));
			}
			// 128..255 are stored as negative bytes and read back with & 0xff.
			bytes[i] = (byte) v;
		}
		byte mask = FULL_MASK;
		if (parts.length == 2) {
			mask = parseMask(parts[1], address);
		}
		return new Pair<>(bytes, mask);
	}

	/**
	 * Resolves a host name or IPv4 address with an optional prefix length, e.g. "myhost/24".
	 *
	 * @param host the host name or address
	 * @return the (first IPv4) address of the host and the prefix length (32 if none is given)
	 * @throws UnknownHostException if the host cannot be resolved to an IPv4 address
	 * @throws IllegalArgumentException if the prefix length is invalid
	 */
	public static Pair<Inet4Address, Byte> resolveIp4Address(String host) throws UnknownHostException {
		ArgChecks.notNull(host, "host");
		String name = host.trim();
		byte mask = FULL_MASK;
		// Only the first slash splits, so "host/24/1" gives the prefix "24/1", which fails to
		// parse.
		int slash = name.indexOf('/');
		if (slash >= 0) {
			mask = parseMask(name.substring(slash + 1), host);
			name = name.substring(0, slash);
		}
		for (InetAddress a : InetAddress.getAllByName(name)) {
			if (a instanceof Inet4Address) {
				return new Pair<>((Inet4Address) a, mask);
			}
		}
		throw new UnknownHostException(String.format("'%s' has no IPv4 address.", name));
	}

	private static byte parseMask(String mask, String address) {
		int m = Integer.parseInt(mask.trim());
		if (m < 0 || m > FULL_MASK) {
			throw new IllegalArgumentException(String.format("'%s' has no valid prefix length.", address));
		}
		return (byte) m;
	}

	/**
	 * @param address the address, may be <code>null</code>
	 * @return the address as a big-endian number
	 */
	public static int toInt(byte[] address) {
		int ret = 0;
		for (byte b : address) {
			// {192, 168, 1, 0} gives 0xC0A80100. An empty array gives 0; more than four bytes
			// shift the first ones out.
			ret = (ret << 8) | (b & 0xff);
		}
		return ret;
	}

	/**
	 * @param address the four bytes of an IPv4 address
	 * @param mask the prefix length
	 * @return e.g. "192.168.1.0/24"
	 */
	public static String getIp4AddressString(byte[] address, byte mask) {
		return String.format("%d.%d.%d.%d/%d", address[0] & 0xff, address[1] & 0xff, address[2] & 0xff, address[3] & 0xff,
				mask);
	}

	/**
	 * @param address the address to test
	 * @param subnet the address of the subnet
	 * @param mask the prefix length of the subnet
	 * @return whether the address lies in the subnet; addresses of a different length (IPv6) never do
	 */
	public static boolean inSubnet(byte[] address, byte[] subnet, byte mask) {
		if (address.length != subnet.length) {
			return false;
		}
		// Prefix length 0 skips the loop, so every address of equal length matches.
		int bits = mask;
		for (int i = 0; i < address.length && bits > 0; i++, bits -= 8) {
			// For prefix 20, bits go 20, 12, 4, giving masks 0xff, 0xff, 0xf0.
			int m = bits >= 8 ? 0xff : (0xff << (8 - bits)) & 0xff;
			if ((address[i] & m) != (subnet[i] & m)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param address the address
	 * @return whether a network interface of the local machine has the address
	 * @throws SocketException if the interfaces cannot be read
	 */
	public static boolean isLocalAddress(InetAddress address) throws SocketException {
		// null is false without a lookup.
		return null != address && null != NetworkInterface.getByInetAddress(address);
	}

	/**
	 * @param subnet the address of the subnet
	 * @param mask the prefix length of the subnet
	 * @return the first address of an interface of the local machine that lies in the subnet, or
	 *         <code>null</code> if there is none
	 * @throws SocketException if the interfaces cannot be read
	 */
	public static InetAddress findInterface(InetAddress subnet, byte mask) throws SocketException {
		byte[] net = subnet.getAddress();
		Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
		// getNetworkInterfaces may return null when the machine has no interfaces.
		while (null != ifaces && ifaces.hasMoreElements()) {
			NetworkInterface iface = ifaces.nextElement();
			if (iface.isUp()) {
				for (InterfaceAddress ia : iface.getInterfaceAddresses()) {
					InetAddress a = ia.getAddress();
					// Addresses of another length than the subnet's, such as IPv6 ones on an IPv4
					// subnet, never match.
					if (null != a && inSubnet(a.getAddress(), net, mask)) {
						return a;
					}
				}
			}
		}
		return null;
	}
}
