package com.baidu.speech;

/**
 * 事件监听者，只作为参数类型使用。
 */
public interface EventListener {
}
