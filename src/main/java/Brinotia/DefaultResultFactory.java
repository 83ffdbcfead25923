/*
 * Each factory method casts args[0] to Long and args[1] to its expected type, so an argument of
 * the wrong type throws ClassCastException. Each then returns a new NullResultHandler.
 */
package Brinotia;

@Deprecated
@MutabilityPolicy(Mutability.IMMUTABLE)
public class DefaultResultFactory implements ResultSource2, LegacyResultSource {
   @Override
   public Catalog createDefault(Object[] args) {
      ((Long)args[0]).longValue();
      Channel2 channel = (Channel2)args[1];
      return new NullResultHandler();
   }

   @Override
   public Catalog createDefaultWithKey(Object[] args) {
      ((Long)args[0]).longValue();
      Context context = (Context)args[1];
      return new NullResultHandler();
   }
}
