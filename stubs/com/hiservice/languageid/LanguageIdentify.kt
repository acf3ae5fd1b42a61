/*
 * Stand-in for the SDK's language identification module: optimaize language-detector, with its
 * built-in profiles, identifies the language.
 */
package com.hiservice.languageid

import android.content.Context
import com.hiservice.core.HaveFun
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader

sealed class LanguageIdentify {
    data class Success(val languageCode: String) : LanguageIdentify()
    object UnIdentify : LanguageIdentify()
}

private val detector by lazy {
    LanguageDetectorBuilder.create(NgramExtractors.standard())
        .withProfiles(LanguageProfileReader().readAllBuiltIn())
        .minimalConfidence(0.9) // the default, 0.9999, refuses short texts that it ranks rightly
        .build()
}

/** The ISO 639-1 code of the text's language, or UnIdentify when the detector isn't sure. */
suspend fun identifyLanguage(haveFun: HaveFun, context: Context, text: String): LanguageIdentify {
    val language = detector.detect(text).orNull() ?: return LanguageIdentify.UnIdentify
    return LanguageIdentify.Success(language.language)
}
