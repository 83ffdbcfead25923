/*
 * Parses a free-form date-time string into a Date and stores it on an ExpiryHolder. When the class
 * loads, the static block fills a DES-encrypted string table, then builds from it a delimiter set,
 * a month-name map and four regular expressions. decryptString reads entries from that table on
 * demand and caches them. parse splits the input into tokens with skipDelimiters and copyToken,
 * matches each token against the time, day, month and year patterns, widens two-digit years,
 * checks ranges and builds the date in a fixed time zone.
 */
package Brinotia;

import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Handler whose parse turns a date text into an expiry date; all its tables are static and shared
 * by every instance.
 */
@Mutable(value=Mutability.IMMUTABLE)
public class DateTimeParser
        extends BaseHandler
        implements Handler
{
   /**
    * Base key value: skipDelimiters and copyToken XOR it with their key argument, and the static
    * block XORs it with a constant to get k.
    */
   private final static long decryptionKey = BitShuffleKey.combine(528385495530861175L, -4071224951472231319L, null).step(170299508120211L);

   static
   {
      try
      {
         // k is XORed into every table lookup below, because decryptString picks the slot and the
         // DES key from the exact keyValue it receives.
         final long k = decryptionKey ^ 0x0000005e643c39f38fL;

         cipherByThread = new HashMap<>(13);

         Cipher decoder = Cipher.getInstance("DES/CBC/PKCS5Padding");

         SecretKeyFactory sKeyFactory = SecretKeyFactory.getInstance("DES");

         // Key bytes are keyValue in big-endian order: keyBytes[i] is the i-th byte from the top,
         // so 0x0102030405060708 gives 1,2,...,8.
         final byte keyBytes[] = new byte[8];
         keyBytes[0] = (byte) (k>>>56);

         for (int i = 1; i < 8; i++)
         {
            keyBytes[i] = (byte) ((k << (i *8))>>>56);
         }
         DESKeySpec keySpec = new DESKeySpec(keyBytes);

         SecretKey key = sKeyFactory.generateSecret(keySpec);
         // The IV is all zero bytes, the same IV decryptString uses.
         decoder.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte [8]));

         // The table holds 21 entries, the same size as decryptedStrings, which caches their
         // decrypted forms by slot.
         final String[] values = new String[21];
         int count = 0;
         String data = "";
         int dataLength = "".length();
         char chunkLength = '\u0010';
         int pos = -1;
         boolean lastPart = false;

         // The table is stored as two strings of length-prefixed encrypted chunks
         while (true)
         {
            pos++;
            final String line = data.substring(pos, pos + chunkLength);
            // ISO-8859-1 maps each char from 0 to 255 to a single byte, so the chunk's characters
            // become the cipher bytes unchanged.
            final byte[] cipheredBytes = decoder.doFinal(line.getBytes("ISO-8859-1"));
            values[count++] = decodeModifiedUtf8(cipheredBytes).intern();

            // After a chunk, the next character gives the length of the following chunk. When the
            // current string runs out, the first pass switches to the second string with a length
            // of '8' (56), and the second pass ends the loop.
            if ((pos += chunkLength) < dataLength)
            {
               chunkLength = data.charAt(pos);
               continue;
            }
            if (lastPart)
            {
               break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '8';
            pos = -1;
            lastPart = true;
         }

         encryptedStrings = values;
         decryptedStrings = new String[21];

         gmtZone = TimeZone.getTimeZone(decryptString(25177, 0x2baa42a8f5bc3447L ^ k));

         // The delimiters are tab (9) and the codes 32-47, 59-64, 91-96 and 123-126. Digits
         // (48-57), ':' (58) and ASCII letters are not delimiters, so a token is a run of those
         // characters and of any character above 126.
         final BitSet bitSet = new BitSet();
         bitSet.set(9);
         try
         {
            for (int i = 32; i <= 47; i++)
            {
               bitSet.set(i);
            }
         } catch (NumberFormatException e) {throw wrapParseError(e);}
         try
         {
            for (int i = 59; i <= 64; i++)
            {
               bitSet.set(i);
            }
         } catch (NumberFormatException e) {throw wrapParseError(e);}
         try
         {
            for (int i = 91; i <= 96; i++)
            {
               bitSet.set(i);
            }
         } catch (NumberFormatException e) {throw wrapParseError(e);}
         try
         {
            for (int i = 123; i <= 126; i++)
            {
               bitSet.set(i);
            }
         } catch (NumberFormatException e) {throw wrapParseError(e);}

         delimiterChars = bitSet;

         // Values 0 to 11 match the zero-based month numbers that Calendar.MONTH expects.
         final Map<String, Integer> map = new ConcurrentHashMap<>(12);
         map.put(decryptString(25935, 0x2274f811a4db3354L ^ k), 0);
         map.put(decryptString(5809, 0x574cb28b870540a9L ^ k), 1);
         map.put(decryptString(18127, 0x6f75edf552fd10d2L ^ k), 2);
         map.put(decryptString(32221, 0xe8027ab664eabc2L ^ k), 3);
         map.put(decryptString(17263, 0xaa7949dd1459562L ^ k), 4);
         map.put(decryptString(15339, 0x48c502d6c5896df9L ^ k), 5);
         map.put(decryptString(11765, 0x1be072cf3fdefbe1L ^ k), 6);
         map.put(decryptString(4223, 0x61477b251ba4466cL ^ k), 7);
         map.put(decryptString(6200, 0x6f6080bf0810ce28L ^ k), 8);
         map.put(decryptString(14288, 0x306d2a2fe130e1ccL ^ k), 9);
         map.put(decryptString(26568, 0x5f71c565fbd431c3L ^ k), 10);
         map.put(decryptString(713, 0x26dd096a58d8d4d0L ^ k), 11);

         monthNumbers = map;

         timePattern = Pattern.compile(decryptString(16938, 0x7a940e8b6f8f943dL ^ k));
         dayPattern = Pattern.compile(decryptString(13836, 0x95630b29d9c6006L ^ k));
         // Only the month pattern ignores case. parse lowercases the captured name with
         // Locale.ROOT before the map lookup.
         monthPattern = Pattern.compile(decryptString(5383, 0x28c4bede0325430fL ^ k), Pattern.CASE_INSENSITIVE);
         yearPattern = Pattern.compile(decryptString(29015, 0x653c9de1174b2746L ^ k));
      } catch (Throwable throwable) {throw rethrowUnchecked(throwable);}
   }


   @Override
   public void parse(final Object[] params)
           throws CacheException
   {
      // params must hold a Long id, the ExpiryHolder that receives the result, and the input
      // String, in that order. The id also seeds every key derived below.
      final long id = (Long) params[0];
      final ExpiryHolder holder = (ExpiryHolder) params[1];
      final String input = (String) params[2];

      String name = decryptString(11860, 0x27de7237d2fcb7c2L ^ id);
      final long checkKey = id ^ 0x00007948071e9d56L;
      final long skipKey = id ^ 0x00005c38dd50b9bcL;
      final long endKey = id ^ 0x000047db242d819fL;
      final long rangeKey = id ^ 0x0000790321c958a7L;
      final long copyKey = id ^ 0x00000693fd8e44ecL;
      Checks.notNull(new Object[] { checkKey, holder, name });

      // The cursor starts at 0 and ends at input.length(), so the whole input is scanned.
      final ByteRange cursor = new ByteRange(rangeKey, 0, input.length());

      int seconds = 0;
      int minutes = 0;
      int hours = 0;
      int dayOfMonth = 0;
      int year = 0;
      int month = 0;

      final StringBuilder buf = new StringBuilder();

      // Each kind of field is taken at most once. A later token that would match a kind already
      // found is tested against the remaining kinds instead.
      boolean gotTime = false;
      boolean gotDay = false;
      boolean gotMon = false;
      boolean gotYear = false;

      try
      {
         while (! cursor.atEnd(new Object[] { endKey }))
         {
            skipDelimiters(input, skipKey, cursor);

            buf.setLength(0);
            copyToken(input, cursor, buf, copyKey);

            // After skipDelimiters the cursor is either at the end or on a non-delimiter, so an
            // empty token means the input is used up.
            if (buf.length() == 0)
            {
               break;
            }

            // A token is tested for time, then day, then month, then year, and the first pattern
            // that matches claims it. Changing this order changes which field an ambiguous token
            // fills.
            if (! gotTime)
            {
               Matcher m = timePattern.matcher(buf);
               if (m.matches())
               {
                  gotTime = true;
                  hours = Integer.parseInt(m.group(1));
                  minutes = Integer.parseInt(m.group(2));
                  seconds = Integer.parseInt(m.group(3));
                  continue;
               }
            }

            if (! gotDay)
            {
               Matcher m = dayPattern.matcher(buf);
               if (m.matches())
               {
                  gotDay = true;
                  dayOfMonth = Integer.parseInt(m.group(1));
                  continue;
               }
            }

            if (! gotMon)
            {
               Matcher m = monthPattern.matcher(buf);
               if (m.matches())
               {
                  gotMon = true;
                  // The lookup relies on every lowercased month capture being a key of
                  // monthNumbers. A missing key would make intValue throw a NullPointerException,
                  // which this catch does not handle.
                  month = monthNumbers.get(m.group(1).toLowerCase(Locale.ROOT)).intValue();
                  continue;
               }
            }

            if (! gotYear)
            {
               Matcher m = yearPattern.matcher(buf);

               if (m.matches())
               {
                  gotYear = true;
                  // No continue is needed here because the year test is the last one in the loop
                  // body.
                  year = Integer.parseInt(m.group(1));
               }
            }
         }
      } catch (NumberFormatException e)
      {
         // parseInt fails on a numeric capture too large for an int. The input is appended to the
         // message.
         throw new CacheException(decryptString(12504, 0x5696117ede13295dL ^ id) + input);
      }

      /* Every part must have been found */
      if ((! gotTime) || (! gotDay) || (! gotMon) || (! gotYear))
      {
         throw new CacheException(decryptString(31077, 0x6be482391f5060ecL ^ id) + input);
      }

      // Two-digit years are widened: 95 becomes 1995, and 15 (through the next test) becomes 2015.
      // Years of 100 and above are kept as they are.
      if ((year >= 70) && (year <= 99))
      {
         year += 1900;
      }

      if ((year >= 0) && (year <= 69))
      {
         year += 2000;
      }

      // The check runs after widening, so three- and four-digit years from 100 to 1600 are
      // rejected. Only the upper bounds of hours, minutes and seconds are tested.
      if ((dayOfMonth < 1) || (dayOfMonth > 31) ||
              (year < 1601) || (hours > 23) || (minutes > 59) ||
              (seconds > 59))

      {
         throw new CacheException(decryptString(31077, 0x6be482391f5060ecL ^ id) + input);
      }

      Calendar cal = Calendar.getInstance();
      cal.setTimeZone(gmtZone);
      // Setting the time to 0 in the chosen zone clears every field, so milliseconds and any unset
      // fields start at zero before the parsed values are applied.
      cal.setTimeInMillis(0);
      cal.set(Calendar.SECOND, seconds);
      cal.set(Calendar.MINUTE, minutes);
      cal.set(Calendar.HOUR_OF_DAY, hours);
      cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
      cal.set(Calendar.MONTH, month);
      cal.set(Calendar.YEAR, year);

      Date d = cal.getTime();
      // The holder receives the finished Date; parse returns nothing.
      holder.setExpiryDate(new Object[] { d });

      if (Flags.isSet())
      {
         BaseHandler.setState(new int[4]);
      }
   }

   private void skipDelimiters(final CharSequence sequence, final long k, final ByteRange range)
   {
      final long mixed = decryptionKey ^ k;
      final long k1 = mixed ^ 0x59677d79ab9fL;
      // newPos and pos always advance together. newPos is what is written back to the cursor.
      int newPos = range.getPos(new Object[0]);
      int pos = range.getPos(new Object[0]);
      final int end = range.getUpperBound(new Object[0]);

      while (pos < end)
      {
         final char c = sequence.charAt(pos);

         if (! delimiterChars.get(c))
         {
            break;
         }

         newPos++;
         pos++;
      }

      // The cursor moves to the first non-delimiter, or to the end. The key passed along is
      // derived from decryptionKey and k.
      range.updatePos(new Object[] { k1, newPos });
   }

   private void copyToken(final CharSequence src,final ByteRange range,final StringBuilder tmpbuf,final long k)
   {
      final long mixed = decryptionKey ^ k;
      // copyToken appends to tmpbuf without clearing it, so the caller resets the buffer before
      // each call.
      final long k1 = mixed ^ 0x3cc5da756cfL;
      int newPos = range.getPos(new Object[0]);
      int pos = range.getPos(new Object[0]);
      final int end = range.getUpperBound(new Object[0]);

      while (pos < end)
      {
         final char c = src.charAt(pos);

         // The token stops at the first delimiter and leaves the cursor on it, so the next
         // skipDelimiters call consumes it.
         if (delimiterChars.get(c))
         {
            break;
         }

         newPos++;
         tmpbuf.append(c);
         pos++;
      }

      range.updatePos(new Object[] { k1, newPos });
   }

   @Override
   public String getDescription(final Object[] params)
   {
      // The table slot and DES key both come from params[0] XORed with a constant.
      final long key = ((Long) params[0]).longValue() ^ 0xa9ae91f356bd1efL;
      return decryptString(28076, key);
   }

   static final TimeZone gmtZone;

   private static final BitSet delimiterChars;

   private static final Map<String, Integer> monthNumbers;

   private final static Pattern timePattern;
   private final static Pattern dayPattern;
   private final static Pattern monthPattern;
   private final static Pattern yearPattern;

   /**
    * Returns its argument unchanged, so each catch that calls it rethrows the same exception.
    */
   private static NumberFormatException wrapParseError(final NumberFormatException e)
   {
      return e;
   }
   /**
    * Decodes bytes with the 1-, 2- and 3-byte rules of modified UTF-8. The char array is sized to
    * the byte count, which is an upper bound on the number of chars.
    */
   private static String decodeModifiedUtf8(final byte[] byteencoded)
   {
      int count;

      final char[] chararr = new char[byteencoded.length];
      int chararrCount = 0;

       count = 0;  final int length = byteencoded.length;

      while (count < length)
      {
         int c;

         // Bytes below 192 are copied as they are, including 128-191. A lead byte of 192-223 joins
         // with the next byte, so 0xC3 0xA9 gives (3<<6)|0x29 = 233. A three-byte sequence is
         // decoded only if two bytes follow; otherwise the lead byte is dropped.
         if (((c = byteencoded[count] & 255)) < 192)
            chararr[chararrCount++] = (char) c;
         else if (c < 224)
            chararr[chararrCount++] = (char) (((char) (c & 31) << 6) |
                  ((char) (byteencoded[++count] & 63)));
         else if (count < (length -2))
            chararr[chararrCount++] = (char) (((char) (c & 15) << 12) |
                  ((char) (byteencoded[++count] & 63) << 6) |
                  ((char) (byteencoded[++count] & 63)));
         count++;
      }

      return new String(chararr, 0, chararrCount);
   }

   /**
    * Holds one cipher, key factory and IV per thread id, so repeated lookups on a thread reuse
    * them.
    */
   private static final Map<Long, Object[]> cipherByThread;

   private static final String encryptedStrings[];
   private static final String decryptedStrings[];

   private static String decryptString(final int index, final long keyValue)
   {
      try
      {
         // The slot comes from index XOR the low 15 bits of keyValue XOR a constant, so index and
         // keyValue must be used as a matched pair.
         final int i = index ^ (int) (keyValue & 0x7fffL) ^ 28307;
         // Each slot is decrypted once; later calls return the cached string.
         if (decryptedStrings[i] == null)
         {
            final Cipher cipher;
            final SecretKeyFactory secretKeyFactory;
            final IvParameterSpec iv;
            try
            {
               final Long threadId = Long.valueOf(Thread.currentThread().getId());
               final Object[] cached = cipherByThread.get(threadId);
               if (cached == null)
               {
                  cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  secretKeyFactory = SecretKeyFactory.getInstance("DES");
                  iv = new IvParameterSpec(new byte[8]);
                  cipherByThread.put(threadId,
                          new Object[] { cipher, secretKeyFactory, iv });
               }
               else
               {
                  cipher = (Cipher) cached[0];
                  secretKeyFactory = (SecretKeyFactory) cached[1];
                  iv = (IvParameterSpec) cached[2];
               }
            }
            catch (Exception e) {throw new RuntimeException("Brinotia/jm", e);}

            // The full 64-bit keyValue, in big-endian order, becomes the DES key for this slot.
            final byte keyBytes[] = new byte[8];
            keyBytes[0] = (byte) (keyValue>>>56);

            for (int j = 1; j < 8; j++)
            {
               keyBytes[j] = (byte) ((keyValue << (j *8))>>>56);
            }
            final DESKeySpec keySpec = new DESKeySpec(keyBytes);

            final SecretKey key = secretKeyFactory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            final byte[] encryptedBytes = encryptedStrings[i].getBytes("ISO-8859-1");

            decryptedStrings[i] = decodeModifiedUtf8(cipher.doFinal(encryptedBytes));
         }
         return decryptedStrings[i];
      } catch (Throwable throwable) {throw rethrowUnchecked(throwable);}
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable throwable) throws T
   {
      throw (T) throwable;
   }
}
