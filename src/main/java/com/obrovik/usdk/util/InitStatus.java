/*
 * Keeps one process-wide flag for UART initialization state, false until setInitUARTStatus changes
 * it.
 */
package com.obrovik.usdk.util;

/**
 * 记录当前 UART 初始化状态
 */
public class InitStatus {

    private static  boolean   isInitStatusRR = false;


    public static  boolean getInitUARTStatus() {
        return  isInitStatusRR;
    }

    public static  void  setInitUARTStatus(boolean status) {
        isInitStatusRR =  status;

    }
}
