/*
 * One shared cached pool: each task starts at once on an idle or new thread, and tasks run in
 * parallel with no ordering. Threads idle for 60 seconds end.
 */
package io.esper.devicesdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's blocking work (binding the agent service, calls into it) off the caller's thread.
 */
public class ThreadUtils {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
