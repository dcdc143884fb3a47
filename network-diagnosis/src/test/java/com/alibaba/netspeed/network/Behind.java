/*
 * Reaches Diagnosis' private members by reflection. register builds a TaskConfig and adds it
 * through addToTaskMap, which returns the key; call invokes a private static method picked by name
 * and argument count; runPing and runTcpPing chain the two. recordQueue swaps Diagnosis'
 * configQueue for a RecordingQueue so tests can see what was queued, while RecordingLogger and
 * Results collect log lines, reports and callback results for assertions.
 */
package com.alibaba.netspeed.network;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Starts a probe behind the licence gate: registers the task the way its DetectionFunc does
 * (addToTaskMap(new TaskConfig(...))) and calls the probe's own native start with the same
 * arguments. From there everything is the program's own: probe, notify, fillExtensionInfo,
 * Log.report, the callback.
 */
final class Behind {
    private Behind() {
    }

    static Object newCombineResult() throws Exception {
        // Nested classes are looked up by their binary name, the outer name joined with '$'.
        Constructor<?> c = Class.forName(Diagnosis.class.getName() + "$CombineResult").getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    static String register(String taskId, String net, JSONObject netInfo, Object combineResult, DetectConfig config) throws Exception {
        call("loadLib");  // as each inner start does first
        Class<?> taskClass = Class.forName(Diagnosis.class.getName() + "$TaskConfig");
        Class<?> combineClass = Class.forName(Diagnosis.class.getName() + "$CombineResult");
        // The parameter types must match TaskConfig's constructor exactly; if they don't,
        // getDeclaredConstructor throws NoSuchMethodException and every test using register fails.
        Constructor<?> c = taskClass.getDeclaredConstructor(String.class, String.class, JSONObject.class, combineClass, DetectConfig.class);
        c.setAccessible(true);
        Method add = Diagnosis.class.getDeclaredMethod("addToTaskMap", taskClass);
        add.setAccessible(true);
        // combineResult may be null. The returned key is what the native start receives as its
        // first argument.
        return (String) add.invoke(null, c.newInstance(taskId, net, netInfo, combineResult, config));
    }

    static String register(DetectConfig config) throws Exception {
        // Defaults to a "wifi" net, an empty netInfo and no combined result.
        return register(config.taskId, "wifi", new JSONObject(), null, config);
    }

    /** Calls the private static method of Diagnosis with that name (a native start, startHttp, ...). */
    static Object call(String name, Object... args) throws Exception {
        // Matches only on name and argument count, never on types. Between same-named overloads of
        // equal arity, whichever getDeclaredMethods lists first is taken, and that order is not
        // specified. Exceptions thrown by the method arrive wrapped in InvocationTargetException.
        for (Method m : Diagnosis.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Diagnosis' config queue, noting each config that is queued; still consumed as before. */
    static final class RecordingQueue extends ConcurrentLinkedQueue<DetectConfig> {
        /**
         * Copy-on-write, so a test can read it while other threads are still offering.
         */
        final List<DetectConfig> queued = new CopyOnWriteArrayList<>();

        @Override
        public boolean offer(DetectConfig config) {
            queued.add(config);
            return super.offer(config);
        }

        @SuppressWarnings("unchecked")
        <T extends DetectConfig> T last(Class<T> type) {
            // Searches newest first and compares exact classes, so last(UdpDetectConfig.class)
            // never returns a QuicDetectConfig.
            for (int i = queued.size() - 1; i >= 0; --i) {
                if (queued.get(i).getClass() == type) {
                    return (T) queued.get(i);
                }
            }
            throw new AssertionError("no " + type.getSimpleName() + " queued");
        }
    }

    /**
     * Installs the recording queue once and reuses it afterwards, clearing only its record. The
     * first swap drops anything already waiting in the old queue.
     */
    static synchronized RecordingQueue recordQueue() throws Exception {
        Field field = Diagnosis.class.getDeclaredField("configQueue");
        field.setAccessible(true);
        if (!(field.get(null) instanceof RecordingQueue)) {
            field.set(null, new RecordingQueue());
        }
        RecordingQueue queue = (RecordingQueue) field.get(null);
        queue.queued.clear();
        return queue;
    }

    /** Runs a queued ping behind the gate, on "wifi", as startPingInner's DetectionFunc would. */
    static void runPing(PingConfig config) throws Exception {
        String key = register(config);
        // Passes -1L as the netId, meaning no bound network. The arguments follow the order of the
        // private native start, and primitives travel boxed.
        call("startPing", key, config.taskId, -1L, "wifi", config.domain, config.getSize(), config.maxTimes, config.timeout, config.interval, config.prefer);
    }

    static void runTcpPing(TcpPingConfig config) throws Exception {
        String key = register(config);
        call("startTcpPing", key, config.taskId, -1L, "wifi", config.domain, config.port, config.maxTimes, config.timeout, config.interval, config.prefer);
    }

    /** Waits until no native task is running. */
    static void awaitNativeTasks() throws Exception {
        // Polls at most 100 times at 50 ms, about five seconds, then returns silently even if
        // tasks are still running.
        for (int i = 0; i < 100 && (Integer) call("executingTasksNum") > 0; ++i) {
            Thread.sleep(50);
        }
    }

    /** A Logger that keeps the debug and info lines and the reports (context, message). */
    static final class RecordingLogger implements Logger {
        /**
         * Only debug and info lines are kept; warm and error are dropped.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();
        final List<Object[]> reports = new CopyOnWriteArrayList<>();

        @Override
        public void debug(String tag, String msg) {
            lines.add(msg);
        }

        @Override
        public void info(String tag, String msg) {
            lines.add(msg);
        }

        @Override
        public void warm(String tag, String msg) {
        }

        @Override
        public void error(String tag, String msg) {
        }

        @Override
        public void report(Object context, String msg) {
            reports.add(new Object[] {context, msg});
        }
    }

    /** A DetectCallback that keeps what comes back. */
    static final class Results implements DetectCallback {
        /**
         * Unbounded, so complete never blocks the thread that delivers results.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        @Override
        public void complete(Object context, String result) {
            queue.add(result);
        }

        JSONObject next(long seconds) throws Exception {
            // A timeout yields null and an AssertionError. Text that isn't JSON makes the
            // constructor throw JSONException.
            String result = queue.poll(seconds, TimeUnit.SECONDS);
            if (result == null) {
                throw new AssertionError("no result within " + seconds + " s");
            }
            return new JSONObject(result);
        }
    }
}
