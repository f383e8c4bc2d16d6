/*
 * Stores the logged-in user's record through one lazily created, shared ORMLite Dao. queryLogin
 * treats the table as holding a single login and returns its first row. del clears every row.
 * Failures are printed and turn into null or no effect.
 */
package com.galnedex.contacts.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.galnedex.contacts.entity.LoginUserEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LoginUserDao {

    /**
     * Private, unlike the singleton fields of the other DAOs, so it is reached only through
     * getInstance.
     */
    private static volatile LoginUserDao loginUserDao = null;
    //数据库助手
    private DataBaseHelper helper;

    //用户信息操作
    private Dao<LoginUserEntity,Integer> loginUserDaoOpe;

    /**
     * 一个Helper对应一个连接池和连接池的管理器
     * @param context
     */
    public LoginUserDao(Context context) {
        try {
            helper = DataBaseHelper.getHelper(context);
            loginUserDaoOpe = helper.getDao(LoginUserEntity.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static LoginUserDao getInstance(Context context){
        if (loginUserDao == null){
            synchronized (LoginUserDao.class){
                if (loginUserDao == null){
                    loginUserDao = new LoginUserDao(context);
                }
            }
        }
        return loginUserDao;
    }

    public void add(LoginUserEntity loginUserEntity) {
        try {
            loginUserDaoOpe.create(loginUserEntity);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the first row of an unordered query, or null when the table is empty or the query
     * fails; with several stored rows, which one comes back is not fixed by this code.
     */
    public LoginUserEntity queryLogin(){
        List<LoginUserEntity> loginUserEntities ;
        LoginUserEntity loginUserEntity = null;
        try {
            loginUserEntities = loginUserDaoOpe.queryForAll();
            if (loginUserEntities != null && loginUserEntities.size() > 0 ){
                loginUserEntity = loginUserEntities.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return loginUserEntity;

    }

    public ArrayList<LoginUserEntity> queryAll(){
        ArrayList<LoginUserEntity> loginUserEntities = null ;
        try {
            loginUserEntities = (ArrayList<LoginUserEntity>) loginUserDaoOpe.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return loginUserEntities;
    }

    public void del(){
        try {
            List<LoginUserEntity> loginUserEntities = loginUserDaoOpe.queryForAll();
            // The delete is skipped when the table is already empty.
            if (loginUserEntities != null && loginUserEntities.size() > 0 ){
                loginUserDaoOpe.delete(loginUserEntities);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * ORMLite update matches the row by the entity's id field, so the entity must carry the id of
     * a stored row.
     */
    public void update(LoginUserEntity loginUserEntity){
        try {
            loginUserDaoOpe.update(loginUserEntity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
