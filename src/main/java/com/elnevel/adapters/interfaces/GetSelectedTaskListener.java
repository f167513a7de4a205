package com.elnevel.adapters.interfaces;

import com.elnevel.models.Task;

/**
 * Reports a tapped task with its position and its completion state.
 */
public interface GetSelectedTaskListener {
    void onTaskClicked(int taskIndex, Task task, boolean isClickOnDetail);
}
