/*
 * Unit tests that pin the behaviour of CertUtil's certificate workflow: key generation,
 * self-signed CA certificates, license-tagged certification requests, signing those requests into
 * license certificates, reading the license XML and subject data back, DN parsing, encoding round
 * trips and PKCS12 key stores. makeCA runs once before any test and fills the static fixture that
 * every test reads and none changes. Requests go through shippedRequest as base64 DER, the form
 * signCSR expects, and signedLicense builds the standard license certificate that several tests
 * inspect.
 */
package com.belnovia.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

public class CertUtilTest {
    /**
     * The five custom extensions a license certificate carries; tests check that each is present,
     * non-critical, and copied byte for byte into the certificate.
     */
    private static final ASN1ObjectIdentifier[] LICENSE_OIDS = {
            WiKIDX509Extensions.WIKID_UUID_OID_ASN, WiKIDX509Extensions.WIKID_TYPE_OID_ASN,
            WiKIDX509Extensions.WIKID_KEY_OID_ASN, WiKIDX509Extensions.WIKID_KEY_IV_OID_ASN,
            WiKIDX509Extensions.WIKID_LICENSE_OID_ASN };
    /**
     * Uses every short name the DN helpers map (CN, OU, O, L, ST, C, E), so the parsing tests can
     * look up each attribute from one subject.
     */
    private static final X500Name SERVER_NAME =
            new X500Name("CN=auth.belnovia.test,OU=Ops,O=Belnovia QA,L=Berlin,ST=Berlin,C=DE,E=ops@belnovia.test");

    /**
     * Shared fixture, written only by makeCA; tests depend on it being set before they run and
     * must not reassign it, since JUnit gives no order between tests.
     */
    private static CertUtil util;
    private static KeyPair caKeys;
    private static KeyPair serverKeys;
    private static X509Certificate caCert;
    private static UUID serverUUID;
    private static List<WiKIDX509Extensions.ServerData> servers;

    @BeforeClass
    public static void makeCA() throws Exception {
        util = CertUtil.getInstance();
        // Key size 1024 is asserted back in the key generation test through the modulus bit
        // length.
        caKeys = util.generateKeys(1024);
        serverKeys = util.generateKeys(1024);
        caCert = util.makeSelfSignedCert(new X500Name("CN=Belnovia Test Root,O=Belnovia QA,C=DE"), caKeys);
        serverUUID = UUID.randomUUID();
        // Two servers in a fixed order: the first carries the fixture UUID and type WAS1, the
        // second a literal UUID and WES1; the license XML test expects them in this same order.
        servers = Arrays.asList(new WiKIDX509Extensions.ServerData("auth.belnovia.test", serverUUID.toString(), "WAS1"),
                new WiKIDX509Extensions.ServerData("backup.belnovia.test", "b-uuid", "WES1"));
    }

    private static String shippedRequest(PKCS10CertificationRequest request) throws Exception {
        // Base64 of the DER encoding, the textual form signCSR, decodeB64CSR and getSubjectData
        // accept.
        return util.b64Encode(request.getEncoded());
    }

    private static X509Certificate signedLicense() throws Exception {
        // Passing any non-null type yields WAS1 in the request, so the license built here is
        // tagged WAS1; it licenses 25 users with client ID 9001.
        PKCS10CertificationRequest request = util.createCertificationRequest(SERVER_NAME, serverKeys, serverUUID, "server");
        return util.signCSR(shippedRequest(request), caKeys, caCert, servers, 25, "PAY-2026-0042", "ops@belnovia.test", 9001L);
    }

    private static String requestValue(PKCS10CertificationRequest request, ASN1ObjectIdentifier oid) {
        // The extension octets are the raw UTF-8 bytes of the value, not a further DER wrapper, so
        // they turn straight into the string.
        return new String(util.getRequestExtensions(request).get(oid).getExtnValue().getOctets());
    }

    @Test
    public void generatesBouncyCastleRsaKeysOfTheGivenSize() throws Exception {
        KeyPair keys = util.generateKeys(1024);
        assertEquals("RSA", keys.getPublic().getAlgorithm());
        assertEquals(1024, ((RSAPublicKey) keys.getPublic()).getModulus().bitLength());
        // The private key's class name shows the pair came from the BouncyCastle provider, not the
        // JDK default.
        assertTrue(keys.getPrivate().getClass().getName().startsWith("org.bouncycastle."));
    }

    @Test
    public void makesSelfSignedCertificates() throws Exception {
        X500Principal name = new X500Principal(new X500Name("CN=Belnovia Test Root,O=Belnovia QA,C=DE").getEncoded());
        assertEquals("SHA256withRSA", caCert.getSigAlgName());
        assertEquals(name, caCert.getSubjectX500Principal());
        assertEquals(name, caCert.getIssuerX500Principal());
        caCert.verify(caKeys.getPublic());
        // The two-argument form gives a validity of one year: 365 × 86,400,000 ms = 31,536,000,000
        // ms between notBefore and notAfter.
        assertEquals(31536000000L, caCert.getNotAfter().getTime() - caCert.getNotBefore().getTime());

        Date start = new Date(1700000000000L);
        Date end = new Date(1800000000000L);
        // The five-argument overload must use the given dates and serial exactly, without rounding
        // or substituting them.
        X509Certificate cert = util.makeSelfSignedCert(new X500Name("CN=Second Root"), caKeys, start, end, BigInteger.valueOf(42));
        assertEquals(start, cert.getNotBefore());
        assertEquals(end, cert.getNotAfter());
        assertEquals(BigInteger.valueOf(42), cert.getSerialNumber());
    }

    @Test
    public void requestsCarryUuidAndTypeWhenShipped() throws Exception {
        PKCS10CertificationRequest request = util.decodeB64CSR(
                shippedRequest(util.createCertificationRequest(SERVER_NAME, serverKeys, serverUUID)));
        assertEquals(SERVER_NAME, request.getSubject());
        assertEquals(serverUUID.toString(), requestValue(request, WiKIDX509Extensions.WIKID_UUID_OID_ASN));
        // The three-argument form, with no type, defaults to WES1.
        assertEquals("WES1", requestValue(request, WiKIDX509Extensions.WIKID_TYPE_OID_ASN));
    }

    @Test
    public void requestTypeIsWasWhenATypeIsGivenAndWesOtherwise() throws Exception {
        PKCS10CertificationRequest typed = util.decodeB64CSR(
                shippedRequest(util.createCertificationRequest(SERVER_NAME, serverKeys, serverUUID, "anything")));
        // Any non-null type, whatever its text, maps to WAS1; null maps to WES1.
        assertEquals("WAS1", requestValue(typed, WiKIDX509Extensions.WIKID_TYPE_OID_ASN));
        PKCS10CertificationRequest untyped = util.decodeB64CSR(
                shippedRequest(util.createCertificationRequest(SERVER_NAME, serverKeys, serverUUID, null)));
        assertEquals("WES1", requestValue(untyped, WiKIDX509Extensions.WIKID_TYPE_OID_ASN));
        X500Principal principal = new X500Principal("CN=nc.belnovia.test, O=Belnovia QA");
        PKCS10CertificationRequest fromPrincipal = util.decodeB64CSR(
                shippedRequest(util.createCertificationRequest(principal, serverKeys, serverUUID)));
        // The principal overload must give the same DER subject back, compared as X500Principal to
        // ignore string formatting.
        assertEquals(principal, new X500Principal(fromPrincipal.getSubject().getEncoded()));
        assertEquals("WES1", requestValue(fromPrincipal, WiKIDX509Extensions.WIKID_TYPE_OID_ASN));
    }

    @Test
    public void signsARequestIntoALicenseCertificate() throws Exception {
        X509Certificate cert = signedLicense();
        cert.verify(caKeys.getPublic());
        assertEquals(caCert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        // Full PKIX path validation with the CA certificate as the only trust anchor; revocation
        // is switched off because neither CRLs nor OCSP are available here.
        PKIXParameters parameters = new PKIXParameters(Collections.singleton(new TrustAnchor(caCert, null)));
        parameters.setRevocationEnabled(false);
        CertPathValidator.getInstance("PKIX").validate(
                CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(cert)), parameters);
        assertEquals(new X500Principal(SERVER_NAME.getEncoded()), cert.getSubjectX500Principal());
        // The issued certificate carries the requester's public key from the request, not a key of
        // the CA.
        assertEquals(serverKeys.getPublic(), cert.getPublicKey());
        for(ASN1ObjectIdentifier oid : LICENSE_OIDS) {
            // getNonCriticalExtensionOIDs holds dotted-string OIDs, hence getId for the
            // comparison.
            assertTrue(cert.getNonCriticalExtensionOIDs().contains(oid.getId()));
        }
    }

    @Test
    public void signCSRRefusesATamperedRequest() throws Exception {
        byte[] encoded = util.createCertificationRequest(SERVER_NAME, serverKeys, serverUUID).getEncoded();
        // Flipping the lowest bit of the last byte changes the trailing signature bit string, so
        // the request's self-signature no longer verifies and signCSR must refuse it with
        // CertificateException.
        encoded[encoded.length - 1] ^= 1;
        try {
            util.signCSR(util.b64Encode(encoded), caKeys, caCert, servers, 25, "PAY", "ops@belnovia.test", 1L);
            fail("a request with a broken signature was signed");
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void makesLicensedCertsFromSubjectDataAndEveryExtensionHandedIn() throws Exception {
        Date start = new Date(1700000000000L);
        Date end = new Date(1800000000000L);
        SubjectPublicKeyInfo keyInfo = SubjectPublicKeyInfo.getInstance(serverKeys.getPublic().getEncoded());
        WiKIDX509Extensions created = WiKIDX509Extensions.createLicenseExtensions(start, end, "u-1", "WAS1", servers, 5,
                "PAY", "ops@belnovia.test", 7L, caKeys.getPrivate());
        // In this constructor the three byte arrays become the license and key-related extension
        // values and the strings become UUID and type; the last asserts show the first array lands
        // under the license OID.
        WiKIDX509Extensions fromStrings = new WiKIDX509Extensions(new byte[] {1}, new byte[] {2}, new byte[] {3}, "u-2", "WES1");
        // Reuses the UUID and type extensions built above, so the UUID here stays u-2 while the
        // byte values change.
        WiKIDX509Extensions fromExtensions = new WiKIDX509Extensions(new byte[] {4}, new byte[] {5}, new byte[] {6},
                fromStrings.getExtension(WiKIDX509Extensions.WIKID_UUID_OID_ASN),
                fromStrings.getExtension(WiKIDX509Extensions.WIKID_TYPE_OID_ASN));
        for(WiKIDX509Extensions extensions : Arrays.asList(created, fromStrings, fromExtensions)) {
            X509Certificate cert = util.createLicensedCert(start, end, SERVER_NAME, keyInfo, caKeys, caCert, extensions);
            cert.verify(caKeys.getPublic());
            assertEquals(start, cert.getNotBefore());
            assertEquals(end, cert.getNotAfter());
            assertEquals(caCert.getSubjectX500Principal(), cert.getIssuerX500Principal());
            assertEquals(new X500Principal(SERVER_NAME.getEncoded()), cert.getSubjectX500Principal());
            assertEquals(serverKeys.getPublic(), cert.getPublicKey());
            // Each way of building the extension set yields exactly the five license extensions,
            // no more.
            assertEquals(LICENSE_OIDS.length, extensions.getExtensions().size());
            for(ASN1ObjectIdentifier oid : LICENSE_OIDS) {
                // getExtensionValue returns the extension value as a DER OCTET STRING, which is
                // what getExtnValue().getEncoded() yields, so the bytes match only if
                // createLicensedCert copied the extension unchanged.
                assertArrayEquals(extensions.getExtension(oid).getExtnValue().getEncoded(), cert.getExtensionValue(oid.getId()));
            }
        }
        assertEquals("u-2", new String(fromExtensions.getExtension(WiKIDX509Extensions.WIKID_UUID_OID_ASN).getExtnValue().getOctets()));
        assertArrayEquals(new byte[] {4}, fromExtensions.getExtension(WiKIDX509Extensions.WIKID_LICENSE_OID_ASN).getExtnValue().getOctets());
    }

    @Test
    public void readsTheLicenseBackWithTheCaKeyOnly() throws Exception {
        X509Certificate cert = signedLicense();
        // The license XML is read with the CA public key alone; the attempt with the server key
        // further down must throw GeneralSecurityException.
        Element license = DocumentHelper.parseText(util.extractLicenseXML(cert, caKeys.getPublic())).getRootElement();
        long start = Long.parseLong(license.element("validity").elementText("start"));
        long end = Long.parseLong(license.element("validity").elementText("end"));
        // X.509 validity keeps whole seconds, so the millisecond start in the XML is truncated
        // before comparing: 1700000000123 / 1000 * 1000 = 1700000000000.
        assertEquals(cert.getNotBefore().getTime(), start / 1000 * 1000);
        // The license's own validity span is one year in milliseconds, the same span as the
        // default certificate.
        assertEquals(31536000000L, end - start);
        List<Element> serverElements = license.element("servers").elements("server");
        assertEquals(2, serverElements.size());
        assertEquals("auth.belnovia.test", serverElements.get(0).attributeValue("fqdn"));
        assertEquals(serverUUID.toString(), serverElements.get(0).attributeValue("uuid"));
        assertEquals("WAS1", serverElements.get(0).attributeValue("type"));
        assertEquals("backup.belnovia.test", serverElements.get(1).attributeValue("fqdn"));
        // The user count, payment reference, contact email and client ID come from the signCSR
        // arguments in signedLicense, stored as text.
        assertEquals("25", license.element("users").attributeValue("licensedUsers"));
        assertEquals("PAY-2026-0042", license.elementText("paymenttx"));
        assertEquals("ops@belnovia.test", license.element("contact").attributeValue("email"));
        assertEquals("9001", license.element("contact").attributeValue("clientID"));

        try {
            util.extractLicenseXML(cert, serverKeys.getPublic());
            fail("the license was read with another key");
        } catch (GeneralSecurityException expected) {
        }
    }

    @Test
    public void makesNetworkControllerCertsSignedByTheCa() throws Exception {
        X500Name subject = new X500Name("CN=nc.belnovia.test,O=Belnovia QA");
        // Passing a serial fixes it; the certificate must be a non-CA (basic constraints -1),
        // issued by the CA and expiring when the CA certificate expires.
        X509Certificate cert = util.makeNCcert(serverKeys, subject, caCert, caKeys.getPrivate(), BigInteger.TEN);
        cert.verify(caKeys.getPublic());
        assertEquals(caCert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        assertEquals(BigInteger.TEN, cert.getSerialNumber());
        assertEquals(-1, cert.getBasicConstraints());
        assertEquals(caCert.getNotAfter(), cert.getNotAfter());
        assertEquals(new X500Principal(subject.getEncoded()), cert.getSubjectX500Principal());

        long before = System.currentTimeMillis();
        // Without a serial, the serial is the current time in milliseconds, so it must fall
        // between the clock readings taken just before and just after the call.
        BigInteger serial = util.makeNCcert(serverKeys, subject, caCert, caKeys.getPrivate()).getSerialNumber();
        assertTrue(serial.longValue() >= before && serial.longValue() <= System.currentTimeMillis());
    }

    @Test
    public void readsSubjectDataFromACertificate() throws Exception {
        X509Certificate cert = signedLicense();
        CertUtil.SubjectData data = util.getSubjectData(util.b64Encode(cert.getEncoded()));
        // Input parsed as a certificate reports format CERT, and its start and end come from the
        // certificate's validity.
        assertEquals(CertUtil.SubjectData.Format.CERT, data.getFromFormat());
        assertEquals(serverKeys.getPublic(), data.getPublicKey());
        assertEquals(cert.getSubjectX500Principal(), new X500Principal(data.getSubjectName().getEncoded()));
        assertEquals(serverUUID.toString(), data.getUuid());
        assertEquals("WAS1", data.getType());
        assertEquals(cert.getNotBefore(), data.getStart());
        assertEquals(cert.getNotAfter(), data.getEnd());
        // getDNPart ignores case and accepts both EmailAddress and E for the email attribute.
        assertEquals("auth.belnovia.test", data.getDNPart("cn"));
        assertEquals("ops@belnovia.test", data.getDNPart("EmailAddress"));
        assertEquals("ops@belnovia.test", data.getDNPart("E"));
        assertEquals("Berlin", data.getDNPart("l"));
        CertUtil.SubjectData full = new CertUtil.SubjectData(data.getPublicKey(), data.getSubjectName(), data.getUuid(),
                data.getType(), data.getFromFormat(), data.getStart(), data.getEnd());
        // Rebuilding SubjectData from its parts must give the same SubjectPublicKeyInfo as the
        // parsed one.
        assertEquals(data.getSubjectPublicKeyInfo(), full.getSubjectPublicKeyInfo());
    }

    @Test
    public void readsSubjectDataFromAPemRequest() throws Exception {
        // PEM armour with header and footer lines is accepted as well as bare base64, and yields
        // format CSR.
        String pem = "-----BEGIN CERTIFICATE REQUEST-----\n"
                + shippedRequest(util.createCertificationRequest(SERVER_NAME, serverKeys, serverUUID, null))
                + "\n-----END CERTIFICATE REQUEST-----\n";
        CertUtil.SubjectData data = util.getSubjectData(pem);
        assertEquals(CertUtil.SubjectData.Format.CSR, data.getFromFormat());
        assertEquals(serverKeys.getPublic(), data.getPublicKey());
        // DER encodings are compared so that attribute order and values must match exactly.
        assertArrayEquals(SERVER_NAME.getEncoded(), data.getSubjectName().getEncoded());
        assertEquals(serverUUID.toString(), data.getUuid());
        assertEquals("WES1", data.getType());
        assertEquals("DE", data.getDNPart("c"));
    }

    @Test
    public void subjectDataWithoutTheLicenseOidsGetsARandomUuidAndWes() throws Exception {
        CertUtil.SubjectData fromCert = util.getSubjectData(util.b64Encode(caCert.getEncoded()));
        // A request built straight with BouncyCastle has no license extensions; the CA certificate
        // lacks them too.
        PKCS10CertificationRequest plainRequest = new JcaPKCS10CertificationRequestBuilder(SERVER_NAME, serverKeys.getPublic())
                .build(new JcaContentSignerBuilder(CertUtil.SIG_ALG).build(serverKeys.getPrivate()));
        CertUtil.SubjectData fromRequest = util.getSubjectData(shippedRequest(plainRequest));
        for(CertUtil.SubjectData data : Arrays.asList(fromCert, fromRequest)) {
            // When the UUID extension is missing, getSubjectData supplies a value that must parse
            // as a UUID, and the type falls back to WES1.
            assertNotNull(UUID.fromString(data.getUuid()));
            assertEquals("WES1", data.getType());
        }
    }

    @Test
    public void parsesDistinguishedNames() throws Exception {
        // A plus sign inside a value stays part of that value instead of starting a multi-valued
        // RDN, so the name has two RDNs.
        X500Name name = util.getWikidX500Name("CN=Smith+Sons, O=Belnovia QA");
        assertEquals(2, name.getRDNs().length);
        assertEquals("Smith+Sons", name.getRDNs()[0].getFirst().getValue().toString());

        Map<String, String> parts = CertUtil.getDistinguishedNameParts(new X500Principal(SERVER_NAME.getEncoded()));
        assertEquals("auth.belnovia.test", parts.get("CN"));
        assertEquals("Ops", parts.get("OU"));
        assertEquals("Belnovia QA", parts.get("O"));
        assertEquals("Berlin", parts.get("L"));
        assertEquals("Berlin", parts.get("ST"));
        assertEquals("DE", parts.get("C"));
        assertEquals("ops@belnovia.test", parts.get("E"));
        // A null name yields an empty map rather than an exception.
        assertEquals(Collections.emptyMap(), CertUtil.getDistinguishedNameParts((X500Name) null));
    }

    @Test
    public void encodesAndDecodesFaithfully() throws Exception {
        X509Certificate cert = signedLicense();
        assertEquals(cert, util.decodeB64Cert(util.b64Encode(cert.getEncoded())));
        assertEquals(cert, util.decodeCert(cert.getEncoded()));
        PKCS10CertificationRequest request = util.createCertificationRequest(SERVER_NAME, serverKeys, serverUUID);
        assertEquals(request, util.decodeB64CSR(shippedRequest(request)));
        SubjectPublicKeyInfo keyInfo = SubjectPublicKeyInfo.getInstance(serverKeys.getPublic().getEncoded());
        assertEquals(serverKeys.getPublic(), util.keyFromInfo(keyInfo));
        // toASN1Primitive must preserve the exact DER bytes when re-encoded.
        assertArrayEquals(cert.getEncoded(), CertUtil.toASN1Primitive(cert.getEncoded()).getEncoded());
        byte[] uuidExtension = CertUtil.getExtensionBytes(cert, WiKIDX509Extensions.WIKID_UUID_OID_STR);
        // getExtensionBytes returns the OCTET STRING-wrapped value; unwrapping it gives the UUID
        // string's bytes.
        assertArrayEquals(serverUUID.toString().getBytes(), DEROctetString.getInstance(uuidExtension).getOctets());
        try {
            // Three bytes that are no DER certificate must raise CertificateException.
            util.decodeCert(new byte[] {1, 2, 3});
            fail("bytes that are no certificate were decoded");
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void makesAPkcs12KeyStore() throws Exception {
        char[] password = "changeit".toCharArray();
        X509Certificate[] chain = { signedLicense(), caCert };
        // The store is PKCS12 and keeps the private key and the full chain, leaf first then CA,
        // under the alias and password given.
        KeyStore store = CertUtil.makeKeystore("server", serverKeys.getPrivate(), password, chain);
        assertEquals("PKCS12", store.getType());
        assertEquals(serverKeys.getPrivate(), store.getKey("server", password));
        assertArrayEquals(chain, store.getCertificateChain("server"));
    }

    @Test
    public void decodesTheBuiltInSelfSignedCaCert() throws Exception {
        // The built-in CA certificate must be self-issued and verify with its own public key.
        X509Certificate cert = CertUtil.getV4CACert();
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        cert.verify(cert.getPublicKey());
    }
}
