/*
 * Empty common supertype that the shown entity classes extend; adds no state.
 */
package edu.priletra.nanslo.node.spring.model;

public class NodeModel
{
}
