/*
 * Forwards text to StringTable2 over the channel held by ProtocolBase, passing a key made from the
 * caller's key and this class's key.
 */
package Brinotia;

@Deprecated
public class LegacyDispatchA extends ProtocolBase {

  private static final long key
      = BitShuffleKey.combine(67359632307668110L, 9219620769330850468L, null).finalKey(34339317638061L);

  public LegacyDispatchA(Channel2 channel, long callerKey) {
    super(key ^ callerKey ^ 0x123e27b83b72L, channel);
  }

  public void emitText(Object[] args) {
    long callerKey = (Long) args[0];
    String text = (String) args[1];
    StringTable2.applyTo(new Object[]{channel, text, callerKey ^ key ^ 0x6b1ec33560bcL});
  }
}
