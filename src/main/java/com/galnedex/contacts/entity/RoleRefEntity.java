/*
 * Maps t_customer_role_ref rows assigning a customer_id to a customer_role_id within a company,
 * with columns recording who created and updated each row and when, and parses a JSON array of
 * them with Gson.
 */
package com.galnedex.contacts.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "t_customer_role_ref") //客户角色关系表
public class RoleRefEntity {
    @DatabaseField(columnName = "rn")
    public String rn;
    @DatabaseField(columnName = "company_id")
    public String company_id;
    @DatabaseField(columnName = "update_date")
    public String update_date;
    @DatabaseField(columnName = "create_user_id")
    public String create_user_id;
    @DatabaseField(columnName = "del_flag")
    public String del_flag;
    @DatabaseField(columnName = "update_id")
    public String update_id;
    @DatabaseField(columnName = "customer_id")
    public String customer_id;
    @DatabaseField(columnName = "customer_role_id")
    public String customer_role_id;
    /**
     * id is the primary key, so the same customer_id and customer_role_id pair may appear in more
     * than one row.
     */
    @DatabaseField(columnName = "id",id = true)
    public String id;
    @DatabaseField(columnName = "create_date")
    public String create_date;

    /**
     * Returns null for null or empty json rather than an empty list, and the TypeToken keeps the
     * element type so Gson builds RoleRefEntity objects.
     */
    public static List<RoleRefEntity> transfer(String json) {
        Gson gson = new Gson();
        List<RoleRefEntity> roleRefEntityList = gson.fromJson(json, new TypeToken<List<RoleRefEntity>>()
        {
        }.getType());
        return roleRefEntityList;
    }
}
