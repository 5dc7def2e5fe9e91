package com.zalbemex.crystal;

/**
 * ModelInterfaces.ServerSelectListener under its other name (one type: this one extends it).
 */
public interface ServerSelectListener extends ModelInterfaces.ServerSelectListener {
}
