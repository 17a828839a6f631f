/*
 * Declares a contract for a parameterless action that returns nothing.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

/**
 * With one abstract method, a lambda or method reference can implement it.
 */
public interface Executor {
    void execute();
}
