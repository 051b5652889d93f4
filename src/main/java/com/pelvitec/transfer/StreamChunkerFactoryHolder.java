/*
 * Holds the single shared StreamChunkerFactory, created on first use of this class.
 */
package com.pelvitec.transfer;

class StreamChunkerFactoryHolder {
    static final StreamChunkerFactory instance = new StreamChunkerFactory();

    private StreamChunkerFactoryHolder() {
    }

}
