/*
 * Registers the storage module with the inspector under a fixed id and summary.
 */
package com.data.appinspect.storage

import com.data.appinspect.api.AppInspectModuleDescriptor

val StorageModuleDescriptor = AppInspectModuleDescriptor(
    id = "appinspect-storage",
    summary = "Persisted and fallback repository primitives for retained inspector history.",
)
