package com.zoho.delta.agent;

import com.zoho.versioning.Component;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The upgrade route with the fewest patches from a base version to a target version. Each patch is
 * a step from its base version to its patch version; versions are matched with the component's
 * ordering. Among routes of equal length the one using earlier patches of the list wins.
 */
public class ShortestPath {

    private final List<PatchInfo> patchInfoList;
    private final String baseVersion;
    private final String targetVersion;
    private final Component component;

    public ShortestPath(List<PatchInfo> patchInfoList, String baseVersion, String targetVersion, Component component) {
        this.patchInfoList = patchInfoList;
        this.baseVersion = baseVersion;
        this.targetVersion = targetVersion;
        this.component = component;
    }

    /**
     * The patches to apply in order, or an empty list when no route reaches the target.
     */
    public List<PatchInfo> getShortestPath() {
        // Breadth-first search over versions; "via" holds each version reached, matched with the
        // component's ordering, with the patch that first reached it (none for the base version).
        Map<String, PatchInfo> via = new TreeMap<>(component);
        Deque<String> queue = new ArrayDeque<>();
        // The base version maps to null, which ends the walk back along the route.
        via.put(baseVersion, null);
        queue.add(baseVersion);
        while (!queue.isEmpty()) {
            String version = queue.poll();
            // When the base already equals the target, the walk finds null at once and the result
            // is empty, the same as when no route exists.
            if (component.compare(version, targetVersion) == 0) {
                List<PatchInfo> path = new ArrayList<>();
                // Walks back from the target through each patch's base version until it reaches
                // the base version's null entry.
                for (PatchInfo step = via.get(version); step != null; step = via.get(step.getBaseVersion())) {
                    path.add(step);
                }
                Collections.reverse(path);
                return path;
            }
            for (PatchInfo patch : patchInfoList) {
                // The first patch to reach a version keeps it, so routes of equal length go to
                // earlier list entries, and cycles end. Example: patches A 1→2, B 2→3 and C 1→3,
                // from 1 to 3: C reaches 3 first, so B is skipped and the route is [C].
                if (component.compare(patch.getBaseVersion(), version) == 0 && !via.containsKey(patch.getPatchVersion())) {
                    via.put(patch.getPatchVersion(), patch);
                    queue.add(patch.getPatchVersion());
                }
            }
        }
        return new ArrayList<>();
    }
}
