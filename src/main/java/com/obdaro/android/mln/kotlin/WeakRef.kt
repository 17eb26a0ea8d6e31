/*
 * A property delegate that keeps its value in a WeakReference, so reads return null once the value
 * is collected; each set replaces the reference.
 */
package com.obdaro.android.mln.kotlin

import java.lang.ref.WeakReference

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Simple handler for Kotlin weak references
 */
class WeakRef<TYPE>(ref: TYPE? = null) : ReadWriteProperty<Any?, TYPE?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): TYPE? {
        return weakRef.get()
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: TYPE?) {
        weakRef = WeakReference(value)
    }

    private var weakRef: WeakReference<TYPE?> = WeakReference(ref)
}
