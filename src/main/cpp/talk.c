/*
 * talk: the native prohibited-word filter of com.zalvovan.talk.TalkProhibitedWords. The word data,
 * UTF-8 text with one word a line, is decoded by the JVM's String constructor and kept as UTF-16.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    jchar *chars;
    jsize length;
} Word;

static Word *words = NULL;
static jsize wordCount = 0;
static Word mark = {NULL, 0};
static jboolean onlyWholeWords = JNI_TRUE;

static jchar toLowerAscii(jchar c) {
    return (c >= 'A' && c <= 'Z') ? (jchar)(c + ('a' - 'A')) : c;
}

static int compareLongestFirst(const void *a, const void *b) {
    return ((const Word *)b)->length - ((const Word *)a)->length;
}

static void copyChars(Word *word, const jchar *chars, jsize length) {
    word->chars = malloc(sizeof(jchar) * (length > 0 ? length : 1));
    memcpy(word->chars, chars, sizeof(jchar) * length);
    word->length = length;
}

static void clearWords(void) {
    for (jsize i = 0; i < wordCount; i++) {
        free(words[i].chars);
    }
    free(words);
    words = NULL;
    wordCount = 0;
}

static jclass characterClass;
static jmethodID isLetterOrDigitMethod;

/* A letter or digit joined to a word makes it part of a longer word. */
static int isLetterOrDigit(JNIEnv *env, const jchar *text, jsize length, jsize index) {
    if (index < 0 || index >= length) {
        return 0;
    }
    return (*env)->CallStaticBooleanMethod(env, characterClass, isLetterOrDigitMethod, text[index]);
}

static int matchesAt(const jchar *text, jsize length, jsize index, const Word *word) {
    if (index + word->length > length) {
        return 0;
    }
    for (jsize i = 0; i < word->length; i++) {
        if (toLowerAscii(text[index + i]) != toLowerAscii(word->chars[i])) {
            return 0;
        }
    }
    return 1;
}

JNIEXPORT void JNICALL
Java_com_zalvovan_talk_TalkProhibitedWords_setOnlyWholeWords(JNIEnv *env, jclass clazz, jboolean isOnlyWholeWords) {
    onlyWholeWords = isOnlyWholeWords;
}

JNIEXPORT void JNICALL
Java_com_zalvovan_talk_TalkProhibitedWords_initProhibitedStates(JNIEnv *env, jclass clazz, jboolean isUseLog,
        jbyteArray prohibited, jint prohibitedLength, jstring prohibitedMark) {
    clearWords();
    free(mark.chars);
    const jchar *markChars = (*env)->GetStringChars(env, prohibitedMark, NULL);
    copyChars(&mark, markChars, (*env)->GetStringLength(env, prohibitedMark));
    (*env)->ReleaseStringChars(env, prohibitedMark, markChars);

    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID constructor = (*env)->GetMethodID(env, stringClass, "<init>", "([BIILjava/lang/String;)V");
    jstring data = (*env)->NewObject(env, stringClass, constructor, prohibited, 0, prohibitedLength,
            (*env)->NewStringUTF(env, "UTF-8"));
    if (data == NULL) {
        return;
    }

    jsize length = (*env)->GetStringLength(env, data);
    const jchar *chars = (*env)->GetStringChars(env, data, NULL);
    words = malloc(sizeof(Word) * (length / 2 + 1));
    for (jsize start = 0, end = 0; start < length; start = end + 1) {
        end = start;
        while (end < length && chars[end] != '\n') {
            end++;
        }
        jsize wordEnd = (end > start && chars[end - 1] == '\r') ? end - 1 : end;
        if (wordEnd > start) {
            copyChars(&words[wordCount++], chars + start, wordEnd - start);
        }
    }
    (*env)->ReleaseStringChars(env, data, chars);
    qsort(words, wordCount, sizeof(Word), compareLongestFirst);

    if (isUseLog) {
        fprintf(stderr, "talk: %d prohibited words loaded\n", (int)wordCount);
    }
}

JNIEXPORT jstring JNICALL
Java_com_zalvovan_talk_TalkProhibitedWords_parseText(JNIEnv *env, jclass clazz, jstring inputText) {
    if (inputText == NULL || wordCount == 0) {
        return inputText;
    }

    characterClass = (*env)->FindClass(env, "java/lang/Character");
    isLetterOrDigitMethod = (*env)->GetStaticMethodID(env, characterClass, "isLetterOrDigit", "(C)Z");
    jsize length = (*env)->GetStringLength(env, inputText);
    const jchar *text = (*env)->GetStringChars(env, inputText, NULL);
    jchar *output = malloc(sizeof(jchar) * (length * (mark.length > 1 ? mark.length : 1) + 1));
    jsize outputLength = 0;

    for (jsize index = 0; index < length;) {
        const Word *matched = NULL;
        for (jsize w = 0; w < wordCount && matched == NULL; w++) {
            if (matchesAt(text, length, index, &words[w])
                    && !(onlyWholeWords && (isLetterOrDigit(env, text, length, index - 1)
                            || isLetterOrDigit(env, text, length, index + words[w].length)))) {
                matched = &words[w];
            }
        }

        if (matched == NULL) {
            output[outputLength++] = text[index++];
            continue;
        }

        /* one mark for each character; the low half of a surrogate pair is no character of its own */
        for (jsize end = index + matched->length; index < end; index++) {
            if (text[index] < 0xDC00 || text[index] > 0xDFFF) {
                memcpy(output + outputLength, mark.chars, sizeof(jchar) * mark.length);
                outputLength += mark.length;
            }
        }
    }

    (*env)->ReleaseStringChars(env, inputText, text);
    jstring result = (*env)->NewString(env, output, outputLength);
    free(output);
    return result;
}
