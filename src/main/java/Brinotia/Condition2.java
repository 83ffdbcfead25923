package Brinotia;

@Deprecated 
public interface Condition2 {
  boolean test(Object[] arguments);
}
