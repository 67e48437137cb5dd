package com.melvilin.bimovrviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.viewer.support.TouchInterceptListener;

/**
 * This layout watches touches without consuming them. Every touch that reaches it postpones hiding
 * the controls.
 */
public class CustomLayout extends FrameLayout {

    //элемент будет реализовывать следующий интерфейс
    public interface OnTouchInterceptedListener {

    }

    //слушатель, уведомляемый о перехвате касаний
    public OnTouchInterceptedListener touchListener;

    public CustomLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    //устанавливаем слушатель
    public void setOnTouchIntercepted(OnTouchInterceptedListener listener)
    {
        touchListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The listener must already be set to a TouchInterceptListener. If it is null or another
        // type, the first touch fails here.
        TouchInterceptListener realTouchListener = (TouchInterceptListener)touchListener;
        //любое касание показывает панель и откладывает её скрытие
        realTouchListener.activity.hideControlsDelayed(5000);
        // Returning false passes each touch on to the child views, so the panorama still receives
        // it.
        return false;
    }
}
