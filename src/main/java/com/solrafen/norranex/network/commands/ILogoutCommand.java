/*
 * Marker type for logout commands; it adds nothing to ServerCommand.
 */
package com.solrafen.norranex.network.commands;

public interface ILogoutCommand extends ServerCommand {
}
