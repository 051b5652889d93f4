package com.pelvitec.util.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MimeDecoderTest {

  @Test
  public void encodedWordsAreDecoded() {
    assertEquals("Re: café au lait", MimeDecoder.decodeEncodedWords("Re: =?UTF-8?Q?caf=C3=A9_au_lait?="));
    assertEquals("Grüße", MimeDecoder.decodeEncodedWords("=?ISO-8859-1?B?R3L8?= =?iso-8859-1?q?=DFe?="));
    assertEquals("a Hello b", MimeDecoder.decodeEncodedWords("a =?utf-8?b?SGVsbG8?= b"));
    // A word in an unknown charset and plain text stay as they are.
    assertEquals("x =?no-such-set?Q?abc?=", MimeDecoder.decodeEncodedWords("x =?no-such-set?Q?abc?="));
    String plain = "no words here";
    assertSame(plain, MimeDecoder.decodeEncodedWords(plain));
  }

  @Test
  public void quotedPrintableIsDecoded() {
    assertEquals("a=b c\r\nend", ascii(MimeDecoder.decodeQuotedPrintable("a=3Db=\r\n c  \r\nend")));
    assertArrayEquals(new byte[] { (byte) 0xC3, (byte) 0xA9 }, MimeDecoder.decodeQuotedPrintable("=C3=a9"));
  }

  @Test
  public void base64IsDecoded() {
    assertEquals("Hello World", ascii(MimeDecoder.decodeBase64("SGVs\r\nbG8gV29y bGQ=")));
    assertEquals("Hi", ascii(MimeDecoder.decodeBase64("SGk")));
    assertEquals("Hello World", ascii(Base64.decode("SGVsbG8g\nV29ybGQ=", 0)));
    assertArrayEquals(new byte[] { (byte) 0xFB, (byte) 0xFF }, Base64.decode("-_8", 0));
  }

  private static String ascii(byte[] b) {
    return new String(b, StandardCharsets.ISO_8859_1);
  }
}
