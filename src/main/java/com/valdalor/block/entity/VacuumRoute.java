package com.valdalor.block.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Pure navigation over a caller-supplied grid: flood-fill reachability, BFS walking routes, and a
 * lawnmower coverage sweep. This class knows nothing about Minecraft; the caller decides which
 * cells are walkable through a {@link Grid}.
 */
public final class VacuumRoute {

    /** A cell in the area grid. */
    public record Cell(int x, int z) {}

    /** Grid oracle for one vacuum area, provided by the caller per query. */
    public interface Grid {
        boolean walkable(int x, int z);
    }

    /**
     * Four-neighbour moves only, with no diagonals, so consecutive cells on any route differ by
     * exactly one on one axis.
     */
    private static final int[][] STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private VacuumRoute() {}

    /** All cells connected to {@code start} via walkable neighbours, within the area bounds. */
    public static Set<Cell> reachable(Grid grid, Cell start, Cell center, int radius) {
        Set<Cell> visited = new HashSet<>();
        // A start outside the area or not walkable yields an empty set, which makes coverage
        // return an empty sweep.
        if (!inBounds(start, center, radius) || !grid.walkable(start.x(), start.z())) return visited;
        ArrayDeque<Cell> queue = new ArrayDeque<>();
        queue.add(start);
        // Cells are marked when queued, not when polled, so each cell enters the queue at most
        // once.
        visited.add(start);
        while (!queue.isEmpty()) {
            Cell c = queue.poll();
            for (int[] s : STEPS) {
                Cell n = new Cell(c.x() + s[0], c.z() + s[1]);
                if (inBounds(n, center, radius) && !visited.contains(n) && grid.walkable(n.x(), n.z())) {
                    visited.add(n);
                    queue.add(n);
                }
            }
        }
        return visited;
    }

    /**
     * Shortest walkable route from {@code from} to {@code to}, excluding {@code from} and including
     * {@code to}; an empty list when already there; null when the destination is not reachable.
     */
    public static List<Cell> path(Grid grid, Cell from, Cell to, Cell center, int radius) {
        // Checked before the destination test, so standing still succeeds even on an unwalkable or
        // out-of-area cell.
        if (from.equals(to)) return new ArrayList<>();
        if (!inBounds(to, center, radius) || !grid.walkable(to.x(), to.z())) return null;
        Map<Cell, Cell> parent = new HashMap<>();
        ArrayDeque<Cell> queue = new ArrayDeque<>();
        queue.add(from);
        // The start is its own parent. This marks it visited and gives the walk-back loop below
        // its stopping point.
        parent.put(from, from);
        while (!queue.isEmpty()) {
            Cell c = queue.poll();
            // In breadth-first order the first parent recorded for a cell is on a shortest route,
            // so the search can stop here.
            if (c.equals(to)) break;
            for (int[] s : STEPS) {
                Cell n = new Cell(c.x() + s[0], c.z() + s[1]);
                if (parent.containsKey(n) || !inBounds(n, center, radius) || !grid.walkable(n.x(), n.z())) continue;
                parent.put(n, c);
                queue.add(n);
            }
        }
        if (!parent.containsKey(to)) return null;
        List<Cell> route = new ArrayList<>();
        for (Cell c = to; !c.equals(from); c = parent.get(c)) route.add(c);
        Collections.reverse(route);
        return route;
    }

    /**
     * Lawnmower sweep over everything reachable from {@code start}: rows along X (or Z when
     * {@code alongX} is false), alternating direction per row. Consecutive cells that are not
     * grid-adjacent are bridged by BFS, so the result is a continuous sequence of single-step moves.
     */
    public static List<Cell> coverage(Grid grid, Cell start, Cell center, int radius, boolean alongX) {
        Set<Cell> cells = reachable(grid, start, center, radius);
        if (cells.isEmpty()) return new ArrayList<>();
        // Bridges only walk through cells that are actually reachable from the start.
        Grid reachableOnly = (x, z) -> cells.contains(new Cell(x, z));
        // A sorted map, so rows are swept in ascending order of the cross coordinate.
        TreeMap<Integer, List<Cell>> rows = new TreeMap<>();
        for (Cell c : cells) {
            rows.computeIfAbsent(alongX ? c.z() : c.x(), k -> new ArrayList<>()).add(c);
        }
        List<Cell> sweep = new ArrayList<>();
        // The start leads the sweep. When its row comes up, the equality check below skips it
        // instead of adding it twice.
        sweep.add(start);
        Cell last = start;
        boolean forward = true;
        for (List<Cell> row : rows.values()) {
            row.sort((a, b) -> alongX ? Integer.compare(a.x(), b.x()) : Integer.compare(a.z(), b.z()));
            // Every second row runs backwards, giving the back-and-forth lawnmower pattern.
            if (!forward) Collections.reverse(row);
            forward = !forward;
            for (Cell target : row) {
                if (target.equals(last)) continue;
                if (Math.abs(target.x() - last.x()) + Math.abs(target.z() - last.z()) == 1) {
                    sweep.add(target);
                } else {
                    List<Cell> bridge = path(reachableOnly, last, target, center, radius);
                    if (bridge == null) continue; // unreachable row segment — skip, keep going
                    sweep.addAll(bridge);
                }
                // The position only advances when the target was actually appended, so the next
                // bridge starts from where the sweep really is.
                last = target;
            }
        }
        return sweep;
    }

    /**
     * Square area, not a circle. With radius 2 the area is 5 by 5 cells around the centre.
     */
    private static boolean inBounds(Cell c, Cell center, int radius) {
        return Math.abs(c.x() - center.x()) <= radius && Math.abs(c.z() - center.z()) <= radius;
    }
}
