/*
 * Stand-in for the Sangfor SSL VPN SDK (its checked exception): the SDK is served by no registry
 * and no VPN gateway can be had here.
 */
package com.sangfor.ssl;

public class SFException extends Exception {
}
