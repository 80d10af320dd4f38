/*
 * Posted by AlertsManager when an alerts request ends; it is true only when the response held a
 * list of entries.
 */
package com.zalvovo.alertable.events;

public class AlertsLoadedEvent {
    private final boolean successful;

    public AlertsLoadedEvent(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
