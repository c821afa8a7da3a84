/*
 * Processes a batch of user cleanup requests and reports the overall outcome as one response
 * message.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.message.NodeResponseMessage;
import edu.priletra.nanslo.node.spring.message.UserCleanup;

import java.util.List;

public interface CleanupService {
	public NodeResponseMessage cleanupUsers(List<UserCleanup> users, long timeNow);
}
