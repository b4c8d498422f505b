/*
 * Names the massager's GATT service UUIDs, each built once from a prefix by AppUUID.fromPrefix.
 */
package com.evvirio.neckmassager.communication;

import java.util.UUID;

public enum MassagerService {
  OPERATION("fff0"),
  UNKNOWN("");

  private UUID uuid;

  MassagerService(String value) {
    this.uuid = AppUUID.fromPrefix(value);
  }

  public UUID getValue() {
    return this.uuid;
  }
}
