/*
 * Empty common supertype that lets plain and labeled text messages share one type.
 */
package com.zalbemex.crystal.connections.Messages;

public class TextBase {
}
