/*
 * Stand-in for an already running client: it listens on 127.0.0.1:6880, the port that
 * InstallUtil.shutdownRunningClientInstance connects to. A connection that sends the close-down command
 * (...;args;--closedown) makes it close its listener, as the client does on shutting down; other connections
 * are accepted and closed.
 */
package com.calremex.install4j.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class RunningClient {

	public static final int PORT = 6880;

	private final ServerSocket listener;

	public RunningClient() throws IOException {
		listener = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
	}

	public void serve() throws IOException {
		try {
			while (true) {
				Socket socket = listener.accept();
				try {
					String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
					if (line != null && line.endsWith(";args;--closedown")) {
						System.out.println("Client: close-down command received, shutting down");
						return;
					}
				} finally {
					socket.close();
				}
			}
		} finally {
			listener.close();
		}
	}

	public static void main(String[] args) throws IOException {
		RunningClient client = new RunningClient();
		System.out.println("Client: running on 127.0.0.1:" + PORT);
		client.serve();
	}
}
