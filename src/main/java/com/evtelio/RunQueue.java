/*
 * Runs Runnables on the UI thread one at a time. push starts a task at once when nothing is
 * pending and queues it otherwise. poll is called after the pending task completes and either
 * starts the next task or marks the queue idle.
 */
package com.evtelio;

import android.app.Activity;

import java.util.ArrayDeque;
import java.util.Queue;

// Serializes BLE operations: one runs at a time, the next starts on poll().
class RunQueue {

    protected Queue<Runnable> IOQueue = new ArrayDeque<Runnable>();
    protected boolean IOwait = false;
    protected Activity act;

    public RunQueue(Activity act) {
        this.act = act;
    }

    /**
     * Drops stale tasks and makes later pushes wait, so a caller can fill the queue before
     * anything runs.
     */
    public void clearAndBlock() {
        synchronized (IOQueue) {
            IOQueue.clear();
            IOwait = true;
        }
    }

    public void clear() {
        synchronized (IOQueue) {
            IOQueue.clear();
            IOwait = false;
        }
    }

    public void push(Runnable r) {
        synchronized (IOQueue) {
            if (IOwait)
                IOQueue.add(r);
            else
                stepQueue(r);
        }
    }

    public void poll() {
        synchronized (IOQueue) {
            Runnable r = IOQueue.poll();
            if (r == null) {
                IOwait = false;
            } else
                stepQueue(r);
        }
    }

    /**
     * Marks the queue busy before posting the task, so pushes made before the next poll are
     * queued.
     */
    protected void stepQueue(final Runnable r) {
        IOwait = true;
        act.runOnUiThread(r);
    }

}
