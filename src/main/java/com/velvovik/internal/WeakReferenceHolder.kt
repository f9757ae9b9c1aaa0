/*
 * A mutable holder of a weak reference, which may itself be null.
 */
package com.velvovik.internal

import java.lang.ref.WeakReference

internal class WeakReferenceHolder<T>(@JvmField var ref: WeakReference<T>?)
