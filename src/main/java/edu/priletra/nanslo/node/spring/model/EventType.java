/*
 * Stored by ordinal in SYSTEM_ACCESS_EVENT.EVENT_TYPE, so keep the constant order stable.
 */
package edu.priletra.nanslo.node.spring.model;

public enum EventType { LOGON, LOGOFF, ATTEMPT }
