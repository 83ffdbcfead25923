/*
 * Computes a 16-byte MD4 digest over bytes supplied in one or more pieces. update copies input
 * into the 64-byte buffer and calls processBlock each time the buffer fills. processBlock decodes
 * the buffer into sixteen little-endian words, runs round1, round2 and round3 over the four state
 * fields, then adds the pre-block values back. digest feeds padding and the bit length through
 * update, then writes stateA, stateD, stateC and stateB as little-endian words. The state fields,
 * byteCount and buffer are shared per instance and nothing here resets them, so after digest they
 * hold the padded result.
 */
package Brinotia;

class MD4Digest {

    //---------------------------------------
    // MD4 algorithm variables

    protected int    stateA = 0x67452301;
    /**
     * Each round steps stateA, then stateB, then stateC, then stateD. Each step passes the other
     * three fields to f, g or h in the order shown, so the declaration order of these fields does
     * not match the order they are used in.
     */
    protected int    stateD = 0xefcdab89;
    protected int    stateC = 0x98badcfe;
    protected int    stateB = 0x10325476;
    /**
     * Total bytes absorbed so far, including padding added by digest; its low six bits give the
     * fill level of buffer.
     */
    protected long   byteCount = 0;
    /**
     * Holds the partial block; only the first byteCount mod 64 bytes are meaningful between calls.
     */
    protected final byte[]  buffer = new byte[64];

    // mixed into the seed every method receives
    private static final long KEY = KeySource.of(3011055904994228546L, 3572009208174069675L, null).derive(96649354055214L);


    /**
     * Takes a long seed in args[0] and a byte array in args[1], absorbing the bytes in order; a
     * null array fails on b.length, and an empty one changes nothing.
     */
    void update(Object[] args)
    {
        // The cast unboxes a Long, so an Integer or other boxed type here throws
        // ClassCastException.
        long seed = (long)args[0];
        byte[] b  = (byte[])args[1];
        
        long key = KEY ^ seed;
        long encSeed = key ^ 0x64e8f2b38943L;
        // Bytes already waiting in buffer; for example byteCount 70 gives 6.
        int bufferByte = (int)(byteCount & 0x3F);
    
        int bytePointer = 0;
        // The first copy only tops up the partial block; after that whole 64-byte blocks are
        // taken.
        int bytesToCopy = buffer.length - bufferByte;
    
        // Loops while the waiting bytes plus the unread input fill at least one block. With 60
        // bytes waiting and 10 new ones: 10 + 60 >= 64, so 4 bytes complete the block, which is
        // processed. Then 6 + 0 < 64 ends the loop, leaving 6 bytes copied at offset 0 and
        // byteCount at 70.
        while (b.length - bytePointer + bufferByte >= buffer.length)
        {
            System.arraycopy(b, bytePointer, buffer, bufferByte, bytesToCopy);
            byteCount += bytesToCopy;
            bytePointer += bytesToCopy;
            bufferByte = 0;
            // byteCount is advanced before processing, so a full block never stays unprocessed in
            // buffer.
            processBlock(new Object[]{encSeed});
    
            bytesToCopy = buffer.length;
        }
    
        // copy what's left
        System.arraycopy(b, bytePointer, buffer, bufferByte, b.length - bytePointer);
        // The remainder is always under 64 bytes here, so it fits after bufferByte without
        // overflowing buffer.
        byteCount += b.length - bytePointer;
    }

    /**
     * Finishes the hash and returns 16 bytes. Because padding goes through update, byteCount and
     * the state fields change, and a second call on the same instance pads again and gives a
     * different result.
     */
    byte[] digest(Object[] args)
    {
        long seed = (long)args[0];
        long key = KEY ^ seed;
        long encSeed = key ^ 0x6986a241539eL;

        // Message length in bits, taken before padding is added; multiplying by 8 wraps modulo
        // 2^64 for huge counts, and only those 64 bits are written.
        long bitsSet = byteCount * 8L;
        int bufferByte = (int)(byteCount & 0x3F);
    
        //
        // pad out to 56 mod 64.
        //
        int limit = (bufferByte < 56) ? (56 - bufferByte) : (120 - bufferByte);
        // Chooses the zero fill so the length lands in the last 8 bytes of a block. With 3 bytes
        // waiting, limit is 53 and the 61-byte padding gives exactly 64. With 60 waiting, limit is
        // 60 and 68 bytes give 128, two blocks. The array starts zeroed, so only the marker and
        // length need writing.
        byte[] padding = new byte[limit + 8];
        // The first padding byte has only its top bit set; a message that is a multiple of 64
        // bytes still gets a full extra block.
        padding[0] = (byte)0x80;
    
        //
        // add the length in bits, low byte first
        //
        for (int i = 0; i != 8; i++)
        {
            // Byte i carries bits 8i to 8i+7 of bitsSet, occupying padding[limit] through
            // padding[limit + 7].
            padding[i + limit] = (byte)(bitsSet >>> (8 * i));
        }
    
        Object[] args2 = new Object[2];
        args2[0] = encSeed;
        args2[1] = padding;
        // After this call byteCount is a multiple of 64, so every padded block has been processed
        // and buffer holds nothing pending.
        update(args2);

        byte[] digestBytes = new byte[16];
    
        //
        // output is LE
        //
        Object[] args3 = new Object[3];
        args3[0] = digestBytes;
        args3[1] = stateA;
        args3[2] = 0;
        // The four state words fill offsets 0, 4, 8 and 12 in the order stateA, stateD, stateC,
        // stateB.
        Md4Functions.writeIntLE(args3);
        Object[] args4 = new Object[3];
        args4[0] = digestBytes;
        args4[1] = stateD;
        args4[2] = 4;
        Md4Functions.writeIntLE(args4);
        Object[] args5 = new Object[3];
        args5[0] = digestBytes;
        args5[1] = stateC;
        args5[2] = 8;
        Md4Functions.writeIntLE(args5);
        Object[] args6 = new Object[3];
        args6[0] = digestBytes;
        args6[1] = stateB;
        args6[2] = 12;
        Md4Functions.writeIntLE(args6);
    
        return digestBytes;
    }

    /**
     * Compresses the full 64-byte buffer into the state fields. It must run only when buffer holds
     * a complete block, as update guarantees.
     */
    protected void processBlock(Object[] args)
    {
        long seed = (long)args[0];
        long key = KEY ^ seed;
        long encSeed1 = key ^ 0x3977261554f7L;
        long encSeed2 = key ^ 0x747b39b0bf7bL;

        // Keeps the state from before the block so the three rounds' result can be added to it at
        // the end.
        int aa = stateA;
        int bb = stateD;
        int cc = stateC;
        int dd = stateB;

        int[] X = new int[16];

        // Decode block into 16 32bit words
        for (int i = 0; i < 16; i++)
        {
            // Word i is bytes 4i to 4i+3, lowest address least significant; bytes 01 02 03 04 give
            // 0x04030201. The & 0xff stops a byte such as 0x80 from sign-extending into the upper
            // bits, and since the shifted bytes never overlap, + gives the same value as |.
            X[i] = ((buffer[i * 4] & 0xff)) +
                  ((buffer[i * 4 + 1] & 0xff) << 8) +
                  ((buffer[i * 4 + 2] & 0xff) << 16) +
                  ((buffer[i * 4 + 3] & 0xff) << 24);
        }

        // round 1
        // The rounds must run in the order 1, 2, 3, because each one updates the state fields in
        // place.
        round1(new Object[]{X});

        // round 2
        round2(new Object[]{encSeed2, X});

        // round 3
        round3(new Object[]{encSeed1, X});

        // int addition wraps modulo 2^32, which is the intended arithmetic for every state update.
        stateA += aa;
        stateD += bb;
        stateC += cc;
        stateB += dd;
    }


    /**
     * Applies f in sixteen steps, reading X[0] through X[15] in order, with shifts cycling 3, 7,
     * 11, 19 and no added constant.
     */
    protected void round1(Object[] args)
    {
        int[] X = (int[])args[0];
        int k = 0;
        int s = 3;
        // Each step adds f of the other three fields and one input word to the target field, then
        // rotates left by s. Later steps see fields already changed by earlier ones, so the step
        // order cannot be rearranged.
        stateA = Md4Functions.rotateLeft(new Object[] { (stateA + Md4Functions.f(new Object[] { stateD, stateC, stateB }) + X[k]), s });
        k = 1;
        s = 7;
        stateB = Md4Functions.rotateLeft(new Object[] { (stateB + Md4Functions.f(new Object[] { stateA, stateD, stateC }) + X[k]), s });
        k = 2;
        s = 11;
        stateC = Md4Functions.rotateLeft(new Object[] { (stateC + Md4Functions.f(new Object[] { stateB, stateA, stateD }) + X[k]), s });
        k = 3;
        s = 19;
        stateD = Md4Functions.rotateLeft(new Object[] { (stateD + Md4Functions.f(new Object[] { stateC, stateB, stateA }) + X[k]), s });
        k = 4;
        s = 3;
        stateA = Md4Functions.rotateLeft(new Object[] { (stateA + Md4Functions.f(new Object[] { stateD, stateC, stateB }) + X[k]), s });
        k = 5;
        s = 7;
        stateB = Md4Functions.rotateLeft(new Object[] { (stateB + Md4Functions.f(new Object[] { stateA, stateD, stateC }) + X[k]), s });
        k = 6;
        s = 11;
        stateC = Md4Functions.rotateLeft(new Object[] { (stateC + Md4Functions.f(new Object[] { stateB, stateA, stateD }) + X[k]), s });
        k = 7;
        s = 19;
        stateD = Md4Functions.rotateLeft(new Object[] { (stateD + Md4Functions.f(new Object[] { stateC, stateB, stateA }) + X[k]), s });
        k = 8;
        s = 3;
        stateA = Md4Functions.rotateLeft(new Object[] { (stateA + Md4Functions.f(new Object[] { stateD, stateC, stateB }) + X[k]), s });
        k = 9;
        s = 7;
        stateB = Md4Functions.rotateLeft(new Object[] { (stateB + Md4Functions.f(new Object[] { stateA, stateD, stateC }) + X[k]), s });
        k = 10;
        s = 11;
        stateC = Md4Functions.rotateLeft(new Object[] { (stateC + Md4Functions.f(new Object[] { stateB, stateA, stateD }) + X[k]), s });
        k = 11;
        s = 19;
        stateD = Md4Functions.rotateLeft(new Object[] { (stateD + Md4Functions.f(new Object[] { stateC, stateB, stateA }) + X[k]), s });
        k = 12;
        s = 3;
        stateA = Md4Functions.rotateLeft(new Object[] { (stateA + Md4Functions.f(new Object[] { stateD, stateC, stateB }) + X[k]), s });
        k = 13;
        s = 7;
        stateB = Md4Functions.rotateLeft(new Object[] { (stateB + Md4Functions.f(new Object[] { stateA, stateD, stateC }) + X[k]), s });
        k = 14;
        s = 11;
        stateC = Md4Functions.rotateLeft(new Object[] { (stateC + Md4Functions.f(new Object[] { stateB, stateA, stateD }) + X[k]), s });
        k = 15;
        s = 19;
        stateD = Md4Functions.rotateLeft(new Object[] { (stateD + Md4Functions.f(new Object[] { stateC, stateB, stateA }) + X[k]), s });
    }

    /**
     * Applies g in sixteen steps. It reads X by columns (0, 4, 8, 12, then 1, 5, 9, 13 and so on),
     * with shifts cycling 3, 5, 9, 13, and adds the same constant in every step.
     */
    protected void round2(Object[] args)
    {
        long seed = (long)args[0];
        int[] X = (int[])args[1];
        int k = 0;
        int s = 3;
        stateA = Md4Functions.rotateLeft(new Object[] { (stateA + Md4Functions.g(new Object[] { stateD, stateC, stateB }) + X[k] + 0x5a827999), s });
        k = 4;
        s = 5;
        stateB = Md4Functions.rotateLeft(new Object[] { (stateB + Md4Functions.g(new Object[] { stateA, stateD, stateC }) + X[k] + 0x5a827999), s });
        k = 8;
        s = 9;
        stateC = Md4Functions.rotateLeft(new Object[] { (stateC + Md4Functions.g(new Object[] { stateB, stateA, stateD }) + X[k] + 0x5a827999), s });
        k = 12;
        s = 13;
        stateD = Md4Functions.rotateLeft(new Object[] { (stateD + Md4Functions.g(new Object[] { stateC, stateB, stateA }) + X[k] + 0x5a827999), s });
        k = 1;
        s = 3;
        stateA = Md4Functions.rotateLeft(new Object[] { (stateA + Md4Functions.g(new Object[] { stateD, stateC, stateB }) + X[k] + 0x5a827999), s });
        k = 5;
        s = 5;
        stateB = Md4Functions.rotateLeft(new Object[] { (stateB + Md4Functions.g(new Object[] { stateA, stateD, stateC }) + X[k] + 0x5a827999), s });
        k = 9;
        s = 9;
        stateC = Md4Functions.rotateLeft(new Object[] { (stateC + Md4Functions.g(new Object[] { stateB, stateA, stateD }) + X[k] + 0x5a827999), s });
        k = 13;

        s = 13;
        stateD = Md4Functions.rotateLeft(new Object[] { (stateD + Md4Functions.g(new Object[] { stateC, stateB, stateA }) + X[k] + 0x5a827999), s });
        k = 2;

        s = 3;
        stateA = Md4Functions.rotateLeft(new Object[] { (stateA + Md4Functions.g(new Object[] { stateD, stateC, stateB }) + X[k] + 0x5a827999), s });
        k = 6;

        s = 5;
        stateB = Md4Functions.rotateLeft(new Object[] { (stateB + Md4Functions.g(new Object[] { stateA, stateD, stateC }) + X[k] + 0x5a827999), s });
        k = 10;

        s = 9;
        stateC = Md4Functions.rotateLeft(new Object[] { (stateC + Md4Functions.g(new Object[] { stateB, stateA, stateD }) + X[k] + 0x5a827999), s });
        k = 14;

        s = 13;
        stateD = Md4Functions.rotateLeft(new Object[] { (stateD + Md4Functions.g(new Object[] { stateC, stateB, stateA }) + X[k] + 0x5a827999), s });
        k = 3;

        s = 3;
        stateA = Md4Functions.rotateLeft(new Object[] { (stateA + Md4Functions.g(new Object[] { stateD, stateC, stateB }) + X[k] + 0x5a827999), s });
        k = 7;

        s = 5;
        stateB = Md4Functions.rotateLeft(new Object[] { (stateB + Md4Functions.g(new Object[] { stateA, stateD, stateC }) + X[k] + 0x5a827999), s });
        k = 11;

        s = 9;
        stateC = Md4Functions.rotateLeft(new Object[] { (stateC + Md4Functions.g(new Object[] { stateB, stateA, stateD }) + X[k] + 0x5a827999), s });
        k = 15;

        s = 13;
        stateD = Md4Functions.rotateLeft(new Object[] { (stateD + Md4Functions.g(new Object[] { stateC, stateB, stateA }) + X[k] + 0x5a827999), s });

        if(!ArgBuffer.isEmpty()) Lookup.setSessionId("lrh56b");
    }


    /**
     * Applies h in sixteen steps. It reads X in the order 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13,
     * 3, 11, 7, 15, with shifts cycling 3, 9, 11, 15 and a constant differing from round two's.
     */
    protected void round3(Object[] args)
    {
        long seed = (long)args[0];
        int[] X = (int[])args[1];
        // Read before any step; the only use of flag is the check after the last step, which does
        // not touch the state fields.
        String flag = Lookup.current();
        int k = 0;
        int s = 3;
        stateA = Md4Functions.rotateLeft(new Object[] { (stateA + Md4Functions.h(new Object[] { stateD, stateC, stateB }) + X[k] + 0x6ed9eba1), s });
        k = 8;
        s = 9;
        stateB = Md4Functions.rotateLeft(new Object[] { (stateB + Md4Functions.h(new Object[] { stateA, stateD, stateC }) + X[k] + 0x6ed9eba1), s });
        k = 4;
        s = 11;
        stateC = Md4Functions.rotateLeft(new Object[] { (stateC + Md4Functions.h(new Object[] { stateB, stateA, stateD }) + X[k] + 0x6ed9eba1), s });
        k = 12;
        s = 15;
        stateD = Md4Functions.rotateLeft(new Object[] { (stateD + Md4Functions.h(new Object[] { stateC, stateB, stateA }) + X[k] + 0x6ed9eba1), s });
        k = 2;
        s = 3;
        stateA = Md4Functions.rotateLeft(new Object[] { (stateA + Md4Functions.h(new Object[] { stateD, stateC, stateB }) + X[k] + 0x6ed9eba1), s });
        k = 10;
        s = 9;
        stateB = Md4Functions.rotateLeft(new Object[] { (stateB + Md4Functions.h(new Object[] { stateA, stateD, stateC }) + X[k] + 0x6ed9eba1), s });
        k = 6;
        s = 11;
        stateC = Md4Functions.rotateLeft(new Object[] { (stateC + Md4Functions.h(new Object[] { stateB, stateA, stateD }) + X[k] + 0x6ed9eba1), s });
        k = 14;
        s = 15;
        stateD = Md4Functions.rotateLeft(new Object[] { (stateD + Md4Functions.h(new Object[] { stateC, stateB, stateA }) + X[k] + 0x6ed9eba1), s });
        k = 1;
        s = 3;
        stateA = Md4Functions.rotateLeft(new Object[] { (stateA + Md4Functions.h(new Object[] { stateD, stateC, stateB }) + X[k] + 0x6ed9eba1), s });
        k = 9;
        s = 9;
        stateB = Md4Functions.rotateLeft(new Object[] { (stateB + Md4Functions.h(new Object[] { stateA, stateD, stateC }) + X[k] + 0x6ed9eba1), s });
        k = 5;
        s = 11;
        stateC = Md4Functions.rotateLeft(new Object[] { (stateC + Md4Functions.h(new Object[] { stateB, stateA, stateD }) + X[k] + 0x6ed9eba1), s });
        k = 13;
        s = 15;
        stateD = Md4Functions.rotateLeft(new Object[] { (stateD + Md4Functions.h(new Object[] { stateC, stateB, stateA }) + X[k] + 0x6ed9eba1), s });
        k = 3;
        s = 3;
        stateA = Md4Functions.rotateLeft(new Object[] { (stateA + Md4Functions.h(new Object[] { stateD, stateC, stateB }) + X[k] + 0x6ed9eba1), s });
        k = 11;
        s = 9;
        stateB = Md4Functions.rotateLeft(new Object[] { (stateB + Md4Functions.h(new Object[] { stateA, stateD, stateC }) + X[k] + 0x6ed9eba1), s });
        k = 7;
        s = 11;
        stateC = Md4Functions.rotateLeft(new Object[] { (stateC + Md4Functions.h(new Object[] { stateB, stateA, stateD }) + X[k] + 0x6ed9eba1), s });
        k = 15;
        s = 15;
        stateD = Md4Functions.rotateLeft(new Object[] { (stateD + Md4Functions.h(new Object[] { stateC, stateB, stateA }) + X[k] + 0x6ed9eba1), s });

        if(flag != null) ArgBuffer.writeFlag(ArgBuffer.readFlag());
    }
    
}
