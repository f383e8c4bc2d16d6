/*
 * Gives access to DepartmentEntity rows through one lazily created, shared ORMLite Dao. The
 * constructor gets the database helper and asks it for the Dao. Every operation catches
 * SQLException, prints it and returns null or nothing instead of throwing, so callers must handle
 * null results.
 */
package com.galnedex.contacts.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.galnedex.contacts.entity.DepartmentEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DepartmentDao {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    public static volatile DepartmentDao departmentDao = null;
    private Context context;
    //数据库助手
    public DataBaseHelper helper;

    //部门信息操作
    public Dao<DepartmentEntity,Integer> departmentDaoOpe;


    /**
     * 一个Helper对应一个连接池和连接池的管理器
     * @param context
     */
    public DepartmentDao(Context context) {
        this.context = context;
        try {
            // If getHelper or getDao throws, departmentDaoOpe stays null for the life of the
            // shared instance.
            helper = DataBaseHelper.getHelper(context);
            departmentDaoOpe = helper.getDao(DepartmentEntity.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The context passed on the first call is the one kept, and contexts passed on later calls are
     * ignored.
     */
    public static DepartmentDao getInstance(Context context){
        if (departmentDao == null){
            synchronized (DepartmentDao.class){
                if (departmentDao == null){
                    departmentDao = new DepartmentDao(context);
                }
            }
        }
        return departmentDao;
    }

    public void add(DepartmentEntity departmentEntity){
        try {
            departmentDaoOpe.create(departmentEntity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void update(DepartmentEntity departmentEntity){
        try {
            departmentDaoOpe.update(departmentEntity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<DepartmentEntity> queryAll(){
        ArrayList<DepartmentEntity> departmentEntities = null ;
        try {
            // Returns null rather than an empty list when the query throws.
            departmentEntities = (ArrayList<DepartmentEntity>) departmentDaoOpe.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return departmentEntities;
    }

    public void addAll(List<DepartmentEntity> departmentEntities){
        try {
            departmentDaoOpe.create(departmentEntities);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the table by reading every row and passing the whole list to one collection delete.
     */
    public void del() {
        try {
            List<DepartmentEntity> departmentEntities = departmentDaoOpe.queryForAll();
            departmentDaoOpe.delete(departmentEntities);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public DepartmentEntity getByDepid(String depID){
        DepartmentEntity departmentEntity = null ;
        try {
            // Matches the depid column exactly; with several matches it returns the first row of
            // the result, and null when nothing matches or the query fails.
            List<DepartmentEntity> departmentEntities = departmentDaoOpe.queryBuilder().where().eq("depid",depID).query();
            if (departmentEntities!=null && departmentEntities.size() >0){
                departmentEntity = departmentEntities.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return departmentEntity;
    }
}
