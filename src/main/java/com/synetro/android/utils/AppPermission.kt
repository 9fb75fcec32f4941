/*
 * Defines a closed set of runtime permissions, each a singleton that binds one Android permission
 * string to a distinct request code and to two string resources: one shown when the permission is
 * denied and one explaining why it is wanted. Code holding an AppPermission can request, match and
 * message a permission from that single value. The companion exposes them as a lazily built list.
 * Its order is fixed by the listOf call, not by the request codes, so a loop over it visits the
 * storage, location and camera entries first.
 */
package com.synetro.android.utils

import com.synetro.android.R

/**
 * permissionName is the raw manifest permission string and requestCode is an integer unique to
 * each entry. The two message ids are string resource ids, so they must be resolved through
 * resources before display rather than shown as numbers.
 */
sealed class AppPermission(val permissionName: String, val requestCode: Int,
                            val deniedMessageId: Int, val explanationMessageId: Int) {
    /**
     * Every entry follows this shape. A new one needs a request code not yet used (codes 1 to 24
     * are taken, so the next free value is 25) plus its own denied and explanation strings.
     */
    object CAMERA : AppPermission(
            android.Manifest.permission.CAMERA,
            1,
            R.string.permission_camera_denied,
            R.string.permission_camera_explanation)

    object READ_CALENDAR : AppPermission(
            android.Manifest.permission.READ_CALENDAR,
            2,
            R.string.permission_read_calendar_denied,
            R.string.permission_read_calendar_explanation)

    object WRITE_CALENDAR : AppPermission(
            android.Manifest.permission.WRITE_CALENDAR,
            3,
            R.string.permission_write_calendar_denied,
            R.string.permission_write_calendar_explanation)

    object READ_CONTACTS : AppPermission(
            android.Manifest.permission.READ_CONTACTS,
            4,
            R.string.permission_read_contacts_denied,
            R.string.permission_read_contacts_explanation)

    object WRITE_CONTACTS : AppPermission(
            android.Manifest.permission.WRITE_CONTACTS,
            5,
            R.string.permission_write_contacts_denied,
            R.string.permission_write_contacts_explanation)

    object GET_ACCOUNTS : AppPermission(
            android.Manifest.permission.GET_ACCOUNTS,
            6,
            R.string.permission_get_account_denied,
            R.string.permission_get_account_explanation)

    /**
     * Both location entries share the location denied and explanation strings.
     */
    object ACCESS_FINE_LOCATION : AppPermission(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            7,
            R.string.permission_location_denied,
            R.string.permission_location_explanation)

    /**
     * These strings are the same as for ACCESS_FINE_LOCATION, so a denied or explanation message
     * cannot tell the user which location level was involved; only permissionName and requestCode
     * differ.
     */
    object ACCESS_COARSE_LOCATION : AppPermission(
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            8,
            R.string.permission_location_denied,
            R.string.permission_location_explanation)

    object RECORD_AUDIO : AppPermission(
            android.Manifest.permission.RECORD_AUDIO,
            9,
            R.string.permission_record_audio_denied,
            R.string.permission_record_audio_explanation)

    object READ_PHONE_STATE : AppPermission(
            android.Manifest.permission.READ_PHONE_STATE,
            10,
            R.string.permission_read_phone_state_denied,
            R.string.permission_read_phone_state_explanation)

    object CALL_PHONE : AppPermission(
            android.Manifest.permission.CALL_PHONE,
            11,
            R.string.permission_call_phone_denied,
            R.string.permission_call_phone_explanation)

    object READ_CALL_LOG : AppPermission(
            android.Manifest.permission.READ_CALL_LOG,
            12,
            R.string.permission_read_call_log_denied,
            R.string.permission_read_call_log_explanation)

    object WRITE_CALL_LOG : AppPermission(
            android.Manifest.permission.WRITE_CALL_LOG,
            13,
            R.string.permission_write_call_log_denied,
            R.string.permission_write_call_log_explanation)

    /**
     * Unlike the other entries, this name is a literal rather than a constant from
     * android.Manifest.permission, so the compiler does not check that the string matches a
     * platform permission.
     */
    object ADD_VOICEMAIL : AppPermission(
            "com.android.voicemail.permission.ADD_VOICEMAIL",
            14,
            R.string.permission_add_voicemail_denied,
            R.string.permission_add_voicemail_explanation)

    object USE_SIP : AppPermission(
            android.Manifest.permission.USE_SIP,
            15,
            R.string.permission_use_sip_denied,
            R.string.permission_use_sip_explanation)

    object PROCESS_OUTGOING_CALLS : AppPermission(
            android.Manifest.permission.PROCESS_OUTGOING_CALLS,
            16,
            R.string.permission_process_outgoing_calls_denied,
            R.string.permission_process_outgoing_calls_explanation)

    object BODY_SENSORS : AppPermission(
            android.Manifest.permission.BODY_SENSORS,
            17,
            R.string.permission_body_sensor_denied,
            R.string.permission_body_sensor_explanation)

    object SEND_SMS : AppPermission(
            android.Manifest.permission.SEND_SMS,
            18,
            R.string.permission_send_sms_denied,
            R.string.permission_send_sms_explanation)

    object RECEIVE_SMS : AppPermission(
            android.Manifest.permission.RECEIVE_SMS,
            19,
            R.string.permission_receive_sms_denied,
            R.string.permission_receive_sms_explanation)

    object READ_SMS : AppPermission(
            android.Manifest.permission.READ_SMS,
            20,
            R.string.permission_read_sms_denied,
            R.string.permission_read_sms_explanation)

    object RECEIVE_WAP_PUSH : AppPermission(
            android.Manifest.permission.RECEIVE_WAP_PUSH,
            21,
            R.string.permission_receive_wap_push_denied,
            R.string.permission_receive_wap_push_explanation)

    object RECEIVE_MMS : AppPermission(
            android.Manifest.permission.RECEIVE_MMS,
            22,
            R.string.permission_receive_mms_denied,
            R.string.permission_receive_mms_explanation)

    /**
     * The read and write storage entries have separate codes, so a caller can ask for one without
     * the other and still tell the results apart by code.
     */
    object READ_EXTERNAL_STORAGE : AppPermission(
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            23,
            R.string.permission_read_ext_storage_denied,
            R.string.permission_read_ext_storage_explanation)

    object WRITE_EXTERNAL_STORAGE : AppPermission(
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            24,
            R.string.permission_write_ext_storage_denied,
            R.string.permission_write_ext_storage_explanation)

    companion object {
        // The list is built on first read, not when the class loads. If an entry object triggers
        // loading of AppPermission, an eager list here would read that object before it finishes
        // initialising and could hold null in its place.
        val permissions: List<AppPermission> by lazy {
            // Callers iterating the list see entries in exactly this order, which does not follow
            // requestCode; for example, READ_EXTERNAL_STORAGE (23) comes before CAMERA (1).
            listOf(
                    READ_EXTERNAL_STORAGE,
                    WRITE_EXTERNAL_STORAGE,
                    ACCESS_COARSE_LOCATION,
                    ACCESS_FINE_LOCATION,
                    CAMERA,
                    CALL_PHONE,
                    SEND_SMS,
                    READ_SMS,
                    RECEIVE_SMS,
                    RECEIVE_MMS,
                    READ_CALENDAR,
                    WRITE_CALENDAR,
                    READ_CONTACTS,
                    WRITE_CONTACTS,
                    GET_ACCOUNTS,
                    RECORD_AUDIO,
                    READ_CALL_LOG,
                    READ_PHONE_STATE,
                    ADD_VOICEMAIL,
                    WRITE_CALL_LOG,
                    USE_SIP,
                    PROCESS_OUTGOING_CALLS,
                    BODY_SENSORS,
                    RECEIVE_MMS,
                    RECEIVE_WAP_PUSH)
        }
    }

}
