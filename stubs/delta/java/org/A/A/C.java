/*
 * MessageDigest.getInstance("MD4") finds this provider only once it has been installed through
 * java.security.Security.
 */
package org.A.A;

import java.security.Provider;

/**
 * Stand-in for the delta-coding library the code names, which can't be had (with D): the
 * security provider of the delta coder, which supplies the MD4 digest of librsync's signatures,
 * which the JDK lacks, from BouncyCastle. It always registers under the same name.
 */
public class C extends Provider {
    private static final long serialVersionUID = 1L;

    public C() {
        super("DeltaCoderMD4", "1.0", "MD4 digest for rsync signatures");
        put("MessageDigest.MD4", "org.bouncycastle.jcajce.provider.digest.MD4$Digest");
    }
}
