/*
 * Contract for loading app info either fresh or from its cached copy, both able to raise API
 * errors.
 */
package com.solrafen.norranex.application;

import com.solrafen.norranex.network.exceptions.NorranexApiException;

public interface AppInfoLoader {

    void loadAppInfo() throws NorranexApiException;

    void loadCachedAppInfo() throws NorranexApiException;
}
