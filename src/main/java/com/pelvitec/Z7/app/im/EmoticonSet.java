package com.pelvitec.Z7.app.im;

import java.util.LinkedHashMap;

/**
 * The emoticons of an IM service: their text mapped to the drawable that replaces it. This
 * build ships no emoticon images, so every service's set is empty and chat text stays as typed.
 */
class EmoticonSet {
    EmoticonSet(String service) {
    }

    LinkedHashMap getEmoticons() {
        return new LinkedHashMap();
    }
}
