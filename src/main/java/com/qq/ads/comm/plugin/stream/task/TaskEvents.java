/*
 * Event types passed through TaskDispatcher.notifyEvent. Because delivery matches the exact class,
 * each subclass has its own subscribers. ProgressEvent carries a progress value and text, and
 * StatusEvent carries a code and message.
 */
package com.qq.ads.comm.plugin.stream.task;

public class TaskEvents {
    public static class Event {
    }

    public static class ProgressEvent extends Event {
        final int progress;
        public final String text;
        public ProgressEvent(int progress, String text) {
            this.progress = progress;
            this.text = text;
        }
    }

    public static class StatusEvent extends Event {
        public final int code;
        public final String message;
        public StatusEvent(int code, String msg) {
            this.code = code;
            this.message = msg;
        }
    }

}
