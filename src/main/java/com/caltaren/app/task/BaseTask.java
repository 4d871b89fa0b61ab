/*
 * Adapts AsyncTask so that subclasses implement only an argument-free doInBackground() for
 * background work and onPostExecute() for handling the result on the main thread. The final
 * overrides forward to these methods, so subclasses cannot change the AsyncTask signatures.
 */
package com.caltaren.app.task;

import android.os.AsyncTask;

/**
 * Базовый класс для задач
 */
public abstract class BaseTask extends AsyncTask<Void, Void, Void> {
    public static final int RESULT_OK          = 0;
    public static final int RESULT_ERROR       = 1;
    public static final int RESULT_NO_INTERNET = 3;

    protected final int ITEMS_ON_PAGE = 20;

    /**
     * Starts as RESULT_OK and is returned unchanged by getRequestResult() unless a subclass
     * assigns it.
     */
    protected int mRequestStatus = RESULT_OK;

    @Override
    protected final Void doInBackground(Void... params) {
        doInBackground();

        return null;
    }

    @Override
    protected final void onPostExecute(Void result) {
        onPostExecute();
    }

    /**
     * Задача получения данных
     */
    protected abstract void doInBackground();

    /**
     * Задача обработки полученных данных
     */
    protected abstract void onPostExecute();

    /**
     *
     * @return RESULT_OK, RESULT_NO_INTERNET, RESULT_ERROR
     */
    public int getRequestResult() {
        return mRequestStatus;
    }
}
