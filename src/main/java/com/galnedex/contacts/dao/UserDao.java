/*
 * Gives access to UserEntity rows through one lazily created, shared ORMLite Dao. Besides insert,
 * update and clearing, it looks users up by telephone or customerid, gathers every telephone, and
 * runs a substring search over the pysim and pyfull columns. Most failures are printed and become
 * null or no effect. getAllUserPhone and queryLikePeople instead return an empty list when the
 * query fails.
 */
package com.galnedex.contacts.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.galnedex.contacts.entity.UserEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserDao {

    private static volatile UserDao userDao = null;
    private Context context;
    //数据库助手
    private DataBaseHelper helper;

    //用户信息操作
    public Dao<UserEntity,Integer> userDaoOpe;


    /**
     * 一个Helper对应一个连接池和连接池的管理器
     * @param context
     */
    public UserDao(Context context) {
        this.context = context;
        try {
            helper = DataBaseHelper.getHelper(context);
            // If this throws, userDaoOpe stays null for the life of the shared instance.
            userDaoOpe = helper.getDao(UserEntity.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static UserDao getInstance(Context context){
        if (userDao == null){
            synchronized (UserDao.class){
                if (userDao == null){
                    userDao = new UserDao(context);
                }
            }
        }
        return userDao;
    }

    public void add(UserEntity userEntity){
        try {
            userDaoOpe.create(userEntity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void update(UserEntity userEntity){
        try {
            userDaoOpe.update(userEntity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void addAll(List<UserEntity> userEntities){
        try {
            userDaoOpe.create(userEntities);
            // Logged only when create returned without throwing; both outcomes use the error log
            // level.
            Log.e("TAG", "同步人员插入成功");
        } catch (SQLException e) {
            Log.e("TAG", "同步人员插入失败");
            e.printStackTrace();
        }
    }

    public ArrayList<UserEntity> queryAll(){
        ArrayList<UserEntity> userEntities = null ;
        try {
            userEntities = (ArrayList<UserEntity>) userDaoOpe.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return userEntities;
    }

    public UserEntity getUserByPhone(String phone){
        UserEntity userEntity = null ;
        try {
            // Exact match on the telephone column; the first matching row is returned, or null
            // when none match or the query fails.
            List<UserEntity> userEntities = userDaoOpe.queryBuilder().where().eq("telephone",phone).query();
            if (userEntities!=null && userEntities.size() >0){
                userEntity = userEntities.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return userEntity;
    }


    public List<UserEntity> getUserByCustomerID(String customerID){
        List<UserEntity> userEntities = null ;
        try {
            // Returns every row with this customerid, or null if the query throws.
            userEntities = userDaoOpe.queryBuilder().where().eq("customerid",customerID).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return userEntities;
    }


    public void del() {
        try {
            List<UserEntity> userEntityList = userDaoOpe.queryForAll();
            // Clears the table by passing all rows to one collection delete; the success log
            // appears only when no exception was raised.
            userDaoOpe.delete(userEntityList);
            Log.e("TAG","delete-success");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null: an empty table or a failed query yields an empty list, and a row whose
     * telephone is null adds a null entry.
     */
    public List<String> getAllUserPhone(){
        List<UserEntity> userEntities;
        List<String> phones = new ArrayList<String>();
        try{
            userEntities = userDaoOpe.queryForAll();
            if (userEntities!=null && userEntities.size() > 0){
                for (UserEntity userEntity: userEntities
                     ) {
                    phones.add(userEntity.telephone);
                }
            }
        }catch (SQLException e){
            e.printStackTrace();
        }
        return phones;
    }

    public List<UserEntity> queryLikePeople(String parms){
        List<UserEntity> userEntities = new ArrayList<>();
        try{
            // Wraps the argument in percent signs for a LIKE on either column; for example "zs"
            // gives the pattern "%zs%" and matches any row whose pysim or pyfull contains zs,
            // while a null argument becomes "%null%".
            userEntities = userDaoOpe.queryBuilder().where().like("pysim","%"+parms+"%").or().like("pyfull","%"+parms+"%").query();
        }catch (SQLException e){
            e.printStackTrace();
        }
        // The empty list created above is returned when the query throws, so the result is never
        // null.
        return userEntities;
    }
}
