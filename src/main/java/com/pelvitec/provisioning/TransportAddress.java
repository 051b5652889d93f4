/*
 * An 8-byte address made of a node id, an instance and a type byte. The node id and type share one
 * int, with the node in the upper 24 bits and the type in the low 8, and that packed int plus the
 * instance are what the write and read methods exchange as two ints. equals compares both ints, so
 * addresses differing only in type are unequal; sameNode ignores the type. A hex string of the
 * form node-instance-type is cached and cleared when the fields change, and the string constructor
 * parses that same form.
 */
package com.pelvitec.provisioning;

import app.logging.AppLogger;
import com.pelvitec.collection.ByteUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

public class TransportAddress implements Serializable
{
    private static final AppLogger log = AppLogger.getLogger("com.pelvitec.transport.Z7TransportAddress");
    /**
     * Example: node 0x1234 with type 5 packs to 0x123405; getNodeId shifts right by 8 and
     * getTypeByte masks the low byte.
     */
    private int m_node;           // top 24 bits node, lower 8 bits address type
    private int m_instance;      // instance
    /**
     * Null means not formatted yet; toString fills it on demand.
     */
    private String m_asString;  // Cached String representation


    public TransportAddress ()
    {
        reset();
    }

    public TransportAddress (int node, int instance, byte addressType)
    {
        // Masking with 0xff stops a negative type byte from sign-extending over the node bits.
        m_node = (node << 8) | (addressType & 0xff);
        m_instance = instance;
        m_asString = formatAddress();
    }

    public TransportAddress (byte[] bytes, int offset)
    {
        readFrom(bytes, offset);
        m_asString = formatAddress();
    }

    public TransportAddress (TransportAddress ch)
    {
        m_node = ch.m_node;
        m_instance = ch.m_instance;
        m_asString = formatAddress();
    }

    public TransportAddress(String asString)
    {
        m_node = 0;
        m_instance = 0;

        if (asString != null)
        {
            Vector parts = new Vector();
            String tmp = asString;
            // Splits on every dash; exactly three hex parts are needed, otherwise the address
            // stays zero, and a non-hex part makes parseInt throw NumberFormatException.
            while (tmp.indexOf("-") != -1)
            {
                parts.addElement(tmp.substring(0, tmp.indexOf("-")));
                tmp = tmp.substring(tmp.indexOf("-")+"-".length());
            }

            parts.addElement(tmp);
            if (parts.size() == 3)
            {
                int node = Integer.parseInt((String)parts.elementAt(0), 16);
                int instance = Integer.parseInt((String)parts.elementAt(1), 16);
                int type = Integer.parseInt((String)parts.elementAt(2), 16);
                m_node = (node << 8) | (type & 0xff);
                m_instance = instance;
            }
        }
    }

    public TransportAddress (TransportAddress ch, byte addressType)
    {
        // Keeps the node bits of ch and replaces only the low type byte.
        m_node = (ch.m_node & ~0xff) | (addressType & 0xff);
        m_instance = ch.m_instance;
        m_asString = formatAddress();
    }

    public void reset ()
    {
        m_node = 0;
        m_instance = 0;
        m_asString = null;
    }

    public void writeTo (DataOutputStream out) throws IOException
    {
        out.writeInt(m_node);
        out.writeInt(m_instance);
    }

    public void writeToArray (byte[] buf, int offset)
    {
        ByteUtil.writeInt(m_node, buf, offset + 0);
        ByteUtil.writeInt(m_instance, buf, offset + 4);
    }

    public byte[] toBytes()
    {
        byte[] ba = new byte[8];
        writeToArray(ba, 0);
        return ba;
    }

    public void readFrom (byte[] buf, int offset)
    {
        m_node = ByteUtil.readInt(buf, offset + 0);
        m_instance = ByteUtil.readInt(buf, offset + 4);
        // The fields changed, so the cached string is dropped and toString rebuilds it.
        m_asString = null;
    }

    public void readFromBytes (byte[] bytes)
    {
        readFrom(bytes,0);
    }

    @Override
    public boolean equals (Object o)
    {
        boolean equal = false;
        if (o instanceof TransportAddress)
        {
            TransportAddress ch = (TransportAddress)o;
            equal = (m_node == ch.m_node) && (m_instance == ch.m_instance);
        }
        return(equal);
    }

    public void copyFrom (TransportAddress other)
    {
        m_node = other.m_node;
        m_instance = other.m_instance;
        m_asString = formatAddress();
    }

    public int getNodeId ()
    {
        return(m_node >> 8);
    }

    public int getInstanceId ()
    {
        return(m_instance);
    }

    public void setTypeByte (byte type)
    {
        m_node = (m_node & ~0xff) | (type & 0xff);
        // Clears the cached string so the next toString shows the new type.
        m_asString = null;
    }

    /**
     * The type byte of a client address is the local account id.
     */
    public byte getAccountId ()
    {
        return getTypeByte();
    }

    public byte getTypeByte ()
    {
        return((byte)(m_node & 0x000000ff));
    }

    @Override
    public int hashCode ()
    {
        // Mixes only the node id and instance and leaves out the type byte, which stays consistent
        // with equals because equal addresses share both values.
        int hash = (m_node >> 8) + m_instance;
        hash += ~(hash << 9);
        hash ^=  (hash >> 14);
        hash +=  (hash << 4);
        hash ^=  (hash >> 10);
        return(hash);
    }

    public boolean sameNode (TransportAddress ch)
    {
        // Masks off the type byte, so 1-2-0 and 1-2-5 are the same node yet not equal.
        return(
                (m_node & ~0xff) == (ch.m_node & ~0xff) &&
                        (m_instance == ch.m_instance));
    }

    @Override
    public String toString ()
    {
        // Formatting on demand lets reset, readFrom and setTypeByte simply null the cache.
        if (m_asString == null)
            m_asString = formatAddress();
        return m_asString;
    }

    private String formatAddress()
    {
        return (new StringBuffer())
                .append(Integer.toHexString(getNodeId())).append("-")
                .append(Integer.toHexString(getInstanceId())).append("-")
                .append(Integer.toHexString(getTypeByte())).toString();
    }
}
