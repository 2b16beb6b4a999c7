/*
 * Runs the licensing round trip end to end: it makes a CA key pair and self-signed CA certificate,
 * has a new server key pair produce a request tagged with a random UUID, and signs that request
 * into a license certificate that names the server as its one WES-licensed server. It then prints
 * the certificate's names and serial, the UUID, type and format read back from it, and the license
 * XML opened with the CA public key.
 */
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import com.belnovia.cert.CertUtil;
import com.belnovia.cert.WiKIDX509Extensions;

/**
 * Plays the calling program: a small CA licenses one server.
 * Usage: LicenseExample SERVER_NAME LICENSED_USERS CONTACT_EMAIL
 */
public class LicenseExample {
    public static void main(String[] args) throws Exception {
        if(args.length != 3) {
            System.err.println("usage: LicenseExample SERVER_NAME LICENSED_USERS CONTACT_EMAIL");
            // Exit status 2 marks a wrong argument count; a non-numeric user count later throws
            // NumberFormatException from parseInt.
            System.exit(2);
        }
        String serverName = args[0];
        int users = Integer.parseInt(args[1]);
        String email = args[2];
        CertUtil util = CertUtil.getInstance();

        KeyPair caKeys = util.generateKeys(2048);
        X509Certificate caCert = util.makeSelfSignedCert(new X500Name("CN=Example License CA,O=Example,C=US"), caKeys);

        KeyPair serverKeys = util.generateKeys(2048);
        UUID serverUUID = UUID.randomUUID();
        PKCS10CertificationRequest request =
                util.createCertificationRequest(new X500Name("CN=" + serverName + ",O=Example,C=US"), serverKeys, serverUUID);

        List<WiKIDX509Extensions.ServerData> servers = Collections.singletonList(
                new WiKIDX509Extensions.ServerData(serverName, serverUUID.toString(), WiKIDX509Extensions.WES_LICENSE_TYPE));
        // signCSR takes the request as base64 DER, the form a server would ship it in; the payment
        // reference and client ID 1 are fixed sample values.
        X509Certificate licenseCert = util.signCSR(util.b64Encode(request.getEncoded()), caKeys, caCert, servers,
                users, "PAY-EXAMPLE-1", email, 1L);

        System.out.println("subject: " + licenseCert.getSubjectX500Principal().getName());
        System.out.println("issuer:  " + licenseCert.getIssuerX500Principal().getName());
        System.out.println("serial:  " + licenseCert.getSerialNumber());

        CertUtil.SubjectData subjectData = util.getSubjectData(util.b64Encode(licenseCert.getEncoded()));
        System.out.println("uuid:    " + subjectData.getUuid());
        System.out.println("type:    " + subjectData.getType());
        System.out.println("format:  " + subjectData.getFromFormat());

        System.out.println("license: " + util.extractLicenseXML(licenseCert, caKeys.getPublic()));
    }
}
