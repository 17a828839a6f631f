/*
 * Orders config providers so the preferred source comes first. Newer versions rank first, and on
 * equal versions local providers go ahead of remote ones. A static filter keeps only the local
 * providers. Sorting works on a copy, so the list passed to the constructor keeps its own order.
 */
package com.solrafen.norranex.application.configloader;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConfigLoader {
    private List<ConfigProvider> availableSources;

    public ConfigLoader(List<ConfigProvider> availableSources) {
        this.availableSources = availableSources;
    }

    public List<ConfigProvider> getSourcesSortedByVersion() {
        return getSourcesSortedByVersion(availableSources);
    }

    private ArrayList<ConfigProvider> getSourcesSortedByVersion(List<ConfigProvider> availableSources) {
        Comparator<ConfigProvider> comp = new Comparator<ConfigProvider>() {
            @Override
            public int compare(ConfigProvider lhs, ConfigProvider rhs) {
                int result = 0;
                // For server providers, getVersion may send a version request, which that provider
                // caches.
                ConfigVersion lhsVersion = lhs.getVersion();
                ConfigVersion rhsVersion = rhs.getVersion();
                // When both versions are null, 0 is returned at once, so the local-first tie-break
                // below is skipped.
                if (lhsVersion == null && rhsVersion == null) {
                    return 0;
                } else if (lhsVersion != null && lhsVersion.isNewer(rhsVersion)) {
                    result = -1;
                } else if (rhsVersion != null && rhsVersion.isNewer(lhsVersion)) {
                    result = 1;
                }
                // same version: local sources go first
                if (result == 0) {
                    // For example, a server provider and a cached provider with the same version
                    // compare as 1 when the server is lhs, which puts the cache first.
                    if (lhs.isRemote() && !rhs.isRemote()) {
                        result = 1;
                    } else if (!lhs.isRemote() && rhs.isRemote()) {
                        result = -1;
                    }
                }
                return result;
            }
        };
        ArrayList<ConfigProvider> sortedSources = new ArrayList<ConfigProvider>(availableSources);
        Collections.sort(sortedSources, comp);
        return sortedSources;
    }

    public static List<ConfigProvider> getLocalProviders(List<ConfigProvider> availableProviders) {
        Collection<ConfigProvider> localFilteredProviders = Collections2.filter(availableProviders, new Predicate<ConfigProvider>() {
            @Override
            public boolean apply(ConfigProvider provider) {
                return !provider.isRemote();
            }
        });
        return Lists.newArrayList(localFilteredProviders);
    }
}
