/*
 * Shared base for layout transforms; it adds nothing to LayoutTransform.
 */
package com.talretor.onyxcamera.ui.layout;

public abstract class BaseTransform implements LayoutTransform {
}
