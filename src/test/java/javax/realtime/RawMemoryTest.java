/*
 * Tests for raw and physical memory access. They cover round trips of every primitive and array
 * accessor over each predefined memory type, and the kind of error raised for bad offsets, sizes,
 * arrays and write permission. They also cover unmap and map while another thread is inside an
 * access, user filters registered in immortal memory, the rtsjx mappers and requests, shared
 * regions, and physical memory areas that cannot be entered. peek reads bytes through Unsafe at
 * the mapped address, so stored values are checked in real memory and not only through the
 * library's own getters. Some tests install doubles on a request's accessor or mapper to hold an
 * access open or to hand back a bad mapping.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.rtsjx.CoreRawMemoryType;
import com.sun.rtsjx.MmapMapper;
import com.sun.rtsjx.PhysicalMemoryMapper;
import com.sun.rtsjx.PhysicalMemoryRequest;
import com.sun.rtsjx.RawMemoryAccessImpl;
import com.sun.rtsjx.TckMmapMapper;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;
import sun.misc.Unsafe;

class RawMemoryTest {
    // Reads real memory, outside the library.
    static byte peek(long address) throws Exception {
        // theUnsafe is Unsafe's private singleton field, so reflection is needed to reach it.
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return ((Unsafe) f.get(null)).getByte(address);
    }

    @Test
    void everyAccessRoundTripsThroughMemory() throws Exception {
        // null is tried alongside each predefined type, and every type must give the same
        // round-trip results.
        for (Object type : new Object[] {null, PhysicalMemoryManager.ALIGNED, PhysicalMemoryManager.BYTESWAP,
                                         PhysicalMemoryManager.DMA, PhysicalMemoryManager.IO_PAGE,
                                         PhysicalMemoryManager.SHARED}) {
            RawMemoryFloatAccess raw = new RawMemoryFloatAccess(type, 64);
            // Each region has a nonzero mapped address for peek to read.
            assertNotEquals(0, raw.getMappedAddress());
            raw.setLong(0, 0x0102030405060708L);
            // 0x0102030405060708L has 8 as its low byte. On a little-endian host that byte sits at
            // offset 0 and on a big-endian host at offset 7, which shows setLong stores in native
            // order.
            assertEquals(8, peek(raw.getMappedAddress() + (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? 0 : 7)));
            raw.setByte(8, (byte) -3);
            raw.setShort(10, (short) -1234);
            raw.setInt(12, 987654321);
            raw.setFloat(16, 1.5f);
            raw.setDouble(24, -2.25);
            assertEquals(0x0102030405060708L, raw.getLong(0));
            assertEquals(-3, raw.getByte(8));
            assertEquals(-1234, raw.getShort(10));
            assertEquals(987654321, raw.getInt(12));
            assertEquals(1.5f, raw.getFloat(16));
            assertEquals(-2.25, raw.getDouble(24));

            // Copies source elements 1 to 3 (8, 7 and 6) to offsets 32 to 34, so the last slot of
            // b stays zero when 3 bytes are read back.
            raw.setBytes(32, new byte[] {9, 8, 7, 6}, 1, 3);
            raw.setShorts(36, new short[] {11, 12}, 0, 2);
            raw.setInts(40, new int[] {13, 14}, 0, 2);
            raw.setLongs(48, new long[] {15}, 0, 1);
            raw.setFloats(56, new float[] {0.5f}, 0, 1);
            // The double at 56 overwrites the float written there just before, so only the double
            // is read back at that offset.
            raw.setDoubles(56, new double[] {4.0}, 0, 1);
            byte[] b = new byte[4];
            short[] s = new short[2];
            int[] i = new int[3];
            long[] l = new long[1];
            float[] f = new float[2];
            double[] d = new double[1];
            raw.getBytes(32, b, 0, 3);
            raw.getShorts(36, s, 0, 2);
            // Fills i[1] and i[2], leaving i[0] at zero.
            raw.getInts(40, i, 1, 2);
            raw.getLongs(48, l, 0, 1);
            // Reads back the 1.5f stored at offset 16 earlier into f[0].
            raw.getFloats(16, f, 0, 1);
            raw.getDoubles(56, d, 0, 1);
            assertArrayEquals(new byte[] {8, 7, 6, 0}, b);
            assertArrayEquals(new short[] {11, 12}, s);
            assertArrayEquals(new int[] {0, 13, 14}, i);
            assertArrayEquals(new long[] {15}, l);
            assertEquals(1.5f, f[0]);
            assertArrayEquals(new double[] {4.0}, d);
        }
    }

    @Test
    void offsetSizeArrayAndPermissionErrorsInOrder() {
        // 16-byte region. Offsets -1 and 16 lie outside it. Offset 14 lies inside, but a 4-byte
        // int would end at 18, which is a size error rather than an offset error.
        RawMemoryAccess raw = new RawMemoryAccess(null, 16);
        assertThrows(OffsetOutOfBoundsException.class, () -> raw.getByte(-1));
        assertThrows(OffsetOutOfBoundsException.class, () -> raw.setInt(16, 0));
        assertThrows(SizeOutOfBoundsException.class, () -> raw.getInt(14));
        // Two longs starting at 8 would end at 24, past 16.
        assertThrows(SizeOutOfBoundsException.class, () -> raw.getLongs(8, new long[2], 0, 2));
        // A negative count is an argument error. Writing 2 elements from index 1 of a 2-element
        // array overruns the source array.
        assertThrows(IllegalArgumentException.class, () -> raw.getInts(0, new int[2], 0, -1));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> raw.setBytes(0, new byte[2], 1, 2));
        // A negative size and a negative base are refused with different exceptions.
        assertThrows(SizeOutOfBoundsException.class, () -> new RawMemoryAccess(null, -1));
        assertThrows(OffsetOutOfBoundsException.class, () -> new RawMemoryAccess(null, -1, 8));
        // Clearing writable on the request makes writes throw SecurityException and leaves memory
        // unchanged. Reads still work and return 0.
        raw.request.set_writable(false);
        assertThrows(SecurityException.class, () -> raw.setByte(0, (byte) 1));
        assertEquals(0, raw.getByte(0));
    }

    @Test
    void unmapWaitsForNoAccessAndMapRestores() throws Exception {
        RawMemoryAccess raw = new RawMemoryAccess(PhysicalMemoryManager.ALIGNED, 4096);
        raw.setInt(0, 42);
        CountDownLatch inside = new CountDownLatch(1), release = new CountDownLatch(1);
        // The proxy accessor signals entry, holds until release, and then returns 7 for any call.
        // This keeps the reader thread inside an access.
        raw.request.set_accessor((RawMemoryAccessImpl) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {RawMemoryAccessImpl.class}, (p, m, args) -> {
                inside.countDown();
                release.await();
                return (byte) 7;
            }));
        AtomicReference<Object> read = new AtomicReference<>();
        Thread reader = new Thread(() -> read.set(raw.getByte(0)));
        reader.start();
        inside.await();
        // unmap is refused while an access is in progress. Mapping to the current address returns
        // that address and does not end the access.
        assertThrows(IllegalStateException.class, raw::unmap);
        assertEquals(raw.getMappedAddress(), raw.map(raw.getMappedAddress()));
        assertThrows(IllegalStateException.class, raw::unmap);
        release.countDown();
        reader.join();
        assertEquals((byte) 7, read.get());
        // After unmapping, getMappedAddress throws and accesses see a region of zero size.
        raw.unmap();
        assertThrows(IllegalStateException.class, raw::getMappedAddress);
        assertThrows(SizeOutOfBoundsException.class, () -> raw.getByte(0));
        // map() picks an address, and mapping again at that address returns it. map(address, 8)
        // limits access to 8 bytes, and a size of 0 is refused.
        long address = raw.map();
        assertEquals(address, raw.getMappedAddress());
        assertEquals(address, raw.map(address));
        assertEquals(address, raw.map(address, 8));
        assertThrows(SizeOutOfBoundsException.class, () -> raw.getByte(8));
        assertThrows(IllegalArgumentException.class, () -> raw.map(address, 0));

        // A region with a null type cannot be moved to a fixed address. The refused map leaves it
        // readable and writable.
        RawMemoryAccess heapBacked = new RawMemoryAccess(null, 64);
        heapBacked.setInt(0, 5);
        assertThrows(IllegalArgumentException.class, () -> heapBacked.map(4096));
        heapBacked.setInt(0, 6);
        assertEquals(6, heapBacked.getInt(0));
    }

    /**
     * Test filter that covers offsets within the first 1 << 20 bytes and maps read-only and
     * private. It records that initialize ran. The test edits flags to add MAP_FIXED.
     */
    static class ReadOnlyFilter implements PhysicalMemoryTypeFilter {
        boolean initialized;
        int flags = PhysicalMemoryRequest.MAP_PRIVATE;

        public boolean contains(long offset, long size) { return offset >= 0 && offset + size <= 1 << 20; }
        public long find(long offset, long size) { return offset; }
        public int getVMAttributes() { return PhysicalMemoryRequest.PROT_READ; }
        public int getVMFlags() { return flags; }
        public void initialize(long base, long vBase, long size) { initialized = true; }
        public boolean isPresent(long offset, long size) { return true; }
        public boolean isRemovable() { return true; }
        public void onInsertion(long offset, long size, AsyncEvent e) { }
        public void onInsertion(long offset, long size, AsyncEventHandler h) { }
        public void onRemoval(long offset, long size, AsyncEvent e) { }
        public void onRemoval(long offset, long size, AsyncEventHandler h) { }
        public boolean unregisterInsertionEvent(long offset, long size, AsyncEvent e) { return false; }
        public boolean unregisterRemovalEvent(long offset, long size, AsyncEvent e) { return false; }
        public long vFind(long offset, long size) { return offset; }
    }

    @Test
    void userFiltersRegisterInImmortalMemory() throws Exception {
        // The name and the filter must both be created in immortal memory. A heap name, a heap
        // filter or a null filter is refused.
        Object name = ImmortalMemory.instance().newInstance(Object.class);
        ReadOnlyFilter filter = (ReadOnlyFilter) ImmortalMemory.instance().newInstance(ReadOnlyFilter.class);
        assertThrows(IllegalArgumentException.class, () -> PhysicalMemoryManager.registerFilter(new Object(), filter));
        assertThrows(IllegalArgumentException.class, () -> PhysicalMemoryManager.registerFilter(name, new ReadOnlyFilter()));
        assertThrows(IllegalArgumentException.class, () -> PhysicalMemoryManager.registerFilter(name, null));
        PhysicalMemoryManager.registerFilter(name, filter);
        // Registering the same name a second time throws DuplicateFilterException.
        assertThrows(DuplicateFilterException.class, () -> PhysicalMemoryManager.registerFilter(name, filter));
        // The DMA type object is registered with itself as the filter.
        PhysicalMemoryManager.registerFilter(PhysicalMemoryManager.DMA, (PhysicalMemoryTypeFilter) PhysicalMemoryManager.DMA);
        try {
            // Mapping through the filter calls initialize. Because the filter grants only
            // PROT_READ, reads return zero and writes throw SecurityException.
            RawMemoryAccess raw = new RawMemoryAccess(name, 64);
            assertTrue(filter.initialized);
            assertEquals(0, raw.getInt(0));
            assertThrows(SecurityException.class, () -> raw.setInt(0, 1));
            // With MAP_FIXED added to the flags, the mapping is refused. The flags are then reset
            // so later calls are unaffected.
            filter.flags |= PhysicalMemoryRequest.MAP_FIXED;
            assertThrows(SecurityException.class, () -> new RawMemoryAccess(name, 64));
            filter.flags = PhysicalMemoryRequest.MAP_PRIVATE;

            // Removability is answered from the registered filter: the range 0 to 4096 lies inside
            // its 1 << 20 bytes, while 2 << 20 bytes does not.
            assertTrue(PhysicalMemoryManager.isRemovable(0, 4096));
            assertFalse(PhysicalMemoryManager.isRemovable(0, 2 << 20));
            assertFalse(PhysicalMemoryManager.isRemoved(0, 4096));
            AsyncEvent event = new AsyncEvent();
            PhysicalMemoryManager.onInsertion(0, 4096, event);
            PhysicalMemoryManager.onRemoval(0, 4096, event);
            PhysicalMemoryManager.onInsertion(0, 4096, new AsyncEventHandler());
            PhysicalMemoryManager.onRemoval(0, 4096, new AsyncEventHandler());
            // Unregistering a registered event returns true the first time and false the second.
            // The removal unregister with a null event returns true after removal registrations
            // were made.
            assertTrue(PhysicalMemoryManager.unregisterInsertionEvent(0, 4096, event));
            assertFalse(PhysicalMemoryManager.unregisterInsertionEvent(0, 4096, event));
            assertTrue(PhysicalMemoryManager.unregisterRemovalEvent(0, 4096, null));
            // A range outside the filter, a null event, a negative offset, and an offset plus size
            // past Long.MAX_VALUE (Long.MAX_VALUE - 4 plus 8) are each rejected.
            assertThrows(IllegalArgumentException.class, () -> PhysicalMemoryManager.onInsertion(0, 2 << 20, event));
            assertThrows(IllegalArgumentException.class, () -> PhysicalMemoryManager.onRemoval(0, 8, (AsyncEvent) null));
            assertThrows(OffsetOutOfBoundsException.class, () -> PhysicalMemoryManager.onInsertion(-1, 8, event));
            assertThrows(SizeOutOfBoundsException.class, () -> PhysicalMemoryManager.onRemoval(Long.MAX_VALUE - 4, 8, event));
        } finally {
            // Filters are process-wide, so this one is removed in finally. After removal, mapping
            // by the name and removability queries both fail.
            PhysicalMemoryManager.removeFilter(name);
        }
        assertThrows(UnsupportedPhysicalMemoryException.class, () -> new RawMemoryAccess(name, 64));
        assertFalse(PhysicalMemoryManager.isRemovable(0, 4096));
    }

    @Test
    void coreTypesAndMappers() throws Exception {
        // The mapper is given two bounds. A region at 2048 of 1024 bytes is accepted, and its last
        // long at 1016 reads zero. One at 8192 is refused.
        CoreRawMemoryType ranged = new MmapMapper(new Object[] {1024L, 4096L});
        RawMemoryAccess inRange = new RawMemoryAccess(ranged, 2048, 1024);
        assertEquals(0, inRange.getLong(1016));
        assertThrows(OffsetOutOfBoundsException.class, () -> new RawMemoryAccess(ranged, 8192, 16));
        assertFalse(ranged.isRemovable());
        // For this type, find reports -1 and onInsertion is refused.
        assertEquals(-1, ranged.find(0, 16));
        assertThrows(IllegalArgumentException.class, () -> ranged.onInsertion(2048, 8, new AsyncEvent()));

        Path file = Files.createTempFile("raw", ".bin");
        Files.write(file, new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        // Maps 4 bytes from offset 4 of the file, so the peeked bytes are 4 to 7. The file is
        // deleted before the peek, and the mapped bytes are still read.
        PhysicalMemoryRequest fromFile = PhysicalMemoryRequest.parseType(PhysicalMemoryManager.ALIGNED, 4, 4, true, file.toString());
        // An offset of -1 with no file gives an anonymous mapping aligned to 4096.
        PhysicalMemoryRequest anonymous = PhysicalMemoryRequest.parseType(PhysicalMemoryManager.ALIGNED, -1, 4, true, null);
        assertNotEquals(0, anonymous.get_mapped_address());
        assertEquals(0, anonymous.get_mapped_address() % 4096);
        Files.delete(file);
        for (int k = 0; k < 4; k++)
            assertEquals(4 + k, peek(fromFile.get_mapped_address() + k));

        PhysicalMemoryRequest conflicting = PhysicalMemoryRequest.parseType(PhysicalMemoryManager.ALIGNED, -1, 16, false);
        // MAP_SHARED together with MAP_PRIVATE conflicts. A length of 8 is too small for the
        // request of 16. PROT_NONE with readable set also conflicts.
        conflicting.set_flags(PhysicalMemoryRequest.MAP_SHARED | PhysicalMemoryRequest.MAP_PRIVATE);
        assertThrows(MemoryTypeConflictException.class, conflicting::map);
        conflicting.set_flags(0);
        conflicting.set_len(8);
        assertThrows(SizeOutOfBoundsException.class, conflicting::map);
        conflicting.set_len(16);
        conflicting.set_prot(PhysicalMemoryRequest.PROT_NONE);
        conflicting.set_readable(true);
        assertThrows(MemoryTypeConflictException.class, conflicting::map);
        // After freeze, the setters throw SecurityException.
        conflicting.freeze();
        assertThrows(SecurityException.class, () -> conflicting.set_addr(0));

        PhysicalMemoryRequest guarded = PhysicalMemoryRequest.parseType(null, -1, 16, false);
        // A mapper that shrinks the length to 1 and returns address 1. map refuses this result
        // with SecurityException.
        guarded.set_mapper(new PhysicalMemoryMapper() {
            public long map(PhysicalMemoryRequest r) { r.set_len(1); return 1; }
            public void unmap(PhysicalMemoryRequest r) { }
            public long get_mapped_address() { return 0; }
            public void checkMapperConstraints(PhysicalMemoryRequest r) { }
            public boolean isCompatibleWithPhysicalMemory() { return false; }
        });
        assertThrows(SecurityException.class, guarded::map);
    }

    @Test
    void sharedMemorySeesTheOtherWrites() {
        // Two SHARED regions at the same base, 77, see each other's writes. Regions made without a
        // base each get their own zeroed memory. A 128-byte region at 77 is refused.
        RawMemoryAccess a = new RawMemoryAccess(PhysicalMemoryManager.SHARED, 77, 64);
        RawMemoryAccess b = new RawMemoryAccess(PhysicalMemoryManager.SHARED, 77, 64);
        a.setInt(4, 1234);
        assertEquals(1234, b.getInt(4));
        RawMemoryAccess p = new RawMemoryAccess(PhysicalMemoryManager.SHARED, 64);
        RawMemoryAccess q = new RawMemoryAccess(PhysicalMemoryManager.SHARED, 64);
        p.setInt(4, 99);
        assertEquals(0, q.getInt(4));
        assertThrows(OffsetOutOfBoundsException.class, () -> new RawMemoryAccess(PhysicalMemoryManager.SHARED, 77, 128));
    }

    @Test
    void tckMapperKeepsRequestsInItsBlock() {
        // The first mapping is aligned to 4096. Remapping 8192 bytes further on is accepted and
        // reads fresh zeroed memory. 1 << 20 further on and a 2 << 20 size are refused, which
        // keeps requests inside the mapper's block.
        TckMmapMapper tck = new TckMmapMapper(0, 0);
        RawMemoryAccess raw = new RawMemoryAccess(tck, 4096);
        long block = raw.getMappedAddress();
        assertEquals(0, block % 4096);
        raw.setInt(0, 3);
        assertEquals(block + 8192, raw.map(block + 8192));
        assertEquals(0, raw.getInt(0));
        assertThrows(IllegalArgumentException.class, () -> raw.map(block + (1 << 20)));
        assertThrows(SizeOutOfBoundsException.class, () -> new RawMemoryAccess(tck, 2 << 20));
    }

    @Test
    void physicalMemoryAreasStayUnmapped() throws Exception {
        Object type = PhysicalMemoryManager.ALIGNED;
        // Areas built over ALIGNED cannot be entered, and a thread using one as its area is
        // refused at start. The sleep confirms that the logic never ran.
        VTPhysicalMemory vt = new VTPhysicalMemory(type, 4096);
        LTPhysicalMemory lt = new LTPhysicalMemory(type, 4096);
        ImmortalPhysicalMemory immortal = new ImmortalPhysicalMemory(type, 4096);
        AtomicReference<Object> ran = new AtomicReference<>();
        for (MemoryArea area : new MemoryArea[] {vt, lt, immortal}) {
            assertThrows(IllegalStateException.class, () -> area.enter(() -> { }));
            assertThrows(IllegalStateException.class, () -> new RealtimeThread(null, null, null, area, null, () -> ran.set(area)).start());
        }
        Thread.sleep(50);
        assertNull(ran.get());
        assertEquals(5, lt.getMemoryType());
        assertEquals(4, immortal.getMemoryType());
        assertEquals(4096, vt.size());
        // joinAndEnter is refused as well, with or without a logic argument.
        assertThrows(IllegalStateException.class, () -> vt.joinAndEnter(() -> { }));
        assertThrows(IllegalStateException.class, () -> lt.joinAndEnter(() -> { }));
        assertThrows(IllegalStateException.class, () -> lt.joinAndEnter());

        // A refused start gives back the parent reserved at construction once the thread is gone,
        // so the area can then be reserved from within a scope.
        VTMemory outer = new VTMemory(4096);
        AtomicReference<Object> made = new AtomicReference<>();
        // Retries up to 20 times, running gc and finalization between attempts, until the thread
        // built inside the outer scope is created instead of ScopedCycleException being thrown.
        for (int i = 0; i < 20 && !(made.get() instanceof RealtimeThread); i++) {
            System.gc();
            System.runFinalization();
            EventTest.inRealtime(x -> outer.enter(() -> {
                try {
                    made.set(new RealtimeThread(null, null, null, vt, null, null));
                } catch (ScopedCycleException e) {
                    made.set(e);
                }
            }));
        }
        assertInstanceOf(RealtimeThread.class, made.get());
    }
}
