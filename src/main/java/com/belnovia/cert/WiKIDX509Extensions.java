/*
 * Builds a set of five non-critical X.509 extensions that carry a license: a UUID, a type, an
 * RSA-encrypted AES key, the AES cipher parameters, and the AES-encrypted license XML. Callers
 * either pass ready values to a public constructor or call createLicenseExtensions. That method
 * builds the XML with dom4j, encrypts it under a fresh random AES key, and wraps that key with the
 * given private key. It then registers each value in a map keyed by extension OID. Callers read
 * the results through getExtension or getExtensions.
 */
package com.belnovia.cert;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WiKIDX509Extensions {

	private byte[] wikidLicenseData;

	/**
	 * Holds the AES key after RSA encryption with the signing private key, or null when that
	 * encryption failed.
	 */
	private byte[] cryptoKey;

	/**
	 * Holds the encoded cipher parameters, which contain the IV the AES cipher picked at init;
	 * decrypting the license data needs these as well as the key.
	 */
	private byte[] algParams;

	private String uuid;

	private String type;

	public static final String WIKID_KEY_OID_STR = "1.3.6.1.4.1.32587.1.1";

	/**
	 * The IV OID extends the key OID by one arc; the license, UUID and type OIDs are its siblings
	 * under the same parent arc.
	 */
	public static final String WIKID_KEY_IV_OID_STR = "1.3.6.1.4.1.32587.1.1.1";

	public static final String WIKID_LICENSE_OID_STR = "1.3.6.1.4.1.32587.1.2";

	public static final String WIKID_UUID_OID_STR = "1.3.6.1.4.1.32587.1.3";
	
	public static final String WIKID_TYPE_OID_STR = "1.3.6.1.4.1.32587.1.4";

	public static final ASN1ObjectIdentifier WIKID_UUID_OID_ASN = new ASN1ObjectIdentifier(
			WIKID_UUID_OID_STR);

	public static final ASN1ObjectIdentifier WIKID_TYPE_OID_ASN = new ASN1ObjectIdentifier(
			WIKID_TYPE_OID_STR);
	
	public static final ASN1ObjectIdentifier WIKID_KEY_OID_ASN = new ASN1ObjectIdentifier(
			WIKID_KEY_OID_STR);

	public static final ASN1ObjectIdentifier WIKID_KEY_IV_OID_ASN = new ASN1ObjectIdentifier(
			WIKID_KEY_IV_OID_STR);

	public static final ASN1ObjectIdentifier WIKID_LICENSE_OID_ASN = new ASN1ObjectIdentifier(
			WIKID_LICENSE_OID_STR);

	/**
	 * This is the PKCS #9 extension-request attribute OID, under which a certificate request
	 * carries its requested extensions.
	 */
	public static final ASN1ObjectIdentifier CSR_EXTENSION_OID = new ASN1ObjectIdentifier(
			"1.2.840.113549.1.9.14");

	public static final String WES_LICENSE_TYPE = "WES1";
	
	public static final String WAS_LICENSE_TYPE = "WAS1";

	/**
	 * The map is keyed by extension OID, so adding an extension whose OID is already present
	 * replaces the earlier one.
	 */
	private Map<ASN1ObjectIdentifier, Extension> extensionMap;

	public WiKIDX509Extensions(byte[] wikidLicenseData, byte[] cryptoKey,
			byte[] algParams, String uuid, String type) {
		extensionMap = new HashMap<ASN1ObjectIdentifier, Extension>();
		this.wikidLicenseData = wikidLicenseData;
		this.cryptoKey = cryptoKey;
		this.algParams = algParams;
		this.uuid = uuid;
		this.type = type;
		// The strings become bytes in the platform default charset, so the stored bytes depend on
		// the JVM; a null uuid or type throws NullPointerException here.
		this.extensionMap.put(WIKID_UUID_OID_ASN, new Extension(WIKID_UUID_OID_ASN, false, this.getUuid().getBytes()));
		this.extensionMap.put(WIKID_TYPE_OID_ASN, new Extension(WIKID_TYPE_OID_ASN, false, this.getType().getBytes()));
		this.extensionMap.put(WIKID_KEY_OID_ASN, new Extension(WIKID_KEY_OID_ASN, false, this.getCryptoKey()));
		this.extensionMap.put(WIKID_KEY_IV_OID_ASN, new Extension(WIKID_KEY_IV_OID_ASN, false, this.getAlgParams()));
		this.extensionMap.put(WIKID_LICENSE_OID_ASN, new Extension(WIKID_LICENSE_OID_ASN, false, this.getWikidLicenseData()));
	}

	public WiKIDX509Extensions(byte[] wikidLicenseData, byte[] cryptoKey,
			byte[] algParams, Extension uuid, Extension type) {
		extensionMap = new HashMap<ASN1ObjectIdentifier, Extension>();
		this.wikidLicenseData = wikidLicenseData;
		this.cryptoKey = cryptoKey;
		this.algParams = algParams;
		this.uuid = this.uuid;
		this.type = this.type;
		// These ready-made extensions are stored under the fixed UUID and type OIDs, whatever
		// their own extension IDs are.
		this.extensionMap.put(WIKID_UUID_OID_ASN, uuid);
		this.extensionMap.put(WIKID_TYPE_OID_ASN, type);
		this.extensionMap.put(WIKID_KEY_OID_ASN, new Extension(WIKID_KEY_OID_ASN, false, this.getCryptoKey()));
		this.extensionMap.put(WIKID_KEY_IV_OID_ASN, new Extension(WIKID_KEY_IV_OID_ASN, false, this.getAlgParams()));
		this.extensionMap.put(WIKID_LICENSE_OID_ASN, new Extension(WIKID_LICENSE_OID_ASN, false, this.getWikidLicenseData()));
	}
	
	/**
	 * This constructor leaves every field null and the map empty; createLicenseExtensions fills
	 * them through the setters and addExtension.
	 */
	protected WiKIDX509Extensions()
	{
		extensionMap = new HashMap<ASN1ObjectIdentifier, Extension>();		
	}

	public Extension getExtension(ASN1ObjectIdentifier asn1oid) {
		return extensionMap.get(asn1oid);
	}

	private void addExtension(Extension ext) {
		extensionMap.put(ext.getExtnId(), ext);
	}

	public Collection<Extension> getExtensions() {
		// This is the map's live values view, so its order is unspecified and later additions show
		// through it.
		return extensionMap.values();
	}
	
	/**
	 * Start and end dates are written as millisecond epoch counts in text, and each ServerData
	 * becomes one server element with fqdn, uuid and type attributes; for example, totalUsers 50
	 * gives licensedUsers="50".
	 */
	public static WiKIDX509Extensions createLicenseExtensions(Date startDate, Date endDate, String uuid, String type, List<ServerData> servers, int totalUsers, String paymentTxId, String email, long clientID, PrivateKey signingKey) throws IOException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException {
		Document doc = DocumentHelper.createDocument();
		// Date.toString formats the generation date in the JVM's default time zone.
		Element rootElem = doc.addElement("license").addAttribute("generation-date", new Date().toString());
		Element validityElem = rootElem.addElement("validity");
		validityElem.addElement("start").addText(startDate.getTime() + "");
		validityElem.addElement("end").addText(endDate.getTime() + "");
		Element serversElem = rootElem.addElement("servers");
		for (ServerData data : servers)
		{
			serversElem.addElement("server").addAttribute("fqdn", data.getFqdn()).addAttribute("uuid", data.getUuid()).addAttribute("type", data.getType());
		}
		rootElem.addElement("users").addAttribute("licensedUsers", totalUsers + "");
		rootElem.addElement("paymenttx").addText(paymentTxId);
		rootElem.addElement("contact").addAttribute("email", email).addAttribute("clientID", clientID + "");
		String licenseXml = doc.asXML();
		WiKIDX509Extensions ext = new WiKIDX509Extensions();
		ext.setUuid(uuid);
		ext.setType(type);
		Key cryptoKey = genCipherKey();
		// The Bouncy Castle provider must be registered as "BC", or getInstance throws
		// NoSuchProviderException.
		Cipher cipher = Cipher.getInstance("AES/CFB8/PKCS5Padding", "BC");
		cipher.init(Cipher.ENCRYPT_MODE, cryptoKey);
		ext.setCryptoKey(encryptKey(cryptoKey, signingKey));
		ext.setWikidLicenseData(cipher.doFinal(licenseXml.getBytes()));
		// No IV was passed to init, so the cipher generated one; its parameters are read after
		// init and stored so the data can be decrypted later.
		ext.setAlgParams(cipher.getParameters().getEncoded());
		// The setters above must run first, because each extension is built from a getter; the
		// five calls can go in any order, since their OIDs differ.
		ext.addExtension(new Extension(WIKID_UUID_OID_ASN, false, ext.getUuid().getBytes()));
		ext.addExtension(new Extension(WIKID_TYPE_OID_ASN, false, ext.getType().getBytes()));
		ext.addExtension(new Extension(WIKID_KEY_OID_ASN, false, ext.getCryptoKey()));
		ext.addExtension(new Extension(WIKID_KEY_IV_OID_ASN, false, ext.getAlgParams()));
		ext.addExtension(new Extension(WIKID_LICENSE_OID_ASN, false, ext.getWikidLicenseData()));		
		return ext;
	}

	private static Key genCipherKey() {
		// Sixteen random bytes make a 128-bit AES key.
		byte[] rawCryptoKey = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(rawCryptoKey);

		return new SecretKeySpec(rawCryptoKey, "AES");
	}

	/**
	 * This encrypts the raw AES key bytes with RSA and PKCS #1 padding using the private key, so
	 * the matching public key recovers them; any exception is printed to standard error and null
	 * is returned.
	 */
	private static byte[] encryptKey(Key key, PrivateKey privateKey) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
			cipher.init(Cipher.ENCRYPT_MODE, privateKey);
			return cipher.doFinal(key.getEncoded());
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
		return null;
	}

	public byte[] getWikidLicenseData() {
		return wikidLicenseData;
	}

	public void setWikidLicenseData(byte[] wikidLicenseData) {
		this.wikidLicenseData = wikidLicenseData;
	}

	public byte[] getCryptoKey() {
		return cryptoKey;
	}

	public void setCryptoKey(byte[] cryptoKey) {
		this.cryptoKey = cryptoKey;
	}

	public byte[] getAlgParams() {
		return algParams;
	}

	public void setAlgParams(byte[] algParams) {
		this.algParams = algParams;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Each instance describes one licensed server and becomes one server element in the license
	 * XML.
	 */
	public static class ServerData {
		private String fqdn;
		private String uuid;
		private String type;
		
		public ServerData(String fqdn, String uuid, String type)
		{
			this.fqdn = fqdn;
			this.uuid = uuid;
			this.type = type;
		}

		public String getFqdn() {
			return fqdn;
		}

		public void setFqdn(String fqdn) {
			this.fqdn = fqdn;
		}

		public String getUuid() {
			return uuid;
		}

		public void setUuid(String uuid) {
			this.uuid = uuid;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
		
	}
}
