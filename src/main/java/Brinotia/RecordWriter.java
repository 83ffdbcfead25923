/*
 * Writer for Key records that passes each record's field to a Resolver and then gives the writer's
 * CharSource to the Binding. Both constructors turn the caller's key and the seed into a 48-bit
 * and a 16-bit value for BaseWriter, and writeItem feeds each item into writeRecord.
 */
package Brinotia;

import java.io.IOException;

/**
 * Writes {@link Key} records through the {@link Resolver} and updates the {@link Binding}.
 */
public class RecordWriter extends BaseWriter<Key> {

	private static final long seed = KeyMaterial.of(5801488559355148128L, -3510392767237935302L, null).derive(270731293702553L);

	public RecordWriter(long key, Binding binding, Resolver resolver) {

		// The derived long is split in two: its upper 48 bits (>>> 16) and its low 16 bits as a
		// short. E.g. 0x0000123456789ABC gives 0x12345678 and 0x9ABC, which is negative as a
		// short.
		super(binding, ((seed ^ key ^ 0xc4d992ff559L) >>> 16), (short) ((seed ^ key ^ 0xc4d992ff559L) << 48 >>> 48), resolver);
	}

	public RecordWriter(long key, Binding binding) {

		// The constructor without a resolver passes null, so writeRecord on such a writer fails
		// when it calls resolve.
		super(binding, ((seed ^ key ^ 0x6b384a2352a4L) >>> 16), (short) ((seed ^ key ^ 0x6b384a2352a4L) << 48 >>> 48), null);
	}

	protected void writeRecord(Object[] args) throws IOException {
		Key record = (Key) args[0];
		long key = (Long) args[1];
		long keyed = seed ^ key;

		long bindingKey = (keyed ^ 0x4eb8cf1332e5L);
		long fieldKey = (keyed ^ 0x33ffb596032cL);
		long resolveKey = (keyed ^ 0x2eef2d142daL);

		Resolver resolver = this.resolver;
		CharSource source = this.source;

		FieldInfo field = record.getField(
				new Object[] {
					fieldKey
				}
			);
		resolver.resolve(
				new Object[] {
					source,
					field,
					resolveKey
				}
			);

		Binding binding = this.binding;
		// source is read again after resolve, so the binding gets whatever this.source holds once
		// resolving is done.
		source = this.source;

		binding.update(
				new Object[] {
					bindingKey,
					source
				}
			);
	}

	@Override
	protected void writeItem(Object[] args) throws IOException {
		long key = (Long) args[0];
		RecordAccessor item = (RecordAccessor) args[1];
		long recordKey = key ^ 0x17dd476ee6b1L;

		// The item must be a Key, or the cast throws ClassCastException.
		Key record = (Key) item;
		Object[] recordArgs = new Object[2];
		recordArgs[0] = record;
		recordArgs[1] = recordKey;
		writeRecord(recordArgs);
	}

}
