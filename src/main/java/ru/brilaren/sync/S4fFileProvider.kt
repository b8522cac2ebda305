/*
 * An empty FileProvider subclass; all behavior comes from androidx FileProvider.
 */
package ru.brilaren.sync

import androidx.core.content.FileProvider

class S4fFileProvider : FileProvider()
