package com.synetro.android.utils

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Basic AppModule needed to use Glide v4
 */
// Do not delete!!!
// Important for Glide 4
@GlideModule
class GlideAppModule : AppGlideModule()
