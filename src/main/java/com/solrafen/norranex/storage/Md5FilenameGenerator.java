package com.solrafen.norranex.storage;

import com.solrafen.norranex.utils.Md5;

import org.apache.commons.lang3.StringUtils;

/**
 * Names a cached file by the MD5 (hex) of its source URL.
 */
public class Md5FilenameGenerator implements FilenameGenerator {

    /**
     * @return the name, or null for a blank URL
     */
    @Override
    public String generate(String sourceUrl) {
        return StringUtils.isBlank(sourceUrl) ? null : Md5.md5(sourceUrl);
    }
}
