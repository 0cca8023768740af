/*
 * An EventManager that also takes, through setOwner, the manager it reports to.
 */
package com.baidu.speech;

/**
 * 子模块：把消息发给它的 owner。
 */
public interface EventManagerSubModule extends EventManager {
    void setOwner(EventManager owner);
}
