package Brinotia;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EntryListTest {

    private static Command command(List<String> log, String name) {
        return new Command() {
            public void execute(Object[] args) { }
            public void send(Object[] args) { log.add(name); }
        };
    }

    @Test
    public void sendsEveryCommandAndAppliesEveryOperationInOrder() throws Exception {
        List<String> log = new ArrayList<>();
        EntryList list = new EntryList();
        // queueEntry appends "b". insertEntryAt with index 0 in slot 2 puts "a" in front, which is
        // the order send logs.
        list.queueEntry(new Object[] {1L, command(log, "b")});
        list.insertEntryAt(new Object[] {1L, command(log, "a"), 0});
        // queueItem takes the operation at index 0 and the key at index 1, the reverse of
        // queueEntry.
        list.queueItem(new Object[] {(Operation) new Operation() {
            public void run(Object[] args) { log.add("op" + args[2]); }
        }, 1L});
        // send and apply both take the key at index 2. The operation's run sees that same 7 at its
        // own index 2, hence "op7".
        list.send(new Object[] {null, null, 7L});
        list.apply(new Object[] {null, null, 7L});
        assertEquals(Arrays.asList("a", "b", "op7"), log);
        // The duplicate keeps both commands.
        assertEquals(2, list.duplicate(new Object[0]).numOfEntries(new Object[0]));
    }

    @Test
    public void resetSortsCommandsFromOperationsAndRemovalGoesByClass() {
        List<String> log = new ArrayList<>();
        EntryList list = new EntryList();
        Operation op = new Operation() { };
        // reset files a Command as an entry and an Operation as an item. Anything else, like the
        // string, lands in neither list.
        list.reset(new Object[] {1L, Arrays.asList(command(log, "a"), op, "neither")});
        assertEquals(1, list.numOfEntries(new Object[0]));
        assertSame(op, list.getItem(new Object[] {0, 1L}));
        // getItem past the end gives null, not an exception.
        assertNull(list.getItem(new Object[] {1, 1L}));
        list.removeItemsOfClass(new Object[] {op.getClass(), 1L});
        assertEquals(0, list.numOfItems(new Object[0]));
    }

    @Test
    public void keyZeroReachesTheEntriesAndACloneHoldsItsOwnLists() throws Exception {
        EntryList list = new EntryList();
        Command cmd = command(new ArrayList<>(), "a");
        Operation op = new Operation() { };
        list.addEntry(new Object[] {cmd, 0L});
        list.addItem(new Object[] {0L, op});
        assertSame(cmd, list.entryAt(new Object[] {0, 0L}));
        // The clone is taken before removal and still holds the operation afterwards, so clone
        // gives the copy its own item list.
        EntryList copy = (EntryList) list.clone();
        list.removeItemsOfClass(new Object[] {op.getClass(), 0L});
        assertEquals(0, list.numOfItems(new Object[0]));
        assertEquals(1, list.numOfEntries(new Object[0]));
        assertSame(op, copy.getItem(new Object[] {0, 0L}));
        assertSame(cmd, copy.entryAt(new Object[] {0, 0L}));
    }
}
