package com.zalbemex.crystal;

/**
 * The listener and callback interfaces the app's parts talk through.
 */
public class ModelInterfaces {

    // connections, servers and pages

    // artboard screen

    // offline documents
}
