package com.zalvovo.alertable.events;

/**
 * Posted when the device goes online or offline; subscribers read the current state themselves.
 */
public class ConnectionChangedEvent {
}
