/*
 * Pins the behaviour of several commons utilities with JUnit 5: how IndexedComparable places null
 * values, the order LifeCycleObserver reports live objects in, parent and depth links in
 * LinkedTree, registering a lambda on the platform MBean server, and NameObjectBag's typed getters
 * with their defaults. Each test builds its own objects. The only shared state is the platform
 * MBean server, and the MBean test unregisters its bean before it ends.
 */
package org.xx.armory.commons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * IndexedComparable, LifeCycleObserver, LinkedTree, MBeanUtils and NameObjectBag.
 */
class CollectionsTest {
    @Test
    void sortsNullsFirstOrLast() {
        // The same three items are sorted under both null rules; each item's index records its
        // starting position, so the order after sorting can be checked.
        for (final int rule : new int[] {IndexedComparable.NULLS_MIN, IndexedComparable.NULLS_MAX}) {
            final List<IndexedComparable<String>> list = new ArrayList<>(List.of(
                    IndexedComparable.of(0, "b", rule), IndexedComparable.of(1, null, rule), IndexedComparable.of(2, "a", rule)));
            Collections.sort(list);
            final List<Integer> order = list.stream().map(IndexedComparable::getIndex).collect(Collectors.toList());
            // With NULLS_MIN the null (index 1) comes first, then "a" (2) and "b" (0); with
            // NULLS_MAX the non-null items keep that order and the null goes last, giving [2, 0,
            // 1].
            assertEquals(rule == IndexedComparable.NULLS_MIN ? List.of(1, 2, 0) : List.of(2, 0, 1), order);
        }
    }

    @Test
    void observerKeepsOrderAndForgetsDisposed() {
        final LifeCycleObserver<LifeCycle> observer = new LifeCycleObserver<>();
        final LifeCycle a = new AbstractLifeCycle() { };
        final LifeCycle b = new AbstractLifeCycle() { };
        final LifeCycle c = new AbstractLifeCycle() { };
        // The objects are registered as c, a, b, so the result follows registration order and not
        // name; disposing a removes only a, leaving [c, b].
        observer.afterInitialized(c);
        observer.afterInitialized(a);
        observer.afterInitialized(b);
        observer.beforeDisposing(a);
        assertEquals(List.of(c, b), observer.dumpAll());
    }

    @Test
    void linkedTreeKeepsDepthsAndChildren() {
        final LinkedTree<String> tree = new LinkedTree<>();
        final Tree.Node<String> root = tree.add("root");
        final Tree.Node<String> child = root.add("child");
        final Tree.Node<String> other = root.add("other");
        final Tree.Node<String> grandChild = child.add("grandChild");
        // Depth starts at 1 for a node added straight to the tree, so the grandchild is at 3.
        assertEquals(List.of(1, 2, 3), List.of(root.depth(), child.depth(), grandChild.depth()));
        assertSame(child, grandChild.parent());
        assertSame(tree, grandChild.tree());
        assertEquals(List.of("child", "other"), root.children().stream().map(Tree.Node::get).collect(Collectors.toList()));
        // Deleting child is expected to drop it and its subtree from root, leaving only other.
        root.delete(child);
        assertEquals(List.of(other), new ArrayList<>(root.children()));
        assertNull(root.parent());
        tree.clear();
        assertTrue(tree.roots().isEmpty());
    }

    /**
     * A bean for the MBean test.
     */
    public interface CounterMXBean {
        /**
         * With the MXBean suffix the platform server accepts a lambda as the implementation and
         * exposes getCount as the attribute "Count".
         */
        int getCount();
    }

    @Test
    void registersAndUnregistersMBean() throws Exception {
        final ObjectName name = new ObjectName("org.xx.armory.test:type=Counter,name=c1");
        // The domain is passed with surrounding spaces, yet the lookup by the unspaced ObjectName
        // succeeds, so the domain is trimmed before registering.
        MBeanUtils.registerMBean((CounterMXBean) () -> 7, " org.xx.armory.test ", "Counter", "c1");
        assertEquals(7, ManagementFactory.getPlatformMBeanServer().getAttribute(name, "Count"));
        MBeanUtils.unregisterMBean("org.xx.armory.test", "Counter", "c1");
        assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(name));
    }

    private enum Color { RED, GREEN }

    @Test
    void bagGettersAndTheirFallBacks() {
        final NameObjectBag bag = new NameObjectBag();
        // Names and values are read back trimmed ("s" gives "text"), and a blank value such as "
        // " is not stored at all.
        bag.putString(" s ", " text ");
        bag.putString("blank", "  ");
        bag.putObject("n", "12");
        bag.putObject("x", "abc");
        bag.putObject("d", "2000-01-31 13:45:00 +0000");
        bag.putObject("b64", "AQI=");
        bag.putObject("color", "GREEN");
        bag.putLong("big", 300L);
        bag.putLong("256", 256L);
        bag.putDouble("tenth", 0.1);
        assertEquals("text", bag.getString("s"));
        assertFalse(bag.containsName("blank"));
        assertEquals("fallback", bag.getString("missing", "fallback"));
        assertEquals(12, bag.getInteger("n", -1));
        // Text that is not a number gives 0 here, not the default -1; the default applies only to
        // a missing name.
        assertEquals(0, bag.getInteger("x", -1));
        assertEquals(-1, bag.getInteger("missing", -1));
        // Narrowing 300 to a byte keeps the low eight bits: 300 - 256 = 44.
        assertEquals((byte) 44, bag.getByte("big", (byte) 0));
        assertEquals(BigDecimal.ONE, bag.getDecimal("x", BigDecimal.ONE));
        // A double 0.1 comes back equal to BigDecimal "0.1", scale 1, not to the long exact binary
        // value of the double.
        assertEquals(new BigDecimal("0.1"), bag.getDecimal("tenth", null));
        assertTrue(bag.getBoolean("color", true) == false && bag.getBoolean("missing", true));
        // 256 reads as true even though its low byte is 0.
        assertTrue(bag.getBoolean("256", false));
        // The text at offset +0000 is 13:45:00 UTC on 31 January 2000, which is 949326300000 ms
        // after the epoch.
        assertEquals(new Date(949326300000L), bag.getDate("d", null));
        // Unlike getInteger, text that does not parse as a date yields the default.
        assertNull(bag.getDate("x", null));
        assertArrayEquals(new byte[] {1, 2}, bag.getBytes("b64", null));
        assertNull(bag.getBytes("d", null));
        assertEquals(Color.GREEN, bag.getEnum(Color.class, "color", Color.RED));
        // A value that names no constant of the enum yields the default RED.
        assertEquals(Color.RED, bag.getEnum(Color.class, "s", Color.RED));
    }
}
