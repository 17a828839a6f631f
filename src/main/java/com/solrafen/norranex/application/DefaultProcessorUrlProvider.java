package com.solrafen.norranex.application;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;

/**
 * The processor URL of the build: a setting (string resource "processorUrl"), used before the app is
 * loaded and by app modules that have no URL of their own.
 */
public class DefaultProcessorUrlProvider implements ProcessorUrlProvider {

    private static volatile DefaultProcessorUrlProvider instance;

    public static DefaultProcessorUrlProvider getInstance() {
        if (instance == null) {
            synchronized (DefaultProcessorUrlProvider.class) {
                if (instance == null) {
                    instance = new DefaultProcessorUrlProvider();
                }
            }
        }
        return instance;
    }

    private DefaultProcessorUrlProvider() {
    }

    @Override
    public String getProcessorUrl() {
        return NorranexApplication.getContext().getString(R.string.processorUrl);
    }
}
