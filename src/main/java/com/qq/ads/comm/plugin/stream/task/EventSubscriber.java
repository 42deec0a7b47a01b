/*
 * Base class for listeners of dispatcher events. A subclass names event classes through subscribe,
 * which records each class once and registers this object with the dispatcher. The dispatcher then
 * calls onEvent for matching events until unsubscribeAll removes every recorded registration.
 */
package com.qq.ads.comm.plugin.stream.task;

import com.qq.ads.comm.plugin.stream.task.TaskEvents.Event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class EventSubscriber {
    protected TaskDispatcher dispatcher;
    private List<Class<? extends Event>> eventTypes;

    public EventSubscriber(TaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.eventTypes = new CopyOnWriteArrayList<>();
    }

    public EventSubscriber subscribe(Class<? extends Event> eventType) {
        if (!eventTypes.contains(eventType)) {
            eventTypes.add(eventType);
            dispatcher.register(eventType, this);
        }
        return this;
    }

    public abstract void onEvent(Event event);

    /**
     * Clearing the local list after unregistering means a later subscribe for the same class
     * registers again.
     */
    public void unsubscribeAll() {
        for (Class<? extends Event> eventType : eventTypes) {
            dispatcher.unregister(eventType, this);
        }
        eventTypes.clear();
    }
}
