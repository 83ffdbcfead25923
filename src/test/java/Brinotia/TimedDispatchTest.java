package Brinotia;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class TimedDispatchTest {
    private final List<Object> calls = new ArrayList<>();

    private Task task(boolean accepts) {
        return new Task() {
            public void run(Object[] args) {
                calls.add("run");
            }

            public boolean test(Object[] args) {
                calls.add(args[0]);
                return accepts;
            }
        };
    }

    @Test
    public void runsTheTaskOnlyWhenItAcceptsTheTime() {
        TimedDispatch dispatch = new TimedDispatch(null, 42L);
        dispatch.onEvent(new Object[]{0L, task(true)});
        dispatch.onEvent(new Object[]{0L, task(false)});
        assertEquals(List.of(42L, "run", 42L), calls);
    }
}
