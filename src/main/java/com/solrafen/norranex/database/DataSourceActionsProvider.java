package com.solrafen.norranex.database;

/**
 * Which changes of its records a datasource allows.
 */
public interface DataSourceActionsProvider {

    boolean isHasAddCommand();

    boolean isHasUpdateCommand();

    boolean isHasDeleteCommand();
}
