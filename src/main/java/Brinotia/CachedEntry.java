package Brinotia;

/** A {@link UriResource} for a request that encloses content. */
class CachedEntry extends UriResource {
    /** The key comes in three parts: its high 32 bits, the next 16 bits and the low 16 bits. */
    CachedEntry(Archive request, int keyHigh, int keyMiddle, Config2 settings, char keyLow) {
        // For keyHigh 0x12345678 and keyMiddle 0x9ABC, super gets char 0x1234 and int 0x56789ABC.
        super(request, (char) (keyHigh >>> 16), settings, (keyHigh & 0xFFFF) << 16 | keyMiddle, (short) keyLow, null);
    }
}
