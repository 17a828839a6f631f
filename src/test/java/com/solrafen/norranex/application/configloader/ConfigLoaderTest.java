/*
 * Checks how ConfigLoader orders config providers by version and how CachedConfigProvider reflects
 * what SettingsConfigCache holds. The tests run under Robolectric with a plain Application, so the
 * cache uses real shared preferences. A cached provider is built by storing a config and a version
 * first. A stub remote provider reports a fixed version and isRemote true, so the two kinds can be
 * ranked against each other.
 */
package com.solrafen.norranex.application.configloader;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigLoaderTest {

    /**
     * A stub remote source with a chosen version, a fixed JSON body and isRemote true. It lets the
     * tests rank a remote provider against a local one.
     */
    private static class RemoteProvider extends ConfigProvider {
        private final ConfigVersion version;

        RemoteProvider(long version) {
            this.version = new ConfigVersion(version);
        }

        @Override
        public ConfigVersion getVersion() {
            return version;
        }

        @Override
        public String getConfig() {
            return "{\"remote\":true}";
        }

        @Override
        public boolean isRemote() {
            return true;
        }
    }

    /**
     * Stores the config under the given version in the appconfig-test preferences and then wraps
     * that cache in a provider. The provider reads back only what was just stored.
     */
    private CachedConfigProvider cachedProvider(String config, long version) {
        Context context = RuntimeEnvironment.getApplication();
        SettingsConfigCache cache = new SettingsConfigCache(context.getSharedPreferences("appconfig-test", Context.MODE_PRIVATE));
        cache.store(config, new ConfigVersion(version), false);
        return new CachedConfigProvider(cache);
    }

    @Test
    public void newestVersionFirstAndLocalFirstOnATie() throws Exception {
        CachedConfigProvider cached = cachedProvider("{\"cached\":true}", 5);
        assertEquals("{\"cached\":true}", cached.getConfig());
        assertEquals(new ConfigVersion(5), cached.getVersion());

        // Version 6 is newer than the cached 5, so the remote provider comes first even though it
        // is second in the input list.
        RemoteProvider newer = new RemoteProvider(6);
        List<ConfigProvider> sorted = new ConfigLoader(Arrays.<ConfigProvider>asList(cached, newer)).getSourcesSortedByVersion();
        assertSame(newer, sorted.get(0));

        RemoteProvider same = new RemoteProvider(5);
        // On a tie at version 5, the local cached provider comes first even though the remote one
        // is first in the input. getLocalProviders then keeps only the cached provider.
        sorted = new ConfigLoader(Arrays.<ConfigProvider>asList(same, cached)).getSourcesSortedByVersion();
        assertSame(cached, sorted.get(0));
        assertEquals(Arrays.asList(cached), ConfigLoader.getLocalProviders(sorted));
    }

    @Test
    public void emptyConfigClearsTheCache() throws Exception {
        // With an empty string stored, the provider reports itself unavailable and returns null
        // for the config, not the empty text.
        CachedConfigProvider cached = cachedProvider("", 3);
        assertTrue(!cached.isAvailable());
        assertEquals(null, cached.getConfig());
    }
}
