// Stand-in for the host platform's class z9.drivers.RoundRobinScheduledExecutorService.
package z9.drivers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// N single-thread executors; tasks with the same key always run, in order, on the same thread.
public class RoundRobinScheduledExecutorService {
    private static final Logger LOG = LogManager.getLogger(RoundRobinScheduledExecutorService.class);
    private final ScheduledExecutorService[] executors;
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    private final AtomicInteger next = new AtomicInteger();

    public RoundRobinScheduledExecutorService(ThreadGroup threadGroup, String name, int numThreads) {
        executors = new ScheduledExecutorService[Math.max(1, numThreads)];
        for (int i = 0; i < executors.length; i++) {
            String threadName = name + "-" + i;
            executors[i] = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(threadGroup, r, threadName);
                t.setDaemon(true);
                threads.add(t);
                return t;
            });
        }
    }

    private ScheduledExecutorService executorFor(Integer key) {
        int i = key == null ? next.getAndIncrement() : key;
        return executors[Math.floorMod(i, executors.length)];
    }

    private static Runnable logging(String logPrefix, Runnable r) {
        return () -> {
            try {
                r.run();
            } catch (Throwable t) {
                LOG.error(logPrefix + "task failed: " + t, t);
            }
        };
    }

    public Future<?> submit(Integer key, Runnable r) { return submit(key, "", r); }

    public Future<?> submit(Integer key, String logPrefix, Runnable r) {
        return executorFor(key).submit(logging(logPrefix, r));
    }

    public ScheduledFuture<?> schedule(Integer key, Runnable r, long delay, TimeUnit unit) {
        return executorFor(key).schedule(logging("", r), delay, unit);
    }

    public void shutdownNow() {
        for (ScheduledExecutorService e : executors) e.shutdownNow();
    }

    public void join(int millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        for (ScheduledExecutorService e : executors) {
            e.awaitTermination(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        }
    }

    public List<Thread> getAllThreads() { return new ArrayList<>(threads); }
}
