package com.nordedor.android.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Another device on the network, played in plain Java: it speaks the app's line protocol over one
 * TCP connection and collects what it receives. While it waits, it lets the app's clock run.
 */
public class Peer implements AutoCloseable {
	private final Socket socket;
	private final PrintStream out;
	public final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

	public Peer(Socket socket) throws IOException {
		this.socket = socket;
		out = new PrintStream(socket.getOutputStream(), true);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		Thread reader = new Thread(() -> {
			try {
				for (String line = in.readLine(); line != null; line = in.readLine())
					lines.add(line);
			} catch (IOException e) {
				// closed
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	public void send(String line) {
		out.println(line);
	}

	/** Waits, letting the app run, for a line that contains the text. */
	public String next(String text) {
		return next(text, lines);
	}

	public static String next(String text, BlockingQueue<String> lines) {
		for (int i = 0; i < 200; i++) {
			for (String line = lines.poll(); line != null; line = lines.poll())
				if (line.contains(text))
					return line;
			pump();
		}
		throw new AssertionError("nothing with " + text);
	}

	/** Lets the app's main looper and clock run for a moment, and its threads for a moment. */
	public static void pump() {
		Screen.idle(0);
		org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		try {
			Thread.sleep(25);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void pumpUntil(java.util.function.BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			pump();
		if (!condition.getAsBoolean())
			throw new AssertionError("not reached");
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
