/*
 * Checks that a gateway built from MqttGatewayProperties connects with the configured URI,
 * credentials and client id. The broker's authenticator records every connecting client id and
 * admits only user robot with password secret, so a delivered message shows the credentials were
 * sent. The second gateway is given its own id, which has to replace the configured one.
 */
package nl.norvavex.mqtt;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class MqttGatewayPropertiesTest {

	@Test
	void gatewayConnectsWithTheConfiguredUriClientIdAndCredentials() throws Exception {
		// The authenticator runs on broker threads while the test thread reads the list, hence a
		// concurrent list.
		List<String> clientIds = new CopyOnWriteArrayList<>();
		TestBroker broker = new TestBroker().start((clientId, username, password) -> {
			clientIds.add(clientId);
			// The password arrives as bytes, so it is compared with the encoded string.
			return "robot".equals(username) && Arrays.equals("secret".getBytes(), password);
		}, null);
		MqttGatewayProperties properties = new MqttGatewayProperties();
		properties.setUri(broker.uri());
		properties.setClientId("arm");
		properties.setUsername("robot");
		properties.setPassword("secret");

		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		MqttGateway gateway = new MqttGateway(properties);
		gateway.subscribe((topic, message) -> received.add(message), "t");
		gateway.publish("t", "hello");
		assertEquals("hello", received.poll(10, SECONDS));

		MqttGateway other = new MqttGateway(properties, "other");
		other.publish("t", "again");
		assertEquals("again", received.poll(10, SECONDS));
		// Only the prefix is checked: the id the broker sees must start with the base id and a
		// dash. Index 0 is the first connection made.
		assertTrue(clientIds.get(0).startsWith("arm-"), clientIds.toString());
		assertTrue(clientIds.get(1).startsWith("other-"), clientIds.toString());

		gateway.disconnect();
		other.disconnect();
		broker.stop();
	}
}
