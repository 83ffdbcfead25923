/*
 * Each send method hands its value and the inherited channel to one StringDecryptor write method.
 * With them goes a key made by XORing the caller's seed, this class's key and a constant specific
 * to that method.
 */
package Brinotia;

@Deprecated
public class LegacyDispatchB extends ProtocolBase {

  private static final long key
      = BitShuffleKey.combine(4516663119688239732L, -7149808303197570977L, null).finalKey(120809279974807L);

  public LegacyDispatchB(long callerKey, Channel2 channel) {
    super(key ^ callerKey ^ 0x27130814f859L, channel);
  }

  public void sendText(Object[] args) {
    long seed = (Long) args[0];
    String text = (String) args[1];
    StringDecryptor.writeValue(new Object[]{channel, text, seed ^ key ^ 0x30076b96961dL});
  }

  /**
   * The argument order differs between methods: here the text comes first and the seed second,
   * unlike sendText, so callers must build each array to match.
   */
  public void sendNumber(Object[] args) {
    String text = (String) args[0];
    long seed = (Long) args[1];
    StringDecryptor.writeName(new Object[]{seed ^ key ^ 0x2e58b88287fdL, channel, text});
  }

  public void sendRecord(Object[] args) {
    Response2 response = (Response2) args[0];
    long seed = (Long) args[1];
    StringDecryptor.writeInstance(new Object[]{channel, response, seed ^ key ^ 0x639f40740130L});
  }

  public void sendLong(Object[] args) {
    String text = (String) args[0];
    long seed = (Long) args[1];
    StringDecryptor.writeText(new Object[]{channel, seed ^ key ^ 0x44a1edbebe43L, text});
  }

  public void sendFlag(Object[] args) {
    boolean flag = (Boolean) args[0];
    long seed = (Long) args[1];
    StringDecryptor.writeFlag(new Object[]{seed ^ key ^ 0x9cd20ff507L, channel, flag});
  }

}
