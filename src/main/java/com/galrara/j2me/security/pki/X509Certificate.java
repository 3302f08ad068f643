package com.galrara.j2me.security.pki;

import com.galrara.j2me.util.osi.ASN1;
import com.galrara.j2me.util.osi.DERInputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * An X.509 certificate, read as far as its subject.
 */
public final class X509Certificate {
    /**
     * The context-specific, constructed tag [0] that wraps the optional version.
     */
    private static final int TAG_VERSION = ASN1.CLASS_CONTEXT_SPECIFIC | ASN1.CONSTRUCTED_BIT;

    // The subject's attributes in order, each a String[] {OID, value}.
    private Vector iSubject;

    /**
     * @param aEncoded the DER encoding of the certificate
     */
    public X509Certificate(byte[] aEncoded) throws IOException {
        DERInputStream certificate = new DERInputStream(aEncoded).beginSequence();
        DERInputStream tbs = certificate.beginSequence();
        // Version 1 certificates leave the version out.
        if (tbs.peekTag(TAG_VERSION)) {
            tbs.explicitTaggedInteger(TAG_VERSION);
        }
        // The fields are read in TBSCertificate order: version, serial number, signature
        // algorithm, issuer, validity, subject. Nothing after the subject is read.
        tbs.integer();
        new AlgorithmIdentifier().read(tbs);
        // The issuer is read only to get past it.
        readName(tbs);
        // The validity is opened but its contents are not read.
        tbs.beginSequence();
        iSubject = readName(tbs);
    }

    /**
     * @return the subject's attributes, for PrettyPrinter.format
     */
    public Object getSubject() {
        return iSubject;
    }

    private static Vector readName(DERInputStream aInput) throws IOException {
        Vector name = new Vector();
        DERInputStream sequence = aInput.beginSequence();
        // Each RDN is a SET of attributes. The attributes of multi-valued RDNs are flattened into
        // one list, in order.
        while (!sequence.eof()) {
            DERInputStream set = sequence.beginSequenceOf();
            while (!set.eof()) {
                DERInputStream attribute = set.beginSequence();
                name.addElement(new String[] {attribute.oid().toString(), attribute.string()});
            }
        }
        return name;
    }
}
