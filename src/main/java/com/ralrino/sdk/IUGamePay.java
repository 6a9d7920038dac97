/*
 * There is one method, so the game may pass a lambda, and the tests record each pay answer this
 * way.
 */
package com.ralrino.sdk;

/**
 * The game's pay callback: gets the SDK's answer as a JSON string.
 */
public interface IUGamePay {
    void onRalriNoPay(String msg);
}
