package net.dorlenix.async;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Stream;

import net.dorlenix.async.schedule.LoopState;
import net.dorlenix.async.schedule.Scheduler;
import net.dorlenix.async.schedule.VirtualThreadScheduler;

/**
 * An object that represents an operation that will eventually complete in the future.
 * @param <R> The type returned by this Promise.
 */
public final class Promise<R> {
    /**
     * Milliseconds per tick, which is 20 ticks per second. For example, 40 ticks become 40 * 50 =
     * 2000 ms. The multiplication is done as long, so only very large tick counts overflow.
     */
    public static final int MINECRAFT_TICKS_TO_MILLIS = 50;

    /**
     * Written by the handler or the resolve function before task completes. It has a meaning only
     * once the promise has settled.
     */
    private R result;

    /**
     * Completes when the promise settles. A handler failure comes out of get() as an
     * ExecutionException.
     */
    private final Future<?> task;

    /**
     * Creates a promise that will complete in the future. The promise will be registered to the specified scheduler.
     * @param scheduler The scheduler to execute the promise task on.
     * @param parent The source promise the new promise will depend on.
     * @param task The handler for the promise. Given the source promise and the result promise; the handler is
     *             responsible for setting the result of the result promise. After the handler has completed the
     *             promise is marked completed.
     */
    private <T> Promise(final Scheduler scheduler, final Optional<Promise<T>> parent, final BiConsumer<Promise<T>, Promise<R>> task) {
        // The wrapper always runs on the default scheduler and starts as soon as the promise is
        // built. It blocks until the parent settles, then blocks on the handler, so this task
        // completes only after the handler has returned or thrown. If the parent failed, its await
        // throws first, the handler never runs, and the same failure fails this promise.
        this.task = VirtualThreadScheduler.TryParent.INSTANCE.schedule(() -> {
            // Wait for parent task to be completed
            parent.ifPresent(Promise::await);

            // Schedule the task on the specified scheduler
            try {
                // A root promise has no parent, so its handler receives null as the source
                // promise. Waiting on get() keeps this task open until the handler ends, so
                // anything the handler writes to result is written before the task completes.
                scheduler.schedule(() -> task.accept(parent.orElse(null), this)).get();
            } catch (InterruptedException e) {
                // An interrupt while waiting ends the task normally. The promise then settles with
                // no failure, and its result may never have been set.
                e.printStackTrace();
            } catch (ExecutionException e) {
                // The handler's failure fails this promise
                throw Promise.failure(e);
            }
        });
    }

    /**
     * The failure of a promise's task as a {@link PromiseException}, caused by the handler's own throwable.
     * @param e The failure of the task.
     * @return The {@link PromiseException} the task threw, or a new one caused by what it threw.
     */
    private static PromiseException failure(final ExecutionException e) {
        // A PromiseException from the handler is passed on as is, for example one rethrown by
        // awaiting another promise inside the handler. This way failures are not nested once for
        // each link in a chain.
        return e.getCause() instanceof PromiseException cause ? cause : new PromiseException(e.getCause());
    }

    /**
     * Creates a new promise that doesn't get completed through via a schedule, but instead it must be completed using
     * the provided resolve function.
     * @param complete A consumer to catch the resolve value once {@code complete.accept(value)} is called.
     */
    private Promise(final Consumer<Consumer<R>> complete) {
        final var task = new CompletableFuture<>();
        this.task = task;
        // The resolve function may be called from any thread at any later time. It is the only way
        // this promise settles, so if it is never called, await blocks forever.
        complete.accept(result -> {
            // Locking on this makes the settled check and the completion one step, so two racing
            // resolves cannot both get through; the second one throws.
            synchronized (this) {
                if (this.settled()) {
                    throw new PromiseException(new IllegalStateException("Attempt to resolve a reference promise more than once"));
                }

                // Store the result first and only then complete the future. In the other order,
                // pending() could turn false while result still held the old value.
                this.result = result;
                task.complete(null);
            }
        });
    }

    /**
     * Creates a promise with a constant result value.
     * @param result The result to return.
     */
    private Promise(final R result) {
        // A constant promise is settled from the start, so await returns at once and no scheduler
        // is involved.
        this.result = result;
        this.task = CompletableFuture.completedFuture(null);
    }

    /**
     * Wait until the promise is completed for the result.
     * @return The result of the promise.
     * @throws PromiseException Thrown if there was an error completing the promise (an uncaught throwable).
     */
    public R await() throws PromiseException {
        try {
            // An interrupt stops the wait but is not reported. await then returns whatever result
            // holds, which is still null while the promise is pending.
            this.task.get();
        } catch (InterruptedException e) {
            // Do nothing
        } catch (ExecutionException e) {
            // Callers see a failure as a PromiseException carrying the handler's throwable, never
            // as an ExecutionException.
            throw Promise.failure(e);
        }
        return result;
    }

    /**
     * Returns the result of the promise, and empty if the task hasn't finished. Because the promise await is an empty
     * optional even after the promise completes it can mean 2 things:
     * <p><ul>
     *     <li>The promise hasn't finished completing. <i>You should know when the promise completes, if you don't what
     *     to await the promise to hang your thread.</i></li>
     *     <li>The promise completed with a null value. <i>You know this shouldn't unless you know what you're doing.
     *     Letting the caller assume the other in the first instance except in the second instance.</i></li>
     * </ul></p>
     * @return The result if the promise has completed with a non-null value; otherwise an empty optional.
     */
    public Optional<R> result() {
        // Checking pending first keeps an unfinished value from leaking out. A failed promise also
        // counts as settled here, so it yields whatever result held when it failed.
        return pending() ? Optional.empty() : Optional.ofNullable(result);
    }

    /**
     * If the result is pending completes
     * @return {@code true} if the result has not been completed yet; {@code false} if it has.
     */
    public boolean pending() {
        // isDone is also true after a failure, so pending() being false does not mean the handler
        // succeeded.
        return !task.isDone();
    }

    /**
     * If the result has been completed
     * @return {@code true} if the result has been completed; {@code false} if not.
     */
    public boolean settled() {
        return !pending();
    }

    // Run

    /**
     * Runs a promise with the {@link VirtualThreadScheduler}.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @see Promise#run(Scheduler, Runnable)
     */
    public static Promise<?> run(final Runnable handle) {
        return run(VirtualThreadScheduler.TryParent.INSTANCE, handle);
    }

    /**
     * Runs a promise with the provided scheduler.
     * @param scheduler The scheduler to execute the promise handler on.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @see Promise#Promise(Scheduler, Optional, BiConsumer)
     */
    public static Promise<?> run(final Scheduler scheduler, final Runnable handle) {
        // The handler returns nothing, so the result stays null.
        return new Promise<>(scheduler, Optional.empty(), (from, to) -> handle.run());
    }

    // After

    /**
     * Waits for the completion of all of the provided promises with the {@link VirtualThreadScheduler} before completes.
     * @param promises The array of promises to wait to finish.
     * @return A promise that completes once all of the provided promises have completed.
     * @see Promise#after(Stream)
     */
    public static Promise<?> after(final Promise<?>... promises) {
        return after(Arrays.stream(promises));
    }

    /**
     * Waits for the completion of all of the provided promises with the {@link VirtualThreadScheduler} before completes.
     * @param promises The collection of promises to wait to finish.
     * @return A promise that completes once all of the provided promises have completed.
     * @see Promise#after(Stream)
     */
    public static Promise<?> after(final Collection<Promise<?>> promises) {
        return after(promises.stream());
    }

    /**
     * Waits for the completion of all of the provided promises with the {@link VirtualThreadScheduler} before completes.
     * @param promises The stream of promises to wait to finish.
     * @return A promise that completes once all of the provided promises have completed.
     * @see Promise#Promise(Scheduler, Optional, BiConsumer)
     */
    public static Promise<?> after(final Stream<Promise<?>> promises) {
        return new Promise<>(VirtualThreadScheduler.TryParent.INSTANCE, Optional.empty(), (from, to) -> {
            // toList forces the lazy stream to run; without a terminal operation no promise would
            // be awaited. The stream is consumed when the task runs, not when after is called. If
            // any awaited promise fails, this one fails too. An empty stream settles right away
            // with a null result.
            promises.parallel().map(Promise::await).toList();
        });
    }

    // Repeat

    /**
     * Runs a promise with the {@link VirtualThreadScheduler} on a Minecraft tick period.
     * @param ticksPeriod The time between the termination of one execution and the commencement of the next in ticks.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @see Promise#repeat(Scheduler, long, TimeUnit, Consumer)
     */
    public static Promise<?> repeat(final long ticksPeriod, final Consumer<LoopState> handle) {
        // Example: 10 ticks become 10 * 50 = 500 milliseconds.
        return repeat(ticksPeriod * MINECRAFT_TICKS_TO_MILLIS, TimeUnit.MILLISECONDS, handle);
    }

    /**
     * Runs a promise with the {@link VirtualThreadScheduler} on a defined <code>period</code>.
     * @param period The time between the termination of one execution and the commencement of the next.
     * @param unit The time unit of the {@code period} parameter.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @see Promise#repeat(Scheduler, long, TimeUnit, Consumer)
     */
    public static Promise<?> repeat(final long period, final TimeUnit unit, final Consumer<LoopState> handle) {
        return repeat(VirtualThreadScheduler.TryParent.INSTANCE, period, unit, handle);
    }

    /**
     * Runs a promise with provided scheduler on a Minecraft tick period.
     * @param scheduler The scheduler to execute the promise handler on.
     * @param ticksPeriod The time between the termination of one execution and the commencement of the next in ticks.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @see Promise#repeat(Scheduler, long, TimeUnit, Consumer)
     */
    public static Promise<?> repeat(final Scheduler scheduler, final long ticksPeriod, final Consumer<LoopState> handle) {
        return repeat(scheduler, ticksPeriod * MINECRAFT_TICKS_TO_MILLIS, TimeUnit.MILLISECONDS, handle);
    }

    /**
     * Runs a promise with provided scheduler on a defined <code>period</code>.
     * @param scheduler The scheduler to execute the promise handler on.
     * @param period The time between the termination of one execution and the commencement of the next.
     * @param unit The time unit of the {@code period} parameter.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @see Promise#Promise(Scheduler, Optional, BiConsumer)
     */
    public static Promise<?> repeat(final Scheduler scheduler, final long period, final TimeUnit unit, final Consumer<LoopState> handle) {
        // The handler itself runs on the default scheduler. It blocks until the repeating work on
        // the given scheduler finishes, so this promise settles only when the loop ends.
        return new Promise<>(VirtualThreadScheduler.TryParent.INSTANCE, Optional.empty(), (from, to) -> {
            try {
                // An interrupt ends the wait and the promise settles normally, even though the
                // loop may not have finished.
                scheduler.scheduleRepeating(period, unit, handle).get();
            } catch (InterruptedException e) {
                // Do nothing
            } catch (ExecutionException e) {
                // This PromiseException reaches the constructor, whose failure() passes it on
                // without wrapping it again.
                throw new PromiseException(e.getCause());
            }
        });
    }

    // Delay

    /**
     * Runs a promise with the {@link VirtualThreadScheduler} with a Minecraft tick delay.
     * @param ticksPeriod The delay from when the promise was declared and when it should be executed in ticks.
     * @return The newly created promise.
     * @see Promise#delay(long, TimeUnit)
     */
    public static Promise<?> delay(final long ticksPeriod) {
        return delay(ticksPeriod * MINECRAFT_TICKS_TO_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs a promise with the {@link VirtualThreadScheduler} with a defined <code>delay</code>.
     * @param period The delay from when the promise was declared and when it should be executed.
     * @param unit The time unit of the {@code period} parameter.
     * @return The newly created promise.
     * @see Promise#Promise(Scheduler, Optional, BiConsumer)
     */
    public static Promise<?> delay(final long period, final TimeUnit unit) {
        // The wait always uses the default scheduler, because delay takes no scheduler argument.
        // The result stays null.
        return new Promise<>(VirtualThreadScheduler.TryParent.INSTANCE, Optional.empty(), (from, to) -> {
            try {
                VirtualThreadScheduler.TryParent.INSTANCE.scheduleDelay(period, unit).get();
            } catch (InterruptedException e) {
                // Do nothing
            } catch (ExecutionException e) {
                throw new PromiseException(e.getCause());
            }
        });
    }

    // Of

    /**
     * Runs a promise with the {@link VirtualThreadScheduler} with a declared constant result
     * @param value The result the promise will always return.
     * @return The newly created promise.
     * @param <N> The type that will be returned by this completed promise.
     * @see Promise#Promise(Object)
     */
    public static <N> Promise<N> of(final N value) {
        return new Promise<>(value);
    }

    // Get

    /**
     * Runs a promise with the {@link VirtualThreadScheduler}.
     * @param handle The promise handler returning a value.
     * @return The newly created promise.
     * @param <N> The type that will be returned by this promise.
     * @see Promise#get(Scheduler, Supplier)
     */
    public static <N> Promise<N> get(final Supplier<N> handle) {
        return get(VirtualThreadScheduler.TryParent.INSTANCE, handle);
    }

    /**
     * Runs a promise with the provided scheduler.
     * @param handle The promise handler returning a value.
     * @return The newly created promise.
     * @param <N> The type that will be returned by this promise.
     * @see Promise#Promise(Scheduler, Optional, BiConsumer)
     */
    public static <N> Promise<N> get(final Scheduler scheduler, final Supplier<N> handle) {
        // Only the supplier's return value is stored. If the supplier throws, the promise fails
        // with that exception as its cause.
        return new Promise<>(scheduler, Optional.empty(), (from, to) -> to.result = handle.get());
    }

    // Reference Promise

    /**
     * Creates an empty promise that you must call the resolve consumer to set the result of this promise. If you never
     * call the resolve consumer this promise will remain incomplete forever.
     * @return An entry pair where the {@link Map.Entry#getKey() key} is the promise, and the
     * {@link Map.Entry#getValue() value} is the resolve function.
     * @param <N> The expected result type of this promise.
     */
    public static <N> Map.Entry<Promise<N>, Consumer<N>> reference() {
        final var atomic = new AtomicReference<Consumer<N>>();
        // The constructor hands its resolve function to atomic::set before it returns, so
        // atomic.get() below already holds that function when the entry is built.
        final var promise = new Promise<N>(atomic::set);
        // Every holder of this resolve function shares it. Only the first call settles the
        // promise; any later call throws a PromiseException.
        return Map.entry(promise, atomic.get());
    }

    // Batch

    /**
     * Waits for a collection of promises and returns the result as a promise of all results.
     * @param promises The collection of promises to wait for.
     * @return A promise encapsulating a stream of results from the provided promises, in the order provided.
     * @param <N> The return type of the promises.
     * @see Promise#batch(Stream)
     */
    @SafeVarargs
    public static <N> Promise<Stream<N>> batch(final Promise<N>... promises) {
        return batch(Arrays.stream(promises));
    }

    /**
     * Waits for a collection of promises and returns the result as a promise of all results.
     * @param promises The collection of promises to wait for.
     * @return A promise encapsulating a stream of results from the provided promises, in the order provided.
     * @param <N> The return type of the promises.
     * @see Promise#batch(Stream)
     */
    public static <N> Promise<Stream<N>> batch(final Collection<Promise<N>> promises) {
        return batch(promises.stream());
    }

    /**
     * Waits for a collection of promises and returns the result as a promise of all results.
     * @param promises The stream of promises to wait for.
     * @return A promise encapsulating a stream of results from the provided promises, in the order provided.
     * @param <N> The return type of the promises.
     * @see Promise#Promise(Scheduler, Optional, BiConsumer)
     */
    public static <N> Promise<Stream<N>> batch(final Stream<Promise<N>> promises) {
        return new Promise<>(VirtualThreadScheduler.TryParent.INSTANCE, Optional.empty(), (from, to) -> {
            // toList keeps encounter order even though the awaits run in parallel, so the i-th
            // result belongs to the i-th promise. Collecting first means the returned stream reads
            // from a finished list, and it can be traversed only once. An empty input gives an
            // empty stream.
            to.result = promises.parallel().map(Promise::await)
                .toList()
                .stream();
        });
    }

    // Map

    /**
     * Creates a promise that chains from this promise by returning using the result of this promise by
     * using the {@link VirtualThreadScheduler}. The handler has an expected result value from this promise.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @param <N> The type that will be returned by the new promise.
     * @see Promise#map(Scheduler, Function)
     */
    public <N> Promise<N> map(final Function<R, N> handle) {
        return map(VirtualThreadScheduler.TryParent.INSTANCE, handle);
    }

    /**
     * Creates a promise that chains from this promise by returning using the result of this promise by
     * running on the defined scheduler. The handler has an expected result value from this promise.
     * @param scheduler The scheduler to execute the promise handler on.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @param <N> The type that will be returned by this promise.
     * @see Promise#Promise(Scheduler, Optional, BiConsumer)
     */
    public <N> Promise<N> map(final Scheduler scheduler, final Function<R, N> handle) {
        // from.result is read only after the parent has been awaited, so the function always sees
        // the settled value.
        return new Promise<>(scheduler, Optional.of(this), (from, to) -> to.result = handle.apply(from.result));
    }

    // Peek

    /**
     * Creates a promise that chains from this promise by returning using result of this promise by using
     * the {@link VirtualThreadScheduler}. Unlike the general {@link #map(Function)} function, this function does not
     * make any changes to the promise result and simply passes it along. This is useful for doing multiple things
     * between promises.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @see Promise#peek(Scheduler, Consumer)
     */
    public Promise<R> peek(final Consumer<R> handle) {
        return peek(VirtualThreadScheduler.TryParent.INSTANCE, handle);
    }

    /**
     * Creates a promise that chains from this promise by returning using value from this promise by using
     * the defined scheduler. Unlike the general {@link #map(Function)} function, this function does not make any changes
     * to the promise result and simply passes it along. This is useful for chaining multiple things between promises.
     * @param scheduler The scheduler to execute the promise handler on.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @see Promise#Promise(Scheduler, Optional, BiConsumer)
     */
    public Promise<R> peek(final Scheduler scheduler, final Consumer<R> handle) {
        // The value is stored before the consumer runs. If the consumer throws, the promise still
        // fails.
        return new Promise<>(scheduler, Optional.of(this), (from, to) -> handle.accept(to.result = from.result));
    }

    // Then Run

    /**
     * Creates a promise that chains from this promise by using the result of this promise by using
     * the {@link VirtualThreadScheduler}.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @see Promise#thenRun(Scheduler, Runnable)
     */
    public Promise<R> thenRun(final Runnable handle) {
        return thenRun(VirtualThreadScheduler.TryParent.INSTANCE, handle);
    }

    /**
     * Creates a promise that chains from this promise by using the result of this promise by running on the defined
     * scheduler.
     * @param scheduler The scheduler to execute the promise handler on.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @see Promise#Promise(Scheduler, Optional, BiConsumer)
     */
    public Promise<R> thenRun(final Scheduler scheduler, final Runnable handle) {
        return new Promise<>(scheduler, Optional.of(this), (from, to) -> {
            // The handler runs before the result is copied. If the handler throws, the promise
            // fails and no result is passed along.
            handle.run();
            to.result = from.result;
        });
    }

    // Then After

    /**
     * Creates a promise that chains from this promise by returning using the result of this promise by
     * using the {@link VirtualThreadScheduler}. This function waits until the provided promises are complete before carrying
     * on with its result.
     * @param promises The collection of promises to wait to finish.
     * @return The newly created promise.
     * @see Promise#thenAfter(Stream)
     */
    public Promise<R> thenAfter(final Promise<?>... promises) {
        return thenAfter(Arrays.stream(promises));
    }

    /**
     * Creates a promise that chains from this promise by returning using the result of this promise by
     * using the {@link VirtualThreadScheduler}. This function waits until the provided promises are complete before carrying
     * on with its result.
     * @param promises The collection of promises to wait to finish.
     * @return The newly created promise.
     * @see Promise#thenAfter(Stream)
     */
    public Promise<R> thenAfter(final Collection<Promise<?>> promises) {
        return thenAfter(promises.stream());
    }

    /**
     * Creates a promise that chains from this promise by returning using the result of this promise by
     * using the {@link VirtualThreadScheduler}. This function waits until the provided promises are complete before carrying
     * on with its result.
     * @param promises The collection of promises to wait to finish.
     * @return The newly created promise.
     * @see Promise#Promise(Scheduler, Optional, BiConsumer)
     */
    public Promise<R> thenAfter(final Stream<Promise<?>> promises) {
        return new Promise<>(VirtualThreadScheduler.TryParent.INSTANCE, Optional.of(this), (from, to) -> {
            // These promises are only awaited, not started. They are already running and may have
            // finished before this promise's parent did.
            promises.parallel().map(Promise::await).toList();
            to.result = from.result;
        });
    }

    // Then Repeat

    /**
     * Creates a promise that chains from this promise by returning using the result of this promise by
     * using the {@link VirtualThreadScheduler}. This function repeats a task on a Minecraft tick period for a given amount of times.
     * @param ticksPeriod The time between the termination of one execution and the commencement of the next in ticks.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @see Promise#thenRepeat(long, TimeUnit, Consumer)
     */
    public Promise<R> thenRepeat(final long ticksPeriod, final Consumer<LoopState> handle) {
        return thenRepeat(ticksPeriod * MINECRAFT_TICKS_TO_MILLIS, TimeUnit.MILLISECONDS, handle);
    }

    /**
     * Creates a promise that chains from this promise by returning using the result of this promise by
     * using the {@link VirtualThreadScheduler}. This function repeats a task on a declared <code>period</code> for a given amount of times.
     * @param period The time between the termination of one execution and the commencement of the next.
     * @param unit The time unit of the {@code period} parameter.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @see Promise#thenRepeat(Scheduler, long, TimeUnit, Consumer)
     */
    public Promise<R> thenRepeat(final long period, final TimeUnit unit, final Consumer<LoopState> handle) {
        return thenRepeat(VirtualThreadScheduler.TryParent.INSTANCE, period, unit, handle);
    }

    /**
     * Creates a promise that chains from this promise by returning using the result of this promise by
     * running on the defined scheduler. This function repeats a task on a Minecraft tick period for a given
     * amount of times.
     * @param scheduler The scheduler to execute the promise handler on.
     * @param ticksPeriod The time between the termination of one execution and the commencement of the next in ticks.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @see Promise#thenRepeat(Scheduler, long, TimeUnit, Consumer)
     */
    public Promise<R> thenRepeat(final Scheduler scheduler, final long ticksPeriod, final Consumer<LoopState> handle) {
        return thenRepeat(scheduler, ticksPeriod * MINECRAFT_TICKS_TO_MILLIS, TimeUnit.MILLISECONDS, handle);
    }

    /**
     * Creates a promise that chains from this promise by returning using the result of this promise by
     * running on the defined scheduler. This function repeats a task on the defined <code>period</code> for a given
     * amount of times.
     * @param scheduler The scheduler to execute the promise handler on.
     * @param period The time between the termination of one execution and the commencement of the next.
     * @param unit The time unit of the {@code period} parameter.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @see Promise#Promise(Scheduler, Optional, BiConsumer)
     */
    public Promise<R> thenRepeat(final Scheduler scheduler, final long period, final TimeUnit unit, final Consumer<LoopState> handle) {
        // The loop starts only after this promise settles. Its LoopState handler never sees this
        // result, which is passed along unchanged once the loop ends.
        return new Promise<>(VirtualThreadScheduler.TryParent.INSTANCE, Optional.of(this), (from, to) -> {
            try {
                scheduler.scheduleRepeating(period, unit, handle).get();
            } catch (InterruptedException e) {
                // Do nothing
            } catch (ExecutionException e) {
                throw new PromiseException(e.getCause());
            }
            to.result = from.result;
        });
    }


    // Then Delay

    /**
     * Creates a promise that chains from this promise by returning using the result of this promise by
     * using the {@link VirtualThreadScheduler} with a Minecraft tick delay.
     * @param ticksPeriod The delay before the new promise completes, in ticks.
     * @return The newly created promise.
     * @see Promise#thenDelay(long, TimeUnit)
     */
    public Promise<R> thenDelay(final long ticksPeriod) {
        return thenDelay(ticksPeriod * MINECRAFT_TICKS_TO_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Creates a promise that chains from this promise by returning using the result of this promise by
     * using the {@link VirtualThreadScheduler} with a declared <code>delay</code>.
     * @param period The delay from when the promise was declared and when it should be executed.
     * @param unit The time unit of the {@code period} parameter.
     * @return The newly created promise.
     * @see Promise#Promise(Scheduler, Optional, BiConsumer)
     */
    public Promise<R> thenDelay(final long period, final TimeUnit unit) {
        // The parent is awaited first, so the delay counts from when this promise settles, not
        // from the call. A 1000 ms delay on a parent that takes 300 ms settles about 1300 ms after
        // thenDelay was called.
        return new Promise<>(VirtualThreadScheduler.TryParent.INSTANCE, Optional.of(this), (from, to) -> {
            try {
                VirtualThreadScheduler.TryParent.INSTANCE.scheduleDelay(period, unit).get();
            } catch (InterruptedException e) {
                // Do nothing
            } catch (ExecutionException e) {
                throw new PromiseException(e.getCause());
            }
            to.result = from.result;
        });
    }

    // Then Of

    /**
     * Creates a promise that chains from this promise dropping the result of this promise by using the
     * {@link VirtualThreadScheduler}. This promise always returns the provided <code>value</code>.
     * @param value The result the promise will always return.
     * @return The newly created promise.
     * @param <N> The type that will be returned by the new promise.
     * @see Promise#thenOf(Scheduler, Object)
     */
    public <N> Promise<N> thenOf(final N value) {
        return thenOf(VirtualThreadScheduler.TryParent.INSTANCE, value);
    }

    /**
     * Creates a promise that chains from this promise dropping the result of this promise by running on the defined
     * scheduler. This promise always returns the provided <code>value</code>.
     * @param value The result the promise will always return.
     * @return The newly created promise.
     * @param <N> The type that will be returned by the new promise.
     * @see Promise#Promise(Scheduler, Optional, BiConsumer)
     */
    public <N> Promise<N> thenOf(final Scheduler scheduler, final N value) {
        // The parent's value is dropped. A parent failure still fails this promise before the
        // value is set.
        return new Promise<>(scheduler, Optional.of(this), (from, to) -> to.result = value);
    }

    // Then Get

    /**
     * Creates a promise that chains from this promise by returning using the result of this promise by
     * using the {@link VirtualThreadScheduler}. The handler has an expected result value from the
     * previous promise.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @param <N> The type that will be returned by the new promise.
     * @see Promise#thenGet(Scheduler, Supplier)
     */
    public <N> Promise<N> thenGet(final Supplier<N> handle) {
        return thenGet(VirtualThreadScheduler.TryParent.INSTANCE, handle);
    }

    /**
     * Creates a promise that chains from this promise by returning using the result of this promise by running
     * on the defined scheduler. The handler has an expected result value from the previous promise.
     * @param scheduler The scheduler to execute the promise handler on.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @param <N> The type that will be returned by the new promise.
     * @see Promise#Promise(Scheduler, Optional, BiConsumer)
     */
    public <N> Promise<N> thenGet(final Scheduler scheduler, final Supplier<N> handle) {
        // The supplier runs only after this promise settles and does not receive its result.
        return new Promise<>(scheduler, Optional.of(this), (from, to) -> to.result = handle.get());
    }

    // Then Batch

    /**
     * Waits for a collection of promises as a promise of all results after this promise completes.
     * @param promises The collection of promises to wait for.
     * @return A promise of a stream of all results.
     * @param <N> The expected result type of the collection of promises after this promise completes.
     * @see Promise#thenBatch(Stream)
     */
    @SafeVarargs
    public final <N> Promise<Stream<N>> thenBatch(final Promise<N>... promises) {
        return thenBatch(Arrays.stream(promises));
    }

    /**
     * Waits for a collection of promises as a promise of all results after this promise completes.
     * @param promises The collection of promises to wait for.
     * @return A promise of a stream of all results.
     * @param <N> The expected result type of the collection of promises after this promise completes.
     * @see Promise#thenBatch(Stream)
     */
    public <N> Promise<Stream<N>> thenBatch(final Collection<Promise<N>> promises) {
        return thenBatch(promises.stream());
    }

    /**
     * Waits for a collection of promises as a promise of all results after this promise completes.
     * @param promises The collection of promises to wait for.
     * @return A promise of a stream of all results.
     * @param <N> The expected result type of the collection of promises after this promise completes.
     * @see Promise#Promise(Scheduler, Optional, BiConsumer)
     */
    public <N> Promise<Stream<N>> thenBatch(final Stream<Promise<N>> promises) {
        return new Promise<>(VirtualThreadScheduler.TryParent.INSTANCE, Optional.of(this), (from, to) -> {
            to.result = promises.parallel().map(Promise::await)
                .toList()
                .stream();
        });
    }

    // Flat Map

    /**
     * Creates a promise that chains from this promise by returning using the result of this promise by
     * using the {@link VirtualThreadScheduler}. The handler has an expected result value from the previous
     * promise and the task should return a new promise.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @see Promise#Promise(Scheduler, Optional, BiConsumer)
     */
    public <N> Promise<N> flatMap(final Function<R, Promise<N>> handle) {
        // The inner promise is awaited on a worker of the default scheduler. If it fails, its
        // PromiseException fails this promise without being wrapped again.
        return new Promise<>(VirtualThreadScheduler.TryParent.INSTANCE, Optional.of(this), (from, to) -> to.result = handle.apply(from.result).await());
    }

    // Flat Peek

    /**
     * Creates a promise that chains from this promise by returning using the result of this promise by
     * using the {@link VirtualThreadScheduler}. The handler has an expected result value from the previous
     * promise and the task should return a new promise if there is more to do. The promise continues passing
     * along the result of this promise regardless of the returned promise's value.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @see Promise#Promise(Scheduler, Optional, BiConsumer)
     */
    public Promise<R> flatPeek(final Function<R, Promise<?>> handle) {
        return new Promise<>(VirtualThreadScheduler.TryParent.INSTANCE, Optional.of(this), (from, to) -> {
            // The returned promise's value is discarded; only its completion or failure matters.
            handle.apply(from.result).await();
            to.result = from.result;
        });
    }

    // Flat Run

    /**
     * Creates a promise that chains from this promise by using the result of this promise by using
     * the {@link VirtualThreadScheduler}. The task should return a new promise. The promise continues passing along
     * the result of this promise regardless of the returned promise's value.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @see Promise#Promise(Scheduler, Optional, BiConsumer)
     */
    public Promise<R> flatRun(final Supplier<Promise<?>> handle) {
        return new Promise<>(VirtualThreadScheduler.TryParent.INSTANCE, Optional.of(this), (from, to) -> {
            // The supplier is called only after this promise settles, so any promise it creates
            // starts after this one.
            handle.get().await();
            to.result = from.result;
        });
    }

    // Flat After

    /**
     * Creates a promise that chains from this promise by returning using the result of this promise by
     * using the {@link VirtualThreadScheduler}. This function waits until the provided promises are complete before carrying
     * on with its result.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @see Promise#Promise(Scheduler, Optional, BiConsumer)
     */
    public Promise<R> flatAfter(final Supplier<Stream<Promise<?>>> handle) {
        return new Promise<>(VirtualThreadScheduler.TryParent.INSTANCE, Optional.of(this), (from, to) -> {
            // The stream is built only after this promise settles, so its promises may rely on
            // this result having been produced.
            handle.get().parallel().map(Promise::await).toList();
            to.result = from.result;
        });
    }

    // Flat Get

    /**
     * Creates a promise that chains from this promise by returning using the result of this promise by
     * using the {@link VirtualThreadScheduler}. The handler has an expected result value from this promise.
     * @param handle The promise handler.
     * @return The newly created promise.
     * @param <N> The type that will be returned by the new promise.
     * @see Promise#Promise(Scheduler, Optional, BiConsumer)
     */
    public <N> Promise<N> flatGet(final Supplier<Promise<N>> handle) {
        // The supplier runs after this promise settles. The promise it returns is created at that
        // point, not when the chain is declared.
        return new Promise<>(VirtualThreadScheduler.TryParent.INSTANCE, Optional.of(this), (from, to) -> to.result = handle.get().await());
    }

    // Flat Batch

    /**
     * Waits for a collection of promises as a promise of all results after this promise completes.
     * @param handle The promise handler.
     * @return A promise of a stream of all results.
     * @param <N> The expected result type of the collection of promises after this promise completes.
     * @see Promise#Promise(Scheduler, Optional, BiConsumer)
     */
    public <N> Promise<Stream<N>> flatBatch(final Supplier<Stream<Promise<N>>> handle) {
        return new Promise<>(VirtualThreadScheduler.TryParent.INSTANCE, Optional.of(this), (from, to) -> {
            // Results are collected in order, as in batch. The promises come from the supplier,
            // which is called after this promise settles.
            to.result = handle.get().parallel().map(Promise::await)
                    .toList()
                    .stream();
        });
    }

    // Collectors

    /**
     * A collector to create a promise from a stream of promises.
     * @return A collector that collects a stream of promises into a promise that completes after all of them.
     * @see Promise#toBatch()
     */
    public static Collector<Promise<?>, ArrayList<Promise<?>>, Promise<?>> toAfter() {
        // The combiner joins partial lists from parallel streams in order. The finisher resolves
        // to after(Collection), which waits for every collected promise.
        return Collector.of(
                ArrayList::new,
                ArrayList::add,
                (p1, p2) -> {
                    p1.addAll(p2);
                    return p1;
                },
                Promise::after
        );
    }

    /**
     * A collector to create a promise from a stream of promises.
     * @return A collector that collects a stream of promises of the same type into a promise of a stream of their results.
     * @see Promise#toAfter()
     */
    public static <N> Collector<Promise<N>, ArrayList<Promise<N>>, Promise<Stream<N>>> toBatch() {
        // The finisher resolves to batch(Collection), so results follow the stream's encounter
        // order.
        return Collector.of(
                ArrayList::new,
                ArrayList::add,
                (p1, p2) -> {
                    p1.addAll(p2);
                    return p1;
                },
                Promise::batch
        );
    }
}
