package com.belnovia.cert;

import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * The project's X.500 name style: BouncyCastle's BCStyle, which keeps the RDNs in the order they are
 * written, with its map of OIDs to short names (CN, C, ST, L, O, OU, E, ...) open to callers.
 */
public class WiKIDX500NameStyle extends BCStyle {
    public static final X500NameStyle INSTANCE = new WiKIDX500NameStyle();

    protected WiKIDX500NameStyle() {
    }

    @SuppressWarnings("unchecked")
    public static Map<ASN1ObjectIdentifier, String> getDefaultSymbols() {
        return ((WiKIDX500NameStyle) INSTANCE).defaultSymbols;
    }
}
