/*
 * Stand-in for the real-time VM: the debug hooks print to standard output what the stand-in knows
 * of memory areas, objects and the JDK's collector.
 */
package com.sun.rtsjx;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import javax.realtime.MemoryArea;
import javax.realtime.MemoryAreaNatives;

final class VMDebugNatives {
    static void registerNatives() {
    }

    static MemoryArea set_cma(MemoryArea m) {
        return MemoryAreaNatives.setCurrent(m);
    }

    static void cma_debug(int val) {
        if (val == VMDebug.CMA_DEBUG_PRINT_HEAP) {
            Runtime r = Runtime.getRuntime();
            System.out.println("heap: used " + (r.totalMemory() - r.freeMemory()) + ", committed "
                               + r.totalMemory() + ", max " + r.maxMemory());
        } else if (val == VMDebug.CMA_DEBUG_PRINT_SYSTEM_DICTIONARY) {
            System.out.println("system dictionary: " + ManagementFactory.getClassLoadingMXBean().getLoadedClassCount()
                               + " classes loaded");
        } else if (val == VMDebug.CMA_DEBUG_PRINT_SCOPED_MEMORY_AREA_INFO) {
            for (MemoryArea a : MemoryAreaNatives.areas())
                System.out.println(MemoryAreaNatives.describe(a));
        } else
            throw new IllegalArgumentException();
    }

    static void printInteger(int val) {
        System.out.println(val);
    }

    // One line for the object; with val > 0, one more for each of its fields.
    static void dumpObject(Object obj, int val) {
        System.out.println(obj.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(obj))
                           + " in " + MemoryAreaNatives.describe(MemoryArea.getMemoryArea(obj)));
        if (val <= 0)
            return;
        for (Class c = obj.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()))
                    continue;
                String value;
                try {
                    f.setAccessible(true);
                    value = String.valueOf(f.get(obj));
                } catch (RuntimeException | IllegalAccessException e) {
                    value = "?";
                }
                System.out.println("  " + f.getName() + " = " + value);
            }
    }

    static void displaySpace(MemoryArea a) {
        System.out.println(MemoryAreaNatives.describe(a));
    }

    static long getGCTime() {
        return FullyConcurrentGarbageCollectorNatives.collectionTime();
    }

    static long getSafepointTime() {
        return sun.management.ManagementFactoryHelper.getHotspotRuntimeMBean().getTotalSafepointTime();
    }

    // The stand-in has no undocumented command.
    static long undocumentedCommand(int code, Object args) {
        System.out.println("undocumented command " + code + ": unknown to this VM");
        return -1;
    }
}
