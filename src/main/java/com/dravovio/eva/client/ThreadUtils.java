/*
 * Interrupts a live thread and waits for it to end, keeping the caller's interrupt status.
 */
package com.dravovio.eva.client;

public final class ThreadUtils {
    public static void interruptAndJoin(Thread thread) {
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            boolean interrupt = false;
            // If the caller is already interrupted, the first join throws at once and clears that
            // status, so the second join really waits; the status is restored afterwards.
            if (Thread.currentThread().isInterrupted()) {
                try {
                    thread.join();
                    return;
                } catch (InterruptedException ignored) {
                    interrupt = true;
                }
            }

            try {
                thread.join();
            } catch (InterruptedException ignored) {
                interrupt = true;
            }

            if (interrupt) {
                Thread.currentThread().interrupt();
            }
        }

    }
}
