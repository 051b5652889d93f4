package com.pelvitec.Z7.provider;

/**
 * The service providers an account's isp name can stand for, with the number other apps receive
 * as "isp_type" in account and message broadcasts. Names match on their prefix, ignoring case;
 * an unknown or missing name is provider 0.
 */
public final class IspProvider {

    private static final IspProvider OTHER = new IspProvider("", 0);

    private static final IspProvider[] KNOWN = {
        new IspProvider("aim", 1),
        new IspProvider("msn", 2),
        new IspProvider("hotmail", 2),
        new IspProvider("yahoo", 3),
        new IspProvider("gmail", 4),
        new IspProvider("googlemail", 4),
        new IspProvider("icq", 5),
        new IspProvider("work", 6),
    };

    public final String prefix;
    public final int id;

    private IspProvider(String prefix, int id) {
        this.prefix = prefix;
        this.id = id;
    }

    public static IspProvider lookup(String isp) {
        if (isp != null) {
            String name = isp.toLowerCase();
            for (IspProvider p : KNOWN) {
                if (name.startsWith(p.prefix)) {
                    return p;
                }
            }
        }
        return OTHER;
    }
}
