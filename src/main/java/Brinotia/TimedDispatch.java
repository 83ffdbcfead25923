package Brinotia;

class TimedDispatch implements Callback {
	final Scheduler outer;

	final long now;

	TimedDispatch(Scheduler outer, long now) {
		this.outer = outer;

		this.now = now;
	}

	@Override
	public void onEvent(Object[] args) {
		// args[0] must be a non-null Long and args[1] a Task, or the cast and unboxing throw.
		long key = ((Long)args[0]).longValue();

		Task task = (Task)args[1];
		// Each call gets the key XORed with its own constant, so the run and test keys differ.
		long runKey = key ^ 0x1E7E102DA278L;
		long testKey = key ^ 0x34934A7BD600L;

		try {
			// run directly when the mode is 0, otherwise only if the task accepts the timestamp
			if (Task.mode() == 0 || task.test(new Object[] { now, testKey })) {
				task.run(new Object[] { runKey });
			}
		} catch (RuntimeException runtimeException) {
			throw rethrow(runtimeException);
		}
	}

	private static RuntimeException rethrow(RuntimeException e) {
		return e;
	}

}
