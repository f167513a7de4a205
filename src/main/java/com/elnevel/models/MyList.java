package com.elnevel.models;

/**
 * A list with its task count, and the body of addList and shareList. The field names are the JSON
 * keys.
 */
public class MyList {
    private Integer listId;
    private String listName;
    private Integer userId;
    private int count;
    private String mobile_no;

    public Integer getListId() {
        return listId;
    }

    public void setListId(Integer listId) {
        this.listId = listId;
    }

    public String getListName() {
        return listName;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public int getCount() {
        return count;
    }

    public void setMobile_no(String mobile_no) {
        this.mobile_no = mobile_no;
    }
}
