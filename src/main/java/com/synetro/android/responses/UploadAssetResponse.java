/*
 * Empty type for uploadAsset's Callback; it carries no fields.
 */
package com.synetro.android.responses;

public class UploadAssetResponse {

}
