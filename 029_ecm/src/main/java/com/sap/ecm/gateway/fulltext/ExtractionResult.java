/*
 * Immutable holder for the text, language, title, keywords and author taken from a document's
 * content.
 */
package com.sap.ecm.gateway.fulltext;

public class ExtractionResult {
    private String text;
    private String language;
    private String title;
    private String keywords;
    private String author;

    /**
     * Arguments come in the order text, language, author, title, keywords, which differs from the
     * field order; swapping author and title still compiles.
     */
    public ExtractionResult(String text, String language, String author, String title,
            String keywords) {
        this.text = text;
        this.language = language;
        this.title = title;
        this.keywords = keywords;
        this.author = author;
    }

    public String getText() {
        return this.text;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getTitle() {
        return this.title;
    }

    public String getKeywords() {
        return this.keywords;
    }

    public String getAuthor() {
        return this.author;
    }
}
