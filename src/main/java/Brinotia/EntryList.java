/*
 * Keeps two ordered, growable lists, one of Command objects and one of Operation objects, and
 * offers add, insert, lookup, removal and clearing for each through methods that take their
 * arguments packed in Object arrays. The slot order differs from method to method, so each method
 * unpacks its own layout. The queue and insert wrappers mix the caller's token with the static key
 * before they forward to addEntry, insertEntry, addItem and insertItem. reset rebuilds both lists
 * from one mixed list by type, send passes each command a connection and context, and apply does
 * the same for operations. Several methods check CipherBackedStore and the sign of the token to
 * decide whether to act or how far a loop runs.
 */
package Brinotia;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The EntryList holds a list of commands and a list of operations.
 */
@Deprecated
public final class EntryList implements Journal, Channel3, Sequenced, Cloneable {

	    /** the commands held by this list */
	    protected final List<Command> entries = new ArrayList<Command>();

	    /** the operations held by this list */
	    protected final List<Operation> items = new ArrayList<Operation>();

	    public EntryList() { }

	    /** This method appends a command to the list. */
	    @Override
	    public void addEntry(Object[] args)
	    {
	        // Slot 0 holds the command and slot 1 a Long token; the casts run before the checks,
	        // so a wrong type in either slot throws even when the method would otherwise return
	        // early.
	        Command cmd = (Command)args[0];
	        long token = (Long)args[1];

	        // Nothing is added while CipherBackedStore.isDisabled() returns true, and a null
	        // command is dropped without error, so this path never stores null.
	        if (CipherBackedStore.isDisabled())
	            return;
	        if (cmd == null)
	            return;
	        entries.add(cmd);
	    }

	    /** This method adds a command at a given index to the list */
	    @Override
	    public void insertEntry(Object[] args)
	    {
	        // Unlike addEntry, the token comes first and the command second here, with the
	        // insertion index in slot 2.
	        long token = (Long)args[0];
	        Command cmd = (Command)args[1];
	        int index = (Integer)args[2];

	        if (CipherBackedStore.isDisabled())
	            return;
	        if (cmd == null)
	            return;
	        // Later commands shift right; an index below 0 or above the current size throws
	        // IndexOutOfBoundsException, and an index equal to the size appends.
	        entries.add(index, cmd);
	    }

	    /** This method removes the commands of the given class */
	    @Override
	    public void removeEntriesOfClass(Object[] args)
	    {
	        long token = (Long)args[0];
	        Class type = (Class)args[1];

	        boolean isDisabled = CipherBackedStore.isDisabled();
	        Iterator<Command> it = entries.iterator();
	        while (it.hasNext()) {
	            Command item = it.next();
	            // Matching uses exact class equality, so instances of subclasses of type are kept.
	            boolean remove = (item.getClass().equals(type));
	            // With a non-negative token and isDisabled false, every match is removed; for
	            // example [A, B, A] with type A leaves [B]. With a negative token nothing is
	            // removed and the loop stops at the first match. With isDisabled true, only the
	            // first command is examined.
	            if (token >= 0)
	            {
	                if (remove) it.remove();
	                remove = isDisabled;
	            }
	            if (remove) break;
	        }
	    }

	    @Override
	    public void addItem(Object[] args)
	    {
	        // The token sits in slot 0 and the operation in slot 1, the layout that queueItem
	        // builds.
	        Operation op = (Operation)args[1];
	        long token = (Long)args[0];

	        if (CipherBackedStore.isDisabled()) return;
	        if (op == null) return;
	        items.add(op);
	    }

	    @Override
	    public void insertItem(Object[] args) {
	    	  // The slots hold operation, token and index in that order, the same order
	    	  // insertItemKeyed passes.
	    	  Operation op = (Operation)args[0];
	          long token = (Long)args[1];
	          int index = (Integer)args[2];

	        if (CipherBackedStore.isDisabled()) return;
	        if (op == null) return;
	        items.add(index,op);
	    }

	    /** This method returns the number of commands in the list */
	    @Override
	    public int numOfEntries(Object[] args)
	    {
	    	// The argument array is not read, so callers may pass an empty one.
	    	return entries.size();
	    }

	    @Override
	    public Command entryAt(Object[] args)
	    {
	        int index =(Integer) args[0];
	        long token = (Long)args[1];
	        boolean isDisabled = CipherBackedStore.isDisabled();
	        // the list size is the upper bound only when the token is not negative
	        int limit = isDisabled ? 1 : 0;
	        // Example with three commands, a token of 5 and isDisabled false: index 2 returns the
	        // third command, while index 3 and index -1 both return null.
	        if (token >= 0) {
	            if (!isDisabled) {
	                if (index < 0) return null;
	            }
	            limit = entries.size();
	        }
	        if (index >= limit) return null;
	        return entries.get(index);
	    }

	    @Override
	    public void clearEntries(Object[] args)
	    {
	    	entries.clear();
	    }

	    @Override
	    public void reset(Object[] args)
	    {
	        long token = (Long)args[0];
	        List<?> list = (List<?>)args[1];

	        // Three tokens are derived from the caller's token by XOR: listKey goes to the check
	        // call, entryKey to each queued command and itemKey to each queued operation.
	        long listKey = token ^ 0xa74bfdfaaf6L;
	        long entryKey = token ^ 0x2123828dceb3L;
	        long itemKey = token ^ 0x5f98e1660246L;
	        boolean isDisabled = CipherBackedStore.isDisabled();
	        Object[] checkArgs = new Object[3];
	        checkArgs[2] = label;
	        checkArgs[1] = list;
	        checkArgs[0] = listKey;

	        // This call runs before anything is cleared, so if it throws, both lists keep their
	        // old contents.
	        EncryptedStrings.requireNonNull(checkArgs);

	        // Both lists are emptied first, so after the loop they hold only elements taken from
	        // list, in source order.
	        entries.clear();
	        items.clear();
	        for (Object o : list) {

	            boolean match = o instanceof Command;

	            // With a non-negative token and isDisabled false, each Command goes to queueEntry
	            // and each Operation to queueItem, and the loop runs to the end; [c1, op1, c2]
	            // gives entries [c1, c2] and items [op1]. An object of both types lands in both
	            // lists, and elements of neither type are skipped.
	            if (token >= 0 && !isDisabled) {
	                if (match) {
	                    Command command = (Command)o;
	                    Object[] entryArgs = new Object[2];
	                    entryArgs[1] = command;
	                    entryArgs[0] = entryKey;
	                    queueEntry(entryArgs);
	                }
	                match = o instanceof Operation;
	            }

	            if (token >= 0) {
	                if (match) {
	                    Operation op = (Operation)o;
	                    Object[] itemArgs = new Object[2];
	                    // queueItem reads the operation from slot 0 and the token from slot 1, the
	                    // reverse of queueEntry's layout, so the slots are swapped here.
	                    itemArgs[1] = itemKey;
	                    itemArgs[0] = op;
	                    queueItem(itemArgs);
	                }
	                // When isDisabled is true, this ends the loop after the first element; with a
	                // negative token, the loop stops at the first Command and neither list is
	                // filled.
	                match = isDisabled;
	            }

	            if (match) break;
	        }
	    }

	    public void clearAll(Object[] args)
	    {
	    	// Both clear methods ignore their arguments, so an empty array is enough.
	    	Object[] noArgs = {};

	        this.clearEntries(noArgs);

	        this.clearItems(noArgs);
	    }

	    // Channel3: the list is always open and unlocked; its size and current command are those of the commands
	    @Override public void open(Object[] args) { }
	    @Override public void close(Object[] args) { }
	    @Override public void lock(Object[] args) { }
	    @Override public void unlock(Object[] args) { }
	    @Override public int size(Object[] args) { return entries.size(); }
	    @Override public Command current(Object[] args) { return entries.isEmpty() ? null : entries.get(0); }

	    @Override
	    public int numOfItems(Object[] args) { return items.size(); }

	    @Override
	    public Operation getItem(Object[] args)
	    {
	    	// The same bounds rule as entryAt applies, here against the operation list.
	    	int index = (Integer)args[0];
	    	long token = (Long)args[1];

	        boolean isDisabled = CipherBackedStore.isDisabled();
	        // the list size is the upper bound only when the token is not negative
	        int limit = isDisabled ? 1 : 0;
	        if (token >= 0) {
	            if (!isDisabled) {
	                if (index < 0) return null;
	            }
	            limit = items.size();
	        }
	        if (index >= limit) return null;
	        return items.get(index);
	    }

	    /** This method removes items of a specific class provided */
	    @Override
	    public void removeItemsOfClass(Object[] args)
	    {
	       // The Class comes first and the token second, the reverse of removeEntriesOfClass.
	       Class type = (Class)args[0];
	       long token = (Long)args[1];

	        // Unlike the command version, this reads isEnabled and stops when remove is false.
	        // With a non-negative token and isEnabled true, every operation whose class equals
	        // type is removed. With a negative token, nothing is removed and the scan stops at the
	        // first operation of another class.
	        boolean isEnabled = CipherBackedStore.isEnabled();
	        Iterator<Operation> it = items.iterator();
	        while (it.hasNext()) {
	            Operation item = it.next();
	            boolean remove = (item.getClass().equals(type));
	            if (token >= 0) {
	                if (remove) it.remove();
	                remove = isEnabled;
	            }
	            if (!remove) break;
	        }
	    }

	    @Override
	    public void clearItems(Object[] args)
	    {
	    	items.clear();
	    }

	    /** This method appends a command to our command list */
	    public final void queueEntry(Object[] args)
	    {
	        long token =(Long)args[0];
	        Command cmd = (Command)args[1];

	        // The caller's token is mixed with the static key and a constant, then forwarded with
	        // the command in slot 0 and the token in slot 1, the layout addEntry reads.
	        token = (((key ^ token)) ^ 0x4e933a1c284bL);
	        Object[] params = new Object[2];
	        params[1] = token;
	        params[0] = cmd;
	        addEntry(params);
	    }

	    /** This method inserts a command at a certain position in our list */
	    public final void insertEntryAt(Object[] args)
	    {
	    	long token = (Long)args[0];
	    	Command cmd =(Command)args[1];
	    	int index =(Integer)args[2];

	        // This mixes the token as queueEntry does but with a different constant; insertEntry
	        // expects token, command and index in that order.
	        token = (((key ^ token)) ^ 0x41050abf86c8L);
	        Object[] params = new Object[3];
	        params[2] = index;
	        params[1] = cmd;
	        params[0] = token;
	        insertEntry(params);
	    }

	    /** This method appends an operation to our list of operations */
	    public final void queueItem(Object[] args)
	    {
	    	Operation operation = (Operation)args[0];
	        long token =(Long)args[1];

	        // addItem reads the token from slot 0 and the operation from slot 1, so the result is
	        // packed in that order.
	        token = (((key ^ token)) ^ 0x4b60141d2807L);

	        Object[] params = new Object[2];
	        params[1] = operation;
	        params[0] = token;

	        addItem(params);
	    }

	    /** This method inserts an operation at a certain position in the operation list */
	    public final void insertItemKeyed(Object[] args)
	    {
	    	Operation operation = (Operation)args[0];
	        long token =(Long)args[1];
	    	int index = (Integer) args[2];

	        // insertItem reads operation, token and index, so only the token slot changes.
	        token = (((key ^ token)) ^ 0x67a56a1fb109L);
	        Object[] params = new Object[3];
	        params[2] = index;
	        params[1] = token;
	        params[0] = operation;

	        insertItem(params);
	    }

	    @Override
	    public void send(Object[] args)
	            throws IOException, DecodeException
	        {
	            Connection c = (Connection)args[0];
	            Context context = (Context)args[1];
	            long token = (Long) args[2];
	            // Each command receives the connection, the context and the unchanged token, and
	            // only the first command is sent when isEnabled is false. An exception from a
	            // command stops the loop and propagates, leaving later commands unsent. A command
	            // that changes entries during the loop may make the iterator throw
	            // ConcurrentModificationException.
	            boolean isEnabled = CipherBackedStore.isEnabled();
	            Iterator<Command> it = entries.iterator();
	            for (;;) {
	                if (!it.hasNext()) break;
	                Command command = it.next();

	                Object[] params = new Object[3];
	                params[2] = token;
	                params[1] = context;
	                params[0] = c;
	                command.send(params);
	                if (!isEnabled) break;
	            }
	        }

	        @Override
	        public void apply(Object[] args)
	            throws IOException, DecodeException
	        {
	            Context2 c = (Context2)args[0];
	            Context context = (Context)args[1];
	            long token = (Long) args[2];
	            // This mirrors send for operations, but it stops after the first operation when
	            // isDisabled is true.
	            boolean isDisabled = CipherBackedStore.isDisabled();
	            Iterator<Operation> it = items.iterator();

	            while (it.hasNext()) {
	            	Operation op = it.next();
	            	Object[] params = new Object[3];
	                params[2] = token;
	                params[1] = context;
	                params[0] = c;
	                op.apply(params);
	                if (isDisabled) break;
	            }
	        }

	        protected void copyInto(Object[] args)
	        {
	        	EntryList copy = (EntryList)args[0];
	        	// The target is cleared before copying, so it ends with exactly this list's
	        	// references in the same order, while the Command and Operation objects themselves
	        	// are shared. Passing this list as its own target empties it, because clear runs
	        	// before addAll.
	        	copy.entries.clear();
	            copy.entries.addAll(this.entries);
	            copy.items.clear();
	            copy.items.addAll(this.items);
	        }

	        public EntryList duplicate(Object[] args)
	        {
	            // Adds and removals on either list afterwards do not affect the other, but both
	            // lists point to the same element objects.
	            EntryList copy = new EntryList();
	            Object[] params = new Object[1];
	            params[0] = copy;
	            copyInto(params);
	            return copy;
	        }

	        @Override
	        public Object clone() throws CloneNotSupportedException
	        {
	            // The copy is built with the constructor rather than super.clone, so this never
	            // throws CloneNotSupportedException.
	            EntryList copy = new EntryList();
	            Object[] params = new Object[1];
	            params[0] = copy;
	            copyInto(params);
	            return copy;
	        }

	    private static String decodeModifiedUtf8(byte bytes[])
	    {
	        // Each output char uses at least one input byte, so a char array the length of the
	        // input always has room; i counts the chars written and j walks the bytes.
	        char chars[] = new char[bytes.length];
	        int i = 0;
	        int j = 0;
	        do
	        {
	            if (j >= bytes.length)
	                break;
	            int k = 255 & bytes[j];
	            // A byte below 0xC0 becomes a char directly, a lead byte below 0xE0 combines with
	            // one continuation byte, and a higher lead byte combines with two; for example
	            // 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
	            if (k < 192)
	            {
	                chars[i++] = (char)k;
	            } else
	            if (k < 224)
	            {
	                chars[i++] = (char)((k & 0x1f) << 6 | 0x3f & bytes[++j]);
	            } else
	            if (j < bytes.length - 2)
	                chars[i++] = (char)((k & 0xf) << 12 | (0x3f & bytes[++j]) << 6 | 0x3f & bytes[++j]);
	            j++;
	        } while (true);
	        return new String(chars, 0, i);
	    }

	    @SuppressWarnings("unchecked")
	    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t)
	        throws T
	    {
	        // The cast to T is erased, so the original Throwable is thrown unchanged and
	        // unwrapped; the declared return type lets callers write throw rethrowUnchecked(e) so
	        // the compiler treats that line as always throwing.
	        throw (T) t;
	    }

	        /**
	         * This is computed once at class initialization and mixed into the tokens by the queue
	         * and insert methods; its declaration must stay above the static block, which reads
	         * it.
	         */
	        private static final long key = BitShuffleKey.combine(2710148656937279102L, 3621733505185656264L, null).step(234209962083405L);

	        /**
	         * It is assigned only in the static block below and passed by reset to
	         * EncryptedStrings.requireNonNull.
	         */
	        private static final String label;

	        static {
	            try {
	                // key1 is split into eight DES key bytes, most significant first: a left shift
	                // by 8n drops the n higher bytes and >>> 56 keeps the next one, so << 8 >>> 56
	                // yields the second byte.
	                long key1 = key ^ 0x773271c95a8cL;
	                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
	                SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(
	                    new DESKeySpec(new byte[] {
	                        (byte)(key1 >>> 56),
	                        (byte)(key1 << 8 >>> 56),
	                        (byte)(key1 << 16 >>> 56),
	                        (byte)(key1 << 24 >>> 56),
	                        (byte)(key1 << 32 >>> 56),
	                        (byte)(key1 << 40 >>> 56),
	                        (byte)(key1 << 48 >>> 56),
	                        (byte)(key1 << 56 >>> 56),
	                    })
	                );
	                // Decryption uses CBC with a fixed eight-byte IV; the result is decoded with
	                // decodeModifiedUtf8 and interned.
	                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
	                label = decodeModifiedUtf8(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
	            } catch (Throwable e) {
	                // Any failure, checked or not, leaves the static initializer; the JVM wraps a
	                // non-Error in ExceptionInInitializerError, and the class then cannot be used.
	                throw rethrowUnchecked(e);
	            }
	        }

	}
