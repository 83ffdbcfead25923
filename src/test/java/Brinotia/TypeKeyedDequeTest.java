package Brinotia;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class TypeKeyedDequeTest {
    @Test
    public void keepsOneElementPerClass() {
        TypeKeyedDeque<Object> deque = new TypeKeyedDeque<>();
        deque.addLast(new Object[]{0L, "a"});
        deque.addLast(new Object[]{0L, 1});
        deque.addFirst(new Object[]{2L, 0L});
        deque.addLast(new Object[]{0L, "b"});
        deque.addLast(new Object[]{0L, null});
        assertEquals(Arrays.asList(2L, 1, "b"), deque.toLinkedList(new Object[0]));
    }

    @Test
    public void addsCollectionsAndArraysInOrder() {
        TypeKeyedDeque<Object> deque = new TypeKeyedDeque<>();
        deque.addCollectionLast(new Object[]{Arrays.asList("x", 1), 0L});
        deque.addAllFirst(0L, new Object[]{'c', 2.0});
        assertEquals(Arrays.asList(2.0, 'c', "x", 1), deque.toLinkedList(new Object[0]));
    }
}
