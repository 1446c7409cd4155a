/*
 * Debug mode is the only setting this type itself offers.
 */
package com.elravik.framework;

/**
 * A payment adapter; pay results name it through IAPWrapper.onPayResult.
 */
public interface InterfaceIAP {
	void setDebugMode(boolean debug);
}
