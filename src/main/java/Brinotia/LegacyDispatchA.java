package Brinotia;

@Deprecated
public class LegacyDispatchA extends ProtocolBase {

  private static final long key
      = BitShuffleKey.combine(67359632307668110L, 9219620769330850468L, null).final_k(34339317638061L);

  public LegacyDispatchA(Channel2 channel2, long tag) {
    super(key ^ tag ^ 0x123e27b83b72L, channel2);
  }

  public void emitText(Object[] params) {
    long timestamp = (Long) params[0];
    String text = (String) params[1];
    StringTable2.applyTo(new Object[]{channel, text, timestamp ^ key ^ 0x6b1ec33560bcL});
  }
}
