package com.elnevel.adapters.interfaces;

import com.elnevel.models.Task;

/**
 * Reports a tapped task with its position, and whether the row (true) or its check icon (false)
 * was tapped.
 */
public interface GetSelectedTaskListener {
    void onTaskClicked(int taskIndex, Task task, boolean isClickOnDetail);
}
