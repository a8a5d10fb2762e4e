/*
 * A two-outcome callback: confirmAction on confirmation, cancelAction on cancellation.
 */
package com.fendator.capacitor.plugin.Video

interface SelectionCallback {
    fun confirmAction()
    fun cancelAction()
}
