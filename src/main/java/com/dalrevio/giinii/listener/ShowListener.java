/*
 * Callback type with one argument-free method, listener, for implementers to supply.
 */
package com.dalrevio.giinii.listener;

public interface ShowListener {
    void listener();
}
