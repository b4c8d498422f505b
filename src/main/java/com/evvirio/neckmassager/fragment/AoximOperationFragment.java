/*
 * Operation screen variant that picks modes with six buttons and steps the time and strength
 * wheels from the base OperationFragment with plus and minus buttons. The bound fields are used
 * right after super.onCreateView, so that call must already have bound them. Mode taps go through
 * setMode, which keeps a single button selected and calls the view model only when the selection
 * changes. bindModeView replays a mode coming from the model without sending it back. The heat
 * hooks are left empty in this variant.
 */
package com.evvirio.neckmassager.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import butterknife.BindView;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.model.MassageMode;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.viewModel.OperationViewModel;

public class AoximOperationFragment extends OperationFragment {
    @BindView(R.id.custom_mode)
    Button customButton;
    @BindView(R.id.knock_mode)
    Button knockButton;
    @BindView(R.id.guasha_mode)
    Button guashaButton;
    @BindView(R.id.acupuncture_mode)
    Button acupunctureButton;
    @BindView(R.id.massage_mode)
    Button massageButton;
    @BindView(R.id.physical_mode)
    Button physicalButton;

    @BindView(R.id.time_add_button)
    ImageButton timeAddButton;
    @BindView(R.id.time_minus_button)
    ImageButton timeMinusButton;
    @BindView(R.id.strength_add_button)
    ImageButton strengthAddButton;
    @BindView(R.id.strength_minus_button)
    ImageButton strengthMinusButton;

    private Button[] modeButtons;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The buttons below are read straight after this call, so it must run first; swapping the
        // order would leave them null.
        View layout = super.onCreateView(inflater, container, savedInstanceState);

        timeAddButton.setOnClickListener(v ->{
            changeTime(1);
        });
        timeMinusButton.setOnClickListener(v ->{
            changeTime(-1);
        });
        strengthAddButton.setOnClickListener(v ->{
            changeStrength(1);
        });
        strengthMinusButton.setOnClickListener(v ->{
            changeStrength(-1);
        });

        return layout;
    }

    /**
     * Steps the time wheel by offset positions and ignores any target outside
     * 0..TIME_OPTIONS.size()-1, so a minus tap at index 0 gives -1 and does nothing.
     */
    private void changeTime(int offset){
        int pos = mTimePicker.getSelectedItemPosition() + offset;
        DLog.e(TAG, String.format("changeTime %d", pos) );

        if (pos < OperationViewModel.TIME_OPTIONS.size() && pos >= 0){

            mTimePicker.setSelectedItemPosition(pos);
        }
    }

    /**
     * Works like changeTime on the strength wheel; a plus tap at the last index gives
     * STRENGTH_OPTIONS.size() and is ignored.
     */
    private void changeStrength(int offset){
        int pos = mStrengthPicker.getSelectedItemPosition() + offset;
        DLog.e(TAG, String.format("changeStrength %d", pos) );

        if (pos < OperationViewModel.STRENGTH_OPTIONS.size() && pos >= 0){

            mStrengthPicker.setSelectedItemPosition(pos);
        }
    }

    /**
     * The array is built once, and its index doubles as the mode ordinal that bindModeView passes
     * to setMode.
     */
    @Override
    protected void initModeView() {
        // AOXIM
        // 初始化模式的选择View
        if(modeButtons == null){
            modeButtons = new Button[]{customButton, knockButton, guashaButton, acupunctureButton,
                massageButton, physicalButton};
        }
        // Sets only the visual state; the view model is not told about this initial selection.
        modeButtons[0].setSelected(true);
        for (int i = 0; i < modeButtons.length; i++) {
            final int pos= i;
            modeButtons[i].setOnClickListener(view -> {
                setMode(pos, true);
            });
        }
    }

    /**
     * Finds the button selected before the change, selects only pos, and calls the view model only
     * if the selection moved. For example, with button 2 selected, tapping 4 calls
     * mViewModel.setMode(4, send), while tapping 2 again sends nothing.
     */
    private void setMode(int pos, boolean send){
        int current = 0;
        for (int i = 0;i < modeButtons.length;i++) {
            Button modeButton = modeButtons[i];
            if (modeButton.isSelected()){
                current = i;
            }
            modeButton.setSelected(i == pos);
        }

        if (current != pos){
            mViewModel.setMode(pos, send);
        }
    }

    @Override
    void initHeatButtons(View v) {

    }

    @Override
    protected void bindModeView(MassageMode item) {
        setMode(item.ordinal(), false);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_aoxim_operation;
    }

    @Override
    void syncHeatButton(int heat) {

    }
}
