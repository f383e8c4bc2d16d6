/*
 * Maps the tb_login table, keyed by customerId, holding a customer's phone, name and company id
 * plus one update-time string each for users, departments, leaders, roles and role references.
 */
package com.galnedex.contacts.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_login")
public class LoginUserEntity {
    @DatabaseField(columnName = "customerId", id = true)
    public String customerId;
    /**
     * depid has no DatabaseField, so it lives only in memory and is empty after a reload from the
     * table.
     */
    public String depid;
    @DatabaseField(columnName = "phone")
    public String phone;
    @DatabaseField(columnName = "name")
    public String name;
    @DatabaseField(columnName = "comId")
    public String comId;
    @DatabaseField(columnName = "userUpdateTime")
    public String userUpdateTime;
    @DatabaseField(columnName = "departmentUpdateTime")
    public String departmentUpdateTime;
    @DatabaseField(columnName = "leaderUpdateTime")
    public String leaderUpdateTime;
    @DatabaseField(columnName = "roleUpdateTime")
    public String roleUpdateTime;
    @DatabaseField(columnName = "roleRefUpdateTime")
    public String roleRefUpdateTime;
}
