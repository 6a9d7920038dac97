/*
 * There is a single method, so the game may pass a lambda, and the tests record each call this
 * way.
 */
package com.ralrino.sdk;

/**
 * The game's login callback: gets the SDK's answer as a JSON string.
 */
public interface ILogin {
    void onLoginSuccess(String msg);
}
