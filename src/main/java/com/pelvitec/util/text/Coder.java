package com.pelvitec.util.text;

/**
 * Callers size output before each process call; outputLength is how many bytes of output that call
 * filled.
 */
abstract class Coder {

    public byte[] output;
    public int outputLength;
    
    /**
     * Encode/decode another block of input data.
     */
    public abstract boolean process(byte[] input, int offset, int length, 
                boolean finish);
        
    /**
     * @return the maximum number of bytes a call to process() 
     * could produce for the given number of input bytes.  This may
     * be an overestimate.
     */
    public abstract int getMaxOutputSize(int length);
    
}
