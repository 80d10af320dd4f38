/*
 * Pairs an alert with its parsed CAP document. AlertsManager posts one of these for each CAP
 * request that succeeds, after it has stored the document, so subscribers can show that alert's
 * details.
 */
package com.zalvovo.alertable.events;

import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.api.model.CapResponse;

public class CapLoadedEvent {
    private final AlertsResponse.Alert alert;
    private final CapResponse capResponse;

    public CapLoadedEvent(AlertsResponse.Alert alert, CapResponse capResponse) {
        this.alert = alert;
        this.capResponse = capResponse;
    }

    public AlertsResponse.Alert getAlert() {
        return alert;
    }

    public CapResponse getCapResponse() {
        return capResponse;
    }
}
