package de.fenmenex.profiler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Compressed call tree for the flame graph. Each node counts the samples whose stack passed
 *  through its path, with the stack order preserved. */
final class CallTree {

    /**
     * One frame on a path. Children are keyed by frame text, so a frame that repeats under the
     * same parent merges into one node.
     */
    static final class Node {
        final String frame;
        long hits;
        final Map<String, Node> children = new LinkedHashMap<>();
        Node(String frame) { this.frame = frame; }
    }

    final Node root = new Node("(all)");
    private final int maxNodes;
    private int nodeCount = 1;
    private boolean capped = false;

    /**
     * Limits below 64 are raised to 64. The root counts as one node, so 64 allows 63 frames.
     */
    CallTree(int maxNodes) { this.maxNodes = Math.max(64, maxNodes); }

    /** Insert one sample (root-first frames excluding the root). Bumps the hit count of every
     *  node along the path; stops early once the node limit is reached. */
    void add(List<String> path) {
        root.hits++;
        Node node = root;
        for (String frame : path) {
            Node child = node.children.get(frame);
            if (child == null) {
                // Once the limit is hit, the sample's remaining frames are dropped, but the hits
                // already added along the existing prefix stay counted. Paths that only reuse
                // existing nodes are still recorded in full.
                if (nodeCount >= maxNodes) { capped = true; return; }
                child = new Node(frame);
                node.children.put(frame, child);
                nodeCount++;
            }
            child.hits++;
            node = child;
        }
    }

    /**
     * Resets the limit flag as well, so a fresh capture can grow to maxNodes again.
     */
    void clear() { root.children.clear(); root.hits = 0; nodeCount = 1; capped = false; }

    /** {@code {n, h, c?}} tree for JSON. {@code minFraction} prunes branches below that share
     *  of total samples. */
    Map<String, Object> toMap(double minFraction) {
        // For example, 1000 samples at a minFraction of 0.005 give a cutoff of 5. A negative
        // fraction is treated as 0.
        long cutoff = (long) Math.ceil(root.hits * Math.max(0.0, minFraction));
        // The floor of 1 keeps zero-hit nodes out even when the fraction is 0 or there are no
        // samples.
        return nodeToMap(root, Math.max(1, cutoff));
    }

    private Map<String, Object> nodeToMap(Node node, long cutoff) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("n", node.frame);
        map.put("h", node.hits);
        if (!node.children.isEmpty()) {
            List<Node> kids = new ArrayList<>(node.children.values());
            // Children are sorted by descending hits so the widest frames come first. The map
            // itself keeps insertion order.
            kids.sort((a, b) -> Long.compare(b.hits, a.hits));
            List<Map<String, Object>> cs = new ArrayList<>();
            for (Node child : kids) {
                if (child.hits < cutoff) continue;     // skip rare branches (still in total hits)
                cs.add(nodeToMap(child, cutoff));
            }
            if (!cs.isEmpty()) map.put("c", cs);
        }
        return map;
    }

    boolean isCapped() { return capped; }
    int nodes() { return nodeCount; }
    long totalHits() { return root.hits; }
}
