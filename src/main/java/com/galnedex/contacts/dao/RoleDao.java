/*
 * Gives access to RoleEntity rows through one lazily created, shared ORMLite Dao, offering only
 * insert, update, bulk insert and read-all. SQLException is printed, and the methods return null
 * or do nothing.
 */
package com.galnedex.contacts.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.galnedex.contacts.entity.RoleEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RoleDao {
    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile RoleDao roleDao = null;
    //数据库助手
    public DataBaseHelper helper;

    //角色信息操作
    public Dao<RoleEntity,Integer> roleDaoOpe;

    public RoleDao(Context context) {
        try {
            helper = DataBaseHelper.getHelper(context);
            // If this throws, roleDaoOpe stays null and every later call on the shared instance
            // meets a null Dao.
            roleDaoOpe = helper.getDao(RoleEntity.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static RoleDao getInstance(Context context){
        if (roleDao == null){
            synchronized (RoleDao.class){
                if (roleDao == null){
                    roleDao = new RoleDao(context);
                }
            }
        }
        return roleDao;
    }

    public void add(RoleEntity roleEntity){
        try {
            roleDaoOpe.create(roleEntity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void update(RoleEntity roleEntity){
        try {
            roleDaoOpe.update(roleEntity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the whole list through one create call; an exception is printed rather than passed
     * to the caller.
     */
    public void addAll(List<RoleEntity> roleEntities){
        try {
            roleDaoOpe.create(roleEntities);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<RoleEntity> queryAll(){
        ArrayList<RoleEntity> roleEntities = null ;
        try {
            // Null is returned when the query throws, so callers must check before iterating.
            roleEntities = (ArrayList<RoleEntity>) roleDaoOpe.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return roleEntities;
    }
}
