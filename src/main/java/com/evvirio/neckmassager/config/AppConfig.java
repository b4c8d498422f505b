/*
 * Holds app-wide constants: preference key names, the name prefix used to match scanned devices,
 * the top strength level, and timing and retry values for parameter writes, device-info polling
 * and reconnects. Only the numbers are fixed here; their units depend on the code that reads them.
 */
package com.evvirio.neckmassager.config;

/**
 * 应用配置
 */

public class AppConfig {
    /**
     * 判断是否静音
     */
    public final static String MUTE = "MUTE";
    /**
     * 扫描到匹配的设备名称前缀
     */
    public final static String DEVICE_NAME_PREFIX = "APEX_BLE_";
    /**
     * 最大强度等级
     */
    public final static int MAX_STRENGTH_LEVEL = 18;
    /**
     * 所使用的设备的mac地址参数名
     */
    public final static String LAST_DEVICE_MAC = "LAST_DEVICE_MAC";
    /**
     * 设置参数后到设置查询参数之间的延迟
     */
    public final static int SETTING_PARAM_DELAY = 500;
    /**
     * 获取设备信息轮询间隔
     */
    public final static int DEVICE_INFO_UPDATE_INTERVAL = 1 * 1000;

    /**
     * 蓝牙重连重试次数
     */
    public final static int RECONNECT_RETRY = 15;
    /**
     * 蓝牙重连间隔时间
     */
    public final static int RECONNECT_DELAY = 1;
    /**
     * 蓝牙重连超时
     */
    public final static int RECONNECT_TIMEOUT = 30;

    public static final String APPLICATION_ID = "APPLICATION_ID_NECK_MASSAGER";
}
