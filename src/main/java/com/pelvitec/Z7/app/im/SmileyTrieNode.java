/*
 * Trie node that keeps its children as a singly linked sibling list, so lookup is linear in the
 * number of children. A nonzero count marks a node that ends a smiley.
 */
package com.pelvitec.Z7.app.im;

class SmileyTrieNode {
    int count;
    private char character;
    private SmileyTrieNode firstChild;
    private SmileyTrieNode nextSibling;
    final SmileyTrie owner;

    SmileyTrieNode(SmileyTrie smileyTrie) {
        this.owner = smileyTrie;
    }

    public final void addWord(String word, int resource) {
        SmileyTrieNode current = this;
        int length = word.length();
        for (int i = 0; i < length; i++) {
            current = current.getOrAddChild(word.charAt(i));
        }
        // Adding the same word again overwrites its resource. An empty word would set the root's
        // count, which lookups never read because they start at the root's children.
        current.count = resource;
    }

    private SmileyTrieNode getOrAddChild(char c) {
        SmileyTrieNode it = this.firstChild;
        while (it != null) {
            if (it.character == c) {
                return it;
            }
            it = it.nextSibling;
        }
        SmileyTrieNode child = new SmileyTrieNode(this.owner);
        child.character = c;
        child.nextSibling = this.firstChild;
        this.firstChild = child;
        return child;
    }

    SmileyTrieNode getChild(char c) {
        SmileyTrieNode it = this.firstChild;
        while (it != null) {
            if (it.character == c) {
                return it;
            }
            it = it.nextSibling;
        }
        return null;
    }
}
