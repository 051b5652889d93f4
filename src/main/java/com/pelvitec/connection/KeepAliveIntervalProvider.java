/*
 * Supplies the keepalive alarm's delay on each get by asking the manager's current scheduler,
 * passing the transport's last send time and timeout.
 */
package com.pelvitec.connection;

import com.pelvitec.Z7.common.util.ValueSource;

class KeepAliveIntervalProvider implements ValueSource {
	final KeepAliveManager owner;

	KeepAliveIntervalProvider(KeepAliveManager owner) {
		this.owner = owner;
	}

	@Override
	public Long get() {
		return Long.valueOf(owner.scheduler.getNextDelay(owner.transport.getLastSendTime(), owner.transport.getTransportTimeout()));
	}
}
