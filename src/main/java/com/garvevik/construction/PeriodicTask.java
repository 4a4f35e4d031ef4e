/*
 * Holds one Runnable for repeated scheduling; the task is fixed at construction.
 */
package com.garvevik.construction;

/**
 * A task meant to run again and again, such as the blink of the current time.
 */
final class PeriodicTask {
    final Runnable task;

    PeriodicTask(Runnable task) {
        this.task = task;
    }
}
