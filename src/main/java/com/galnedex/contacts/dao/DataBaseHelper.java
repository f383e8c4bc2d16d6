/*
 * Owns the single SQLite database behind the local directory, and OrmLite builds its tables from
 * the entity classes in TABLES. Callers share one helper through getHelper. The framework calls
 * onCreate when the file is first opened and onUpgrade when DB_VERSION is higher than the stored
 * version. An upgrade drops every listed table and recreates them, so all local rows are lost. A
 * SQLException is rethrown unchecked because the overridden methods cannot declare it.
 */
package com.galnedex.contacts.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.galnedex.contacts.entity.DepartmentEntity;
import com.galnedex.contacts.entity.LeaderEntity;
import com.galnedex.contacts.entity.LoginUserEntity;
import com.galnedex.contacts.entity.RoleEntity;
import com.galnedex.contacts.entity.RoleRefEntity;
import com.galnedex.contacts.entity.UserEntity;

import java.sql.SQLException;

/**
 * 数据库助手: 本地通讯录的各个表
 */
public class DataBaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DB_NAME = "contacts.db";
    /**
     * Raising this value makes each installed copy run onUpgrade, which wipes all six tables in
     * TABLES along with their rows.
     */
    private static final int DB_VERSION = 1;
    private static final Class<?>[] TABLES = {UserEntity.class, DepartmentEntity.class, LeaderEntity.class,
            RoleEntity.class, RoleRefEntity.class, LoginUserEntity.class};

    private static DataBaseHelper instance;

    private DataBaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so two threads cannot each build a helper. The application context is stored so
     * the static instance never holds an activity.
     */
    public static synchronized DataBaseHelper getHelper(Context context) {
        if (instance == null) {
            instance = new DataBaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // The true flag ignores errors, so a table missing from the old schema does not
                // abort the loop before the other drops and the recreate.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        onCreate(database, connectionSource);
    }
}
