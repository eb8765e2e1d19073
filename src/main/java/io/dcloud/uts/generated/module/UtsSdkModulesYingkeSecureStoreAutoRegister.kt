/*
 * Links the yingkeSecureStore UniUTSMethodRegister to the auto-register entry; registerMethods
 * calls it, and registerComponents does nothing.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry
import uts.sdk.modules.yingkeSecureStore.UniUTSMethodRegister

public object UtsSdkModulesYingkeSecureStoreAutoRegister : UTSAutoRegisterEntry {
  override fun registerMethods() {
    UniUTSMethodRegister.registerUTSMethod();
  }
  override fun registerComponents() {
    
  }
}
