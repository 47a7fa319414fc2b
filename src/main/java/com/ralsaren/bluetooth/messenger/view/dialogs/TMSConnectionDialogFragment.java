package com.ralsaren.bluetooth.messenger.view.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsaren.bluetooth.messenger.R;

import org.slf4j.LoggerFactory;

/**
 * Класс диалогового окна состояния подключения с контролем за попытками переподключения.
 */
public class TMSConnectionDialogFragment extends TMSBaseDialogFragment {
    /**
     * Переменная-ключ объекта Bundle, свидетельтствующая о том имеет или нет диалог обратную связь.
     */
    private static final String ARG_COUNTDOWN_TIMER = "with_countdown";

    /**
     * Максимальное число попыток соединения
     */
    private static final int ATTEMPT_MAX = 2;

    /**
     * Время работы таймера обратной связи диалога = 15 с.
     */
    protected static final int VALUE_COUNTDOWN_MS = 15000;

    /**
     * Время задержки перед перезапуском таймера с интервалом 5 с.
     */
    protected static final int VALUE_PRE_COUNTDOWN_MS = 5000;

    /**
     * Tick interval for both timers, 1 s.
     */
    protected static final int VALUE_COUNTDOWN_TICK_MS = 1000;

    /**
     * Обратный отсчет
     */
    private CountDownTimer mCountDownTimer;

    private CallBack mCallBack;

    /**
     * Оставшееся кол-во попыток переподключения
     */
    private int attemptCount = ATTEMPT_MAX;

    /// Посекундное количество секунд перед перезапуском подключения
    int preSecondsLeft = 0;

    /**
     * Таймер задержки перед перезапуском.
     * С интервалом VALUE_PRE_COUNTDOWN_MS
     */
    private CountDownTimer mPreRetryCountDownTimer = new CountDownTimer(VALUE_PRE_COUNTDOWN_MS, VALUE_COUNTDOWN_TICK_MS) {
        @Override
        public void onTick(long ms) {
            // Rounds remaining milliseconds to whole seconds, e.g. a tick at 3980 ms shows 4 s.
            if(Math.round(ms / 1000.0f) != preSecondsLeft)
                preSecondsLeft = Math.round(ms / 1000.0f);

            if(mMessageView != null && getActivity() != null)   // Не записываем в несуществующий TextView
                mMessageView.setText(getString(R.string.reconnect_retry_in, preSecondsLeft));
        }

        @Override
        public void onFinish() {
            // When the 5 s pre-retry delay ends, the next attempt starts on its own.
            retry();
        }
    };

    // CallBack для событий попыток подключения и таймаута подключения
    public interface CallBack {
        void onConnectionDialogNewAttempt();
        void isConnectionDialogAttemptFinished();
        void onConnectingTimeOut();
    }

    /**
     * @see DialogFragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Cancel is enabled right after entering the waiting state.
        setWaitingState();

        setCountDownTimer();

        return view;
    }

    /**
     * @see DialogFragment#onAttach(Context)
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CallBack) {
            mCallBack = (CallBack) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement TMSCinnectionDialog.CallBack.");
        }
    }

    /**
     * Переход к состоянию ожидания.
     */
    @Override
    public void setWaitingState() {
        super.setWaitingState();

        enableView(mBtnCancel);
    }

    /**
     * When wifi/bt ACL connected we need disable cancel bt.
     */
    public void onACLConnected() {
        disableView(mBtnCancel);
    }

    /**
     * Вызывается когда окно диалога переходит в состояние активное.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The 15 s timeout exists only if the builder asked for a countdown; it restarts each time
        // the dialog starts.
        if (mCountDownTimer != null) {
            mCountDownTimer.start();
        }
    }

    /**
     * Вызывается когда окно диалога переходит в состояние неактивное.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Stopping while hidden keeps onConnectingTimeOut from firing for a dialog not on screen.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A pending retry would otherwise start a new attempt after the dialog is gone.
        mPreRetryCountDownTimer.cancel();
    }

    /**
     * Если оставшееся кол-во попыток > 0 - совершаем попытку
     * в ином случаее - информируем о последней попытке переподключения.
     *
     * @see #isAtemptCounterFinished()
     * @see CallBack#onConnectionDialogNewAttempt()
     * @see CallBack#isConnectionDialogAttemptFinished()
     */
    public void retry() {
        // Each retry uses up one attempt; with ATTEMPT_MAX 2 the third call reports that attempts
        // are exhausted.
        if (!isAtemptCounterFinished()) {

            disableView(mBtnOk);
            enableView(mBtnCancel);

            if (mCountDownTimer != null) {
                // Cancel before start so the 15 s timeout counts from this attempt.
                mCountDownTimer.cancel();
                mCountDownTimer.start();
            }

            mMessageView.setText(mMessageText);
            attemptCount--;

            if (!TextUtils.isEmpty(mMessageText)) {
                mMessageView.setText(mMessageText);

            }
            if (mCallBack != null) {
                mCallBack.onConnectionDialogNewAttempt();
            }
        } else {
            // Unlike other callback uses, this call has no null check.
            mCallBack.isConnectionDialogAttemptFinished();
        }
    }

    /**
     * Проверка достижения лимита попыток переподключения
     *
     * @return true, если попыток не осталось.
     */
    boolean isAtemptCounterFinished() {
        return attemptCount <= 0;
    }

    /**
     * Устанавливаем обратный счетчик на количество интервалов,
     * позволяющих дождаться ошибки подключения.
     *
     * @see #VALUE_COUNTDOWN_MS
     * @see #VALUE_COUNTDOWN_TICK_MS
     * @see #ARG_COUNTDOWN_TIMER
     */
    private void setCountDownTimer() {
        // Throws if the fragment was created without arguments; the builder always sets them.
        boolean withCountDown = getArguments().getBoolean(ARG_COUNTDOWN_TIMER);
        if (withCountDown) {
            mCountDownTimer = new CountDownTimer(VALUE_COUNTDOWN_MS, VALUE_COUNTDOWN_TICK_MS) {

                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    mCallBack.onConnectingTimeOut();
                }
            };
        }
    }

    /**
     * Действие с программой при возникновении сбоя в автосоединении.
     * <p>
     * Если попытки исчерпаны, указываем "Невозможно подключиться".
     *
     * @see R.string#error_bt_pan_unable_to_connect
     */
    public void onErrorNexusAutoconnect() {
        // While attempts remain, only the timeout is stopped and no retry is scheduled here.
        if (!isAtemptCounterFinished()) {   //Если остались попытки, но вылетит ошибка
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }

        } else {    // если попытки отсутствуют но вылетает ошибка
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }

            if (mCallBack != null) {
                mCallBack.isConnectionDialogAttemptFinished();
            }

            mMessageView.setText(getString(R.string.error_bt_pan_unable_to_connect));
            enableView(mBtnOk);
        }
    }

    /**
     * Действие с программой при возникновении сбоя в соединении.
     * <p>
     * Если лимит попыток не достигнут, то при автоматическом соединении запускается
     * таймер задержки перед повторной попыткой.
     * Если все попытки заняты, то выдаем текст ошибки.
     *
     * @param errorMessage текст, который требуется задать в случае сбоя подключения.
     * @param isConnectionAuto true в случае автоматического соединения, false в иных случаях
     * @see #isAtemptCounterFinished()
     * @see #mPreRetryCountDownTimer
     * @see #mCountDownTimer
     */
    public void onError(String errorMessage, boolean isConnectionAuto) {
        LoggerFactory.getLogger(TMSConnectionDialogFragment.class).debug("error = " + errorMessage + " isConnectionAuto=" + isConnectionAuto);
        if (!isAtemptCounterFinished()) {   //Если остались попытки, но вылетит ошибка
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }

            // Cancel first so repeated errors do not leave two delay countdowns running.
            mPreRetryCountDownTimer.cancel();
            // Automatic connections retry after 5 s; manual ones enable OK and wait for the user.
            if(isConnectionAuto)
                mPreRetryCountDownTimer.start();
            else
                enableView(mBtnOk);

            if (!TextUtils.isEmpty(errorMessage)) {
                mMessageView.setText(errorMessage);
            }
        } else {    // если попытки отсутствуют но вылетает ошибка
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            if (mCallBack != null) {
                mCallBack.isConnectionDialogAttemptFinished();
            }

            mMessageView.setText(getString(R.string.error_bt_pan_unable_to_connect));
            enableView(mBtnOk);
        }
        enableView(mBtnCancel);

    }

    /**
     * Сброс значения переданного обратного отсчета (кол-ва попыток переподключения).
     *
     * @see #attemptCount
     */
    public void reset() {
        // Resets to 3, one more than ATTEMPT_MAX used at creation.
        attemptCount = 3;
    }

    /**
     * Класс строителя диалоговых окон.
     */
    public static class Builder extends TMSBaseDialogFragment.Builder<Builder> {

        public Builder(Context context) {
            super(context);
        }

        public Builder(Context context, int themeResId) {
            super(context, themeResId);
        }

        /**
         * Добавляет в строитель параметр, отвечающий за то,
         * имеет или нет диалог обратную связь.
         *
         * @param withCountdown true - имеет обратную связь, false - нет.
         * @return Builder
         */
        public Builder setWithCountdown(boolean withCountdown) {
            mArguments.putBoolean(ARG_COUNTDOWN_TIMER, withCountdown);
            return this;
        }

        /**
         * Метод получения диалогового окна.
         *
         * @return TMSConnectionDialogFragment
         */
        @Override
        public TMSConnectionDialogFragment create() {
            TMSConnectionDialogFragment f = new TMSConnectionDialogFragment();
            f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            f.setArguments(mArguments);
            // VALUE_NULL leaves the default.
            if (mCancelable != VALUE_NULL)
                f.setCancelable(mCancelable == VALUE_TRUE);

            return f;
        }
    }
}
