package com.solrafen.norranex.interfaces;

/**
 * A task that runs with an argument.
 */
public interface ParametrizedRunnable<T> {

    void run(T param);
}
