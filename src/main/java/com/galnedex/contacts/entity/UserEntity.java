/*
 * Maps t_customer rows and doubles as the row type for contact lists and call records: the
 * annotated fields are stored by ORMLite, while the department, leader and call fields are filled
 * only in memory, as Phone does from a join and the call log.
 */
package com.galnedex.contacts.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_customer") //用户表，关联部门
public class UserEntity {
    @DatabaseField(columnName = "customerid",id = true)
    public String customerid;
    @DatabaseField(columnName = "codename")
    public String codename;
    @DatabaseField(columnName = "companyaddress")
    public String companyaddress;
    @DatabaseField(columnName = "companyname")
    public String companyname;
    @DatabaseField(columnName = "telephone")
    public String telephone;
    @DatabaseField(columnName = "pysim")
    public String pysim;
    @DatabaseField(columnName = "delflag")
    public String delflag;
    @DatabaseField(columnName = "username")
    public String username;
    @DatabaseField(columnName = "pyfull")
    public String pyfull;
    @DatabaseField(columnName = "createdate")
    public String createdate;
    @DatabaseField(columnName = "position")
    public String position;
    @DatabaseField(columnName = "updatedate")
    public String updatedate;
    @DatabaseField(columnName = "sex")
    public String sex;
    @DatabaseField(columnName = "deptype")
    public String deptype;

    //联系人所在部门及领导
    public String depshortname;
    public String depname;
    public String isleader;

    //通话记录
    public String callTime;
    public String callType;
    public String duration;
    public int count; //联系次数

    /**
     * Equality rests on telephone alone: the argument must be a UserEntity whose telephone is
     * non-null and equal to this one's, so two entries for different departments with one number
     * compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        UserEntity userEntity = (UserEntity)obj;
        if (userEntity.telephone != null && userEntity.telephone.equals(this.telephone)){
            return true;
        }
        return false;
    }
}
