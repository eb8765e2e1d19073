package uts.sdk.modules.yingkeUpdate

import androidx.core.content.FileProvider

/**
 * Plain FileProvider subclass, so the module can declare a provider class of its own.
 */
class UpdateFileProvider : FileProvider()
