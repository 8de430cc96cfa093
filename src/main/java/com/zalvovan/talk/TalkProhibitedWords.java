/*
 * Masks prohibited words in chat text through native routines from the "talk" library. init, or a
 * language change seen by convert, stores the language, sets the whole-word option, loads a binary
 * word table and hands it to the native side with the mask string. It then checks the session for
 * a newer table URL and may download it in the background. A download only records the file name
 * through TalkDataManager, so that file is first read on a later table load for the matching
 * language. The native routines are static, so their state is shared across instances, while
 * selectedLanguage, isInit and convertedString are per instance.
 */
package com.zalvovan.talk;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Talk;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class TalkProhibitedWords {
    public final String TAG = TalkProhibitedWords.class.getSimpleName();
    /**
     * Passed to the native side as the mask. It stays "*" unless the session supplies a non-empty
     * "talkProhibitedMark" value.
     */
    public String convertedString = "*";

    private String selectedLanguage;
    private boolean isInit;

    private final String PROHIBITED_FILE_NAME = "prohibited_words_binary_550";

    /**
     * These are static natives, so each call reconfigures one shared native state for every
     * instance.
     */
    public static native void setOnlyWholeWords(boolean isOnlyWholeWords);
    public static native void initProhibitedStates(boolean isUseLog, byte[] prohibited, int prohibitedLength, String prohibitedMark);
    public static native String parseText(String inputText);

    static {
        System.loadLibrary("talk");
    }

    /**
     * Returns false only for the five listed codes and true for anything else, including a null or
     * empty language. For example, "ko" gives false and "en" gives true.
     */
    private boolean checkOnlyWholeWords() {
        if (TextUtils.isEmpty(selectedLanguage)) {
            return true;
        }

        switch (selectedLanguage) {
            case "zh-Hans":
            case "zh-Hant":
            case "ja":
            case "ko":
            case "th":
                return false;
        }

        return true;
    }

    private byte[] getProhibitedStates() {
        byte[] prohibitedWords = null;

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            Log.e(TAG, "context is null");
            return null;
        }

        String prohibitedFileName = TalkDataManager.getProhibitedFileName(context);
        Log.v(TAG, "prohibitedFileName: " + prohibitedFileName);

        if (!TextUtils.isEmpty(prohibitedFileName) && TalkUtils.fileExists(context, prohibitedFileName)) {
            // Takes the text after the last underscore and drops the last four characters. For
            // example, "prohibited_words_binary_550_en.bin" yields "en".
            String filenameLanguage = prohibitedFileName.substring(prohibitedFileName.lastIndexOf("_") + 1, prohibitedFileName.length() - 4);
            Log.v(TAG, "language: " + selectedLanguage + ", filenameLanguage: " + filenameLanguage);

            // A downloaded table is used only when its suffix equals the selected language,
            // ignoring case. Otherwise the bundled resource below is loaded.
            if (selectedLanguage.equalsIgnoreCase(filenameLanguage)) {
                Log.v(TAG, "prohibitedWords read from file");
                try {
                    InputStream inputStream = context.openFileInput(prohibitedFileName);
                    if (inputStream != null) {
                        prohibitedWords = TalkUtils.getByteArrayFromInputStream(inputStream);
                        inputStream.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // fall back to the bundled raw resource for the language
        if (prohibitedWords == null || prohibitedWords.length <= 0) {
            // The ".bin" suffix is stripped before the raw resource lookup because Android
            // resource identifiers carry no extension. For example, "ja" is looked up as
            // "prohibited_words_binary_550_ja".
            String rawName = selectedLanguage.equals("zh-Hans") ? "prohibited_words_binary_550_zh_hans.bin" : selectedLanguage.equals("zh-Hant") ? "prohibited_words_binary_550_zh_hant.bin" : "prohibited_words_binary_550_" + selectedLanguage + ".bin";

            InputStream inputStream = null;
            try {
                inputStream = context.getResources().openRawResource(Utils.getResourceId(context, "raw", rawName.replace(".bin", "")));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

            if (inputStream == null) {
                Log.e(TAG, "prohibitedWords is null or empty");
            }

            Log.v(TAG, "prohibitedWords read from default");
            prohibitedWords = TalkUtils.getByteArrayFromInputStream(inputStream);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return prohibitedWords;
    }

    /**
     * selectedLanguage is assigned first because checkOnlyWholeWords and getProhibitedStates both
     * read it. The whole-word option is set before the table is handed over.
     */
    private void initProhibitedWords(String language) {
        Log.v(TAG, "initProhibitedWords start");

        selectedLanguage = language;

        Log.v(TAG, "language " + selectedLanguage);

        if (checkOnlyWholeWords()) {
            Log.v(TAG, "onlyWholeWords option was set true");
            setOnlyWholeWords(true);
        } else {
            Log.v(TAG, "onlyWholeWords option was set false");
            setOnlyWholeWords(false);
        }

        byte[] prohibitedStates = getProhibitedStates();

        String prohibitedMark = SessionImpl.getInstance().getUrl("talkProhibitedMark");
        if (!TextUtils.isEmpty(prohibitedMark)) {
            convertedString = prohibitedMark;
        }
        Log.v(TAG, "prohibitedMark: " + convertedString);

        // With no table, the native state keeps whatever an earlier call loaded, although
        // selectedLanguage already names the new language.
        if (prohibitedStates != null) {
            initProhibitedStates(ConfigurationImpl.getInstance().getUseLog(), prohibitedStates, prohibitedStates.length, convertedString);
        } else {
            Log.w(TAG, "prohibitedStates array is null");
        }

        // Set even when no table was loaded, so a later init call does not retry.
        isInit = true;

        Log.v(TAG, "initProhibitedWords end");
    }

    /**
     * Runs once per instance, using the device language, and then checks for a newer table.
     */
    public void init() {
        if (isInit) {
            Log.v(TAG, "already init");
            return;
        }

        initProhibitedWords(Talk.getISO2LanguageCode());
        refreshProhibitedWords();
    }

    private void refreshProhibitedWords() {
        SessionImpl session = SessionImpl.getInstance();

        // The lookup key is per language, for example "prohibitedWordsStates_en". An empty URL
        // means nothing is downloaded.
        String prohibitedWordsUrl = session.getUrl("prohibitedWordsStates_" + selectedLanguage);
        if (TextUtils.isEmpty(prohibitedWordsUrl)) {
            Log.w(TAG, "prohibitedWordsStatesUrl is not invalid");
            return;
        }
        Log.v(TAG, "prohibitedWordsUrl : " + prohibitedWordsUrl);

        int lastIndexOf = prohibitedWordsUrl.lastIndexOf("/");
        Log.v(TAG, "lastIndexOf : " + lastIndexOf);

        // The file name is the last URL path segment, for example
        // ".../prohibited_words_binary_550_en.bin" gives "prohibited_words_binary_550_en.bin".
        String fileName = prohibitedWordsUrl.substring(lastIndexOf + 1);
        Log.v(TAG, "fileName : " + fileName);

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }

        // Skips the download when the recorded file name already equals this name, ignoring case.
        if (!TextUtils.isEmpty(TalkDataManager.getProhibitedFileName(context)) && fileName.equalsIgnoreCase(TalkDataManager.getProhibitedFileName(context))) {
            Log.v(TAG, "latest version");
            return;
        }

        new FileAsyncTask(prohibitedWordsUrl, fileName).execute();
    }

    /**
     * Null or empty text is returned unchanged. A null or empty language falls back to the device
     * language. A language differing from the loaded one, ignoring case, triggers a full reload
     * and refresh check before parsing.
     */
    public String convert(String text, String language) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        if (TextUtils.isEmpty(language)) {
            language = Talk.getISO2LanguageCode();
        }

        if (!language.equalsIgnoreCase(selectedLanguage)) {
            initProhibitedWords(language);
            refreshProhibitedWords();
        }

        return parseText(text);
    }

    /**
     * Runs the download off the calling thread. The result only reaches the recorded file name,
     * not the loaded native state.
     */
    private class FileAsyncTask extends AsyncTask<Void, Void, Void> {

        private String fileUrl;
        private String fileName;

        public FileAsyncTask(String fileUrl, String fileName) {
            this.fileUrl = fileUrl;
            this.fileName = fileName;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Context context = ActivityManager.getInstance().getApplicationContext();
            if (context == null) {
                Log.e(TAG, "context is null");
                return null;
            }

            // conn stays null only if building the URL or opening the connection throws. A failed
            // connect leaves it set, and getInputStream below then throws into the catch.
            HttpURLConnection conn = null;
            try {
                URL url = new URL(fileUrl);

                conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (conn == null) {
                return null;
            }

            // Both streams are closed by try-with-resources. MODE_PRIVATE replaces any existing
            // file with this name.
            try (InputStream is = conn.getInputStream();
                 OutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {

                byte[] buffer = new byte[1024];
                int size = 0;
                // Copies the response in 1 KB chunks until read reports end of stream.
                while ((size = is.read(buffer)) > 0) {
                    os.write(buffer, 0, size);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // do not record a file that was not downloaded
                return null;
            } finally {
                conn.disconnect();
            }

            Log.v(TAG, "file saved : " + fileName);
            // Recorded only after the copy finished without an IOException, so the next table load
            // for this language reads this file.
            TalkDataManager.setProhibitedFileName(context, fileName);
            return null;
        }
    }
}
