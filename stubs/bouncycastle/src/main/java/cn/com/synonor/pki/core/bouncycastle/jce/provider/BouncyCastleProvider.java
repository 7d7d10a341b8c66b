/*
 * Stand-in: the maker's repackaged BouncyCastle provider, registered under the name "SYNONOR".
 * It holds every entry of the served BouncyCastle provider, which the build relocates to
 * ServedBouncyCastleProvider.
 */
package cn.com.synonor.pki.core.bouncycastle.jce.provider;

import java.security.Provider;

public class BouncyCastleProvider extends Provider
{
    public static final String PROVIDER_NAME = "SYNONOR";

    public BouncyCastleProvider()
    {
        super(PROVIDER_NAME, 1.80, "SYNONOR Security Provider (BouncyCastle)");
        putAll(new org.bouncycastle.jce.provider.BouncyCastleProvider());
    }
}
