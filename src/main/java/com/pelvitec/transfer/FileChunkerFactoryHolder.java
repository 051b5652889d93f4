/*
 * Holds the single shared FileChunkerFactory, created on first use of this class.
 */
package com.pelvitec.transfer;

class FileChunkerFactoryHolder {
     static final FileChunkerFactory instance = new FileChunkerFactory();

    private FileChunkerFactoryHolder() {
    }

}
