/*
 * Plain String-only holder combining department columns with customer fields such as username,
 * telephone and isleader; without ORMLite annotations it maps to no table, and isend and
 * displayorder are text here.
 */
package com.galnedex.contacts.entity;

public class DepartmentResultEntity { //列表
    public String parentdepid;
    public String depshortname;
    public String rn;
    public String deptype;
    public String companyname;
    public String isend;
    public String customerid;
    public String sex;
    public String codename;
    public String pysim;
    public String isleader;
    public String position;
    public String telephone;
    public String username;
    public String depname;
    public String displayorder;
    public String pyfull;
    public String delflag;
    public String depid;
}
