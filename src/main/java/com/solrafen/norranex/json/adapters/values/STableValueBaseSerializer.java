/*
 * Base for table value adapters: holds the Gson used to write nested row values and puts the table
 * content under the "values" key instead of "value".
 */
package com.solrafen.norranex.json.adapters.values;

import com.google.gson.Gson;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.values.STableValueBase;

public abstract class STableValueBaseSerializer<T extends STableValueBase> extends SValueSerializerBase<T> {

    protected Gson gson;

    public STableValueBaseSerializer(Config config, Gson gson) {
        super(config);
        this.gson = gson;
    }

    @Override
    protected String getValueTag(T value) {
        return "values";
    }
}
