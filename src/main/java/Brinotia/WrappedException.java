/*
 * A runtime exception that keeps its own cause field and builds its message from a message, a
 * separator and the cause. The keyed constructor also increments the ContextFactory counter unless
 * StateCheck reports active.
 */
package Brinotia;

public class WrappedException extends RuntimeException {

  private static final long serialVersionUID = 8486587136871052495L;

  protected Throwable cause = null;
  private static final long key =
    BitShuffleKey.combine(465668185622726236L, -7709718922749257962L, null).finalKey(49735697160700L);

  public WrappedException() {
    super();
  }

  public WrappedException(String message) {
    super(message);
  }

  public WrappedException(long callKey, Throwable cause){
    // A null cause gives a null message, so the final message is "null" followed by the separator
    // and "null".
    this(cause == null ? null : cause.toString(), cause,(callKey^key^0x6fc9ca2786f4L)  );
  }

  public WrappedException(String message, Throwable cause, long callKey) {
    super(message+separator+cause+"");
    long mixedKey =key^callKey;
    int counter = ContextFactory.getCounter();
    try{
      this.cause=cause;
      if (!StateCheck.isActive()){
        ContextFactory.setCounter(counter + 1);
      }
    } catch (WrappedException ex){
       throw ex;
    }
  }

  public Throwable getCause() {
    return cause;
  }
  
  private static final String separator ;

  static{
    char [] vals = "".toCharArray();
    int length = vals.length;
    int i = 0;
    do {
      int k;
      switch( i%7 ){
        case 0: k=26; break;
        case 1: k=103; break;
        case 2: k=123; break;
        case 3: k=80; break;
        case 4: k=48; break;
        case 5: k=45; break;
        default: k=93; 
      }
      // Each character is XORed with 114 XOR a value chosen by its position modulo 7.
      vals[i]=(char)(vals[i]^(114^k));
      i++;
    } while (i < length);
  separator = (new String(vals)).intern(); 
  }
}
