/*
 * Immutable text message carrying a string and its label, typed as a TextBase.
 */
package com.zalbemex.crystal.connections.Messages;

public class LabeledText extends TextBase {
    public final String text;
    public final String label;

    public LabeledText(String text, String label) {
        this.text = text;
        this.label = label;
    }
}
