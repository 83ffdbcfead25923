/*
 * Builds a Catalog once per instance and returns that same Catalog on later calls. getPipeline
 * derives a factory key and three packed indexes from the caller's key. Inside a lock it then
 * chains a fixed list of handlers into an EntryListBuilder, passing config to the handler factory
 * and strict to the builder.
 */
package Brinotia;

@Component
@ThreadingContract(Mutability.IMMUTABLE_CONDITIONAL)
public class LazyPipeline implements PipelineSource
{
	private final boolean strict;
	private final Config config;
	/**
	 * Volatile so the double-checked build shows a fully set catalog to threads that read it
	 * without the lock.
	 */
	private volatile Catalog cached;

	public LazyPipeline(Config config, final boolean strict)
	{
		this.strict = strict;
		this.config = config;
	}

	public LazyPipeline(Config config)
	{
		this(config, false);
	}

	public LazyPipeline()
	{
		this(null);
	}

	@Override
	public Catalog getPipeline(final Object[] args)
	{
		final long key = ((Long)args[0]).longValue();
		final Container container = (Container)args[1];
		final long factoryKey = key ^ 0x3D8DF99DAF37L;
		final long packed = key ^ 0x64BBADBC61D9L;
		// For example, packed 0x0001000200000003 gives tabIndex 1, slot 2 and jobID 3.
		final char tabIndex = (char)(packed >>> 48);
		final char slot = (char)(packed << 16 >>> 48);
		final int jobID = (int)(packed << 32 >>> 32);

		final int[] table = BaseHandler.getTable();
		if (table != null)
		{
			// While a table exists, the catalog is returned as it stands, or null if it was never
			// built.
			return cached;
		}

		// lazily build the pipeline once
		if (cached == null)
		{
			synchronized (this)
			{
				// A non-positive key fails only while cached is still unset.
				if (key <= 0)
				{
					throw new IllegalMonitorStateException();
				}

				// need to recheck in case the thread has waited for it
				if (table == null && cached == null)
				{
					cached = new EntryListBuilder(strict, tabIndex, slot, jobID, new Handler[] { new PrimaryHandler(),
					    new EventListener(), HandlerFactory.create(new Object[] { new ParserTemplate(), factoryKey, config }), new RelayHandler(), new ParserStageD(),
					    new ParserStageE(), new ParserStageF(), new TrailingHandler(), new StaticNameHandler() });
				}
			}

		}
		return cached;
	}
}
