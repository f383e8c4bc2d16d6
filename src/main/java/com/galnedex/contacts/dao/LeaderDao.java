/*
 * Gives access to LeaderEntity rows, which link a userid to a depid, through one lazily created,
 * shared ORMLite Dao. Lookups are by user or by department, and bulk inserts log success or
 * failure under the tag TAG. As in the other DAOs here, SQLException is printed and turned into
 * null or no effect.
 */
package com.galnedex.contacts.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.galnedex.contacts.entity.LeaderEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LeaderDao {

    public static volatile LeaderDao leaderDao = null;
    //数据库助手
    private DataBaseHelper helper;

    //部门用户关系操作
    public Dao<LeaderEntity,Integer> leaderDaoOpe;

    /**
     * 一个Helper对应一个连接池和连接池的管理器
     * @param context
     */
    public LeaderDao(Context context) {
        try {
            helper = DataBaseHelper.getHelper(context);
            leaderDaoOpe = helper.getDao(LeaderEntity.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static LeaderDao getInstance(Context context) {
        if (leaderDao == null) {
            // Locks on DepartmentDao's class object, the same lock DepartmentDao.getInstance uses,
            // so creation of these two singletons is serialized with each other.
            synchronized (DepartmentDao.class) {
                if (leaderDao == null) {
                    leaderDao = new LeaderDao(context);
                }
            }
        }
        return leaderDao;
    }

    public ArrayList<LeaderEntity> queryAll(){
        ArrayList<LeaderEntity> leaderEntities = null ;
        try {
            leaderEntities = (ArrayList<LeaderEntity>) leaderDaoOpe.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return leaderEntities;
    }

    public void add(LeaderEntity leaderEntity){
        try {
            leaderDaoOpe.create(leaderEntity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void update(LeaderEntity leaderEntity){
        try {
            leaderDaoOpe.update(leaderEntity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void addAll(List<LeaderEntity> leaderEntities){
        try {
            leaderDaoOpe.create(leaderEntities);
            // Logged only after create has returned without throwing; both outcomes use the error
            // log level.
            Log.e("TAG", "同步部门用户关系插入成功");
        } catch (SQLException e) {
            Log.e("TAG", "同步部门用户关系插入error");
            e.printStackTrace();
        }
    }

    public LeaderEntity getByUserId(String userId){
        LeaderEntity entity = null ;
        try {
            // Returns the first row whose userid equals the argument, or null when none exists or
            // the query fails.
            List<LeaderEntity> leaderEntities = leaderDaoOpe.queryBuilder().where().eq("userid",userId).query();
            if (leaderEntities != null && leaderEntities.size() > 0){
                entity = leaderEntities.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  entity;
    }

    public List<LeaderEntity> getByDepid(String depid){
        List<LeaderEntity> leaderEntities =null;
        try {
            // Returns every row with this depid; null comes back only when the query throws.
            leaderEntities = leaderDaoOpe.queryBuilder().where().eq("depid",depid).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return leaderEntities;
    }

    public void del(){
        try{
            List<LeaderEntity> leaderEntities = leaderDaoOpe.queryForAll();
            // Deletes one row at a time, so an exception part way through ends the loop and leaves
            // the rows not yet reached in the table.
            for (LeaderEntity leaderEntity : leaderEntities) {
                leaderDaoOpe.delete(leaderEntity);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
