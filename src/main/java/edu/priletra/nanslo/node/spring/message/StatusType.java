/*
 * Outcome status with exactly two constants, so a switch over it needs two cases.
 */
package edu.priletra.nanslo.node.spring.message;

public enum StatusType {
	OK,
	ERROR
}
