package com.weldator.core;

/**
 * Stand-in for a type of the SIP core that only listener signatures name. Nothing here uses it.
 */
public interface LinphoneInfoMessage {
}
