/*
 * Drives one massage session over a shared BleDeviceTalk, keeping the chosen settings in an
 * OperationData and exposing total minutes and elapsed seconds as BehaviorSubjects. Setters send a
 * change to the device when connected and only then update the local copy; otherwise they update
 * it locally. start sends the settings and, once the device reports playing, counts seconds until
 * five seconds before the total, then stops and shuts the device down. The refresh, lock and mute
 * calls return lazy Singles that hook one-shot listeners on the device's change streams,
 * cancelling any earlier listener first.
 */
package com.evvirio.neckmassager.model;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.evvirio.neckmassager.communication.BleDeviceManager;
import com.evvirio.neckmassager.communication.BleDeviceTalk;
import com.evvirio.neckmassager.config.AppConfig;
import com.evvirio.neckmassager.util.AppUtil;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.util.Optional;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

public class Operation {
    public static final String TAG = "Operation";
    private Context mContext;
    private OperationData mOperationData;
    private BleDeviceTalk mTalk;

    /**
     * Total session length in minutes; the countdown multiplies it by 60 on every tick.
     */
    public final BehaviorSubject<Integer> onTotalTime;
    /**
     * Seconds elapsed since playing began; reset to 0 whenever the countdown stops.
     */
    public final BehaviorSubject<Integer> onPassTime;

    /**
     * The current or last one-second counter; disposing it again is harmless.
     */
    private Disposable countdownDisposable;

    public Operation(Context context, MassageMode mode, HeatMode heat, int strength, int time) {
        mTalk = BleDeviceTalk.getInstance(context);
        mContext = context;
        mOperationData = new OperationData(strength, mode, heat, time);

        onTotalTime = BehaviorSubject.createDefault(time);
        onPassTime = BehaviorSubject.createDefault(0);

        // Any report that playing stopped, whatever caused it, ends the countdown and zeroes the
        // elapsed time.
        mTalk.onPlaying.subscribe(isPlaying -> {
            if (!isPlaying) {
                stopCountdown();
                onPassTime.onNext(0);
            }
        });
    }

    public void start() {
        // Stopping first halts the device and disposes the old counter, so two counters never run
        // at once.
        stop();
        // The settings are sent first and the chain below then waits on onPlaying: the wait ends
        // without counting if a value arrives while BleDeviceManager reports no connection, and
        // the first true value starts a counter that emits 0 at once and one more each second on
        // the main thread.
        mTalk.start(mOperationData);
        // count passed seconds once playing starts; shut down shortly before the total time ends
        countdownDisposable =
        mTalk.onPlaying
            .takeWhile(isPlaying ->
                BleDeviceManager.getInstance(mContext).onIsConnected.getValue()
            )
            .filter(isPlaying -> isPlaying)
            .take(1)
            .flatMap( isPlaying ->
                Observable.interval(0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            )
            .doOnDispose(()-> DLog.e(TAG, "countdown disposable!"))
            .subscribe(pass-> {
                onPassTime.onNext(pass.intValue());
                // The limit is read on every tick, so setTime moves the end of a running
                // countdown; 15 minutes gives 15*60-5 = 895, so the device is stopped and shut
                // down on tick 895.
                if (pass >= onTotalTime.getValue() * 60 - 5) {
                    DLog.e(TAG, String.format("countdown pass: %d, total: %d", pass, onTotalTime
                            .getValue() *
                    60));
                    // stop disposes this very counter, so no later tick repeats the shutdown.
                    stop();
                    mTalk.shutDown().subscribe(ok -> {},
                            error -> DLog.e(TAG, String.format("shutDown error: " + error.getMessage())));
                }
            });
    }

    public void stop() {
        mTalk.stop();
        stopCountdown();
    }

    private void stopCountdown() {
        // Elapsed time is zeroed before disposing, so listeners see 0 even when no counter was
        // running.
        onPassTime.onNext(0);
        if (countdownDisposable != null) {
            countdownDisposable.dispose();
        }
    }

    public MassageMode getMode() {
        return mOperationData.getMode();
    }

    /**
     * With send true and a connection, the local mode changes only after the device answers, and a
     * failed send is logged and keeps the old mode; otherwise the change stays local. setHeat and
     * setStrength follow the same rule.
     */
    public void setMode(MassageMode mode, boolean send) {
        if (mTalk.onIsConnected.getValue() && send) {
            mTalk.setMode(mode)
                .subscribe(response -> mOperationData.setMode(mode),
                error -> DLog.e(TAG, String.format("setMode error: " + error.getMessage())));
        } else {
            mOperationData.setMode(mode);
        }
    }

    public void setMode(MassageMode mode) {
        setMode(mode, true);
    }

    public HeatMode getHeat() {
        return mOperationData.getHeat();
    }

    public void setHeat(HeatMode heat, boolean send) {
        if (mTalk.onIsConnected.getValue() && send) {
            mTalk.setHeat(heat)
                .subscribe(response -> mOperationData.setHeat(heat),
                error -> DLog.e(TAG, String.format("setHeat error: " + error.getMessage())));
        } else {
            mOperationData.setHeat(heat);
        }
    }

    public void setHeat(HeatMode heat) {
        setHeat(heat, true);
    }

    public int getStrength() {
        return mOperationData.getStrength();
    }

    public void setStrength(int strength, boolean send) {
        if (mTalk.onIsConnected.getValue() && send) {
            mTalk.setStrength(strength)
                .subscribe(response -> mOperationData.setStrength(strength),
                error -> DLog.e(TAG, String.format("setStrength error: " + error.getMessage())));
        } else {
            mOperationData.setStrength(strength);
        }
    }

    public void setStrength(int strength) {
        setStrength(strength, true);
    }

    public void setTime(int time, boolean send) {
        if (mTalk.onIsConnected.getValue() && send) {
            // In refresh mode a time change first leaves it: the pending refresh listener is
            // cancelled, refresh is turned off on the device and the massage is started afresh.
            if (mTalk.onRefreshChanged.getValue()) {
                cancelRefreshStart();
                mTalk.setRefresh(false).subscribe(ok -> {},
                        error -> DLog.e(TAG, String.format("setRefresh error: " + error.getMessage())));
                start();
            }
            mTalk.setTime(time)
                .doOnDispose(()-> DLog.e(TAG, String.format("setTime disposed")))
                .subscribe(response -> {
                    mOperationData.setTime(time);
                    onTotalTime.onNext(time);
                    // Re-emitting the same elapsed value lets listeners recompute against the new
                    // total; at 120 s, changing 15 to 10 minutes moves the end from tick 895 to
                    // 595.
                    onPassTime.onNext(onPassTime.getValue());
                }, error -> DLog.e(TAG, String.format("setTime error: " + error.getMessage())));
        } else {
            mOperationData.setTime(time);
            onTotalTime.onNext(time);
            onPassTime.onNext(onPassTime.getValue());
        }
    }

    public void setTime(int time) {
        setTime(time, true);
    }

    public Observable<Optional<BluetoothDevice>> reconnect() {
        // Without a saved device address it emits a single empty Optional instead of trying to
        // connect.
        if (AppUtil.getLastDeviceMac(mContext) == null)
            return Observable.just(Optional.empty());

        return BleDeviceManager.getInstance(mContext)
                .reconnect(AppUtil.getLastDeviceMac(mContext), AppConfig.RECONNECT_TIMEOUT, TimeUnit.SECONDS);
    }

    /**
     * The one-shot listener left by setRefresh; null when none is pending.
     */
    private Disposable mRefreshStartDisposable;

    /**
     * Nothing is sent until the Single is subscribed. After the device accepts the change, the
     * countdown stops and the next value from onRefreshChanged starts the massage with the current
     * settings when refresh is on, or stops it when off.
     */
    public Single<Boolean> setRefresh(boolean refresh) {
        return mTalk
                .setRefresh(refresh)
                .doOnSubscribe(disposable-> cancelRefreshStart())
                .doOnSuccess(response -> {
                    stopCountdown();
                    // start or stop the massage once the refresh change is received
                    mRefreshStartDisposable = mTalk.onRefreshChanged.take(1).subscribe(value-> {
                        if (refresh) {
                            DLog.e(TAG, String.format("设置提神%b完毕，开始按摩", refresh));
                            mTalk.start(mOperationData);
                        }
                        else {
                            DLog.e(TAG, String.format("设置提神%b完毕，停止按摩", refresh));
                            mTalk.stop();
                        }
                        // The listener clears itself after its single value, so a later cancel
                        // finds nothing to dispose.
                        cancelRefreshStart();
                    });
                });
    }

    private void cancelRefreshStart() {
        if (mRefreshStartDisposable != null) {
            mRefreshStartDisposable.dispose();
            mRefreshStartDisposable = null;
        }
    }

    private Disposable mLockStartDisposable;

    public Single<Boolean> setLock(boolean lock, boolean send) {
        // Disconnected or with send false, the value is pushed straight into onLockChanged as if
        // the device had reported it, and success is returned without sending.
        if (!mTalk.onIsConnected.getValue() || !send) {
            mTalk.onLockChanged.onNext(lock);
            return Single.just(true);
        }

        return mTalk
                .setLock(lock)
                .doOnSubscribe(disposable-> {
                    cancelLockStart();
                    mLockStartDisposable = mTalk.onLockChanged.take(1).subscribe(value-> {
                        DLog.e(TAG, String.format("设置老人锁%b完毕", lock));
                        cancelLockStart();
                    });
                }).doOnSuccess(result -> {
                    // Only a successful lock change stops the countdown; the device is not told to
                    // stop here.
                    stopCountdown();
                });
    }

    private void cancelLockStart() {
        if (mLockStartDisposable != null) {
            mLockStartDisposable.dispose();
            mLockStartDisposable = null;
        }
    }


    private Disposable mMuteStartDisposable;

    public Single<Boolean> setMute(boolean mute, boolean send) {
        if (!mTalk.onIsConnected.getValue() || !send) {
            // Same local path as setLock: the value goes into onMuteChanged and true is returned
            // without sending.
            mTalk.onMuteChanged.onNext(mute);
            return Single.just(true);
        }

        return mTalk
                .setMute(mute)
                .doOnSubscribe(disposable-> {
                    cancelMuteStart();
                    // Armed before sending, like the lock listener, and only logs and clears
                    // itself; a successful mute leaves the countdown running.
                    mMuteStartDisposable = mTalk.onMuteChanged.take(1).subscribe(value-> {
                        DLog.e(TAG, String.format("设置静音%b完毕", mute));
                        cancelMuteStart();
                    });
                }).doOnSuccess(result -> {
                });
    }

    private void cancelMuteStart() {
        if (mMuteStartDisposable != null) {
            mMuteStartDisposable.dispose();
            mMuteStartDisposable = null;
        }
    }
}
