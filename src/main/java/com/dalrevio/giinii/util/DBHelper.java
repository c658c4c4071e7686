package com.dalrevio.giinii.util;

import android.database.sqlite.SQLiteDatabase;

import com.dalrevio.giinii.DrivingApplication;
import com.dalrevio.giinii.entity.ImgBean;
import com.dalrevio.giinii.entity.VideoBean;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The local database of saved pictures (ImgBean) and downloaded clips (VideoBean).
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "giinii.db";
    private static final int DATABASE_VERSION = 1;

    private static DBHelper instance;

    private final DrivingApplication application;
    private Dao<ImgBean, Integer> imgBeanDao;
    private Dao<VideoBean, Integer> videoBeanDao;

    private DBHelper(DrivingApplication application) {
        super(application, DATABASE_NAME, null, DATABASE_VERSION);
        this.application = application;
    }

    /**
     * Returns the one helper, opened on the application context. It is made anew only when the
     * application is a new one (a new process, or a new application under a test host).
     */
    public static synchronized DBHelper getInstance() {
        DrivingApplication application = DrivingApplication.getInstance();
        if (instance == null || instance.application != application) {
            instance = new DBHelper(application);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, ImgBean.class);
            TableUtils.createTable(connectionSource, VideoBean.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * There is only version 1, so an upgrade just rebuilds both tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, ImgBean.class, true);
            TableUtils.dropTable(connectionSource, VideoBean.class, true);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        onCreate(database, connectionSource);
    }

    public Dao<ImgBean, Integer> getImgBeanDao() throws SQLException {
        if (imgBeanDao == null) {
            imgBeanDao = getDao(ImgBean.class);
        }
        return imgBeanDao;
    }

    public Dao<VideoBean, Integer> getVideoBeanDao() throws SQLException {
        if (videoBeanDao == null) {
            videoBeanDao = getDao(VideoBean.class);
        }
        return videoBeanDao;
    }
}
