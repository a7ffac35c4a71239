/*
 * Authenticates an admin login against a RADIUS server and turns an Access-Accept into a UserBean.
 * The constructor builds one list of NAS attributes from the local address chosen to reach the
 * server. Each authenticateAndAuthorize call seeds a new Access-Request with that list and adds
 * the user's name, password and calling address. It then sends the request with the configured
 * protocol and retry count. Domain, role and privilege attributes in the reply become scopes, a
 * role and a set of authorities.
 */
package org.cyberix.portal.admin.radius;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jradius.client.RadiusClient;
import net.jradius.client.auth.EAPMSCHAPv2Authenticator;
import net.jradius.client.auth.RadiusAuthenticator;
import net.jradius.dictionary.Attr_CalledStationId;
import net.jradius.dictionary.Attr_CallingStationId;
import net.jradius.dictionary.Attr_NASIPAddress;
import net.jradius.dictionary.Attr_NASIdentifier;
import net.jradius.dictionary.Attr_NASPort;
import net.jradius.dictionary.Attr_NASPortType;
import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.Attr_UserPassword;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixAuthRole;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixDomain;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixPortalConstructorPrivilege;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixSoftWLCAdministrator;
import net.jradius.exception.RadiusException;
import net.jradius.log.RadiusLog;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.RadiusRequest;
import net.jradius.packet.RadiusResponse;
import net.jradius.packet.attribute.AttributeList;
import net.jradius.packet.attribute.RadiusAttribute;

import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.exception.WrongPasswordException;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;
import org.springframework.security.core.GrantedAuthority;

public class CyberixRadiusClient extends RadiusClient {
	private final String protocol;
	private final int retries;
	private final AttributeList attributeList;

	CyberixRadiusClient(InetAddress host, String secret, int authPort, int timeout, String protocol, int retries) throws IOException {
		// The accounting port is taken as the next port after the authentication port, so 1812
		// gives 1813.
		super(host, secret, authPort, authPort + 1, timeout);
		this.protocol = protocol;
		this.retries = retries;
		attributeList = new AttributeList();
		// All NAS attributes come from the local address used to reach the server, so they are the
		// same for every request from this client.
		InetAddress inetAddress = getLocalAddressFor(host, authPort);
		RadiusLog.debug(String.valueOf(inetAddress));
		// The identifier is the canonical host name of the local address with ":1" appended,
		// matching NAS port 1 below; a host "gw.local" gives "gw.local:1".
		attributeList.add(new Attr_NASIdentifier(String.format("%s:%d", inetAddress.getCanonicalHostName(), 1)));
		attributeList.add(new Attr_NASIPAddress(inetAddress));
		attributeList.add(new Attr_NASPort(1));
		attributeList.add(new Attr_NASPortType(Attr_NASPortType.Ethernet));
		// When no hardware address is found the helper returns null, and %s renders it as the text
		// "null", giving "null:epadmin".
		attributeList.add(new Attr_CalledStationId(String.format("%s:epadmin", getMacByInetAddress(inetAddress))));
	}

	/**
	 * Returns a user only for an Access-Accept that grants at least one authority. Any other reply
	 * throws WrongPasswordException, no reply throws MessageException, and transport or protocol
	 * errors become CyberixException.
	 */
	public UserBean authenticateAndAuthorize(String username, String password, String ip) throws CyberixException {
		RadiusRequest request = new AccessRequest(this, attributeList);
		request.addAttribute(new Attr_UserName(username));
		request.addAttribute(new Attr_UserPassword(password));
		request.addAttribute(new Attr_CallingStationId(ip));
		RadiusLog.debug(request.toString());
		// The configured protocol name is looked up, and EAP-MSCHAPv2 is used when the lookup
		// yields nothing.
		RadiusAuthenticator authProtocol = (RadiusAuthenticator) getAuthProtocol(protocol);
		if (authProtocol == null) {
			authProtocol = new EAPMSCHAPv2Authenticator();
		}
		RadiusResponse reply;
		try {
			// Runtime exceptions are wrapped too, so any failure during the exchange reaches the
			// caller as a CyberixException with the localized auth-failed message.
			reply = this.authenticate((AccessRequest) request, authProtocol, retries);
		} catch (RadiusException | NoSuchAlgorithmException | RuntimeException e) {
			throw new CyberixException(MessageService.getMessage("portal.auth_service.auth_failed"), e);
		}

		if (reply != null) {
			RadiusLog.debug(reply.toString());
			if (reply instanceof AccessAccept) {
				List<AccessScope> scopes = new ArrayList<>();
				List<String> roles = new ArrayList<>();
				AttributeList privilegeAttrs = new AttributeList();
				// A constructor-privilege attribute contributes its sub-attributes, while a
				// SoftWLC-administrator attribute is kept whole; attributes of other types are
				// ignored.
				for (RadiusAttribute attr : reply.getAttributes().getAttributeList()) {
					if (attr instanceof Attr_CyberixDomain) {
						String domain = (String) ((Attr_CyberixDomain) attr).getValue().getValueObject();
						scopes.add(AccessScope.fromDomainString(domain));
					} else if (attr instanceof Attr_CyberixAuthRole) {
						roles.add((String) ((Attr_CyberixAuthRole) attr).getValue().getValueObject());
					} else if (attr instanceof Attr_CyberixPortalConstructorPrivilege) {
						privilegeAttrs.add(((Attr_CyberixPortalConstructorPrivilege) attr).getSubAttributes());
					} else if (attr instanceof Attr_CyberixSoftWLCAdministrator) {
						privilegeAttrs.add(attr);
					}
				}

				Set<GrantedAuthority> allAuthorities = new HashSet<>();
				// Each privilege attribute is mapped to authorities, and the set merges duplicates
				// granted by more than one attribute.
				for (RadiusAttribute attr : privilegeAttrs.getAttributeList()) {
					List<GrantedAuthority> authorities = Authorities.getAuthorities(attr);
					allAuthorities.addAll(authorities);
				}

				// An Access-Accept that grants no authority is refused with a "no rights" message
				// rather than yielding a user who can do nothing.
				if (allAuthorities.isEmpty()) {
					throw new MessageException(new Object[]{
							MessageService.getMessage("portal.auth.user_has_no_rights", username)
					});
				}

				UserBean bean = new UserBean(username, password, scopes, allAuthorities);
				bean.setIpAddress(ip);
				// If the reply carries several roles, the last one wins: roles "a" then "b" give
				// "b". With none, no role is set.
				if (!roles.isEmpty()) {
					bean.setRole(roles.get(roles.size() - 1));
				}
				return bean;
			}

			// Reached for any reply other than Access-Accept, such as an Access-Reject.
			throw new WrongPasswordException(MessageService.getMessage("portal.auth.incorrect_password"));
		} else {
			// No reply still reports the incorrect-password message, but as a MessageException
			// rather than WrongPasswordException.
			throw new MessageException(new Object[]{
					MessageService.getMessage("portal.auth.incorrect_password")
			});
		}
	}

	private static InetAddress getLocalAddressFor(InetAddress host, int port) throws IOException {
		// Connecting a UDP socket sends no packet; it only makes the system pick the route, which
		// reveals the local address used to reach the server.
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.connect(host, port);
			return socket.getLocalAddress();
		}
	}

	private String getMacByInetAddress(InetAddress ip) {
		try {
			// A null interface, or a null hardware address as on loopback, fails with
			// NullPointerException below and ends in the catch that returns null.
			NetworkInterface network = NetworkInterface.getByInetAddress(ip);
			byte[] mac = network.getHardwareAddress();
			StringBuilder sb = new StringBuilder();

			// Each byte becomes two uppercase hex digits, with hyphens only between bytes; six
			// bytes give "AA-BB-CC-DD-EE-FF", and negative bytes still print as two digits.
			for (int i = 0; i < mac.length; i++) {
				sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
			}

			return sb.toString();
		} catch (SocketException | RuntimeException e) {
			// no interface or hardware address for this address
			return null;
		}
	}
}
