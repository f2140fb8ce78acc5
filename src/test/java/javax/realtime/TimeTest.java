/*
 * Tests the realtime clock and the time classes: reading the clock, millisecond-plus-nanosecond
 * arithmetic with carry and borrow, normalizing both fields to one sign, overflow detection, the
 * rules for comparing times from other clocks or classes, and a rational time that splits its span
 * by a frequency.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TimeTest {
    final Clock rt = Clock.getRealtimeClock();

    @Test
    void clockReadsTheTimeAndArithmeticWorks() {
        long before = System.currentTimeMillis();
        AbsoluteTime now = rt.getTime();
        // Each clock reading in milliseconds lies between two System.currentTimeMillis readings,
        // so both share the same epoch.
        assertTrue(now.getMilliseconds() >= before && now.getMilliseconds() <= System.currentTimeMillis());
        assertSame(rt, now.getClock());
        RelativeTime res = rt.getResolution();
        assertTrue(res.getMilliseconds() > 0 || res.getNanoseconds() > 0);

        AbsoluteTime later = now.add(new RelativeTime(1500, 700000));
        assertEquals(new RelativeTime(1500, 700000), later.subtract(now));
        assertEquals(now, later.subtract(new RelativeTime(1500, 700000)));
        assertTrue(later.compareTo(now) > 0 && now.compareTo(later) < 0);
        // 1 ms 999999 ns plus 1 ms 101 ns is 2 ms 1000100 ns, which carries to 3 ms 100 ns.
        assertEquals(new RelativeTime(3, 100), new RelativeTime(1, 999999).add(1, 101));
        // 2 ms minus 1 ms 1 ns borrows a millisecond, giving 0 ms 999999 ns.
        assertEquals(new RelativeTime(0, 999999), new RelativeTime(2, 0).subtract(new RelativeTime(1, 1)));
        RelativeTime toGo = new AbsoluteTime(now.getMilliseconds() + 60000, 0).relative(rt);
        assertTrue(toGo.getMilliseconds() > 59000 && toGo.getMilliseconds() <= 60000);
    }

    @Test
    void valuesAreNormalizedToOneSign() {
        // 3 ms and -200000 ns total 2.8 ms, so both fields take the positive sign: 2 ms and 800000
        // ns.
        RelativeTime t = new RelativeTime(3, -200000);
        assertEquals(2, t.getMilliseconds());
        assertEquals(800000, t.getNanoseconds());
        t = new RelativeTime(-3, 200000);
        assertEquals(-2, t.getMilliseconds());
        assertEquals(-800000, t.getNanoseconds());
        t.set(0, 2500000);
        assertEquals(2, t.getMilliseconds());
        assertEquals(500000, t.getNanoseconds());
        AbsoluteTime a = new AbsoluteTime(0, -2500000);
        assertEquals(-2, a.getMilliseconds());
        assertEquals(-500000, a.getNanoseconds());
    }

    @Test
    void overflowIsAnArithmeticException() {
        // Adding 999999 ns to the maximum still fits, but one more nanosecond carries into
        // milliseconds and overflows.
        RelativeTime max = new RelativeTime(Long.MAX_VALUE, 0);
        assertThrows(ArithmeticException.class, () -> max.add(1, 0));
        assertThrows(ArithmeticException.class, () -> max.add(0, 999999).add(0, 1));
        assertThrows(ArithmeticException.class, () -> new RelativeTime(Long.MIN_VALUE, 0).subtract(new RelativeTime(1, 0)));
        assertThrows(ArithmeticException.class, () -> new AbsoluteTime(Long.MAX_VALUE, 999999).add(new RelativeTime(0, 1)));
        // A nanosecond value that would carry past the maximum is refused at construction with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new RelativeTime(Long.MAX_VALUE, 1000000));
    }

    @Test
    void comparisonsNeedTheSameClockAndClass() {
        // The stub exists only to give a time a different clock.
        Clock other = new Clock() {
            public RelativeTime getEpochOffset() { return null; }
            public RelativeTime getResolution() { return null; }
            public void setResolution(RelativeTime r) { }
            public AbsoluteTime getTime(AbsoluteTime t) { return t; }
            public AbsoluteTime getTime() { return null; }
        };
        RelativeTime one = new RelativeTime(1, 0);
        RelativeTime elsewhere = new RelativeTime(1, 0, other);
        // A different clock or a null time is an IllegalArgumentException, and a different time
        // class is a ClassCastException. Equality just answers false.
        assertThrows(IllegalArgumentException.class, () -> one.compareTo(elsewhere));
        assertThrows(IllegalArgumentException.class, () -> one.add(elsewhere));
        assertThrows(IllegalArgumentException.class, () -> one.compareTo((HighResolutionTime) null));
        assertNotEquals(one, elsewhere);
        assertThrows(ClassCastException.class, () -> one.compareTo(new AbsoluteTime(1, 0)));
        assertFalse(one.equals((Object) new AbsoluteTime(1, 0)));
        assertThrows(ClassCastException.class, () -> one.set(new AbsoluteTime(1, 0)));
    }

    @Test
    void rationalTimeSplitsItsSpan() {
        RationalTime r = new RationalTime(3, 1000, 0);
        // Three occurrences in 1000 ms gives 333.333333 ms each, truncated to 333 ms and 333333
        // ns.
        assertEquals(new RelativeTime(333, 333333), r.getInterarrivalTime());
        AbsoluteTime t = new AbsoluteTime(0, 0);
        r.addInterarrivalTo(t);
        assertEquals(new AbsoluteTime(333, 333333), t);
        assertEquals("(3, 1000 ms, 0 ns)", r.toString());
        assertThrows(IllegalArgumentException.class, () -> r.setFrequency(0));
        assertThrows(IllegalArgumentException.class, () -> new RationalTime(2, -1, 0));
        assertThrows(ClassCastException.class, () -> r.set(new RelativeTime(1, 0)));
        // Setting the span normalizes 2500000 ns to 2 ms and 500000 ns. A zero frequency and a
        // negative span are refused.
        r.set(0, 2500000);
        assertEquals("(3, 2 ms, 500000 ns)", r.toString());
        assertThrows(IllegalArgumentException.class, () -> r.set(-1, 0));
    }
}
