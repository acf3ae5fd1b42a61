/*
 * Stand-in for the SDK's translation module, whose server can't be had here: Debian's apertium
 * translates.
 */
package com.hiservice.translate

import com.hiservice.core.HaveFun
import com.hiservice.languageid.LanguageIdentify
import com.hiservice.languageid.identifyLanguage
import java.util.Locale
import kotlinx.coroutines.runBlocking

class TranslateResult(val isSuccess: Boolean, val result: Translation?, val message: String?)

class Translation(val texts: Array<String>, val source: String) {
    val text: String
        get() = texts.first()
}

fun HaveFun.translate(sourceLanguage: String?, targetLanguage: String, text: String) =
    multiTranslate(sourceLanguage, targetLanguage, text)

/** Fails with the first failure's message; an apertium that can't be started throws IOException. */
fun HaveFun.multiTranslate(sourceLanguage: String?, targetLanguage: String, vararg texts: String): TranslateResult {
    val source = if (sourceLanguage.isNullOrBlank()) {
        val identified = runBlocking { identifyLanguage(this@multiTranslate, context, texts.joinToString(" ")) }
        if (identified !is LanguageIdentify.Success) {
            return TranslateResult(false, null, "The source language can't be identified")
        }
        identified.languageCode
    } else {
        sourceLanguage
    }
    // apertium's modes name ISO 639-3 codes ("eng-spa")
    val mode = listOf(source, targetLanguage).joinToString("-") { Locale.forLanguageTag(it).isO3Language }
    val translations = texts.map { text ->
        val process = ProcessBuilder("apertium", "-u", mode).redirectErrorStream(true).start()
        process.outputStream.use { it.write(text.toByteArray()) }
        val output = process.inputStream.reader().readText().trim()
        if (process.waitFor() != 0) {
            return TranslateResult(false, null, output)
        }
        output
    }
    return TranslateResult(true, Translation(translations.toTypedArray(), source), null)
}
