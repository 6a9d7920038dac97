/*
 * There is one method, so a lambda or method reference can serve, as answers::add does in the
 * tests.
 */
package com.ralrino.sdk;

/**
 * The game's ad statistics callback: gets the SDK's answer as a JSON string.
 */
public interface IAdSts {
    void onAdSParam(String msg);
}
