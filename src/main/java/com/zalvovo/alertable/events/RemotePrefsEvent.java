/*
 * Event that carries one success flag, set in the constructor and read through isSuccessful.
 */
package com.zalvovo.alertable.events;

public class RemotePrefsEvent {
    private final boolean successful;

    public RemotePrefsEvent(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
