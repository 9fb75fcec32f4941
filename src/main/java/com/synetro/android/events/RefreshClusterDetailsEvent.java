/*
 * Empty class with no fields or methods; only its type carries meaning.
 */
package com.synetro.android.events;

public class RefreshClusterDetailsEvent {

}
