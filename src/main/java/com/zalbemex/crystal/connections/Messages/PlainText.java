/*
 * Immutable text message carrying a single string, typed as a TextBase.
 */
package com.zalbemex.crystal.connections.Messages;

public class PlainText extends TextBase {
    public final String text;

    public PlainText(String text) {
        this.text = text;
    }
}
