/*
 * Keeps one shared controller for the massager: setters become two-byte writes on the OPERATION
 * characteristic, and the device state is mirrored into BehaviorSubjects that observers read. Most
 * setters raise their onSettingX flag, write through setParams, and on success schedule a timer
 * that clears the flag and publishes the value after AppConfig.SETTING_PARAM_DELAY. The connection
 * stream comes from BleDeviceManager: a non-empty connection starts parsing INFO notifications
 * into DeviceInfo, while an empty one or a disconnect error cancels pending timers and resets
 * state. start writes mode, heat, strength and time in that order on one connection before marking
 * playback.
 */
package com.evvirio.neckmassager.communication;

import android.content.Context;

import com.evvirio.neckmassager.config.AppConfig;
import com.evvirio.neckmassager.model.DeviceInfo;
import com.evvirio.neckmassager.model.HeatMode;
import com.evvirio.neckmassager.model.MassageMode;
import com.evvirio.neckmassager.model.OperationData;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.util.Optional;
import com.polidea.rxandroidble2.RxBleConnection;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BleDeviceTalk {
  public static final String TAG = "BleDeviceTalk";
  private static BleDeviceTalk sInstance;
  private BleDeviceManager mBleManager;

  /**
   * Each onSettingX subject is true while a write for that setting or its settle timer is pending;
   * the paired changed subject receives the value when the timer fires, or at once when the setter
   * runs while disconnected.
   */
  public final BehaviorSubject<Boolean> onSettingHeat = BehaviorSubject.createDefault(false);
  public final BehaviorSubject<HeatMode> onHeatChanged = BehaviorSubject.createDefault(HeatMode.NONE);

  public final BehaviorSubject<Boolean> onSettingMode = BehaviorSubject.createDefault(false);
  public final BehaviorSubject<MassageMode> onModeChanged = BehaviorSubject.createDefault(MassageMode.CUSTOM);

  public final BehaviorSubject<Boolean> onSettingStrength = BehaviorSubject.createDefault(false);
  public final BehaviorSubject<Integer> onStrengthChanged = BehaviorSubject.createDefault(1);

  public final BehaviorSubject<Boolean> onSettingRefresh = BehaviorSubject.createDefault(false);
  public final BehaviorSubject<Boolean> onRefreshChanged = BehaviorSubject.createDefault(false);

  public final BehaviorSubject<Boolean> onSettingLock = BehaviorSubject.createDefault(false);
  public final BehaviorSubject<Boolean> onLockChanged = BehaviorSubject.createDefault(false);

  public final BehaviorSubject<Boolean> onSettingMute = BehaviorSubject.createDefault(false);
  public final BehaviorSubject<Boolean> onMuteChanged = BehaviorSubject.createDefault(false);

  public final BehaviorSubject<Boolean> onSettingTime = BehaviorSubject.createDefault(false);
  public final BehaviorSubject<Integer> onTimeChanged = BehaviorSubject.createDefault(1);

  /**
   * Shares BleDeviceManager's subject, so isConnected reads the manager's current state with no
   * copy to keep in sync.
   */
  public final BehaviorSubject<Boolean> onIsConnected;
  public final BehaviorSubject<Boolean> onPlaying = BehaviorSubject.createDefault(false);
  public final BehaviorSubject<Optional<DeviceInfo>> onDeviceInfo = BehaviorSubject.createDefault(Optional.empty());

  /**
   * Only non-empty connections reach this stream; every user applies take(1), so each write or
   * notification setup binds to a single connection.
   */
  private Observable<RxBleConnection> mConnection;
  private Disposable mInfoDisposable;
  private Disposable startDisposable;

  /**
   * Holds the two manager subscriptions made in the constructor.
   */
  private List<Disposable> mDisposables;
  // 模式调整的延迟
  private Disposable mModeDelayDisposable;
  /**
   * Each of these holds one setting's pending settle timer; disposing it stops a stale value from
   * being published after a newer write or a lost connection.
   */
  private Disposable mHeatDelayDisposable;
  private Disposable mStrengthDelayDisposable;
  private Disposable mLockDelayDisposable;
  private Disposable mRefreshDelayDisposable;
  private Disposable mTimeDelayDisposable;
  private Disposable mMuteDelayDisposable;

  /**
   * Guards every write: setParams and the setters use it to choose between writing and applying
   * values locally.
   */
  public Boolean isConnected() {
    return this.onIsConnected.getValue();
  }

  /**
   * The context is used only by the call that creates the instance; later calls ignore it.
   */
  public static BleDeviceTalk getInstance(Context context) {
    if(sInstance == null) {
      synchronized (BleDeviceTalk.class) {
        sInstance = new BleDeviceTalk(context);
      }
    }

    return sInstance;
  }

  private BleDeviceTalk(Context context) {
    this.mBleManager = BleDeviceManager.getInstance(context);
    this.onIsConnected = this.mBleManager.onIsConnected;

    // doOnError only logs, so an error still reaches each subscriber of mConnection.
    this.mConnection = this.mBleManager.onConnection
            .filter(Optional::isNonempty)
            .map(Optional::get)
            .doOnError(e -> DLog.e(TAG, "talk onConnection error: " + e.getMessage()));

    // An empty Optional means the link is gone and state is reset; a non-empty one restarts INFO
    // listening on the new connection.
    this.mDisposables = Arrays.asList(
      this.mBleManager.onConnection.subscribe(
          connection -> {
            if(connection.isEmpty()) {
              dealWithLostConnection();
            } else {
              startListenInfo();
            }
          }
      ),
      this.mBleManager.onDisconnectError.subscribe(
          mac -> {
            // stop still sends its command here only if isConnected reports true at this point.
            dealWithLostConnection();
            stop();
          }
      )
    );

  }

  public void disconnect() {

  }

  /**
   * Each timer is cancelled before its flag is cleared, so no pending timer can publish an old
   * value after the reset; stop then ends playback and any start chain.
   */
  private void dealWithLostConnection() {
    DLog.e(TAG, "dealWithLostConnection!");
    this.onPlaying.onNext(false);

    this.onDeviceInfo.onNext(Optional.empty());
    this.onLockChanged.onNext(false);
    this.onRefreshChanged.onNext(false);
    this.cancelModeDelay();
    this.onSettingMode.onNext(false);
    this.cancelHeatDelay();
    this.onSettingHeat.onNext(false);
    this.cancelStrengthDelay();
    this.onSettingStrength.onNext(false);
    this.cancelLockDelay();
    this.onSettingLock.onNext(false);
    this.cancelRefreshDelay();
    this.onSettingRefresh.onNext(false);
    this.cancelTimeDelay();
    this.onSettingTime.onNext(false);
    this.stopListenInfo();
    this.stop();
  }

  private void startListenInfo() {
    // Disposing the previous subscription first keeps at most one INFO notification stream alive
    // across reconnects.
    this.stopListenInfo();

    DLog.e(TAG, "startListenInfo...");
    // The inner flatMap flattens the notification Observable of byte arrays; throttleLatest passes
    // at most one array per DEVICE_INFO_UPDATE_INTERVAL milliseconds, keeping the newest, on the
    // main thread.
    this.mInfoDisposable = this.mConnection
        .take(1)
        .flatMap(connection ->
            connection.setupNotification(MassagerCharacteristic.INFO.getValue())
        )
        .flatMap(notification -> notification)
        .throttleLatest(AppConfig.DEVICE_INFO_UPDATE_INTERVAL, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
        .subscribe(
            bytes -> {
              DeviceInfo info = new DeviceInfo(bytes);
              this.onDeviceInfo.onNext(Optional.of(info));
            },
            error -> {
              // An error ends this subscription; listening resumes only when a new non-empty
              // connection arrives.
              DLog.e(TAG, "startListenInfo error: " + error.getMessage());
            }
        );


  }

  private void stopListenInfo() {
    DLog.e(TAG, "stopListenInfo...");
    // Emitting empty even when no subscription exists lets observers drop info from an earlier
    // connection.
    this.onDeviceInfo.onNext(Optional.empty());
    if(this.mInfoDisposable != null) {
      this.mInfoDisposable.dispose();
    }
  }

  /**
   * Each flatMap hands the connection to the next, so the four writes run one after another; if
   * any write fails, the remaining writes are skipped and onPlaying is left as it was.
   */
  public void start(OperationData data) {
    UUID operationUuid = MassagerCharacteristic.OPERATION.getValue();

    this.startDisposable = this.mConnection.take(1).flatMap(
        connection -> {
          byte[] modeData = data.getModeData();
          DLog.e(TAG, "1 set mode, data: " + modeData);
          return connection
              .writeCharacteristic(operationUuid, modeData)
              .toObservable()
              .map(ignored -> connection);
        }
    ).flatMap(
        connection -> {
          byte[] heatData = data.getHeatData();
          DLog.e(TAG, "2 set heat, data: " + heatData);
          return connection
              .writeCharacteristic(operationUuid, heatData)
              .toObservable()
              .map(ignored -> connection);
        }
    ).flatMap(
        connection -> {
          byte[] strengthData = data.getStrengthData();
          DLog.e(TAG, "3 set strength, data: " + strengthData);
          return connection
              .writeCharacteristic(operationUuid, strengthData)
              .toObservable()
              .map(ignored -> connection);
        }
    ).flatMap(
        connection -> {
          byte[] timeData = data.getTimeData();
          DLog.e(TAG, "4 set time data: " + data.getTime());
          return connection
              .writeCharacteristic(operationUuid, timeData)
              .toObservable();
        }
    ).subscribe(
        result -> {
          // Only the time write's result reaches here, so playback is marked only after all four
          // writes succeed.
          this.onPlaying.onNext(true);
        },
        error -> {
          DLog.e(TAG, String.format("start errro: " + error.getMessage()));
        }
    );

  }

  /**
   * The stop frame is fire-and-forget: its result is ignored and only an error is logged.
   */
  public void stop() {
    if(this.isConnected()) {
      DLog.ce(TAG, "send stop command");
      this.setParams(new byte[]{(byte) 0xf2, 0x06}).subscribe(
          result -> {},
          error -> DLog.e(TAG, "stop error: " + error.getMessage())
      );
    }
    // Disposing the start chain keeps an unfinished start from setting onPlaying to true after
    // this stop.
    if(this.startDisposable != null) {
      this.startDisposable.dispose();
    }
    this.onPlaying.onNext(false);
    this.onRefreshChanged.onNext(false);
  }

  /**
   * Returns a cold Single, so nothing is written until it is subscribed. It yields false when
   * disconnected or when the connection stream completes empty, true after a write, and an error
   * if the write fails. params needs at least two bytes because the log reads params[1].
   */
  public Single<Boolean> setParams(byte[] params) {
    if(!this.isConnected()) return Single.just(false);
    return this.mConnection
        .take(1)
        .flatMap(connection -> {
          DLog.e(TAG, "setParams, flag: " + params[0] + ", value: " + params[1]);
          return connection
              .writeCharacteristic(MassagerCharacteristic.OPERATION.getValue(), params)
              .doOnError(error -> DLog.e(TAG, String.format("write char error: " + error)))
              .toObservable();
        })
        .map(result -> true)
        .single(false);
  }

  // 模式
  public Single<Boolean> setMode(MassageMode mode) {
    // There is no disconnected branch: setParams then yields false, doOnSuccess still runs, so the
    // mode is published locally and the timer still clears the flag.
    DLog.e(TAG, "setMode: " + mode + " value: " + mode.getByte());
    this.onSettingMode.onNext(true);
    return this.setParams(mode.getData())
        .doOnSuccess(ok -> {
          this.cancelModeDelay();
          // When the timer fires it clears the flag, publishes the mode again and resets strength
          // to 1; that reset is subscribed here and only its errors are logged.
          this.mModeDelayDisposable = Observable.just(true)
            .delay(AppConfig.SETTING_PARAM_DELAY, TimeUnit.MILLISECONDS)
            .subscribe(ignored -> {
              this.onSettingMode.onNext(false);
              this.onModeChanged.onNext(mode);
              this.setStrength(1).subscribe(result -> {},
                  error -> DLog.e(TAG, "reset strength error: " + error.getMessage()));
            });
          // Runs right after the timer is scheduled, so observers see the new mode before the
          // settle delay ends.
          this.onModeChanged.onNext(mode);
        });
  }

  private void cancelModeDelay() {
    if(this.mModeDelayDisposable != null) {
      this.mModeDelayDisposable.dispose();
      this.mModeDelayDisposable = null;
    }
  }

  // 设置加热值
  public Single<Boolean> setHeat(HeatMode mode) {
    // Unlike setLock and setRefresh, a disconnected call applies the heat mode locally and returns
    // true.
    DLog.e(TAG, "setHeat: " + mode + " value: " + mode.getByte());
    // 蓝牙没有连接，就直接设置
    if(!this.isConnected()) {
      this.onSettingHeat.onNext(false);
      this.onHeatChanged.onNext(mode);
      return Single.just(true);
    }

    this.onSettingHeat.onNext(true);
    return this.setParams(mode.getData())
        .doOnSuccess(ok -> {
          this.cancelHeatDelay();
          this.mHeatDelayDisposable = Observable.just(true)
              .delay(AppConfig.SETTING_PARAM_DELAY, TimeUnit.MILLISECONDS)
              .subscribe(ignored -> {
                this.onSettingHeat.onNext(false);
                this.onHeatChanged.onNext(mode);
              });
        });
  }

  private void cancelHeatDelay() {
    if(this.mHeatDelayDisposable != null) {
      this.mHeatDelayDisposable.dispose();
      this.mHeatDelayDisposable = null;
    }
  }

  // 力度
  public Single<Boolean> setStrength(int value) {
    // For example, setStrength(3) writes {0xf3, 0x03}; the cast keeps only the low 8 bits of
    // value.
    DLog.ce(TAG, "setStrength: " + value);
    if(!this.isConnected()) {
      this.onSettingStrength.onNext(false);
      this.onStrengthChanged.onNext(value);
      return Single.just(true);
    }
    this.onSettingStrength.onNext(true);
    return this.setParams(new byte[] {(byte) (0xf3), (byte) value})
        .doOnSuccess(ok -> {
          this.cancelStrengthDelay();
          this.mStrengthDelayDisposable = Observable.just(true)
              .delay(AppConfig.SETTING_PARAM_DELAY, TimeUnit.MILLISECONDS)
              .subscribe(ignored -> {
                this.onSettingStrength.onNext(false);
                this.onStrengthChanged.onNext(value);
              });
        });
  }

  private void cancelStrengthDelay() {
    if(this.mStrengthDelayDisposable != null) {
      this.mStrengthDelayDisposable.dispose();
      this.mStrengthDelayDisposable = null;
    }
  }

  // 锁机
  public Single<Boolean> setLock(boolean enabled) {
    // When disconnected, the lock state is forced to false whatever enabled is, and the call
    // returns false.
    if(!this.isConnected()) {
      this.onSettingLock.onNext(false);
      this.onLockChanged.onNext(false);
      return Single.just(false);
    }
    this.onSettingLock.onNext(true);
    return this.setParams(new byte[] {(byte) 0xf5, (byte) (enabled ? 1 : 0)})
        .doOnSuccess(ok -> {
          this.cancelLockDelay();
          DLog.e(TAG, String.format("setLock %b ok", enabled));
          this.mLockDelayDisposable = Observable.just(true)
              .delay(AppConfig.SETTING_PARAM_DELAY, TimeUnit.MILLISECONDS)
              .subscribe(ignored -> {
                this.onSettingLock.onNext(false);
                this.onLockChanged.onNext(enabled);
              });
        });
  }

  private void cancelLockDelay() {
    if(this.mLockDelayDisposable != null) {
      this.mLockDelayDisposable.dispose();
      this.mLockDelayDisposable = null;
    }
  }

  /**
   * Same shape as setLock with flag 0xf6: true writes {0xf6, 0x01}, and while disconnected the
   * refresh state is forced to false.
   */
  public Single<Boolean> setRefresh(boolean enabled) {
    if(!this.isConnected()) {
      this.onSettingRefresh.onNext(false);
      this.onRefreshChanged.onNext(false);
      return Single.just(false);
    }
    this.onSettingRefresh.onNext(true);
    return this.setParams(new byte[] {(byte) 0xf6, (byte) (enabled ? 1 : 0)})
        .doOnSuccess(ok -> {
          this.cancelRefreshDelay();
          DLog.e(TAG, String.format("setRefresh %b ok", enabled));
          this.mRefreshDelayDisposable = Observable.just(true)
              .delay(AppConfig.SETTING_PARAM_DELAY, TimeUnit.MILLISECONDS)
              .subscribe(ignored -> {
                this.onSettingRefresh.onNext(false);
                this.onRefreshChanged.onNext(enabled);
              });
        });
  }

  private void cancelRefreshDelay() {
    if(this.mRefreshDelayDisposable != null) {
      this.mRefreshDelayDisposable.dispose();
      this.mRefreshDelayDisposable = null;
    }
  }

  // 关机
  public Single<Boolean> shutDown() {
    // The shutdown frame is written only when connected; otherwise false is returned with no
    // write.
    if(this.isConnected()) {
      return setParams(new byte [] {(byte) 0xf1, 0x05}).doOnSuccess(ok -> {
        DLog.e(TAG, String.format("shutDown complete"));
        // Runs whenever the write Single succeeds, including a false result from an empty
        // connection stream; a write error skips it.
        mBleManager.cancelConnect(null);
      });
    } else {
      return Single.just(false);
    }
  }

  // 时间
  public Single<Boolean> setTime(int time) {
    // While disconnected the time is applied locally but false is returned, unlike setHeat which
    // returns true.
    if(!this.isConnected()) {
      this.onSettingTime.onNext(false);
      this.onTimeChanged.onNext(time);
      return Single.just(false);
    }
    this.onSettingTime.onNext(true);
    // The cast keeps the low 8 bits, so for example time 300 is sent as 44 (300 minus 256).
    return this.setParams(new byte[] {(byte) 0xf7, (byte) time})
        .doOnSuccess(ok -> {
          this.cancelTimeDelay();
          DLog.e(TAG, String.format("setTime %b ok", ok));
          this.mTimeDelayDisposable = Observable.just(true)
              .delay(AppConfig.SETTING_PARAM_DELAY, TimeUnit.MILLISECONDS)
              .subscribe(ignored -> {
                this.onSettingTime.onNext(false);
                this.onTimeChanged.onNext(time);
              });
        });
  }

  private void cancelTimeDelay() {
    if(this.mTimeDelayDisposable != null) {
      this.mTimeDelayDisposable.dispose();
      this.mTimeDelayDisposable = null;
    }
  }

  // 静音切换
  public Single<Boolean> setMute(boolean enabled) {
    // The sent value is inverted: enabled writes {0xf8, 0x00}, disabled writes {0xf8, 0x01}, while
    // onMuteChanged receives enabled unchanged.
    if(isConnected()) {
      this.onSettingMute.onNext(true);
      return this.setParams(new byte[] {(byte) 0xf8, (byte) (enabled? 0: 1)})
          .doOnSuccess(ok -> {
            this.cancelMuteDelay();
            DLog.e(TAG, String.format("setMute: %b, ok: %b", enabled, ok));
            this.mMuteDelayDisposable = Observable.just(true)
                .delay(AppConfig.SETTING_PARAM_DELAY, TimeUnit.MILLISECONDS)
                .subscribe(ignored -> {
                  this.onSettingMute.onNext(false);
                  this.onMuteChanged.onNext(enabled);
                });
          });
    } else {
      this.onSettingMute.onNext(false);
      this.onMuteChanged.onNext(enabled);
      return Single.just(false);
    }
  }

  private void cancelMuteDelay() {
    if(this.mMuteDelayDisposable != null) {
      this.mMuteDelayDisposable.dispose();
      this.mMuteDelayDisposable = null;
    }
  }

}
