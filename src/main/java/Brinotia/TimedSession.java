/*
 * Session tied to a parent ContextHolder and built with Defaults.forArgs settings, with its call
 * key masked by this class's seed and a constant.
 */
package Brinotia;

public class TimedSession extends BaseSession {

	private static final long seed = KeyDerivation.combine(-4294975191558582154L, -6317544234249048055L, null).step(267136495171887L);


	public TimedSession(long callKey, ContextHolder parent) {		super(parent,Defaults.forArgs(new Object[0]), callKey ^ TimedSession.seed ^ 0x4f2d15726133L);			}

}
