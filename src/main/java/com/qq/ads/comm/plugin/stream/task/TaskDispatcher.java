/*
 * Runs tasks and delivers events through one process-wide instance. Tasks are posted to the main
 * looper's Handler or to a scheduled thread pool, depending on their thread type, always through a
 * single weakly referencing wrapper per task. They are tracked in a list so they can be cancelled
 * by tag or removed when they finish. Events are delivered synchronously to the subscribers
 * registered for the event's exact class.
 */
package com.qq.ads.comm.plugin.stream.task;

import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.plugin.stream.log.Logger;
import com.qq.ads.comm.plugin.stream.task.TaskEvents.Event;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskDispatcher {
    /**
     * Runs MAIN_THREAD tasks on the main looper.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private TaskExecutor ioExecutor = new TaskExecutor();

    /**
     * Subscribers keyed by exact event class; register, unregister and notifyEvent all hold the
     * map's own lock.
     */
    private final Map<Class<? extends Event>, ConcurrentLinkedQueue<EventSubscriber>>
            listeners = new ConcurrentHashMap<>();
    /**
     * Tasks that have been dispatched and not yet removed or cancelled; guarded by synchronizing
     * on the list.
     */
    private final List<Task> tasks = new CopyOnWriteArrayList<>();

    /**
     * Holder idiom: the instance is built lazily on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static class SingletonHolder {
        private static final TaskDispatcher INSTANCE = new TaskDispatcher();
    }

    private TaskDispatcher() {

    }

    public static TaskDispatcher getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The task keeps a strong reference to its wrapper so removeCallbacks and remove can find the
     * posted object later. A task's postings share one wrapper.
     */
    final WeakRunnable createWrapper(Task task) {
        WeakRunnable r = task.runnable instanceof WeakRunnable ? (WeakRunnable) task.runnable
                : new WeakRunnable(task);
        task.runnable = r;
        return r;
    }

    void dispatch(Task task) {
        dispatchDelayed(task, 0);
    }

    /**
     * Every call posts the task's one wrapper, so removeTask and cancelByTag unpost all of a
     * main-thread task's postings.
     */
    void dispatchDelayed(Task task, long delayMs) {
        synchronized (tasks) {
            Logger.d("Dispatcher", "task:" + task.toString() + " start in " + delayMs + "ms");
            tasks.add(task);
            // Binds the task to this dispatcher before choosing its thread, so its later
            // completion and re-dispatch come back here.
            if (task.setDispatcher(this).getThreadType() == Task.MAIN_THREAD) {
                boolean ret = mainHandler.postDelayed(createWrapper(task), delayMs);
                Logger.d("Dispatcher", "task " + task.toString() + " post in UI:" + ret + " delay:"
                        + delayMs);
            } else {
                // For IO tasks the future is replaced on each post, so cancel reaches only the
                // latest scheduling.
                task.future = ioExecutor.scheduleDelayed(createWrapper(task), delayMs);
                Logger.d("Dispatcher", "task " + task.toString() + " post in IO delay:"
                        + delayMs);
            }
        }
    }

    /**
     * Only event.getClass() is matched, so a subscriber to Event does not receive a ProgressEvent.
     * Callbacks run on the caller's thread while the listeners lock is held.
     */
    public void notifyEvent(Event event) {
        synchronized (listeners) {
            if (listeners.containsKey(event.getClass())) {
                for(EventSubscriber subscriber : listeners.get(event.getClass())) {
                    subscriber.onEvent(event);
                }
            }
        }
    }

    /**
     * Registering the same subscriber twice for one type keeps a single entry and logs a warning.
     */
    void register(Class<? extends Event> eventType, EventSubscriber subscriber) {
        synchronized (listeners) {
            if (listeners.containsKey(eventType)) {
                ConcurrentLinkedQueue<EventSubscriber> subscribers = listeners.get(eventType);
                if (!subscribers.contains(subscriber)) {
                    subscribers.add(subscriber);
                } else {
                    Logger.w("Dispatcher", " same obj register twice");
                }
            } else {
                ConcurrentLinkedQueue<EventSubscriber> subscribers = new ConcurrentLinkedQueue<>();
                subscribers.add(subscriber);
                listeners.put(eventType, subscribers);
            }
        }
    }

    public void cancelByTag(Object tag) {
        synchronized (tasks) {
            Logger.d("Dispatcher", " before cancel tasks:" + tasks.size());
            // Cancelled tasks are collected and removed from the list after the loop.
            List<Task> cancelled = new CopyOnWriteArrayList<>();
            for (Task task : tasks) {
                Object taskTag = task.getTag();

                // Both kinds drop their queued parameters and successor, then are unposted.
                if (taskTag != null && taskTag.equals(tag)) {
                    task.cancel();
                    if (task.getThreadType() == Task.IO_THREAD) {
                        // Falls back to the task itself when it was never wrapped.
                        ioExecutor.remove(task.runnable == null ? task : task.runnable);
                    } else {
                        mainHandler.removeCallbacks(task.runnable == null ? task : task.runnable);
                    }
                    cancelled.add(task);
                    Logger.d("Dispatcher", "task:" + task.toString() + " cancel");
                }

            }
            tasks.removeAll(cancelled);
            Logger.d("Dispatcher", " cancel done tasks:" + tasks.size());
        }
    }

    /**
     * Called from onComplete and cancel. Removes one occurrence from the list and unposts every
     * pending post of the task's shared wrapper.
     */
    void removeTask(Task task) {
        synchronized (tasks) {
            tasks.remove(task);

            if (task.getThreadType() == Task.MAIN_THREAD) {
                mainHandler.removeCallbacks(task.runnable == null ? task : task.runnable);
            } else {
                ioExecutor.remove(task.runnable == null ? task : task.runnable);
            }
        }
    }

    /**
     * Unknown types are ignored, and an emptied queue stays in the map.
     */
    void unregister(Class<? extends Event> eventType, EventSubscriber subscriber) {
        synchronized (listeners) {
            if (listeners.containsKey(eventType)) {
                ConcurrentLinkedQueue<EventSubscriber> subscribers = listeners.get(eventType);
                subscribers.remove(subscriber);
            }
        }
    }

    // Holds the task weakly so a pending post does not keep it alive.
    public static class WeakRunnable implements Runnable {
        /**
         * Set to null once the task has been collected, after which the wrapper does nothing.
         */
        private WeakReference<Runnable> runnableRef;

        public WeakRunnable(Runnable r) {
            this.runnableRef = new WeakReference<>(r);
        }

        @Override
        public void run() {
            if (this.runnableRef != null) {
                Runnable r = this.runnableRef.get();
                if (r == null) {
                    this.runnableRef = null;
                    return;
                }
                r.run();
            }
        }
    }
}
