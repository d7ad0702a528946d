/*
 * Checks CallTree against a node limit and a hit cutoff. Adding paths past the limit stops new
 * nodes being made, but paths the tree already holds still gain hits. clear resets both the node
 * count and the capped flag. toMap leaves out children below a cutoff derived from the root's
 * total and orders the rest by hits.
 */
package de.fenmenex.profiler;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

final class CallTreeTest {

    @Test
    void nodeCapDropsNewFramesButKeepsCountingKnownPaths() {
        CallTree tree = new CallTree(10);           // raised to 64
        // The 100 distinct second frames under one "main" reach the cap well before the loop ends.
        for (int i = 0; i < 100; i++) {
            tree.add(List.of("main", "f" + i));
        }
        assertTrue(tree.isCapped());
        assertEquals(64, tree.nodes());             // root, main and f0..f61
        tree.add(List.of("main", "f0"));
        // main's 101 is all 100 loop adds plus the repeat, so an add whose new frame was dropped
        // still counts at the nodes that exist.
        assertEquals(101, tree.root.children.get("main").hits);
        assertEquals(2, tree.root.children.get("main").children.get("f0").hits);

        tree.clear();
        assertFalse(tree.isCapped());
        // After clear only the root is left.
        assertEquals(1, tree.nodes());
    }

    @SuppressWarnings("unchecked")
    @Test
    void toMapPrunesRareBranchesAndSortsByHits() {
        CallTree tree = new CallTree(100);
        tree.add(List.of("cold"));
        for (int i = 0; i < 149; i++) {
            tree.add(List.of("warm"));
        }
        for (int i = 0; i < 150; i++) {
            tree.add(List.of("hot"));
        }
        // 300 samples at 0.005 give a cutoff of 2: "cold" is dropped, but still counted at the root.
        Map<String, Object> map = tree.toMap(0.005);
        assertEquals(300L, map.get("h"));
        List<Map<String, Object>> children = (List<Map<String, Object>>) map.get("c");
        assertEquals(2, children.size());
        assertEquals("hot", children.get(0).get("n"));
        assertEquals("warm", children.get(1).get("n"));
    }
}
