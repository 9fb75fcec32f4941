/*
 * Adds a Date extension that formats it in the default locale's full date style.
 */
package com.synetro.android.utils

import java.text.DateFormat
import java.util.Date
import java.util.Locale

fun Date.toHeaderString(): String =
        DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(this)
