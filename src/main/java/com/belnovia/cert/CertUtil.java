/*
 * Builds, signs and reads RSA X.509 certificates and PKCS#10 requests with the Bouncy Castle
 * library, along with license data stored in custom certificate extensions. Each signing path
 * converts a JCA RSA CRT private key into Bouncy Castle lightweight parameters and signs a builder
 * with SHA256withRSA. It then re-parses the encoded result through a CertificateFactory, so
 * callers get a standard X509Certificate. Requests from createCertificationRequest carry a UUID
 * and a server type as extension-request attributes, which getRequestExtensions and getSubjectData
 * read back and signCSR feeds into WiKIDX509Extensions. License payloads are read by
 * RSA-decrypting an AES key with the CA public key and then AES-decrypting the license bytes.
 * Creating the singleton registers the Bouncy Castle provider, which every call that names the
 * "BC" provider depends on.
 */
package com.belnovia.cert;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;

/**
 * Singleton helper whose instance methods keep no per-call state; the shared state is the provider
 * registration done at class initialization and the static DN-key lookup table used by
 * SubjectData.getDNPart.
 */
public class CertUtil {
    /**
     * Created during class initialization, so touching any static member of CertUtil (for example
     * getV4CACert) runs the constructor and registers the provider first.
     */
    private static CertUtil ourInstance = new CertUtil();
    /**
     * Every signing method resolves this name with DefaultSignatureAlgorithmIdentifierFinder and
     * derives the digest identifier from it, so changing this one string changes both.
     */
    public static final String SIG_ALG = "SHA256withRSA";
    /**
     * Algorithm name for the KeyFactory that rebuilds public keys from SubjectPublicKeyInfo; a
     * non-RSA key info fails there with InvalidKeySpecException.
     */
    public static final String KEY_TYPE = "RSA";
    /**
     * Factory type used to turn built certificate holders and decoded bytes into JCA certificates.
     */
    public static final String CERT_TYPE = "X509";
    public static final String INTERMEDIATE_KEY_ALIAS = "intca";
    /**
     * Base64 text of a DER certificate, split by newline characters; getV4CACert passes it to
     * Base64.decode with the line breaks included.
     */
    public static final String WIKID_CA_CERT = "MIIHHTCCBQWgAwIBAgIBATANBgkqhkiG9w0BAQ0FADCBvzELMAkGA1UEBhMCVVMx\n" +
                                               "EDAOBgNVBAgTB0dlb3JnaWExEDAOBgNVBAcTB0F0bGFudGExGzAZBgNVBAoTEldp\n" +
                                               "S0lEIFN5c3RlbXMgSW5jLjEdMBsGA1UECxMUQ2VydGlmaWNhdGUgU2VydmljZXMx\n" +
                                               "LDAqBgNVBAMTI1dpS0lEIFN5c3RlbXMgQ2VydGlmaWNhdGUgQXV0aG9yaXR5MSIw\n" +
                                               "IAYJKoZIhvcNAQkBFhNjYUB3aWtpZHN5c3RlbXMuY29tMB4XDTE0MDkxNzIzMTE1\n" +
                                               "NloXDTM0MDkxMjIzMTE1Nlowgb8xCzAJBgNVBAYTAlVTMRAwDgYDVQQIEwdHZW9y\n" +
                                               "Z2lhMRAwDgYDVQQHEwdBdGxhbnRhMRswGQYDVQQKExJXaUtJRCBTeXN0ZW1zIElu\n" +
                                               "Yy4xHTAbBgNVBAsTFENlcnRpZmljYXRlIFNlcnZpY2VzMSwwKgYDVQQDEyNXaUtJ\n" +
                                               "RCBTeXN0ZW1zIENlcnRpZmljYXRlIEF1dGhvcml0eTEiMCAGCSqGSIb3DQEJARYT\n" +
                                               "Y2FAd2lraWRzeXN0ZW1zLmNvbTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoC\n" +
                                               "ggIBALuC0redGU8B5DK8dvUpTBZ6M9NOOLjfrNUyjVibnHAX1mxeck4sRHJZj50o\n" +
                                               "uFJPvDv6jAncp4lt4/U5nHYgJfPp87TyGgr9BBq1UqkonwdUCYHkz+SfHC49G9sG\n" +
                                               "j9xtUPr2HEHLDxfHH66AEo4j3GFAz6fUqLOs81Zs9c5dD6N7NYPXmFmFRyZKjBXl\n" +
                                               "O4zJysi+2lznuZefuo4UGBUl0fB5rOWUBXfR19hLBV7iKDsDPwjtq6rpCnR5hRLi\n" +
                                               "c2uzjZwSvVoM1gBN2JfXFeasBSK0ZLOQYQ3Iqw9h2Nj/xmkY6Mq1XzTmLoUw0oz2\n" +
                                               "thEwKNf9BfeEkn3T/5JMcDwnXY/GccNshweVV8sxSICJLOWfHzTiJclBVZmO5g4x\n" +
                                               "PFrB3IIWFZ25j9iCSsusxQd9SpeRaMRDjbP+3SM37NqRdlW/NsKkEtHKOwMLTnk5\n" +
                                               "SX3H3pZgCTsVAXsf5/uNEUK3Z0g7QLdR7rfu/X8xRzzLahdUS0lLlyEoD2e02oEo\n" +
                                               "4R7kF5i7Imnh2BNOudX7iULCeF1vFlB4iohk/tI8f3ROm9q77O3n/EhoVRNm1SmC\n" +
                                               "U9JbuRYrWdOote/l6X8TQeVWWOXDJr60acBFZa51St6YRsHEMILquV2PzOHHxYxo\n" +
                                               "d46E4xchiqx1/zt0atj2y3sd5KIUWxcGpSs5QN7rRcc+dt//AgMBAAGjggEgMIIB\n" +
                                               "HDAdBgNVHQ4EFgQUUrOhAqtHaau460+NcsvC2QAJ6YAwgewGA1UdIwSB5DCB4YAU\n" +
                                               "UrOhAqtHaau460+NcsvC2QAJ6YChgcWkgcIwgb8xCzAJBgNVBAYTAlVTMRAwDgYD\n" +
                                               "VQQIEwdHZW9yZ2lhMRAwDgYDVQQHEwdBdGxhbnRhMRswGQYDVQQKExJXaUtJRCBT\n" +
                                               "eXN0ZW1zIEluYy4xHTAbBgNVBAsTFENlcnRpZmljYXRlIFNlcnZpY2VzMSwwKgYD\n" +
                                               "VQQDEyNXaUtJRCBTeXN0ZW1zIENlcnRpZmljYXRlIEF1dGhvcml0eTEiMCAGCSqG\n" +
                                               "SIb3DQEJARYTY2FAd2lraWRzeXN0ZW1zLmNvbYIBATAMBgNVHRMEBTADAQH/MA0G\n" +
                                               "CSqGSIb3DQEBDQUAA4ICAQAq1lU/V4KFlmL8Fzpke2SeUAlv4gSQy9auAWKz1PBw\n" +
                                               "jQ6YeDxJ1OvBTMv8I+xV4LpBVi9iByXHpIiVE1etVRqTbKZ9tC6SnkDrCZANZJ81\n" +
                                               "ZMZbXgEyEIP3Cw0y/XiC8QfisiGuc2h7cJlBzrXq5UPxQMTLE/QFEJcEzZB5PSW/\n" +
                                               "z6rhvCUKmMi9m1R6KmahC+caqdlLot8m0qZcx8t+aN6WUk6lIDS8wlhOHRDpIHNX\n" +
                                               "X4EF8RlIgJfKm7ER0bTR2ynQdcORwuyeWWx9DE6K3aGTUoYuMPdu/0Q76SVMfKmc\n" +
                                               "B8ljNLtrS+A0zYhrM3l8wwVK+QcH0RDoQz+69JPCsFXKaVz89v8I8WGBNhTbagnz\n" +
                                               "BZYfDBOVXYn4au0b/OkLVoKtxGqBK5by3XU+DwLXkUrrMZneXMPijF8EL7CIwCYQ\n" +
                                               "TNB6HSqe5a3gRKGLZpogIn4fSNxmSeV9PHwx778o+7OMKGRnwB+Sdrz85ZDkzZ99\n" +
                                               "3Gsg8IjBkSaLEjUH4+CSsUmz5SNy3NEyjUM3j1C5FQbXR8q7zuzXoYJYoaBm9dKF\n" +
                                               "EtmZ11hoYg6R9DOHoXyNqQ6me1gZHE2IeMvdtFymNxoZYpXSRaXJEsOBMZATE6xd\n" +
                                               "tRItbKPq7CWGc1s9/B+K4ALozK2fw5Lr5GQcbv+FVNRTzn/89CfNcbExttagIzN7\n" +
                                               "4g==\n";

    /**
     * Returns the instance created at class initialization; static initialization is thread-safe
     * in Java, so no locking is involved.
     */
    public static CertUtil getInstance() { return ourInstance; }
    /**
     * Private, so ourInstance stays the only instance.
     */
    private CertUtil() {
        // Security.addProvider leaves the list unchanged if a provider of the same name is already
        // installed, so a repeated registration has no effect.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Generate an RSA keypair of the given size.
     * @param keyStrength key size in bits
     * @return the generated keypair
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     */
    public KeyPair generateKeys(int keyStrength) throws NoSuchProviderException, NoSuchAlgorithmException {
        // Asks for the generator from the provider named "BC", which throws
        // NoSuchProviderException unless that provider is registered, as the constructor does.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance( "RSA", "BC" );
        // keyStrength is the modulus size in bits, e.g. 2048 gives a 2048-bit modulus; a fresh
        // SecureRandom supplies the randomness.
        kpg.initialize( keyStrength, new SecureRandom() );
        return kpg.generateKeyPair();
    }

    /**
     * Convenience form: validity starts now and lasts 365 days, and the serial is the current time
     * in milliseconds since the epoch.
     */
    public X509Certificate makeSelfSignedCert(X500Name name, KeyPair keys) throws OperatorCreationException,
                                                                CertificateException, IOException {
        // The serial is taken from the clock, so certificates made in different milliseconds get
        // different serials.
        BigInteger serial = BigInteger.valueOf(new Date().getTime());
        Date notBefore = new Date();
        // 31,536,000,000 ms is 365 × 86,400,000 ms, which is exactly 365 days with no adjustment
        // for leap days.
        Date notAfter = new Date(notBefore.getTime() + 31536000000L);

        return makeSelfSignedCert(name, keys, notBefore, notAfter, serial);
    }

    /**
     * Self-signed: the same name is passed as both issuer and subject, and the private half of the
     * pair signs the certificate that carries its public half. No extensions are added on this
     * path.
     */
    public X509Certificate makeSelfSignedCert(X500Name name, KeyPair keys, Date startDate, Date expireDate, BigInteger serial) throws
            OperatorCreationException, CertificateException, IOException {

        // The public key's encoded form is SubjectPublicKeyInfo DER, so it parses straight into
        // the Bouncy Castle structure.
        X509v3CertificateBuilder certBuilder =
                new X509v3CertificateBuilder(name, serial, startDate, expireDate, name,
                  SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));

        SignatureAlgorithmIdentifierFinder algFinder = new DefaultSignatureAlgorithmIdentifierFinder();
        AlgorithmIdentifier sigAlg = algFinder.find(SIG_ALG);
        // The digest identifier is looked up from the signature identifier, so for SHA256withRSA
        // it names SHA-256, which the RSA signer builder takes separately.
        AlgorithmIdentifier digAlg = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlg);

        // The cast requires a CRT-form RSA private key; any other key type throws
        // ClassCastException here.
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey)keys.getPrivate();
        // Copies all eight CRT components into lightweight parameters, because
        // BcRSAContentSignerBuilder builds from those and not from JCA key objects.
        RSAPrivateCrtKeyParameters pivateKeyParameters =
                new RSAPrivateCrtKeyParameters(privateKey.getModulus(), privateKey.getPublicExponent(), privateKey.getPrivateExponent(), privateKey.getPrimeP(),
                        privateKey.getPrimeQ(), privateKey.getPrimeExponentP(), privateKey.getPrimeExponentQ(), privateKey.getCrtCoefficient());

        // The signer computes the signature over the to-be-signed certificate when the builder is
        // built below.
        ContentSigner signer = new BcRSAContentSignerBuilder(sigAlg, digAlg).build(pivateKeyParameters);

        CertificateFactory certificateFactory = CertificateFactory.getInstance(CERT_TYPE);
        X509CertificateHolder certificateHolder = certBuilder.build(signer);

        // Re-parses the DER encoding so callers get a JCA X509Certificate instead of the Bouncy
        // Castle holder.
        return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certificateHolder.getEncoded()));
   }

    /**
     * Issues a license certificate for a request. The request's signature must first verify with
     * its own embedded key. The certificate then gets the request's subject and key, the CA's
     * subject as issuer, 365 days of validity, CA basic constraints, key identifiers, key usage
     * and the license extensions, and is signed with signingKeys.
     */
    public X509Certificate signCSR(String b64CSR, KeyPair signingKeys, X509Certificate cacert, List<WiKIDX509Extensions.ServerData> serversData,
                                   int totalUsers, String paymentTxId, String emailAddress, long clientAccountId) throws
            IOException, CertificateException, NoSuchAlgorithmException, OperatorCreationException,
            IllegalBlockSizeException, InvalidKeyException, NoSuchProviderException, NoSuchPaddingException, BadPaddingException {

        // Expects bare base64 DER; PEM header lines are not stripped on this path, unlike in
        // getSubjectData.
        PKCS10CertificationRequest request = decodeB64CSR(b64CSR);
        try {
            // Verifying with the public key inside the request shows that the requester holds the
            // matching private key; a failed check becomes a CertificateException.
            if(!request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC")
                    .build(request.getSubjectPublicKeyInfo()))) {
                throw new CertificateException("Certification request signature is not valid.");
            }
        } catch (PKCSException e) {
            // Bouncy Castle verification errors are rethrown as CertificateException, so a bad
            // request reaches callers as one exception type.
            throw new CertificateException("Could not verify certification request signature.", e);
        }

        X500Name subject = request.getSubject();

        // The CA subject is read from its DER encoding with WiKIDX500NameStyle, so the issuer name
        // keeps the same encoded form as cacert's subject.
        X500Name issuer = X500Name.getInstance(WiKIDX500NameStyle.INSTANCE, cacert.getSubjectX500Principal().getEncoded());
        // Serial from the current time in milliseconds, as in makeSelfSignedCert.
        BigInteger serial = BigInteger.valueOf(new Date().getTime());
        Date notBefore = new Date();
        // 365 days (31,536,000,000 ms) from now; the same two dates are passed into the license
        // extensions below.
        Date notAfter = new Date(notBefore.getTime() + 31536000000L);

        SubjectPublicKeyInfo subjecPublicKeyInfo = request.getSubjectPublicKeyInfo();

        JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();

        X509v3CertificateBuilder certBuilder =
                new X509v3CertificateBuilder(issuer, serial, notBefore, notAfter, subject, subjecPublicKeyInfo);
        // BasicConstraints(true) marks the issued certificate as a CA, unlike makeNCcert, which
        // issues an end-entity certificate; all four standard extensions here are non-critical.
        certBuilder.addExtension(Extension.basicConstraints, false, new BasicConstraints(true));
        // The authority key identifier is computed from cacert, which links the new certificate to
        // its issuer.
        certBuilder.addExtension(Extension.authorityKeyIdentifier, false, extensionUtils.createAuthorityKeyIdentifier(cacert));
        // The subject key identifier is computed from the request's key info, not from the signing
        // keys.
        certBuilder.addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(subjecPublicKeyInfo));
        // Six usage bits, including keyCertSign and cRLSign, which go with the CA flag above.
        certBuilder.addExtension(Extension.keyUsage, false, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment
                | KeyUsage.keyAgreement | KeyUsage.keyCertSign | KeyUsage.cRLSign));

        // Collects the extensions that the requester put into the request attributes, keyed by
        // OID.
        Map<ASN1ObjectIdentifier, Extension> extensionMap = getRequestExtensions(request);

        // The request must carry both the UUID and the type extension; if either is missing, get
        // returns null and the call fails with NullPointerException. The bytes become text in the
        // platform default charset, which mirrors how createAttribute encodes them with
        // getBytes().
        String uuid = new String(extensionMap.get(WiKIDX509Extensions.WIKID_UUID_OID_ASN).getExtnValue().getOctets());
        String type = new String(extensionMap.get(WiKIDX509Extensions.WIKID_TYPE_OID_ASN).getExtnValue().getOctets());

        // The license extensions receive the same validity dates and the signing private key.
        WiKIDX509Extensions wiKIDX509Extensions =
                WiKIDX509Extensions.createLicenseExtensions(notBefore, notAfter, uuid, type, serversData, totalUsers,
                        paymentTxId, emailAddress, clientAccountId, signingKeys.getPrivate());

        // Each generated extension is appended after the four standard ones.
        for(Extension extension : wiKIDX509Extensions.getExtensions()) {
            certBuilder.addExtension(extension);
        }

        // Same SHA256withRSA signer setup as makeSelfSignedCert, but with the issuer's key in
        // place of the subject's.
        SignatureAlgorithmIdentifierFinder algFinder = new DefaultSignatureAlgorithmIdentifierFinder();
        AlgorithmIdentifier sigAlg = algFinder.find(SIG_ALG);
        AlgorithmIdentifier digAlg = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlg);

        // signingKeys must hold a CRT-form RSA private key, otherwise ClassCastException.
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) signingKeys.getPrivate();
        RSAPrivateCrtKeyParameters pivateKeyParameters =
                new RSAPrivateCrtKeyParameters(privateKey.getModulus(), privateKey.getPublicExponent(), privateKey.getPrivateExponent(), privateKey.getPrimeP(),
                        privateKey.getPrimeQ(), privateKey.getPrimeExponentP(), privateKey.getPrimeExponentQ(), privateKey.getCrtCoefficient());

        ContentSigner signer = new BcRSAContentSignerBuilder(sigAlg, digAlg).build(pivateKeyParameters);

        CertificateFactory certificateFactory = CertificateFactory.getInstance(CERT_TYPE);
        // Building signs the certificate with the issuer key.
        X509CertificateHolder certificateHolder = certBuilder.build(signer);

        // The round trip through CertificateFactory yields a JCA certificate.
        return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certificateHolder.getEncoded()));
    }

    /**
     * Like signCSR, but with no request: the caller supplies the subject, key info, validity
     * window and ready-made license extensions, so nothing is verified and the dates are used as
     * given.
     */
    public X509Certificate createLicensedCert(Date notBefore, Date notAfter, X500Name subject, SubjectPublicKeyInfo subjecPublicKeyInfo,
                                              KeyPair signingKeys, X509Certificate cacert, WiKIDX509Extensions wiKIDX509Extensions) throws
            IOException, CertificateException, NoSuchAlgorithmException, OperatorCreationException,
            IllegalBlockSizeException, InvalidKeyException, NoSuchProviderException, NoSuchPaddingException,
            BadPaddingException {

        // Issuer taken from cacert's encoded subject, read with WiKIDX500NameStyle.
        X500Name issuer = X500Name.getInstance(WiKIDX500NameStyle.INSTANCE, cacert.getSubjectX500Principal().getEncoded());
        // Serial from the current time in milliseconds.
        BigInteger serial = BigInteger.valueOf(new Date().getTime());

        JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
        X509v3CertificateBuilder certBuilder =
                new X509v3CertificateBuilder(issuer, serial, notBefore, notAfter, subject, subjecPublicKeyInfo);
        // Same CA flag, key identifiers and six-bit key usage as signCSR, so certificates from
        // both paths carry the same standard extensions.
        certBuilder.addExtension(Extension.basicConstraints, false, new BasicConstraints(true));
        certBuilder.addExtension(Extension.authorityKeyIdentifier, false, extensionUtils.createAuthorityKeyIdentifier(cacert));
        certBuilder.addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(subjecPublicKeyInfo));
        certBuilder.addExtension(Extension.keyUsage, false, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment
                | KeyUsage.keyAgreement | KeyUsage.keyCertSign | KeyUsage.cRLSign));

        // Appends every extension from the supplied object after the standard ones.
        for(Extension extension : wiKIDX509Extensions.getExtensions()) {
            certBuilder.addExtension(extension);
        }

        SignatureAlgorithmIdentifierFinder algFinder = new DefaultSignatureAlgorithmIdentifierFinder();
        AlgorithmIdentifier sigAlg = algFinder.find(SIG_ALG);
        AlgorithmIdentifier digAlg = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlg);

        // Requires a CRT-form RSA private key.
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) signingKeys.getPrivate();

        RSAPrivateCrtKeyParameters pivateKeyParameters =
                new RSAPrivateCrtKeyParameters(privateKey.getModulus(), privateKey.getPublicExponent(), privateKey.getPrivateExponent(), privateKey.getPrimeP(),
                        privateKey.getPrimeQ(), privateKey.getPrimeExponentP(), privateKey.getPrimeExponentQ(), privateKey.getCrtCoefficient());

        ContentSigner signer = new BcRSAContentSignerBuilder(sigAlg, digAlg).build(pivateKeyParameters);

        CertificateFactory certificateFactory = CertificateFactory.getInstance(CERT_TYPE);
        // Signs the TBS certificate with the signing key; the result is converted to a JCA
        // certificate below.
        X509CertificateHolder certificateHolder = certBuilder.build(signer);

        return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certificateHolder.getEncoded()));
    }

    /**
     * Every '+' gets a backslash before the name is parsed with WiKIDX500NameStyle, so a '+' is
     * read as part of a value and not as a multi-valued RDN separator; for example "CN=a+b"
     * becomes "CN=a\+b" and yields one CN attribute instead of two.
     */
    public X500Name getWikidX500Name(String dnString) {
        // Escape plus signs in the DN
        dnString = dnString.replace("+", "\\+");
        return new X500Name(WiKIDX500NameStyle.INSTANCE, dnString);
    }

    /**
     * Any non-null serverType selects "WAS1" and null selects "WES1"; the text of serverType
     * itself is not written into the request.
     */
    public PKCS10CertificationRequest createCertificationRequest(X500Name subject, KeyPair keys, UUID serverUUID, String serverType) throws OperatorCreationException {
        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, keys.getPublic());
        String servTyp = (serverType == null ? "WES1" : "WAS1"); //A WES unless a server type is given
        // buildCertRequest adds the UUID and type attributes and signs with the pair's private
        // key.
        return buildCertRequest(builder, serverUUID, keys, servTyp);
    }

    /**
     * This overload always uses type "WES1".
     */
    public PKCS10CertificationRequest createCertificationRequest(X500Name subject, KeyPair keys, UUID serverUUID) throws OperatorCreationException {
        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, keys.getPublic());
        return buildCertRequest(builder, serverUUID, keys, "WES1"); //A WES by default
    }

    /**
     * Same as the X500Name overload with the default type, but takes a JCA principal as the
     * subject.
     */
    public PKCS10CertificationRequest createCertificationRequest(X500Principal subject, KeyPair keys, UUID serverUUID) throws OperatorCreationException {
        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, keys.getPublic());
        return buildCertRequest(builder, serverUUID, keys, "WES1"); //A WES by default
    }

    //Creates a certificate to be used by a network controller.
    //This is nearly a replication of the makeselfsignedcert method, but it isn't a self-signed cert, it is signed by the ca
    public X509Certificate makeNCcert(KeyPair ncKeys, X500Name ncSubject, X509Certificate caCert, PrivateKey caKey) throws OperatorCreationException,
                                                    CertificateException,
                                                    IOException,
                                                    NoSuchAlgorithmException {
        // A null serial makes the full form use the current time in milliseconds.
        return makeNCcert(ncKeys, ncSubject, caCert, caKey, null);
    }

    /**
     * Issues an end-entity certificate for ncKeys, signed by caKey, with caCert's subject as
     * issuer and validity running from now until caCert expires.
     */
    public X509Certificate makeNCcert(KeyPair ncKeys, X500Name ncSubject, X509Certificate caCert, PrivateKey caKey, BigInteger serial) throws
                                                    OperatorCreationException,
                                                    CertificateException,
                                                    IOException,
                                                    NoSuchAlgorithmException {

        // Default serial when the caller gives none.
        if(serial == null) {
            serial = BigInteger.valueOf(new Date().getTime());
        }

        // If caCert has already expired, notAfter falls before notBefore and the issued
        // certificate is never within its validity window.
        Date notBefore = new Date();
        Date notAfter = caCert.getNotAfter(); //NC cert has same max valid date as CA cert

        X500Name issuer = X500Name.getInstance(WiKIDX500NameStyle.INSTANCE, caCert.getSubjectX500Principal().getEncoded());
        // The NC public key's encoding parses directly as SubjectPublicKeyInfo.
        SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(ncKeys.getPublic().getEncoded());

        //Setup the builder with the subject info, and our parameters
        X509v3CertificateBuilder certBuilder =
                new X509v3CertificateBuilder(issuer, serial, notBefore, notAfter, ncSubject, subjectPublicKeyInfo);

        //Standard extensions needed
        JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
        // BasicConstraints(false): this certificate cannot act as a CA, and keyCertSign and
        // cRLSign are left out of its key usage.
        certBuilder.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
        certBuilder.addExtension(Extension.authorityKeyIdentifier, false, extensionUtils.createAuthorityKeyIdentifier(caCert));
        certBuilder.addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(subjectPublicKeyInfo));
        // Three usage bits only: digital signature, key encipherment and data encipherment.
        certBuilder.addExtension(Extension.keyUsage, false, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));

        /*
           We roll with SHA256 and RSA at this point.
        */
        SignatureAlgorithmIdentifierFinder algFinder = new DefaultSignatureAlgorithmIdentifierFinder();
        // Same SHA256withRSA identifiers as the other signing paths.
        AlgorithmIdentifier sigAlg = algFinder.find(CertUtil.SIG_ALG);
        AlgorithmIdentifier digAlg = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlg);

        //Build the BC key parameters from the CA private key.
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey)caKey;
        // caKey must be a CRT-form RSA key; the cast above throws ClassCastException otherwise.
        RSAPrivateCrtKeyParameters pivateKeyParameters =
                new RSAPrivateCrtKeyParameters(privateKey.getModulus(), privateKey.getPublicExponent(), privateKey.getPrivateExponent(), privateKey.getPrimeP(),
                        privateKey.getPrimeQ(), privateKey.getPrimeExponentP(), privateKey.getPrimeExponentQ(), privateKey.getCrtCoefficient());

        //sign our object with our private key. Converted here from java.security.interfaces.RSAPrivateCrtKey
        ContentSigner signer = new BcRSAContentSignerBuilder(sigAlg, digAlg).build(pivateKeyParameters);

        CertificateFactory certificateFactory = CertificateFactory.getInstance(CERT_TYPE);
        // Building signs the certificate with the CA key.
        X509CertificateHolder certificateHolder = certBuilder.build(signer);

        // Converted to a JCA certificate through the X509 factory.
        return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certificateHolder.getEncoded()));
    }

    /**
     * Check whether the string is just a CSR or a b64 cert, and return the data.
     * @param base64EncodedCertOrCSR
     * @return subject data
     * @throws IOException
     */
    public SubjectData getSubjectData(String base64EncodedCertOrCSR) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // PEM armour, if present, is removed first, so both decoders below see bare base64.
        base64EncodedCertOrCSR = removeHeaderAndFooter(base64EncodedCertOrCSR);
        SubjectData subjectData = new SubjectData();
        // Tries the input as a certificate first; a CertificateException from that attempt is the
        // signal to reparse the same text as a request.
        try {
            X509Certificate cert = decodeB64Cert(base64EncodedCertOrCSR);
            subjectData.setPublicKey(cert.getPublicKey());
            subjectData.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()));
            // The subject is re-read from DER with WiKIDX500NameStyle.
            subjectData.setSubjectName(X500Name.getInstance(WiKIDX500NameStyle.INSTANCE, cert.getSubjectX500Principal().getEncoded()));
            subjectData.setStart(cert.getNotBefore());
            subjectData.setEnd(cert.getNotAfter());
            // Re-wraps the certificate as a Bouncy Castle holder so the custom extensions can be
            // looked up by OID.
            X509CertificateHolder certificateHolder = new X509CertificateHolder(cert.getEncoded());
            //Allow for old-style WAS/WES certs without the WiKID OIDs
            Extension extension = certificateHolder.getExtension(WiKIDX509Extensions.WIKID_UUID_OID_ASN);
            // Without the UUID extension, a random UUID is assigned, so repeated calls on the same
            // certificate give different UUIDs.
            if(extension != null) {
                subjectData.setUuid(new String(extension.getExtnValue().getOctets()));
            }
            else {
                subjectData.setUuid(UUID.randomUUID().toString());
            }
            extension = certificateHolder.getExtension(WiKIDX509Extensions.WIKID_TYPE_OID_ASN);
            if(extension != null) {
                subjectData.setType(new String(extension.getExtnValue().getOctets()));
            }
            else {
                // A missing type extension defaults to "WES1".
                subjectData.setType("WES1");
            }
            // Records that the data came from a certificate.
            subjectData.setFromFormat(SubjectData.Format.CERT);
        }
        catch (CertificateException e) {
            // If the text is not a request either, the IOException from the request parser
            // propagates to the caller.
            PKCS10CertificationRequest req = decodeB64CSR(base64EncodedCertOrCSR);
            // Rebuilds a JCA public key from the request's key info with the RSA KeyFactory; a
            // non-RSA key throws InvalidKeySpecException.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(req.getSubjectPublicKeyInfo().getEncoded());
            subjectData.setPublicKey(KeyFactory.getInstance(CertUtil.KEY_TYPE).generatePublic(keySpec));
            subjectData.setSubjectPublicKeyInfo(req.getSubjectPublicKeyInfo());
            // The subject passes through its string form and getWikidX500Name, so any '+' in that
            // text gets escaped.
            subjectData.setSubjectName(getWikidX500Name(req.getSubject().toString()));

            // Either request extension may be absent; each missing one falls back as in the
            // certificate branch.
            Map<ASN1ObjectIdentifier, Extension> extensionMap = getRequestExtensions(req);
            if(extensionMap.get(WiKIDX509Extensions.WIKID_UUID_OID_ASN) != null) {
                subjectData.setUuid(new String(extensionMap.get(WiKIDX509Extensions.WIKID_UUID_OID_ASN).getExtnValue().getOctets()));
            }
            else {
                // Random UUID when the request has none.
                subjectData.setUuid(UUID.randomUUID().toString());
            }
            //Allow for old-style WAS/WES requests without the type OID
            if(extensionMap.get(WiKIDX509Extensions.WIKID_TYPE_OID_ASN) != null) {
                subjectData.setType(new String(extensionMap.get(WiKIDX509Extensions.WIKID_TYPE_OID_ASN).getExtnValue().getOctets()));
            }
            else {
                // Default type for requests without the type attribute.
                subjectData.setType("WES1");
            }
            // Records that the data came from a request.
            subjectData.setFromFormat(SubjectData.Format.CSR);
        }
        // Both branches set key, key info, name, UUID, type and format; start and end are set only
        // for certificates and stay null for requests.
        return subjectData;
    }

    public X509Certificate decodeB64Cert(String base64CertString) throws CertificateException {

        // Expects bare base64; callers that have PEM text strip the armour first, as
        // getSubjectData does.
        byte[] encodedCertBytes = Base64.decode(base64CertString);
        return decodeCert(encodedCertBytes);
    }

    public X509Certificate decodeCert(byte[] encodedCertBytes) throws CertificateException {
        // Malformed or non-certificate bytes raise CertificateException, which getSubjectData
        // relies on to fall back to request parsing.
        return (X509Certificate) CertificateFactory.getInstance(CERT_TYPE).generateCertificate(new ByteArrayInputStream(encodedCertBytes));
    }

    public PKCS10CertificationRequest decodeB64CSR(String base64CSRString) throws IOException {

        byte[] encodedByteCSR = Base64.decode(base64CSRString);
        // The constructor parses the DER and throws IOException for bytes that are not a PKCS#10
        // request.
        return new PKCS10CertificationRequest(encodedByteCSR);
    }

    /**
     * Converts Bouncy Castle key info into a JCA PublicKey through its DER encoding and the RSA
     * KeyFactory.
     */
    public PublicKey keyFromInfo(SubjectPublicKeyInfo subjectPublicKeyInfo) throws NoSuchAlgorithmException, IOException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance(CertUtil.KEY_TYPE);
        KeySpec keySpec = new X509EncodedKeySpec(subjectPublicKeyInfo.getEncoded());
        return keyFactory.generatePublic(keySpec);
    }

    public static Map<String, String> getDistinguishedNameParts(X500Principal x500Principal) {
        // The principal's string form is reparsed through getWikidX500Name, so any '+' in it is
        // escaped before the parts are read.
        X500Name x500Name = CertUtil.getInstance().getWikidX500Name(x500Principal.getName());
        return getDistinguishedNameParts(x500Name);
    }

    /**
     * Maps the first attribute of each RDN to an entry keyed by the symbol that WiKIDX500NameStyle
     * gives its OID; for example, an RDN CN=host stores "host" under CN's symbol.
     */
    public static Map<String, String> getDistinguishedNameParts(X500Name x500Name) {
        HashMap<String, String> map = new HashMap<String, String>();
        // A null name yields an empty map instead of an exception.
        if(x500Name == null) {
            return map;
        }
        RDN rdns[] = x500Name.getRDNs();
        // Only the first attribute of a multi-valued RDN is read, and when two RDNs share a type
        // the later one replaces the earlier entry.
        for(RDN rdn : rdns) {
            map.put(WiKIDX500NameStyle.getDefaultSymbols().get(rdn.getFirst().getType()), rdn.getFirst().getValue().toString());
        }
        return map;
    }

    public String b64Encode(byte[] bytes) {
        return Base64.toBase64String(bytes);
    }

    /**
     * Recovers the license text from three custom extensions of the certificate: an RSA-wrapped
     * AES key, the encoded AES parameters and the encrypted license. getExtension returns null for
     * a missing one, so each must be present or the call throws NullPointerException.
     */
    public String extractLicenseXML(X509Certificate licenseCert, PublicKey caPubKey) throws NoSuchPaddingException,
                                                            NoSuchAlgorithmException,
                                                            NoSuchProviderException,
                                                            InvalidKeyException,
                                                            BadPaddingException,
                                                            IllegalBlockSizeException,
                                                            InvalidKeySpecException,
                                                            IOException,
                                                            InvalidAlgorithmParameterException, CertificateEncodingException {
        // Re-wraps the JCA certificate in a Bouncy Castle holder so extensions can be read by
        // ASN1ObjectIdentifier.
        X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(licenseCert.getEncoded());
        Extensions extensions = x509CertificateHolder.getExtensions();
        // getExtnValue().getOctets() yields the raw extension contents without the outer OCTET
        // STRING wrapper.
        byte[] cipherKey = extensions.getExtension(WiKIDX509Extensions.WIKID_KEY_OID_ASN).getExtnValue().getOctets();
        byte[] algParams = extensions.getExtension(WiKIDX509Extensions.WIKID_KEY_IV_OID_ASN).getExtnValue().getOctets();
        byte[] license  = extensions.getExtension(WiKIDX509Extensions.WIKID_LICENSE_OID_ASN).getExtnValue().getOctets();

        // RSA with PKCS#1 v1.5 padding from the BC provider; decrypting with the CA public key
        // only succeeds on data that the matching private key produced.
        Cipher rsaCipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
        rsaCipher.init(Cipher.DECRYPT_MODE, caPubKey);
        byte[] keyMaterial = rsaCipher.doFinal(cipherKey);

        // The recovered bytes are used directly as the AES key, so their length sets the key size;
        // for example, 16 bytes gives AES-128.
        SecretKeySpec keySpec = new SecretKeySpec(keyMaterial, "AES");
        return decryptLicense(keySpec, algParams, license);
    }

    /**
     * Builds an in-memory PKCS12 store with one private-key entry under alias, protected by
     * password, with certChain attached.
     */
    public static KeyStore makeKeystore(String alias, PrivateKey privateKey, char[] password, X509Certificate[] certChain) throws
            KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {

        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null input initializes an empty store; setKeyEntry on a store that was
        // never loaded throws KeyStoreException.
        store.load(null, null);
        // A private-key entry needs a chain, with the certificate for the key's public half first.
        store.setKeyEntry(alias, privateKey, password, certChain);
        return store;
    }

    /**
     * Parses one ASN.1 object from the start of data.
     */
    public static ASN1Primitive toASN1Primitive(byte[] data) throws IOException {
        ByteArrayInputStream inStream = new ByteArrayInputStream(data);
        ASN1InputStream asnInputStream = new ASN1InputStream(inStream);
        // Returns the first object read; any bytes after it are not consumed.
        return asnInputStream.readObject();
    }

    /**
     * Parses the DER value that getExtensionValue returns and hands back its re-encoding; on a
     * parse error, the stack trace is printed and null is returned.
     */
    public static byte[] getExtensionBytes(X509Certificate cert, String oid) {
        try {
            return toASN1Primitive(cert.getExtensionValue(oid)).getEncoded();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Strips PEM armour. Text containing '-' is read line by line, lines starting with '-' are
     * dropped, and the rest are joined without separators; for example, a BEGIN line, "ABC", "DEF"
     * and an END line become "ABCDEF". Standard base64 has no '-', so bare base64 passes through
     * unchanged.
     */
    private String removeHeaderAndFooter(String b64EncodedCertOrCSR) throws IOException {
        if(b64EncodedCertOrCSR.contains("-")) {
            StringBuilder parsedBlock = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new StringReader(b64EncodedCertOrCSR));
            String line = null;
            while((line = bufferedReader.readLine()) != null) {
                if(line.startsWith("-")) {
                    continue;
                }
                // Line breaks are dropped, so multi-line base64 becomes one string.
                parsedBlock.append(line);
            }
            return parsedBlock.toString();
        }
        return b64EncodedCertOrCSR;
    }

    /**
     * Decrypts the license with AES in 8-bit CFB mode; algParams is the encoded AES parameter
     * block read from the certificate.
     */
    private String decryptLicense(Key plainKey, byte[] algParams, byte[] license) throws NoSuchAlgorithmException,
                                                IOException,
                                                NoSuchProviderException,
                                                NoSuchPaddingException,
                                                InvalidAlgorithmParameterException,
                                                InvalidKeyException,
                                                BadPaddingException,
                                                IllegalBlockSizeException {

        AlgorithmParameters algorithmParameters = AlgorithmParameters.getInstance("AES");
        // init(byte[]) expects the primary ASN.1 encoding of the parameters, the form that
        // AlgorithmParameters.getEncoded() produces.
        algorithmParameters.init(algParams);
        // Padding is checked and removed after decryption, so a wrong key or IV usually surfaces
        // as BadPaddingException.
        Cipher cipher = Cipher.getInstance("AES/CFB8/PKCS5Padding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, plainKey, algorithmParameters);
        byte[] rawDoc = cipher.doFinal(license);
        // Decoded with the platform default charset.
        return new String(rawDoc);
    }

    /**
     * Reads the request attributes of type CSR_EXTENSION_OID and turns each into a non-critical
     * Extension keyed by its OID; a later attribute with the same OID replaces an earlier one.
     */
    public Map<ASN1ObjectIdentifier, Extension> getRequestExtensions(PKCS10CertificationRequest request) {
        Map<ASN1ObjectIdentifier, Extension> extensionMap = new HashMap<ASN1ObjectIdentifier, Extension>();
        Attribute[] extensionArray = request.getAttributes(WiKIDX509Extensions.CSR_EXTENSION_OID);
        // Each attribute's first value is cast to DERSequence; other value types throw
        // ClassCastException.
        for(Attribute att : extensionArray){
            ASN1ObjectIdentifier id;
            DEROctetString val;
            Extension extension;
            // Flat shape, as createAttribute writes it: the sequence is (OID, OCTET STRING),
            // because a non-critical Extension leaves the critical flag out of its DER.
            if(((DERSequence)att.getAttributeValues()[0]).getObjectAt(0) instanceof ASN1ObjectIdentifier) {
                id = (ASN1ObjectIdentifier)((DERSequence)att.getAttributeValues()[0]).getObjectAt(0);
                val = (DEROctetString)((DERSequence)att.getAttributeValues()[0]).getObjectAt(1);
                // Criticality from the request is not kept; every rebuilt extension is
                // non-critical.
                extension = new Extension(id, false, val);
                extensionMap.put(id, extension);
            }
            else if (((DERSequence)att.getAttributeValues()[0]).getObjectAt(0) instanceof DERSequence){
                DERSequence seq = (DERSequence)((DERSequence)att.getAttributeValues()[0]).getObjectAt(0);
                id = (ASN1ObjectIdentifier)seq.getObjectAt(0);
                val = (DEROctetString)seq.getObjectAt(1);
                extension = new Extension(id, false, val);
                extensionMap.put(id, extension);
            }
            else {
                // Any other first element is rejected with an unchecked exception.
                throw new RuntimeException("Could not parse request attributes.");
            }
        }
        return extensionMap;
    }

    /**
     * Adds the UUID and type as two separate extension-request attributes and signs the request
     * with the private half of keys using SHA256withRSA.
     */
    private PKCS10CertificationRequest buildCertRequest(JcaPKCS10CertificationRequestBuilder builder, UUID serverUUID, KeyPair keys, String serverType) throws OperatorCreationException {

        // serverUUID.toString() gives the 36-character hyphenated form, which is stored as its
        // getBytes() bytes.
        org.bouncycastle.asn1.x509.Attribute uuidAttribute = createAttribute(WiKIDX509Extensions.WIKID_UUID_OID_ASN, serverUUID.toString());
        org.bouncycastle.asn1.x509.Attribute typeAttribute = createAttribute(WiKIDX509Extensions.WIKID_TYPE_OID_ASN, serverType);

        // Each call adds its own attribute, so the request carries two attributes of the same
        // type; getRequestExtensions iterates over both.
        builder.addAttribute(uuidAttribute.getAttrType(), uuidAttribute.getAttributeValues());
        builder.addAttribute(typeAttribute.getAttrType(), typeAttribute.getAttributeValues());

        AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(CertUtil.SIG_ALG);
        AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);

        // Requires a CRT-form RSA private key; converted to lightweight parameters for the Bc
        // signer.
        RSAPrivateCrtKey privKey = (RSAPrivateCrtKey)keys.getPrivate();
        RSAPrivateCrtKeyParameters privateCrtKeyParameters = new RSAPrivateCrtKeyParameters(
                privKey.getModulus(),
                privKey.getPublicExponent(),
                privKey.getPrivateExponent(),
                privKey.getPrimeP(),
                privKey.getPrimeQ(),
                privKey.getPrimeExponentP(),
                privKey.getPrimeExponentQ(),
                privKey.getCrtCoefficient());

        // The signer is applied when builder.build runs, so the attributes must be added before
        // this.
        ContentSigner signer = new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(privateCrtKeyParameters);

        // finally, generate and return the certification request

        return builder.build(signer);
    }

    /**
     * Wraps one non-critical extension, whose value is attributeValue's bytes in the platform
     * default charset, in a pkcs-9 extensionRequest attribute holding a one-element set.
     */
    private static org.bouncycastle.asn1.x509.Attribute createAttribute(ASN1ObjectIdentifier oid, String attributeValue) {
        Extension extension = new Extension(oid, false, attributeValue.getBytes());
        return new org.bouncycastle.asn1.x509.Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(extension));
    }

    /**
     * Carrier for a subject's key, name and custom identifiers, filled either by the constructors
     * or field by field by getSubjectData.
     */
    public static class SubjectData{
        /**
         * The fields without a modifier are package-private, so code in this package can read them
         * directly as well as through the accessors.
         */
        PublicKey publicKey;
        SubjectPublicKeyInfo subjectPublicKeyInfo;
        X500Name subjectName;
        String uuid;
        String type;
        /**
         * Records whether the data came from a certificate or a request; null when a constructor
         * without fromFormat was used.
         */
        Format fromFormat;
        /**
         * Validity bounds, set only from certificates or by the seven-argument constructor.
         */
        private Date start;
        private Date end;

        public enum Format {
            CERT,
            CSR
        }

        /**
         * Derives subjectPublicKeyInfo from the key's encoding, so publicKey must not be null.
         */
        public SubjectData(PublicKey publicKey, X500Name subjectName) {
            this.publicKey = publicKey;
            this.subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
            this.subjectName = subjectName;
        }

        public SubjectData(PublicKey publicKey, X500Name subjectName, String uuid, String type) {
            this.publicKey = publicKey;
            this.subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
            this.subjectName = subjectName;
            this.uuid = uuid;
            this.type = type;
        }

        public SubjectData(PublicKey publicKey, X500Name subjectName, String uuid, String type, Format fromFormat, Date start, Date end) {
            this.publicKey = publicKey;
            this.subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
            this.subjectName = subjectName;
            this.uuid = uuid;
            this.type = type;
            this.fromFormat = fromFormat;
            this.start = start;
            this.end = end;
        }

        /**
         * Leaves every field null for getSubjectData to fill through the setters.
         */
        SubjectData() {
        }
        /**
         * Case-insensitive lookup: the key is upper-cased and resolved through stringToOIDMap, so
         * "cn" and "CN" find the same OID. Returns the first matching RDN's first value, or null
         * when the name has none. subjectName must already be set.
         */
        public String getDNPart(String dnKey) {
            RDN[] rdns = subjectName.getRDNs(stringToOIDMap.get(dnKey.toUpperCase()));
            if(rdns.length > 0) {
                return rdns[0].getFirst().getValue().toString();
            }
            return null;
        }

        public PublicKey getPublicKey() {
            return publicKey;
        }

        public void setPublicKey(PublicKey publicKey) {
            this.publicKey = publicKey;
        }

        public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
            return subjectPublicKeyInfo;
        }

        public void setSubjectPublicKeyInfo(SubjectPublicKeyInfo subjectPublicKeyInfo) {
            this.subjectPublicKeyInfo = subjectPublicKeyInfo;
        }

        public X500Name getSubjectName() {
            return subjectName;
        }

        public void setSubjectName(X500Name subjectName) {
            this.subjectName = subjectName;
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

        public void setFromFormat(Format fromFormat) {
            this.fromFormat = fromFormat;
        }

        public Format getFromFormat() {
            return this.fromFormat;
        }

        public void setStart(Date start) {
            this.start = start;
        }

        public Date getStart() {
            return this.start;
        }

        public void setEnd(Date end) {
            this.end = end;
        }

        public Date getEnd() {
            return end;
        }
    }

    /**
     * Decodes the embedded WIKID_CA_CERT with the BC provider's X.509 factory; calling this static
     * method initializes CertUtil first, so the provider is registered by then.
     */
    public static X509Certificate getV4CACert() throws CertificateException, NoSuchProviderException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");

        X509Certificate caCert = (X509Certificate) cf.generateCertificate(
                new ByteArrayInputStream(Base64.decode(CertUtil.WIKID_CA_CERT)));
        return caCert;
    }

    /**
     * Interned, so equal OIDs elsewhere resolve to this one shared instance.
     */
    private static final ASN1ObjectIdentifier C = new ASN1ObjectIdentifier("2.5.4.6").intern();
    private static final ASN1ObjectIdentifier O = new ASN1ObjectIdentifier("2.5.4.10").intern();
    private static final ASN1ObjectIdentifier OU = new ASN1ObjectIdentifier("2.5.4.11").intern();
    private static final ASN1ObjectIdentifier CN = new ASN1ObjectIdentifier("2.5.4.3").intern();
    private static final ASN1ObjectIdentifier L = new ASN1ObjectIdentifier("2.5.4.7").intern();
    private static final ASN1ObjectIdentifier ST = new ASN1ObjectIdentifier("2.5.4.8").intern();
    private static final ASN1ObjectIdentifier EmailAddress = PKCSObjectIdentifiers.pkcs_9_at_emailAddress;
    private static final ASN1ObjectIdentifier E = EmailAddress;

    /**
     * Maps upper-case DN keys to OIDs for getDNPart; the static block below fills it after
     * ourInstance is created, and the constructor does not use the map.
     */
    private static final Map<String, ASN1ObjectIdentifier> stringToOIDMap = new HashMap<String, ASN1ObjectIdentifier>();
    static {
        stringToOIDMap.put("CN", CN);
        stringToOIDMap.put("C", C);
        stringToOIDMap.put("ST", ST);
        stringToOIDMap.put("L", L);
        stringToOIDMap.put("O", O);
        stringToOIDMap.put("OU", OU);
        // "E" and "EMAILADDRESS" point to the same OID, so either spelling works in getDNPart.
        stringToOIDMap.put("E", E);
        stringToOIDMap.put("EMAILADDRESS", EmailAddress);
    }
}
