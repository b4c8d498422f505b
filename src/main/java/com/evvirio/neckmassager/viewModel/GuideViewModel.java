/*
 * Drives an intro slideshow. Two BehaviorSubjects hold the current text and image resource id,
 * both starting at entry 0 of the Guide model's arrays. startIntro moves to the next entry every
 * three seconds until stopIntro or dispose is called.
 */
package com.evvirio.neckmassager.viewModel;

import android.content.Context;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.model.Guide;
import com.evvirio.neckmassager.util.CommonUtil;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

public class GuideViewModel {

    public static final String TAG = "GuideViewModel";

    private final static int COUNTDOWN_TIME = 3;
    private Context mContext;

    private Guide mModel;

    public BehaviorSubject<String> onIntroText;
    public BehaviorSubject<Integer> onIntroImage;
    private Disposable countdownDisposable;

    private int introIndex = 0;

    public GuideViewModel(Context context) {
        this.mModel = new Guide(context);
        this.mContext = context;

        onIntroText = BehaviorSubject.createDefault(getIntroText(0));
        onIntroImage = BehaviorSubject.createDefault(getIntroImageId(0));
    }

    public void startIntro() {
        // Disposing any earlier timer first keeps repeated calls from running two tickers at once.
        stopIntro();

        // interval waits one full period before its first tick and emits on RxJava's computation
        // scheduler, so subscribers get onNext off the main thread; introIndex is not reset, so a
        // restart continues from the last entry shown.
        countdownDisposable = Observable.interval(COUNTDOWN_TIME, TimeUnit.SECONDS).subscribe(time -> {
            introIndex = CommonUtil.cycle(introIndex, mModel.introTextsIds.length());
            onIntroText.onNext(getIntroText(introIndex));
            onIntroImage.onNext(getIntroImageId(introIndex));
        });
    }

    private String getIntroText(int index) {
        return mModel.introTextsIds.getString(index);
    }

    private int getIntroImageId(int index) {
        // Falls back to product_intro1 when the array entry at index is not a resource.
        return mModel.introImageIds.getResourceId(index, R.drawable.product_intro1);
    }

    public void stopIntro() {
        if (countdownDisposable != null) countdownDisposable.dispose();
    }

    public void dispose() {
        stopIntro();
    }
}
