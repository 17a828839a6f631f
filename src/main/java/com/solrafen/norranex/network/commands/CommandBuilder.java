/*
 * Template for building server commands. The build method gets a fresh command from the subclass
 * hook, then fills its parameter map with the command name, response format and code version.
 * Subclasses override build, call super first, then add their own entries.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.network.NewNorranexRequestor;

import java.util.Map;

public abstract class CommandBuilder<C extends ServerCommand> {

    private String responseFormat = null;

    public C build() {
        C serverCommand = createNewCommand();
        Map<String, Object> params = serverCommand.getParams();
        params.put("cmd", serverCommand.getCommand());
        // The field has no setter in this class, so the format is json; any non-null value would
        // select xml regardless of its content.
        params.put("format", responseFormat == null ? "json" : "xml");
        params.put("codeVersion", NewNorranexRequestor.CODE_VERSION);
        return serverCommand;
    }

    /**
     * Unlike a plain put, this rejects a missing value with IllegalStateException, for example
     * "Parameter deviceId is null".
     */
    public void addNotNullParam(String paramName, Object paramValue, Map<String, Object> params) {
        if (paramValue == null) {
            throw new IllegalStateException(String.format("Parameter %s is null", paramName));
        }

        params.put(paramName, paramValue);
    }

    protected abstract C createNewCommand();

}
