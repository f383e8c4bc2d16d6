/*
 * Maps t_customer_role_permission rows pairing a monitor_role_id with a monitored_role_id at a
 * role_level within a company; all columns are strings and permission_id is the primary key, so
 * ORMLite createOrUpdate overwrites a row sharing it.
 */
package com.galnedex.contacts.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_customer_role_permission") //角色菜单表
public class RoleEntity {
    @DatabaseField(columnName = "rn")
    public String rn;
    @DatabaseField(columnName = "company_id")
    public String company_id;
    @DatabaseField(columnName = "update_date")
    public String update_date;
    @DatabaseField(columnName = "role_level")
    public String role_level;
    @DatabaseField(columnName = "permission_id",id = true)
    public String permission_id;
    @DatabaseField(columnName = "del_flag")
    public String del_flag;
    @DatabaseField(columnName = "monitored_role_id")
    public String monitored_role_id;
    @DatabaseField(columnName = "monitor_role_id")
    public String monitor_role_id;
}
