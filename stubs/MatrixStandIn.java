/*
 * Stand-in for the network video matrix switcher (not the real device): it listens on TCP port
 * 47011 at the address it is given, as a 4x4 or 10x10 switcher, optionally with older firmware.
 * It keeps power, the input routed to each output and ten scenes, and answers each command line
 * from that state, one reply line per command, none for blank lines.
 *
 * By hand: java stubs/MatrixStandIn.java [address] [4|10] [old]   (defaults 127.0.0.1 4)
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class MatrixStandIn implements AutoCloseable {
	public static final int PORT = 47011;
	private final int size;
	private final boolean oldFirmware;
	private final ServerSocket server;
	private final Thread acceptor;
	private boolean power = true;
	private final int[] routes;
	private final int[][] scenes = new int[10][];

	public MatrixStandIn(String address, int size, boolean oldFirmware) throws IOException {
		if (size != 4 && size != 10) {
			throw new IllegalArgumentException("size is 4 or 10");
		}
		this.size = size;
		this.oldFirmware = oldFirmware;
		routes = new int[size];
		for (int i = 0; i < size; i++) {
			routes[i] = i + 1;
		}
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(address), PORT));
		acceptor = new Thread(this::acceptAll, "stand-in " + address);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void acceptAll() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				Thread t = new Thread(() -> serve(client));
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket client) {
		try (Socket s = client;
			 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			 Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII)) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				out.write(answer(line.trim()) + "\r\n");
				out.flush();
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/** Carries out one command line and returns its reply. */
	public synchronized String answer(String command) {
		String[] w = command.split(" +");
		if (w.length != 2) {
			return "NG";
		}
		String word = w[0], arg = w[1];
		if (word.equals("rd") || (word.equals("r2d") && !oldFirmware)) {
			return arg.equals("?") ? status() : "NG";
		}
		if (word.equals(size == 10 ? "power" : "pwr")) {
			Integer on = number(arg, 0, 1);
			if (on == null) {
				return "NG";
			}
			power = on == 1;
			return "OK";
		}
		if (word.matches("tx\\d\\d")) {
			Integer output = number(word.substring(2), 1, size), input = number(arg, 0, size);
			if (output == null || input == null) {
				return "NG";
			}
			routes[output - 1] = input;
			return "OK";
		}
		if ((word.equals("save") || word.equals("load")) && !oldFirmware) {
			Integer scene = number(arg, 1, 10);
			if (scene == null || (word.equals("load") && scenes[scene - 1] == null)) {
				return "NG";
			}
			if (word.equals("save")) {
				scenes[scene - 1] = routes.clone();
			} else {
				System.arraycopy(scenes[scene - 1], 0, routes, 0, size);
			}
			return "OK";
		}
		return "NG";
	}

	/* "RC" + inputs + outputs + "S" + power + the input routed to each output, two characters each. */
	private String status() {
		StringBuilder b = new StringBuilder("RC").append(two(size)).append(two(size)).append('S');
		b.append(power ? "01" : "00");
		for (int r : routes) {
			b.append(two(r));
		}
		return b.toString();
	}

	private static String two(int n) {
		return n == 10 ? "0A" : "0" + n;
	}

	private static Integer number(String digits, int min, int max) {
		if (!digits.matches("\\d\\d")) {
			return null;
		}
		int n = Integer.parseInt(digits);
		return n >= min && n <= max ? n : null;
	}

	@Override
	public void close() throws Exception {
		server.close();
		// The port is free again only once the thread blocked in accept has let go of it.
		acceptor.join(2000);
	}

	public static void main(String[] args) throws Exception {
		String address = args.length > 0 ? args[0] : "127.0.0.1";
		int size = args.length > 1 ? Integer.parseInt(args[1]) : 4;
		boolean old = args.length > 2 && args[2].equals("old");
		new MatrixStandIn(address, size, old);
		System.out.println("matrix stand-in " + size + "x" + size + (old ? " (old firmware)" : "")
				+ " on " + address + ":" + PORT);
		Thread.currentThread().join();
	}
}
