/*
 * Wraps a Paho MQTT client so callers can publish and receive text messages while the connection
 * is kept alive. subscribe stores the topics and a single listener, then makeSureConnected builds
 * a client, connects and subscribes to each topic with "/#" appended, retrying with a growing
 * pause. publish and connectionLost go through the same connect path, so a lost or failed link is
 * rebuilt with the stored topics. Incoming payloads are decoded, trimmed and handed to the
 * listener, whose exceptions are logged and not passed on.
 */
package nl.norvavex.mqtt;

import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttGateway implements MqttCallback {

	private static final Logger log = LoggerFactory.getLogger(MqttGateway.class);
	/**
	 * The retry pause grows by EXTRA_SLEEP after each failed attempt, capped at MAX_SLEEPTIME:
	 * 1000, 2000, 3000 ms and so on, reaching 30000 after 29 failures.
	 */
	private static final int INITIAL_SLEEPTIME = 1000;
	private static final int MAX_SLEEPTIME = 30000;
	private static final int EXTRA_SLEEP = 1000;

	private final MqttGatewayProperties properties;
	private String clientId;
	private MqttGatewayListener listener;
	private String[] subscribedTopics;
	private IMqttClient mqttClient;
	/**
	 * Makes reconnects from subscribe, publish and connectionLost run one at a time.
	 */
	private Object lock = new Object();

	public MqttGateway(MqttGatewayProperties properties) {

		this.properties = properties;
		// The 7-character UUID prefix gives each instance a distinct client id, so two gateways
		// built from the same properties do not share a broker session.
		this.clientId = properties.getClientId() + "-" + UUID.randomUUID().toString().substring(0, 7);
	}

	public MqttGateway(MqttGatewayProperties properties, String clientId) {

		this.properties = properties;
		this.clientId = clientId + "-" + UUID.randomUUID().toString().substring(0, 7);

	}

	/**
	 * Use the method {@link MqttGateway#subscribe(MqttGatewayListener, String...)}
	 * instead!
	 */
	@Deprecated
	public void subscribe(String topic, MqttGatewayListener listener) {

		subscribe(listener, topic);
	}

	/**
	 * Use this method to receive messages <br>
	 * The subtopic "/#" will be added to every topic <br>
	 * The listener receives the messages of all subscribed topics
	 */
	public void subscribe(MqttGatewayListener listener, String... topics) {

		// These replace any earlier topics and listener; while a connection is live, new topics
		// are subscribed only on the next reconnect.
		this.subscribedTopics = topics;
		this.listener = listener;

		makeSureConnected();

	}

	/**
	 * Connects and subscribes when there is no live connection to MQTT
	 */
	public void makeSureConnected() {

		// This unlocked check is repeated under the lock in connectAndSubscribe.
		if (mqttClient == null || !mqttClient.isConnected()) {
			connectAndSubscribe();
		}
	}

	private void connectAndSubscribe() {

		synchronized (lock) {

			// Another thread may have connected while this one waited for the lock.
			if (mqttClient != null && mqttClient.isConnected()) {
				return;
			}

			mqttClient = null;
			log.info("Connecting to MQTT ({})", clientId);

			// setup options
			MqttConnectOptions options = new MqttConnectOptions();
			// A clean session keeps no subscriptions on the broker, so they are made again on
			// every connect below.
			options.setCleanSession(true);

			if (properties.getUsername() != null) {
				options.setUserName(properties.getUsername());
			}
			if (properties.getPassword() != null) {
				options.setPassword(properties.getPassword().toCharArray());
			}

			boolean connected = false;
			long sleepTime = INITIAL_SLEEPTIME;

			// No attempt limit: the caller and the lock are held until the broker accepts, or until the
			// thread is interrupted.
			while (!connected) {
				try {

					// A new client is built on each attempt, because the catch block closes the
					// failed one through disconnect.
					mqttClient = new MqttClient(properties.getUri(), clientId, new MemoryPersistence());
					mqttClient.setCallback(this);
					mqttClient.connect(options);

					if (subscribedTopics != null) {
						for (String topic : subscribedTopics) {
							// "/#" matches the topic itself and all its subtopics, so "my-topic"
							// also receives "my-topic/hello".
							String topicFilter = topic + "/#";
							mqttClient.subscribe(topicFilter);
							log.info("Subscribed to {} ({})", topicFilter, clientId);
						}
					}

					connected = true;
					sleepTime = INITIAL_SLEEPTIME;
					log.info("Connected to MQTT ({})", clientId);

				} catch (MqttException e) {
					log.error("Failed connect to MQTT: {} ({})", e.getMessage(), clientId, e);
					disconnect();

					// lets sleep a bit
					try {
						log.info("Sleeping {} msec before trying again ({})", sleepTime, clientId);
						Thread.sleep(sleepTime);
					} catch (InterruptedException e1) {
						// Restores the interrupt flag and gives up, leaving mqttClient null.
						Thread.currentThread().interrupt();
						return;
					}
					sleepTime = Math.min(MAX_SLEEPTIME, sleepTime + EXTRA_SLEEP);
				}
			}
		}
	}

	/**
	 * Null payloads are ignored <br>
	 * On a failure the connection is closed
	 */
	public void publish(String topic, String payload) {

		if (payload == null) {
			return;
		}

		try {
			makeSureConnected();
			MqttMessage message = new MqttMessage();
			// Encoded with the platform default charset, which messageArrived also uses to decode.
			message.setPayload(payload.getBytes());
			mqttClient.publish(topic, message);

		} catch (Exception e) {
			log.error("Failed to publish to MQTT ({})", clientId, e);
			// Closing here lets the next publish reconnect through makeSureConnected.
			disconnect();
		}
	}

	public void disconnect() {

		try {
			if (mqttClient != null && mqttClient.isConnected()) {
				mqttClient.disconnect(2000);
			}
			if (mqttClient != null) {
				mqttClient.close();
			}

		} catch (MqttException e) {
			log.error("Failed to disconnect ({})", clientId, e);

		} finally {
			// Cleared even if close threw, so makeSureConnected always sees null and builds a new
			// client.
			mqttClient = null;
		}
	}

	@Override
	public void connectionLost(final Throwable t) {

		log.error("MQTT connection lost ({})", clientId);
		disconnect();
		// Blocks this callback until the broker accepts again or the thread is interrupted.
		connectAndSubscribe();
	}

	@Override
	public void messageArrived(String topic, MqttMessage mqttMessage) {

		String message = new String(mqttMessage.getPayload()).trim();

		// Messages that arrive before any listener is set are dropped.
		if (listener == null) {
			return;
		}

		try {
			listener.mqttReceived(topic, message);
		} catch (Throwable t) {
			log.error("Listener failed ({})", clientId, t);
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		log.debug("MQTT delivery complete {}", token.getMessageId());
	}
}
