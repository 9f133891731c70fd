package net.dorlenix.async.schedule;

import java.util.concurrent.atomic.AtomicInteger;

/// State shared between iterations of a loop spawned by `scheduleRepeating`.
public class LoopState {
    private boolean stop = false;
    private final AtomicInteger iteration;
    
    public LoopState(AtomicInteger iteration) {
        this.iteration = iteration;
    }
    
    /// Stops the loop once the current iteration has finished.
    public void stop() {
        this.stop = true;
    }
    
    public boolean stopped() {
        return this.stop;
    }
    
    public int iteration() {
        return this.iteration.get();
    }
}
