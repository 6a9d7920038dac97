/*
 * Keeps one lazily made Friend. Its CallbackManager is also made on first request and shared, so
 * the invite's results and the screen's activity results reach the same manager.
 */
package com.garlelio.yoyo.fbinvite;

import com.facebook.CallbackManager;

/**
 * A friend in the invite grid; the shared instance holds the Facebook CallbackManager that the
 * invite and MyActivity's activity results go through.
 */
public class Friend {
    private static Friend instance;
    private String name;
    private CallbackManager cm;

    public static synchronized Friend getInstance() {
        if (instance == null) {
            instance = new Friend();
        }
        return instance;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Synchronized so that two threads asking at once cannot make two managers.
     */
    public synchronized CallbackManager getCm() {
        if (cm == null) {
            cm = CallbackManager.Factory.create();
        }
        return cm;
    }
}
