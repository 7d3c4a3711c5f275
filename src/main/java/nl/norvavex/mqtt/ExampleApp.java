package nl.norvavex.mqtt;

public class ExampleApp {

	private MqttGateway gateway;

	public static void main(String[] args) throws Exception {

		String mqttUri = args.length > 0 ? args[0] : "tcp://mqtt.eclipse.org:1883";
		ExampleApp example = new ExampleApp();
		// Blocks until the broker accepts a connection, because the gateway retries without limit.
		example.run(mqttUri);

		// shutdown code
		Runtime.getRuntime().addShutdownHook(new Thread(() -> example.stop()));
	}

	private void run(String mqttUri) throws Exception {

		// connect to mqtt
		MqttGatewayProperties properties = new MqttGatewayProperties();
		properties.setUri(mqttUri);

		// setup the gateway
		gateway = new MqttGateway(properties);

		// subscribe and receive messages
		gateway.subscribe("my-topic", new MqttGatewayListener() {
			// Gets both publishes below, since subscribe turns "my-topic" into the filter
			// "my-topic/#".
			@Override
			public void mqttReceived(String topic, String message) {
				System.out.println("topic: " + topic + ", message:" + message);
			}
		});

		// send a message
		gateway.publish("my-topic", "Hello world");

		// message on subtopic is also shown
		gateway.publish("my-topic/hello", "Hello again");
	}

	private void stop() {
		// Runs from the shutdown hook, which is registered only after run has set gateway.
		gateway.disconnect();
	}
}
