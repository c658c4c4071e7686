/*
 * Callback type with one argument-free method, onReceived, for implementers to supply.
 */
package com.dalrevio.giinii.listener;

public interface ReceiverListener {
    void onReceived();
}
