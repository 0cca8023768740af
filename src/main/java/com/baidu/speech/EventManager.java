/*
 * Sink for named events, each with a parameter string and a byte slice given by offset and length.
 */
package com.baidu.speech;

/**
 * 事件管理者：接收模块发出的每条消息。
 */
public interface EventManager {
    void registerListener(EventListener listener);

    void unregisterListener(EventListener listener);

    void send(String name, String params, byte[] data, int offset, int length);
}
