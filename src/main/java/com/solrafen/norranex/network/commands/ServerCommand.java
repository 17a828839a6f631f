/*
 * Contract for a server request: a command name, its parameters, and compression and encryption
 * flags.
 */
package com.solrafen.norranex.network.commands;

import java.util.Map;

public interface ServerCommand {

    String getCommand();

    Map<String, Object> getParams();

    boolean isCompressed();

    boolean isEncrypted();

}
