/*
 * Names the massager's two GATT characteristics, each holding a UUID built once by
 * AppUUID.fromPrefix.
 */
package com.evvirio.neckmassager.communication;

import java.util.UUID;

public enum MassagerCharacteristic {
  // 模式、加热、力度、定时、锁机，
  OPERATION("fff2"),
  // 同步当前设备所有设定参数值
  INFO("fff1");

  private UUID uuid;

  MassagerCharacteristic(String uuid) {
    this.uuid = AppUUID.fromPrefix(uuid);
  }

  public UUID getValue() {
    return this.uuid;
  }
}
