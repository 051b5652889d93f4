package com.pelvitec.Z7.util;

/**
 * Address lists as the editor's recipient fields hold them: addresses separated by ", ".
 */
public final class AddressListUtils {

    private AddressListUtils() {
    }

    /**
     * The addresses joined into one list; null for none.
     */
    public static String join(String[] addresses) {
        if (addresses == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String address : addresses) {
            if (address == null || address.trim().length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address.trim());
        }
        return sb.toString();
    }
}
