/*
 * There is a single method, so a lambda serves, and the tests record each logout this way.
 */
package com.ralrino.sdk;

/**
 * The game's logout callback: gets the SDK's answer as a JSON string.
 */
public interface ILogout {
    void onLogout(String msg);
}
