/*
 * Maps rows of t_deprtment through ORMLite and parses JSON arrays of departments with Gson; depid
 * is the primary key, parentdepid holds another department's depid, and Phone joins this table to
 * the customer reference table on depid.
 */
package com.galnedex.contacts.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "t_deprtment") //通讯录
public class DepartmentEntity {
    @DatabaseField(columnName = "parentdepid")
    public String parentdepid;
    @DatabaseField(columnName = "depname")
    public String depname;
    @DatabaseField(columnName = "depshortname")
    public String depshortname;
    @DatabaseField(columnName = "deptype")
    public String deptype;
    @DatabaseField(columnName = "isend")
    public int isend;
    @DatabaseField(columnName = "displayorder")
    public int displayorder;
    @DatabaseField(columnName = "pysim")
    public String pysim;
    @DatabaseField(columnName = "pyfull")
    public String pyfull;
    @DatabaseField(columnName = "updatedate")
    public String updatedate;
    @DatabaseField(columnName = "delflag")
    public String delflag;
    /**
     * departnum and depnum have no DatabaseField, so ORMLite never stores them, though Gson still
     * fills them from matching JSON keys.
     */
    public String departnum;
    public String depnum;
    @DatabaseField(columnName = "depid",id = true)
    public String depid;

    /**
     * The anonymous TypeToken keeps the List element type past erasure so Gson builds
     * DepartmentEntity objects; null or empty json gives null.
     */
    public static List<DepartmentEntity> transfer(String json) {
        Gson gson = new Gson();
        List<DepartmentEntity> departmentEntityList = gson.fromJson(json, new TypeToken<List<DepartmentEntity>>()
        {
        }.getType());
        return departmentEntityList;
    }
}
