package sct.com.matrixcontroller;

public class IpUtil {

	/**
	 * IPアドレスをスラッシュ以後に変換します。
	 */
	public static int IpToCidr(String ip) {
		// The prefix length is the number of mask bits set in the four octets.
		int bits = 0;
		String[] part = ip.split("\\.");
		for (String s : part) {
			bits += Integer.bitCount(Integer.parseInt(s));
		}
		return bits;
	}

	/**
	 * IPアドレスを数値に変換します。
	 */
	public static long getUnsignedLongFromIp(String ip_addr) {
		String[] a = ip_addr.split("\\.");
		return ((Integer.parseInt(a[0]) * 16777216L) + (Integer.parseInt(a[1]) * 65536) + (Integer.parseInt(a[2]) * 256) + (Integer.parseInt(a[3])));
	}

	/**
	 * 数値をIPアドレスに変換します。
	 */
	public static String getIpFromLongUnsigned(long ip_long) {
		String ip = "";
		for (int k = 3; k > -1; k--) {
			// Emits the low 32 bits, most significant octet first.
			ip += ((ip_long >> k * 8) & 255) + ".";
		}
		return ip.substring(0, ip.length() - 1);
	}
}
