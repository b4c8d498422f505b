/*
 * Runs the massager's operation screen. The mode carousel, the time and strength wheels, the heat
 * wheel and three heat buttons send user choices into OperationViewModel. Updates flow back to the
 * views through two groups of subscriptions. bindOnCreate makes the first group once, after the
 * first layout has produced the popup, and it lives until onDestroy in mDisposables. bindOnStart
 * and syncDevice make the second group on each onStart, and it lives until onStop in
 * mResetDisposables. This second group copies device reports into the views and then into the view
 * model, skipping any value that arrives while the view model reports that setting as in progress.
 */
package com.evvirio.neckmassager.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.activity.ScannerActivity;
import com.evvirio.neckmassager.communication.AppEvent;
import com.evvirio.neckmassager.communication.BleDeviceManager;
import com.evvirio.neckmassager.communication.BleDeviceTalk;
import com.evvirio.neckmassager.communication.RxPublisher;
import com.evvirio.neckmassager.model.DeviceInfo;
import com.evvirio.neckmassager.model.HeatMode;
import com.evvirio.neckmassager.model.MassageMode;
import com.evvirio.neckmassager.util.AppUtil;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.util.Features;
import com.evvirio.neckmassager.util.Optional;
import com.evvirio.neckmassager.util.UI;
import com.evvirio.neckmassager.view.WheelView;
import com.evvirio.neckmassager.viewModel.OperationViewModel;
import com.jakewharton.rxbinding3.view.RxView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mikepenz.iconics.view.IconicsImageButton;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;
import com.techdew.lib.HorizontalWheel.AbstractWheel;
import com.techdew.lib.HorizontalWheel.ArrayWheelAdapter;
import com.techdew.lib.HorizontalWheel.HorizontalView;
import com.techdew.lib.HorizontalWheel.OnWheelScrollListener;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class OperationFragment extends BaseFragment {
    public static final String TAG = "OperationFragment";

    protected OperationViewModel mViewModel;

    /**
     * Filled by bindOnCreate and the reconnect subscription; unbindOnCreate disposes every entry
     * and sets the list to null.
     */
    protected List<Disposable> mDisposables;
    /**
     * Exists only between onStart and onStop; syncDevice adds to it, so bindOnStart must create it
     * first.
     */
    protected List<Disposable> mResetDisposables;
    protected BleDeviceTalk mTalk;
    /**
     * Holds the running automatic reconnect chain; autoReconnect disposes any previous chain
     * before starting a new one, so at most one runs at a time.
     */
    protected Disposable mReconnectDisposable;

    @BindView(R.id.heat_picker)
    HorizontalView mHeatPicker;

    @BindView(R.id.mode_picker)
    DiscreteScrollView mModePicker;

    @BindView(R.id.time_picker)
    WheelView<Integer> mTimePicker;

    @BindView(R.id.strength_picker)
    WheelView<Integer> mStrengthPicker;

    @BindView(R.id.start_button)
    ImageButton mStartButton;

    @BindView(R.id.refresh_button)
    Button mRefreshButton;

    @BindView(R.id.elder_lock_button)
    Button mLockButton;

    @BindView(R.id.lock_mask)
    ViewGroup mLockMaskView;

    @BindView(R.id.big_lock_button)
    IconicsImageButton mBigLockButton;

    @BindView(R.id.left_time_text)
    TextView mLeftTimeText;

    /**
     * Built lazily by initPopup after layout. It stays null while the device icon is too close to
     * the left edge, and bindOnCreate waits for it.
     */
    Balloon mPopup;
    /**
     * These three icons belong to the hosting activity's layout, not to rootView, so onCreateView
     * looks them up through getActivity().
     */
    ImageView mBatteryImage;
    ImageView mDeviceImage;
    ImageView mMoreImage;
    /**
     * Null while hidden, so showHud either creates the HUD or only relabels it.
     */
    KProgressHUD mHud;

    /**
     * Keeps bindOnCreate to a single run, even though the layout listener fires on every layout
     * pass; unbindOnCreate resets it.
     */
    private boolean mBoundOnCreate = false;

    public static OperationFragment newInstance() {
        OperationFragment fragment = new OperationFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public OperationFragment() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(R.string.operation_title);

        // The shared BLE link is obtained with the application context rather than the activity.
        mTalk = BleDeviceTalk.getInstance(getActivity().getApplicationContext());
        // Starting state before any device report arrives; syncDevice later overwrites heat, mode,
        // strength, time and lock from the device.
        mViewModel = new OperationViewModel(getActivity(), MassageMode.CUSTOM, HeatMode.NONE,
                1, 5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(getLayoutResId(), container, false);
        // Fills the @BindView fields; initPickers and initHeatButtons below read them, so this
        // call must come first.
        ButterKnife.bind(this, rootView);

        initPickers();

        mBatteryImage = getActivity().findViewById(R.id.battery_image);
        mDeviceImage = getActivity().findViewById(R.id.device_image);
        mMoreImage = getActivity().findViewById(R.id.more_image);
        mBatteryImage.setVisibility(View.VISIBLE);
        mDeviceImage.setVisibility(View.VISIBLE);
        mMoreImage.setVisibility(View.GONE);

        // 布局完成后才能取得设备图标位置，据此创建弹出菜单
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            initPopup();
            if (!mBoundOnCreate && mPopup != null) {
                bindOnCreate();
                mBoundOnCreate = true;
            }
        });

        initHeatButtons(rootView); // 初始化加热按钮

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Connects the UI to the view model, the BLE link and the app event bus, and collects every
     * subscription in mDisposables. The popup must already exist, because disconnectError and
     * connectionChanged write into its bottom text.
     */
    protected void bindOnCreate() { // Create时绑定
        if (mDisposables == null) {
            mDisposables = new ArrayList<>();
        }
        mDisposables.addAll(Arrays.asList(
            mViewModel.onDisconnectError.observeOn(AndroidSchedulers.mainThread()).subscribe(this::disconnectError), // 断开连接时

            mViewModel.onIsConnected.observeOn(AndroidSchedulers.mainThread()).subscribe(this::connectionChanged),

            RxView.clicks(mStartButton).subscribe(aVoid -> { // 启动按钮点击时
                // While disconnected, a click only shows a toast and sends nothing.
                if (!mTalk.isConnected()) {
                    UI.toast(getActivity(), R.string.not_connected);
                    return;
                }
                // A selected button means playing, so a click stops the device. Starting does not
                // select the button here; the selection comes back through onIsPlaying.
                if (!mStartButton.isSelected()) {
                    mViewModel.start();
                } else {
                    mViewModel.stop();
                    mStartButton.setSelected(false);
                }
            }),

            RxView.clicks(mDeviceImage).subscribe(aVoid -> { // 点击设备图像时，显示弹出菜单
                mPopup.showAlignBottom(mDeviceImage, 0, 15);
            }),

            // 显示倒计时
            mViewModel.onLeftTime.observeOn(AndroidSchedulers.mainThread()).subscribe(leftTime -> mLeftTimeText.setText(leftTime)),

            RxPublisher.getInstance().onMessage.filter(message -> message.getMessage().equals(AppEvent.SELECT_MODE))
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(msg -> { // 模式选择
                        // ModeAdapter publishes the clicked position as the event content. The
                        // cast needs an Integer, and both the view model and the carousel are
                        // moved to that index.
                        int pos = (Integer)msg.getContent();
                        mViewModel.setMode(pos);
                        DLog.e(TAG, String.format("mode index: %d, scroll indx: %d", pos, pos > 0 ? pos : 0));
                        mModePicker.smoothScrollToPosition(pos);
            }),

            mViewModel.onBatteryImage.observeOn(AndroidSchedulers.mainThread()).subscribe(mBatteryImage::setImageBitmap), // 更新电池信息
            mViewModel.onDeviceImage.observeOn(AndroidSchedulers.mainThread()).subscribe(mDeviceImage::setImageBitmap), // 更新设备图标

            mViewModel.onIsPlaying.observeOn(AndroidSchedulers.mainThread()).subscribe(mStartButton::setSelected),  // 更新工作状态

            // 刷新开关
            RxView.clicks(mRefreshButton).subscribe(aVoid -> {
                if (!mTalk.isConnected()) {
                    UI.toast(getActivity(), R.string.not_connected);
                    return;
                }
                // Asks for the opposite state, but the button changes only when the device call
                // succeeds; on error it keeps its old state and the error is logged.
                boolean enabled = !mRefreshButton.isSelected();
                mViewModel.setRefresh(enabled)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe( ok -> mRefreshButton.setSelected(enabled),
                                err -> DLog.e(TAG, String.format("set refresh error: %s", err.getMessage())));
            }),

            // 锁屏开关
            RxView.clicks(mLockButton).subscribe(aVoid -> {
                if (!mTalk.isConnected()) {
                    UI.toast(getActivity(), R.string.not_connected);
                    return;
                }
                // enabled is fixed at click time, so confirming the dialog applies the state
                // chosen when the button was pressed. Cancelling does nothing.
                boolean enabled = !mLockButton.isSelected();
                UI.alert(getActivity(), R.string.tip, enabled ? R.string.lock_warn_msg : R.string.unlock_warn_msg,
                        dialog -> {
                            // On confirm: set the lock. If that succeeds, shut the device down,
                            // delay the shutdown result by 800 ms, then tell the user to restart
                            // the device.
                            mViewModel.setLock(enabled, true)
                                    .observeOn(AndroidSchedulers.mainThread()).subscribe(ok -> {
                                DLog.e(TAG, String.format("set lock enabled: %b, ok: %b", enabled, ok));
                                mTalk.shutDown().delay(800, TimeUnit.MILLISECONDS)
                                        .observeOn(AndroidSchedulers.mainThread()).subscribe( it -> {
                                    UI.alert(getActivity(), R.string.tip, R.string.restart_after_lock_msg);
                                }, err -> DLog.e(TAG, String.format("shutdown after lock error: %s", err.getMessage())));
                            }, err -> DLog.e(TAG, String.format("set lock error: %s", err.getMessage())));
                        }, dialog -> {});
            }),

            // 更新锁屏状态
            mTalk.onLockChanged.observeOn(AndroidSchedulers.mainThread()).subscribe(lockEnabled -> {
                // The lock state drives both the toggle's selection and whether the mask view is
                // shown.
                mLockButton.setSelected(lockEnabled);
                mLockMaskView.setVisibility(lockEnabled ? View.VISIBLE : View.GONE);
            }),

            // 更新刷新状态
            mTalk.onRefreshChanged.observeOn(AndroidSchedulers.mainThread()).subscribe(refreshEnabled -> {
                mRefreshButton.setSelected(refreshEnabled);
            }),

            // 解锁按钮
            RxView.clicks(mBigLockButton).subscribe(aVoid -> {
                UI.alert(getActivity(), R.string.tip, R.string.unlock_warn_msg,
                        dialog -> {
                            // Unlocking from the mask button only clears the lock; unlike the lock
                            // toggle, it does not shut the device down.
                            mViewModel.setLock(false, true)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(ok -> DLog.e(TAG, String.format("set lock enabled: %b, ok: %b", false, ok)),
                                            err -> DLog.e(TAG, String.format("set lock error: %s", err.getMessage())));
                        }, dialog -> {});
            }),

            // 倒计时
            mTalk.onRefreshChanged.filter(refreshEnabled -> refreshEnabled)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(refreshEnabled -> {
                // This second subscriber to onRefreshChanged replaces the countdown text whenever
                // refresh turns on. The text stays until onLeftTime emits again.
                DLog.e(TAG, String.format("set refresh ok"));
                mLeftTimeText.setText(R.string.refresh_time_text);
            })

        ));

        // 重连
        mDisposables.add(BleDeviceManager.getInstance(getActivity()).onDisconnectError
                .subscribe((device) -> autoReconnect(), // 重新开始重连
                        err -> {
                            // An error ends this subscription, so after it later disconnects no
                            // longer start autoReconnect.
                            DLog.e(TAG, "reconnect error: " + err.getMessage());
                        }));
    }

    /**
     * Starts a fresh reconnect chain after each disconnect. takeUntil passes along the first
     * device emitted while the manager reports connected, then completes. On error the method
     * calls itself, replacing the chain, so retries go on until success or until unbindOnCreate
     * disposes the chain.
     */
    private void autoReconnect() {
        if (mReconnectDisposable != null) { // 清除之前的重连
            mReconnectDisposable.dispose();
        }
        DLog.e(TAG, "start reconnect...");
        mReconnectDisposable = mViewModel.reconnect()
                .takeUntil(device -> {
                    return BleDeviceManager.getInstance(getActivity()).onIsConnected.getValue();
                })
                .subscribe((device) -> {
                    DLog.e(TAG, "reconnect ok!");
                }, err -> {
                    DLog.e(TAG, "reconnect error: " + err.getMessage());
                    autoReconnect(); // 重新开始重连
                });
    }

    /**
     * Disposes everything from bindOnCreate plus any running reconnect chain, and clears
     * mBoundOnCreate so that a later layout pass may bind again.
     */
    protected void unbindOnCreate() {
        if (mDisposables != null) {
            for (Disposable d: mDisposables) {
                d.dispose();
            }
        }
        if (mReconnectDisposable != null) {
            mReconnectDisposable.dispose();
        }
        mDisposables = null;
        mBoundOnCreate = false;
    }

    /**
     * Places the popup arrow under the device icon as a fraction of the popup width, with every
     * width in dp. Example: widthPixels 1080 at density 3 gives screenWidth 360 and popupWidth
     * 360. An icon at x 900 px with 12 padding gives xValue 300 + 12 = 312. Since 360 - 312 = 48
     * is not above 360, xOffset = 360 - 360 = 0, and the arrow sits at 312 / 360 ≈ 0.87.
     */
    private void initPopup() { // 在布局创建完后
        if (mPopup != null) return;

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float screenWidth = metrics.widthPixels / metrics.density;
        int []location = new int[2] ;
        float xPadding = mDeviceImage.getPaddingLeft();
        mDeviceImage.getLocationOnScreen(location);
        float xValue = location[0] / metrics.density + xPadding;
        int popupWidth = (int)screenWidth;
        float xOffset = popupWidth - xValue > screenWidth ? xValue : popupWidth - screenWidth; // 弹窗左侧偏移

        float arrowPositionValue = (xValue - xOffset) / screenWidth;
        // Returning leaves mPopup null, so this layout pass skips bindOnCreate and initPopup tries
        // again on the next pass.
        if (arrowPositionValue < 0.1) {
            DLog.e(TAG, String.format("arrowPosition < 0.1"));
            return;
        }

        mPopup = new Balloon.Builder(getActivity())
                .setArrowOrientation(ArrowOrientation.TOP)
                .setLayout(R.layout.operation_pop)
                .setArrowVisible(true)
                .setArrowSize(20)
                .setBalloonAnimation(BalloonAnimation.ELASTIC)
                .setArrowPosition(arrowPositionValue)
                .setLifecycleOwner(this)
                .setBackgroundColor(getResources().getColor(R.color.popUpBgColor))
                .setHeight(160)
                .setWidth(popupWidth)
                .build();

        // A touch outside the balloon closes it.
        mPopup.setOnBalloonOutsideTouchListener((view, event) -> mPopup.dismiss());

        View b = mPopup.getContentView().findViewById(R.id.shutdown_button); // 关机
        b.setOnClickListener(v -> {
            // While disconnected the shutdown button does nothing and the popup stays open; after
            // confirmation it asks the view model to shut down and closes the popup.
            if (mTalk.isConnected()) {
                UI.alert(getActivity(), R.string.warning, R.string.shutdown_warn_msg, dialog -> {
                    mViewModel.shutDown();
                    mPopup.dismiss();
                }, dialog -> {});
            }
        });

        b = mPopup.getContentView().findViewById(R.id.scan_button); // 扫描
        b.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), ScannerActivity.class);
            startActivity(intent);
            mPopup.dismiss();
        });

        b = mPopup.getContentView().findViewById(R.id.reconnect_button); // 重连
        b.setOnClickListener(v -> {
            startReconnect();
            mPopup.dismiss();
        });

        b = mPopup.getContentView().findViewById(R.id.mute_button); // 静音
        b.setOnClickListener(v -> {
            toggleMute();
            mPopup.dismiss();
        });
    }

    protected int getLayoutResId() {
        return R.layout.fragment_operation;
    }

    /**
     * Each picker is filled here, before bindOnStart aligns it with the view model and the device.
     */
    protected void initPickers() {
        initModeView();
        initTimePicker();
        initHeatPicker();
        initStrengthPicker();
    }

    protected void initModeView() {
        DLog.e(TAG, String.format("1 initModeView"));
        // The carousel keeps 3 items off screen, and the transformer below scales items between
        // 0.85 and 1.0 as they move between the sides and the centre.
        mModePicker.setOffscreenItems(3);
        ModeAdapter adapter = new ModeAdapter(getActivity().getApplicationContext());
        mModePicker.setAdapter(adapter);

        mModePicker.setSlideOnFling(true);
        mModePicker.setItemTransformer(
                new ScaleTransformer.Builder()
                        .setMaxScale(1.0f)
                        .setMinScale(0.85f)
                        .build());
    }

    /**
     * Shows a mode reported by the device. It clamps the ordinal into 0..modeCount-1; for example,
     * with 6 modes an ordinal of 9 becomes 5. It then updates the view model with false, as every
     * device-originated update here does, highlights that item and scrolls to it. The scroll is
     * skipped for an empty adapter, and any error it throws is only logged.
     */
    protected void bindModeView(MassageMode mode) {
        DLog.e(TAG, String.format("2 bindModeView"));
        int currentIndex = Math.max(Math.min(mode.ordinal(), OperationViewModel.getModeCount() - 1), 0);
        mViewModel.setMode(currentIndex, false);
        ModeAdapter adapter = (ModeAdapter)mModePicker.getAdapter();
        adapter.setCurrentIndex(currentIndex);
        adapter.notifyDataSetChanged();
        DLog.e(TAG, String.format("sync mode index: %d, count: %d", currentIndex, adapter.getItemCount()));
        try {
            if (adapter.getItemCount() > 0) {
               mModePicker.smoothScrollToPosition(currentIndex);
            }
        } catch (Exception e) {
            DLog.e(TAG, String.format("bindModeView error: %s", e.getMessage()));
        }
    }

    private void initTimePicker() {
        ArrayList<Integer> data = new ArrayList<>();
        // The wheel shows TIME_OPTIONS in order, so a wheel position is also the index that
        // setTime receives.
        for (int i = 0; i < OperationViewModel.TIME_OPTIONS.size(); ++i) {
            data.add(OperationViewModel.TIME_OPTIONS.get(i));
        }
        mTimePicker.setData(data);
        customPicker(mTimePicker);
        // The initial position is set before the listener is attached, so it is not sent back to
        // the view model.
        mTimePicker.setSelectedItemPosition(mViewModel.getTimeIndex());
        mTimePicker.setOnItemSelectedListener(new WheelView.OnItemSelectedListener<Integer>() {
            @Override public void onItemSelected(WheelView<Integer> wheelView, Integer o, int i) {
                mViewModel.setTime(i);
            }
        });
    }

    private void initHeatPicker() {
        // Heat wheel positions come from the heat_options array. The scroll listener sends a
        // position, while syncDevice sets the position from HeatMode.ordinal().
        String[] data = getResources().getStringArray(R.array.heat_options);
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(getActivity(), data);
        adapter.setItemResource(R.layout.heat_picker_center);
        adapter.setItemTextResource(R.id.heat_item_text);
        mHeatPicker.setViewAdapter(adapter);

        mHeatPicker.addScrollingListener(new OnWheelScrollListener() {
            @Override public void onScrollingStarted(AbstractWheel wheel) {
            }

            // Runs after any scroll ends, including the programmatic setCurrentItem in syncDevice,
            // and sends the current item to the view model each time.
            @Override public void onScrollingFinished(AbstractWheel wheel) {
                DLog.e(TAG, "select heat index: " + wheel.getCurrentItem());
                mViewModel.setHeat(wheel.getCurrentItem());
            }
        });
    }

    private void initStrengthPicker() {
        ArrayList<Integer> data = new ArrayList<>();
        // Strength wheel positions are indexes into STRENGTH_OPTIONS, and syncDevice moves this
        // wheel straight to the strength value the device reports.
        for (int i = 0; i < OperationViewModel.STRENGTH_OPTIONS.size(); ++i) {
            data.add(OperationViewModel.STRENGTH_OPTIONS.get(i));
        }
        mStrengthPicker.setData(data);
        customPicker(mStrengthPicker);
        // 放在这里不会触发OnItemSelect事件（setData-》reset-》moveValueToCenter-》calculateLayoutWidth-》setSelectedItemPosition）原因未知
        DLog.e(TAG, "strength start: " + mViewModel.getStrengthIndex());
        mStrengthPicker.setSelectedItemPosition(mViewModel.getStrengthIndex());
        mStrengthPicker.setOnItemSelectedListener(new WheelView.OnItemSelectedListener<Integer>() {
            @Override public void onItemSelected(WheelView<Integer> wheelView, Integer o, int i) {
                DLog.e(TAG, "onItemSelected select strength index: " + i + ", data: " + o);
                mViewModel.setStrength(i);
            }
        });
    }

    /**
     * Gives both integer wheels the same text size.
     */
    private void customPicker(WheelView wheelView) {
        wheelView.setTextSize(24f, true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Device syncing is active only while the fragment is started; onStop tears it down.
        bindOnStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindOnStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Calls unbindOnStart first, so repeated starts never stack subscriptions. It then builds a
     * new list, realigns the strength wheel with the view model and lets syncDevice add the device
     * subscriptions.
     */
    protected void bindOnStart() { // 激活后绑定
        unbindOnStart();
        if (mResetDisposables == null) {
            mResetDisposables = new ArrayList<>();
        }
        mResetDisposables.addAll(Arrays.asList(

        ));
        mStrengthPicker.setSelectedItemPosition(mViewModel.getStrengthIndex());
        syncDevice();
    }

    protected void unbindOnStart() { // 冻结后取消绑定
        if (mResetDisposables != null) {
            for (Disposable d: mResetDisposables) {
                d.dispose();
            }
            mResetDisposables = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends every subscription made by bindOnCreate and any reconnect chain.
        unbindOnCreate();
    }

    /**
     * The three buttons work like radio buttons that may all be off: a click toggles the clicked
     * button and clears the others. Button k (counting from 0) sends heat k+1 when it turns on and
     * 0 when it turns off. For example, clicking the second button sends 2, and clicking it again
     * sends 0.
     */
    void initHeatButtons(final View rootView) {
        List<View> buttons = Arrays.asList(rootView.findViewById(R.id.heat_btn_1),
                                            rootView.findViewById(R.id.heat_btn_2),
                                            rootView.findViewById(R.id.heat_btn_3));
        int i = 0;
        for(View button : buttons) {
            // Each listener needs its own copy of the position, which is why it is captured in a
            // final local.
            final int index = i++;
            button.setOnClickListener(v -> { // 加热选择按钮点击
                boolean selected = !button.isSelected();
                button.setSelected(selected);
                for(View b : buttons) {
                    if(b != button) {
                        b.setSelected(false);
                    }
                }
                mViewModel.setHeat(selected ? index + 1 : 0);
            });
        }
    }

    /**
     * Selects the button whose 1-based number equals heat, so heat 0 clears all three and heat 2
     * selects only heat_btn_2. The buttons are looked up through the activity, not a saved root
     * view.
     */
    void syncHeatButton(int heat) {
        List<View> buttons = Arrays.asList(getActivity().findViewById(R.id.heat_btn_1),
                getActivity().findViewById(R.id.heat_btn_2),
                getActivity().findViewById(R.id.heat_btn_3));
        int index = 0;
        for(View button : buttons) {
            button.setSelected(heat - 1 == index++);
        }
    }

    /**
     * Mirrors device reports into the UI. Only non-empty DeviceInfo values pass, and each setting
     * has its own stream. A stream drops values equal to the view model's own and values arriving
     * while that change is in progress, so an older report cannot overwrite a pending user change.
     * An accepted value moves the view first and then the view model with false.
     */
    private void syncDevice() {
        Observable<DeviceInfo> onDeviceInfo = mTalk.onDeviceInfo.filter(deviceInfoOptional -> deviceInfoOptional.isNonempty()).map(Optional::get);
        DLog.e(TAG, String.format("syncDevice"));
        mResetDisposables.addAll(Arrays.asList( // 同步设备状态
            // 同步加热
            onDeviceInfo.map(DeviceInfo::getHeat)
                    .filter(heatMode -> mViewModel.getHeat() != heatMode && !mViewModel.onSettingHeat.getValue())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(heatMode -> {
                        // The wheel, the view model and the three buttons are all driven from the
                        // same HeatMode ordinal.
                        DLog.e(TAG, String.format("sync heat: %d", heatMode.ordinal()));
                        mHeatPicker.setCurrentItem(heatMode.ordinal()); // 自动触发scroll finish
                        mViewModel.setHeat(heatMode, false);
                        syncHeatButton(heatMode.ordinal());
                    })
            ,

            // 同步模式
            onDeviceInfo.map(DeviceInfo::getMode)
                    .filter(massageMode -> mViewModel.getMode() != massageMode
                            && !mViewModel.onSettingMode.getValue()
                            && massageMode != MassageMode.STOP)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(massageMode -> {
                        // STOP reports are filtered out above, so stopping keeps the carousel on
                        // the last running mode.
                        bindModeView(massageMode);
                  })
            ,

            // 同步强度
            onDeviceInfo.map(DeviceInfo::getStrength)
                    .filter(strength -> mViewModel.getStrength() != strength
                            && !mViewModel.onSettingStrength.getValue())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(strength -> {
                        // The device strength is used directly as the wheel position and the
                        // view-model strength.
                        DLog.e(TAG, String.format("sync strength: %d", strength));
                        mStrengthPicker.setSelectedItemPosition(strength, true, false);
                        mViewModel.setStrength(strength, false);
                    })
            ,

            // 同步锁屏状态
            onDeviceInfo.map(DeviceInfo::isLockMode)
                .filter(lockEnabled -> mViewModel.isLock() != lockEnabled && !mTalk.onSettingLock.getValue())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(lockEnabled -> {
                    // Lock sync is gated by the link's own onSettingLock flag instead of a
                    // view-model flag. Any failure is only logged.
                    mViewModel.setLock(lockEnabled, false).observeOn(AndroidSchedulers.mainThread())
                            .subscribe((ok) -> {
                                DLog.e(TAG, String.format("sync lock: %b", lockEnabled));
                            }, (e) -> {
                                DLog.e(TAG, String.format("sync lock error: %s", e.getMessage()));
                            });
                }),

            // 同步倒计时
            onDeviceInfo.map(DeviceInfo::getTime)
                    .filter(time -> mViewModel.getTimeIndex() + 1 != time && !mViewModel.onSettingMode.getValue())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(time -> {
                        // Device time is one greater than the wheel index: device time 3 moves the
                        // wheel to position 2 and stores time index 2. This matches the filter's
                        // getTimeIndex() + 1 check, which is gated on onSettingMode.
                        DLog.e(TAG, String.format("sync time: %d", time));
                        mTimePicker.setSelectedItemPosition(time - 1, true, false);
                        mViewModel.setTime(time - 1, false);
                    })

        ));
    }

    /**
     * Writes into the popup, which bindOnCreate guarantees exists before it subscribes this
     * handler.
     */
    private void disconnectError(BluetoothDevice device) { // 处理断开连接异常
        TextView t = mPopup.getContentView().findViewById(R.id.pop_bottom_text);
        t.setText(R.string.disconnect_error_msg);
        t.setTextColor(getResources().getColor(R.color.popupBottomTextError));
    }

    private void connectionChanged(boolean isConnect) {
        TextView t = mPopup.getContentView().findViewById(R.id.pop_bottom_text);
        t.setText(isConnect ? R.string.already_connected: R.string.disconnect_msg);
        t.setTextColor(getResources().getColor(R.color.popupBottomTextNormal));
        // On each new connection, the saved mute preference is sent to the device, and any failure
        // is only logged.
        if (isConnect) {
            mViewModel.setMute(AppUtil.getMute(getActivity())).subscribe(ok -> {},
                    err -> DLog.e(TAG, String.format("set mute error: %s", err.getMessage())));
        }
    }

    /**
     * Manual reconnect from the popup. It first checks the location requirement, then shows a HUD.
     * A one-shot listener relabels the HUD when a device is found. The first reconnect result then
     * disposes that listener, hides the HUD and shows a toast: an empty device or an error means
     * failure.
     */
    private void startReconnect() { // 手动重连
        if (Features.isLocationSatisfied(getActivity()) == false) {
            UI.alert(getActivity(), R.string.need_location_title, R.string.need_location_msg);
            return;
        }

        showHud(R.string.scanning_device);
        Disposable d = mViewModel.onFoundDevice.take(1).subscribe((device) -> {
            showHud(R.string.found_device_and_connect);
        });

        mViewModel.reconnect().take(1)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((device) -> {
                d.dispose();
                hideHud();
                if (device.isEmpty()) {
                    UI.toast(getActivity(), R.string.fail_to_connect);
                } else {
                    UI.toast(getActivity(), R.string.already_connected);
                }
            }, err -> {
                d.dispose();
                hideHud();
                UI.toast(getActivity(), R.string.fail_to_connect);
            });
    }

    /**
     * Flips the mute button and its label, saves the setting with AppUtil so connectionChanged can
     * reapply it, then sends it to the device.
     */
    private void toggleMute() {
        Button b = mPopup.getContentView().findViewById(R.id.mute_button);
        boolean enabled = !b.isSelected();
        b.setSelected(enabled);
        b.setText(enabled ? R.string.mute : R.string.sound);
        AppUtil.setMute(getActivity(), enabled);
        mViewModel.setMute(enabled).subscribe(ok -> {},
                err -> DLog.e(TAG, String.format("set mute error: %s", err.getMessage())));
    }

    private void showHud(int resId) {
        if (mHud == null) {
            mHud = UI.showProgressHud(getActivity(), resId);
        } else {
            mHud.setLabel(getResources().getString(resId));
        }
    }
    private void hideHud() {
        if (mHud != null) {
            mHud.dismiss();
            mHud = null;
        }
    }

    /**
     * The item count follows MODE_OPTIONS, and mCurrentIndex marks the highlighted item. A click
     * highlights the item at once and publishes SELECT_MODE; bindOnCreate handles that event by
     * updating the view model and scrolling the carousel.
     */
    class ModeAdapter extends RecyclerView.Adapter<ModeHolder> {
        public static final String TAG = "ModeAdapter";

        private int mCurrentIndex;
        private Context mContext;

        public ModeAdapter(Context context) {
            mCurrentIndex = 0;
            mContext = context;
        }

        @Override
        public ModeHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            return new ModeHolder(inflater, viewGroup);
        }

        @Override
        public void onBindViewHolder(@NonNull ModeHolder modeHolder, final int i) {
            // Rebinding recalculates each item's image from whether its position equals
            // mCurrentIndex.
            modeHolder.setIndex(i, i == mCurrentIndex);

            modeHolder.itemView.setOnClickListener(view -> {
                setCurrentIndex(i);
                notifyDataSetChanged();
                RxPublisher.getInstance().publish(AppEvent.SELECT_MODE, i); // 使用异步响应处理
            });
        }

        @Override
        public int getItemCount() {
            return OperationViewModel.MODE_OPTIONS.size();
        }

        public int getCurrentIndex() {
            return mCurrentIndex;
        }

        public void setCurrentIndex(int currentIndex) {
            mCurrentIndex = currentIndex;
        }
    }

    /**
     * Holds one carousel item. setSelected picks the image from the selected flag and
     * getAdapterPosition() rather than mIndex.
     */
    class ModeHolder extends RecyclerView.ViewHolder {
        public static final String TAG = "ModeHolder";

        @BindView(R.id.mode_image)
        ImageView mModeImage;

        private boolean mSelected = false;
        private int mIndex;
        private Context mContext;

        public ModeHolder(LayoutInflater inflater, @NonNull ViewGroup parent) {
            super(inflater.inflate(R.layout.list_item_mode, parent, false));
            ButterKnife.bind(this, itemView);
            mContext = inflater.getContext();
        }

        public void setIndex(int index, boolean selected) {
            mIndex = index;
            setSelected(selected);
        }

        public boolean isSelected() {
            return mSelected;
        }

        public void setSelected(boolean selected) {
            mSelected = selected;
            int id = OperationViewModel.getModeImage(mContext, selected, getAdapterPosition());
            mModeImage.setImageBitmap(UI.readBitmap(mContext, id));
        }
    }
}
