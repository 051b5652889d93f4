/*
 * Trie of smiley strings built from a map of smiley text to drawable resource id. getChild starts
 * a match at the text's first character.
 */
package com.pelvitec.Z7.app.im;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class SmileyTrie {
    private SmileyTrieNode root = new SmileyTrieNode(this);

    public SmileyTrie(LinkedHashMap smileys) {
        for (Map.Entry entry : (Set<Map.Entry>) smileys.entrySet()) {
            this.root.addWord((String) entry.getKey(), ((Integer) entry.getValue()).intValue());
        }
    }

    public SmileyTrieNode getChild(char c) {
        return this.root.getChild(c);
    }
}
