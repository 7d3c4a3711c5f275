package nl.norvavex.mqtt;

/**
 * The settings a {@link MqttGateway} reads: broker URI, base client id, username and password.
 */
public class MqttGatewayProperties {

	private String uri;
	private String clientId;
	private String username;
	private String password;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
