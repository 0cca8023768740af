/*
 * All three overloads end in owner.send; the name-only form sends null params and a null slice of
 * length zero.
 */
package com.baidu.speech;

import org.json.JSONObject;

/**
 * Hands each message at once to its owner, in the caller's thread, so the owner sees them in the
 * order offered.
 */
class EventManagerMessagePool {

    static void offer(EventManager owner, String name) {
        offer(owner, name, (String) null, null, 0, 0);
    }

    static void offer(EventManager owner, String name, JSONObject params, byte[] data, int offset, int length) {
        // A null params throws NullPointerException here, before the owner sees anything.
        offer(owner, name, params.toString(), data, offset, length);
    }

    static void offer(EventManager owner, String name, String params, byte[] data, int offset, int length) {
        owner.send(name, params, data, offset, length);
    }
}
