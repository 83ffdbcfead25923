package Brinotia;

public class TimedSession extends BaseSession {

	private static final long offset = KeyDerivation.combine(-4294975191558582154L, -6317544234249048055L, null).step(267136495171887L);


	public TimedSession(long offset, ContextHolder parent) {		super(parent,Defaults.forArgs(new Object[0]), offset ^ TimedSession.offset ^ 0x4f2d15726133L);			}

}
