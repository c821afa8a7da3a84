/*
 * Marks which ActiveDirectoryAction constructor built a task: ADD or CLEANUP.
 */
package edu.priletra.nanslo.node.spring.model;

public enum ActionType {CLEANUP, ADD}
