package com.pelvitec.crypto;

import com.pelvitec.provisioning.TransportAddress;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key operations of the relay link: elliptic-curve Diffie-Hellman key pairs (P-256, encoded
 * as X.509 public and PKCS#8 private keys), AES keys derived from two shared secrets, AES-CBC with
 * a truncated HMAC (EncryptionEngine), and HMAC-SHA256.
 */
public final class Crypto
{
  public static final SecureRandom RANDOM = new SecureRandom();

  /**
   * The key both sides hold before any exchange: it encrypts the challenge of an unregistered
   * client and the profile that goes with it.
   */
  public static final byte[] secretKey = Arrays.copyOf(sha256("Z7 relay system key".getBytes(StandardCharsets.US_ASCII)), 16);

  private static EncryptionEngine engine;

  private Crypto()
  {
  }

  private static synchronized EncryptionEngine engine() throws Exception
  {
    if (engine == null)
    {
      engine = new EncryptionEngine();
    }
    return engine;
  }

  /**
   * Returns { private key, public key }.
   */
  public static Object[] newKeyPair()
  {
    try
    {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
      KeyPair pair = generator.generateKeyPair();
      return new Object[] { pair.getPrivate().getEncoded(), pair.getPublic().getEncoded() };
    }
    catch (Exception e)
    {
      throw new IllegalStateException("no EC key pair generator", e);
    }
  }

  /**
   * The Diffie-Hellman secret of one side's private key and the other side's public key; null if
   * either key is missing or malformed.
   */
  public static byte[] sharedSecret(byte[] privateKey, byte[] publicKey)
  {
    if (privateKey == null || publicKey == null)
    {
      return null;
    }
    try
    {
      KeyFactory factory = KeyFactory.getInstance("EC");
      PrivateKey priv = factory.generatePrivate(new PKCS8EncodedKeySpec(privateKey));
      PublicKey pub = factory.generatePublic(new X509EncodedKeySpec(publicKey));
      KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
      agreement.init(priv);
      agreement.doPhase(pub, true);
      return agreement.generateSecret();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * A 16-byte AES key: SHA-256 of both secrets and, when given, both addresses.
   */
  public static byte[] deriveKey(byte[] secret1, byte[] secret2, TransportAddress address1, TransportAddress address2)
  {
    if (secret1 == null || secret2 == null)
    {
      return null;
    }
    try
    {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(secret1);
      digest.update(secret2);
      if (address1 != null)
      {
        digest.update(address1.toBytes());
      }
      if (address2 != null)
      {
        digest.update(address2.toBytes());
      }
      return Arrays.copyOf(digest.digest(), 16);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Encrypts with AES-CBC after a counter block and a truncated HMAC-MD5; null on failure.
   */
  public static byte[] encrypt(byte[] key, byte[] plain)
  {
    try
    {
      return engine().encrypt(key, plain);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Reverses encrypt; null when the key is wrong or the data was altered.
   */
  public static byte[] decrypt(byte[] key, byte[] data)
  {
    if (key == null || data == null || data.length < 32 || data.length % 16 != 0)
    {
      return null;
    }
    try
    {
      return engine().decrypt(key, data);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public static byte[] hmacSha256(byte[] key, byte[] data)
  {
    try
    {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return mac.doFinal(data);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public static byte[] randomBytes(int count)
  {
    byte[] bytes = new byte[count];
    RANDOM.nextBytes(bytes);
    return bytes;
  }

  private static byte[] sha256(byte[] data)
  {
    try
    {
      return MessageDigest.getInstance("SHA-256").digest(data);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }
}
