/*
 * Holds a SIP address and parses it from, and prints it back to, a sip: URI. Unlike the real
 * core's parser, this one rejects sips: URIs and drops every URI parameter except a lone
 * transport.
 */
package com.weldator.core;

/**
 * Stand-in for the SIP core's address: "sip:user@domain", "sip:domain", with an optional port,
 * transport and display name.
 */
public class LinphoneAddress {
	public enum TransportType {
		LinphoneTransportUdp, LinphoneTransportTcp, LinphoneTransportTls
	}

	private String displayName;
	private final String userName;
	private final String domain;
	private int port;
	private TransportType transport;

	LinphoneAddress(String userName, String domain) {
		this.userName = userName;
		this.domain = domain;
	}

	/**
	 * Reads "sip:[user@]domain[:port][;transport=udp|tcp|tls]". Anything else throws.
	 */
	static LinphoneAddress parse(String uri) throws LinphoneCoreException {
		if (uri == null || !uri.startsWith("sip:")) {
			throw new LinphoneCoreException("Not a SIP address: " + uri);
		}
		String rest = uri.substring(4);
		TransportType transport = null;
		int semicolon = rest.indexOf(';');
		if (semicolon >= 0) {
			String param = rest.substring(semicolon + 1).toLowerCase();
			rest = rest.substring(0, semicolon);
			for (TransportType type : TransportType.values()) {
				if (param.equals("transport=" + name(type))) {
					transport = type;
				}
			}
		}
		int at = rest.lastIndexOf('@');
		String user = at >= 0 ? rest.substring(0, at) : null;
		String host = rest.substring(at + 1);
		int port = 0;
		int colon = host.indexOf(':');
		try {
			if (colon >= 0) {
				port = Integer.parseInt(host.substring(colon + 1));
				host = host.substring(0, colon);
			}
		} catch (NumberFormatException e) {
			throw new LinphoneCoreException("Bad port in " + uri);
		}
		if (host.isEmpty() || (user != null && user.isEmpty()) || !host.matches("[A-Za-z0-9.\\-]+")) {
			throw new LinphoneCoreException("Bad SIP address: " + uri);
		}
		LinphoneAddress address = new LinphoneAddress(user, host);
		address.port = port;
		address.transport = transport;
		return address;
	}

	/** "udp", "tcp" or "tls", as a URI's transport parameter names it. */
	private static String name(TransportType type) {
		return type.name().substring("LinphoneTransport".length()).toLowerCase();
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String name) {
		displayName = name;
	}

	public String getUserName() {
		return userName;
	}

	public String getDomain() {
		return domain;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setTransport(TransportType transport) {
		this.transport = transport;
	}

	public String asStringUriOnly() {
		StringBuilder uri = new StringBuilder("sip:");
		if (userName != null) {
			uri.append(userName).append('@');
		}
		uri.append(domain);
		if (port > 0) {
			uri.append(':').append(port);
		}
		if (transport != null) {
			uri.append(";transport=").append(name(transport));
		}
		return uri.toString();
	}

	public String asString() {
		if (displayName == null || displayName.isEmpty()) {
			return asStringUriOnly();
		}
		return "\"" + displayName + "\" <" + asStringUriOnly() + ">";
	}
}
