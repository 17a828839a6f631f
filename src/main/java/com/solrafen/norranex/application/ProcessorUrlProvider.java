package com.solrafen.norranex.application;

/**
 * Where the requests to the processor (the app's backend) go.
 */
public interface ProcessorUrlProvider {
    String getProcessorUrl();
}
