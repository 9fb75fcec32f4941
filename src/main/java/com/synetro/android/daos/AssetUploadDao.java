/*
 * Maps AssetUpload entities to rows of the SQLite table ASSET_UPLOAD for greenDAO. Properties
 * numbers the 33 columns from ordinal 0 to 32. bindValues writes an entity into a statement at
 * parameter index ordinal + 1, and the two readEntity methods read a cursor row at column offset +
 * ordinal. For that reason the column list in createTable, Properties, bindValues and both readers
 * must all change together. The greenDAO base class calls these hooks, and after an insert it
 * writes the new row id back through updateKeyAfterInsert.
 */
package com.synetro.android.daos;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "ASSET_UPLOAD": one row per queued upload (see {@link AssetUpload}), one column
 * per entity field, in field order. Booleans are stored as 0/1; null fields are stored as NULL.
 */
public class AssetUploadDao extends AbstractDao<AssetUpload, Long> {

    /**
     * The same table name that createTable and dropTable quote in their SQL; the three must stay
     * the same string.
     */
    public static final String TABLENAME = "ASSET_UPLOAD";

    /**
     * Properties of entity AssetUpload, for query conditions and ordering.
     */
    public static class Properties {
        /**
         * Each Property gives the ordinal, Java type, field name, whether it is the primary key,
         * and the column name. Only Id is the key, and its column _id is SQLite's rowid alias
         * because createTable declares it INTEGER PRIMARY KEY.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Cluster_id = new Property(1, String.class, "cluster_id", false, "CLUSTER_ID");
        public final static Property Image_manager_id = new Property(2, Integer.class, "image_manager_id", false, "IMAGE_MANAGER_ID");
        public final static Property Asset_id = new Property(3, String.class, "asset_id", false, "ASSET_ID");
        public final static Property Unique_id = new Property(4, String.class, "unique_id", false, "UNIQUE_ID");
        /**
         * ClusterApplication compares this field with "p" for photos and "v" for videos. Worked
         * index: its ordinal is 5, so bindValues binds it at 6 and the readers take cursor column
         * offset + 5.
         */
        public final static Property Asset_type = new Property(5, String.class, "asset_type", false, "ASSET_TYPE");
        public final static Property Asset_destination = new Property(6, String.class, "asset_destination", false, "ASSET_DESTINATION");
        public final static Property Original_asset_url = new Property(7, String.class, "original_asset_url", false, "ORIGINAL_ASSET_URL");
        public final static Property Comment = new Property(8, String.class, "comment", false, "COMMENT");
        public final static Property Time_taken = new Property(9, Long.class, "time_taken", false, "TIME_TAKEN");
        public final static Property Time_modified = new Property(10, Long.class, "time_modified", false, "TIME_MODIFIED");
        public final static Property Has_location = new Property(11, Boolean.class, "has_location", false, "HAS_LOCATION");
        public final static Property Latitude = new Property(12, Double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(13, Double.class, "longitude", false, "LONGITUDE");
        public final static Property Accuracy = new Property(14, Float.class, "accuracy", false, "ACCURACY");
        public final static Property Altitude = new Property(15, Integer.class, "altitude", false, "ALTITUDE");
        public final static Property Mime_type = new Property(16, String.class, "mime_type", false, "MIME_TYPE");
        public final static Property Asset_width = new Property(17, Integer.class, "asset_width", false, "ASSET_WIDTH");
        public final static Property Asset_height = new Property(18, Integer.class, "asset_height", false, "ASSET_HEIGHT");
        public final static Property Trim_start = new Property(19, Integer.class, "trim_start", false, "TRIM_START");
        public final static Property Trim_end = new Property(20, Integer.class, "trim_end", false, "TRIM_END");
        public final static Property Overlay_text = new Property(21, String.class, "overlay_text", false, "OVERLAY_TEXT");
        public final static Property Overlay_font_size = new Property(22, Double.class, "overlay_font_size", false, "OVERLAY_FONT_SIZE");
        public final static Property Target_width = new Property(23, Integer.class, "target_width", false, "TARGET_WIDTH");
        public final static Property Target_height = new Property(24, Integer.class, "target_height", false, "TARGET_HEIGHT");
        public final static Property Target_quality = new Property(25, Float.class, "target_quality", false, "TARGET_QUALITY");
        public final static Property Callback_url = new Property(26, String.class, "callback_url", false, "CALLBACK_URL");
        public final static Property Upload_set_id = new Property(27, String.class, "upload_set_id", false, "UPLOAD_SET_ID");
        public final static Property Is_camera_photo = new Property(28, Boolean.class, "is_camera_photo", false, "IS_CAMERA_PHOTO");
        public final static Property Is_share_photo = new Property(29, Boolean.class, "is_share_photo", false, "IS_SHARE_PHOTO");
        public final static Property Has_uploaded = new Property(30, Boolean.class, "has_uploaded", false, "HAS_UPLOADED");
        public final static Property Has_comment_finished = new Property(31, Boolean.class, "has_comment_finished", false, "HAS_COMMENT_FINISHED");
        /**
         * This is the last column. ClusterApplication counts a video as still uploading unless
         * this field is Boolean.TRUE, so a NULL here reads the same as false there.
         */
        public final static Property Has_posted_to_cluster = new Property(32, Boolean.class, "has_posted_to_cluster", false, "HAS_POSTED_TO_CLUSTER");
    }

    /**
     * Both constructors only hand their arguments to AbstractDao; the second one also passes the
     * DaoSession the DAO belongs to.
     */
    public AssetUploadDao(DaoConfig config) {
        super(config);
    }

    public AssetUploadDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the SQL becomes CREATE TABLE IF NOT EXISTS, so running it on a
        // database that already has the table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Because _id is INTEGER PRIMARY KEY AUTOINCREMENT, an insert with _id NULL gets a new id
        // that is never reused after deletes. Booleans and whole numbers use INTEGER columns, and
        // Float and Double fields use REAL.
        db.execSQL("CREATE TABLE " + constraint + "\"ASSET_UPLOAD\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CLUSTER_ID\" TEXT ," + // 1: cluster_id
                "\"IMAGE_MANAGER_ID\" INTEGER ," + // 2: image_manager_id
                "\"ASSET_ID\" TEXT ," + // 3: asset_id
                "\"UNIQUE_ID\" TEXT ," + // 4: unique_id
                "\"ASSET_TYPE\" TEXT ," + // 5: asset_type
                "\"ASSET_DESTINATION\" TEXT ," + // 6: asset_destination
                "\"ORIGINAL_ASSET_URL\" TEXT ," + // 7: original_asset_url
                "\"COMMENT\" TEXT ," + // 8: comment
                "\"TIME_TAKEN\" INTEGER ," + // 9: time_taken
                "\"TIME_MODIFIED\" INTEGER ," + // 10: time_modified
                "\"HAS_LOCATION\" INTEGER ," + // 11: has_location
                "\"LATITUDE\" REAL ," + // 12: latitude
                "\"LONGITUDE\" REAL ," + // 13: longitude
                "\"ACCURACY\" REAL ," + // 14: accuracy
                "\"ALTITUDE\" INTEGER ," + // 15: altitude
                "\"MIME_TYPE\" TEXT ," + // 16: mime_type
                "\"ASSET_WIDTH\" INTEGER ," + // 17: asset_width
                "\"ASSET_HEIGHT\" INTEGER ," + // 18: asset_height
                "\"TRIM_START\" INTEGER ," + // 19: trim_start
                "\"TRIM_END\" INTEGER ," + // 20: trim_end
                "\"OVERLAY_TEXT\" TEXT ," + // 21: overlay_text
                "\"OVERLAY_FONT_SIZE\" REAL ," + // 22: overlay_font_size
                "\"TARGET_WIDTH\" INTEGER ," + // 23: target_width
                "\"TARGET_HEIGHT\" INTEGER ," + // 24: target_height
                "\"TARGET_QUALITY\" REAL ," + // 25: target_quality
                "\"CALLBACK_URL\" TEXT ," + // 26: callback_url
                "\"UPLOAD_SET_ID\" TEXT ," + // 27: upload_set_id
                "\"IS_CAMERA_PHOTO\" INTEGER ," + // 28: is_camera_photo
                "\"IS_SHARE_PHOTO\" INTEGER ," + // 29: is_share_photo
                "\"HAS_UPLOADED\" INTEGER ," + // 30: has_uploaded
                "\"HAS_COMMENT_FINISHED\" INTEGER ," + // 31: has_comment_finished
                "\"HAS_POSTED_TO_CLUSTER\" INTEGER );"); // 32: has_posted_to_cluster
    }

    /** Drops the table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false the statement fails when the table is missing; with true a missing
        // table is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ASSET_UPLOAD\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, AssetUpload entity) {
        // The compiled statement is reused from one entity to the next, so the old bindings are
        // cleared first. Without this, a field that is null now would keep the previous entity's
        // value instead of being written as NULL.
        stmt.clearBindings();

        // A new entity has a null id, so parameter 1 stays NULL and SQLite assigns the next id; an
        // entity whose id is already set is written under that id.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String cluster_id = entity.getCluster_id();
        if (cluster_id != null) {
            stmt.bindString(2, cluster_id);
        }
        Integer image_manager_id = entity.getImage_manager_id();
        if (image_manager_id != null) {
            // Integer fields are widened to long for bindLong and narrowed back by getInt in the
            // readers; for example, an image_manager_id of 7 is bound as 7L at index 3.
            stmt.bindLong(3, image_manager_id);
        }
        String asset_id = entity.getAsset_id();
        if (asset_id != null) {
            stmt.bindString(4, asset_id);
        }
        String unique_id = entity.getUnique_id();
        if (unique_id != null) {
            stmt.bindString(5, unique_id);
        }
        String asset_type = entity.getAsset_type();
        if (asset_type != null) {
            stmt.bindString(6, asset_type);
        }
        String asset_destination = entity.getAsset_destination();
        if (asset_destination != null) {
            stmt.bindString(7, asset_destination);
        }
        String original_asset_url = entity.getOriginal_asset_url();
        if (original_asset_url != null) {
            stmt.bindString(8, original_asset_url);
        }
        String comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(9, comment);
        }
        // time_taken and time_modified are Longs, bound with bindLong and read with getLong, so
        // their full 64-bit range is kept.
        Long time_taken = entity.getTime_taken();
        if (time_taken != null) {
            stmt.bindLong(10, time_taken);
        }
        Long time_modified = entity.getTime_modified();
        if (time_modified != null) {
            stmt.bindLong(11, time_modified);
        }
        Boolean has_location = entity.getHas_location();
        if (has_location != null) {
            // A boolean is stored as a number: true binds 1L, false binds 0L, and null leaves
            // index 12 NULL. The readers keep all three states apart.
            stmt.bindLong(12, has_location ? 1L : 0L);
        }
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            // Latitude and longitude are Doubles stored in REAL columns, which hold 64-bit
            // floating point, so they come back exactly as written.
            stmt.bindDouble(13, latitude);
        }
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(14, longitude);
        }
        Float accuracy = entity.getAccuracy();
        if (accuracy != null) {
            // The Float accuracy is widened to double for bindDouble and narrowed again by
            // getFloat when read, so any float, such as 12.5f, comes back unchanged.
            stmt.bindDouble(15, accuracy);
        }
        Integer altitude = entity.getAltitude();
        if (altitude != null) {
            stmt.bindLong(16, altitude);
        }
        String mime_type = entity.getMime_type();
        if (mime_type != null) {
            stmt.bindString(17, mime_type);
        }
        Integer asset_width = entity.getAsset_width();
        if (asset_width != null) {
            stmt.bindLong(18, asset_width);
        }
        Integer asset_height = entity.getAsset_height();
        if (asset_height != null) {
            stmt.bindLong(19, asset_height);
        }
        Integer trim_start = entity.getTrim_start();
        if (trim_start != null) {
            stmt.bindLong(20, trim_start);
        }
        Integer trim_end = entity.getTrim_end();
        if (trim_end != null) {
            stmt.bindLong(21, trim_end);
        }
        String overlay_text = entity.getOverlay_text();
        if (overlay_text != null) {
            stmt.bindString(22, overlay_text);
        }
        Double overlay_font_size = entity.getOverlay_font_size();
        if (overlay_font_size != null) {
            stmt.bindDouble(23, overlay_font_size);
        }
        Integer target_width = entity.getTarget_width();
        if (target_width != null) {
            stmt.bindLong(24, target_width);
        }
        Integer target_height = entity.getTarget_height();
        if (target_height != null) {
            stmt.bindLong(25, target_height);
        }
        Float target_quality = entity.getTarget_quality();
        if (target_quality != null) {
            // target_quality is also a Float and takes the same float-to-double-and-back path as
            // accuracy.
            stmt.bindDouble(26, target_quality);
        }
        String callback_url = entity.getCallback_url();
        if (callback_url != null) {
            stmt.bindString(27, callback_url);
        }
        String upload_set_id = entity.getUpload_set_id();
        if (upload_set_id != null) {
            stmt.bindString(28, upload_set_id);
        }
        Boolean is_camera_photo = entity.getIs_camera_photo();
        if (is_camera_photo != null) {
            stmt.bindLong(29, is_camera_photo ? 1L : 0L);
        }
        Boolean is_share_photo = entity.getIs_share_photo();
        if (is_share_photo != null) {
            stmt.bindLong(30, is_share_photo ? 1L : 0L);
        }
        Boolean has_uploaded = entity.getHas_uploaded();
        if (has_uploaded != null) {
            stmt.bindLong(31, has_uploaded ? 1L : 0L);
        }
        Boolean has_comment_finished = entity.getHas_comment_finished();
        if (has_comment_finished != null) {
            stmt.bindLong(32, has_comment_finished ? 1L : 0L);
        }
        Boolean has_posted_to_cluster = entity.getHas_posted_to_cluster();
        if (has_posted_to_cluster != null) {
            // Index 33 is the last parameter, one more than ordinal 32. Adding a column means
            // binding parameter 34 here and reading column offset + 33 in both readers.
            stmt.bindLong(33, has_posted_to_cluster ? 1L : 0L);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The key is at ordinal 0. offset is the cursor column where this entity's columns start,
        // which need not be 0 when a query returns other columns first. A NULL _id gives null
        // rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected AssetUpload readEntity(Cursor cursor, int offset) {
        // Builds a new entity from one row. The constructor arguments are positional, so they must
        // stay in ordinal order from 0 to 32, each read from the matching column offset + ordinal.
        AssetUpload entity = new AssetUpload(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // cluster_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // image_manager_id
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // asset_id
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // unique_id
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // asset_type
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // asset_destination
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // original_asset_url
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // comment
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // time_taken
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // time_modified
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // has_location
            cursor.isNull(offset + 12) ? null : cursor.getDouble(offset + 12), // latitude
            cursor.isNull(offset + 13) ? null : cursor.getDouble(offset + 13), // longitude
            cursor.isNull(offset + 14) ? null : cursor.getFloat(offset + 14), // accuracy
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // altitude
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // mime_type
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // asset_width
            cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // asset_height
            cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // trim_start
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // trim_end
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // overlay_text
            cursor.isNull(offset + 22) ? null : cursor.getDouble(offset + 22), // overlay_font_size
            cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23), // target_width
            cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24), // target_height
            cursor.isNull(offset + 25) ? null : cursor.getFloat(offset + 25), // target_quality
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // callback_url
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // upload_set_id
            cursor.isNull(offset + 28) ? null : cursor.getShort(offset + 28) != 0, // is_camera_photo
            cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0, // is_share_photo
            cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0, // has_uploaded
            cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0, // has_comment_finished
            cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0 // has_posted_to_cluster
        );
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, AssetUpload entity, int offset) {
        // Refills an existing instance instead of creating one. Every setter is called, NULL
        // columns included, so no field keeps the value it had before the read.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCluster_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setImage_manager_id(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setAsset_id(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUnique_id(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAsset_type(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setAsset_destination(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setOriginal_asset_url(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setComment(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setTime_taken(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setTime_modified(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        // getShort(...) != 0 turns 1 into true and 0 into false. The isNull test comes first so
        // that NULL stays null instead of becoming false; any other non-zero number would also
        // read as true.
        entity.setHas_location(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setLatitude(cursor.isNull(offset + 12) ? null : cursor.getDouble(offset + 12));
        entity.setLongitude(cursor.isNull(offset + 13) ? null : cursor.getDouble(offset + 13));
        entity.setAccuracy(cursor.isNull(offset + 14) ? null : cursor.getFloat(offset + 14));
        entity.setAltitude(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setMime_type(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setAsset_width(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setAsset_height(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setTrim_start(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
        entity.setTrim_end(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setOverlay_text(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setOverlay_font_size(cursor.isNull(offset + 22) ? null : cursor.getDouble(offset + 22));
        entity.setTarget_width(cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23));
        entity.setTarget_height(cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24));
        entity.setTarget_quality(cursor.isNull(offset + 25) ? null : cursor.getFloat(offset + 25));
        entity.setCallback_url(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setUpload_set_id(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setIs_camera_photo(cursor.isNull(offset + 28) ? null : cursor.getShort(offset + 28) != 0);
        entity.setIs_share_photo(cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0);
        entity.setHas_uploaded(cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0);
        entity.setHas_comment_finished(cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0);
        // The last field is read at offset + 32, which matches bind index 33 in bindValues.
        entity.setHas_posted_to_cluster(cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0);
    }

    @Override
    protected Long updateKeyAfterInsert(AssetUpload entity, long rowId) {
        // The base class passes the row id that SQLite returned for the insert. Because _id is
        // INTEGER PRIMARY KEY, that row id is the _id itself, so the entity now carries its key
        // and a later update or delete finds its row. In a fresh table the first insert returns 1.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(AssetUpload entity) {
        // An entity that has not been inserted has a null id and yields null; a null entity also
        // yields null instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True tells the base class the entity can be changed in place, which lets
        // updateKeyAfterInsert write the new id into it.
        return true;
    }

}
