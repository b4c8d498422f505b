package com.evvirio.neckmassager.communication;

/**
 * 应用事件
 */
public class AppEvent {
    /**
     * 连接设备
     */
    public static final String CONNECT_DEVICE = "CONNECT_DEVICE";
    /**
     * 设备已连接
     */
    public static final String DEVICE_CONNECTED = "DEVICE_CONNECTED";

    /**
     * 选择模式
     */
    public static final String SELECT_MODE = "SELECT_MODE";

}
