/*
 * Maps rows of t_dep_customer_ref, which tie a customer (userid) to a department (depid) with a
 * leader flag and position, and parses them from JSON with Gson. Phone joins this table on userid
 * equal to customerid and keeps only rows whose issubdepid is 0.
 */
package com.galnedex.contacts.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "t_dep_customer_ref") //对应关系
public class LeaderEntity {
    @DatabaseField(columnName = "userid")
    public String userid;
    @DatabaseField(columnName = "depid")
    public String depid;
    @DatabaseField(columnName = "displaysort")
    public String displaysort;
    @DatabaseField(columnName = "delflag")
    public String delflag;
    @DatabaseField(columnName = "updatedate")
    public String updatedate;
    @DatabaseField(columnName = "issubdepid")
    public String issubdepid;
    @DatabaseField(columnName = "isleader")
    public String isleader;
    @DatabaseField(columnName = "position")
    public String position;
    /**
     * id, not the userid and depid pair, is the primary key, so one customer may hold several rows
     * for different departments.
     */
    @DatabaseField(columnName = "id",id = true)
    public String id;

    public static List<LeaderEntity> transfer(String json) {
        Gson gson = new Gson();
        List<LeaderEntity> leaderEntityList = gson.fromJson(json, new TypeToken<List<LeaderEntity>>()
        {
        }.getType());
        return leaderEntityList;
    }
}
