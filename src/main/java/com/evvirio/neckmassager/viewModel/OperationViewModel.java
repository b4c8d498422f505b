/*
 * Bridges the massage operation screen to the device. Static tables map picker positions to modes,
 * heat levels, strengths and minutes. The constructor turns BleDeviceTalk and BleDeviceManager
 * subjects into streams of picker positions, time strings, and battery or device icons. Setters
 * turn a picker position back into a value and pass it to the Operation model, with send
 * defaulting to true. Each table is filled with keys 0, 1, 2 and so on in order, so indexOfValue
 * returns the picker position, or -1 for a value not in the table.
 */
package com.evvirio.neckmassager.viewModel;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.communication.BleDeviceManager;
import com.evvirio.neckmassager.communication.BleDeviceTalk;
import com.evvirio.neckmassager.config.AppConfig;
import com.evvirio.neckmassager.model.DeviceInfo;
import com.evvirio.neckmassager.model.HeatMode;
import com.evvirio.neckmassager.model.MassageMode;
import com.evvirio.neckmassager.model.Operation;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.util.Optional;
import com.evvirio.neckmassager.util.UI;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;

public class OperationViewModel {

    public static final String TAG = "OperationViewModel";

    /**
     * 按摩模式选择器的按摩模式列表
     */
    public final static SparseArray<MassageMode> MODE_OPTIONS = new SparseArray<>();

    static {
        // SparseArray.indexOfValue compares with ==, which works here because each enum constant
        // is a single instance.
        MODE_OPTIONS.append(0, MassageMode.CUSTOM);
        MODE_OPTIONS.append(1, MassageMode.KNOCK);
        MODE_OPTIONS.append(2, MassageMode.GUA_SHA);
        MODE_OPTIONS.append(3, MassageMode.ACUPUNCTURE);
        MODE_OPTIONS.append(4, MassageMode.MASSAGE);
        MODE_OPTIONS.append(5, MassageMode.PHYSICAL_THERAPY);
    }

    /**
     * 热敷强度列表
     */
    public final static SparseArray<HeatMode> HEAT_OPTIONS = new SparseArray<>();

    static {
        HEAT_OPTIONS.append(0, HeatMode.NONE);
        HEAT_OPTIONS.append(1, HeatMode.LOW);
        HEAT_OPTIONS.append(2, HeatMode.MIDDLE);
        HEAT_OPTIONS.append(3, HeatMode.HIGH);
    }

    /**
     * 强度列表
     */
    public final static SparseIntArray STRENGTH_OPTIONS = new SparseIntArray();

    static {
        // Inclusive bound: strengths 0 through MAX_STRENGTH_LEVEL, each stored at its own
        // position, giving MAX_STRENGTH_LEVEL + 1 entries.
        for (int i = 0; i <= AppConfig.MAX_STRENGTH_LEVEL; i++) {
            STRENGTH_OPTIONS.append(i, i);
        }
    }

    /**
     * 时间列表，分钟
     */
    public final static SparseIntArray TIME_OPTIONS = new SparseIntArray();

    static {
        // Position i holds i + 1 minutes, so positions 0 to 14 cover 1 to 15 minutes; for example,
        // position 4 means 5 minutes.
        for (int i = 0; i < 15; i++) {
            TIME_OPTIONS.append(i, i + 1);
        }
    }

    private Context mContext;
    private BleDeviceTalk mTalk;

    private Operation mOperation;

    public final Observable<String> onTotalTime;
    public final Observable<String> onLeftTime;
    public final Observable<Integer> onMode;
    public final BehaviorSubject<Boolean> onSettingMode;
    public final Observable<Integer> onHeat;
    public final BehaviorSubject<Boolean> onSettingHeat;
    public final Observable<Integer> onStrength;
    public final BehaviorSubject<Boolean> onSettingStrength;
    public final Observable<Integer> onTime;
    public final BehaviorSubject<Boolean> onSettingTime;
    public final Observable<Bitmap> onBatteryImage;
    public final Observable<Bitmap> onDeviceImage;
    public final Observable<BluetoothDevice> onDisconnectError;
    public final Observable<Boolean> onIsConnected;
    public final BehaviorSubject<Boolean> onIsPlaying;
    public final Observable<Boolean> onFoundDevice;


    /**
     * 模式选择器的position position
     */
    public int getModeIndex() {
        return MODE_OPTIONS.indexOfValue(mTalk.onModeChanged.getValue());
    }

    public static int getModeCount() {
        return MODE_OPTIONS == null ? 0 : MODE_OPTIONS.size();
    }

    /**
     * 时间选择器的position
     */
    public int getTimeIndex() {
        // Looks up Operation's current total minutes; a total of 0 or above 15 is not in the table
        // and yields -1.
        return TIME_OPTIONS.indexOfValue(
                mOperation.onTotalTime.getValue());
    }

    /**
     * 热敷强度选择器的position
     */
    public int getHeatIndex() {
        return HEAT_OPTIONS.indexOfValue(mTalk.onHeatChanged.getValue());
    }


    /**
     * 工作模式图标
     */
    public static Drawable getModeDrawable(Context context, boolean isWorking, int index) {
        return
                UI.getResArray(context, isWorking ? R.array.mode_on_drawables : R.array.mode_off_drawables).getDrawable(index);
    }

    /**
     * Falls back to mode_custom_off when the array entry at index is not a resource.
     */
    public static int getModeImage(Context context, boolean isWorking, int index) {
        return
                UI.getResArray(context, isWorking ? R.array.mode_on_drawables : R.array.mode_off_drawables)
                        .getResourceId(index, R.drawable.mode_custom_off);
    }

    /**
     * 强度选择器的position
     */
    public int getStrengthIndex() {
        return STRENGTH_OPTIONS.indexOfValue(mTalk.onStrengthChanged.getValue());
    }

    /**
     * 电量图标的position
     */
    public Bitmap getBatteryImage(Context context, int battery) {
        int[] attrs = new int[]{
                R.attr.actionBarBatteryIcon1, R.attr.actionBarBatteryIcon2,
                R.attr.actionBarBatteryIcon3, R.attr.actionBarBatteryIcon4,
                R.attr.actionBarBatteryIcon5, R.attr.actionBarBatteryIcon6
        };
        // Bands: 87 and up gives the first icon, 75 to 86 the second, 50 to 74 the third, 25 to 49
        // the fourth, 1 to 24 the fifth, and 0 or below the sixth; for example, 60 selects
        // actionBarBatteryIcon3.
        int position = 0;
        if (battery >= 87) {
            position = 0;
        } else if (battery >= 75) {
            position = 1;
        } else if (battery >= 50) {
            position = 2;
        } else if (battery >= 25) {
            position = 3;
        } else if (battery > 0) {
            position = 4;
        } else {
            position = 5;
        }
        return UI.readBitmap(context, UI.getAttributeValue(context, attrs[position]));
    }

    public Boolean isConnected() {
        return BleDeviceManager.getInstance(mContext).onIsConnected.getValue();
    }

    public OperationViewModel(Context context, MassageMode mode, HeatMode heat, int strength, int time) {

        this.mTalk = BleDeviceTalk.getInstance(context);
        BleDeviceManager bleDeviceManager = BleDeviceManager.getInstance(context);

        this.mContext = context;

        mOperation = new Operation(context, mode, heat, strength, time);

        onTotalTime = mOperation.onTotalTime.map(totalTime -> String.format("%s", totalTime));
        // Total minutes are read only when an elapsed value arrives, so a change of total alone
        // emits nothing here. Elapsed time is taken as seconds: with a total of 5 and an elapsed
        // 130, 300 - 130 = 170 seconds, shown as 02 : 50. Elapsed time beyond the total is clamped
        // to 00 : 00.
        onLeftTime = mOperation.onPassTime.map(passTime -> {
            int totalTime = mOperation.onTotalTime.getValue() * 60;
            int leftSeconds = Math.max(totalTime - passTime, 0);
            int leftMinutes = leftSeconds / 60;
            leftSeconds %= 60;
            return String.format("%02d : %02d", leftMinutes, leftSeconds);
        });
        // Each device value becomes its picker position; a value missing from its table maps to
        // -1.
        onMode = mTalk.onModeChanged.map(MODE_OPTIONS::indexOfValue);
        onSettingMode = mTalk.onSettingMode;
        onHeat = mTalk.onHeatChanged.map(HEAT_OPTIONS::indexOfValue);
        onSettingHeat = mTalk.onSettingHeat;
        onStrength = mTalk.onStrengthChanged.map(STRENGTH_OPTIONS::indexOfValue);
        onSettingStrength = mTalk.onSettingStrength;
        onTime = mTalk.onTimeChanged.map(TIME_OPTIONS::indexOfValue);
        onSettingTime = mTalk.onSettingTime;
        // Empty device info falls into the same band as battery 0, which is the last icon.
        onBatteryImage = mTalk.onDeviceInfo.map(info -> {
            DeviceInfo deviceInfo = info.get();
            if (deviceInfo != null) {
                int battery = deviceInfo.getBattery();
                return
                        getBatteryImage(context, battery);
            } else {
                return getBatteryImage(context, 0);
            }
        });
        onDeviceImage = mTalk.onDeviceInfo.map(info -> {
            final int[] attrs = new int[]{
                    R.attr.actionBarDeviceIconOn, R.attr.actionBarDeviceIconOffNeck
                    , R.attr.actionBarDeviceIconOff
            };
            boolean isConnected = mTalk.isConnected();
            boolean isOnTouch = !info.isEmpty() && info.get().isOnTouch();
            // Connected and touching picks the on icon, connected but not touching picks the
            // off-neck icon, and disconnected picks the off icon; touch is ignored when
            // disconnected.
            int position = isConnected ? (isOnTouch ? 0 : 1) : 2;
            int image = UI.getAttributeValue(context, attrs[position]);
            return
                    UI.readBitmap(context, image);
        });
        onDisconnectError = bleDeviceManager.onDisconnectError;
        onIsConnected = bleDeviceManager.onIsConnected;
        onIsPlaying = mTalk.onPlaying;
        onFoundDevice = bleDeviceManager.onFoundDevice;
    }

    public void start() {
        mOperation.start();
    }

    public void stop() {
        mOperation.stop();
    }

    public MassageMode getMode() {
        return mOperation.getMode();
    }

    public void setMode(int modeIndex, boolean send) {
        // SparseArray.get returns null for a position outside 0 to 5, and that null is passed on
        // to Operation.setMode.
        setMode(MODE_OPTIONS.get(modeIndex), send);
    }

    public void setMode(int modeIndex) {
        setMode(modeIndex, true);
    }

    public void setMode(MassageMode mode, boolean send) {
        mOperation.setMode(mode, send);
    }

    public void setMode(MassageMode mode) {
        setMode(mode, true);
    }

    public HeatMode getHeat() {
        return mOperation.getHeat();
    }

    public void setHeat(int heatIndex, boolean send) {
        // A position outside 0 to 3 yields null from HEAT_OPTIONS and passes it on.
        setHeat(HEAT_OPTIONS.get(heatIndex), send);
    }

    public void setHeat(int heatIndex) {
        setHeat(heatIndex, true);
    }

    public void setHeat(HeatMode heat, boolean send) {
        mOperation.setHeat(heat, send);
    }

    public void setHeat(HeatMode heat) {
        setHeat(heat, true);
    }

    public int getStrength() {
        return mOperation.getStrength();
    }

    public void setStrength(int strengthIndex, boolean send) {
        // SparseIntArray.get returns 0 for a missing key, so a position beyond the table sends
        // strength 0.
        mOperation.setStrength(STRENGTH_OPTIONS.get(strengthIndex), send);
    }

    public void setStrength(int strengthIndex) {
        setStrength(strengthIndex, true);
    }
    public void setTime(int timeIndex, boolean send){
        // A position outside 0 to 14 is missing from TIME_OPTIONS and sends 0 minutes.
        mOperation.setTime(TIME_OPTIONS.get(timeIndex), send);
    }
    public void setTime(int timeIndex){
        setTime(timeIndex, true);
    }

    public void shutDown() {
        // Subscribes at once; success is ignored and errors are only logged.
        mTalk.shutDown().subscribe(
                ok -> {
                },
                e -> DLog.e(TAG, String.format("shutDown error: " + e))
        );
    }

    public Observable<Optional<BluetoothDevice>> reconnect() {
        return mOperation.reconnect();
    }

    public Single<Boolean> setLock(Boolean lock, boolean send) {
        return mOperation.setLock(lock, send);
    }

    public boolean isLock() {
        return mTalk.onLockChanged.getValue();
    }

    public Single<Boolean> setMute(boolean mute) {
        // Always passes true for send.
        return mOperation.setMute(mute, true);
    }

    public Single<Boolean> setRefresh(boolean refresh) {
        return mOperation.setRefresh(refresh);
    }
}
