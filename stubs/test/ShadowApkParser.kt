// Stand-in for Android's APK parser, which Robolectric leaves undone (its getPackageArchiveInfo gives null for
// a real signed APK). Registered in robolectric.properties, it computes the PackageInfo from the file itself with
// apksig: package name and long version code from the binary manifest, and the signers whose signature verifies.
package stubs

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.apksig.ApkVerifier
import com.android.apksig.apk.ApkUtils
import com.android.apksig.util.DataSources
import java.io.File
import java.io.RandomAccessFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowApkParser : ShadowApplicationPackageManager() {
  @Implementation
  override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? = try {
    val manifest = RandomAccessFile(archiveFilePath, "r").use { ApkUtils.getAndroidManifest(DataSources.asDataSource(it)) }
    val signers = ApkVerifier.Builder(File(archiveFilePath)).build().verify().also { check(it.isVerified) }.signerCertificates
    PackageInfo().apply {
      packageName = ApkUtils.getPackageNameFromBinaryAndroidManifest(manifest.duplicate())
      longVersionCode = ApkUtils.getLongVersionCodeFromBinaryAndroidManifest(manifest.duplicate())
      signingInfo = ReflectionHelpers.callConstructor(SigningInfo::class.java)
      Shadow.extract<ShadowSigningInfo>(signingInfo).setSignatures(signers.map { Signature(it.encoded) }.toTypedArray())
    }
  } catch (_: Exception) {
    null
  }
}
