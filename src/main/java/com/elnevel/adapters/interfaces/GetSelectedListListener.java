/*
 * Callback that passes the tapped list and a registration-required flag.
 */
package com.elnevel.adapters.interfaces;

import com.elnevel.models.MyList;

public interface GetSelectedListListener {
    void onListClicked(MyList myList, boolean isRegisReq);
}
