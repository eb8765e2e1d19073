// Stand-in for the uni-app X runtime (not served by any registry): the entry the host calls for each module at start-up.
package io.dcloud.uts.autoregister

interface UTSAutoRegisterEntry {
  fun registerMethods()
  fun registerComponents()
}
