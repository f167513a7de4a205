package com.elnevel.models;

/**
 * The JSON body the backend sends with a refused request.
 */
public class ResponseErrorDescription {
    private String statusMessage;

    public String getStatusMessage() {
        return statusMessage;
    }
}
