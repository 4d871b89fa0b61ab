package com.caltaren.app.task;

/**
 * Общий интерфейс для задач
 */
public interface OnTaskResult {

    /**
     * Задача отменена
     */
    void onCanceled();

    /**
     * Ошибка загрузки данных
     */
    void onLoadError(int errorCode);
}
