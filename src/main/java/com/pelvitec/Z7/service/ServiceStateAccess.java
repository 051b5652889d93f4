/*
 * Exposes the service's wake-lock acquire and release through the ServiceStatus interface,
 * returning the service's own results unchanged.
 */
package com.pelvitec.Z7.service;

class ServiceStateAccess
  implements ServiceStatus
{
  final Z7Service service;

  ServiceStateAccess(Z7Service service)
  {
    this.service = service;
  }

  @Override
  public boolean releaseWakeLock()
  {
    return this.service.releaseWakeLock();
  }

  @Override
  public boolean acquireWakeLock()
  {
    return this.service.acquireWakeLock();
  }
}
