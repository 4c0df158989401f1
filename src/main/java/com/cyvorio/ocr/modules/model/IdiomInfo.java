/*
 * Turns one idiom's JSON into fields and then into display cards. parse fills the fields, appends
 * to the word, synonym and antonym lists, and falls back to other keys when "idiom" or "name" is
 * empty. buildCards makes a header card followed by one labelled card per non-empty section;
 * buildBodyCards returns the same list without the header. The synonym card holds references to
 * this object's own lists.
 */
package com.cyvorio.ocr.modules.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IdiomInfo implements Serializable {

    public String id;

    public boolean collected;//是否已收藏

    public String idiom;//成语
    /**
     * Filled only when the idiom text and the pinyin string split into the same number of parts.
     */
    public List<IdiomWordPair> words = new ArrayList<IdiomWordPair>();// 成语拼音按汉字排序

    public String paraphrase;// 释义
    public String examples;// 例句
    public String comment;//评论
    public String theme;// 主体
    public List<String> synonyms = new ArrayList<>();//近义词
    public List<String> antonyms = new ArrayList<>();//反义词
    public String source;//出处
    public String name;//成语
    /**
     * Never read from JSON; it is set through the constructor or by the caller after parse.
     */
    public int type;

    public IdiomInfo() {

    }

    public IdiomInfo(int type) {
        this.type = type;
    }

    public void parse(JSONObject jsonObject) {
        id = jsonObject.optString("id");
        collected = jsonObject.optInt("hasCollect") == 1;
        idiom = jsonObject.optString("idiom");
        // An empty "idiom" falls back to "name"; if both are empty, idiom stays empty and no word
        // pairs are built.
        if (TextUtils.isEmpty(idiom)) {
            idiom = jsonObject.optString("name");
        }
        String phonetic = jsonObject.optString("phoneticize");
        if (!TextUtils.isEmpty(idiom) && !TextUtils.isEmpty(phonetic)) {
            char[] idiomChars = idiom.toCharArray();
            String[] phoneticArr = phonetic.split(" ");
            // For a four-character idiom the pinyin must split on single spaces into exactly four
            // parts; a double space or a different count leaves words empty.
            if (idiomChars.length == phoneticArr.length) {
                for (int i = 0; i < idiomChars.length; i++) {
                    IdiomWordPair wordPair = new IdiomWordPair();
                    wordPair.word = "" + idiomChars[i];
                    wordPair.spell = "" + phoneticArr[i];
                    words.add(wordPair);
                }
            }
        }
        paraphrase = jsonObject.optString("paraphrase");

        JSONArray examplesArr = jsonObject.optJSONArray("examples");
        // Joins examples with a blank line between them, so ["a", "b"] becomes "a\n\nb"; a missing
        // array gives an empty string, which buildCards treats as no example card.
        StringBuilder sb = new StringBuilder();
        if (examplesArr != null && examplesArr.length() > 0) {
            for (int i = 0; i < examplesArr.length(); i++) {
                sb.append(examplesArr.optString(i));
                if (i != examplesArr.length() - 1) {
                    sb.append("\n\n");//示例间空行
                }
            }
        }
        examples = sb.toString();
        theme = jsonObject.optString("theme");
        comment = jsonObject.optString("comment");
        source = jsonObject.optString("source");


        JSONArray syno = jsonObject.optJSONArray("synonyms");
        if (syno != null && syno.length() > 0) {
            for (int i = 0; i < syno.length(); i++) {
                synonyms.add(syno.optString(i));
            }
        }

        JSONArray anto = jsonObject.optJSONArray("antonyms");
        if (anto != null && anto.length() > 0) {
            for (int i = 0; i < anto.length(); i++) {
                antonyms.add(anto.optString(i));
            }
        }
        // Prefers "name" and falls back to "text", separately from the idiom fallback above.
        name = jsonObject.optString("name");
        if (TextUtils.isEmpty(name)) {
            name = jsonObject.optString("text");
        }

    }

    /**
     * Card order is fixed: header, comment, theme, paraphrase, examples, the synonym and antonym
     * card, then source, with each empty section skipped.
     */
    public List<IdiomCardItem> buildCards() {
        List<IdiomCardItem> list = new ArrayList<>();
        IdiomCardItem header = new IdiomCardItem();
        // item type 1 marks the header card
        header.itemType = 1;
        list.add(header);

        if (!TextUtils.isEmpty(comment)) {
            IdiomCardItem comment = new IdiomCardItem();
            comment.title = "评论";
            comment.content = this.comment;
            list.add(comment);
        }
        if (!TextUtils.isEmpty(theme)) {
            IdiomCardItem theme = new IdiomCardItem();
            theme.title = "主体";
            theme.content = this.theme;
            list.add(theme);
        }
        if (!TextUtils.isEmpty(paraphrase)) {
            IdiomCardItem paraphrase = new IdiomCardItem();
            paraphrase.title = "释义";
            paraphrase.content = this.paraphrase;
            list.add(paraphrase);
        }
        if (!TextUtils.isEmpty(examples)) {
            IdiomCardItem example = new IdiomCardItem();
            example.title = "例句";
            example.content = examples;
            list.add(example);
        }
        // A single card covers both lists; it is added when either list is non-empty and starts
        // with visible false.
        if (!synonyms.isEmpty() || !antonyms.isEmpty()) {
            IdiomCardItem syno = new IdiomCardItem();
            syno.title = "近反义词";
            syno.visible = false;
            syno.synonyms = this.synonyms;
            syno.antonyms = this.antonyms;
            list.add(syno);
        }
        if (!TextUtils.isEmpty(source)) {
            IdiomCardItem source = new IdiomCardItem();
            source.title = "出处";
            source.content = this.source;
            list.add(source);
        }
        // Labels come from list positions after empty sections are dropped, so content cards are
        // labelled "01" onward; there are at most six, so every label is two characters.
        for (int i = 0; i < list.size(); i++) {
            IdiomCardItem item = list.get(i);
            if (item.itemType != 1) {
                item.indexLabel = "0" + i;
            }
        }
        return list;
    }

    /**
     * Builds the full list, then drops the header that buildCards always puts first.
     */
    public List<IdiomCardItem> buildBodyCards() {
        List<IdiomCardItem> list = new ArrayList<>();
        list.addAll(buildCards());
        list.remove(0);
        // With only the header there is nothing left to mark; otherwise the first body card gets
        // the top divider and keeps its "01" label.
        if (!list.isEmpty()) {
            list.get(0).showTopDivider = true;
        }
        return list;
    }

    public static class IdiomWordPair implements Serializable {

        /**
         * 汉字
         */
        public String word;

        /**
         * 拼音
         */
        public String spell;
    }
}
