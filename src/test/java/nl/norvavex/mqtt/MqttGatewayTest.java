/*
 * Exercises MqttGateway against a fresh embedded broker per test: delivery of subscribed topics
 * and their subtopics, recovery from a throwing listener and a rejected publish, retrying while
 * the broker is down, closing clients whose subscribe is refused, and silence after disconnect.
 * Every gateway made through gateway() is recorded, so stopAll disconnects it before the broker
 * stops.
 */
package nl.norvavex.mqtt;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;

class MqttGatewayTest {

	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	/**
	 * Topic and message are joined with a colon, so one assertion checks both.
	 */
	private final MqttGatewayListener listener = (topic, message) -> received.add(topic + ":" + message);
	private final List<MqttGateway> gateways = new ArrayList<>();
	private TestBroker broker;

	@BeforeEach
	void startBroker() throws Exception {
		broker = new TestBroker().start(null, null);
	}

	@AfterEach
	void stopAll() {
		gateways.forEach(MqttGateway::disconnect);
		broker.stop();
	}

	/**
	 * Only the URI is set, so the gateway connects anonymously, which the broker allows when it is
	 * started without an authenticator.
	 */
	private MqttGateway gateway(String clientId) {
		MqttGatewayProperties properties = new MqttGatewayProperties();
		properties.setUri(broker.uri());
		MqttGateway gateway = new MqttGateway(properties, clientId);
		gateways.add(gateway);
		return gateway;
	}

	/**
	 * Waits at most 10 s and returns null on timeout, so a lost message fails the assertion
	 * instead of hanging the test.
	 */
	private String next() throws InterruptedException {
		return received.poll(10, SECONDS);
	}

	@Test
	void deliversSubscribedTopicsAndSubtopicsTrimmed() throws Exception {
		MqttGateway gateway = gateway("sub");
		gateway.subscribe(listener, "a", "b");
		// Ignored; a failure here would disconnect and lose the messages below.
		gateway.publish("a", null);

		MqttGateway publisher = gateway("pub");
		publisher.publish("a", "  one ");
		publisher.publish("c", "unsubscribed");
		publisher.publish("b/c", "two");
		// "c" is unsubscribed, so the next message must be b/c:two; "  one " arriving as "one"
		// shows the payload is trimmed.
		assertEquals("a:one", next());
		assertEquals("b/c:two", next());
	}

	@Test
	void survivesThrowingListenerAndFailedPublish() throws Exception {
		MqttGateway gateway = gateway("sub");
		gateway.subscribe((topic, message) -> {
			received.add(message);
			if (message.equals("boom")) {
				throw new IllegalStateException(message);
			}
		}, "a");
		MqttGateway publisher = gateway("pub");
		publisher.publish("a", "boom");
		publisher.publish("a", "after");
		// Receiving "boom" and then "after" shows the listener ran before throwing and delivery
		// carried on.
		assertEquals("boom", next());
		assertEquals("after", next());

		// The client rejects a wildcard topic: the gateway disconnects until its next publish.
		gateway.publish("a/#", "rejected");
		publisher.publish("a", "missed");
		// A null after one second means "missed" was lost while the gateway was disconnected.
		assertNull(received.poll(1, SECONDS));
		gateway.publish("a", "back");
		assertEquals("back", next());
	}

	@Test
	void retriesUntilTheBrokerAcceptsAndReconnectsAfterALostConnection() throws Exception {
		broker.stop();
		MqttGateway gateway = gateway("sub");
		// subscribe blocks while it retries, so it runs on its own thread; still being alive after
		// 1.5 s shows it is waiting.
		Thread subscriber = new Thread(() -> gateway.subscribe(listener, "a"));
		subscriber.start();
		subscriber.join(1500);
		assertTrue(subscriber.isAlive(), "subscribe returned without a broker");
		broker.start(null, null);
		subscriber.join(10000);
		gateway.publish("a", "first");
		assertEquals("a:first", next());

		// Only connectionLost reconnects and subscribes "sub" again; the publisher connects itself.
		broker.stop();
		broker.start(null, null);
		MqttGateway publisher = gateway("pub");
		String got = null;
		// The subscriber reconnects at an unknown moment after the restart, so messages sent
		// before then are lost; this retries up to 20 times with a one-second wait each.
		for (int i = 0; i < 20 && got == null; i++) {
			publisher.publish("a", "again");
			got = received.poll(1, SECONDS);
		}
		assertEquals("a:again", got);
	}

	@Test
	void closesEachClientWhoseSubscribeFails() throws Exception {
		broker.stop();
		// Writes are allowed and every read is denied, so each subscribe is refused.
		broker.start(null, new IAuthorizatorPolicy() {
			public boolean canWrite(Topic topic, String user, String client) {
				return true;
			}

			public boolean canRead(Topic topic, String user, String client) {
				return false;
			}
		});
		MqttGateway gateway = gateway("denied");
		Thread subscriber = new Thread(() -> gateway.subscribe(listener, "a"));
		subscriber.start();
		// Attempts start at 0, 1 and 3 s; at 4.5 s the gateway sleeps and should hold no client.
		subscriber.join(4500);
		// The interrupt ends the retry loop so the thread does not outlive the test.
		subscriber.interrupt();
		// A live thread named with this prefix and the client id would mean a client from a failed
		// attempt is still open.
		assertFalse(Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().startsWith("MQTT Rec: denied")));
	}

	@Test
	void receivesNothingAfterDisconnect() throws Exception {
		MqttGateway gateway = gateway("sub");
		gateway.subscribe(listener, "a");
		gateway.disconnect();
		gateway("pub").publish("a", "gone");
		assertNull(received.poll(1, SECONDS));
	}
}
