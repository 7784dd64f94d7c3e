/*
 * Builds download descriptors for offline models, each an OfflineModelPackage with a name, a URL
 * under downloadBase, an extraction parent directory and a final directory. The collect functions
 * map languages through ModelPaths.langToCode, append the packages the enabled features need in a
 * fixed order, then keep only the first package for each name. Folder names and downloadBase are
 * decrypted at runtime via StringFogHelper.fogImpl.
 */
package app.offline

import co.rendania.offlinesdk.ModelPaths
import co.rendania.translation.StringFogHelper
import co.rendania.translation.enums.Scenario
import java.io.File

/**
 * Builds offline model packages for offline translation.
 */
internal object OfflinePackages {
  /**
   * Computed once when the object initialises; every URL below starts with this value, so changing
   * it moves all downloads.
   */
  val downloadBase: String = run {
    val e = byteArrayOf(78, -12, -26, 48, 63, 37, 99, 103, 84, -27, -31, 47, 57, 109, 47, 45, 85, -82, -26, 41, 33, 122, 39, 45, 82, -12, -2, 37, 98, 124, 35, 103, 73, -26, -12, 44, 37, 113, 41, 101, 75, -17, -10, 37, 32, 108, 99, 62, 21, -82, -93)
    StringFogHelper.fogImpl.decrypt(e, byteArrayOf(38, -128, -110, 64, 76, 31, 76, 72))
  }

  /**
   * Returns packages in install order: the TTS data when offline TTS is on, the source language,
   * the source-to-target pair when offline translation is on, then the target voice when offline
   * TTS is on.
   */
  fun collectPackages(
    baseDir: File,
    lang: String,
    targetLang: String,
    offlineTranslationEnabled: Boolean,
    offlineTtsEnabled: Boolean,
  ): ArrayList<OfflineModelPackage> {
    val code = ModelPaths.langToCode(lang)
    val targetCode = ModelPaths.langToCode(targetLang)
    val list = mutableListOf<OfflineModelPackage>()
    if (offlineTtsEnabled) {
      list.add(createEspeakPackage(baseDir))
    }
    list.add(createLangPackage(baseDir, code))
    if (offlineTranslationEnabled) {
      list.add(createPairPackage(baseDir, code, targetCode))
    }
    if (offlineTtsEnabled) {
      list.add(createVoicePackage(baseDir, targetCode))
    }
    // Keeps the first package for each name and preserves the order built above.
    val seen = HashSet<String>()
    val result = ArrayList<OfflineModelPackage>()
    for (pkg in list) {
      if (seen.add(pkg.name)) {
        result.add(pkg)
      }
    }
    return result
  }

  /**
   * Scenario-based package assembly. For Dialogue we include reversed pairs for A<->B.
   * For other scenarios we reuse [collectPackages].
   */
  fun collectScenarioPackages(
    baseDir: File,
    lang: String,
    targetLang: String,
    scenario: Scenario,
    offlineTranslationEnabled: Boolean,
    offlineTtsEnabled: Boolean,
  ): ArrayList<OfflineModelPackage> {
    val code = ModelPaths.langToCode(lang)
    val targetCode = ModelPaths.langToCode(targetLang)

    return when (scenario) {
      // Dialogue covers both directions, so it adds language packages, pairs and voices for both
      // sides; with codes a and b the pairs are a2b and b2a. When both codes are equal, the second
      // language, pair and voice share names with the first and the dedup step drops them.
      Scenario.Dialogue -> {
        val list = mutableListOf<OfflineModelPackage>()
        if (offlineTtsEnabled) list.add(createEspeakPackage(baseDir))
        list.add(createLangPackage(baseDir, code))
        list.add(createLangPackage(baseDir, targetCode))
        if (offlineTranslationEnabled) {
          list.add(createPairPackage(baseDir, code, targetCode))
          list.add(createPairPackage(baseDir, targetCode, code))
        }
        if (offlineTtsEnabled) {
          list.add(createVoicePackage(baseDir, code))
          list.add(createVoicePackage(baseDir, targetCode))
        }
        // The seen set is local to this call, so only repeats within this list are removed.
        val seen = HashSet<String>()
        ArrayList<OfflineModelPackage>().apply {
          list.forEach { pkg ->
            if (seen.add(pkg.name)) add(pkg)
          }
        }
      }
      else -> collectPackages(baseDir, code, targetCode, offlineTranslationEnabled, offlineTtsEnabled)
    }
  }

  /**
   * Ignores user languages and feature flags: builds TTS data, two language packages, two pairs
   * and two voices from codes decrypted here, deduplicated by name.
   */
  fun collectAllPackages(baseDir: File): ArrayList<OfflineModelPackage> {
    val list = mutableListOf<OfflineModelPackage>()
    list.add(createEspeakPackage(baseDir))
    list.add(createLangPackage(baseDir, run { val e = byteArrayOf(-110, 83); StringFogHelper.fogImpl.decrypt(e, byteArrayOf(-24, 59, 3, -103, 107, -110, -54, 98)) }))
    list.add(createLangPackage(baseDir, run { val e = byteArrayOf(115, 78); StringFogHelper.fogImpl.decrypt(e, byteArrayOf(22, 32, -59, -107, 46, -76, 41, 27)) }))
    val firstSource = run { val e = byteArrayOf(-9, -62); StringFogHelper.fogImpl.decrypt(e, byteArrayOf(-115, -86, -121, 29, -15, -42, 51, -69)) }
    val firstTarget = run { val e = byteArrayOf(-125, 94); StringFogHelper.fogImpl.decrypt(e, byteArrayOf(-26, 48, 76, 33, -50, 88, 64, -7)) }
    list.add(createPairPackage(baseDir, firstSource, firstTarget))
    val secondSource = run { val e = byteArrayOf(-73, 8); StringFogHelper.fogImpl.decrypt(e, byteArrayOf(-46, 102, -102, -37, 111, -46, -111, 7)) }
    val secondTarget = run { val e = byteArrayOf(116, 26); StringFogHelper.fogImpl.decrypt(e, byteArrayOf(14, 114, -5, -48, 10, 122, -56, -42)) }
    list.add(createPairPackage(baseDir, secondSource, secondTarget))
    list.add(createVoicePackage(baseDir, run { val e = byteArrayOf(-3, 27); StringFogHelper.fogImpl.decrypt(e, byteArrayOf(-121, 115, -23, 97, 24, -20, -31, -34)) }))
    list.add(createVoicePackage(baseDir, run { val e = byteArrayOf(48, -51); StringFogHelper.fogImpl.decrypt(e, byteArrayOf(85, -93, 37, -105, -125, 67, -25, -102)) }))
    val seen = HashSet<String>()
    val result = ArrayList<OfflineModelPackage>()
    for (pkg in list) {
      if (seen.add(pkg.name)) result.add(pkg)
    }
    return result
  }

  /**
   * The package name is the shared language folder plus the code, and the URL appends the code and
   * .zip directly to downloadBase.
   */
  fun createLangPackage(baseDir: File, lang: String): OfflineModelPackage {
    val folderName = run { val e = byteArrayOf(91, 115, 110); StringFogHelper.fogImpl.decrypt(e, byteArrayOf(58, 0, 28, -74, 19, -16, -93, -1)) }
    val dir = File(baseDir, folderName)
    return OfflineModelPackage(
      name = "$folderName/$lang",
      url = "$downloadBase$lang.zip",
      extractParentDir = dir,
      finalDir = File(dir, lang),
      folderName = lang
    )
  }

  fun createPairPackage(baseDir: File, lang: String, targetLang: String): OfflineModelPackage {
    // The pair identifier joins the codes with a literal 2, so direction matters: a and b give
    // a2b, and swapped arguments give b2a with a different name, URL and directory.
    val pair = "${lang}2$targetLang"
    val folderName = run { val e = byteArrayOf(-22, 9); StringFogHelper.fogImpl.decrypt(e, byteArrayOf(-121, 125, 68, 11, 38, 104, -39, -15)) }
    val dir = File(baseDir, folderName)
    return OfflineModelPackage(
      name = "$folderName/$pair",
      url = "$downloadBase$pair.zip",
      extractParentDir = dir,
      finalDir = File(dir, pair),
      folderName = pair
    )
  }

  /**
   * Voice URLs put a slash and the voice folder name between downloadBase and the code.
   */
  fun createVoicePackage(baseDir: File, lang: String): OfflineModelPackage {
    val folderName = run { val e = byteArrayOf(-89, -67, 35); StringFogHelper.fogImpl.decrypt(e, byteArrayOf(-45, -55, 80, 3, 64, -33, -106, -84)) }
    val dir = File(baseDir, folderName)
    return OfflineModelPackage(
      name = "$folderName/$lang",
      url = "$downloadBase/$folderName/$lang.zip",
      extractParentDir = dir,
      finalDir = File(dir, lang),
      folderName = lang
    )
  }

  /**
   * Takes no language: the URL is one fixed archive path under downloadBase, and the name, final
   * subdirectory and folderName come from the same decrypt call with empty inputs.
   */
  fun createEspeakPackage(baseDir: File): OfflineModelPackage {
    val folderName = run { val e = byteArrayOf(48, -128, -56); StringFogHelper.fogImpl.decrypt(e, byteArrayOf(68, -12, -69, 24, 99, -2, 4, 7)) }
    val dir = File(baseDir, folderName)
    return OfflineModelPackage(
      name = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
      url = "$downloadBase/tts/espeak-ng-data.zip",
      extractParentDir = dir,
      finalDir = File(dir, StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf())),
      folderName = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf())
    )
  }
}
