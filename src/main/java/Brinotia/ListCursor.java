/*
 * Splits the strings delivered by a Sequence into comma-separated tokens and hands them out one at
 * a time through the Cursor interface. It keeps one token of lookahead: scanTokenEnd finds the
 * next token, stores it in nextToken and returns its end, so hasNext only checks that field and
 * takeNext returns the stored token before scanning on from position. The scan runs in three
 * steps: skipDelimiters (whitespace up to a comma), isWordChar (commas and whitespace up to the
 * next token start, pulling new strings from the source) and skipToWordChar (end of the token),
 * all built on the character tests below them. Messages are kept as DES-encrypted strings that
 * decryptString decrypts on demand from a table built once in the static initializer, and methods
 * derive their keys by XOR with the static key.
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
 * {@link Cursor}-Implementierung, die die Zeichenketten eines {@link Sequence}-Objekts
 * in durch Kommas getrennte Token zerlegt.
 */
public class ListCursor implements Cursor {
   /**
    * Assigned at the end of the static initializer from a decrypted table entry; being final, it
    * has to be set on the path that completes the table.
    */
   public static final String sharedText;
   /**
    * Class-wide base key derived once through KeyDerivation; methods XOR it with their key
    * argument and fixed constants to get the sub-keys and DES seeds they pass on.
    */
   private static final long key = KeyDerivation.combine(-8777379244081354209L, -5254183278821701068L, null).step(143241022024974L);
   /**
    * Ciphertext table indexed by decryptString; each char of an entry maps to exactly one byte
    * under ISO-8859-1.
    */
   private static final String[] encryptedStrings;
   /**
    * Plaintext for each table slot, filled on first use; a non-null slot is returned without
    * decrypting again.
    */
   private static final String[] decryptedCache;
   /**
    * Maps a thread id to an array holding that thread's Cipher, SecretKeyFactory and IV, created
    * on the thread's first cache miss in decryptString.
    */
   private static final Map cipherByThread = new HashMap<>(13);

   // Decrypts the string table once when the class is loaded
   static {
      try {
         // The table's DES key is the 8 bytes of this seed, most significant first; for a seed of
         // 0x0102030405060708 the key bytes would be 01 02 03 04 05 06 07 08.
         long seed = key ^ 0x72499c526fe7L;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (seed >>> 56);
         // Shifting left by n*8 and then unsigned right by 56 moves byte n, counted from the top,
         // into the low 8 bits, and the cast keeps just those.
         for (int n = 1; n < 8; n++) {
            keyBytes[n] = (byte) (seed << n * 8 >>> 56);
         }
         // Every chunk is decrypted as a separate CBC message from the same IV, so chunks do not
         // depend on one another.
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Room for 12 plaintexts, the same size as the cache; count is the next free slot.
         String[] decoded = new String[12];
         int count = 0;
         String data = "";
         int dataLength = "".length();
         // Each chunk is preceded by one char holding its length; this is the first chunk's
         // length, and offset starts at -1 so that the first increment lands on index 0.
         char chunkLength = ' ';
         int offset = -1;
         // Two encoded segments are read in turn: the default branch handles the first and, once
         // its chunks run out, swaps in the second with a new first-chunk length; case 0 handles
         // the second and publishes the arrays when it is done.
         outer:
         while (true) {
            offset++;
            String chunk = data.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
               // ISO-8859-1 turns each char of the chunk into one byte; the decrypted bytes are
               // then decoded and interned.
               String plain = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
               switch (stage) {
                  case 0:
                     decoded[count++] = plain;
                     // Moves past the chunk; if data remains, the char there is the next chunk's
                     // length.
                     if ((offset += chunkLength) < dataLength) {
                        chunkLength = data.charAt(offset);
                        break;
                     }
                     encryptedStrings = decoded;
                     decryptedCache = new String[12];
                     // The two arrays must be assigned before this call, because decryptString
                     // reads encryptedStrings and decryptedCache.
                     sharedText = decryptString(17206, 0x6e6e8e4135f011cdL ^ seed);
                     break outer;
                  default:
                     decoded[count++] = plain;
                     if ((offset += chunkLength) < dataLength) {
                        chunkLength = data.charAt(offset);
                        continue outer;
                     }
                     data = "";
                     dataLength = "".length();
                     chunkLength = '8';
                     offset = -1;
                     break;
               }
               // Steps past the length char, or from -1 to 0 in a new segment, and cuts the next
               // chunk; stage 0 sends it to the second-segment branch.
               offset++;
               chunk = data.substring(offset, offset + chunkLength);
               stage = 0;
            }
         }
      } catch (Throwable thrown) {
         // Any failure here, including checked crypto exceptions, is thrown as it is; if it is not
         // an Error, the JVM reports it as an ExceptionInInitializerError and the class cannot be
         // used.
         throw rethrow(thrown);
      }
   }

   /**
    * Supplier of the strings to tokenize, fixed at construction.
    */
   protected final Sequence source;
   /**
    * String currently being split; it is replaced when the scan runs past its end and set to null
    * once the source has nothing more.
    */
   protected String buffer;
   /**
    * Lookahead token that the next takeNext returns; null once no further token was found, which
    * is what hasNext reports.
    */
   protected String nextToken;
   /**
    * End index in buffer of nextToken, where the next scan starts; -1 after a scan found no token.
    */
   protected int position;

   /**
    * Erzeugt einen Cursor, der die Token aus den Zeichenketten der übergebenen {@link Sequence} liest.
    *
    * @param source Das {@link Sequence}-Objekt, welches die Zeichenketten liefert
    */
   public ListCursor(Sequence source, long keyArg) {
      super();
      // Every key below comes from keyArg combined with the class key, so a different keyArg
      // changes them all and decryptString would pick another table slot or fail to decrypt.
      long mixed = key ^ keyArg;
      long sourceCheckKey = mixed ^ 0x741235f0484eL;
      long scanKey = mixed ^ 0x66613fcb16d2L;
      String message = decryptString(31770, 0x52274191fdc5a53bL ^ mixed);
      // The value Checks.requireNonNull returns is cast to Sequence and kept; the decrypted
      // message is passed along with it.
      this.source = (Sequence) Checks.requireNonNull(new Object[]{sourceCheckKey, source, message});
      // Primes the lookahead: a start of -1 tells scanTokenEnd that no string is loaded yet, so it
      // fetches the first one and stores the first token in nextToken.
      this.position = scanTokenEnd(new Object[]{-1, scanKey});
   }

   /**
    * Reads only nextToken and never touches the source, so repeated calls give the same answer
    * until takeNext scans again.
    */
   @Override
   public boolean hasNext() {
      long k_3 = key ^ 0x5f2ac0ba8514L;
      try {
         return nextToken != null;
      } catch (NoSuchElementException e) {
         throw propagate(e);
      }
   }

   /**
    * Returns the token found by the previous scan and then scans once from its end; args[0] must
    * be a Long and is the base of the scan key. When Flags.primary() is nonzero and no token is
    * waiting, NoSuchElementException is thrown before position changes.
    */
   @Override
   public String takeNext(Object[] args) throws NoSuchElementException, ProcessingException {
      long callerKey = (Long) args[0];
      long scanKey = callerKey ^ 0x1bace113be4bL;
      String out = nextToken;
      if (Flags.primary() != 0 && out == null) {
         throw new NoSuchElementException(decryptString(23376, 0x31d9dd00c7012ae6L ^ callerKey));
      }
      // The scan overwrites nextToken, which is why out was saved first; it starts at the end of
      // the token being returned.
      int current = position;
      position = scanTokenEnd(new Object[]{current, scanKey});
      return out;
   }

   @Override
   public final Object next() throws NoSuchElementException, ProcessingException {
      // Combines the class key with two constants, so next is takeNext called with this fixed key.
      long takeKey = key ^ 0x5e80e62c23d8L ^ 0x59da16a7ef70L;
      return takeNext(new Object[]{Long.valueOf(takeKey)});
   }

   @Override
   public final void remove() throws UnsupportedOperationException {
      // Every call throws UnsupportedOperationException with a decrypted message; tokens cannot be
      // removed.
      long mixed = key ^ 0x7fde05024be9L;
      throw new UnsupportedOperationException(decryptString(17356, 0x5e717af1f7373538L ^ mixed));
   }

   /**
    * Finds the next token after the given position, stores it in nextToken and returns its end index
    * (the index of the first character after the token). When the first buffer has not been loaded yet,
    * the position is -1. Returns -1 if no further token exists.
    */
   protected int scanTokenEnd(Object[] args) throws ProcessingException {
      int start = (Integer) args[0];
      long keyArg = (Long) args[1];
      // The sub-keys for the source read, delimiter skip, token end, text conversion and token
      // start are all XOR variants of mixed.
      long mixed = key ^ keyArg;
      long k_source = mixed ^ 0x1db774d30162L;
      long k_new_pos = mixed ^ 0x60a25b79ebf8L;
      long k_end = mixed ^ 0x731c7ab5a8bcL;
      long k_text = mixed ^ 0x7ad8fbd6ddf1L;
      long k_start = mixed ^ 0x3af5274f77ddL;
      int flag = Flags.secondary();
      int index = start;
      int tokenStart;
      if (flag != 0) {
         tokenStart = isWordChar(new Object[]{k_start, index});
      } else if (index >= 0) {
         index = skipDelimiters(new Object[]{k_new_pos, index});
         tokenStart = isWordChar(new Object[]{k_start, index});
      } else {
         // Start -1 means nothing is loaded yet, so the first string is fetched here.
         int hasMore = source.hasNext() ? 1 : 0;
         if (mixed <= 0L) {
            tokenStart = hasMore;
         } else {
            // An empty source on the first scan ends here with -1 and leaves nextToken untouched,
            // so it keeps its initial null.
            if (hasMore == 0) {
               return -1;
            }
            // The element's text becomes the buffer, and the search for the first token starts at
            // index 0.
            buffer = source.nextElement(new Object[]{k_source}).asString(new Object[]{k_text});
            index = 0;
            tokenStart = isWordChar(new Object[]{k_start, index});
         }
      }

      int tokenEnd = tokenStart;
      if (flag == 0) {
         // -1 from isWordChar means the source ran out; clearing nextToken makes hasNext false and
         // stops takeNext from returning another token.
         if (tokenStart < 0) {
            nextToken = null;
            return -1;
         }
         tokenEnd = skipToWordChar(new Object[]{k_end, tokenStart});
      }
      // Slicing comes after the searches because isWordChar may have replaced buffer with a later
      // string; both indices refer to the current buffer.
      nextToken = sliceBuffer(new Object[]{buffer, tokenStart, tokenEnd});
      return tokenEnd;
   }

   protected String sliceBuffer(Object[] args) {
      // args hold the string, start and end; substring throws IndexOutOfBoundsException unless 0
      // <= start <= end <= length.
      return ((String) args[0]).substring(((Integer) args[1]).intValue(), ((Integer) args[2]).intValue());
   }

   /**
    * Skips commas and whitespace from the given index on, loading further buffers from the source when
    * the current one is used up. Returns the index of the next token's first character, or -1 if the
    * source has no more data.
    */
   protected int isWordChar(Object[] args) {
      long keyArg = (Long) args[0];
      int index = (Integer) args[1];
      long k = key ^ keyArg;
      long k_source = k ^ 0x3b0d9806b083L;
      long k_check = k ^ 0x5997b9d55b1eL;
      long k_word = k ^ 0x17d21e11048fL;
      long k_comma = k ^ 0x353510f44acdL;
      long k_space = k ^ 0x2d9d7347da77L;
      long k_text = k ^ 0x5c6217036c10L;
      // The comments below follow the path where Flags.primary() is nonzero and k is positive, the
      // path the Javadoc describes.
      int flag = Flags.primary();
      String message = decryptString(5764, 0x784dcbc9cf51aeaeL ^ k);
      int pos = Checks.requireNonNegativeInt(new Object[]{index, k_check, message});
      int found = 0;
      // Each pass works on the current buffer and restarts after a new string is loaded or after a
      // token start is found, which is then returned.
      scan:
      while (true) {
         int length = 0;
         boolean done;
         if (found == 0) {
            String current = buffer;
            // A null buffer means an earlier pass reached the end of the source, so -1 is returned
            // without reading.
            if (flag != 0 && current == null) {
               done = true;
            } else {
               length = current.length();
               done = false;
            }
         } else {
            done = true;
         }
         while (true) {
            if (done) {
               length = found;
               if (k > 0L) {
                  if (flag != 0) {
                     // found 1 returns pos, the token start; found 0 means no token and becomes
                     // -1.
                     length = length != 0 ? pos : -1;
                  }
                  return length;
               }
               done = false;
               continue;
            }
            int limit = length;
            while (true) {
               int next;
               proceed: {
                  reloaded: {
                     clear: {
                        int candidate;
                        int gate;
                        checked: {
                           skipped: {
                              exhausted: {
                                 if (found == 0) {
                                    candidate = pos;
                                    gate = flag;
                                    if (k >= 0L) {
                                       if (gate == 0) {
                                          break skipped;
                                       }
                                       gate = flag;
                                    }
                                    if (k <= 0L) {
                                       break checked;
                                    }
                                    if (gate == 0) {
                                       break skipped;
                                    }
                                    // At or past the end of buffer, control goes to the load step,
                                    // which fetches the next string or gives up.
                                    if (candidate >= limit) {
                                       break exhausted;
                                    }
                                    char currentChar = buffer.charAt(pos);
                                    int state = flag;
                                    afterCheck: {
                                       nextChar: {
                                          invalid: {
                                             flagged: {
                                                int gate2;
                                                gated: {
                                                   wordChecked: {
                                                      checkWord: {
                                                         readFlag: {
                                                            stepped: {
                                                               skip: {
                                                                  if (k <= 0L) {
                                                                     break readFlag;
                                                                  }
                                                                  if (state == 0) {
                                                                     break stepped;
                                                                  }
                                                                  // Commas are skipped like whitespace, so consecutive
                                                                  // commas as in "a,,b" yield the tokens a and b and
                                                                  // no empty token.
                                                                  if (isComma(new Object[]{(int) currentChar, k_comma})) {
                                                                     break skip;
                                                                  }
                                                                  state = isWhitespace(new Object[]{(int) currentChar, k_space}) ? 1 : 0;
                                                                  gate2 = flag;
                                                                  if (k < 0L) {
                                                                     break gated;
                                                                  }
                                                                  if (gate2 == 0) {
                                                                     break wordChecked;
                                                                  }
                                                                  if (state != 0) {
                                                                     break skip;
                                                                  }
                                                                  break checkWord;
                                                               }
                                                               pos++;
                                                            }
                                                            state = flag;
                                                         }
                                                         if (k <= 0L) {
                                                            break afterCheck;
                                                         }
                                                         if (state != 0) {
                                                            break nextChar;
                                                         }
                                                      }
                                                      // A char that is neither comma nor whitespace must
                                                      // pass the word test; it becomes the token start
                                                      // (found = 1) and pos stays on it.
                                                      state = isWordChar2(new Object[]{(int) buffer.charAt(pos), k_word}) ? 1 : 0;
                                                   }
                                                   if (k <= 0L) {
                                                      break flagged;
                                                   }
                                                   gate2 = flag;
                                                }
                                                if (gate2 != 0) {
                                                   if (state == 0) {
                                                      break invalid;
                                                   }
                                                   state = 1;
                                                }
                                                found = state;
                                                state = flag;
                                             }
                                             if (k <= 0L) {
                                                break afterCheck;
                                             }
                                             if (state != 0) {
                                                break nextChar;
                                             }
                                          }
                                          // Any other char, such as an ISO control character,
                                          // aborts with its index and the whole buffer in the
                                          // message.
                                          throw new ProcessingException(decryptString(16679, 0x57f75bb9e8cd7908L ^ k)
                                                + pos
                                                + decryptString(16640, 0x6ffd216b9242792cL ^ k)
                                                + buffer);
                                       }
                                       state = flag;
                                    }
                                    if (state != 0) {
                                       continue;
                                    }
                                 }
                              }
                              if (k <= 0L) {
                                 break clear;
                              }
                              candidate = found;
                           }
                           gate = flag;
                        }
                        load: {
                           if (gate == 0) {
                              break load;
                           }
                           if (candidate != 0) {
                              break reloaded;
                           }
                           if (flag == 0) {
                              break clear;
                           }
                           // The source is asked for another string only once the current buffer
                           // is used up; an empty string loaded here is used up at once and leads
                           // to the next request.
                           candidate = source.hasNext() ? 1 : 0;
                        }
                        if (candidate != 0) {
                           // The search restarts at 0 in the new string, so a token never spans
                           // two strings from the source.
                           buffer = source.nextElement(new Object[]{k_source}).asString(new Object[]{k_text});
                           pos = 0;
                           next = flag;
                           if (k >= 0L) {
                              if (next == 0) {
                                 break clear;
                              }
                              break reloaded;
                           }
                           break proceed;
                        }
                        break clear;
                     }
                     // With the source exhausted, dropping the buffer makes the next pass return
                     // -1.
                     buffer = null;
                  }
                  next = flag;
               }
               if (next == 0) {
                  done = true;
                  break;
               }
               continue scan;
            }
         }
      }
   }

   /**
    * Skips whitespace behind a token. Stops at a comma or at the end of the buffer and returns that index;
    * any other character is an error.
    */
   protected int skipDelimiters(Object[] args) {
      long keyArg = (Long) args[0];
      int skipBehindIndex = (Integer) args[1];
      long k = key ^ keyArg;
      long k_check = k ^ 0x3c0c5e3c73bL;
      long k_word = k ^ 0x4d85622798aaL;
      long k_comma = k ^ 0x6f626cc2d6e8L;
      long k_space = k ^ 0x77ca0f714652L;
      // With Flags.secondary() nonzero the start index is returned unchanged.
      int flag = Flags.secondary();
      String message = decryptString(5764, 0x784d919eb367328bL ^ k);
      int delimiterPos = Checks.requireNonNegativeInt(new Object[]{skipBehindIndex, k_check, message});
      int commaFound = 0;
      // buffer is read without a null check; scanTokenEnd calls this only after a token was cut
      // from it.
      int length = buffer.length();
      scan:
      while (true) {
         boolean atEnd;
         if (commaFound == 0) {
            if (flag != 0) {
               return delimiterPos;
            }
            // Reaching the end of the buffer is not an error: the returned length sends isWordChar
            // on to the next string.
            atEnd = delimiterPos >= length;
         } else {
            atEnd = true;
         }
         while (true) {
            if (atEnd) {
               if (k >= 0L) {
                  return delimiterPos;
               }
               atEnd = false;
               continue;
            }
            char currentChar = buffer.charAt(delimiterPos);
            boolean matched;
            invalid: {
               int next;
               resume: {
                  stop: {
                     int current;
                     classified: {
                        spaceChecked: {
                           commaChecked: {
                              // A comma ends the skip at the comma's own index, leaving it for
                              // isWordChar to step over.
                              matched = isComma(new Object[]{(int) currentChar, k_comma});
                              current = flag;
                              if (k < 0L) {
                                 break classified;
                              }
                              if (current != 0) {
                                 break spaceChecked;
                              }
                              if (!matched) {
                                 break commaChecked;
                              }
                              commaFound = 1;
                              next = flag;
                              if (k < 0L) {
                                 break resume;
                              }
                              if (next == 0) {
                                 break stop;
                              }
                           }
                           // Whitespace advances one char and the scan goes on.
                           matched = isWhitespace(new Object[]{(int) currentChar, k_space});
                        }
                        if (k < 0L) {
                           break invalid;
                        }
                        current = flag;
                     }
                     if (current != 0) {
                        break invalid;
                     }
                     if (matched) {
                        delimiterPos++;
                        next = flag;
                        if (k < 0L) {
                           break resume;
                        }
                        if (next == 0) {
                           break stop;
                        }
                     }
                     // Neither comma nor whitespace: the word test only picks which of two error
                     // messages is thrown; "a b" fails at index 2 on 'b'.
                     matched = isWordChar2(new Object[]{(int) currentChar, k_word});
                     break invalid;
                  }
                  next = flag;
               }
               if (next != 0) {
                  atEnd = true;
                  continue;
               }
               continue scan;
            }
            if (matched) {
               throw new ProcessingException(decryptString(659, 0x27166d9e4c34269eL ^ k) + delimiterPos + decryptString(30604, 0x4b7356c0e625d388L ^ k) + buffer);
            }
            throw new ProcessingException(decryptString(32194, 0x3d529638e50b59ceL ^ k) + delimiterPos + decryptString(30604, 0x4b7356c0e625d388L ^ k) + buffer);
         }
      }
   }

   /**
    * Returns the index of the first character after the token that starts at the given index.
    */
   protected int skipToWordChar(Object[] args) {
      long keyArg = (Long) args[0];
      int end = (Integer) args[1];
      long k = key ^ keyArg;
      long checkKey = k ^ 0x107ee42f847fL;
      long wordKey = k ^ 0x5e3b43ebdbeeL;
      int flag = Flags.secondary();
      String message = decryptString(20685, 0x409286b4c7203787L ^ k);
      Checks.requireNonNegativeInt(new Object[]{end, checkKey, message});
      int endOfBuffer = buffer.length();
      // Starts one past the given index, since that char already passed the word test in
      // isWordChar; "ab,c" from 0 checks 'b' at 1, stops at ',' and returns 2.
      int pos = end + 1;
      while (pos < endOfBuffer) {
         char currentChar = buffer.charAt(pos);
         int wordChar = isWordChar2(new Object[]{(int) currentChar, wordKey}) ? 1 : 0;
         if (flag != 0) {
            return wordChar;
         }
         if (wordChar == 0) {
            break;
         }
         pos++;
         if (flag != 0) {
            break;
         }
      }
      // Returns buffer.length() when the token runs to the end of the string.
      return pos;
   }

   protected boolean isComma(Object[] args) {
      int ch = (Integer) args[0];
      long keyArg = (Long) args[1];
      long k = key ^ keyArg;
      int flag = Flags.secondary();
      int result = ch;
      // With Flags.secondary() zero only ',' counts; the 0 or 1 result's low bit is the answer.
      if (flag == 0) {
         result = ch == ',' ? 1 : 0;
      }
      return (result & 1) != 0;
   }

   protected boolean isWhitespace(Object[] args) {
      int ch = (Integer) args[0];
      long keyArg = (Long) args[1];
      long k = key ^ keyArg;
      int flag = Flags.primary();
      int whitespace = ch;
      if (flag == 0) {
         return (whitespace & 1) != 0;
      }
      // Tab is tested first because Character.isSpaceChar covers only Unicode space, line and
      // paragraph separators; line feed and carriage return are not matched either and go on to
      // the word test.
      if (whitespace == '\t') {
         return true;
      }
      whitespace = Character.isSpaceChar((char) ch) ? 1 : 0;
      if (flag == 0) {
         return (whitespace & 1) != 0;
      }
      if (whitespace != 0) {
         return true;
      }
      return false;
   }

   protected boolean isWordChar2(Object[] args) {
      int ch = (Integer) args[0];
      long keyArg = (Long) args[1];
      long k = key ^ keyArg;
      long separatorKey = k ^ 0x65b8813bc933L;
      int flag = Flags.primary();
      // With Flags.primary() nonzero and k positive, letters and digits count, ISO control
      // characters never do, and any other char counts unless isInSeparators finds it.
      boolean currentIsWordChar = Character.isLetterOrDigit((char) ch);
      if (flag != 0) {
         if (currentIsWordChar) {
            return true;
         }
         currentIsWordChar = Character.isISOControl((char) ch);
      }
      int gate = flag;
      if (k > 0L) {
         if (gate != 0) {
            if (currentIsWordChar) {
               return false;
            }
            currentIsWordChar = isInSeparators(new Object[]{separatorKey, ch});
         }
         gate = flag;
      }
      if (gate == 0) {
         return currentIsWordChar;
      }
      return !currentIsWordChar;
   }

   protected boolean isInSeparators(Object[] args) {
      long keyArg = (Long) args[0];
      int ch = (Integer) args[1];
      long k = key ^ keyArg;
      int flag = Flags.secondary();
      // The separator set is a decrypted string searched with indexOf; with Flags.secondary() zero
      // any hit (index >= 0) gives true.
      int indexOfPos = decryptString(5116, 0x5bf3430d8b27e66dL ^ k).indexOf(ch);
      if (flag == 0) {
         indexOfPos = indexOfPos >= 0 ? 1 : 0;
      }
      return (indexOfPos & 1) != 0;
   }

   /**
    * Returns its argument unchanged, so throw propagate(e) rethrows the same exception.
    */
   private static RuntimeException propagate(RuntimeException e) {
      return e;
   }

   /**
    * Decodes one-, two- and three-byte sequences into chars; bytes C3 A9 give ((0xC3 & 0x1f) << 6)
    * | (0xA9 & 0x3f) = 0xE9. The output is never longer than the input, so a char array of the
    * input length is enough.
    */
   private static String decodeModifiedUtf8(byte[] bytes) {
      int count = 0;
      int length;
      char[] chars = new char[length = bytes.length];
      for (int n = 0; n < length; n++) {
         int value;
         // Bytes below 0xC0, continuation bytes included, are copied as single chars.
         if ((value = 0xff & bytes[n]) < 192) {
            chars[count++] = (char) value;
         } else if (value < 224) {
            char high = (char) ((char) (value & 0x1f) << 6);
            n++;
            char combined = (char) (high | (char) (bytes[n] & 0x3f));
            chars[count++] = combined;
         } else if (n < length - 2) {
            char high = (char) ((char) (value & 0xf) << 12);
            n++;
            char middle = (char) (high | (char) (bytes[n] & 0x3f) << 6);
            n++;
            char combined = (char) (middle | (char) (bytes[n] & 0x3f));
            chars[count++] = combined;
         }
      }
      return new String(chars, 0, count);
   }

   /**
    * Maps id and seed to a table slot, decrypts that slot once with a key built from seed, and
    * caches the plaintext.
    */
   private static String decryptString(int id, long seed) {
      try {
         // Only the low 15 bits of seed take part: id 5 with low bits 0x7b2d gives 5 ^ 0x7b2d ^
         // 0x7b28 = 0.
         int index = id ^ (int) (seed & 0x7fffL) ^ 0x7b28;
         if (decryptedCache[index] == null) {
            Object[] state;
            try {
               // Cipher objects are kept per thread id, so each thread initializes its own Cipher
               // before doFinal.
               Long threadId = Thread.currentThread().getId();
               state = (Object[]) cipherByThread.get(threadId);
               if (state == null) {
                  state = new Object[3];
                  state[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  state[1] = SecretKeyFactory.getInstance("DES");
                  state[2] = new IvParameterSpec(new byte[8]);
                  cipherByThread.put(threadId, state);
               }
            } catch (Exception e) {
               // Failure to obtain the crypto objects is wrapped in a RuntimeException with a
               // fixed text.
               throw new RuntimeException("Brinotia/cK", e);
            }
            // Same most-significant-first key layout as in the static initializer.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int n = 1; n < 8; n++) {
               keyBytes[n] = (byte) (seed << n * 8 >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory) state[1]).generateSecret(spec);
            ((Cipher) state[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) state[2]);
            byte[] bytes = encryptedStrings[index].getBytes("ISO-8859-1");
            // Decrypted bytes are decoded the same way as the table chunks and stored in the slot
            // before being returned.
            decryptedCache[index] = decodeModifiedUtf8(((Cipher) state[0]).doFinal(bytes));
         }
         return decryptedCache[index];
      } catch (Throwable thrown) {
         // Decryption errors, which are checked exceptions, leave through rethrow without being
         // declared.
         throw rethrow(thrown);
      }
   }

   /**
    * At call sites T is inferred as RuntimeException, so checked exceptions can be thrown without
    * a throws clause; the erased cast leaves the original Throwable unchanged, and the declared
    * return type lets callers write throw rethrow(x).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
