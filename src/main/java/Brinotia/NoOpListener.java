package Brinotia;

import java.io.Serializable;

/**
 * A dummy implementation of the {@link Session Listener} interface, adding
 * neither logic nor data fields, while providing default implementations.
 * 
 * @see                 Session
 */
public class NoOpListener implements Session,Serializable
  {
  /**
   * Class version identifier for serialization.
   */
  private final static long serialVersionUID = 561423906191706148L;




  /**
   * Instantiates a new no-op listener.
   *
   * @param cn ignored.
   */
  public NoOpListener(final String cn)
    {
    }
  
  




  /**
   * No-op public Constructor creating a non-functional session.
   */
  public NoOpListener(){}
  
  


  
  
  /**
   * Reads the first argument as a long and ignores it.
   *
   * @return always false
   */
  public final boolean canHandle(final Object[] arguments)
    {
    // The unboxing cast still runs, so a null or short array, a null first element or a non-Long
    // first element throws before false is returned.
    final long key=(Long)arguments[0];
    return false;
    }
  
  

  /**
   * Reads the first argument as a long and ignores it.
   *
   * @return always false
   */
  public final boolean accepts(final Object[] arguments)
    {
    final long key=(Long)arguments[0];
    return false;
    }
  
  

  /**
   * Reads the first argument as a long and ignores it.
   *
   * @return always false
   */
  public final boolean isReady(final Object[] arguments)
    {
    final long key=(Long)arguments[0];
    return false;
    }
  
  
  
  /**
   * Reads the first argument as a long and ignores it.
   *
   * @return always false
   */
  public final boolean isSupported(final Object[] arguments)
    {
    final long key=(Long)arguments[0];
    return false;
    }
  
  

  /**
   * Reads the first argument as a long and ignores it.
   *
   * @return always false
   */
  public final boolean isEnabled(final Object[] arguments)
    {
    final long key=(Long)arguments[0];
    return false;
    }
  
  
  
  
  /**
   * Reads the first argument as a long and ignores it.
   *
   * @return always false
   */
  public final boolean isValid(final Object[] arguments)
    {
    final long key=(Long)arguments[0];
    return false;
    }
  
  
  
  




  public void onCancel(final Object[] arguments)
    {
    // Only index 0 is checked by type. The cast at index 1 accepts any value, including null.
    final long key=(Long)arguments[0];
    final Object response=(Object)arguments[1];
    }
  
  
  



  public void onClose(final Object[] arguments)
    {
    final long key=(Long)arguments[0];
    final Object response=(Object)arguments[1];
    }
  
  


  public void onComplete(final Object[] arguments)
    {
    // The order here is response, Throwable, long, shared with onError, onTimeout and onWarning.
    // The Throwable may be null, but anything else that is not a Throwable throws
    // ClassCastException.
    final Object response=(Object)arguments[0];
    final Throwable error=(Throwable)arguments[1];
    final long key=(Long)arguments[2];
    }


  




  public void onError(final Object[] arguments)
    {
    final Object response=(Object)arguments[0];
    final Throwable error=(Throwable)arguments[1];
    final long key=(Long)arguments[2];
    }





  




  public void onFailure(final Object[] arguments)
    {
    // The order here is long, response, Throwable. The long comes first, as in onCancel, onClose,
    // onMessage and onUpdate.
    final long key=(Long)arguments[0];
    final Object response=(Object)arguments[1];
    final Throwable error=(Throwable)arguments[2];
    }
  
  



  public void onMessage(final Object[] arguments)
    {
    final long key=(Long)arguments[0];
    final Object response=(Object)arguments[1];
    }
  
  



  public void onOpen(final Object[] arguments)
    {
    // The order here is response, long, Throwable. This differs from onComplete, so callers must
    // build the array per method.
    final Object response=(Object)arguments[0];
    // A null at index 1 throws NullPointerException on unboxing. A null Throwable at index 2
    // passes.
    final long key=(Long)arguments[1];
    final Throwable error=(Throwable)arguments[2];
    }





  



  public void onProgress(final Object[] arguments)
    {
    // The order here is response, long, with no Throwable. The array needs at least two elements.
    final Object response=(Object)arguments[0];
    final long key=(Long)arguments[1];
    }



  




  public void onResume(final Object[] arguments)
    {
    final Object response=(Object)arguments[0];
    final long key=(Long)arguments[1];
    }
  
  



  public void onTimeout(final Object[] arguments)
    {
    final Object response=(Object)arguments[0];
    final Throwable error=(Throwable)arguments[1];
    final long key=(Long)arguments[2];
    }



  


  public void onUpdate(final Object[] arguments)
    {
    final long key=(Long)arguments[0];
    final Object response=(Object)arguments[1];
    }
  
  



  public void onWarning(final Object[] arguments)
    {
    final Object response=(Object)arguments[0];
    final Throwable error=(Throwable)arguments[1];
    final long key=(Long)arguments[2];
    }
  }
/* OF CLASS */
