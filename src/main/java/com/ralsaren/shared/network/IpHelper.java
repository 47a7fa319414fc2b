/*
 * Provides one static network helper taking a local IPv4 address; callers must handle
 * SocketException.
 */
package com.ralsaren.shared.network;

import java.net.Inet4Address;
import java.net.SocketException;

public class IpHelper {
  public static Inet4Address GetGatewayAddress(Inet4Address local) throws SocketException {
    throw new java.lang.UnsupportedOperationException("not implemented");

  }
}
