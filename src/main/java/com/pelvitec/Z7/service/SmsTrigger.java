package com.pelvitec.Z7.service;

import android.text.TextUtils;

public abstract class SmsTrigger {

    private String content = null;

    SmsTrigger(String text, String prefix) {
        content = extractPayload(text, prefix);
    }

    public final boolean hasContent() {
        return content != null;
    }

    public final String getContent() {
        return content;
    }

    private String extractPayload(String content, String prefix) {
        String trusted = null;

        if (!TextUtils.isEmpty(content)) {
            // After the prefix, the payload is enclosed in "//SV" ... "//VS" or "SV" ... "VS"
            if (content.startsWith(prefix)) {
                String encoded = content.substring(prefix.length());

                if (encoded.startsWith("//SV") && encoded.endsWith("//VS")) {
                    // Return the payload without the markers
                    trusted = encoded.substring(4, encoded.length() - 4);

                } else if (encoded.startsWith("SV") && encoded.endsWith("VS")) {
                    trusted = encoded.substring(2, encoded.length() - 2);
                }
            }
        }

        return trusted;
    }

    public static String describeOrigin(Throwable ex) {
        StackTraceElement elements[] = ex.getStackTrace();
        StackTraceElement topElement = (elements != null && elements.length > 0) ? elements[0] : null;
        return (topElement != null) ? (topElement.getClassName() + "." +
                topElement.getMethodName() + "(), line " +
                topElement.getLineNumber()) : ("");
    }
}
