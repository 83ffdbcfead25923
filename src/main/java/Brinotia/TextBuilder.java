/*
 * Pairs a mutable StringBuilder with a Guard owner. The constructors copy or concatenate text.
 * append changes the buffer in place and returns this. concat and withOwner build new instances,
 * whose owner comes from join or combine on the Guard using a key derived from the class seed.
 * ORDER exposes a KeyOrder comparator.
 */
package Brinotia;

import java.util.Collections;
import java.util.Comparator;

public final class TextBuilder implements  ExecutionContext {
	public static final Comparator<TextBuilder> ORDER;
	private final StringBuilder buffer;
	private final Guard owner;
	private static final long seed;

	static {
		seed = DeterministicKeyStream.create(8954546831391824939L, 2405868582410952882L, null).deriveKey(140841608460324L);
		ORDER = new KeyOrder();
	}
	
	public TextBuilder(CharSequence sequence, final Guard owner)
	{
	  // new StringBuilder(sequence) copies the characters, so later changes to the source do not
	  // reach this buffer.
	  buffer = new StringBuilder(sequence);
	  this.owner = owner;
	}

	public TextBuilder(
	  TextBuilder first, final TextBuilder second
	) {
	  // Copies first's text and owner, then appends second's text; second's owner is not used.
	  this(first.buffer, first.owner);
	  buffer.append(second.buffer);
	}

	public TextBuilder(
		TextBuilder first,
		TextBuilder second,
		Guard owner
	) {
	  // Same as the two-argument form, except that the owner is supplied explicitly and neither
	  // builder's owner is used.
	  this(first.buffer, owner);
	  buffer.append(second.buffer);
	}

	public TextBuilder append(Object[] arguments) {
		CharSequence suffix = (CharSequence)arguments[0];
	  buffer.append(suffix);
	  return this;
	}

	public Guard getOwner(Object[] arguments) {
		return owner;
	}

	@Override
	public Iterable asIterable(Object[] arguments) {
	  return Collections.singleton(this);
	}

	public CharSequence getSequence(Object[] arguments) {
	  // Returns the live buffer rather than a copy, so the returned sequence reflects later
	  // appends.
	  return buffer;
	}

	@Deprecated
	public TextBuilder concat(Object[] arguments) {
		TextBuilder that = (TextBuilder)arguments[0];
		long xorKey0 = ((Long)arguments[1]).longValue();
		long key = TextBuilder.seed ^ xorKey0 ^ 0x4b2747e9c3a9L;
		// Unlike append, concat leaves both operands unchanged. It needs a non-null owner to call
		// join on.
		return new TextBuilder(buffer.toString() + that.buffer.toString(), owner.join(new Object[]{key, that.owner}));
	}

	public TextBuilder withOwner(Object[] arguments) {
		Guard owner = (Guard)arguments[0];
		long xorKey0 = ((Long)arguments[1]).longValue();
		long key = TextBuilder.seed ^ xorKey0 ^ 0x5a4a425fd25L;
		// The argument's Guard is combined with this.owner, and this builder's text is copied into
		// the new instance.
		return new TextBuilder(buffer.toString(), this.owner.combine(new Object[]{owner, key}));
	}

	@Override
	public String toString() {
	  return buffer.toString() + "[" + owner + "]";
	}

	/**
	 * Gives package code direct access to the live buffer without copying.
	 */
	static StringBuilder getBuffer(TextBuilder builder) {
		return builder.buffer;
	}
}
