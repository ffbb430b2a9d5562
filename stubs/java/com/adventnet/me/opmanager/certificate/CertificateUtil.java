// Stand-in for the hosting server's CertificateUtil: whether the server's certificate is
// self-signed is a plain setting (system property opm.cert.selfSigned).
package com.adventnet.me.opmanager.certificate;

public class CertificateUtil {

    private static final CertificateUtil util = new CertificateUtil();

    public static CertificateUtil getInstance() {
        return util;
    }

    public boolean isSelfSigned() {
        return Boolean.getBoolean("opm.cert.selfSigned");
    }
}
