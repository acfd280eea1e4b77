/*
 * Stand-in for the NTKO office SDK (the products its licence covers): the SDK is served by no
 * registry and the WPS host app it drives is not installed here. Only the value the app passes.
 */
package com.ntko.app.support.appcompat;

public enum Product {
	OFFICE_ENT
}
