/*
 * Declares scheduling operations that return Futures: run a task once, wait a delay with no task,
 * or repeatedly run a task that receives a LoopState.
 */
package net.dorlenix.async.schedule;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface Scheduler {
    Future<?> schedule(Runnable task);
    
    Future<?> scheduleDelay(long delay, TimeUnit unit);
    
    Future<?> scheduleRepeating(long delay, TimeUnit unit, Consumer<LoopState> task);
}
