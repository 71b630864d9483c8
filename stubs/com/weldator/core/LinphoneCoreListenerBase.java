package com.weldator.core;

/**
 * Stand-in for the SIP core's listener base, for listeners that want a few callbacks: the
 * interface's bodies are already empty.
 */
public abstract class LinphoneCoreListenerBase implements LinphoneCoreListener {
}
