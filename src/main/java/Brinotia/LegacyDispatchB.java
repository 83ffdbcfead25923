package Brinotia;

@Deprecated
public class LegacyDispatchB extends ProtocolBase {

  private static final long key
      = BitShuffleKey.combine(4516663119688239732L, -7149808303197570977L, null).final_k(120809279974807L);

  public LegacyDispatchB(long id, Channel2 channel) {
    super(key ^ id ^ 0x27130814f859L, channel);
  }

  public void sendText(Object[] params) {
    long seed = (Long) params[0];
    String text = (String) params[1];
    StringDecryptor.writeValue(new Object[]{channel, text, seed ^ key ^ 0x30076b96961dL});
  }

  public void sendNumber(Object[] params) {
    String text = (String) params[0];
    long seed = (Long) params[1];
    StringDecryptor.writeName(new Object[]{seed ^ key ^ 0x2e58b88287fdL, channel, text});
  }

  public void sendRecord(Object[] params) {
    Response2 density = (Response2) params[0];
    long seed = (Long) params[1];
    StringDecryptor.writeInstance(new Object[]{channel, density, seed ^ key ^ 0x639f40740130L});
  }

  public void sendLong(Object[] params) {
    String text = (String) params[0];
    long seed = (Long) params[1];
    StringDecryptor.writeText(new Object[]{channel, seed ^ key ^ 0x44a1edbebe43L, text});
  }

  public void sendFlag(Object[] params) {
    boolean flag = (Boolean) params[0];
    long seed = (Long) params[1];
    StringDecryptor.writeFlag(new Object[]{seed ^ key ^ 0x9cd20ff507L, channel, flag});
  }

}
