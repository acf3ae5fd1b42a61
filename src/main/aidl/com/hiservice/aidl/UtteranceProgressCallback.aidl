package com.hiservice.aidl;

oneway interface UtteranceProgressCallback {
    void onStart(String utteranceId);
    void onDone(String utteranceId);
    void onError(String utteranceId);
}
