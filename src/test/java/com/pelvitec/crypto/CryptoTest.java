package com.pelvitec.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.pelvitec.provisioning.TransportAddress;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CryptoTest
{
  /** Registration: both ends reach the same AES key from their own private and the other's public keys. */
  @Test
  public void bothEndsDeriveTheSameKey()
  {
    Object[] clientStatic = Crypto.newKeyPair();
    Object[] clientOnce = Crypto.newKeyPair();
    Object[] relayStatic = Crypto.newKeyPair();
    Object[] relayOnce = Crypto.newKeyPair();
    TransportAddress client = new TransportAddress(1000, 2, (byte) 1);
    TransportAddress connector = new TransportAddress(20, 18, (byte) 1);

    byte[] atClient = Crypto.deriveKey(Crypto.sharedSecret((byte[]) clientOnce[0], (byte[]) relayOnce[1]),
        Crypto.sharedSecret((byte[]) clientStatic[0], (byte[]) relayStatic[1]), client, connector);
    byte[] atRelay = Crypto.deriveKey(Crypto.sharedSecret((byte[]) relayOnce[0], (byte[]) clientOnce[1]),
        Crypto.sharedSecret((byte[]) relayStatic[0], (byte[]) clientStatic[1]), client, connector);
    assertEquals(16, atClient.length);
    assertArrayEquals(atClient, atRelay);
    // the addresses are part of the key
    assertFalse(Arrays.equals(atClient, Crypto.deriveKey(Crypto.sharedSecret((byte[]) relayOnce[0], (byte[]) clientOnce[1]),
        Crypto.sharedSecret((byte[]) relayStatic[0], (byte[]) clientStatic[1]), connector, client)));
    assertNull(Crypto.sharedSecret((byte[]) clientStatic[0], new byte[] { 1, 2, 3 }));
  }

  @Test
  public void encryptedDataComesBackOnlyWithTheKeyAndUntouched()
  {
    byte[] plain = "the challenge of the relay".getBytes(StandardCharsets.US_ASCII);
    byte[] sealed = Crypto.encrypt(Crypto.secretKey, plain);
    assertArrayEquals(plain, Crypto.decrypt(Crypto.secretKey, sealed));
    assertFalse(Arrays.equals(sealed, Crypto.encrypt(Crypto.secretKey, plain))); // fresh counter block

    byte[] damaged = sealed.clone();
    damaged[20] ^= 0x40;
    assertNull(Crypto.decrypt(Crypto.secretKey, damaged));
    assertNull(Crypto.decrypt(Crypto.randomBytes(16), sealed));
  }
}
