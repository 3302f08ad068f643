package com.galrara.j2me.security.pki;

import com.galrara.j2me.util.osi.DERInputStream;
import com.galrara.j2me.util.osi.OID;

import java.io.IOException;

/**
 * The X.509 AlgorithmIdentifier: SEQUENCE { algorithm OID, parameters ANY OPTIONAL }.
 */
public final class AlgorithmIdentifier {
    private OID iAlgorithm;

    public OID getAlgorithm() {
        return iAlgorithm;
    }

    public void read(DERInputStream aInput) throws IOException {
        DERInputStream sequence = aInput.beginSequence();
        iAlgorithm = sequence.oid();
        // The parameters, NULL for the digest algorithms, are not kept.
        if (!sequence.eof()) {
            sequence.any();
        }
        sequence.endSequence();
    }
}
