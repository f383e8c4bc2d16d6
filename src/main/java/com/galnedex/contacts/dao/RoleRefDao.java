/*
 * Gives access to RoleRefEntity rows through one lazily created, shared ORMLite Dao, offering
 * insert, update, bulk insert and read-all. SQLException is printed, and the methods return null
 * or do nothing.
 */
package com.galnedex.contacts.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.galnedex.contacts.entity.RoleRefEntity;

import java.sql.SQLException;
import java.util.List;

public class RoleRefDao {
    /**
     * Volatile so that the double-checked locking in getInstance publishes the instance only once
     * it is fully built.
     */
    private static volatile RoleRefDao roleRefDao = null;
    public DataBaseHelper helper;

    //角色关系操作
    public Dao<RoleRefEntity,Integer> roleRefDaoOpe;

    public RoleRefDao(Context context) {
        try {
            helper = DataBaseHelper.getHelper(context);
            // A failure here leaves roleRefDaoOpe null for every later caller of the shared
            // instance.
            roleRefDaoOpe = helper.getDao(RoleRefEntity.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static RoleRefDao getInstance(Context context){
        if (roleRefDao == null){
            synchronized (RoleRefDao.class){
                if (roleRefDao == null){
                    roleRefDao = new RoleRefDao(context);
                }
            }
        }
        return roleRefDao;
    }

    public void add(RoleRefEntity roleRefEntity){
        try {
            roleRefDaoOpe.create(roleRefEntity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void update(RoleRefEntity roleRefEntity){
        try {
            roleRefDaoOpe.update(roleRefEntity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void addAll(List<RoleRefEntity> roleRefEntities){
        try {
            roleRefDaoOpe.create(roleRefEntities);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<RoleRefEntity> queryAll(){
        List<RoleRefEntity> roleRefEntities = null ;
        try {
            // Returns the Dao's list as a List without casting it; the result is null when the
            // query throws.
            roleRefEntities = roleRefDaoOpe.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return roleRefEntities;
    }


}
