/*
 * Encrypts and decrypts strings with a key derived from a pre-shared string and carries ciphertext
 * as Base64 text. The constructor selects Triple DES through initCipher. encrypt and decrypt then
 * share the one Cipher and Key and re-initialise the cipher on each call. Any failure in either
 * direction yields null instead of an exception.
 */
package com.pelvitec.Z7.common.util;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.pelvitec.Z7.common.encoding.Base64Codec;

public class TripleDesCipher
{
  private Cipher cipher = null;
  private Key key = null;

  public TripleDesCipher(String psk)
  {
    initCipher(psk, 1);
  }

  // encryption 1 selects TripleDES, 2 selects DES; other values leave the cipher unset
  public void initCipher(String psk, int encryption)
  {
    switch (encryption) {
    case 1:
      try {
        // The psk is doubled because DESedeKeySpec needs at least 24 bytes and uses the first 24.
        // A 12-byte psk becomes exactly 24 bytes; a shorter one throws, the trace is printed, and
        // key and cipher stay unset.
        this.key = createKey("TripleDES", (psk + psk).getBytes("UTF-8"));
        this.cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      break;
    case 2:
      try {
        // DESKeySpec uses the first 8 bytes, so the psk needs at least 8 UTF-8 bytes.
        this.key = createKey("DES", psk.getBytes("UTF-8"));
        this.cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  public String encrypt(String plain_text)
  {
    String secure = null;
    try {
      byte[] plain = plain_text.getBytes("UTF-8");

      // Mode 1 is Cipher.ENCRYPT_MODE.
      this.cipher.init(1, this.key);
      secure = new String(Base64Codec.encode(this.cipher.doFinal(plain)));
    }
    catch (Exception e) {
    }
    return secure;
  }

  public String decrypt(String encrypted) {
    String result = null;
    try {
      byte[] decipher = Base64Codec.decode(encrypted);

      // Mode 2 is Cipher.DECRYPT_MODE. Input not encrypted with the same key fails the padding
      // check and yields null.
      this.cipher.init(2, this.key);
      byte[] plain = this.cipher.doFinal(decipher);
      result = new String(plain, "UTF-8");
    }
    catch (Exception e) {
    }
    return result;
  }

  private Key createKey(String algorithm, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
    SecretKey returnKey = null;
    if ("DES".equals(algorithm)) {
      DESKeySpec spec = new DESKeySpec(data);
      SecretKeyFactory fact = SecretKeyFactory.getInstance(algorithm);
      returnKey = fact.generateSecret(spec);
    } else if ("TripleDES".equals(algorithm)) {
      DESedeKeySpec spec = new DESedeKeySpec(data);
      SecretKeyFactory fact = SecretKeyFactory.getInstance("DESede");
      returnKey = fact.generateSecret(spec);
    } else {
      // Any other name wraps the raw bytes directly.
      returnKey = new SecretKeySpec(data, algorithm);
    }
    return returnKey;
  }
}
