/*
 * Instant-messaging roster operations: approving, declining or requesting subscriptions, blocking,
 * unblocking, removing contacts and ending conversations.
 */
package com.pelvitec.Z7.logging;

public enum RosterAction
{
	IM_ROSTER_APPROVE_SUBSCRIPTION,
	IM_ROSTER_DECLINE_SUBSCRIPTION,
	IM_ROSTER_REQUEST_SUBSCRIPTION,	
	IM_ROSTER_BLOCK,
	IM_ROSTER_UNBLOCK,
	IM_ROSTER_REMOVE_CONTACT,
	IM_ROSTER_END_CONVERSATION
}
