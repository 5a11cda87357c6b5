// Stand-in for HMS's com.huawei.hms.common.ApiException (Huawei HMS core, served by no registry): a
// failed HMS call with its status code.
package com.huawei.hms.common;

import com.huawei.hms.support.api.client.Status;

public class ApiException extends Exception {

    protected final Status status;

    public ApiException(Status status) {
        super(status.getStatusCode() + (status.getStatusMessage() == null ? "" : ": " + status.getStatusMessage()));
        this.status = status;
    }

    public int getStatusCode() {
        return status.getStatusCode();
    }

    public Status getStatus() {
        return status;
    }
}
