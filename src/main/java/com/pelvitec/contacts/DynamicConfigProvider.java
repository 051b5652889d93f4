/*
 * Supplies the dynamic configuration timer's value, read from the config manager's
 * getConfigUpdateTime() on every call.
 */
package com.pelvitec.contacts;

import com.pelvitec.Z7.common.util.ValueSource;

class DynamicConfigProvider implements ValueSource {
  final ConnectionManager manager;

  DynamicConfigProvider(ConnectionManager manager) {
    this.manager = manager;
  }

  @Override
  public Long get() {
    return this.manager.registrationManager.getConfigUpdateTime();
  }
}
