/*
 * OrmLite open helper for the SQLite database "17atlas.db" at schema version 1. It creates five
 * tables from the entity classes when the database is first made, and gives out one cached DAO per
 * entity. Each getter builds its DAO on the first call and returns that same instance until close
 * clears them all; after that, the next getter call asks getDao again. The version is fixed at 1
 * and onUpgrade has an empty body, so the tables are made only by onCreate.
 */
package com.velnono.decorationgallery.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velnono.decorationgallery.entity.Advertisement;
import com.velnono.decorationgallery.entity.Brand;
import com.velnono.decorationgallery.entity.CollectImage;
import com.velnono.decorationgallery.entity.ImagePath;
import com.velnono.decorationgallery.entity.PhotosListing;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * 数据库帮助类
 */
public class DataHelper extends OrmLiteSqliteOpenHelper {

    private static final String NAME = "17atlas.db";
    private static final int VERSION = 1;
    
    /**
     * Matches the generated id field name used in CollectImage, which OrmLite also uses as its
     * column name.
     */
    public static final String TABLE_ID_COL = "_id";

    private Dao<Advertisement, Integer> advertisementDao;
    private Dao<PhotosListing, Integer> photosListingDao;
    private Dao<ImagePath, Integer> imagepathDao;
    private Dao<Brand, Integer> brandDao;
    private Dao<CollectImage, Integer> collectDao;

    public DataHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
        // The try wraps every createTable call, so if one table fails, the tables after it are
        // skipped and the exception is only printed, leaving onCreate to return normally.
        try {
            TableUtils.createTable(cs, Advertisement.class);
            TableUtils.createTable(cs, PhotosListing.class);
            TableUtils.createTable(cs, ImagePath.class);
            TableUtils.createTable(cs, Brand.class);
            TableUtils.createTable(cs, CollectImage.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource cs,
            int oldVersion, int newVersion) {
    }

    /**
     * Creates the DAO lazily on the first call; getDao can throw SQLException, which this getter
     * passes on to the caller.
     */
    public Dao<Advertisement, Integer> getAdvertisement() throws SQLException {
        if (advertisementDao == null) {
            advertisementDao = getDao(Advertisement.class);
        }
        return advertisementDao;
    }

    public Dao<PhotosListing, Integer> getPhotosListing() throws SQLException {
        if (photosListingDao == null) {
            photosListingDao = getDao(PhotosListing.class);
        }
        return photosListingDao;
    }

    public Dao<ImagePath, Integer> getImagePath() throws SQLException {
        if (imagepathDao == null) {
            imagepathDao = getDao(ImagePath.class);
        }
        return imagepathDao;
    }

    public Dao<Brand, Integer> getBrand() throws SQLException {
        if (brandDao == null) {
            brandDao = getDao(Brand.class);
        }
        return brandDao;
    }

    public Dao<CollectImage, Integer> getCollect() throws SQLException {
        if (collectDao == null) {
            collectDao = getDao(CollectImage.class);
        }
        return collectDao;
    }

    @Override
    public void close() {
        // The parent closes the connection first; the DAO fields are then cleared so that no
        // getter returns a DAO bound to the closed connection.
        super.close();
        advertisementDao = null;
        photosListingDao = null;
        imagepathDao = null;
        brandDao = null;
        collectDao = null;
    }
}
