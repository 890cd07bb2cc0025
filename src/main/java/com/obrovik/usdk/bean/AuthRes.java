/*
 * Mutable holder for an integer code, a random string and a response string. It is filled either
 * through the three-argument constructor or through the no-argument constructor followed by the
 * setters, and no value is checked.
 */
package com.obrovik.usdk.bean;

public class AuthRes {
    private int code;
    private String random;
    //返回结果
    private String response;

    public AuthRes() {
    }

    public AuthRes(int code, String random, String response) {
        this.code = code;
        this.random = random;
        this.response = response;
    }

    public int getCode() {
        return code;
    }

    public String getRandom() {
        return random;
    }

    public String getResponse() {
        return response;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
