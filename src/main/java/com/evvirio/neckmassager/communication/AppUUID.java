/*
 * Expands a short hex prefix into a full UUID on the Bluetooth base UUID; for example, "fff0"
 * gives 0000fff0-0000-1000-8000-00805f9b34fb.
 */
package com.evvirio.neckmassager.communication;

import java.util.UUID;

/**
 * App UUID 工具
 */
public class AppUUID {

    /**
     * 根据prefix快速生成 UUID
     */
    public static UUID fromPrefix(String prefix){
        return UUID.fromString("0000" + prefix + "-0000-1000-8000-00805f9b34fb");
    }

}
