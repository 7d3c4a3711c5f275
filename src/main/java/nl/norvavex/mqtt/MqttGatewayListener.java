/*
 * Receives each incoming message as its topic and trimmed text.
 */
package nl.norvavex.mqtt;

public interface MqttGatewayListener {

	void mqttReceived(String topic, String message);
}
