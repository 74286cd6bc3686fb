package com.rallarel.android.models.db;

import java.io.Serializable;

/**
 * One saved search keyword. type groups keywords, and SPDbManager clears types 0 and 1. time is in
 * epoch milliseconds. id stays null until the row is inserted and updateKeyAfterInsert writes the
 * row id back.
 */
public class SPSearchEntity implements Serializable {
    private Long id;
    private Integer type;
    private String keyword;
    private Long time;

    public SPSearchEntity() {
    }

    public SPSearchEntity(Long id) {
        this.id = id;
    }

    public SPSearchEntity(Long id, Integer type, String keyword, Long time) {
        this.id = id;
        this.type = type;
        this.keyword = keyword;
        this.time = time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

}
