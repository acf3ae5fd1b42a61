package com.hiservice.aidl;

import android.os.Bundle;
import com.hiservice.aidl.UtteranceProgressCallback;

interface HiServiceInterface {
    Bundle translate(String text, String sourceLanguage, String targetLanguage);
    Bundle multiTranslate(in List<String> texts, String sourceLanguage, String targetLanguage);
    Bundle languageIdentify(String text);
    boolean isLanguageAvailable(String language);
    boolean isSpeaking();
    boolean speak(String text, String language);
    boolean stopSpeak();
    void registerUtteranceProgress(UtteranceProgressCallback callback);
    void unregisterUtteranceProgress(UtteranceProgressCallback callback);
    Bundle doOcrOnly(in Bundle bundle);
    Bundle doChooseOcrOnly(in Bundle bundle);
}
