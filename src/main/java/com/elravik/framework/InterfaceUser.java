package com.elravik.framework;

/**
 * A user adapter; user actions name it through UserWrapper.onActionResult.
 */
public interface InterfaceUser {
}
