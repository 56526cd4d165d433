package com.talvenor.time4work.data;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.talvenor.time4work.model.Dependency;
import com.talvenor.time4work.ui.Program;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A task scheduler running the critical path method.
 */
public final class TaskScheduler {
    
    /** A task node with linked predecessors and successors. */
    static final class TaskNode {
        int id;
        int duration;
        String name;
        List<TaskNode> predecessors = new ArrayList<TaskNode>();
        List<TaskNode> successors = new ArrayList<TaskNode>();
        @Override
        public String toString() {
            return name + ", Duration: " + duration;
        }
    }
    
    /** A critical path cluster of successive tasks. */
    static final class CriticalPath implements Comparable {
        int duration;
        List<Integer> taskIds = new ArrayList<Integer>();
        List<String> taskNames = new ArrayList<String>();
        @Override
        public int compareTo(Object other) {
            int comp = 0;
            if (other != null && other instanceof CriticalPath) {
                comp = Integer.compare(((CriticalPath)other).duration, this.duration);
            }
            return comp;
        }
        @Override
        public String toString() {
            String taskList = "";
            for (String name : taskNames) {
                taskList += name + ",";
            }
            return taskList + " duration: " + duration;
        }
    }

    /**
     * Recursively accumulates tasks positioned as predecessors to
     * the provided node into a critical path.
     * @param node the task node.
     * @param path the critical path to extend.
     */
    private static void accumulatePath(TaskNode node, CriticalPath path) {
        // Adds every predecessor depth-first. A task reachable by two routes is added and counted
        // twice. Dependencies must be acyclic, or the recursion never ends.
        for (TaskNode pred : node.predecessors) {
            path.duration += pred.duration;
            path.taskIds.add(pred.id);
            path.taskNames.add(pred.name);
            accumulatePath(pred, path);
        }
    }

    /**
     * Recursively collects tails of critical paths downstream of the
     * provided task node.
     * @param node the task node.
     * @param path the provided critical path.
     * @param allPaths the list receiving newly forked paths.
     */
    private static void collectBranches(TaskNode node, CriticalPath path, List<CriticalPath> allPaths) {
        // The first successor extends the given path in place. Each further successor starts a new
        // path seeded with this node and all its predecessors.
        int s = 0;
        for (TaskNode succ : node.successors) {
            s++;
            // Do not fork on the first branch
            if (s > 1) {
                // Create a new path including the current node's predecessors
                path = new CriticalPath();
                path.duration = node.duration;
                path.taskIds.add(node.id);
                path.taskNames.add(node.name);
                accumulatePath(node, path);
                allPaths.add(path);
            }
            // Extend the path with the successor
            path.duration += succ.duration;
            path.taskIds.add(succ.id);
            path.taskNames.add(succ.name);
            collectBranches(succ, path, allPaths);
        }
    }

    /**
     * Computes the critical path method on this task tree.
     * @param projectId the project being selected.
     */
    public static void computeCriticalPath(int projectId) {
        // Create a working copy of the tasks as task nodes
        Cursor cursor = Program.database.queryTaskList(projectId, -2, true, true, false, 0, 2);
        List<TaskNode> taskNodes = new ArrayList<TaskNode>();
        while (cursor.moveToNext()) {
            int suggestionId = Time4WorkDatabase.getIntColumn(cursor, BaseColumns._ID);
            int duration = Time4WorkDatabase.getIntColumn(cursor, "estimated_time");
            String name = Time4WorkDatabase.getStringColumn(cursor, "name");
            boolean isCategory = Time4WorkDatabase.getBooleanColumn(cursor, "parent");
            boolean isMilestone = Time4WorkDatabase.getBooleanColumn(cursor, "milestone");
            // Exclude parent tasks, milestones and tasks without estimate
            if (!isCategory && !isMilestone && duration > 0) {
                TaskNode node = new TaskNode();
                node.id = suggestionId;
                node.duration = duration;
                node.name = name;
                taskNodes.add(node);
            }
        }
        cursor.close();
        // Resolve each task's predecessors and successors
        for (TaskNode node : taskNodes) {
            List<TaskNode> tmpPred = new ArrayList<TaskNode>();
            List<TaskNode> tmpSucc = new ArrayList<TaskNode>();
            // Rows where this task is the dependent one; depend_id is the predecessor. Only links
            // of type 1 are used.
            Cursor predCursor = Program.database.queryDependencies(node.id, 0);
            while (predCursor.moveToNext()) {
                int predId = Time4WorkDatabase.getIntColumn(predCursor, "depend_id");
                int type = Time4WorkDatabase.getIntColumn(predCursor, "type");
                if (type == Dependency.Types.FINISH_TO_START) {
                    for (TaskNode n : taskNodes) {
                        if (n.id == predId) {
                            tmpPred.add(n);
                            break;
                        }
                    }
                }
            }
            predCursor.close();
            node.predecessors = tmpPred;
            // Find successors
            Cursor succCursor = Program.database.queryDependencies(0, node.id);
            while (succCursor.moveToNext()) {
                int succId = Time4WorkDatabase.getIntColumn(succCursor, "task_id");
                int type = Time4WorkDatabase.getIntColumn(succCursor, "type");
                if (type == Dependency.Types.FINISH_TO_START) {
                    for (TaskNode n : taskNodes) {
                        if (n.id == succId) {
                            tmpSucc.add(n);
                            break;
                        }
                    }
                }
            }
            succCursor.close();
            node.successors = tmpSucc;
        }
        // Create critical paths from head tasks
        List<CriticalPath> allPaths = new ArrayList<CriticalPath>();
        for (TaskNode node : taskNodes) {
            // A task with no type-1 predecessor among the nodes heads its own path.
            if (node.predecessors.isEmpty()) {
                CriticalPath path = new CriticalPath();
                path.duration = node.duration;
                path.taskIds.add(node.id);
                path.taskNames.add(node.name);
                allPaths.add(path);
                collectBranches(node, path, allPaths);
            }
        }
        // Pick the longest path as the critical path
        if (allPaths.size() > 0) {
            // Sorting is stable, so among paths of equal duration the earliest collected one wins.
            Collections.sort(allPaths);
            CriticalPath criticalPath = allPaths.get(0);
            Program.database.setTaskSlack(projectId, criticalPath.taskIds);
        } else {
            // Null is passed when no task qualified for a path.
            Program.database.setTaskSlack(projectId, null);
        }
    }

}
