/*
 * Records which of the four commands an external database datasource defines, by scanning the
 * "query" entries of its settings JSON once in parseFromJson. The three change commands are
 * reported through DataSourceActionsProvider, while the select flag has its own getter. Every flag
 * starts false, and only a matching "@command" turns it on.
 */
package com.solrafen.norranex.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Settings of an external database datasource: which of the select/add/update/delete commands
 * it has ({"query": [{"@command": "select"}, ...]}).
 */
public class DataSourceExternalDbSettings implements DataSourceActionsProvider {

    private boolean hasSelectCommand;
    private boolean hasAddCommand;
    private boolean hasUpdateCommand;
    private boolean hasDeleteCommand;

    public static DataSourceExternalDbSettings parseFromJson(JsonObject json) {
        DataSourceExternalDbSettings settings = new DataSourceExternalDbSettings();
        JsonElement queryElement = json.get("query");
        if (queryElement != null && !queryElement.isJsonNull()) {
            JsonArray commands;
            // "query" may hold one command object or an array of them. A single value is wrapped
            // in a one-element array so that both forms share the loop; for example, {"query":
            // {"@command": "add"}} sets only hasAddCommand.
            if (queryElement.isJsonArray()) {
                commands = queryElement.getAsJsonArray();
            } else {
                commands = new JsonArray();
                commands.add(queryElement);
            }
            for (JsonElement commandElement : commands) {
                if (commandElement.isJsonObject()) {
                    JsonElement command = commandElement.getAsJsonObject().get("@command");
                    if (command != null && !command.isJsonNull()) {
                        // Names are matched exactly and case-sensitively, and unknown names are
                        // ignored. Repeating a command only sets its flag again. Entries that are
                        // not objects, or that lack "@command", were already skipped.
                        switch (command.getAsString()) {
                            case "select":
                                settings.hasSelectCommand = true;
                                break;
                            case "add":
                                settings.hasAddCommand = true;
                                break;
                            case "update":
                                settings.hasUpdateCommand = true;
                                break;
                            case "delete":
                                settings.hasDeleteCommand = true;
                                break;
                        }
                    }
                }
            }
        }
        return settings;
    }

    public boolean isHasSelectCommand() {
        return hasSelectCommand;
    }

    @Override
    public boolean isHasAddCommand() {
        return hasAddCommand;
    }

    @Override
    public boolean isHasUpdateCommand() {
        return hasUpdateCommand;
    }

    @Override
    public boolean isHasDeleteCommand() {
        return hasDeleteCommand;
    }
}
