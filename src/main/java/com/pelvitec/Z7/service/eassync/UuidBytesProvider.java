/*
 * Singleton ByteProvider whose getBytes2 returns the text form of a new random UUID. That text is
 * 36 ASCII characters, so 36 bytes, and differs on each call.
 */
package com.pelvitec.Z7.service.eassync;

import com.pelvitec.Z7.util.ByteProvider;

import java.util.UUID;

public class UuidBytesProvider implements ByteProvider {

   private static final ByteProvider INSTANCE = new UuidBytesProvider();

   public static ByteProvider getInstance() {
      return INSTANCE;
   }

   private UuidBytesProvider() {
   }

   @Override
   public byte[] getBytes2() {
      return UUID.randomUUID().toString().getBytes();
   }
}
