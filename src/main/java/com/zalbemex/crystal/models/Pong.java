/*
 * Reply message whose type field starts as the string pong.
 */
package com.zalbemex.crystal.models;

/**
 * Pong message
 */
public class Pong {

    public String type = "pong";
}
