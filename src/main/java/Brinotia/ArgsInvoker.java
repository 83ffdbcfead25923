package Brinotia;

public interface ArgsInvoker {

	/** Invokes with the given argument array.
	 * @param args the arguments
	 * @return the result
	 */
	Object invoke(Object[] args) throws EncodingException;

}
