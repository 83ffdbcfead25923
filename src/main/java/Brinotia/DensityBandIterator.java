/*
 * Turns a stream of source items into a stream of Fraction values. Each item becomes a ByteBlock
 * with a ByteRange over it, and the BandFactory is asked for fractions built from that block and
 * range until the range reports done. advance drives loadNext to refill the block and range, and
 * parks the first fraction with content or detail in pending; hasNext, take and next hand pending
 * out and clear it. Most keys passed between methods are XORed with SEED and a per-call constant.
 * Message strings come from decrypt, which reads a table filled once by the static initializer and
 * caches each result.
 */
package Brinotia;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds at most one look-ahead fraction in pending; block and range are null whenever no source
 * item is loaded or the last range was used up.
 */
public class DensityBandIterator implements BandIterator {
   private final SampleIterator source;
   private final BandFactory factory;
   /**
    * Fraction built ahead by advance and handed out by take, which resets it to null.
    */
   private Fraction pending;
   private ByteBlock block;
   private ByteRange range;
   /**
    * Base of every key derivation here: methods compute SEED ^ key, so a key that already contains
    * SEED cancels it, as the four-argument constructor relies on.
    */
   private static final long SEED = KeyChain.of(-7239469702810255263L, 2687495302406658294L, null).derive(253559278422176L);
   /**
    * Entries recovered by the static initializer that decrypt still decrypts per index; DECRYPTED
    * holds the results at the same index, null until first use.
    */
   private static final String[] ENCRYPTED;
   private static final String[] DECRYPTED;
   // per-thread cipher, key factory and IV used by decrypt
   private static final Map CIPHERS = new HashMap<>(13);

   static {
      try {
         long key = SEED ^ 0x374037b57320L;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         // Splits the key big-endian into eight bytes, byte k being (key << 8k) >>> 56, so
         // 0x0102030405060708 yields 01, 02, up to 08.
         keyBytes[0] = (byte) (key >>> 56);
         for (int k = 1; k < 8; k++) {
            keyBytes[k] = (byte) (key << k * 8 >>> 56);
         }
         // DES in CBC mode with PKCS5 padding, the same setup decrypt later builds per thread.
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] decoded = new String[4];
         int count = 0;
         String data = "";
         int length = ""
               .length();
         // Chunk lengths are stored as chars: the first chunk's length is the char value of '@',
         // and each later chunk is preceded by one char giving its length, read at pos before pos
         // is stepped past it.
         char chunk = '@';
         int pos = -1;
         chunks:
         while (true) {
            pos++;
            String part = data.substring(pos, pos + chunk);
            int stage = -1;
            while (true) {
               // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the substring
               // turns back into the ciphertext bytes unchanged.
               String value = decode(cipher.doFinal(part.getBytes("ISO-8859-1"))).intern();
               // Stage -1 covers the first data segment; when it runs out the loop switches to the
               // second segment, whose first chunk length is '(', and stage 0 ends the whole loop
               // when that segment runs out.
               switch (stage) {
                  case 0:
                     decoded[count++] = value;
                     if ((pos += chunk) < length) {
                        chunk = data.charAt(pos);
                        break;
                     }
                     break chunks;
                  default:
                     decoded[count++] = value;
                     if ((pos += chunk) < length) {
                        chunk = data.charAt(pos);
                        continue chunks;
                     }
                     data = "";
                     length = ""
                           .length();
                     chunk = '(';
                     pos = -1;
                     break;
               }
               pos++;
               part = data.substring(pos, pos + chunk);
               stage = 0;
            }
         }
         ENCRYPTED = decoded;
         DECRYPTED = new String[4];
      } catch (Throwable thrown) {
         // Rethrown through sneakyThrow without wrapping, so checked cipher exceptions can leave
         // the static block without being declared.
         throw sneakyThrow(thrown);
      }
   }

   public DensityBandIterator(long key, SampleIterator source, BandFactory factory) {
      // Every key used below derives from seed; guardKey goes in slot 0 of each Guards.notNull
      // argument array.
      long seed = SEED ^ key;
      long guardKey = seed ^ 0x3bcace923171L;
      pending = null;
      block = null;
      range = null;
      String sourceMessage = decrypt(1532, 0x97cd1ebf9308ad2L ^ seed);
      Object[] sourceArgs = new Object[3];
      sourceArgs[2] = sourceMessage;
      sourceArgs[1] = source;
      sourceArgs[0] = guardKey;
      // Stores whatever Guards.notNull returns for the source, with its decrypted message in slot
      // 2.
      this.source = (SampleIterator) Guards.notNull(sourceArgs);
      String factoryMessage = decrypt(14306, 0x4d579c313e7cb8ceL ^ seed);
      Object[] factoryArgs = new Object[3];
      factoryArgs[2] = factoryMessage;
      factoryArgs[1] = factory;
      factoryArgs[0] = guardKey;
      this.factory = (BandFactory) Guards.notNull(factoryArgs);
   }

   public DensityBandIterator(int keyHigh, char keyMid, short keyLow, SampleIterator source) {
      // Packs keyHigh into bits 32–63, keyMid into bits 16–31 and keyLow into bits 0–15 (the shift
      // pair drops the sign of the short), so 1, 2 and -1 give 0x000000010002FFFF; SEED here
      // cancels the SEED the other constructor applies.
      this(((long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ SEED ^ 0x334194619ddbL, source, Defaults.factory);
   }

   // Pulls items from the source until one yields a block and range to read from.
   private void loadNext(Object[] args) {
      long key = (Long) args[0];
      long seed = SEED ^ key;
      long takeKey = seed ^ 0x23369e749a8bL;
      long blockSeed = seed ^ 0x7cbb9865f62eL;
      long blockKey = blockSeed >>> 8;
      // blockSeed is split in two: its top 56 bits become the ByteBlock key and its low 8 bits the
      // tag byte.
      int blockTag = (int) (blockSeed << 56 >>> 56);
      long seekKey = seed ^ 0x56056f1c4739L;
      long rangeKey = seed ^ 0x30f60dd1c6b8L;
      long writeKey = seed ^ 0x7affb09233c0L;
      long nameKey = seed ^ 0x445911714618L;
      int flag = FlowFlags.current() != null ? 1 : 0;
      // Cleared first so that, if the source is empty or yields only unnamed items, block and
      // range stay null and advance finds nothing to read.
      this.range = null;
      this.block = null;
      while (this.source.hasNext()) {
         Item item = this.source.take(new Object[]{takeKey});
         while (true) {
            // A NamedRecord supplies its own block; the range covers the whole block and is then
            // moved to the record's position.
            if (flag == 0 && item instanceof NamedRecord) {
               this.block = ((NamedRecord) item).toBlock(new Object[0]);
               this.range = new ByteRange(rangeKey, 0, this.block.length());
               ByteRange loaded = this.range;
               int position = ((NamedRecord) item).position(new Object[0]);
               loaded.seek(new Object[]{seekKey, position});
               return;
            }
            String name = item.name(new Object[]{nameKey});
            if (seed >= 0L && flag == 0) {
               // An item without a name is skipped and the next one is taken.
               if (name == null) {
                  break;
               }
               // The block is sized to the name, so a name "abc" gives a block of length 3 and a
               // range from 0 to 3.
               this.block = new ByteBlock(blockKey, (byte) blockTag, name.length());
               ByteBlock filled = this.block;
               filled.write(new Object[]{writeKey, name});
               this.range = new ByteRange(rangeKey, 0, this.block.length());
               if (seed > 0L) {
                  return;
               }
               break;
            }
            if (flag == 0) {
               break;
            }
            if (seed > 0L) {
               return;
            }
         }
      }
   }

   // Reads ranges until the factory produces a fraction with content, or the source runs dry.
   private void advance(Object[] args) {
      long key = (Long) args[0];
      long seed = SEED ^ key;
      long createKey = seed ^ 0x615bb772f7d0L;
      long doneKey = seed ^ 0x3def2be740f5L;
      long loadKey = seed ^ 0x7c53a5af84e0L;
      int flag = FlowFlags.current() != null ? 1 : 0;
      restart:
      while (true) {
         ByteRange current = null;
         DensityBandIterator owner = null;
         int ownerFlag = 0;
         int state;
         chooseState: {
            // With the source exhausted and no range left, state 2 reaches the default case and
            // returns, leaving pending null so hasNext and take see the end.
            if (!this.source.hasNext()) {
               current = this.range;
               if (flag != 0) {
                  state = 1;
                  break chooseState;
               }
               if (current == null) {
                  state = 2;
                  break chooseState;
               }
            }
            owner = this;
            ownerFlag = flag;
            state = 0;
         }
         while (true) {
            int check;
            afterLoad: {
               beforeCheck: {
                  refresh: {
                     load: {
                        switch (state) {
                           case 0:
                              if (ownerFlag != 0) {
                                 break load;
                              }
                              // State 0 reads the current range; state 1 then calls loadNext when
                              // it is null or done, and otherwise keeps reading it.
                              current = owner.range;
                              state = 1;
                              continue;
                           case 1:
                              if (seed > 0L) {
                                 if (current == null) {
                                    break;
                                 }
                                 current = this.range;
                              }
                              check = flag;
                              if (seed < 0L) {
                                 break afterLoad;
                              }
                              if (check != 0) {
                                 break beforeCheck;
                              }
                              if (current.isDone(new Object[]{doneKey})) {
                                 break;
                              }
                              break refresh;
                           default:
                              if (seed >= 0L) {
                                 return;
                              }
                              break;
                        }
                        owner = this;
                     }
                     owner.loadNext(new Object[]{loadKey});
                  }
                  current = this.range;
               }
               check = flag;
            }
            int pass;
            if (check != 0) {
               pass = 1;
            } else {
               if (current == null) {
                  // loadNext found nothing usable; restart checks the source again so the loop
                  // ends once it is empty.
                  continue restart;
               }
               pass = 0;
            }
            while (true) {
               if (pass != 0) {
                  finish: {
                     clearBlock: {
                        int outcome;
                        release: {
                           recheck: {
                              if (!current.isDone(new Object[]{doneKey})) {
                                 BandFactory bandFactory = this.factory;
                                 ByteBlock currentBlock = this.block;
                                 ByteRange currentRange = this.range;
                                 Object[] createArgs = new Object[3];
                                 createArgs[2] = currentRange;
                                 createArgs[1] = currentBlock;
                                 createArgs[0] = createKey;
                                 // Called once per pass while the range is not done; the range is
                                 // re-read from the field before each call.
                                 Fraction candidate = bandFactory.create(createArgs);
                                 outcome = flag;
                                 if (seed >= 0L) {
                                    if (outcome != 0) {
                                       return;
                                    }
                                    // outcome becomes the content length, so a fraction with empty
                                    // content and null detail is dropped and another is built,
                                    // while content "ab", or empty content with a detail, is kept.
                                    outcome = candidate.content(new Object[0]).length();
                                 }
                                 if (flag != 0) {
                                    break release;
                                 }
                                 if (outcome != 0 || candidate.detail(new Object[0]) != null) {
                                    pending = candidate;
                                    return;
                                 }
                                 if (flag != 0) {
                                    break recheck;
                                 }
                                 pass = 0;
                                 continue;
                              }
                           }
                           if (seed < 0L) {
                              break finish;
                           }
                           owner = this;
                           ownerFlag = flag;
                           if (seed < 0L) {
                              state = 0;
                              break;
                           }
                           if (ownerFlag != 0) {
                              break clearBlock;
                           }
                           // Reached when the range is done: range and block are both cleared
                           // before restarting, so the next pass loads a fresh item.
                           outcome = owner.range.isDone(new Object[]{doneKey}) ? 1 : 0;
                        }
                        if (outcome == 0) {
                           continue restart;
                        }
                        this.range = null;
                        owner = this;
                     }
                     owner.block = null;
                  }
                  if (flag != 0) {
                     state = 2;
                     break;
                  }
                  continue restart;
               }
               current = this.range;
               pass = 1;
            }
         }
      }
   }

   @Override
   public boolean hasNext() {
      long key = SEED ^ 0x2a04b5e8f00fL ^ 0x3bb26d054670L;
      // Only when FlowFlags.alternate() is nonzero does hasNext fill pending; otherwise it just
      // reports whether a fraction is already waiting.
      int flag = FlowFlags.alternate();
      Fraction next = this.pending;
      if (flag != 0) {
         if (next == null) {
            advance(new Object[]{key});
         }
         next = this.pending;
      }
      return next != null;
   }

   @Override
   public Fraction take(Object[] args) throws NoSuchElementException {
      long key = (Long) args[0];
      long advanceKey = key ^ 0x689b032aef1dL;
      int flag = FlowFlags.current() != null ? 1 : 0;
      Fraction next = this.pending;
      if (flag == 0) {
         if (next == null) {
            advance(new Object[]{advanceKey});
         }
         next = this.pending;
      }
      if (flag == 0) {
         if (next == null) {
            // With no flow flag, an exhausted iterator throws here instead of returning null; with
            // a flag set, take returns pending as it stands, possibly null.
            throw new NoSuchElementException(decrypt(27382, 0x724649d53932bc1cL ^ key));
         }
         next = this.pending;
      }
      Fraction taken = next;
      // Clearing pending makes each fraction come out once; the next call has to advance again.
      this.pending = null;
      return taken;
   }

   @Override
   public final Object next() throws NoSuchElementException {
      long key = SEED ^ 0x36db0f6769aL ^ 0x7a406b312ff8L;
      // A fixed key for take, which XORs it once more before calling advance.
      return take(new Object[]{Long.valueOf(key)});
   }

   @Override
   public void remove() throws UnsupportedOperationException {
      long key = SEED ^ 0x131f2ab15175L;
      // Removal is never supported; the message comes from the decrypted string table.
      throw new UnsupportedOperationException(decrypt(8511, 0x432388bc05397fc0L ^ key));
   }

   // Decodes one-, two- and three-byte UTF-8 style sequences into characters.
   private static String decode(byte[] bytes) {
      int count = 0;
      int length;
      char[] chars = new char[length = bytes.length];
      for (int index = 0; index < length; index++) {
         int value;
         // Bytes below 192, including 128 to 191, are copied as single chars.
         if ((value = 0xff & bytes[index]) < 192) {
            chars[count++] = (char) value;
         } else if (value < 224) {
            // Two-byte form: the lead's low 5 bits and the next byte's low 6 bits, so 0xC3 0xA9
            // gives (0x03 << 6) | 0x29 = 0xE9.
            char high = (char) ((char) (value & 0x1f) << 6);
            index++;
            char combined = (char) (high | (char) (bytes[index] & 0x3f));
            chars[count++] = combined;
         } else if (index < length - 2) {
            char high = (char) ((char) (value & 0xf) << 12);
            index++;
            char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
            index++;
            char combined = (char) (middle | (char) (bytes[index] & 0x3f));
            chars[count++] = combined;
         }
      }
      // count can fall short of bytes.length, so only the filled prefix becomes the string.
      return new String(chars, 0, count);
   }

   // Decrypts the string selected by id and key once and caches the result.
   private static String decrypt(int id, long key) {
      try {
         // The id, the low 15 bits of key and a fixed mask combine into the table index, so the
         // same id under another key selects another entry.
         int index = id ^ (int) (key & 0x7fffL) ^ 0x541d;
         if (DECRYPTED[index] == null) {
            Object[] cached;
            try {
               // Cipher objects are kept per thread id and reused, because init and doFinal change
               // a Cipher's state.
               Long threadId = Thread.currentThread().getId();
               cached = (Object[]) CIPHERS.get(threadId);
               if (cached == null) {
                  cached = new Object[3];
                  cached[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  cached[1] = SecretKeyFactory.getInstance("DES");
                  cached[2] = new IvParameterSpec(new byte[8]);
                  CIPHERS.put(threadId, cached);
               }
            } catch (Exception e) {
               throw new RuntimeException("Brinotia/hH", e);
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
               keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(spec);
            ((Cipher) cached[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cached[2]);
            byte[] encrypted = ENCRYPTED[index].getBytes("ISO-8859-1");
            // Caching here means each index is decrypted at most once per successful call; later
            // calls return the stored string.
            DECRYPTED[index] = decode(((Cipher) cached[0]).doFinal(encrypted));
         }
         return DECRYPTED[index];
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * The cast to T is unchecked and erased, so any Throwable, checked or not, is thrown as it is;
    * the RuntimeException return type only lets callers write throw sneakyThrow(...) so the
    * compiler sees the path end.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
