// Stand-in for Honor ID's com.hihonor.cloudservice.common.ApiException (Honor account SDK, served by no
// registry): a failed Honor ID call with its status code.
package com.hihonor.cloudservice.common;

public class ApiException extends Exception {

    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
