/*
 * Decodes UTF-8 from the wrapped byte stream into chars, reading one byte at a time through
 * iInputStream.read() under the reader's lock. Single bytes up to 0x7F pass straight through. A
 * lead byte with high nibble 0xC or 0xD takes one continuation byte, and 0xE takes two. A
 * truncated sequence or a bad continuation byte raises IOException, and any other lead byte yields
 * U+0000.
 */
package com.galrara.midp.io;

import java.io.IOException;
import java.io.InputStream;

public final class UTF8Reader extends GenericInputStreamReader {

   /**
    * Simple constructor
    * @param aInputStream InputStream to be read.
    */
   public UTF8Reader(InputStream aInputStream) {
      super(null, aInputStream);
   }

   public int read(char[] aChars, int aOffset, int aLength) throws IOException {
      
      synchronized (lock)
      {
         ensureOpen();
         
         int x, pos;
         int next;
         byte y,z;
         
         pos = 0;

         while (pos < aLength) {
            next = iInputStream.read();
            // At end of stream it returns the chars decoded so far, or -1 only if there were none,
            // so a short read is followed by -1 on the next call.
            if (next == -1)
            {
               return pos > 0 ? pos : -1;
            }

            // first get the x byte
            x = next & 0xFF;
            
            char value;
            
            if (x <= 0x7f) {
                value = (char)x;
            } else {
               // Multibyte sequence
                   
               // try to get at least one byte
               if ((next = iInputStream.read()) == -1) {
                  // no other bytes available
                  throw new IOException("UTF8 format error");
               }

               y = (byte)(next & 0xFF);
            
               if ((y & 0xc0) != 0x80)
                  // Invalid 2nd byte
                  throw new IOException("UTF8 format error");

               switch (x & 0xf0) {
               case 0xe0:
                  // 3 byte UTF-8 sequences
                  if ((next = iInputStream.read()) == -1)
                  {
                     // no other bytes available
                     throw new IOException("UTF8 format error");
                  }
                  
                  z = (byte)(next & 0xFF);
                  
                  if ((z & 0xc0) != 0x80)
                     // Invalid 3rd byte
                     throw new IOException("UTF8 format error");
                  
                  // Example: 0xE2 0x82 0xAC gives 0x2000 + 0x80 + 0x2C = 0x20AC.
                  value = (char)((((char)x & 0x0f) << 12) +
                          (((char)y & 0x3f) << 6) +
                          ((char)z & 0x3f));
                  break;

               // Example: 0xC3 0xA9 gives (0x03 << 6) + 0x29 = 0x00E9.
               case 0xc0:
               case 0xd0:
                  // 2 byte UTF-8 sequences
                  value = (char)((((char)x & 0x1f) << 6) +
                          ((char)y & 0x3f));
                  break;

               // Lead bytes 0x80 to 0xBF and 0xF0 to 0xFF end up here after their second byte has
               // been consumed, and they store U+0000.
               default:
                  // 4 byte and greater UTF-8 sequences not supported
                  value = 0x0000;
                  break;
               }
               
            }
            
            aChars[aOffset + pos] = value;
            pos++;
         }
         // This is reached only when the loop has filled all aLength chars; an aLength of 0
         // returns 0 without reading.
         return aLength;
      }
   }
}
