package nl.norvavex.mqtt;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.IAuthorizatorPolicy;

/**
 * The embedded Moquette broker the tests run against, on 127.0.0.1 and a free port, with telemetry
 * and persistence off. It can be stopped and started again on the same port.
 */
class TestBroker {

	private final int port;
	private Server server;

	TestBroker() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
	}

	String uri() {
		return "tcp://127.0.0.1:" + port;
	}

	/**
	 * A null authenticator lets every client in, a null authorizator lets it read and write every topic
	 */
	TestBroker start(IAuthenticator authenticator, IAuthorizatorPolicy authorizator) throws IOException {
		Properties config = new Properties();
		config.setProperty("host", "127.0.0.1");
		config.setProperty("port", String.valueOf(port));
		config.setProperty("telemetry_enabled", "false");
		config.setProperty("persistence_enabled", "false");
		config.setProperty("allow_anonymous", String.valueOf(authenticator == null));
		server = new Server();
		server.startServer(new MemoryConfig(config), null, null, authenticator, authorizator);
		return this;
	}

	void stop() {
		server.stopServer();
	}
}
