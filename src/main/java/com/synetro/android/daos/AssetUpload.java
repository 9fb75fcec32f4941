/*
 * Holds one asset upload record as a mutable bean. Every column is a private boxed field with a
 * plain getter and setter, and no method checks or links values. DaoSession registers this class
 * with AssetUploadDao, so instances are the entities that DAO works with. Instances are built
 * empty, with only an id, or with every field at once, and are then changed through setters.
 */
package com.synetro.android.daos;

public class AssetUpload {

    /**
     * A boxed Long lets a record exist with no id. Nothing in this class assigns one, so it stays
     * null until set.
     */
    private Long id;
    private String cluster_id;
    private Integer image_manager_id;
    private String asset_id;
    private String unique_id;
    private String asset_type;
    private String asset_destination;
    private String original_asset_url;
    private String comment;
    /**
     * time_taken and time_modified are plain Long values, and this class enforces no unit or clock
     * for them. Their getters return null until a setter or the full constructor supplies a value.
     */
    private Long time_taken;
    private Long time_modified;
    /**
     * has_location is kept apart from latitude, longitude, accuracy and altitude. Setting
     * coordinates does not change this flag, so readers must check the flag and each value for
     * null on their own.
     */
    private Boolean has_location;
    private Double latitude;
    private Double longitude;
    /**
     * accuracy is a Float but altitude is an Integer, so altitude keeps no fraction. A value of
     * 12.7 has to be rounded or cut by the caller before setAltitude.
     */
    private Float accuracy;
    private Integer altitude;
    private String mime_type;
    private Integer asset_width;
    private Integer asset_height;
    /**
     * trim_start and trim_end are independent. Nothing here requires start to be below end, or
     * either of them to be set.
     */
    private Integer trim_start;
    private Integer trim_end;
    private String overlay_text;
    private Double overlay_font_size;
    /**
     * target_width, target_height and target_quality are stored apart from asset_width and
     * asset_height. No ratio or range is checked, so any value is accepted, including zero or a
     * negative one.
     */
    private Integer target_width;
    private Integer target_height;
    private Float target_quality;
    private String callback_url;
    private String upload_set_id;
    /**
     * The five Boolean flags have three states: null, TRUE or FALSE. Unboxing an unset flag, as in
     * if (getHas_uploaded()), throws NullPointerException, so use Boolean.TRUE.equals(...) when a
     * flag may be unset.
     */
    private Boolean is_camera_photo;
    private Boolean is_share_photo;
    private Boolean has_uploaded;
    private Boolean has_comment_finished;
    private Boolean has_posted_to_cluster;

    /**
     * Leaves every field null, so every getter returns null until its setter runs.
     */
    public AssetUpload() {
    }

    /**
     * Sets only id; all other fields stay null.
     */
    public AssetUpload(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow field declaration order. Several neighbours share a type, such as
     * asset_width and asset_height, trim_start and trim_end, or the five Booleans. Swapping two of
     * them still compiles and silently stores the wrong values.
     */
    public AssetUpload(Long id, String cluster_id, Integer image_manager_id, String asset_id, String unique_id, String asset_type, String asset_destination, String original_asset_url, String comment, Long time_taken, Long time_modified, Boolean has_location, Double latitude, Double longitude, Float accuracy, Integer altitude, String mime_type, Integer asset_width, Integer asset_height, Integer trim_start, Integer trim_end, String overlay_text, Double overlay_font_size, Integer target_width, Integer target_height, Float target_quality, String callback_url, String upload_set_id, Boolean is_camera_photo, Boolean is_share_photo, Boolean has_uploaded, Boolean has_comment_finished, Boolean has_posted_to_cluster) {
        this.id = id;
        this.cluster_id = cluster_id;
        this.image_manager_id = image_manager_id;
        this.asset_id = asset_id;
        this.unique_id = unique_id;
        this.asset_type = asset_type;
        this.asset_destination = asset_destination;
        this.original_asset_url = original_asset_url;
        this.comment = comment;
        this.time_taken = time_taken;
        this.time_modified = time_modified;
        this.has_location = has_location;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.altitude = altitude;
        this.mime_type = mime_type;
        this.asset_width = asset_width;
        this.asset_height = asset_height;
        this.trim_start = trim_start;
        this.trim_end = trim_end;
        this.overlay_text = overlay_text;
        this.overlay_font_size = overlay_font_size;
        this.target_width = target_width;
        this.target_height = target_height;
        this.target_quality = target_quality;
        this.callback_url = callback_url;
        this.upload_set_id = upload_set_id;
        this.is_camera_photo = is_camera_photo;
        this.is_share_photo = is_share_photo;
        this.has_uploaded = has_uploaded;
        this.has_comment_finished = has_comment_finished;
        this.has_posted_to_cluster = has_posted_to_cluster;
    }

    public Long getId() {
        return id;
    }

    /**
     * Replaces the key outright; no check stops it from being set to null or to another record's
     * id.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getCluster_id() {
        return cluster_id;
    }

    public void setCluster_id(String cluster_id) {
        this.cluster_id = cluster_id;
    }

    public Integer getImage_manager_id() {
        return image_manager_id;
    }

    public void setImage_manager_id(Integer image_manager_id) {
        this.image_manager_id = image_manager_id;
    }

    public String getAsset_id() {
        return asset_id;
    }

    public void setAsset_id(String asset_id) {
        this.asset_id = asset_id;
    }

    public String getUnique_id() {
        return unique_id;
    }

    public void setUnique_id(String unique_id) {
        this.unique_id = unique_id;
    }

    public String getAsset_type() {
        return asset_type;
    }

    public void setAsset_type(String asset_type) {
        this.asset_type = asset_type;
    }

    public String getAsset_destination() {
        return asset_destination;
    }

    public void setAsset_destination(String asset_destination) {
        this.asset_destination = asset_destination;
    }

    public String getOriginal_asset_url() {
        return original_asset_url;
    }

    public void setOriginal_asset_url(String original_asset_url) {
        this.original_asset_url = original_asset_url;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Long getTime_taken() {
        return time_taken;
    }

    public void setTime_taken(Long time_taken) {
        this.time_taken = time_taken;
    }

    public Long getTime_modified() {
        return time_modified;
    }

    public void setTime_modified(Long time_modified) {
        this.time_modified = time_modified;
    }

    /**
     * Returns the Boolean object itself rather than a primitive, so callers get null when the flag
     * was never set.
     */
    public Boolean getHas_location() {
        return has_location;
    }

    public void setHas_location(Boolean has_location) {
        this.has_location = has_location;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    public Integer getAltitude() {
        return altitude;
    }

    public void setAltitude(Integer altitude) {
        this.altitude = altitude;
    }

    public String getMime_type() {
        return mime_type;
    }

    public void setMime_type(String mime_type) {
        this.mime_type = mime_type;
    }

    public Integer getAsset_width() {
        return asset_width;
    }

    public void setAsset_width(Integer asset_width) {
        this.asset_width = asset_width;
    }

    public Integer getAsset_height() {
        return asset_height;
    }

    public void setAsset_height(Integer asset_height) {
        this.asset_height = asset_height;
    }

    public Integer getTrim_start() {
        return trim_start;
    }

    public void setTrim_start(Integer trim_start) {
        this.trim_start = trim_start;
    }

    public Integer getTrim_end() {
        return trim_end;
    }

    public void setTrim_end(Integer trim_end) {
        this.trim_end = trim_end;
    }

    public String getOverlay_text() {
        return overlay_text;
    }

    public void setOverlay_text(String overlay_text) {
        this.overlay_text = overlay_text;
    }

    public Double getOverlay_font_size() {
        return overlay_font_size;
    }

    public void setOverlay_font_size(Double overlay_font_size) {
        this.overlay_font_size = overlay_font_size;
    }

    public Integer getTarget_width() {
        return target_width;
    }

    public void setTarget_width(Integer target_width) {
        this.target_width = target_width;
    }

    public Integer getTarget_height() {
        return target_height;
    }

    public void setTarget_height(Integer target_height) {
        this.target_height = target_height;
    }

    public Float getTarget_quality() {
        return target_quality;
    }

    public void setTarget_quality(Float target_quality) {
        this.target_quality = target_quality;
    }

    public String getCallback_url() {
        return callback_url;
    }

    public void setCallback_url(String callback_url) {
        this.callback_url = callback_url;
    }

    public String getUpload_set_id() {
        return upload_set_id;
    }

    public void setUpload_set_id(String upload_set_id) {
        this.upload_set_id = upload_set_id;
    }

    public Boolean getIs_camera_photo() {
        return is_camera_photo;
    }

    public void setIs_camera_photo(Boolean is_camera_photo) {
        this.is_camera_photo = is_camera_photo;
    }

    public Boolean getIs_share_photo() {
        return is_share_photo;
    }

    public void setIs_share_photo(Boolean is_share_photo) {
        this.is_share_photo = is_share_photo;
    }

    public Boolean getHas_uploaded() {
        return has_uploaded;
    }

    public void setHas_uploaded(Boolean has_uploaded) {
        this.has_uploaded = has_uploaded;
    }

    public Boolean getHas_comment_finished() {
        return has_comment_finished;
    }

    public void setHas_comment_finished(Boolean has_comment_finished) {
        this.has_comment_finished = has_comment_finished;
    }

    /**
     * has_posted_to_cluster is read and written with no link to cluster_id. This class does not
     * require a cluster id before the flag is set.
     */
    public Boolean getHas_posted_to_cluster() {
        return has_posted_to_cluster;
    }

    public void setHas_posted_to_cluster(Boolean has_posted_to_cluster) {
        this.has_posted_to_cluster = has_posted_to_cluster;
    }

}
